package de.brilaro.android.core.ui.dnd;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Each object or view which wants to 
 * be part of a DnD-Session has to be registered within 
 * the DnD System. This is done by a wrapper. The wrapper 
 * contains all necessary information which is required by 
 * the {@link DnDContext} to recognizing the part of the object 
 * and set it to one application. Additionally it is the contact point 
 * for a DnDListener <br>
 * The wrapper has two listeners, one for the objects 
 * that initiated the DragSource. They receive all informations, which are 
 * dispatched to all {@link DragSourceListener} registered with.<br>
 * Within registrating the wrapper with a DnDContext, 
 * the {@link DropTargetListener} will receive all events.
 *
 *
 */
public abstract class DnDWrapper implements DragSource, DropTarget {
	/**
	 * the listeners of participants
	 */
	private ArrayList<DragSourceListener> _dispatchedDragSourceListener = new ArrayList<DragSourceListener>();
		
	
	/**
	 * The context
	 */
	private DnDContext _context;
	
	/**
	 * A default renderer that draws a state label at the touch position
	 */
	private DnDPreviewRenderer _previewRenderer = new DnDPreviewRenderer() {
		
		// One Paint is reused for every draw call.
		private Paint p = new Paint();
		@Override
		public void draw(Canvas c, DnDEvent evt) {
			String s = "?";
			// Every known state 0 to 5 shows the same label; any other value shows "?".
			switch(evt.getCurrentDragState())
			{
			case DnDEvent.STATE_DRAG:
				s = "STATE_DRAG";
				break;
			case DnDEvent.STATE_DRAGOVER_UNACCEPTED:
				s = "STATE_DRAG";
				break;
			case DnDEvent.STATE_DRAGOVER_ACCEPTED:
				s = "STATE_DRAG";
				break;
			case DnDEvent.STATE_DROP_SUCCESS:
				s = "STATE_DRAG";
				break;
			case DnDEvent.STATE_DROP_FAIL:
				s = "STATE_DRAG";
				break;
			case DnDEvent.STATE_DRAG_REJECTED:
				s = "STATE_DRAG";
				break;
			}
			
			p.setColor(Color.BLACK);
			// Raw coordinates are screen-relative, so text lands at the touch point only on a
			// canvas that covers the whole screen.
			c.drawText(s, evt.getMotionEvent().getRawX(), evt.getMotionEvent().getRawY(),p);
		};
	};
	
	/**
	 * This class is used as default dragSourceListener.
	 * It dispatches all calls through list of dispatched listener.
	 * So you may have your default listener, while still being 
	 * dispatched to all listener added by {@link DnDWrapper#addDispatchedDragSourceListener(DragSourceListener)}.
	 */
	private DragSourceListener _dragSourceListener = new DragSourceListener() {
		
		@Override
		public void dragStart(DnDEvent event) {
			// The size is read once, so listeners added during dispatch are not called in that
			// pass.
			int size = _dispatchedDragSourceListener.size();

			for (int i = 0; i < size; i++) {
				_dispatchedDragSourceListener.get(i).dragStart(event);
			}
		}
		
		@Override
		public void dragOver(DnDEvent event) {
			int size = _dispatchedDragSourceListener.size();

			for (int i = 0; i < size; i++) {
				_dispatchedDragSourceListener.get(i).dragOver(event);
			}
			
		}
		
		@Override
		public void dragExit(DnDEvent event) {
			int size = _dispatchedDragSourceListener.size();

			for (int i = 0; i < size; i++) {
				_dispatchedDragSourceListener.get(i).dragExit(event);
			}			
		}
		
		@Override
		public void dragEnter(DnDEvent event) {
			int size = _dispatchedDragSourceListener.size();

			for (int i = 0; i < size; i++) {
				_dispatchedDragSourceListener.get(i).dragEnter(event);
			}		
		}
		
		@Override
		public void dragDropRejected(DnDEvent event) {
			int size = _dispatchedDragSourceListener.size();

			for (int i = 0; i < size; i++) {
				_dispatchedDragSourceListener.get(i).dragDropRejected(event);
			}
			
		}
		
		@Override
		public void dragDropEnd(DnDEvent event) {
			int size = _dispatchedDragSourceListener.size();

			for (int i = 0; i < size; i++) {
				_dispatchedDragSourceListener.get(i).dragDropEnd(event);
			}			
		}
			
		

		
		@Override
		public void onDrag(DnDEvent event) {
			int size = _dispatchedDragSourceListener.size();

			for (int i = 0; i < size; i++) {
				_dispatchedDragSourceListener.get(i).onDrag(event);
			}		
		}

		@Override
		public void dropActionChanged(DnDEvent event) {
			int size = _dispatchedDragSourceListener.size();

			for (int i = 0; i < size; i++) {
				_dispatchedDragSourceListener.get(i).dropActionChanged(event);
			}
		}
	};
	
