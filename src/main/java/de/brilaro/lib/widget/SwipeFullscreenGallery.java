package de.brilaro.lib.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.Adapter;
import android.widget.AdapterView;

import de.brilaro.lib.utils.CanvasHelper;
import de.brilaro.lib.utils.IntPointer;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.LogFactory;
import de.brilaro.lib.utils.image.ManagedBitmap;
import de.brilaro.lib.utils.image.WDYBitmapFactory;
import de.brilaro.lib.utils.interfaces.IDestroyable;
import de.brilaro.lib.view.animation.AlphaAnimation;
import de.brilaro.lib.view.dnd.DnDDragStartable;
import de.brilaro.lib.view.dnd.DnDOnDragStartListener;
import de.brilaro.lib.widget.interfaces.IViewQuality;
import de.brilaro.lib.widget.interfaces.IViewRotatable;

public class SwipeFullscreenGallery extends AdapterView implements IViewRotatable, DnDDragStartable {
	private static final float SPLIT_DISTANCE_FACTOR = 0.15f;

	public static final long SCROLL_ANIMATION_DURATION = 600;

	public static final long SCROLL_SHORT_ANIMATION_DURATION = 500;
	private static final long BORDER_ANIMATION_SCROLL_FADEOUT_DELAY = 2000;

	public static class StyleSet {
		public int resUpperBorder;
		public int resLeftBorder;
		public int resUpperLeftCorner;
		/**
		 * Color of the inner rect fill space
		 */
		public int innerColor;
		/**
		 * the "outer" background surrounds the scrolled view (imagine them like two faces in scrollrelation, then the outer
		 * color is the faces surrounding area)
		 */
		public int outerColor;
		/**
		 * If the slider is in the inactive position, the border animation (with the colored background) will scrolled untilshown to the
		 * user
		 */
		public boolean startWithBorder = true;
	}

	private Adapter mAdapter;
	/** The adapter destroy() dropped at the last detach; a reattach sets it again. */
	private Adapter mDetachedAdapter;
	private int mCurrentIndex;
	/**
	 * the index marked as current
	 */
	private int mCurrentMarkedIndex;

	private int mItemWidth = 1;
	private int mItemHeight = 1;
	private int mItemScrollByWidth = 1;

	private boolean mIsAutoScrolling;
	/**
	 * Scrolloffset is used for horizontal scrolls, and inside the draw method
	 */
	private int mScrollX;

