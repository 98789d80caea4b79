package de.brilaro.lib.view.dnd;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.lib.utils.Log;

import java.util.ArrayList;

/**
 * A context for dnd/drag and drop operations<br>
 * <br>
 * defined at a target, activity etc
 */
public class DnDContext {
	/**
	 * Sources, which start a drag&drop-operation
	 */
	private ArrayList<DragSource> _sources;
	/**
	 * Targets, which will receive a drop event
	 */
	private ArrayList<DropTarget> _targets;

	/**
	 * The currently dragged source
	 */
	private DragSource _currentDragSource;
	/**
	 * The current dropping target
	 */
	private DropTarget _currentDropTarget;
	/**
	 * The current transferable
	 */
	private Transferable _currentTransferable;
	/**
	 * The current handler to transfer things
	 */
	private ExportHandler _currentExportHandler;
	/**
	 * Instance for events
	 */
	private DnDEvent _event;
	/**
	 * Will be set true if the drop target accepts this event
	 */
	private boolean _accepted;
	/**
	 * Will be set true if the drag was completed
	 */
	private boolean _completed;
	/**
	 * Will be set true if the drag was completed and successful
	 */
	private boolean _completedSuccess;
	/**
	 * Is the drag started?
	 */
	private boolean _dragStarted;
	/**
	 * Is the drag rejected?
	 */
	private boolean _rejected;

	/**
	 * Just initialize values
	 */
	public DnDContext() {
		_sources = new ArrayList<DragSource>();
		_targets = new ArrayList<DropTarget>();
		_event = new DnDEvent(this);
	}

	/**
	 * Draws only while a drag holds a source and a motion event and has not yet completed.
	 */
	public void dispatchDnDPreviewDraw(Canvas canvas) {
		if (_currentDragSource != null && _event.getMotionEvent() != null
				&& !_completed) {

			_currentDragSource.getPreviewRenderer().draw(canvas, _event);
		}
	}

	/**
	 * Returns true if the current drag was accepted
	 * 
	 * @return
	 */
	protected boolean wasAccepted() {
		return _accepted;
	}

	/**
	 * Returns true if the current drag was completed
	 * 
	 * @return
	 */
	protected boolean wasCompleted() {
		return _completed;
	}

	/**
	 * Returns true if the current drag was completed sucessful
	 * 
	 * @return
	 */
	protected boolean wasCompletedSuccessful() {
		return _completedSuccess;
	}

	/**
	 * Returns true if the current drag was rejected
	 * 
	 * @return
	 */
	protected boolean wasRejected() {
		return _rejected;
	}

	/**
	 * Registers a dragsource and starts a drag on its down-events
	 * 
	 * @param dragSource
	 */
	public void registerDragSource(final DragSource dragSource) {

		_sources.add(dragSource);
		// Replaces any touch listener the source view already had, and consumes only down events
		// so moves and ups still reach the view.
		dragSource.addOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startAsDrag(dragSource, event);

					return true;
				}