	/**
	 * The default DropTargetListener
	 */
	private DropTargetListener _dropTargetListener = new DefaultDropTargetListener(); 
	
	
	
	
	/**
	 * Filled by onConfigChanged in subclasses; zero until it is called.
	 */
	protected int _screenHeight; 
	protected int _screenWidth;

	public DnDWrapper(DnDContext ctx, boolean source) {
		_context = ctx;
		if(source) {
			// Registration happens in the constructor, before subclass fields are set, so the
			// context may receive a partly built wrapper.
			_context.registerDragSource(this);
		}
		
		// Every wrapper is a drop target, whether or not it is a source.
		_context.registerDropTarget(this);
		
	}


	@Override
	public DnDPreviewRenderer getPreviewRenderer() 
	{
		return _previewRenderer;
	}
	
	/**
	 * set the given {@link DnDPreviewRenderer}.
	 * @param renderer
	 */
	public void setPreviewRenderer(DnDPreviewRenderer renderer)
	{
		// Replaces the default label renderer; a null renderer is stored as is.
		_previewRenderer = renderer;
	}

	@Override
	public DragSourceListener getDragSourceListener() {
		return _dragSourceListener;
	}

	@Override
	public DropTargetListener getDropTargetListener() {
		return _dropTargetListener;
	}
	


	/**
	 * Set the dragSourceListener which gets all Events.
	 * These event are only received if this wrapper object starts the dnd and
	 * is in dragSource usecase.
	 * The dragListener is exclusively
	 */
	public void setDragSourceListener(DragSourceListener listener) {
		
		// Replacing this listener stops the forwarding to listeners added by
		// addDispatchedDragSourceListener.
		this._dragSourceListener = listener;
	}


	public void setDropTargetListener(DropTargetListener listener) {
		
		this._dropTargetListener = listener;
	}

	
	/**
	 * We have to differ between a pure DnD event and the DnD events
	 * catched by the the drag source initiated by this wrapper.
	 * Since DnD affects a lot of components, not only drag sources and drop targets but 
	 * also others, these only want to see this wrappers events.
	 * We only dispatch the event to these listener.
	 * While all other listener need these events for general UI behavior (like on/off screen previews)
	 * we do not does on DnD.
	 */ 
	public void addDispatchedDragSourceListener(DragSourceListener listener) {
		// Duplicates are not checked, so a listener added twice gets every event twice.
		this._dispatchedDragSourceListener .add(listener);
	}


	/**
	 * get the ctx this wrapper is in
	 * @return
	 */
	public DnDContext getDnDContext()
	{
		return _context;
	}


	@Override
	public abstract void addOnTouchListener(View.OnTouchListener listener);


	@Override
	public abstract boolean movedOver(MotionEvent event);


	/**
	 * override this method to react on screen rotations
	 * or frist time packing screen ;-)
	 */
	public abstract void onConfigChanged();

}