	private DataSetObserver _datasetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mRecycler.invalidateViews();
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			mRecycler.clear();
			invalidate();
		}
	};

	private final int MIN_FLINGSPEED = ViewHelper.dipToPix(getContext(), 10);
	private final int REALLYFAST_FLINGSPEED = ViewHelper.dipToPix(getContext(), 2800);
	private StyleSet mStyleSet;
	private ManagedBitmap mBmpUpperBorder;
	private ManagedBitmap mBmpLeftBorder;
	private ManagedBitmap mBmpUpperLeftCorner;
	private Paint mOuterPaint;
	private int mMarginLeftRight;
	private int mMarginTopBottom;
	/**
	 * How much the items are offsetted to the top if less space is avaialble than mMarginTopBotttom
	 */
	private int mUpperLowerBorderOffset;
	/**
	 * distance (in px) between the views
	 */
	private int mDistanceBetweenViews;
	private int mRightSplitPosition;

	private int mLeftSplitPosition;
	/*
	 * flingAnimation is needed to prevent a reset back to next item before the animation has finished
	 */
	private boolean mFlingAnimation;
	private AlphaAnimation mScrollXAnimation;
	private Transformation mScrollXTransformation;
	private AlphaAnimation mBorderOffsetAnimation;
	private Transformation mBorderOffsetTransformation;
	private boolean mIsDragging; // true if it is dragging
	private DnDOnDragStartListener mDragStartListener;

	public SwipeFullscreenGallery(Context context, StyleSet ss) {
		super(context);
		mStyleSet = ss;

		mBmpUpperBorder = WDYBitmapFactory.getBitmapFactory()
				.decodeResource(context.getResources(), mStyleSet.resUpperBorder, "SwipeFullscreenGallery._mBmpUpperBorder");

		mBmpLeftBorder = WDYBitmapFactory.getBitmapFactory()
				.decodeResource(context.getResources(), mStyleSet.resLeftBorder, "SwipeFullscreenGallery.mBmpLeftBorder");

		mBmpUpperLeftCorner = WDYBitmapFactory.getBitmapFactory().decodeResource(context.getResources(), mStyleSet.resUpperLeftCorner, "SwipeFullscreenGallery.mBmpUpperLeftCorner");

		mOuterPaint = new Paint();
		mOuterPaint.setColor(mStyleSet.outerColor);

		mMarginLeftRight = ViewHelper.dipToPix(getContext(), 0);
		if (mBmpUpperBorder != null) {
			mMarginTopBottom = ViewHelper.dipToPix(getContext(), mBmpUpperBorder.getHeight());
		}

		mUpperLowerBorderOffset = -mMarginTopBottom;

		mDistanceBetweenViews = ViewHelper.dipToPix(getContext(), 20);

		mScrollXAnimation = new AlphaAnimation(0, 0);
		mScrollXAnimation.setDuration(SCROLL_ANIMATION_DURATION);
		mScrollXAnimation.setStartTime(0);
		mScrollXAnimation.setInterpolator(new OvershootInterpolator(1.5f));
		mScrollXTransformation = new Transformation();
		mScrollXAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mScrollXTransformation);

		mBorderOffsetAnimation = new AlphaAnimation(mUpperLowerBorderOffset, mUpperLowerBorderOffset);
		mBorderOffsetAnimation.setDuration(SCROLL_ANIMATION_DURATION);
		mBorderOffsetAnimation.setStartTime(0);
		mBorderOffsetAnimation.setInterpolator(new OvershootInterpolator(1.5f));
		mBorderOffsetTransformation = new Transformation();
		mBorderOffsetAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mBorderOffsetTransformation);

		if (mStyleSet.startWithBorder) {
			mBorderOffsetAnimation.set(0, 0);
			mBorderOffsetTransformation.setAlpha(0);
			mBorderOffsetAnimation.start();
		}

		// must be called in order to get onDraw called
		setWillNotDraw(false);
		mRecycler = new Recycler();

		mGestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				int slowdown = 2;

				float adx = Math.abs(distanceX);
				float ady = Math.abs(distanceY);
				// nur wenn deutlich mehr in y richtung bewegt wurde, springe in das D&D Feature
				if (ady > adx && ady - adx > 10 && !mIsDragging) {
					mIsDragging = true;
					if (mDragStartListener != null)
						mDragStartListener.startAsDrag(e2);
				}

				if (!mIsDragging) {
					// Past either end the scroll follows the finger at full speed for a third of
					// the view width and at half speed beyond it, giving resistance at the edges.
					if (mScrollX > 0) {
						mScrollX -= distanceX / ((mScrollX <= getWidth() / 3) ? 1 : slowdown);
					} else {
						// The last item sits at -(count-1) steps; an empty adapter gives a border
						// of one step to the right of 0.
						int rightBorder = -mItemScrollByWidth * (mAdapter.getCount() - 1);
						if (mScrollX < rightBorder) {
							mScrollX -= distanceX / ((mScrollX >= rightBorder - getWidth() / 3) ? 1 : slowdown);
						} else {
							mScrollX -= distanceX;
						}
					}

					// The running animation is replaced by a standing one at the current position,
					// so onDraw does not pull mScrollX back while the finger moves.
					mScrollXAnimation.setStartTime(0);
					mScrollXAnimation.reset();
					mScrollXAnimation.set(mScrollX, mScrollX);
					mFlingAnimation = false;
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				boolean result = true;
				if (!mIsDragging) {
					// Vertical speed is divided by ten first, so a fling is rejected as vertical
					// only when it is ten times faster in y than in x.
					velocityY = velocityY / 10.0f;

					// velocity too slow
					if (Math.abs(velocityX) < MIN_FLINGSPEED) {
						result = false;
					} else {
						// velocity too much in y
						if (Math.abs(velocityY) > Math.abs(velocityX)) {
							result = false;
						} else {

							boolean reallyFast = (Math.abs(velocityX) > REALLYFAST_FLINGSPEED) ? true : false;

							mIsAutoScrolling = true;

							// bestimme die distanz dx, die noch für diesen Impuls angehängt werden muss, also
							// NächstesIndex - aktuellerIndex ist dierichtige IndexDifferenz / targetIndizes und es muss mit der ItemScroll...
							// multipliziert werden
							int dx = 0;
							int mfac = (velocityX > 0) ? 1 : -1;
							int i = (reallyFast) ? 1 : 2;
							dx = mItemScrollByWidth / i * mfac;
							float scrollTarget = mScrollX + dx;

							// Step 2: Bestimme das Index Item in das geflingt werden soll
							float targetIndex = Math.round(-(scrollTarget / mItemScrollByWidth));

							// Step 3: Bestimme die ScrollPosition für das Target Item
							float target = -(float) clampTargetIndex(targetIndex) * mItemScrollByWidth;

							mScrollXAnimation.set(mScrollX, target);

							mScrollXAnimation.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									mFlingAnimation = false;
									roundBack();
									mScrollXAnimation.setAnimationListener(null);
								}
							});
							// Set so that onUp, which follows this fling in onTouchEvent, does not
							// start its own snap animation over the fling.
							mFlingAnimation = true;
							mScrollXAnimation.setDuration(SCROLL_ANIMATION_DURATION);
							mScrollXAnimation.start();
						}
					}
				} else {
					result = false;
				}

				return result;
			}

			@Override
			public boolean onDown(MotionEvent e) {

				mBorderOffsetAnimation.set(mBorderOffsetTransformation.getAlpha(), 0);
				mBorderOffsetAnimation.setStartOffset(0);
				mBorderOffsetAnimation.start();
				mIsDragging = false;

				return true;
			}
		});
	}

	private final void roundBack() {
		// Integer division truncates toward zero, so this snaps mScrollX to a whole item step
		// toward 0; with mItemScrollByWidth 520, -700 becomes -520 and 700 becomes 520. It also
		// ends the fast draw mode that onTouchEvent switched on.
		mScrollX = (mScrollX / mItemScrollByWidth) * mItemScrollByWidth;
		mRecycler.setFastDraw(false);
	}

	private int getCurrentRoundDownIndex() {
		return (int) (-mScrollX / mItemScrollByWidth);
	}

	private int getCurrentRoundedUpIndex() {
		return (int) ((-mScrollX + 0.5f * mItemScrollByWidth) / mItemScrollByWidth);
	}

	/**
	 * Keeps an index inside 0 .. count-1; with an empty adapter this returns -1.
	 */
	private int clampTargetIndex(float targetIndex) {
		if (targetIndex < 0) {
			targetIndex = 0;
		} else if (targetIndex >= mAdapter.getCount()) {
			targetIndex = mAdapter.getCount() - 1;
		}
		return (int) targetIndex;
	}

	private void measureChild(View child) {
		int w = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY);
		child.measure(w, h);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		IntPointer widthPointer = new IntPointer(widthMeasureSpec);
		IntPointer heightPointer = new IntPointer(heightMeasureSpec);

		ViewHelper.prepareMyBasicDimensions(widthPointer, heightPointer);

		int myWidth = widthPointer.val;
		int myHeight = heightPointer.val;

		if (mAdapter == null) {
			LogFactory.getRootLogger().d(getClass(), "WARN, I have no adapter, returning my super measurement");
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		mItemWidth = myWidth - mMarginLeftRight - mMarginLeftRight;

		/*
		 * I subtract _2x_ the upperLowerBorderOffset (upper and lower border) directly. If this gets scrolled, the cut off items
		 * better should have the full usable dimension
		 */
		mItemHeight = myHeight - mMarginTopBottom - mMarginTopBottom - mUpperLowerBorderOffset - mUpperLowerBorderOffset;

		// One scroll step is the view width plus the gap on both sides, so neighbouring items
		// never show at rest.
		mItemScrollByWidth = mDistanceBetweenViews + myWidth + mDistanceBetweenViews;

		int s = getChildCount();
		mRecycler.measureChildren();

		// A size of -1 from ViewHelper means no fixed size was given, which this view cannot work
		// with.
		if (myWidth != -1 && myHeight != -1) {
			setMeasuredDimension(myWidth, myHeight);
		} else {
			/*
			 * then lets first think if this gets called during animation, if not it has been layouted in an endlesssheet?
			 */
			throw new IllegalStateException(
					"you need to run me in fullscreen or with a specified size because I will tell my children how large they must be.");
		}

		// The offset is rebuilt from the marked index because the step width may have changed, for
		// example after rotation.
		recalculateScrollX();

	}

	private void recalculateItemHeight() {
		mItemHeight = getHeight() - mMarginTopBottom - mMarginTopBottom //
				- mUpperLowerBorderOffset - mUpperLowerBorderOffset;

	}

	private void updateItemsPosition() {
		if (mAdapter != null) {
			/*
			 * first layout all views visible in viewport, but without the ones not in the cached/recycled range, to prevent
			 * duplicating views on screen (if cache is filled, recycle is called for the same view and so the original is
			 * instantly replaced) The layout will be called by addView (only once), to set attached viewport
			 */

			int lastRight = mScrollX + (getWidth() / 2 - mItemScrollByWidth / 2);
			int startLastRight = lastRight;

			int fixRound = 0;
			// When more than half an item step is scrolled past, the marked index is moved one
			// further so it names the item nearest the centre rather than the one truncation
			// gives.
			if (Math.abs(mScrollX % mItemScrollByWidth) > mItemScrollByWidth / 2) {
				if (mScrollX < 0) {
					fixRound = -mItemScrollByWidth;
				} else {
					fixRound = mItemScrollByWidth;
				}
			}

			// With mItemScrollByWidth 520 and mScrollX -800, fixRound is -520 and the index is
			// 1320/520 = 2; without the fix it would be 1.
			int indexUnderSelectorBar = -(mScrollX + fixRound) / mItemScrollByWidth;
			if (indexUnderSelectorBar < 0) {
				// A negative index means scrolling past the first item; -1 is kept as the marked
				// index there, while the upper end is clamped to the last item.
				mCurrentMarkedIndex = -1;
			} else if (indexUnderSelectorBar >= mAdapter.getCount()) {
				mCurrentMarkedIndex = mAdapter.getCount() - 1;
			} else {
				mCurrentMarkedIndex = indexUnderSelectorBar;
			}

			/*
			 * the left split position, is it within the viewport?
			 */
			mLeftSplitPosition = lastRight - (int) (SPLIT_DISTANCE_FACTOR * mItemScrollByWidth);

			// One more than the number of item widths fitting in the view, so a partly shown item
			// on each side is covered; this also sets the size of the view cache.
			int howmanyVisible = getWidth() / mItemWidth + 1;
			mRecycler.prepareCachedViews(howmanyVisible);

			/*
			 * LayoutParams (via addViewInLayout) are not relevant at the moment, but since we changed them according to the
			 * screen size it may be a good idea to inform the android manager about recycling?
			 */
			detachAllViewsFromParent();

			int count = mAdapter.getCount();

			// The index range reaches one slot beyond the visible count on both sides; positions
			// outside the screen are skipped below rather than bound.
			int from = Math.max(mCurrentMarkedIndex - howmanyVisible - 1, 0);
			int to = Math.min(mCurrentMarkedIndex + howmanyVisible + 1, count);

			int i;
			// lastRight starts at item 0 and is advanced to the first item of the range, so each
			// left edge follows from its adapter index.
			lastRight += mItemScrollByWidth * from;
			for (i = from; i < to; i++) {
				int top = mMarginTopBottom + mUpperLowerBorderOffset;
				int bottom = top + mItemHeight;

				int left = mMarginLeftRight + lastRight + mDistanceBetweenViews;
				int right = left + mItemWidth;

				lastRight = mMarginLeftRight + right + mDistanceBetweenViews;

				if (left < -mItemWidth || left > getWidth()) {
					/*
					 * This view wont be visible at the moment (since we add a visible range in by i +/- 1) so don't create a child
					 * view for this index.
					 */
					continue;
				}

				View child = mRecycler.getRecycledViewFor(i);

				/*
				 * Set the position of the cached/recycled (and maybe new) view inside the viewport
				 */
				ViewHelper.LayoutParams lp = ((ViewHelper.LayoutParams) child.getLayoutParams());
				lp.mTop = top;
				lp.mBottom = bottom;
				lp.mLeft = left;
				lp.mRight = right;
				attachViewToParent(child, -1, lp);
			}

			/*
			 * the right split position, is it within the viewport?
			 */
			lastRight = startLastRight + mItemScrollByWidth * count;
			mRightSplitPosition = lastRight + (int) (SPLIT_DISTANCE_FACTOR * mItemScrollByWidth);

		}
	}

	private void layoutChildren() {
		int count = getChildCount();

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);

			if (child.getVisibility() != View.GONE) {
				ViewHelper.LayoutParams lp = ((ViewHelper.LayoutParams) child.getLayoutParams());

				child.layout(lp.mLeft, lp.mTop, lp.mRight, lp.mBottom);
			}
		}
	}

	/**
	 * children are positioned in onDraw, so nothing to do here
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	private void resetDisplayedIndex() {
		mCurrentMarkedIndex = mCurrentIndex;
		mScrollX = -mItemScrollByWidth * mCurrentMarkedIndex;
	}

	private void recalculateScrollX() {
		/*
		 * only when the observer will get informed. But a redraw is needed here too, at least when the orientationchanges.
		 */
		mScrollX = -mItemScrollByWidth * mCurrentMarkedIndex;

		mScrollXAnimation.set(mScrollX, mScrollX);
		mScrollXTransformation.setAlpha(mScrollX);
	}

	private View.OnTouchListener mOnTouchListener;
	private GestureDetector mGestureDetector;
	private Recycler mRecycler;

	@Override
	public void setOnTouchListener(android.view.View.OnTouchListener l) {
		mOnTouchListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The outside touch listener only observes; its result does not stop this view's own
		// gesture handling.
		if (mOnTouchListener != null) {
			mOnTouchListener.onTouch(this, event);
		}

		if (mAdapter == null)
			return true;

		mRecycler.setFastDraw(true);

		boolean result = mGestureDetector.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			onUp(event);
		}
		invalidate();
		return result;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Adapter adapter = mAdapter;
		destroy();
		mDetachedAdapter = adapter;
	}

	/**
	 * A view attached again after a detach decodes the border bitmaps destroy() recycled and gets
	 * back the adapter it dropped.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mBmpUpperBorder != null && mBmpUpperBorder.isRecycled())
			mBmpUpperBorder = WDYBitmapFactory.getBitmapFactory()
					.decodeResource(getResources(), mStyleSet.resUpperBorder, "SwipeFullscreenGallery._mBmpUpperBorder");

		if (mBmpLeftBorder != null && mBmpLeftBorder.isRecycled())
			mBmpLeftBorder = WDYBitmapFactory.getBitmapFactory()
					.decodeResource(getResources(), mStyleSet.resLeftBorder, "SwipeFullscreenGallery.mBmpLeftBorder");

		if (mBmpUpperLeftCorner != null && mBmpUpperLeftCorner.isRecycled())
			mBmpUpperLeftCorner = WDYBitmapFactory.getBitmapFactory().decodeResource(getResources(), mStyleSet.resUpperLeftCorner, "SwipeFullscreenGallery.mBmpUpperLeftCorner");

		if (mDetachedAdapter != null)
			setAdapter(mDetachedAdapter);
	}

	public void onUp(MotionEvent event) {
		mIsDragging = false;
		// last animation, that will hide the upper/left/right white side bar
		mBorderOffsetAnimation.set(mBorderOffsetTransformation.getAlpha(), -mMarginTopBottom);
		// When the border offset is still 0, hiding the border waits
		// BORDER_ANIMATION_SCROLL_FADEOUT_DELAY ms; otherwise it starts at once.
		if (mBorderOffsetTransformation.getAlpha() == 0) {
			// only if we set the borderOffset to 0 the first time (by code), we
			// wait BORDER_ANIMATION_SCROLL_FADEOUT_DELAY ms to show it again.
			mBorderOffsetAnimation.setStartOffset(BORDER_ANIMATION_SCROLL_FADEOUT_DELAY);
		} else {
			mBorderOffsetAnimation.setStartOffset(0);
		}

		mBorderOffsetAnimation.start();

		if (!mFlingAnimation) { // no fling animation is active
			mIsAutoScrolling = true;

			float targetIndex;

			/*
			 * calculate the next fitting slide position we want to see
			 */
			if (Math.abs(mScrollX % mItemScrollByWidth) > mItemScrollByWidth / 2) {
				if (mScrollX < 0) {
					targetIndex = -((mScrollX - mItemScrollByWidth) / mItemScrollByWidth);
				} else {
					targetIndex = -((mScrollX + mItemScrollByWidth) / mItemScrollByWidth);
				}
			} else {
				targetIndex = -(mScrollX / mItemScrollByWidth);
			}

			float target = -(float) clampTargetIndex(targetIndex) * mItemScrollByWidth;

			/*
			 * Animate the horizontal scroll to scroll to the calculated target between the current position and the target
			 * position, both are given as parameters of the animation object.
			 */
			mScrollXAnimation.set(mScrollX, target);
			mScrollXAnimation.setDuration(SCROLL_SHORT_ANIMATION_DURATION);
			mScrollXAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					roundBack();
					mScrollXAnimation.setAnimationListener(null);
				}
			});

			mScrollXAnimation.start();
		}

	}

	@Override
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(_datasetObserver);
		}

		mAdapter = adapter;
		mDetachedAdapter = null;

		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(_datasetObserver);
		}
		// onInvalidated is not called here by the observer, so the list is reset directly
		resetList();

		mRecycler.clear();

		setSelection(0);
		requestLayout();
	}

	private void resetList() {
		removeAllViewsInLayout();
		invalidate();
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setSelection(int position) {
		mScrollXAnimation.reset();
		mCurrentIndex = position;
		resetDisplayedIndex();
		recalculateScrollX();
		updateItemsPosition();
		layoutChildren();
		invalidate();
		// A second redraw is posted so the new position is drawn after a pending layout.
		post(new Runnable() {

			@Override
			public void run() {
				invalidate();
			}
		});

	}

	@Override
	public int getSelectedItemPosition() {
		return mCurrentMarkedIndex;
	}

	@Override
	public View getSelectedView() {
		// No view is selected while the marked index is -1 (empty adapter or scrolled past the first item).
		if (mCurrentMarkedIndex < 0) {
			return null;
		}
		return mRecycler.getRecycledViewFor(mCurrentMarkedIndex);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	private void drawUpperAndLowerFrame(Canvas canvas) {
		if (mBmpUpperBorder != null) {
			/*
			 * the left position is either the left border, if it is in the viewpoint or if it is leftwards
			 */
			int left = -Math.abs(mLeftSplitPosition % mBmpUpperBorder.getWidth());
			if (mLeftSplitPosition > 0 && mLeftSplitPosition < getWidth()) {
				left = mLeftSplitPosition;
			}

			/*
			 * the right position is either the right border, if it is in the viewpoint or rightwards
			 */
			int right = getWidth();
			if (mRightSplitPosition > 0 && mRightSplitPosition < getWidth()) {
				right = mRightSplitPosition;
			}

			CanvasHelper.drawHorizontalTiledBitmap(canvas, mBmpUpperBorder.getBitmap(), null, left, mUpperLowerBorderOffset, //
					right);

			// The mirror by y draws the same border tile again at the bottom edge.
			canvas.scale(1, -1);
			CanvasHelper.drawHorizontalTiledBitmap(canvas, mBmpUpperBorder.getBitmap(), null, //
					left, -getHeight() + mUpperLowerBorderOffset, right);
			canvas.scale(1, -1);
		}

	}

	private void drawLeftAndRightFrame(Canvas canvas) {
		if (mBmpLeftBorder != null) {
			/*
			 * if we can see the left split, paint it (if it is partially visible and even if leftRight is false...then only apply
			 * it to the left
			 */
			if ((mLeftSplitPosition > -mBmpLeftBorder.getWidth() && mLeftSplitPosition < getWidth())) {
				// left cut off
				canvas.drawRect(0, 0, mLeftSplitPosition, getHeight(), mOuterPaint);
				CanvasHelper.drawVerticalTiledBitmap(canvas, mBmpLeftBorder.getBitmap(), null, //
						mLeftSplitPosition, 0, // top
						getHeight()// bottom
				);

				// The corner bitmap is drawn without a null check, so resUpperLeftCorner must
				// decode whenever the left border does.
				canvas.drawBitmap(mBmpUpperLeftCorner.getBitmap(), mLeftSplitPosition, mUpperLowerBorderOffset, null);
				canvas.scale(1, -1);
				canvas.drawBitmap(mBmpUpperLeftCorner.getBitmap(), mLeftSplitPosition, -getHeight() + mUpperLowerBorderOffset,
						null);
				canvas.scale(1, -1);
			}

			/*
			 * if we can see the right split, paint it (if it is partially visible and even if leftRight is false...then only apply
			 * it to the right
			 */
			if ((mRightSplitPosition > -mBmpLeftBorder.getWidth() && mRightSplitPosition < getWidth())) {
				canvas.drawRect(mRightSplitPosition, 0, getWidth(), getHeight(), mOuterPaint);

				/*
				 * the left border bitmaps are mirrored to draw the right border
				 */
				canvas.scale(-1, 1);
				CanvasHelper.drawVerticalTiledBitmap(canvas, mBmpLeftBorder.getBitmap(), null, //
						-mRightSplitPosition, 0, // top
						getHeight()// bottom
				);
				canvas.scale(-1, 1);

				canvas.scale(-1, 1);
				canvas.drawBitmap(mBmpUpperLeftCorner.getBitmap(), -mRightSplitPosition, mUpperLowerBorderOffset, null);
				canvas.scale(-1, 1);

				canvas.scale(-1, -1);
				canvas.drawBitmap(mBmpUpperLeftCorner.getBitmap(), -mRightSplitPosition, -getHeight() + mUpperLowerBorderOffset,
						null);
				canvas.scale(-1, -1);

			}
		}

	}

	/**
	 * Also called from onDetachedFromWindow; it drops the adapter and recycles the border bitmaps,
	 * so the view cannot be drawn with them again until onAttachedToWindow decodes them anew.
	 */
	public void destroy() {
		mRecycler.clear();
		setAdapter(null);
		if (mBmpLeftBorder != null)
			mBmpLeftBorder.recycle();

		if (mBmpUpperBorder != null)
			mBmpUpperBorder.recycle();

		if (mBmpUpperLeftCorner != null)
			mBmpUpperLeftCorner.recycle();

	}

	private void drawBackground(Canvas canvas) {
		/*
		 * the inner background, then the frames
		 */
		canvas.drawColor(mStyleSet.innerColor);
		drawUpperAndLowerFrame(canvas);
		drawLeftAndRightFrame(canvas);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// the animation itself
		if (!mScrollXAnimation.hasEnded()) {
			mScrollXAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mScrollXTransformation);
			mScrollX = (int) mScrollXTransformation.getAlpha();
			mIsAutoScrolling = true;
			invalidate();
		} else {
			mIsAutoScrolling = true;
		}

		if (!mBorderOffsetAnimation.hasEnded()) {
			mBorderOffsetAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(),
					mBorderOffsetTransformation);

			// The border offset changes item height, so the height is kept in step on each frame.
			mUpperLowerBorderOffset = (int) mBorderOffsetTransformation.getAlpha();
			recalculateItemHeight(); // keeps the item height in sync with the border offset
			invalidate();
		}

		/*
		 * update the items after an animation step, so that the scrolling works for the displayed items
		 */
		updateItemsPosition();
		layoutChildren();

		drawBackground(canvas);
	}

	private static final int COLOR_SPLITSTART = 0xffaaaaaa;
	private static final int COLOR_SPLITEND = 0xff646464;

	/**
	 * orientationchanges are propagated to children
	 */
	@Override
	public void onOrientationChanged(int displayRotChange, int oldRotation, int newRotation, int newWidth, int newHeight,
			int oldWidth, int oldHeight, boolean silentRotation) {
		int s = getChildCount();
		for (int i = 0; i < s; i++) {
			View child = getChildAt(i);
			if (child instanceof IViewRotatable) {
				((IViewRotatable) child).onOrientationChanged(displayRotChange, oldRotation, newRotation, newWidth, newHeight,
						oldWidth, oldHeight, silentRotation);
			}
		}
	}

	/**
	 * rotation is only allowed while this view is visible
	 */
	@Override
	public boolean isRotationAllowed() {
		return (getVisibility() == VISIBLE);
	}

	/**
	 * The D&D Feature Set: the control can be used as draggable source object. The dragstarting is performed, when the user
	 * manually drags in Y direction(up, down), and is checked in onScroll Method.
	 */

	@Override
	public void registerOnDragStartListener(DnDOnDragStartListener dndStartListener) {
		mDragStartListener = dndStartListener;
	}

	@Override
	public void unRegisterOnDragStartListener(DnDOnDragStartListener dndStartListener) {
		if (dndStartListener == mDragStartListener) {
			mDragStartListener = null;
		}
	}

	class Recycler {
		/**
		 * the cached/recycled views
		 */
		private View[] mViews;

		private int[] mHoldedViews;
		/**
		 * the cached views cast to IViewQuality, used to switch their fast draw mode
		 */

		private IViewQuality[] mViewOptimzedCasted;

		private boolean mFastDrawPossible;

		/**
		 * Reallocates the cache only when the visible count changes, for example after a rotation;
		 * all views are removed then, so every slot is filled again through getView.
		 */
		public void prepareCachedViews(int howmany) {
			if (mViews == null || howmany != mViews.length) {
				Log.d(getClass(), "created buffer for max ", howmany, " views to recycle");
				removeAllViewsInLayout();
				/*
				 * in this state hasFastDraw is false (so cast entry for views is null)
				 */
				mFastDrawPossible = false;
				mViews = new View[howmany];
				mHoldedViews = new int[howmany];
				mViewOptimzedCasted = new IViewQuality[howmany];
				for (int i = 0; i < howmany; i++) {
					mHoldedViews[i] = -1;// means non position
				}
			}
		}

		public void measureChildren() {
			// The buffer is null after clear, e.g. when the adapter invalidated its data set.
			if (mViews == null) {
				return;
			}
			for (int i = 0; i < mViews.length; i++) {
				if (mViews[i] != null) {
					measureChild(mViews[i]);
				}
			}
		}

		/**
		 * Forgets the bindings but keeps the views, so the next layout rebinds each slot through
		 * getView with its old view as convertView.
		 */
		public void invalidateViews() {

			if (mHoldedViews != null) {
				for (int i = 0; i < mHoldedViews.length; i++) {
					mHoldedViews[i] = -1;
				}
			}

		}

		/**
		 * gets a after adapter.getView and layoutParams added and measured view; null while there
		 * is no buffer: before prepareCachedViews has run and after clear
		 */
		public View getRecycledViewFor(int adapterPos) {
			if (mViews == null) {
				return null;
			}
			// Views are cached in a ring indexed by adapterPos modulo the buffer length; with 3
			// slots, positions 1, 4 and 7 share slot 1, so only a window narrower than the buffer
			// can be shown without one position replacing another's view.
			int recycleIndex = adapterPos % mViews.length;
			View v;
			// mHoldedViews records which adapter position a slot currently shows; -1 marks a slot
			// that must be rebound via getView before reuse.
			if (mHoldedViews[recycleIndex] == adapterPos) {// recycled view returned
				v = mViews[recycleIndex];
			} else {// create 'n' measure new view
				View recView = mViews[recycleIndex];
				// The old view of the slot is passed as convertView, so the adapter may rebind it
				// instead of inflating a new one.
				v = mAdapter.getView(adapterPos, recView, SwipeFullscreenGallery.this);
				boolean newView = (v != recView);

				// Only a view the adapter made anew is added to this group and measured; a rebound
				// view is already a child and keeps its exact measure from onMeasure.
				if (newView) {
					boolean b = addViewInLayout(v, -1, new ViewHelper.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
					Log.d(getClass(), "added a new view for adapterpos ", adapterPos, " which is recycleindex ", recycleIndex,
							" success=", b);
					measureChild(v);
					/*
					 * check if the returned View of the adaper is of type IViewQuality. If yes use this type internally to switch in
					 * the onScroll interval into a draw optimized mode.
					 */
					if (v instanceof IViewQuality) {

						mViewOptimzedCasted[recycleIndex] = (IViewQuality) v;
						mFastDrawPossible = true;

					}

				}

				mViews[recycleIndex] = v;
				mHoldedViews[recycleIndex] = adapterPos;
				// Once any view is IViewQuality, every later view placed in a slot is cast the
				// same way, so adapters must return IViewQuality for all items or none.
				if (mFastDrawPossible)
					mViewOptimzedCasted[recycleIndex] = (IViewQuality) v;

			}

			return v;
		}

		/**
		 * Detaches and removes every cached view, destroys those that are IDestroyable, and drops
		 * the arrays; getRecycledViewFor returns null until prepareCachedViews runs again.
		 */
		public void clear() {
			if (mViews != null) {
				detachAllViewsFromParent();
				for (int i = 0; i < mViews.length; i++) {
					if (mViews[i] != null) {
						removeDetachedView(mViews[i], false);
						Log.d(getClass(), "deleted a recycled view");
						if ((mViews[i] instanceof IDestroyable)) {
							((IDestroyable) mViews[i]).destroy();
						}
					}
				}
				removeAllViewsInLayout();
				mViews = null;
				mHoldedViews = null;
				mViewOptimzedCasted = null;
			}
		}

		/**
		 * Switches all IViewQuality children between fast and full quality drawing; it does
		 * nothing until at least one such view was created.
		 */
		public void setFastDraw(boolean b) {
			if (mFastDrawPossible && mViews != null) {
				int s = mViewOptimzedCasted.length;
				for (int i = 0; i < s; i++) {
					IViewQuality v = mViewOptimzedCasted[i];
					if (v != null) {
						v.setFastDraw(b);
					}
				}

			}

		}

	}
}
