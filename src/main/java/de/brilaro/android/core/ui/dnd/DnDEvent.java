package de.brilaro.android.core.ui.dnd;

import android.view.MotionEvent;

/**
 * Event object representing a drag or drop operation. This object can with the {@link #getMotionEvent()}.
 * After the {@link de.brilaro.android.core.ui.dnd.DnDContext#onTouch(android.view.MotionEvent)} method
 * has been called, this event is the current unfinished event. Means: There is no 'final' event, there
 * is only action_drag, action_move and action_up. Save any information you want to use.
 *
 */
public class DnDEvent {
    /**
     * There is one instance per context, refilled on every update. Copy the values you need
     * instead of keeping the object.
     */
    private Transferable _transferable;
    private MotionEvent _event;
    private DnDContext _context;

    public DnDEvent(DnDContext context) {
        this._context = context;
    }

    public static final int STATE_NONE = -1;
    public static final int STATE_DRAG = 0;
    public static final int STATE_DRAGOVER_UNACCEPTED = 1;
    public static final int STATE_DRAGOVER_ACCEPTED = 2;
    public static final int STATE_DROP_SUCCESS = 3;
    public static final int STATE_DROP_FAIL = 4;
    public static final int STATE_DRAG_REJECTED = 5;

    /**
     * States are checked from final to intermediate. A released drag without a target reports
     * STATE_DRAG. A completed drag with a target reports STATE_DROP_FAIL unless the drop
     * succeeded.
     */
    public int getCurrentDragState() {
		/*
		 * strategy note: it is not possible to save states here,
		 * because no one can call a method on the drop target at the the most end.
		 */
        if (this.getSource() == null) {
            return STATE_NONE;
        }

        if (_context.wasCompletedSuccessful()) {
            return STATE_DROP_SUCCESS;
        }
        if (this.getTarget() == null) {
            return STATE_DRAG;
        }
        if (_context.wasCompleted()) {
            return STATE_DROP_FAIL;
        }
        if (_context.wasRejected()) {
            return STATE_DRAG_REJECTED;
        }

        if (_context.wasAccepted()) {
            return STATE_DRAGOVER_ACCEPTED;
        }
        return STATE_DRAGOVER_UNACCEPTED;
    }

    /**
     * Returns the related MotionEvent of which action.move or action.canceled
     */
    public final MotionEvent getMotionEvent() {
        return this._event;
    }

    /* package */protected void reset(MotionEvent motionEvent,
                                      Transferable transferable) {
        this._transferable = transferable;
        this._event = motionEvent;
    }


    /**
     * The whole release sequence runs synchronously inside this call, including dragExit and
     * dragDropEnd.
     */
    public void rejectDrag() {
        this._context.reject();
    }

    /**
     * An optional helper method to check the state
     */
    public boolean wasDropSuccessful() {
        return _context.wasCompletedSuccessful();
    }

    public Transferable getTransferable() {
        return this._transferable;
    }

    public DragSource getSource() {
        return _context.getCurrentDragSource();
    }

    public DropTarget getTarget() {
        return _context.getCurrentDropTarget();
    }
}
