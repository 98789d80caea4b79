package de.brilaro.android.core.ui.dnd;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.core.log.Log;

/**
 * <p>
 * This class contains the visual DnD representation.
 * At the moment, children has to be a {@link DnDView}.
 * </p>
 * 
 */
public class DnDViewLayer extends ViewGroup implements DragSourceListener {

	/**
	 * the representation
	 */
	private DnDView mDnD;
	/**
	 * the x- coordinate
	 */
	private int mX;
	/**
	 * the y- coordinate
	 */
	private int mY;
	
	/**
	 * a y-offset at startup and x-offset at startup
	 */
	private int mOffsetY;
	/**
	 * Offsets are added to the raw touch position on every coordinate update, so they must be set
	 * before the first onDrag call to take effect from the start.
	 */
	private int mOffsetX;

	/**
	 * switch on only locally for debugging
	 */
	private static boolean DEBUG = false;

	
	
	
	/**
	 * create a new layer
	 * @param context
	 */
	public DnDViewLayer(Context context) {
		super(context);
		// ViewGroup skips onDraw by default; this keeps drawing and invalidate() effective for
		// this layer.
		setWillNotDraw(false);
	}
	
	/**
	 * <p>
	 * This method only works, if the transferable of the {@link DnDEvent}
	 * contains a {@link DnDView}.
	 * </p>
	 * <p>
	 * Do nothing otherwise.
	 * </p>
	 */
	 @Override
	  public void dragStart(DnDEvent event) {		 
		 // Only one representation is held at a time: a leftover view from an earlier drag is
		 // stopped and detached before the new one is taken.
		 if(mDnD != null) {
			 mDnD.clearAnimation();
			 removeAllViews();
			 mDnD = null;
		 }
		 
		 mDnD = event.getTransferable().getDnDView();
		 if(mDnD == null)
			 return;
		 
		 // A view that already has a parent is kept as mDnD but is not added, positioned or shown
		 // here, since addView would throw for it.
		 if(mDnD.getParent() == null) {
			 // Measuring with unspecified specs lets the view report its own size, which layoutDnD
			 // needs to center it on the touch point.
			 mDnD.measure(0,0);
			 mDnD.setVisibility(View.VISIBLE);
			 // Resets the representation to STATE_START without the hard cut, so switchState may
			 // still animate.
			 mDnD.switchState(DnDView.STATE_START, false);
			 addView(mDnD);
			 
			// we set the coordinates for the first time
			 setCoordinates(event);
			 layoutDnD();
			 invalidate();
		 }
		 
		 	
	 }
	
	 
	 
	 /**
	  * private setter for coordinates
	  * @param event
	  */
	 private void setCoordinates(DnDEvent event) {
		 // Coordinates are the event position relative to the view plus the fixed offset; for
		 // example getX 100 with mOffsetX -20 gives mX 80.
		 mX = (int) event.getMotionEvent().getX() + mOffsetX;
		 mY = (int) event.getMotionEvent().getY() + mOffsetY;
		 if(DEBUG)
			 Log.d(this.getClass(), "### setCoordinates, x: " + event.getMotionEvent().getX()+ " y: " +event.getMotionEvent().getY()+ " mOffsetX: " + mOffsetX+ " mOffsetY: " +mOffsetY);
	 }
	 
	 /**
	  * set the offset-point for repositioning (before the first onDrag-call)
	  * @param offsetX
	  * @param offsetY
	  */
	 public void setOffset(final int offsetX, final int offsetY) {
		this.mOffsetX = offsetX;
		this.mOffsetY = offsetY;
	 }
	 
	 /**
	  * set the offset as x-coordinate
	  * @param offsetX
	  */
	 public void setOffsetX(final int offsetX) {
		 this.mOffsetX = offsetX;
	 }
	 
    @Override
    public void onDrag(final DnDEvent event) {    		 
    	// Every move re-centers the representation on the new touch position and redraws the
    	// layer.
    	setCoordinates(event);
    	layoutDnD();
    	invalidate();
    }


	@Override
	public void dragDropEnd(DnDEvent event) {
		if(mDnD == null)
			return;
		
		// The end state tells a successful drop from a failed one; the view is hidden right after,
		// so any exit animation belongs to the view itself.
		mDnD.switchState(event.wasDropSuccessful() ? DnDView.STATE_END_SUCCESSFUL : DnDView.STATE_END_NOT_SUCCESSFUL, false);
		mDnD.setVisibility(View.GONE);
		setCoordinates(event);
    	layoutDnD();
    	invalidate();		
	}
    
    @Override
    public void dragDropRejected(DnDEvent event) {
    	 
	}





	@Override
	public void dragEnter(DnDEvent event) {
		// we dont care for the DropTarget here
		if(mDnD == null)
			return;
		
		// While over a drop area the representation goes to STATE_OVER_TARGET; leaving it returns
		// it to STATE_OVER_SOURCE.
		mDnD.switchState(DnDView.STATE_OVER_TARGET, false);
	}



	@Override
	public void dragExit(DnDEvent event) {
		// we dont care for the DropTarget here
		if(mDnD == null)
			return;
		
		mDnD.switchState(DnDView.STATE_OVER_SOURCE, false);
	}



	@Override
	public void dragOver(DnDEvent event) {
		// moving over- we dont care for the DropTarget here
		
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		 // Layout ignores the given bounds and only places the single child around the last touch
		 // point.
		 layoutDnD();
		 	
	}
	
	/**
	 * the only thing we absolutely confirm here is the correct positioning of the view
	 */
	private void layoutDnD() {
		 if(mDnD == null)
			 return;
		 
		 // Centers the view on (mX, mY); a 60 by 40 view at (100, 100) gets left 70 and top 80.
		 final int l = mX - mDnD.getMeasuredWidth() / 2;
		 final int t = mY - mDnD.getMeasuredHeight() / 2; 
		 if(DEBUG)
			 Log.d(this.getClass(), "### left: " + l + " top: " + t + " mx: " + mX + " my: " + mY);
		 mDnD.layout(l, t, l + mDnD.getMeasuredWidth(), t + mDnD.getMeasuredHeight());
	 }

	@Override
	public void dropActionChanged(DnDEvent event) {
		
	}

	
	
	
	
}
