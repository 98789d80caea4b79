/*
 * A horizontal row of wheel spinners, one per adapter, each a vertical list in an MVScrollView
 * that snaps so one item sits in a centre band. The outer group measures every wheel with its own
 * specs, adds up their widths, takes the tallest height and lays them side by side from the left.
 * A map from adapter to wheel lets callers read or set each wheel's selection. Inside a wheel, the
 * pressed and clicked handlers are fed by a gesture handler. A click on the centred item and a
 * click on any other item go to different listener methods, and when the wheel goes idle the child
 * nearest the centre is reported and snapped into place.
 */
package de.brilaro.lib.modview.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import de.brilaro.lib.RWrapper;
import de.brilaro.lib.graphics.Tileable;
import de.brilaro.lib.modview.MGestureEventHandler;
import de.brilaro.lib.modview.MVListVert;
import de.brilaro.lib.modview.MVScrollView;
import de.brilaro.lib.modview.modlay.MLListVert;
import de.brilaro.lib.modview.modlay.ModularLayout;
import de.brilaro.lib.modview.modstate.MCSHClicked;
import de.brilaro.lib.modview.modstate.MCSHPressed;
import de.brilaro.lib.widget.ListAdapter;
import de.brilaro.lib.widget.ViewHelper;

import java.util.HashMap;
import java.util.Map;

public class MVW_Wheelspinner extends ViewGroup {
	/**
	 * Wheel height used whenever a parent gives no exact height.
	 */
	public static final int STANDARD_HEIGHT_DIP = 204;

	/**
	 * Keyed by adapter instance and replaced by both setters, so lookups only find adapters from
	 * the latest call. If an adapter appears twice, only its last wheel stays in the map, though
	 * every wheel is added as a view.
	 */
	private HashMap<Adapter, Wheelspinner> mWheelspinners = new HashMap<Adapter, Wheelspinner>();

	private OnItemChangedListener mOnItemChangedListener;
	private OnItemClickedListener mOnItemClickedListener;

	public MVW_Wheelspinner(Context context) {
		super(context);

	}

	public MVW_Wheelspinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MVW_Wheelspinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnItemClickedListener(OnItemClickedListener l) {
		mOnItemClickedListener = l;
	}

