/*
 * A full-screen horizontal pager over an Adapter that shows one item per view width. The user
 * swipes between items, and the view then snaps to the nearest item with an overshoot animation.
 * Touch events go through a GestureDetector that moves mScrollX directly while dragging, or starts
 * mScrollXAnimation on fling or release. Each onDraw copies the animation's current value back
 * into mScrollX and rebuilds the attached children from the inner Recycler, which maps adapter
 * positions onto a small ring of reused views. The tiled or plain background is drawn in onDraw,
 * before the children, so it sits behind them. Sizes come from onMeasure, so child bounds are only
 * meaningful after a measure pass.
 */
package de.brilaro.lib.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.Adapter;
import android.widget.AdapterView;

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

public class SwipeFullscreenGallery2 extends AdapterView implements
		IViewRotatable, DnDDragStartable
{

	/**
	 * Holds the listener given to setOnTouchListener, which is overridden so that onTouchEvent
	 * calls it first and then still runs the gesture handling itself.
	 */
	private View.OnTouchListener								mOnTouchListener;

	public static final long									SCROLL_ANIMATION_DURATION				= 600L;

	private static final int									COLOR_SPLITEND							= 0xFF646464;

	private static final int									COLOR_SPLITSTART						= 0xFFAAAAAA;

	public static final long									SCROLL_SHORT_ANIMATION_DURATION			= 500L;
	
	private int													mMarginTopBottom;

	private int													mMarginLeftRight;

	private int													mDistanceBetweenViews;

	/**
	 * Starts at 1 so that divisions by the item width in updateItemsPosition do not divide by zero
	 * before the first measure.
	 */
	private int													mItemWidth								= 1;

	private int													mUpperLowerBorderOffset;

	private Paint												mOuterPaint;

	/**
	 * Used as a plain value animator: onDraw reads its transformation alpha as the background
	 * opacity, from 0 to 255, into mBGAlpha.
	 */
	private AlphaAnimation										mBGAnimation;

	private Transformation										mBGTransformation;

	private BitmapDrawable										mTiledBackground, mTiledFirstBackground;

	private int													mItemHeight								= 1;

	private int													mBGAlpha;

	private Adapter												mAdapter;

	/** The adapter destroy() dropped at the last detach; a reattach sets it again. */
	private Adapter												mDetachedAdapter;

	/**
	 * Index of the item nearest the centre, as computed by updateItemsPosition; it is -1 when the
	 * content is pulled right past item 0.
	 */
	private int													mCurrentMarkedIndex;

	/**
	 * Horizontal offset of the content. At 0 item 0 is shown, at -k * mItemScrollByWidth item k is
	 * shown, and positive values mean the user pulled past the first item.
	 */
	private int													mScrollX;

	/**
	 * Distance between the left edges of neighbouring items: the view width plus the gap on both
	 * sides. For example, a width of 1080 with a 20 px gap gives 1120. It starts at 1 so the index
	 * arithmetic never divides by zero before measuring.
	 */
	private int													mItemScrollByWidth						= 1;

	/**
	 * Drives all automatic scrolling. onDraw copies its current alpha value into mScrollX for as
	 * long as it has not ended.
	 */
	private AlphaAnimation										mScrollXAnimation;

	private Transformation										mScrollXTransformation;

	private boolean												mIsAutoScrolling;

	private int													mCurrentIndex;

	private GestureDetector										mGestureDetector;

	/**
	 * Set once a scroll step is clearly vertical. It blocks horizontal scrolling and flinging
	 * until the next touch down.
	 */
	private boolean												mIsDragging;

	private ManagedBitmap										mTiledBackgroundData;

	private ManagedBitmap										mTiledFirstBackgroundData;

	private DnDOnDragStartListener								mDragStartListener;

	/**
	 * Owns the child views and reuses them by adapter position; it must exist before any adapter
	 * is set.
	 */
	private Recycler											mRecycler;

	/**
	 * True while a fling animation runs, so that onUp, which follows the gesture detector on
	 * ACTION_UP, does not replace the fling with a snap.
	 */
	private boolean												mFlingAnimation;

	/**
	 * Keeps the views in step with adapter changes: onChanged marks every recycled slot as stale
	 * so that views are rebound on the next layout, and onInvalidated drops the whole view buffer.
	 */
	private DataSetObserver										_datasetObserver						= new DataSetObserver()
																										{

																											@Override
																											public void onChanged()
																											{
																												// Marks the slots as stale rather than discarding
																												// them, so the next getRecycledViewFor passes the
																												// old view back to getView for rebinding.
																												mRecycler
																														.invalidateViews();

																												requestLayout();
																												invalidate();
																											};


																											@Override
																											public void onInvalidated()
																											{
																												// Clears the buffer entirely; the next
																												// updateItemsPosition call recreates it through
																												// prepareCachedViews.
																												mRecycler
																														.clear();
																												invalidate();
																											}

																										};

	private StyleSet											mStyleSet;

	private static final long									BORDER_ANIMATION_SCROLL_FADEOUT_DELAY	= 2000;

	private static final float									SPLIT_DISTANCE_FACTOR					= 0.15f;

	/**
	 * A fling whose horizontal speed is below this is ignored, and the snap in onUp decides the
	 * target instead.
	 */
	private final int											MIN_FLINGSPEED							=
																												ViewHelper
																														.dipToPix(
																																getContext(),
																																10);

	private final int											REALLYFAST_FLINGSPEED					=
																												ViewHelper
																														.dipToPix(
																																getContext(),
																																2800);

	/**
	 * Screen x positions a fixed fraction of a step outside the first and last items, recomputed
	 * on every updateItemsPosition call.
	 */
	private int													mLeftSplitPosition;

	private int													mRightSplitPosition;

	/**
	 * this will be used incase there are some ones you want to keep his alive.
	 */
	public void preloadViews()
	{
		// With fewer than two items there is nothing to keep warm beyond the item being shown.
		if (mAdapter == null || mAdapter.getCount() <= 1)
		{
			return;
		}
		// Fills slots 0 and 1; does nothing while the recycler buffer does not exist.
		mRecycler.getRecycledViewFor(0);
		// another one
		mRecycler.getRecycledViewFor(1);
	}

	/**
	 * Appearance options passed to the constructor: whether to tile a background bitmap (using
	 * resource ids for the main tile and the first tile) or to fill with
	 * alternativeBackgroundColor instead, plus the outer paint color.
	 */
	public static class StyleSet
	{
		public boolean	renderTiledBackground;

		public int		alternativeBackgroundColor;

		public boolean	startWithBorder	= true;

		public int		resTileBackground;

		public int		resFirstTileBackground;

		public int		outerColor;
		
		public int innerColor;

		public int		resUpperLeftCorner;

		public int		resUpperBorder;

		public int		resLeftBorder;

	}

	/**
	 * Reads the style and sets up fixed spacing, the scroll and background animators, the optional
	 * tiled drawables, the Recycler, and the gesture handling that turns touches into changes of
	 * mScrollX.
	 */
	public SwipeFullscreenGallery2(Context context, StyleSet styleSet)
	{
		super(context);

		mStyleSet = styleSet;

		mOuterPaint = new Paint();
		mOuterPaint.setColor(styleSet.outerColor);

		mMarginLeftRight = ViewHelper.dipToPix(getContext(), 0);
		mUpperLowerBorderOffset = -mMarginTopBottom;
		mDistanceBetweenViews = ViewHelper.dipToPix(getContext(), 20);

		// The scroll animator starts from 0 to 0 and runs once immediately, so it is in a settled
		// state before any touch.
		mScrollXAnimation = new AlphaAnimation(0, 0);
		mScrollXAnimation.setDuration(SCROLL_ANIMATION_DURATION);
		mScrollXAnimation.setStartTime(0);
		mScrollXAnimation
				.setInterpolator(new OvershootInterpolator(1.5f));
		mScrollXTransformation = new Transformation();
		mScrollXAnimation
				.getTransformation(AnimationUtils.currentAnimationTimeMillis(),
						mScrollXTransformation);

		// The background starts a fade-in from 0 to 255 over one second as soon as the view is
		// built.
		mBGAnimation = new AlphaAnimation(0, 255f);
		mBGAnimation.setDuration(1000);
		mBGAnimation.setStartTime(0);
		mBGAnimation.start();
		mBGTransformation = new Transformation();
		mBGAnimation.getTransformation(
				AnimationUtils.currentAnimationTimeMillis(), mBGTransformation);

		if (styleSet.renderTiledBackground)
		{
			mTiledBackgroundData = WDYBitmapFactory.getBitmapFactory()
					.decodeResource(context.getResources(),
							styleSet.resTileBackground,
							"SwipeFullscreenGallery.mTiledBackground");
			mTiledBackground = new BitmapDrawable(mTiledBackgroundData
					.getBitmap());

			mTiledBackground.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

			// The first tile is only used while the background fades; drawBackground blends it at
			// 255 - mBGAlpha under the main tile.
			mTiledFirstBackgroundData = WDYBitmapFactory.getBitmapFactory()
					.decodeResource(context.getResources(),
							styleSet.resFirstTileBackground,
							"SwipeFullscreenGallery.mTiledFirstBackground");
			mTiledFirstBackground = new BitmapDrawable(mTiledFirstBackgroundData
					.getBitmap());

			mTiledFirstBackground.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
		// Needed because a ViewGroup skips onDraw by default, and onDraw here both advances the
		// animations and lays out the children.
		setWillNotDraw(false);

		mRecycler = new Recycler();
		mGestureDetector = new GestureDetector(new GestureDetector.OnGestureListener()
		{

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				return true;
			}

			@Override
			public void onShowPress(MotionEvent e)
			{

			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY)
			{

				// Past the edges, the content follows the finger at half speed once it is more
				// than a third of the view width beyond the boundary.
				final int slowFactor = 2;

				float adx = Math.abs(distanceX);
				float ady = Math.abs(distanceY);

				// GestureDetector reports distance as the previous position minus the current one,
				// so a positive distanceX means the finger moved left.
				if (ady > adx)//vertical dominant
				{
					// The drag starts only when the vertical step exceeds the horizontal one by
					// more than 10 px, and only once per gesture.
					if (ady - adx > 10 && !mIsDragging)// erst wenns richtig ist
					{
						/* start drag, if dragndrop could be done with this */
						mIsDragging = true;
						if (mDragStartListener != null)
						{
							mDragStartListener.startAsDrag(e2);
						}
					}
				}

				// Subtracting distanceX moves the content with the finger: dragging left makes
				// mScrollX more negative, which advances toward higher indices.
				if (!mIsDragging)
				{
					//just scroll here, slow down beyond the borders
					if (mScrollX > 0)
					{
						// left border
						mScrollX -= distanceX
								/ (mScrollX > (getWidth() / 3) ? slowFactor : 1);
					}
					else
					{

						// todo anders mit dem edge umgegangen werden, wegen margin
						final int rightBorder = -mItemScrollByWidth
								* (mAdapter.getCount() - 1);

						// rightBorder is the offset that shows the last item; with 5 items and a
						// step of 1120 it is -4480.
						if (mScrollX < rightBorder)
						{
							//right border
							mScrollX -= distanceX
									/ (mScrollX < (rightBorder - (getWidth() / 3))
											? slowFactor :
											1);
						}
						else
						{
							// inside without borders
							mScrollX -= distanceX;
						}
					}
					// Pins the scroll animator to the finger position; otherwise onDraw would
					// overwrite mScrollX with a stale animated value while the animator has not
					// ended.
					mScrollXAnimation.setStartTime(0);
					mScrollXAnimation.reset();
					mScrollXAnimation.set(mScrollX, mScrollX);
					mFlingAnimation = false;
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY)
			{

				// Returning false leaves the offset where the drag stopped, and onUp then snaps
				// it.
				if (mIsDragging)
				{
					// it is a drag! do not fling in this case
					return false;
				}
				else
				{
					// Scaling the vertical speed down by 10 means a fling is only rejected as
					// vertical when it is more than ten times faster vertically than horizontally.
					velocityY = velocityY / 10;
					if (Math.abs(velocityX) < MIN_FLINGSPEED)
					{
						return false;
					}
					if (Math.abs(velocityY) > Math.abs(velocityX))
					{
						// do not fling if the fling was more vertical
						return false;
					}

					// A very fast fling jumps a whole step before rounding; a normal one jumps
					// half a step, so it only changes item when it was already past the middle.
					boolean reallyFast = Math.abs(velocityX) > REALLYFAST_FLINGSPEED;

					mIsAutoScrolling = true;
					// rechts nach links
					int direction = velocityX > 0 ? 1 : -1;
					final int divisor = reallyFast ? 1 : 2;
					// Worked example with a step of 1120, mScrollX = -2240 (item 2) and a normal
					// leftward fling: the divisor is 2 and direction is -1, so the target is -2240
					// - 560 = -2800.
					float scrollTarget = mScrollX + ((mItemScrollByWidth / divisor) * direction);

					// runde mal auf das ziel auf
					float targetIndex = Math.round(-(scrollTarget / mItemScrollByWidth));
					// Clamping keeps the target between the first and last item.
					float target = -(float) clampTargetIndex(targetIndex) * mItemScrollByWidth;

					// The animation runs from the current offset to the target, so a fling that
					// starts mid-drag continues smoothly from where the content is.
					mScrollXAnimation.set(mScrollX, target);
					mScrollXAnimation
							.setAnimationListener(new Animation.AnimationListener()
					{

						@Override
						public void onAnimationStart(Animation animation)
						{
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							// Once the fling lands, mScrollX is aligned to a whole step and fast
							// drawing is switched off; the listener then removes itself so a later
							// snap does not run this code again.
							mFlingAnimation = false;

							roundBack();
							mScrollXAnimation.setAnimationListener(null);
						}
					});
					// Set before onUp runs for the same ACTION_UP event, so onUp knows the fling
					// already chose a target.
					mFlingAnimation = true;
					mScrollXAnimation.setDuration(SCROLL_ANIMATION_DURATION);
					mScrollXAnimation.start();

					return true;
				}
			}

			@Override
			public boolean onDown(MotionEvent e)
			{
				// Each new touch clears the drag state, so a previous vertical drag does not block
				// this gesture.
				mIsDragging = false;
				return true;
			}
		});
	}

	/**
	 * Aligns mScrollX to a multiple of the step by integer division, which truncates toward zero:
	 * -1800 becomes -1120 with a step of 1120. It then turns off the reduced-quality drawing that
	 * onTouchEvent switched on.
	 */
	private final void roundBack()
	{
		mScrollX = (mScrollX / mItemScrollByWidth) * mItemScrollByWidth;
		mRecycler.setFastDraw(false);
	}

	/**
	 * Index of the item whose left edge has been passed, rounding toward zero: mScrollX = -1800
	 * with a step of 1120 gives 1.
	 */
	private int getCurrentRoundDownIndex()
	{
		return (-mScrollX / mItemScrollByWidth);
	}

	/**
	 * Index of the nearest item: mScrollX = -1800 gives (1800 + 560) / 1120, which is 2.1 and
	 * truncates to 2.
	 */
	private int getCurrentRoundedUpIndex()
	{
		return (int) ((-mScrollX + 0.5f * mItemScrollByWidth) / mItemScrollByWidth);
	}

	/**
	 * Clamps a target index to the range 0 to count - 1. With an empty adapter this returns -1,
	 * because the upper clamp runs whenever the index is not negative.
	 */
	private int clampTargetIndex(float targetIndex)
	{
		if (targetIndex < 0)
		{
			targetIndex = 0;
		}
		else if (targetIndex >= mAdapter.getCount())
		{
			// Out-of-range indices collapse to the nearest end, so a fling past the last item
			// lands on that item.
			targetIndex = mAdapter.getCount() - 1;
		}
		return (int) targetIndex;
	}

	private void measureChild(View v)
	{

		// Every child is forced to exactly the item size, whatever its own layout parameters ask
		// for.
		int itemWidthSpec = View.MeasureSpec.makeMeasureSpec(mItemWidth,
				View.MeasureSpec.EXACTLY);
		int itemHeightSpec = View.MeasureSpec.makeMeasureSpec(mItemHeight,
				View.MeasureSpec.EXACTLY);
		v.measure(itemWidthSpec, itemHeightSpec);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final IntPointer iws = new IntPointer(widthMeasureSpec);
		final IntPointer ihs = new IntPointer(heightMeasureSpec);

		// The helper rewrites both specs in place into concrete pixel sizes, which are read back
		// from the IntPointers.
		ViewHelper.prepareMyBasicDimensions(iws, ihs);

		final int myWidth = iws.val;
		final int myHeight = ihs.val;

		// Without an adapter there are no items to size, so the default AdapterView measurement is
		// used.
		if (mAdapter == null)
		{
			LogFactory.getRootLogger().d(getClass(),
					"WARN, I have no adapter, returning my super measurement");
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// The item size is the view size minus the margins, and for the height also minus the
		// border offset on both sides.
		mItemWidth = myWidth - mMarginLeftRight - mMarginLeftRight;
		mItemHeight = myHeight - mMarginTopBottom - mMarginTopBottom
				- mUpperLowerBorderOffset - mUpperLowerBorderOffset;

		// The step is one full view width plus a gap on each side, so neighbouring items never
		// overlap on screen.
		mItemScrollByWidth = mDistanceBetweenViews + myWidth + mDistanceBetweenViews;
		final int childCount = getChildCount();
		mRecycler.measureChildren();
		// A size of -1 from the helper means no concrete size was given, and the items cannot be
		// sized exactly.
		if (myWidth == -1 || myHeight == -1)
		{
			throw new IllegalStateException(
					"you need to run me in fullscreen or with a specified size because I will tell my children how large they must be.");
		}

		setMeasuredDimension(myWidth, myHeight);
		// After a size change the offset is realigned to the marked item, so rotating or resizing
		// keeps the same item in view.
		recalculateScrollX();

	}

	public void setBackgroundAnimationDuration(long duration)
	{
		mBGAnimation.setDuration(duration);
	}

	public void makeBackgroundVisible(long startoffset)
	{
		// Always fades from fully transparent, after the given delay.
		mBGAnimation.set(0f, 255f);
		mBGAnimation.setStartOffset(startoffset);
		mBGAnimation.start();
		invalidate();
	}

	public void makeBackgroundInvisible()
	{
		// Starts from the current opacity, so hiding halfway through a fade-in reverses without a
		// jump.
		mBGAnimation.set(mBGTransformation.getAlpha(), 0);
		mBGAnimation.start();
		invalidate();
	}

	public Animation getBackgroundAnimation()
	{
		return mBGAnimation;
	}

	private void recalculateItemHeight()
	{
		// Repeats the height formula from onMeasure, using the current view height.
		mItemHeight = getHeight() - mMarginTopBottom - mMarginTopBottom
				- mUpperLowerBorderOffset - mUpperLowerBorderOffset;
	}

	private void updateItemsPosition()
	{
		if (mAdapter == null)
		{
			return;
		}

		// The origin is shifted so that the item shown at offset 0 is centred. With width 1080 and
		// a step of 1120 the shift is 540 - 560 = -20, which the gap added per item cancels, so
		// item i starts at x = mScrollX + i * 1120.
		int startLastRight = mScrollX + (((getWidth() / 2) - (mItemScrollByWidth / 2)));
		int lastRight = startLastRight;

		int fixRound;

		// The remainder decides whether the offset is more than half a step past a whole item; if
		// it is, the index is moved one step further, so the marked item is the nearest one rather
		// than the truncated one.
		if (Math.abs(mScrollX % mItemScrollByWidth) > mItemScrollByWidth / 2)
		{
			if (mScrollX < 0)
			{
				fixRound = -mItemScrollByWidth;
			}
			else
			{
				fixRound = mItemScrollByWidth;
			}
		}
		else
		{
			fixRound = 0;
		}

		// Example: mScrollX = -1800 with a step of 1120 has a remainder of 680 > 560, so fixRound
		// is -1120 and the index is 2920 / 1120 = 2.
		final int indexUnderSelectorBar = -(mScrollX + fixRound) / mItemScrollByWidth;

		// A negative index only happens when the content is pulled right of item 0; it marks
		// nothing rather than clamping to 0.
		if (indexUnderSelectorBar < 0)
		{
			mCurrentMarkedIndex = -1;
		}
		else if (indexUnderSelectorBar >= mAdapter.getCount())
		{
			mCurrentMarkedIndex = mAdapter.getCount() - 1;
		}
		else
		{
			mCurrentMarkedIndex = indexUnderSelectorBar;
		}

		// The left split sits 15 percent of a step to the left of where item 0 begins.
		mLeftSplitPosition = lastRight - (int) (SPLIT_DISTANCE_FACTOR * mItemScrollByWidth);

		// The buffer size is how many item widths fit in the view plus one: 1080 / 1080 + 1 = 2
		// for a full-width item. prepareCachedViews rebuilds the buffer only when this number
		// changes.
		final int howmanyVisible = (getWidth() / mItemWidth) + 1;
		mRecycler.prepareCachedViews(howmanyVisible);

		// All children are detached, not removed, so the views stay owned by the Recycler and can
		// be attached again below without being inflated again.
		detachAllViewsFromParent();

		final int count = mAdapter.getCount();

		// Only positions within howmanyVisible + 1 of the marked item are considered, so the loop
		// cost does not grow with the adapter size.
		final int from = Math.max(mCurrentMarkedIndex - howmanyVisible - 1, 0);
		final int to = Math.min(mCurrentMarkedIndex + howmanyVisible + 1, count);

		// add to the beginning
		lastRight += mItemScrollByWidth * from;

		for (int i = from; i < to; i++)
		{

			final int top = mMarginTopBottom + mUpperLowerBorderOffset;
			final int bottom = top + mItemHeight;
			// Each item's left edge follows the previous item's right edge plus a gap, and
			// lastRight carries that running edge forward through the loop.
			final int left = mMarginLeftRight + lastRight + mDistanceBetweenViews;
			final int right = left + mItemWidth;

			lastRight = mMarginLeftRight + right + mDistanceBetweenViews;

			// Items entirely off screen are skipped, so only the one or two items that overlap the
			// view are attached.
			if (left < -mItemWidth || left > getWidth())
			{
				// not visible, do not add
				continue;
			}
			else
			{
				// Fetching by position may rebind the slot's view to this position, since slots
				// are shared modulo the buffer size.
				View v = mRecycler.getRecycledViewFor(i);
				final ViewHelper.LayoutParams params = (ViewHelper.LayoutParams) v.getLayoutParams();

				params.mTop = top;
				params.mBottom = bottom;
				params.mLeft = left;
				params.mRight = right;

				// Index -1 appends the view. The bounds stored in the params are applied
				// afterwards by layoutChildren.
				attachViewToParent(v, -1, params);
			}

		}

		// add to the end
		lastRight = startLastRight + (mItemScrollByWidth * count);
		// The right split is placed a fixed fraction of a step to the right of where the item
		// after the last one would begin.
		mRightSplitPosition = ((int) (SPLIT_DISTANCE_FACTOR * mItemScrollByWidth)) + lastRight;

	}

	private void layoutChildren()
	{
		// Applies the bounds that updateItemsPosition stored in each child's params; it must run
		// after updateItemsPosition, or the children keep their previous frame.
		int count = getChildCount();

		for (int i = 0; i < count; i++)
		{
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE)
			{
				final ViewHelper.LayoutParams params = (ViewHelper.LayoutParams) child.getLayoutParams();
				child.layout(params.mLeft, params.mTop, params.mRight, params.mBottom);
			}
		}
	}

	/**
	 * Children are positioned from onDraw and setSelection through updateItemsPosition and
	 * layoutChildren, so the normal layout pass is left empty.
	 */
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		//nothing to do here, the layout is done by #updateItemsPosition
	}

	/**
	 * Moves the view back to mCurrentIndex, the position last passed to setSelection, without
	 * animating.
	 */
	private void resetDisplayedIndex()
	{
		mCurrentMarkedIndex = mCurrentIndex;
		mScrollX = -mItemScrollByWidth * mCurrentMarkedIndex;
	}

	/**
	 * Sets the offset to show the marked item and freezes the scroll animator at that value, so a
	 * running animation cannot pull the view elsewhere.
	 */
	private void recalculateScrollX()
	{
		mScrollX = -mItemScrollByWidth * mCurrentMarkedIndex;

		mScrollXAnimation.set(mScrollX, mScrollX);

		mScrollXTransformation.setAlpha(mScrollX);
	}

	@Override
	public void setOnTouchListener(android.view.View.OnTouchListener l)
	{
		// The listener is stored instead of being passed to the superclass, so the gesture
		// handling in onTouchEvent still runs.
		mOnTouchListener = l;
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		// The external listener only observes the event; its return value does not affect the
		// gesture handling.
		if (mOnTouchListener != null)
		{
			mOnTouchListener.onTouch(this, event);
		}

		final boolean result;
		if (mAdapter == null)
		{
			result = true;
		}
		else
		{
			// Reduced-quality drawing is switched on for the whole touch and only switched off by
			// roundBack when the scroll settles.
			mRecycler.setFastDraw(true);

			result = mGestureDetector.onTouchEvent(event);

			// onUp runs after the detector, so a fling detected on this same event has already set
			// mFlingAnimation and suppresses the snap.
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				onUp(event);
			}
			invalidate();
		}

		return result;
	};

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// The adapter is read before destroy(), because destroy() sets it to null through
		// setAdapter.
		final Adapter adapter = mAdapter;
		destroy();
		// Stored after destroy(), because setAdapter(null) inside destroy() clears
		// mDetachedAdapter.
		mDetachedAdapter = adapter;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// A view attached again after a detach gets back the tiled background and the adapter
		// that destroy() released.
		if (mStyleSet.renderTiledBackground && mTiledBackground == null)
		{
			mTiledBackgroundData = WDYBitmapFactory.getBitmapFactory()
					.decodeResource(getResources(),
							mStyleSet.resTileBackground,
							"SwipeFullscreenGallery.mTiledBackground");
			mTiledBackground = new BitmapDrawable(mTiledBackgroundData
					.getBitmap());

			mTiledBackground.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
		// setAdapter clears mDetachedAdapter again and resets the selection to item 0.
		if (mDetachedAdapter != null)
		{
			setAdapter(mDetachedAdapter);
		}
	}

	public void onUp(MotionEvent event)
	{
		mIsDragging = false;
		// After a fling, the fling animation already targets a whole item, so no snap is started.
		if (!mFlingAnimation)
		{

			mIsAutoScrolling = true;

			// falls gedrueckt wurde
			float targetIndex;
			// Snaps to the nearest item. If the offset is more than half a step past a whole item,
			// it moves one more step away from zero before the integer division.
			if (Math.abs(mScrollX % mItemScrollByWidth) > mItemScrollByWidth / 2)
			{
				if (mScrollX < 0)
				{
					// Example with a step of 1120: mScrollX = -1800 gives (-1800 - 1120) / 1120 =
					// -2, so the target index is 2; mScrollX = -1500 takes the other branch and
					// gives 1.
					targetIndex = -((mScrollX - mItemScrollByWidth) / mItemScrollByWidth);
				}
				else
				{
					targetIndex = -((mScrollX + mItemScrollByWidth) / mItemScrollByWidth);
				}
			}
			else
			{
				targetIndex = -(mScrollX / mItemScrollByWidth);
			}

			// Releasing beyond either end snaps back to the first or last item through the clamp.
			float target = -(float) clampTargetIndex(targetIndex) * mItemScrollByWidth;

			mScrollXAnimation.set(mScrollX, target);
			// The snap uses the shorter duration; the fling sets the longer duration again before
			// each start.
			mScrollXAnimation.setDuration(SCROLL_SHORT_ANIMATION_DURATION);
			mScrollXAnimation.setAnimationListener(new Animation.AnimationListener()
			{

				@Override
				public void onAnimationStart(Animation animation)
				{

				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{

				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					roundBack();
					mScrollXAnimation.setAnimationListener(null);
				}
			});
			// The end listener calls roundBack, so mScrollX ends on an exact multiple of the step.
			mScrollXAnimation.start();

		}
	}

	@Override
	public void setAdapter(Adapter adapter)
	{
		// The observer is moved from the old adapter to the new one, so changes in an adapter that
		// is no longer shown do not touch these views.
		if (mAdapter != null)
		{
			mAdapter.unregisterDataSetObserver(_datasetObserver);
		}

		mAdapter = adapter;
		// An explicit setAdapter call, including the null passed by destroy(), cancels any pending
		// reattach adapter.
		mDetachedAdapter = null;

		if (mAdapter != null)
		{
			mAdapter.registerDataSetObserver(_datasetObserver);
		}

		// Views from the old adapter are removed and destroyed before the list restarts at item 0.
		resetList();

		mRecycler.clear();

		// A new adapter always starts at its first item.
		setSelection(0);
		requestLayout();
	}

	private void resetList()
	{
		removeAllViewsInLayout();
		invalidate();
	}

	@Override
	public Adapter getAdapter()
	{
		return mAdapter;
	}

	@Override
	public void setSelection(int position)
	{
		mScrollXAnimation.reset();
		mCurrentIndex = position;
		mCurrentMarkedIndex = position;
		recalculateScrollX();
		updateItemsPosition();
		layoutChildren();
		invalidate();

		// The posted invalidate requests one more frame on a later pass of the message loop, after
		// the current layout has finished.
		post(new Runnable()
		{
			public void run()
			{
				invalidate();
			}
		});
	}

	@Override
	public int getSelectedItemPosition()
	{
		return mCurrentMarkedIndex;
	}

	@Override
	public View getSelectedView()
	{
		// Nothing is marked when the content is pulled left past item 0.
		if (mCurrentMarkedIndex < 0)
		{
			return null;
		}
		return mRecycler.getRecycledViewFor(mCurrentMarkedIndex);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
	}

	private void drawUpperAndLowerFrame(Canvas canvas)
	{
		if (mLeftSplitPosition > 0 && mLeftSplitPosition < getWidth())
		{
			final int leftSplit = mLeftSplitPosition;
		}

		if (mRightSplitPosition > 0 && mRightSplitPosition < getWidth())
		{
			final int rightSplit = mRightSplitPosition;
		}
		else
		{
			getWidth();
		}
	}

	/**
	 * Releases the views, the adapter link and the main tile bitmap. setAdapter(null) also clears
	 * the recycler again, so this is not needed on that path.
	 */
	public void destroy()
	{
		mRecycler.clear();

		setAdapter(null);
		mTiledBackground = null;
		// Only the main tile data is recycled here.
		if (mTiledBackgroundData != null)
		{
			mTiledBackgroundData.recycle();
		}
	}

	private void drawBackground(Canvas canvas)
	{
		// Hintergrundbild zeichnen
		if (mStyleSet.renderTiledBackground)
		{
			// save the canvas matrix state
			canvas.save(Canvas.MATRIX_SAVE_FLAG);

			// Taking the offset modulo the tile width keeps the translation within one tile, so
			// the pattern scrolls with the content without ever moving far off canvas.
			int blubScroll = mScrollX
					% ((mTiledBackgroundData.getWidth()));
			canvas.translate(blubScroll, 0);

			// A fully opaque background needs only one drawable; otherwise the two tiles are drawn
			// as a cross-fade.
			if (mBGAlpha == 255)
			{
				mTiledBackground.setAlpha(255);
				mTiledBackground.setBounds(-blubScroll, 0, (-blubScroll)
						+ ((getWidth())), getHeight());
				mTiledBackground.draw(canvas);
			}
			else
			{
				// zweimal zeichnen, der Hintergrund muss mit mismatch zeichnen, der neue dann entsprechend einblenden

				mTiledBackground.setAlpha(mBGAlpha);
				mTiledBackground.setBounds(-blubScroll, 0, (-blubScroll)
						+ ((getWidth())), getHeight());
				mTiledBackground.draw(canvas);

				// The first tile gets the complementary alpha, so the two layers add up to full
				// coverage during the fade.
				mTiledFirstBackground.setAlpha(255 - mBGAlpha);
				mTiledFirstBackground.setBounds(-blubScroll, 0, (-blubScroll)
						+ ((getWidth())), getHeight());
				mTiledFirstBackground.draw(canvas);
			}

			canvas.restore();
		}
		else
		{
			// Hintergrund mit Standardfarbe
			canvas.drawColor(mStyleSet.alternativeBackgroundColor);
		}
	}

	 @Override
	public void onDraw(Canvas canvas)
	{
		 // While the scroll animator runs, each frame copies its value into mScrollX and calls
		 // invalidate, so frames keep coming until the animation ends.
		 if (!mScrollXAnimation.hasEnded())
		 {
		 mScrollXAnimation.getTransformation(
		 AnimationUtils.currentAnimationTimeMillis(), mScrollXTransformation);
		 // The animated value is truncated to whole pixels.
		 mScrollX = (int)mScrollXTransformation.getAlpha();
		 mIsAutoScrolling = true;
		 invalidate();
		 }
		 else
		 {
		 mIsAutoScrolling = true;
		 }

		 // The background fade advances the same way, with invalidate keeping frames coming until
		 // it ends.
		 if (!mBGAnimation.hasEnded())
		 {
		 mBGAnimation.getTransformation(
		 AnimationUtils.currentAnimationTimeMillis(), mBGTransformation);
		 mBGAlpha = (int)mBGTransformation.getAlpha();
		 invalidate();
		 }
		 
		// Children are placed during onDraw, so every animation frame moves them to the new
		// mScrollX before the children are drawn.
		updateItemsPosition();
		layoutChildren();
		
		// View.draw runs onDraw before dispatchDraw, so this background ends up behind the
		// children.
		drawBackground(canvas);

	}

	public void onOrientationChanged(int displayRotChange, int oldRotation, int newRotation,
			int newWidth, int newHeight, int oldWidth, int oldHeight,
			boolean silentRotation)
	{

		// Dreht die Kinder
		for (int i = 0, childCount = getChildCount(); i < childCount; i++)
		{
			// Only attached children are notified, so views held by the Recycler but currently
			// detached do not see the rotation.
			final View view = getChildAt(i);
			if (view instanceof IViewRotatable)
			{
				((IViewRotatable) view).onOrientationChanged(displayRotChange, oldRotation,
						newRotation, newWidth, newHeight, oldWidth, oldHeight, silentRotation);
			}
		}
	}

	public boolean isRotationAllowed()
	{
		// Rotation is allowed only while this view is visible.
		return getVisibility() == View.VISIBLE;
	}

	@Override
	public void registerOnDragStartListener(DnDOnDragStartListener dndStartListener)
	{
		mDragStartListener = dndStartListener;
	}

	@Override
	public void unRegisterOnDragStartListener(DnDOnDragStartListener dndStartListener)
	{
		// Only the listener currently registered can unregister itself; any other listener is
		// ignored.
		if (dndStartListener == mDragStartListener)
		{
			mDragStartListener = null;
		}
	}

	/**
	 * Keeps a fixed ring of views indexed by adapter position modulo its size. mHoldedViews
	 * records which position each slot currently shows, so an unchanged slot is reused without
	 * calling the adapter.
	 */
	class Recycler
	{
		private View[]			mViews;

		/**
		 * Adapter position shown by each slot, or -1 when the slot is empty or stale.
		 */
		private int[]			mHoldedViews;

		private boolean			mFastDrawPossible;

		private IViewQuality[]	mViewOptimzedCasted;

		public void prepareCachedViews(int howmany)
		{
			// The buffer is rebuilt only when the requested size changes; rebuilding removes every
			// child and starts with all slots empty.
			if (mViews == null || (howmany != mViews.length))
			{
				Log.d(getClass(), new Object[] {
						"created buffer for max ", howmany, " views to recycle"
				});

				// dispose
				removeAllViewsInLayout();

				// Fast drawing is re-enabled only when a new view implementing IViewQuality is
				// created.
				mFastDrawPossible = false;

				mViews = new View[howmany];
				mHoldedViews = new int[howmany];
				mViewOptimzedCasted = new IViewQuality[howmany];
				for (int i = 0; i < howmany; i++)
				{
					mHoldedViews[i] = -1;
				}
			}
		}

		public void measureChildren()
		{
			// The buffer is null after clear, e.g. when the adapter invalidated its data set.
			if (mViews == null)
			{
				return;
			}

			for (int i = 0; i < mViews.length; i++)
			{
				if (mViews[i] != null)
				{
					measureChild(mViews[i]);
				}
			}

		}

		/**
		 * Marks every slot as stale but keeps the views, so the next fetch asks the adapter to
		 * rebind them through the convertView argument.
		 */
		public void invalidateViews()
		{
			//damn, die tatsaechlich im view sind nicht angepasst
			if (mHoldedViews != null)
				for (int i = 0; i < mHoldedViews.length; i++)
				{
					mHoldedViews[i] = -1;
				}
		}

		/**
		 * Maps an adapter position to slot adapterPos modulo the buffer size; with 4 slots,
		 * positions 1 and 5 share slot 1, so fetching 5 rebinds the view that showed 1. Returns
		 * null while there is no buffer: before prepareCachedViews has run and after clear.
		 */
		public View getRecycledViewFor(int adapterPos)
		{
			if (mViews == null)
			{
				return null;
			}

			// A negative position gives a negative remainder here, so callers pass only positions
			// of 0 or more.
			final int recycleIndex = adapterPos % mViews.length;

			final View view;
			// The adapter is not called when the slot already shows this position.
			if (mHoldedViews[recycleIndex] == adapterPos)
			{
				// still intact
				view = mViews[recycleIndex];
			}
			else
			{
				// update
				final View recView = mViews[recycleIndex];
				// The slot's old view is offered to the adapter for reuse; a return value that is
				// a different object counts as a new view.
				view = mAdapter.getView(adapterPos, recView, SwipeFullscreenGallery2.this);
				final boolean isNew = view != recView;
				// Only a view the adapter made anew is added to the layout and measured here; a
				// recycled view is already a child and keeps its last measurement.
				if (isNew)
				{
					boolean added = addViewInLayout(view, -1, new ViewHelper.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					Log.d(getClass(), new Object[] {
							"added a new view for adapterpos ", adapterPos, " which is recycleindex ",
							recycleIndex, " success=", added
					});

					measureChild(view);

					if (view instanceof IViewQuality)
					{
						mViewOptimzedCasted[recycleIndex] = (IViewQuality) view;
						mFastDrawPossible = true;
					}

				}

				// The slot now belongs to this position, so a later fetch of the same position
				// reuses it until another position with the same remainder takes the slot.
				mViews[recycleIndex] = view;
				mHoldedViews[recycleIndex] = adapterPos;

				// Once any slot holds an IViewQuality view, every rebound slot's view is stored in
				// the cast array as well.
				if (mFastDrawPossible)
				{
					mViewOptimzedCasted[recycleIndex] = (IViewQuality) view;
				}
			}

			return view;
		}

		/**
		 * Order matters: views are detached first so removeDetachedView can drop them, then
		 * destroyed if they support it. Afterwards mViews is null, so getRecycledViewFor returns
		 * null until prepareCachedViews runs again.
		 */
		public void clear()
		{
			if (mViews != null)
			{

				detachAllViewsFromParent();

				for (int i = 0; i < mViews.length; i++)
				{
					if (mViews[i] != null)
					{
						removeDetachedView(mViews[i], false);

						Log.d(getClass(), "deleted a recycled view");

						if (mViews[i] instanceof IDestroyable)
						{
							((IDestroyable) mViews[i]).destroy();
						}
					}
				}

				// After the views have been detached and removed one by one, this clears any
				// remaining children before the arrays are dropped.
				removeAllViewsInLayout();
				mViews = null;
				mHoldedViews = null;
				mViewOptimzedCasted = null;
			}

		}

		/**
		 * Forwards the draw-quality switch to every slot holding an IViewQuality view; it does
		 * nothing while no such view exists or the buffer has been cleared.
		 */
		public void setFastDraw(boolean fastDraw)
		{
			if (mFastDrawPossible && mViews != null)
			{
				final int count = mViewOptimzedCasted.length;

				for (int i = 0; i < count; i++)
				{
					final IViewQuality v = mViewOptimzedCasted[i];
					if (v != null)
					{
						v.setFastDraw(fastDraw);
					}
				}
			}
		}

	}
}
