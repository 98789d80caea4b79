package de.brilaro.keyvalue;

import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.lang.Destroyable;

/**
 * Basic persistence control contract.
 */
public interface IPersistence extends Destroyable {

    /**
     * Flushes the internal data structure. The implementation must wait until the internal data (at least)
     * is physically available in the persistence layer.
     */
    public void persistenceFlush() throws Exception;

    /**
     * Performs a full check of the underlying storage. While it is actually delegated to the implementation, the semantic is something like analyze the
     * persistence integrity and returns true if it is actually valid or if it has been repaired, false if its a fatal problem and it could not be
     * corrected, without loosing data.
     *
     * @param tryFix
     * @return true if everything is fine (perhaps after calling this with tryFix)
     */
    public ListenableProgressFuture<FutureProgress, Boolean> persistenceScan(boolean tryFix);

    /**
     * Returns the current status if this object is in the state of being ready.
     *
     * @return
     */
    public boolean persistenceComplete();

}