	public void setOnItemChangedListener(OnItemChangedListener l) {
		mOnItemChangedListener = l;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Wheels are placed left to right at top 0, each at its measured size.
		int t = 0, l = 0, childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = getChildAt(i);
			v.layout(l, t, l + v.getMeasuredWidth(), t + v.getMeasuredHeight());
			l += v.getMeasuredWidth();
		}

	}

	public void setAdapter(Adapter adapter) {
		// Each call replaces the adapter map and the wheels added by earlier calls.
		removeAllViews();
		mWheelspinners = new HashMap<Adapter, Wheelspinner>();
		// For a non-empty adapter, ws.setAdapter posts a selection of item 0.
		Wheelspinner ws = new Wheelspinner(getContext());
		mWheelspinners.put(adapter, ws);
		ws.setAdapter(adapter);
		addView(ws);
	}

	public void setMultipleAdapters(ListAdapter[] adapter) {
		removeAllViews();
		mWheelspinners = new HashMap<Adapter, Wheelspinner>();
		// Array order sets left-to-right order; an empty array leaves no wheels.
		for (int i = 0; i < adapter.length; i++) {
			Wheelspinner ws = new Wheelspinner(getContext());
			mWheelspinners.put(adapter[i], ws);
			ws.setAdapter(adapter[i]);
			addView(ws);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = 0, h = 0, childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = getChildAt(i);
			// Each wheel is measured with the group's full specs rather than a share, and the
			// summed width is set without checking it against the spec.
			v.measure(widthMeasureSpec, heightMeasureSpec);
			h = Math.max(h, v.getMeasuredHeight());
			w += v.getMeasuredWidth();
		}
		setMeasuredDimension(w, h);
	}

	public void setGravity(int gravity) {
		for (Map.Entry<Adapter, Wheelspinner> entry : mWheelspinners.entrySet()) {
			entry.getValue().setGravity(gravity);
		}
	}

	public int getSelectedPositionByAdapter(Adapter adapter) {
		Wheelspinner ws = mWheelspinners.get(adapter);
		// Returns -1 for an unknown adapter, otherwise the position last set by selectChild or a
		// snap.
		return ws == null ? -1 : ws.mPositionOfSelectedChild;
	}

	public void selectChildBy(Adapter adapter, int position) {
		Wheelspinner ws = mWheelspinners.get(adapter);
		if (ws != null) {
			// Unknown adapters are ignored.
			ws.selectChild(position);
		}
	}

	public static interface OnItemClickedListener {
		/**
		 * Called when the selected item has been clicked, not any other item.
		 * 
		 * @param adapter
		 *            the adapter being listened to
		 * @param position
		 *            the position of the selected item
		 * @see #onItemClicked(Adapter, int)
		 */
		public void onSelectedItemClicked(Adapter adapter, int position);

		/**
		 * Will be called if user clicked at another item not being selected.
		 * The wheel then snaps to the clicked item.
		 * 
		 * @param adapter
		 *            the adapter being listened to
		 * @param position
		 *            the position of the clicked item
		 * @see #onSelectedItemClicked(Adapter, int)
		 */
		public void onItemClicked(Adapter adapter, int position);
	}

	public static interface OnItemChangedListener {
		/**
		 * Will be called, whenever the selected item has been changed
		 * 
		 * @param adapter
		 *            the adapter being listened to
		 * @param position
		 *            the position of the selected item
		 */
		public void onItemChanged(Adapter adapter, int position);
	}

	private class Wheelspinner extends MVScrollView {
		/**
		 * Default height in pixels, derived from STANDARD_HEIGHT_DIP.
		 */
		private final int STANDARD_HEIGHT;

		private MVListVert mMVG;

		private MGestureEventHandler mGestureEventHandler;

		private Bitmap mBmpShadowTop, mBmpShadowBot;
		private Drawable mDrwShadowInner;
		private Bitmap mCustomBmpGlass;
		/**
		 * Height of the centre glass band, 48 dip.
		 */
		private int mGlassHeight;
		private Paint mCustomSideDecorPaint;
		private int mCustomSideDecorWidth;

		/**
		 * The first field is the position the wheel is centred on. The second is the last position
		 * reported on idle; it starts at -1, so the first idle with a listener set always reports.
		 */
		private int mPositionOfSelectedChild, mLastSelectedViewPosition = -1;

		public Wheelspinner(Context context) {
			super(context);
			STANDARD_HEIGHT = ViewHelper.dipToPix(context, MVW_Wheelspinner.STANDARD_HEIGHT_DIP);

		}

		@Override
		public void init() {
			super.init();
			setWillNotDraw(false);
			final Context context = getContext();
			this.setPadding(ViewHelper.dipToPix(context, 10), 0, ViewHelper.dipToPix(context, 10), 0);
			mGlassHeight = ViewHelper.dipToPix(context, 48);

			mMVG = new MVListVert(context);
			addView(mMVG.getViewGroup());

			// The pressed handler is registered before the clicked handler, which is built on it.
			final MCSHPressed pressedHandler = new MCSHPressed(mMVG);
			mMVG.addChildrenStateHandler(pressedHandler);
			mGestureEventHandler = new MGestureEventHandler();
			mGestureEventHandler.registerGestureListener(pressedHandler);

			final MCSHClicked clickedHandler = new MCSHClicked(mMVG, pressedHandler);
			mMVG.addChildrenStateHandler(clickedHandler);
			mGestureEventHandler.registerGestureListener(clickedHandler);
			clickedHandler.registerListner(new MCSHClicked.MCSHClickedListener() {
				@Override
				public void onClicked(int position) {
					// Clicks with no recorded clicked view are ignored.
					View v = clickedHandler.getLastClickedView();
					if (v != null) {
						// A click on the centred item only notifies; a click on any other item
						// notifies and then snaps that item to the centre, which also updates the
						// selected position.
						if (position == mPositionOfSelectedChild) {
							if (mOnItemClickedListener != null) {
								mOnItemClickedListener.onSelectedItemClicked(mMVG.getAdapter(), position);
							}
						} else {
							if (mOnItemClickedListener != null) {
								mOnItemClickedListener.onItemClicked(mMVG.getAdapter(), position);
							}
							snapToChild(v);
						}
					}
				}
			});

			final Resources res = context.getResources();
			// Decoration bitmaps are decoded once for each wheel.
			mBmpShadowTop = BitmapFactory.decodeResource(res, RWrapper.drawable.wheelspinner_shadow_top);
			mBmpShadowBot = BitmapFactory.decodeResource(res, RWrapper.drawable.wheelspinner_shadow_bottom);
			mDrwShadowInner = res.getDrawable(RWrapper.drawable.wheelspinner_inner_shadow);
			mCustomSideDecorPaint = new Paint();
			mCustomSideDecorPaint.setColor(0xFF94C692);
			mCustomSideDecorWidth = ViewHelper.dipToPix(context, 5);

			mCustomBmpGlass = BitmapFactory.decodeResource(res, RWrapper.drawable.wheelspinner_glass);

		}

		@Override
		public void draw(Canvas canvas) {
			int w = getWidth(), h = getHeight();
			// White is painted before the content, and the decorations after it so they overlay
			// the list.
			canvas.drawColor(0xFFFFFFFF);

			super.draw(canvas);

			// Height 600 with a 144 px band gives glassTop 228 and glassBot 372.
			final int glassTop = h / 2 - mGlassHeight / 2, glassBot = glassTop + mGlassHeight;
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			// Translating by scrollY keeps the decorations fixed to the viewport while the content
			// scrolls.
			canvas.translate(0, getScrollY());
			canvas.drawRect(0, 0, +mCustomSideDecorWidth, h, mCustomSideDecorPaint);
			// The shadows cover the areas above and below the band and the inner shadow covers the
			// whole view; the glass is drawn last so it sits on top.
			Tileable.tileHorSloppyStretchVer(mBmpShadowTop, canvas, 0, 0, w, glassTop, null);
			Tileable.tileHorSloppyStretchVer(mBmpShadowBot, canvas, 0, glassBot, w, h, null);
			mDrwShadowInner.setBounds(0, 0, w, h);
			mDrwShadowInner.draw(canvas);
			Tileable.tileHorSloppyStretchVer(mCustomBmpGlass, canvas, 0, glassTop, w, glassBot, null);
			canvas.restore();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			int l = getScrollX();
			int t = getScrollY();
			// Same content-coordinate rect as in MVW_ScrollListVert.
			mMVG.setViewRect(l, t, l + w, t + h, 1f);
		}

		@Override
		public void setLayoutParams(ViewGroup.LayoutParams params) {
			mMVG.setLayoutParams(params);
			super.setLayoutParams(params);
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			if (l != oldl || t != oldt) {

				mMVG.setViewRect(l, t, l + getWidth(), t + getHeight(), 1f);
			}

		}

		public void setGravity(int gravity) {
			mMVG.setGravity(gravity);
		}

		public Adapter getAdapter() {
			return mMVG.getAdapter();
		}

		public void setAdapter(Adapter adapter) {
			mMVG.setAdapter(adapter);

			// An empty adapter posts nothing, so the selected position keeps its int default of 0.
			if (adapter.getCount() > 0) {
				// Deferred through post, so the selection runs on a later pass of the UI thread's
				// queue, not during setAdapter.
				post(new Runnable() {
					@Override
					public void run() {
						selectChild(0);
					}
				});

			}

		}

		/**
		 * Scans laid-out children only and returns null when there are none. With child top 700,
		 * height 100, scrollY 500 and view height 600, p is 250 against a centre of 300, a
		 * distance of 50. On a tie the earlier child wins because the comparison is strict.
		 */
		private View getChildClosestToCenter() {
			final int c = mMVG.getChildCount();
			View res = null;
			int d = Integer.MAX_VALUE, p;
			final int ch = getHeight() / 2;
			for (int i = 0; i < c; i++) {
				View c1 = mMVG.getChildAt(i);
				p = c1.getTop() + c1.getHeight() / 2 - getScrollY();
				final int d1 = Math.abs(p - ch);
				if (d1 < d) {
					d = d1;
					res = c1;
				}
			}
			return res;
		}

		private int getTopOfChildByPosition(int pos) {
			int t;
			// Same centring rule as scrollToItemByPosition, without the padding term.
			View v = mMVG.findViewById(pos);
			if (v != null) {
				t = v.getTop() - getMeasuredHeight() / 2 + v.getMeasuredHeight() / 2;
			} else {
				ModularLayout<?> ml = mMVG.getLayoutCurrent();
				MLListVert lv = (MLListVert) ml;
				t = lv.getCachedHeightOfChildren(0, pos) - getMeasuredHeight() / 2
						+ lv.getCachedHeightOfChildren(pos, pos + 1) / 2;
			}
			return t;
		}

		public void selectChild(int pos) {
			mPositionOfSelectedChild = pos;
			// Jumps without animation and does not call the item-changed listener itself.
			scrollTo(0, getTopOfChildByPosition(pos));
		}

		private void snapToChild(View child) {
			mPositionOfSelectedChild = child.getId();
			// The argument is the negated centring offset: top 700, height 100 and view height 600
			// give -450.
			snapTo(0, -child.getTop() - child.getHeight() / 2 + getHeight() / 2);
		}

		@Override
		public void TD_onIdle() {
			// The listener hears only of a centre id that differs from the last one reported, and
			// that value is tracked only while a listener is set. The wheel snaps even if the
			// child is already centred.
			super.TD_onIdle();
			View centerChild = getChildClosestToCenter();
			if (centerChild != null) {
				if (mOnItemChangedListener != null) {
					if (mLastSelectedViewPosition != centerChild.getId()) {
						mOnItemChangedListener.onItemChanged(getAdapter(), centerChild.getId());
					}
					mLastSelectedViewPosition = centerChild.getId();
				}
				snapToChild(centerChild);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int _hM = MeasureSpec.getMode(heightMeasureSpec);
			// Any height mode other than EXACTLY is replaced by the exact standard height.
			if (_hM != MeasureSpec.EXACTLY) {
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(STANDARD_HEIGHT, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// Half the measured height becomes the top and bottom scroll padding, for example 300
			// px each for a 600 px wheel.
			final int scrollPadding = getMeasuredHeight() / 2;
			setScrollPadding(0, scrollPadding, 0, scrollPadding);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean handled = false;
			// The gesture handler runs first and super always runs after it, whatever the handler
			// returns.
			handled |= mGestureEventHandler.onTouchEvent(event);
			handled |= super.onTouchEvent(event);
			return handled;
		}
	}
}
