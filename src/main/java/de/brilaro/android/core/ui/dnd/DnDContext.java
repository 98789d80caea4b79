package de.brilaro.android.core.ui.dnd;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.core.log.Log;

import java.util.ArrayList;

/**
 * The DnDContext is the core class to handle a complete DnD session. It keeps registries and maintains
 * states. It can be controlled by calling the {@link #startAsDrag(DragSource, MotionEvent)} and {@link #reject()} methods
 * or by touching any DragSource. To make status updates after the view has been drawn use {@link #dispatchDnDPreviewDraw(android.graphics.Canvas)}
 * (resp {@link de.brilaro.android.core.ui.dnd.DnDPainterView})
 * .
 * // TODO add support for separate handling of repeated onTouch calls (during touch move and another touch down, before the touch up)
 */
public class DnDContext {

    /**
     * Sources and targets are only ever added. Registering one twice keeps both entries.
     */
    private ArrayList<DragSource> mDragSources = new ArrayList<DragSource>();

    private ArrayList<DropTarget> mDragTargets = new ArrayList<DropTarget>();

    private DnDEvent mEvent;

    //the current drag source instance
    private DragSource mCurrentDragSource;

    //the current drop target instance
    private DropTarget mCurrentDropTarget;

    //the current export handler to use
    private ExportHandler mCurrentExportHandler;

    //the current reference to the transferable copy to use
    private Transferable mCurrentTransferable;

    //true if a drop target was found and its listener accepted the drag
    private boolean mAccepted;

    //describes that the drag should be quitted
    private boolean mRejected;

    //it is true, if drag and drop was finished. if drop was true, then the state of the drop was transferred
    private boolean mCompleted;

    //true once startAsDrag has successfully started a drag
    private boolean mDragStarted;

    //if drag and drop was completed and it was accepted or not
    private boolean mCompletedSuccess;


    private static final boolean IGNORE_SUBSEQUENT_DRAGSTARTS = false;

    public DnDContext() {
        mEvent = new DnDEvent(this);
    }

    /**
     * Dispatches to current {@link de.brilaro.android.core.ui.dnd.DnDPreviewRenderer} of the {@link de.brilaro.android.core.ui.dnd.DragSource}
     * instance. As long as the current drag source is not null.
     *
     * @param canvas
     */
    public void dispatchDnDPreviewDraw(Canvas canvas) {
        // Nothing is drawn after reset, because reset clears both the source and the motion event.
        if (mCurrentDragSource != null && mEvent.getMotionEvent() != null) {
            if (!mCompleted) {
                mCurrentDragSource.getPreviewRenderer().draw(canvas, mEvent);
            }
        }
    }

    protected boolean wasAccepted() {
        return mAccepted;
    }

    protected boolean wasCompleted() {
        return mCompleted;
    }

    protected boolean wasCompletedSuccessful() {
        return mCompletedSuccess;
    }

    protected boolean wasRejected() {
        return mRejected;
    }

