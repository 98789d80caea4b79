package de.brilaro.android.core.ui.dnd;

import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.lib.view.dnd.DnDDragStartable;
import de.brilaro.lib.view.dnd.DnDOnDragStartListener;

/**
 * Most generic Wrapper implementation which detects the drop-
 * event over an android {@link View} View.
 * When Dragging starts it lets the {@link DnDContext} know about it, with the help of
 * the given {@link DnDDragStartable} and the {@link DnDOnDragStartListener}.
 * 
 * Can be used with {@link ListView} or {@link GridView} items or any 
 * other views. If source is true, it is registered
 * to its ctx as a DragSource.
 * 
 * @extends {@link DnDWrapper}
 *
 */
public abstract class DnDViewWrapper extends DnDWrapper {
	/**
	 * The wrapped view
	 */
	private View _view;
	
	
	/**
	 * absolute coordinates of iamge
	 */
	private int[] _absCoords = new int[2];

	/**
	 * the current period where the StartDragRequest already entered, but 
	 * was not immediately called back.
	 */
	private int _dndActivity;	
	/**
	 * The amount of onDrag events allowed in a row regarded as possible wrong detection.
	 */
	private static final int DND_ACTIVITY_THRESHOLD = 1; 
	
	/**
	 * The active range to start an external Dnd Activity
	 */
	private final int DND_ACTIVE_REGION; 
	
	/**
	 * Wenn aktiv, enthält dieses Objekt eine referenz auf {@link DnDDragStartable}
	 */
	private DnDDragStartable _dragStartable;
		
	
	/**
	 * use this as a RequestDnDListener to the Drag Startable.
	 */
	private DnDOnDragStartListener mDndStartCB = new DnDOnDragStartListener() {
		
		@Override
		public void startAsDrag(MotionEvent me) {
			// Passes the wrapper, not the view, so the context sees this wrapper as the drag
			// source.
			getDnDContext().startAsDrag(DnDViewWrapper.this, me);
		}
	};

	
	/**
	 * If true, and not destroyed you know, that
	 * it is a listener attached on the view, so remove it.
	 */
	private boolean mOntouchSet;
	
	
	
	/**
	 * 
	 * @param view The View which receives the drop operations
	 * @param ctx The Context
	 * @param source true if this View is also a dragSource and will take part in the 
	 * 			     Dnd application. If false it will only receive the drop event.
	 * @param activeRegionDip 48.0f is a good value (as dpi)
	 */
	public DnDViewWrapper(View view, DnDContext ctx, boolean source, float activeRegionDip) {
		super(ctx, source);
		_view = view;	
		
		// The active region is converted from dip to pixels once, at construction.
		DND_ACTIVE_REGION = UIProperties.dipToPix(activeRegionDip);
		
		//check view is DnDDragStartable.		
		if (view instanceof DnDDragStartable) {
			_dragStartable = (DnDDragStartable)view;
			//register to onDragStartListener
			_dragStartable.registerOnDragStartListener(mDndStartCB);	
		} 
		
		if (source) {
			// DnDWrapper's constructor has already registered this as a drag source when source is
			// true, so this registers it a second time.
			getDnDContext().registerDragSource(this);
		} 
	}
	
	/**
	 * detach View, DragSource, unregister Listener, bla bla, everything from everywhere
	 */
	public void destroy()
	{
		if(_dragStartable != null)
		{
			_dragStartable.unRegisterOnDragStartListener(mDndStartCB);
			_dragStartable = null;
		}
		
		if(mOntouchSet && _view != null)
		{
			// Only a listener set through addOnTouchListener is removed, leaving other touch
			// listeners alone.
			_view.setOnTouchListener(null);
		}
		
		// After destroy, onConfigChanged dereferences _view and must not be called.
		_view = null;
		
	}
	
	@Override
	public boolean movedOver(MotionEvent event) { 
		if (_view == null)
			return false;

		// increment the event-activity
		_dndActivity++;

		// Screen size is re-read on every call so rotation is taken into account.
		onConfigChanged();
		
		boolean containsXY = false;
		
		
		//absolute Coordinates of image
		_view.getLocationOnScreen(_absCoords);		
	
		
		//transform Coordinates, in case they are out of screen
		float x;
		float y;
		
		// Raw coordinates are clamped into the screen, so a pointer past an edge still counts as
		// at that edge.
		x = Math.min(Math.max(0, event.getRawX()), _screenWidth);
		y = Math.min(Math.max(0, event.getRawY()), _screenHeight);
	
			
		
		/*
		 * First, we have to check, if there is some event activity, 
		 * which is most likely an internal and unincreased ListView scroll. 
		 * We check this, and if there is some activity, we 
		 * only consider the inner region so that we known for sure
		 * that this cannot be an internal scroll.
		 * Note: the threshold and the size of the active border--- should both be 
		 * tuned to be small enough so that the requirements of possible usage 
		 * scenarios can be satisfied.
		 */
		
		float leftMargin;
		float rightMargin; 
		float upperMargin;
		float lowerMargin;
		
		// For the first move in a row only the inner area shrunk by the region counts, to tell a
		// drag from scrolling; later moves use the area grown by the region. A 200 wide view at x
		// 0 with region 48 first accepts 48 to 152, then -48 to 248.
		if (_dndActivity <= DND_ACTIVITY_THRESHOLD) {
			leftMargin = _absCoords[0] + DND_ACTIVE_REGION;
			rightMargin = _absCoords[0] + _view.getWidth() - DND_ACTIVE_REGION;
			upperMargin = _absCoords[1] + DND_ACTIVE_REGION;
			lowerMargin = _absCoords[1] + _view.getHeight() - DND_ACTIVE_REGION;
		} else {
			leftMargin = _absCoords[0] - DND_ACTIVE_REGION;
			rightMargin = _absCoords[0] + _view.getWidth() + DND_ACTIVE_REGION;
			upperMargin = _absCoords[1] - DND_ACTIVE_REGION;
			lowerMargin = _absCoords[1] + _view.getHeight() + DND_ACTIVE_REGION;		
			
		}

		if (leftMargin <= x && rightMargin >= x && upperMargin <= y && lowerMargin >= y) {
			containsXY = true;			
		} 

		
		if (!containsXY) {
			// A miss resets the count, so the next entry again starts with the strict inner area.
			_dndActivity = 0;	
		}	
		
		return containsXY;
	}
	
	/**
	 * Adds a ontouch event to the view.
	 * besides the onTouchListener that 
	 * is a normal DropTarget we also notify the Screen which marks this 
	 * as an external DragStartRequest.
	 */
	@Override 
	public void addOnTouchListener(final View.OnTouchListener listener) {
		if(_view == null)
			return;
		mOntouchSet = true;
		_view.setOnTouchListener(listener);
	}

	@Override
	public void onConfigChanged() {
		_screenHeight = _view.getContext().getResources().getDisplayMetrics().heightPixels;
		_screenWidth = _view.getContext().getResources().getDisplayMetrics().widthPixels;
	}

	

}
