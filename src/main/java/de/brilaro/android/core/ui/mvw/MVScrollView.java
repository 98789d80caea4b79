/*
 * Scrolls a single child, the first one, along one axis. onMeasure gives the child an unbounded
 * size on that axis and the padded size on the other. onLayout places the child at the padding and
 * hands the scroll range to the Dynamics object. Touch events go to the touch detector, which init
 * gave that same Dynamics, so scrolling stays within the range set by the last layout. The
 * constructors run init in vertical mode, and the detector is chosen from the mode there, so
 * setLayoutMode alone does not rebuild it.
 */
package de.brilaro.android.core.ui.mvw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.lib.widget.Dynamics;
import de.brilaro.android.core.ui.physics.ITouchDetector;
import de.brilaro.lib.widget.SimpleDynamics;
import de.brilaro.android.core.ui.physics.TouchDetector;
import de.brilaro.core.log.Log;

/**
 * This is a scrollview. This isn't neither a ScrollView nor a FrameLayout, taken from that this is a real ViewGroup.
 * If the children is too big, the children can be scrolled to the children's end. If the children isn't stretched
 * to the whole view, the view can be scrolled to its end.
 *
 * Can scroll in one dimension, must be vertical or horizontal.
 */
public class MVScrollView extends ViewGroup implements ITouchDetector.TouchListener {
	public static final int LAYOUTMODE_VERTICAL = 0;
	public static final int LAYOUTMODE_HORIZONTAL = 1;
	public static final int LAYOUTMODE_VERTICAL_AND_HORIZONTAL = 2;
	private ITouchDetector mTouchDetector;
	private Dynamics mDynamics;
	private int mLayoutMode;

	/**
	 * Extra room added beyond the child's ends when onLayout computes the scroll bounds; set
	 * through setScrollPadding.
	 */
	private int mScrollPaddingTop;
	private int mScrollPaddingRight;
	private int mScrollPaddingBottom;
	private int mScrollPaddingLeft;

	/**
	 * Null until setMinimumWidth or setMinimumHeight is called; onMeasure applies a minimum only
	 * when the field is set.
	 */
	private Integer mMinWidth;
	private Integer mMinHeight;

	public MVScrollView(Context context) {
		super(context);
		mLayoutMode = LAYOUTMODE_VERTICAL;
		init();
	}

	public MVScrollView(Context context, AttributeSet set) {
		super(context, set);
		mLayoutMode = LAYOUTMODE_VERTICAL;
		init();
	}

	public MVScrollView(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
		mLayoutMode = LAYOUTMODE_VERTICAL;
		init();
	}

	/**
	 * Only stores the mode, which takes effect at the next measure and layout; the touch detector
	 * built in init is not replaced.
	 */
	public void setLayoutMode(int iLayoutMode) {
		mLayoutMode = iLayoutMode;
	}

	public void init() {
		// The dynamics must exist before the detector receives it, so this order matters; both
		// factories are protected so a subclass can supply its own.
		mDynamics = createDynamics();
		mTouchDetector = createTouchDetector();
		mTouchDetector.setDynamics(mDynamics);
		mTouchDetector.setScrollAlways(true);
	}

	public void offsetDynamics(int iOffset) {
		Log.d(getClass(), "### offset dyn: " + iOffset);
		mTouchDetector.offsetDynamics(iOffset);
	}

	@Override
	protected void onLayout(boolean iFirstLayout, int iLeft, int iTop, int iRight, int iBottom) {
		// Without a child there is nothing to lay out, so this returns early; otherwise a child at
		// index 0 exists.
		if (getChildCount() <= 0) {
			return;
		}

		View c = getChildAt(0);
		c.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + c.getMeasuredWidth(), getPaddingTop() + c.getMeasuredHeight());

