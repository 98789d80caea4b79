package de.brilaro.lib.view.dnd;

import android.view.MotionEvent;

/**
 * An event, which will be passed to the event listeners<br>
 * <br>
 */
public class DnDEvent {
	/**
	 * Just dragging
	 */
	public static final int STATE_DRAG = 0;
	/**
	 * Dragging over an unaccepted view
	 */
	public static final int STATE_DRAGOVER_UNACCEPTED = 1;
	/**
	 * Dragging over an accepted view
	 */
	public static final int STATE_DRAGOVER_ACCEPTED = 2;
	/**
	 * The drop was successful
	 */
	public static final int STATE_DROP_SUCCESS = 3;
	/**
	 * The drop failed
	 */
	public static final int STATE_DROP_FAIL = 4;
	/**
	 * The drag is rejected
	 */
	public static final int STATE_DRAG_REJECTED = 5;
	/**
	 * Nothing happens, base state
	 */
	public static final int STATE_NONE = -1;

	/**
	 * The inital-context
	 */
	private DnDContext _context;
	/**
	 * The current event
	 */
	private MotionEvent _event;
	/**
	 * The current transferable to be transfered by the listener
	 */
	private Transferable _transferable;

	/**
	 * Internal use
	 * 
	 * @param context
	 */
	public DnDEvent(DnDContext context) {
		_context = context;
	}

	/**
	 * The current drag state
	 * 
	 * @return
	 */
	public int getCurrentDragState() {
		// Check order matters: success is tested before the target, since success needs an
		// accepting target and is reported even if no target remains set.
		int state = STATE_NONE;

		if (getSource() == null) {// no source set = none state
			state = STATE_NONE;
		} else if (_context.wasCompletedSuccessful()) {// drop was success
			state = STATE_DROP_SUCCESS;
		} else if (getTarget() == null) {// no target is set, so the drag is
											// normal
			state = STATE_DRAG;
		} else if (_context.wasCompleted()) { // drop was completed
			// Completed with a target but without success, which includes a rejected release.
			state = STATE_DROP_FAIL;
		} else if (_context.wasRejected()) {// drag was just rejected
			state = STATE_DRAG_REJECTED;
		} else if (_context.wasAccepted()) {// drag was accepted, so we are
											// dragging over accepted target
			state = STATE_DRAGOVER_ACCEPTED;
		} else {// we must have a drag over event, but not over an accepted
				// target
			state = STATE_DRAGOVER_UNACCEPTED;
		}

		return state;
	}

	/**
	 * Returns the current {@link MotionEvent}
	 * 
	 * @return
	 */
	public final MotionEvent getMotionEvent() {
		return _event;
	}

	/**
	 * Only context-class should call this method
	 * 
	 * @param ev
	 *            The current motion event
	 * @param trans
	 *            The current transferable
	 */
	protected void reset(MotionEvent ev, Transferable trans) {
		// Only swaps references, so the DnDEvent object stays the same for the whole context.
		_transferable = trans;
		_event = ev;
	}

	/**
	 * Will reject the current drag-operation
	 */
	public void rejectDrag() {
		_context.reject();
	}

	/**
	 * Returns true if the drop was successful
	 * 
	 * @return
	 */
	public boolean wasDropSuccessful() {
		return _context.wasCompletedSuccessful();
	}

	/**
	 * Returns the current transferable
	 * 
	 * @return
	 */
	public Transferable getTransferable() {
		return _transferable;
	}

	/**
	 * Returns the current drag source or null, if no such is set
	 * 
	 * @return
	 */
	public DragSource getSource() {
		return _context.getCurrentDragSource();
	}

	/**
	 * Returns the current drop target or null, if no such is set
	 * 
	 * @return
	 */
	public DropTarget getTarget() {
		return _context.getCurrentDropTarget();
	}
}
