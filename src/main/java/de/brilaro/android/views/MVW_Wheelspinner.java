/*
 * Shows a row of scrolling wheels, one per adapter, where each wheel scrolls its rows vertically
 * and settles so that one row sits under a centered glass band. setAdapter and setMultipleAdapters
 * rebuild the child wheels and a map from adapter to wheel, and every per-adapter call (selection,
 * gravity, minimum width) goes through that map. onMeasure lets each wheel pick its width and then
 * stretches them to fill an exact width, and onLayout places them left to right. Each wheel
 * reports taps through OnItemClickedListener. When scrolling goes idle, it snaps to the row
 * nearest its center and reports a change through OnItemChangedListener, flagging whether a touch
 * started it.
 */
package de.brilaro.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import de.brilaro.android.core.ui.Tileable;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.MGestureEventHandler;
import de.brilaro.android.core.ui.mvw.MVListVert;
import de.brilaro.android.core.ui.mvw.MVScrollView;
import de.brilaro.android.core.ui.mvw.modlay.MLListVert;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;

import java.util.HashMap;
import java.util.Map;

public class MVW_Wheelspinner extends ViewGroup
{

	/**
	 * Wheel height in dip, used by each wheel whose height spec is not EXACTLY.
	 */
	public static final int STANDARD_HEIGHT_DIP = 204;

	private OnItemClickedListener mOnItemClickedListener;
	private OnItemChangedListener mOnItemChangedListener;
	/**
	 * Holds only the wheels from the latest setAdapter or setMultipleAdapters call, because both
	 * calls replace the map.
	 */
	private HashMap<Adapter, Wheelspinner> mWheelspinners = new HashMap<Adapter, Wheelspinner>();
	/**
	 * Read by every wheel's onMeasure as a lower bound on its width, so one value applies to all
	 * wheels.
	 */
	private int mMinimumWidth = 0;

	public MVW_Wheelspinner(Context context)
	{
		super(context);
	}

