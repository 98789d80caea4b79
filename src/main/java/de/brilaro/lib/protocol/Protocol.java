package de.brilaro.lib.protocol;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Note also, that recording and replaying image manipulation operations can be
 * an extensive workload for the memory, especially for scenes where you save
 * (copy) the image for every operation. A valid solution for the problem could
 * be one of the following:
 *
 * <ul>
 * <li>Use a two or three indexed color mode.</li>
 * <li>Write the protocol to disk after every operation.</li>
 * </ul>
 *
 */
public class Protocol<Operation extends P_Operation> {

    /**
     * Resets the state so that repair can replay the operations from scratch.
     */
    public static interface ProtocolProvider {
        public void P_clear();
    }

    public interface ProtocolListener<Operation extends P_Operation> {
        public void onOperationPushed(Operation operation);
    }

    private final ArrayList<ProtocolListener<Operation>> mListeners = new ArrayList<Protocol.ProtocolListener<Operation>>();

    private ProtocolProvider mProvider;
    /**
     * Index into mOperations of the current position; 0 is the newest operation because pushes go
     * to the head.
     */
    private int mActiveOperationLocation = 0;
    private boolean mEnabled = true;
    private LinkedList<Operation> mOperations = new LinkedList<Operation>();

    public Protocol(ProtocolProvider provider) {
        mProvider = provider;
    }

    public final boolean isEnabled() {
        return mEnabled;
    }

    // while not performing and operation, the protocol should be enabled

    public void push(Operation operation) {

        // Pushes are ignored while runOperation is replaying, so replayed steps are not recorded
        // again.
        if (mEnabled) {
            // pop "future" operations
            while (mActiveOperationLocation > 0) {
                // Operations at indices below the active location are the undone future and are
                // discarded before the new one goes on the head.
                mOperations.pop();
                mActiveOperationLocation--;
            }

            // now insert the new operation
            mOperations.push(operation);

            dispatchOperationPushed(operation);
        }
    }

    /**
     * Discards the undone future operations, then pops the head and runs it backward; an empty
     * list throws NoSuchElementException.
     */
    public void undo() {
        while (mActiveOperationLocation > 0) {
            mOperations.pop();
            mActiveOperationLocation--;
        }
        mOperations.pop().runBackward(false);
    }

    public void registerListener(ProtocolListener<Operation> l) {
        mListeners.add(l);
    }

    public void unregisterListener(ProtocolListener<Operation> l) {
        mListeners.remove(l);
    }

    public void unregisterAllListener() {
        mListeners.clear();
    }

    private void dispatchOperationPushed(Operation o) {
        for (ProtocolListener<Operation> l : mListeners) {
            l.onOperationPushed(o);
        }
    }

    /**
     * Use only in combination with {@link P_Operation#getName()} to browse
     * through the protocol, however must not be used to manipulate the protocol
     * directly.
     */
    public LinkedList<Operation> getOperations() {
        return mOperations;
    }

    public int countOperations() {
        return mOperations.size();
    }

    public Operation getOperationAt(int location) {
        return mOperations.get(location);
    }

    public void runOperation(int location, final boolean modelOnly) throws Exception {
        if (mEnabled) {

            // deactivate the protocol while performing of course and
            // remember the position before
            mEnabled = false;

            // This early return re-enables the protocol, as there is nothing to run.
            if (mActiveOperationLocation < 0 || mActiveOperationLocation > mOperations.size() || mOperations.isEmpty()) {
                mEnabled = true;
                return;
            }
            final int locAtStart = mActiveOperationLocation;

            /*
             * state machine for positive or negative time where we assume, t=0
             * determines the very first operation to perform and all steps
             * following after that. t(i) = t(i-1) + 1
             */

            // move forward / positive time
            if (location > mActiveOperationLocation && mActiveOperationLocation < mOperations.size()) {

                // go from a to b using the iterator forward
                ListIterator<Operation> it = mOperations.listIterator(mActiveOperationLocation);
                // Moving to a higher index goes further into the past, so each step passed is run
                // backward.
                do {
                    P_Operation o = it.next();
                    try {
                        o.runBackward(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On failure it tries to return to the start position before rethrowing;
                        // that nested call only acts if mEnabled is true again.
                        runOperation(locAtStart, true);
                        throw new Exception("The undo step \"" + o.getName() + "\" did not work correctly.");
                    }
                } while (location > ++mActiveOperationLocation && it.hasNext());

            }

            // move backward / negative time
            else if (location < mActiveOperationLocation) {

                // go from a to b using the iterator backward
                ListIterator<Operation> it = mOperations.listIterator(mActiveOperationLocation);
                // Moving to a lower index redoes newer operations, so each step passed is run
                // forward, starting with the one just below the current position.
                do {
                    P_Operation o = it.previous();
                    try {
                        o.runForward(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOperation(locAtStart, true);
                        throw new Exception("The undo step \"" + o.getName() + "\" did not work correctly.", e);
                    }
                } while (location < --mActiveOperationLocation && it.hasPrevious());

            }

            mEnabled = true;

        }
    }

    public int getActiveOperationLocation() {
        return mActiveOperationLocation;
    }

    /**
     * Tries to repair the internal structures and re-runs all operations
     * backwards. Note this is only necessary if you have thrown an operation
     * during the backward run and left the operation stack and the internal
     * state thereby totally inconsistent towards its normal behaviour.
     *
     * @return a representative where 0 means no amount of the protocol was
     * usable and 1 that all operations are left within the stack.
     */
    public float repair() {
        // Returns the fraction of operations that survived, from 0 to 1.
        float state;

        // run reset
        mProvider.P_clear();

        // simply calculate the offset and run to the min
        mActiveOperationLocation = mOperations.size() - 1;
        mEnabled = true;
        try {
            runOperation(0, true);

            state = 1;

            return state;
        } catch (Exception e) {
            // 0 to 1 steps are correct of 1..n steps
            state = (mOperations.size() - 1 - mActiveOperationLocation) / ((float) mOperations.size() - 1);

            // simply pop all operations before current position
            while (mActiveOperationLocation > 0) {
                mOperations.pop();
                mActiveOperationLocation--;
            }
        } finally {
            // Reopens the protocol, which runOperation leaves disabled whenever it throws.
            mEnabled = true;
        }

        return state;
    }

}