				return false;
			}
		});
	}

	/**
	 * Starts a drag&drop-operation for the given {@link DragSource}<br>
	 * The MotionEvent should be a down-event in the ideal case<br>
	 * <br>
	 * If a drag is already running, it will be reset
	 * 
	 * @param source
	 *            The {@link DragSource} which has initiated the operation
	 * @param event
	 *            The down-{@link MotionEvent}
	 */
	public void startAsDrag(DragSource source, MotionEvent event) {
		// Any running drag is dropped without listener callbacks before the new one starts.
		reset();

		if (source.canExport()) {
			_currentExportHandler = source.getExportHandler();

			if (_currentExportHandler == null)
				throw new IllegalStateException(
						"The dragsource " + source
								+ " wanted to export a drag but delievered a null-transferhandler.");

			_currentDragSource = source;
			_currentTransferable = _currentExportHandler
					.createTransferable(_currentDragSource);

			// Must run after the transferable is created, because the event copies the current
			// transferable.
			updateEvent(event);

			if (_currentTransferable == null) {
				Log.w(getClass(),
						"WHAT? I should transfer a null-transferable, no way, cancelling...");
				// No dragStart is sent, so the source never learns this drag was cancelled.
				reset();
			} else {
				_currentDragSource.getDragSourceListener().dragStart(_event);
				_dragStarted = true;
			}
		}
	}

	/**
	 * Returns true if we are just dragging something
	 * 
	 * @return
	 */
	public boolean isDragging() {
		return _currentDragSource != null;
	}

	/**
	 * Registers a {@link DropTarget}
	 * 
	 * @param dropSource
	 */
	public void registerDropTarget(DropTarget dropSource) {
		_targets.add(dropSource);
	}

	/**
	 * Searches for a right {@link DropTarget}. It is not performed a check, if
	 * the dropitem is accepted. It is only checked, if the target is the
	 * receiver of the event.
	 * 
	 * @param ev
	 * @return Returns a {@link DropTarget} or null if there is no target.
	 */
	private final DropTarget findDropTarget(MotionEvent ev) {
		DropTarget droptTarget = null;

		int count = _targets.size();
		DropTarget target;
		for (int i = 0; i < count; i++) {
			target = _targets.get(i);

			// The first registered target that imports and contains the point wins; registration
			// order decides overlaps.
			if (target.canImport() && target.movedOver(ev)) {
				droptTarget = target;

				break;
			}
		}

		return droptTarget;
	}

	/**
	 * the user has released his finger
	 * 
	 * @param event
	 */
	private void userReleased(MotionEvent event) {
		// the user releases the dnd-action
		_completed = true;
		// The drop runs only when a target accepted the drag, and _accepted is only true while
		// _currentDropTarget is set.
		if (_accepted && !_rejected) {
			_completedSuccess = _currentDropTarget.getDropTargetListener().drop(
					updateEvent(event));
		}

		if (_currentDropTarget != null) {
			// Exit events go out even after a successful drop so both sides can leave their hover
			// state.
			_currentDropTarget.getDropTargetListener().dragExit(_event);
		}

		if (_currentDragSource != null) {
			_currentDragSource.getDragSourceListener().dragExit(_event);

			if (_rejected) {
				_currentDragSource.getDragSourceListener().dragDropRejected(
						_event);
			}

			// The event is refreshed before the end callback, which can still read the completed
			// and success flags because reset has not run yet.
			_currentDragSource.getDragSourceListener().dragDropEnd(
					updateEvent(event));
		}

		// Clears all state, so wasDropSuccessful is only valid inside the callbacks above.
		reset();
	}

	/**
	 * The user has moved his finger
	 * 
	 * @param event
	 */
	private void userMoved(MotionEvent event) {
		updateEvent(event);

		// A move that arrives after completion only clears the leftover state.
		if (_completed) {
			reset();
		} else if (_currentDragSource != null) {
			_currentDragSource.getDragSourceListener().onDrag(_event);

			// check if we have a working dndtarget for the current position
			if (_currentDropTarget == null
					|| !_currentDropTarget.movedOver(event)) {
				// no, we do not have a working target, search for another
				if (_currentDropTarget != null && _accepted) {
					// Exit is sent only for a target that had accepted, matching the dragEnter
					// pairs below.
					_currentDropTarget.getDropTargetListener()
							.dragExit(_event);
					_currentDragSource.getDragSourceListener().dragExit(_event);
				}

				_currentDropTarget = findDropTarget(event);

				// Cleared before the lookup so an old acceptance never carries over to a new
				// target or to no target.
				_accepted = false;
				// if we have found a target, we should ask if the thing is
				// accepted
				if (_currentDropTarget != null) {
					_accepted = _currentDropTarget.getDropTargetListener()
							.accepts(_event);
					if (_accepted) {
						_currentDropTarget.getDropTargetListener().dragEnter(
								_event);
						_currentDragSource.getDragSourceListener().dragEnter(
								_event);
					}
				}
			} else {
				// It is movedOver, so just inform the listeners
				if (_accepted) {
					_currentDropTarget.getDropTargetListener().dragOver(_event);
					_currentDragSource.getDragSourceListener().dragOver(_event);
				}
			}
		}
	}

	/**
	 * Handles a Touch-Event while a drag is running
	 * 
	 * @param event
	 */
	public void onTouch(MotionEvent event) {
		// Events before startAsDrag finished, or after reset, are ignored.
		if (getCurrentDragSource() != null && _dragStarted) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_CANCEL:
                    // Refreshed first because reject() releases using the event stored in _event.
                    updateEvent(event);
				reject();
				break;

			case MotionEvent.ACTION_UP:
				userReleased(event);
				break;

			case MotionEvent.ACTION_MOVE:
				userMoved(event);
				break;
			}
		}
	}

	private void reset() {
		_currentDragSource = null;
		_currentDropTarget = null;
		_currentExportHandler = null;
		_currentTransferable = null;
		_accepted = false;
		_completed = false;
		_dragStarted = false;
		_completedSuccess = false;
		_rejected = false;

		// Also clears the transferable held by the shared event.
		updateEvent(null);
	}

	/**
	 * Will reject the current drag-operation
	 */
	public void reject() {
		_rejected = true;

		// Can pass a null motion event when no event was stored; userReleased then forwards null
		// to the listeners.
		userReleased(_event.getMotionEvent());
	}

	/**
	 * Always returns the same shared instance; listeners must not keep it across callbacks.
	 */
	private final DnDEvent updateEvent(MotionEvent event) {
		_event.reset(event, _currentTransferable);
		return _event;
	}

	/**
	 * Returns the current drag source
	 * 
	 * @return
	 */
	public DragSource getCurrentDragSource() {
		return _currentDragSource;
	}

	/**
	 * Returns the current drop target
	 * 
	 * @return
	 */
	public DropTarget getCurrentDropTarget() {
		return _currentDropTarget;
	}
}