		switch (mLayoutMode) {
			case LAYOUTMODE_VERTICAL:
				// Example, vertical: child height 1000, view height 400, scroll padding top 10 and
				// bottom 20 give a range from -1000 + 400 - 20 = -620 up to 10. A child of 300
				// would give a min of 80, above the max.
				mDynamics.setMaxPosition(mScrollPaddingTop);
				mDynamics.setMinPosition(-c.getMeasuredHeight() + getHeight() - mScrollPaddingBottom);
				break;
			case LAYOUTMODE_HORIZONTAL:
				mDynamics.setMaxPosition(mScrollPaddingLeft);
				mDynamics.setMinPosition(-c.getMeasuredWidth() + getWidth() - mScrollPaddingRight);
				break;
		}
	}

	@Override
	protected void onMeasure(int iWidthMeasureSpec, int iHeightMeasureSpec) {
		// Without a child the view is measured by the default; otherwise a child at index 0 exists.
		if (getChildCount() <= 0) {
			super.onMeasure(iWidthMeasureSpec, iHeightMeasureSpec);
			return;
		}

		int childWidthSpec;
		int childHeightSpec;

		int w = MeasureSpec.getSize(iWidthMeasureSpec);
		int h = MeasureSpec.getSize(iHeightMeasureSpec);
		int wMode = MeasureSpec.getMode(iWidthMeasureSpec);
		int hMode = MeasureSpec.getMode(iHeightMeasureSpec);

		switch (mLayoutMode) {
			case LAYOUTMODE_VERTICAL:
				switch (wMode) {
					case MeasureSpec.EXACTLY:
						// The child gets the inner width with the parent's own mode, so it fills
						// an exact width or stays within an upper bound.
						childWidthSpec = MeasureSpec.makeMeasureSpec(w - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
						break;
					default:
					case MeasureSpec.UNSPECIFIED:
						childWidthSpec = MeasureSpec.makeMeasureSpec(w - getPaddingLeft() - getPaddingRight(), MeasureSpec.UNSPECIFIED);
						break;
					case MeasureSpec.AT_MOST:
						childWidthSpec = MeasureSpec.makeMeasureSpec(w - getPaddingLeft() - getPaddingRight(), MeasureSpec.AT_MOST);
						break;
				}
				// We will receive any height we like.
				childHeightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED);
				break;

			case LAYOUTMODE_HORIZONTAL:
				switch (hMode) {
					case MeasureSpec.EXACTLY:
						childHeightSpec = MeasureSpec.makeMeasureSpec(h - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
						break;
					default:
					case MeasureSpec.UNSPECIFIED:
						childHeightSpec = MeasureSpec.makeMeasureSpec(h - getPaddingTop() - getPaddingBottom(), MeasureSpec.UNSPECIFIED);
						break;
					case MeasureSpec.AT_MOST:
						childHeightSpec = MeasureSpec.makeMeasureSpec(h - getPaddingTop() - getPaddingBottom(), MeasureSpec.AT_MOST);
						break;
				}
				// In horizontal mode the roles swap: the height follows the parent's mode and the
				// width is left unbounded.
				childWidthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED);
				break;
			default:
				// Any other mode gives the child zero specs, which Android reads as size 0 with
				// UNSPECIFIED mode.
				childWidthSpec = 0;
				childHeightSpec = 0;
				break;
		}

		View c = getChildAt(0);
		c.measure(childWidthSpec, childHeightSpec);
		{
			boolean needRemeasure = false;

			if (mMinWidth != null) {
				// A minimum is capped at this view's inner size and forces an EXACTLY remeasure
				// only when the child came out smaller. For example, minimum height 500, height
				// spec 400, no padding and a child of 300 give minH 400 and a second measure at
				// exactly 400.
				final int minW = Math.min(mMinWidth, w - getPaddingLeft() - getPaddingRight());
				if (minW > c.getMeasuredWidth()) {
					needRemeasure = true;
					childWidthSpec = MeasureSpec.makeMeasureSpec(minW, MeasureSpec.EXACTLY);
				}
			}
			if (mMinHeight != null) {
				final int minH = Math.min(mMinHeight, h - getPaddingTop() - getPaddingBottom());
				if (minH > c.getMeasuredHeight()) {
					needRemeasure = true;
					childHeightSpec = MeasureSpec.makeMeasureSpec(minH, MeasureSpec.EXACTLY);
				}
			}
			if (needRemeasure) {
				c.measure(childWidthSpec, childHeightSpec);
			}
		}

		// The own size keeps an exact spec, wraps the child plus padding when unbounded, and under
		// AT_MOST takes the smaller of the limit and that wrapped size; unknown modes fall through
		// to the unbounded case.
		switch (wMode) {
			case MeasureSpec.EXACTLY:
				break;
			default:
			case MeasureSpec.UNSPECIFIED:
				w = c.getMeasuredWidth() + getPaddingLeft();
				w += getPaddingRight();
				break;
			case MeasureSpec.AT_MOST:
				w = Math.min(w, c.getMeasuredWidth() + getPaddingLeft() + getPaddingRight());
				break;
		}

		switch (hMode) {
			case MeasureSpec.EXACTLY:
				break;
			default:
			case MeasureSpec.UNSPECIFIED:
				h = c.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
				break;
			case MeasureSpec.AT_MOST:
				h = Math.min(h, c.getMeasuredHeight() + getPaddingTop() + getPaddingBottom());
				break;
		}

		setMeasuredDimension(w, h);

	}

	/**
	 * The detector callbacks do nothing here, and TD_longClickAt returns false; a subclass can
	 * override them to react to touches.
	 */
	@Override
	public void TD_downAt(int x, int y) {
	}

	@Override
	public void TD_upAt(int x, int y) {
	}

	@Override
	public void TD_onFling(float iVelX, float iVelY) {
	}

	@Override
	public void TD_onIdle() {
	}

	@Override
	public void TD_clickAt(int iX, int iY) {
	}

	@Override
	public boolean TD_longClickAt(int iX, int iY) {
		return false;
	}

	@Override
	public void TD_onImmediateTouch(float iX, float iY) {
	}

	@Override
	public void TD_onLateTouch(float iX, float iY) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch event is handed to the detector, and its result tells Android whether the
		// event was consumed.
		return mTouchDetector.onTouch(this, event);
	}

	/**
	 * The third argument is 0 for vertical and 1 for horizontal, matching the mode constants.
	 */
	protected ITouchDetector createTouchDetector() {
		ITouchDetector td = null;
		switch (mLayoutMode) {
			case LAYOUTMODE_VERTICAL:
				td = new TouchDetector(this, this, 0);
				break;
			case LAYOUTMODE_HORIZONTAL:
				td = new TouchDetector(this, this, 1);
				break;
		}
		return td;
	}

	protected Dynamics createDynamics() {
		return new SimpleDynamics(getContext(), 0.6f, 5.0f);
	}

	/**
	 * Bounds are computed only in onLayout, so new values apply after the next layout; no layout
	 * is requested here.
	 */
	public void setScrollPadding(int iLeft, int iTop, int iRight, int iBottom) {
		mScrollPaddingLeft = iLeft;
		mScrollPaddingTop = iTop;
		mScrollPaddingRight = iRight;
		mScrollPaddingBottom = iBottom;
	}

	public void stop() {
		mTouchDetector.stop();
	}

	public void snapTo(int iX, int iY) {
		// Motion in progress is stopped before the detector snaps. Only the coordinate on the
		// active axis is used, and the other is ignored.
		stop();
		switch (mLayoutMode) {
			case LAYOUTMODE_VERTICAL:
				mTouchDetector.snapTo(iY);
				break;
			case LAYOUTMODE_HORIZONTAL:
				mTouchDetector.snapTo(iX);
				break;
		}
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

	@Override
	public void setMinimumWidth(int minWidth) {
		super.setMinimumWidth(minWidth);
		// Kept alongside the framework value because onMeasure reads this nullable field to know
		// that a minimum was set.
		mMinWidth = minWidth;
	}

	@Override
	public void setMinimumHeight(int minHeight) {
		super.setMinimumHeight(minHeight);
		mMinHeight = minHeight;
	}
}