    /**
     * Registers a drag source which must have an {@link de.brilaro.android.core.ui.dnd.ExportHandler}, {@link de.brilaro.android.core.ui.dnd.DragSourceListener}
     * and another {@link de.brilaro.android.core.ui.dnd.DnDPreviewRenderer} instance.
     *
     * @param dragSource
     */
    public void registerDragSource(final DragSource dragSource) {
        this.mDragSources.add(dragSource);
        // Each registration adds a new touch listener, so a source registered twice starts its
        // drag twice per touch.
        dragSource.addOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // ACTION_DOWN is consumed even when startAsDrag refuses to start.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //interprete that the touch has started a drag immediately
                    startAsDrag(dragSource, event);
                    return true;
                } else {
                    //not consumed, so the view can handle it as usual
                    return false;
                }
            }
        });
    }

    /**
     * This is a manual method / alternative for
     * {@link #registerDragSource(de.brilaro.android.core.ui.dnd.DragSource)}:
     * instead of using a MotionEvent from the {@link #onTouch(android.view.MotionEvent)} method for triggering a drag you can also manually
     * request the drag start. This will invoke a {@link de.brilaro.android.core.ui.dnd.ExportHandler#createTransferable(de.brilaro.android.core.ui.dnd.DragSource)}
     * which must create a transferable; a null transferable cancels the drag.
     *
     * @param dragSource
     * @param event
     * @return true if the drag was started
     */
    public boolean startAsDrag(final DragSource dragSource,
                               final MotionEvent event) {
        // A pending drag is dropped without dragExit or dragDropEnd reaching its source.
        if (mDragStarted) {
            //a pending drag is discarded and replaced by the new one
            Log.w(getClass(),
                    "a drag is already pending, startAsDrag again");
        }
        // State is cleared before the checks, so a refused or failed start leaves nothing from the
        // old drag.
        reset();
        if (dragSource.canExport()) {
            this.mCurrentExportHandler = dragSource.getExportHandler();
            // The exception is thrown after reset, so the context is idle afterwards.
            if (this.mCurrentExportHandler == null) {
                throw new IllegalStateException(
                        "The dragsource "
                                + dragSource
                                + " wanted to export a drag but delievered a null-transferhandler.");
            }
            this.mCurrentDragSource = dragSource;
            mCurrentTransferable = this.mCurrentExportHandler
                    .createTransferable(mCurrentDragSource);
            // This must come after createTransferable, because updateEvent captures the current
            // transferable into the event.
            updateEvent(event);
            if (mCurrentTransferable == null) {
                Log.w(getClass(),
                        "WHAT? I should transfer a null-transferable, no way, cancelling...");
                reset();
                return false;
            }
            // The started flag is set only after dragStart returns. Until then onTouch ignores
            // moves, and if dragStart throws, no drag is running.
            mCurrentDragSource.getDragSourceListener().dragStart(mEvent);
            this.mDragStarted = true;
            return true;
        }
        return false;
    }

    public boolean isDragging() {
        return mCurrentDragSource != null;
    }

    /**
     * Registers a drop target. The application developer is responsible to specify the double
     * registrations. A drop target provides a {@link de.brilaro.android.core.ui.dnd.DropTargetListener} and
     * must respect the described state machine (see {@link de.brilaro.android.core.ui.dnd.DropTarget#movedOver(android.view.MotionEvent)}).
     *
     * @param target
     */
    public void registerDropTarget(DropTarget target) {
        this.mDragTargets.add(target);
    }

    /**
     * Finds a matching drop target at the given MotionEvent
     *
     * @param me
     */
    private final DropTarget findDropTarget(MotionEvent me) {
        // The first registered target that matches wins, so registration order acts as priority.
        // The source itself is skipped, and targets that cannot import are never asked movedOver.
        int l = mDragTargets.size();
        for (int k = 0; k < l; k++) {
            DropTarget currentTarget = mDragTargets.get(k);
            if (mCurrentDragSource != currentTarget) {
                if (currentTarget.canImport()) {
                    if (currentTarget.movedOver(me)) {
                        return currentTarget;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Mouse button has been released, the user wants to finish this drag<br/>
     * During user released, ther must not be any accepting rejection.
     *
     * @param event
     */
    private void userReleased(MotionEvent event) {
        // This is set before any callback, so listeners reading the event see the drag as
        // completed.
        mCompleted = true;
        // if we have an accepted target, then the dragging can be finished successfully
        if (mAccepted && !mRejected) {
            // Drop is called only on an accepted, non-rejected target. Otherwise mCompletedSuccess
            // stays false.
            mCompletedSuccess = mCurrentDropTarget.getDropTargetListener()
                    .drop(updateEvent(event));
        }
        // in any situation the exit will be called
        if (mCurrentDropTarget != null) {
            // dragExit reaches the target here even if it never accepted, unlike in userMoved.
            mCurrentDropTarget.getDropTargetListener().dragExit(mEvent);
        }

        // the drag source is responsible for the final statement to the user
        if (mCurrentDragSource != null) {
            mCurrentDragSource.getDragSourceListener().dragExit(mEvent);
            // On rejection the order is dragExit, then dragDropRejected, then dragDropEnd.
            if (mRejected) {
                mCurrentDragSource.getDragSourceListener().dragDropRejected(
                        mEvent);
            }
            mCurrentDragSource.getDragSourceListener().dragDropEnd(
                    updateEvent(event));
        }
        // Once release finishes, the event has no source, target or motion event.
        reset();
    }

    /**
     * Called when the user has moved his mouse / finger etc and we have a drag in progress.<br/>
     * Individual states machine stuff will be done here
     *
     * @param event
     */
    private synchronized void userMoved(MotionEvent event) {
        //if the drag is already completed, do not reinvoke intermediate states here
        updateEvent(event);
        // A move that arrives after completion only clears the state.
        if (mCompleted) {
            reset();
            return;
        }
        if (mCurrentDragSource == null) {
            //no drag source but a motionevent, so lets at least do nothing
            return;
        }
        mCurrentDragSource.getDragSourceListener().onDrag(this.mEvent);

        // While the finger stays on the same target, only dragOver is sent, and only if that
        // target accepted. An unaccepted target is not asked again until the finger leaves it.
        if (mCurrentDropTarget != null
                && mCurrentDropTarget.movedOver(event)) {
            if (mAccepted) {
                // drop target and drag source keeps unchanged
                mCurrentDropTarget.getDropTargetListener().dragOver(mEvent);
                mCurrentDragSource.getDragSourceListener().dragOver(mEvent);
            }
            return;
        }

        // Exit is sent only for an accepted target, matching dragEnter, which fires only on
        // acceptance.
        if (mCurrentDropTarget != null && mAccepted) {
            mCurrentDropTarget.getDropTargetListener().dragExit(mEvent);
            mCurrentDragSource.getDragSourceListener().dragExit(mEvent);
        }

        mCurrentDropTarget = findDropTarget(event);
        // This is reset before the search, so a move into empty space leaves the drag unaccepted.
        mAccepted = false;
        if (mCurrentDropTarget != null) {
            mAccepted = mCurrentDropTarget.getDropTargetListener().accepts(
                    mEvent);
            if (mAccepted) {
                mCurrentDropTarget.getDropTargetListener().dragEnter(mEvent);
                mCurrentDragSource.getDragSourceListener().dragEnter(mEvent);
            }
        }
    }

    /**
     * ACTION_DOWN is not handled here. A drag starts through a source's touch listener or
     * startAsDrag. Only UP, MOVE and CANCEL are acted on, and only while a drag is started.
     */
    public void onTouch(MotionEvent event) { //returns nothing, DnDContext always eats MotionEvents
        if (getCurrentDragSource() == null) {
            // if there is no drag declared, do not more here
            return;
        }
        if (!mDragStarted) {
            return;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                userReleased(event);
                break;
            case MotionEvent.ACTION_MOVE:
                userMoved(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel counts as a rejection. The event is updated first so reject passes the
                // cancel motion event to the listeners.
                updateEvent(event);
                reject();
                break;
        }
    }

    /**
     * Clears all member references and state flags of the current drag.
     */
    private synchronized void reset() {
        this.mCurrentDragSource = null;
        this.mCurrentDropTarget = null;
        this.mCurrentExportHandler = null;
        this.mCurrentTransferable = null;
        this.mAccepted = false;
        this.mCompleted = false;
        this.mDragStarted = false;
        this.mCompletedSuccess = false;
        this.mRejected = false;
        // After a reset the event carries no motion event and no transferable.
        updateEvent(null);
    }

    /**
     * This method must be called if the users wants quilty to stop the drag and drop process or if
     * a listener hitted an exception or wants to stop drop.
     */
    public void reject() {
        // This runs the full release sequence with the drop skipped. With no drag in progress it
        // only sets and then clears the flags.
        this.mRejected = true;
        userReleased(mEvent.getMotionEvent());
    }

    /**
     * A single event object is reused. Listeners that keep a reference will see its values change.
     */
    private final DnDEvent updateEvent(MotionEvent event) {
        //modify the presence
        mEvent.reset(event, mCurrentTransferable);
        return this.mEvent;
    }


    public DragSource getCurrentDragSource() {
        return mCurrentDragSource;
    }

    public DropTarget getCurrentDropTarget() {
        return mCurrentDropTarget;
    }

}
