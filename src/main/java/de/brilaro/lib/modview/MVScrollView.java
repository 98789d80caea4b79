/*
 * Hosts a single child view whose scrolling is handled by a touch detector driving a Dynamics
 * object. Each constructor calls init, which builds the Dynamics, then the detector, and links
 * them; onTouchEvent passes every event to that detector. onMeasure sizes the first child with
 * unbounded height, and onLayout places it at the padding origin and sets the Dynamics position
 * bounds from the child height, the view height and the scroll paddings. The view is its own touch
 * listener, and its callbacks do nothing here.
 */
package de.brilaro.lib.modview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.lib.widget.Dynamics;
import de.brilaro.lib.widget.ITouchDetector;
import de.brilaro.lib.widget.SimpleDynamics;
import de.brilaro.lib.widget.TouchDetector;

/**
 * A special ScrollView
 * @internal 
 */
public class MVScrollView extends ViewGroup implements ITouchDetector.TouchListener {

	private ITouchDetector mTouchDetector;
	private Dynamics mDynamics;

	/**
	 * Extra room past the child's ends; top and bottom widen the Dynamics bounds in onLayout, so
	 * new values apply only at the next layout pass.
	 */
	private int mScrollPaddingTop;
	private int mScrollPaddingBottom;
	private int mScrollPaddingLeft;
	private int mScrollPaddingRight;
	

	/**
	 * Layout modes; only LAYOUTMODE_VERTICAL has its own case in onMeasure and onLayout.
	 */
	public static final int LAYOUTMODE_VERTICAL = 0;
	public static final int LAYOUTMODE_HORIZONTAL = 1;
	public static final int LAYOUTMODE_VERTICAL_AND_HORIZONTAL = 2;
	
	private int mLayoutMode = LAYOUTMODE_VERTICAL;
	
	public MVScrollView(Context context) {
		super(context);
		init();
	}

	public MVScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MVScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * The Dynamics must exist before the detector is built because it is handed over right after;
	 * both factories run during construction, before a subclass's own fields are set.
	 */
	public void init() {
		mDynamics = createDynamics();
		mTouchDetector = createTouchDetector();
		mTouchDetector.setDynamics(mDynamics);
		mTouchDetector.setScrollAlways(true);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only child 0 is placed; with no children the Dynamics bounds stay as they were.
		if(getChildCount() > 0) {
			int h = getHeight();
			
			View v = getChildAt(0);
			
			switch(mLayoutMode) {
			  case LAYOUTMODE_VERTICAL: {
				  v.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() +v.getMeasuredWidth(), getPaddingTop() + v.getMeasuredHeight());
			  } break;
			  default: {
				  
			  } break;
			}
			
			// Example: child 1000 px tall, view 400 px, scroll padding top 10 and bottom 20 give
			// max 10 and min -1000 + 400 - 20 = -620.
			mDynamics.setMaxPosition(mScrollPaddingTop);
			mDynamics.setMinPosition(-v.getMeasuredHeight() + h - mScrollPaddingBottom);
		}
	}

	/**
	 * Measures child 0 against the width left after horizontal padding, keeping the parent's width
	 * mode, while height goes in as UNSPECIFIED so the child may be taller than this view.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(getChildCount() < 1) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int w;
		int h;
		int _w = MeasureSpec.getSize(widthMeasureSpec);
		int _h = MeasureSpec.getSize(heightMeasureSpec);
		
		int _wM = MeasureSpec.getMode(widthMeasureSpec);
		int _hM = MeasureSpec.getMode(heightMeasureSpec);
		
		int wSpec = 0;
		int hSpec = 0;
		
		switch(mLayoutMode) {
		case LAYOUTMODE_VERTICAL: {
			switch(_wM) {
			case MeasureSpec.AT_MOST:  {
				wSpec = MeasureSpec.makeMeasureSpec(_w - getPaddingLeft() - getPaddingRight(), MeasureSpec.AT_MOST);
			} break;
			case MeasureSpec.EXACTLY:  {
				wSpec = MeasureSpec.makeMeasureSpec(_w - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
			} break;
			default: {
				wSpec = MeasureSpec.makeMeasureSpec(_w - getPaddingLeft() - getPaddingRight(), MeasureSpec.UNSPECIFIED);
			}
			}
			hSpec = MeasureSpec.makeMeasureSpec(_h, MeasureSpec.UNSPECIFIED);
		} break;
		default: {
		}
		}
		
		View v = getChildAt(0);
		v.measure(wSpec, hSpec);
		
		// Own size per axis: EXACTLY takes the given size, AT_MOST takes child plus padding capped
		// at it, otherwise child plus padding; e.g. AT_MOST 500 with a 1200 px child and no
		// padding gives 500.
		switch(_wM) {
		case MeasureSpec.AT_MOST:  {
			w = Math.min(_w,v.getMeasuredWidth() + getPaddingLeft() + getPaddingRight());
		} break;
		case MeasureSpec.EXACTLY:  {
			w = _w;
		} break;
		default: {
			w = v.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
		}
		}
		
		switch(_hM) {
		case MeasureSpec.AT_MOST: {
			h = Math.min(_h, v.getMeasuredHeight() + getPaddingTop() + getPaddingBottom());
		} break;
		case MeasureSpec.EXACTLY: {
			h = _h;
		} break;
		default: {
			h = v.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
		}
		}
		
		
		setMeasuredDimension(w, h);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mTouchDetector.onTouch(this, event);
	}
	
	/**
	 * Overridable factory called from init; the detector gets this view both as its view and as
	 * its listener.
	 */
	protected ITouchDetector createTouchDetector() {
		ITouchDetector td = new TouchDetector(this, this);
		return td;
	}

	@Override
	public void TD_clickAt(int x, int y) {
		
	}

	@Override
	public boolean TD_longClickAt(int x, int y) {
		return false;
	}

	@Override
	public void TD_downAt(int x, int y) {
	}

	@Override
	public void TD_upAt(int x, int y) {
	}

	@Override
	public void TD_onImmediateTouch(float xVelocity, float yVelocity) {
	}

	@Override
	public void TD_onLateTouch(float xVelocity, float yVelocity) {
	}

	@Override
	public void TD_onFling(float xVelocity, float yVelocity) {
	}

	@Override
	public void TD_onIdle() {		
	}
	
	protected Dynamics createDynamics() {
		return new SimpleDynamics(getContext(), 0.6f, 5.0f);
	}

	public void setScrollPadding(int left, int top, int right, int bottom) {
		mScrollPaddingLeft = left;
		mScrollPaddingTop = top;
		mScrollPaddingRight = right;
		mScrollPaddingBottom = bottom;
	}
	
	public void stop() {
		mTouchDetector.stop();
	}
	
	/**
	 * Stops any running motion first; only y reaches the detector, so x has no effect.
	 */
	public void snapTo(int x, int y) {
		stop();
		mTouchDetector.snapTo(y);
	} 

	public int getScrollPaddingTop() {
		return mScrollPaddingTop;
	}
	
	public int getScrollPaddingBottom() {
		return mScrollPaddingBottom;
	}
	
	public int getScrollPaddingLeft() {
		return mScrollPaddingLeft;
	}

	public int getScrollPaddingRight() {
		return mScrollPaddingRight;
	}

}