	public MVW_Wheelspinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MVW_Wheelspinner(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setOnItemClickedListener(OnItemClickedListener onItemClickedListener)
	{
		this.mOnItemClickedListener = onItemClickedListener;
	}

	public void setOnItemChangedListener(OnItemChangedListener onItemChangedListener)
	{
		this.mOnItemChangedListener = onItemChangedListener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{

		// The passed bounds are ignored: wheels are top-aligned from x=0 at their measured sizes,
		// so the widths come entirely from onMeasure.
		int sumWidth = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			View v = getChildAt(i);
			v.layout(sumWidth, 0, sumWidth + v.getMeasuredWidth(), v.getMeasuredHeight());
			sumWidth += v.getMeasuredWidth();
		}
	}

	public void setAdapter(Adapter data)
	{
		// Replaces the lookup map and the wheels added earlier, so calling this again swaps the
		// data.
		removeAllViews();
		mWheelspinners = new HashMap<Adapter, Wheelspinner>();
		Wheelspinner wheelspinner = new Wheelspinner(getContext());
		mWheelspinners.put(data, wheelspinner);
		wheelspinner.setAdapter(data);
		this.addView(wheelspinner);
	}

	public void setMultipleAdapters(Adapter[] adapters)
	{
		// One wheel per adapter, in array order, in place of the wheels added earlier. A repeated
		// adapter keeps only its last wheel in the map, yet both wheels are added as views.
		removeAllViews();
		mWheelspinners = new HashMap<Adapter, Wheelspinner>();
		for (int i = 0; i < adapters.length; i++)
		{
			Wheelspinner wheelspinner = new Wheelspinner(getContext());
			mWheelspinners.put(adapters[i], wheelspinner);
			wheelspinner.setAdapter(adapters[i]);
			this.addView(wheelspinner);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{

		int mode = MeasureSpec.getMode(widthMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);

		// Measure once to find the height and the width
		int childCount = getChildCount();
		int viewHeight = 0;
		int viewWidth = 0;

		for (int i = 0; i < childCount; i++)
		{
			View child = getChildAt(i);
			// let it choose it's own size
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), heightMeasureSpec);
			viewHeight = Math.max(viewHeight, child.getMeasuredHeight());
			viewWidth += child.getMeasuredWidth();
		}

		// This second measure stretches the children proportionally
		// so that together they fill the exact width.
		if (mode == MeasureSpec.EXACTLY && viewWidth < width)
		{
			// Example: exact width 300 with wheels measured at 100 and 50 gives scale 2, so they
			// are remeasured to 200 and 100. The int cast truncates, so the total can fall a pixel
			// or so short.
			float scale = width / (float) viewWidth;
			viewWidth = 0;
			for (int i = 0; i < childCount; i++)
			{
				View child = getChildAt(i);
				child.measure(MeasureSpec.makeMeasureSpec((int) (child.getMeasuredWidth() * scale), MeasureSpec.EXACTLY),
						heightMeasureSpec);
				viewWidth += child.getMeasuredWidth();
			}
		}

		// The result is the sum of the wheel widths and the tallest wheel height.
		setMeasuredDimension(viewWidth, viewHeight);

	}

	public void setGravity(int gravity)
	{
		if (mWheelspinners != null)
		{
			// Reaches only the wheels held in the map. If an adapter was passed twice, its earlier
			// wheel is not in the map.
			for (Map.Entry<Adapter, Wheelspinner> entry : mWheelspinners.entrySet())
			{
				entry.getValue().setGravity(gravity);
			}
		}
	}

	/**
	 * @param adapter
	 * @return the selected position or -1 if the adapter is not bound to this view
	 */
	public int getSelectedPositionByAdapter(Adapter adapter)
	{
		Wheelspinner wheelspinner = mWheelspinners.get(adapter);
		if (wheelspinner == null)
		{
			return -1;
		}
		// The value can already be updated by a tap or idle snap before the snap motion ends.
		return wheelspinner.getPositionOfSelectedChild();
	}

	public void selectChildBy(Adapter adapter, int position)
	{
		Wheelspinner wheelspinner = mWheelspinners.get(adapter);
		if (wheelspinner == null)
		{
			// An adapter with no wheel is ignored.
			return;
		}
		wheelspinner.selectChild(position);
	}

	@Override
	public void setMinimumWidth(int minWidth)
	{
		super.setMinimumWidth(minWidth);
		mMinimumWidth = minWidth;
	}

	public void setMinimumWidthByAdapter(Adapter adapter, int minWidth)
	{
		Wheelspinner wheelspinner = mWheelspinners.get(adapter);
		if (wheelspinner == null)
		{
			return;
		}
		// Sets the View minimum of this one wheel, unlike setMinimumWidth, which feeds the width
		// bound shared by all wheels.
		wheelspinner.setMinimumWidth(minWidth);

	}

	/**
	 * Scroll view holding one vertical list, whose rows use their adapter position as view id.
	 * Half-height scroll padding lets the first and last rows reach the center. The class draws
	 * fixed shadows and glass over the scrolling rows and tracks the selected, last-reported and
	 * touch-driven state.
	 */
	private class Wheelspinner extends MVScrollView
	{

		private MVListVert mMVG;

		private Bitmap mBmpShadowTop;
		private Bitmap mBmpShadowBot;
		private Drawable mDrwShadowInner;

		private Paint mCustomSideDecorPaint;
		private int mCustomSideDecorWidth;
		private MGestureEventHandler mGestureEventHandler;

		private Bitmap mCustomBmpGlass;
		private int mGlassHeight;

		/**
		 * Position last given to OnItemChangedListener. It starts at -1 so the first idle snap
		 * reports. selectChild sets it so that settling on a programmatic selection is not
		 * reported again.
		 */
		private int mLastSelectedViewPosition = -1;
		private int mPositionOfSelectedChild = 0;
		/**
		 * True from a touch-down until the next selectChild, and passed on as fromUser.
		 */
		private boolean mFromUser = false;

		private final int STANDARD_HEIGHT = UIProperties.dipToPix(STANDARD_HEIGHT_DIP);

		public Wheelspinner(Context context)
		{
			super(context);
		}

		@Override
		public void init()
		{
			super.init();
			// ViewGroups skip their own drawing by default, which would bypass the overlay work in
			// draw.
			setWillNotDraw(false);
			Context context = getContext();
			setPadding(UIProperties.dipToPix(10), 0, UIProperties.dipToPix(10), 0);
			// Height of the glass band, which draw centers vertically.
			mGlassHeight = UIProperties.dipToPix(48);
			mMVG = new MVListVert(context)
			{

				@Override
				protected void onDatasetChanged()
				{
					super.onDatasetChanged();
					this.checkSelectedPosition();
				}

				@Override
				protected void onDatasetInvalidated()
				{
					super.onDatasetInvalidated();
				}

				private void checkSelectedPosition()
				{
					post(new Runnable()
					{

						@Override
						public void run()
						{
							// Runs from the queue, not inside the callback, and clamps the old
							// selection to the new last index. For example, selection 7 with a new
							// count of 5 selects 4. An empty adapter yields -1, which selectChild
							// ignores.
							selectChild(Math.min(mPositionOfSelectedChild, mMVG.getAdapter().getCount() - 1));
						}
					});
				}

			};
			addView(mMVG.getViewGroup());
			final MCSHPressed pressedHandler = new MCSHPressed(mMVG);
			mMVG.addChildrenStateHandler(pressedHandler);
			mGestureEventHandler = new MGestureEventHandler(getContext());
			mGestureEventHandler.registerGestureListener(pressedHandler);
			// The clicked handler gets the pressed handler. Both receive touches through
			// mGestureEventHandler, which onTouchEvent feeds.
			final MCSHClicked clickedHandler = new MCSHClicked(mMVG, pressedHandler);
			mMVG.addChildrenStateHandler(clickedHandler);
			mGestureEventHandler.registerGestureListener(clickedHandler);
			clickedHandler.registerListner(new MCSHClicked.MCSHClickedListener()
			{
				@Override
				public void onClicked(int position)
				{
					View clickedView = clickedHandler.getLastClickedView();
					if (clickedView == null)
					{
						return;
					}
					// A tap on the already selected row only reports onSelectedItemClicked. A tap
					// on any other row reports onItemClicked and then snaps that row to the
					// center.
					if (position == mPositionOfSelectedChild)
					{
						if (mOnItemClickedListener != null)
						{
							mOnItemClickedListener.onSelectedItemClicked(mMVG.getAdapter(), position);
						}
					}
					else
					{
						if (mOnItemClickedListener != null)
						{
							mOnItemClickedListener.onItemClicked(mMVG.getAdapter(), position);
						}
						snapToChild(clickedView);
					}
				}
			});

			// Create drawables
			Resources res = context.getResources();
			mBmpShadowTop = BitmapFactory.decodeResource(res, R.drawable.wheelspinner_shadow_top);
			mBmpShadowBot = BitmapFactory.decodeResource(res, R.drawable.wheelspinner_shadow_bottom);

			mDrwShadowInner = res.getDrawable(R.drawable.wheelspinner_inner_shadow);
			mCustomSideDecorPaint = new Paint();
			mCustomSideDecorPaint.setColor(0xffc00010);
			mCustomSideDecorWidth = UIProperties.dipToPix(5);
			mCustomBmpGlass = BitmapFactory.decodeResource(res, R.drawable.wheelspinner_glass);
		}

		@Override
		public void draw(Canvas canvas)
		{
			int width = getWidth();
			int height = getHeight();

			canvas.drawColor(Color.WHITE);
			// The white fill goes first so the rows drawn by super sit on it, and the overlays go
			// on top.
			super.draw(canvas);
			// Example: height 300 px and glass 72 px give glassTop 114 and glassBot 186.
			int glassTop = (height / 2) - (mGlassHeight / 2);
			int glassBot = glassTop + mGlassHeight;

			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			// The canvas arrives shifted by the scroll, so translating back keeps the stripe,
			// shadows and glass fixed while the rows move.
			canvas.translate(0, getScrollY());
			// Draw the decoration
			canvas.drawRect(0, 0, mCustomSideDecorWidth, height, mCustomSideDecorPaint);
			// Draw the shadows
			Tileable.tileHorSloppyStretchVer(mBmpShadowTop, canvas, 0, 0, width, glassTop, null);
			Tileable.tileHorSloppyStretchVer(mBmpShadowBot, canvas, 0, glassBot, width, height, null);

			mDrwShadowInner.setBounds(0, 0, width, height);
			mDrwShadowInner.draw(canvas);

			// Draw Glass
			Tileable.tileHorSloppyStretchVer(mCustomBmpGlass, canvas, 0, glassTop, width, glassBot, null);
			canvas.restore();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
			int scrollX = getScrollX();
			int scrollY = getScrollY();
			// Tells the list which part of its content is visible, in content coordinates, so the
			// list tracks size changes as well as scrolls.
			mMVG.setViewRect(scrollX, scrollY, scrollX + w, scrollY + h, 1);
		}

		@Override
		public void setLayoutParams(ViewGroup.LayoutParams params)
		{
			// The list gets the same params before the wheel applies them.
			mMVG.setLayoutParams(params);
			super.setLayoutParams(params);
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt)
		{
			super.onScrollChanged(l, t, oldl, oldt);
			if ((l != oldl) || (t != oldt)) mMVG.setViewRect(l, t, l + getWidth(), t + getHeight(), 1);
		}

		public void setGravity(int gravity)
		{
			mMVG.setGravity(gravity);
		}

		public Adapter getAdapter()
		{
			return mMVG.getAdapter();
		}

		public void setAdapter(Adapter adapter)
		{
			mMVG.setAdapter(adapter);
		}

		private View getChildClosestToCenter()
		{

			// Returns the row whose vertical center is nearest the wheel's middle. Ties keep the
			// earlier child, and null means the list has no children.
			int childCount = mMVG.getChildCount();
			int wheelHeightHalf = getHeight() / 2;

			View retval = null;
			int minDistance = Integer.MAX_VALUE;
			for (int i = 0; i < childCount; i++)
			{
				View v = mMVG.getChildAt(i);
				// Subtracting the scroll converts the row center from list coordinates to wheel
				// coordinates.
				int vY = v.getTop() + (v.getHeight() / 2) - getScrollY();
				int distToCenter = Math.abs(vY - wheelHeightHalf);
				if (distToCenter < minDistance)
				{
					retval = v;
					minDistance = distToCenter;
				}
			}

			return retval;
		}

		/**
		 * @param position
		 * @return where to scroll in order to have the row, child with the giving layoutId, within the measured view
		 *         rect
		 */
		private int getTopOfChildByPosition(int position)
		{
			int top = 0;
			View view = mMVG.findViewById(position);
			if (view != null)
			{
				// A row that currently exists is centered from its real top and height.
				top = view.getTop() - getMeasuredHeight() / 2 + view.getMeasuredHeight() / 2;
			}
			else
			{
				final MLListVert ml = (MLListVert) mMVG.getLayoutCurrent();
				// A row without a view is located from cached row heights. Example: 40 px rows,
				// position 3 and wheel height 200 give 120 - 100 + 20 = 40.
				int start = ml.getCachedHeightOfChildren(0, position);
				top = start - getMeasuredHeight() / 2;
				top += ml.getCachedHeightOfChildren(position, position + 1) / 2;
			}
			return top;
		}

		/**
		 * Scrolls the wheel so that the row at the given position is centered; negative positions are ignored.
		 * 
		 * @param position
		 */
		public void selectChild(int position)
		{
			if (position < 0)
			{
				return;
			}
			// Halts any running scroll motion so it cannot carry the wheel off the jump target.
			this.stop();
			mFromUser = false;
			mPositionOfSelectedChild = position;
			mLastSelectedViewPosition = position;
			int top = getTopOfChildByPosition(position);
			scrollTo(0, top);
		}

		public int getPositionOfSelectedChild()
		{
			return mPositionOfSelectedChild;
		}

		private void snapToChild(View view)
		{
			mPositionOfSelectedChild = view.getId();
			// The selection is recorded immediately from the row id, before the snap motion
			// finishes.
			snapTo(0, -view.getTop() - view.getHeight() / 2 + getHeight() / 2);
		}

		@Override
		public void TD_onIdle()
		{
			super.TD_onIdle();

			// Once scrolling stops, the row nearest the center is snapped and, if its id differs
			// from the last report, passed on.
			View closestView = getChildClosestToCenter();
			if (closestView == null)
			{
				return;
			}

			snapToChild(closestView);
			if (mOnItemChangedListener != null)
			{
				// call listener (when fisrt initialized AND when changed)
				if (mLastSelectedViewPosition != closestView.getId())
				{
					mOnItemChangedListener.onItemChanged(getAdapter(), closestView.getId(), mFromUser);
				}
				// Updated only while a listener is set.
				mLastSelectedViewPosition = closestView.getId();
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// if height is not setted to match parent measure to STANDARD_HEIGHT
			if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
			{
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(STANDARD_HEIGHT, MeasureSpec.EXACTLY);
			}

			int width = MeasureSpec.getSize(widthMeasureSpec);
			width = Math.max(width, mMinimumWidth);
			// The width grows to at least the shared minimum, and the original mode is kept.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec));

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			// Example: a measured height of 300 gives 150 above and below, so the first and last
			// rows can scroll to the center.
			int scrollPadding = getMeasuredHeight() / 2;
			setScrollPadding(0, scrollPadding, 0, scrollPadding);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{

			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				mFromUser = true;
			}
			boolean retValA = false;
			// The non-short-circuit OR makes sure super always sees the event, and either handler
			// consuming it counts as consumed.
			retValA |= mGestureEventHandler.onTouchEvent(event);
			boolean retValB = super.onTouchEvent(event);
			return retValA | retValB;
		}

	}

	public interface OnItemClickedListener
	{
		void onItemClicked(Adapter adapter, int position);

		void onSelectedItemClicked(Adapter adapter, int position);
	}

	public interface OnItemChangedListener
	{
		void onItemChanged(Adapter adapter, int position, boolean fromUser);
	}

}
