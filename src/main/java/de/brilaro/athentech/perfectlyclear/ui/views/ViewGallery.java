/*
 * Shows device photos as a horizontal strip that scrolls itself back and forth until touched. The
 * constructor loads the camera bucket and the other media buckets on a background task. It then
 * sets a photo adapter on the inner fixed-size list and starts the scroll loop after a short
 * delay. That loop is a runnable that reposts itself on the supplied handler while mIsScrolling is
 * set: a touch down clears the flag, the idle callback restarts it from the current position, and
 * detaching from the window stops it. Touch events are shifted into the inner list's coordinates
 * and also fed to a gesture handler, which drives pressed and clicked states that report the
 * tapped item to the listener.
 */
package de.brilaro.athentech.perfectlyclear.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import de.brilaro.android.bitmap.BitmapStorage;
import de.brilaro.android.bitmap.storage.BS_RotatedRects;
import de.brilaro.android.core.api.API;
import de.brilaro.android.core.db.keyvalue.IKeyspacePoolAndroid;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.MGestureEventHandler;
import de.brilaro.android.core.ui.mvw.MVListHorzFixedSize;
import de.brilaro.android.core.ui.mvw.MVScrollView;
import de.brilaro.android.core.ui.mvw.modlay.MLListHorzFixedSize;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.physics.Dynamics;
import de.brilaro.android.core.ui.physics.SimpleDynamics;
import de.brilaro.android.vfsmediastore2fs.MediaStore;
import de.brilaro.android.vfsmediastore2fs.Order;
import de.brilaro.android.vfsmediastore2fs.VFSMediaStore;
import de.brilaro.android.views.IViewImageLazy;
import de.brilaro.android.views.ViewImage;
import de.brilaro.android.views.filepicker.AdapterPhotos;
import de.brilaro.android.views.filepicker.ViewPhoto;
import de.brilaro.core.collections.ConcatedList;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.IHandler;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.log.Log;
import de.brilaro.vfs.VirtualDataObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

public class ViewGallery extends MVScrollView {
	private Drawable mFixedBackground;
	private MVListHorzFixedSize mMVG;
	private MGestureEventHandler mGestureEventHandler;
	private ViewGalleryListener mListener;
	/**
	 * Speeds are pixels per 10 ms of elapsed time. While auto-scrolling, mSpeed ramps from
	 * SPEED_MIN up to SPEED_MAX, and mPlusMinus (+1 or -1) gives the direction.
	 */
	private float SPEED_MAX = 0.3f;
	private float SPEED_MIN = 0.01f;
	private float mSpeed = SPEED_MIN;
	private boolean mIsScrolling = false;
	private long mLastTimeTick;
	/**
	 * Kept as a float so sub-pixel steps add up between ticks, because scrollTo only takes whole
	 * pixels.
	 */
	private float mScrollPosX;
	/**
	 * Scroll offset taken at ACTION_DOWN, so later move events are placed from where the drag
	 * began rather than from the changing scroll.
	 */
	private int mScrollXAtTouchDown;
	private float mPlusMinus = 1;
	private IHandler mHandler;
	// Auto-scrolls the gallery back and forth, accelerating up to SPEED_MAX
	private Runnable mRunScroll = new Runnable() {
		@Override
		public void run() {
			if (!mIsScrolling)
				return;
			final long c = AnimationUtils.currentAnimationTimeMillis();
			final long elapsed = c - mLastTimeTick;
			mLastTimeTick = c;
			// Example: a 16 ms tick at SPEED_MIN moves 1.6 * 0.01 = 0.016 px and raises the speed
			// by 0.0016. From 0.01 the speed reaches the 0.3 cap after about 2.9 s; a 16 ms tick
			// then moves 0.48 px, about 30 px per second.
			mScrollPosX += (elapsed / 10f) * mSpeed * mPlusMinus;
			mSpeed += elapsed / 10000f;
			if (mSpeed > SPEED_MAX)
				mSpeed = SPEED_MAX;
			scrollTo((int) mScrollPosX, 0);
			// Turns back once the position reaches the inner list width minus this view's width,
			// and turns forward once it drops below zero. The position can overshoot slightly
			// before the turn.
			if (mScrollPosX >= mMVG.getViewGroup().getWidth() - getWidth()){
				mPlusMinus = -1;
			} else if (mScrollPosX < 0){
				mPlusMinus = 1;
			}
			// Reposts on every tick; the chain ends only when mIsScrolling is false at the top of
			// run or the queued post is removed.
			mHandler.post(this);
		}
	};
	/**
	 * Last index passed to selectChild; manual or automatic scrolling does not update it.
	 */
	private int mPositionOfSelectedChild;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ViewGallery(Context context, IKeyspacePoolAndroid keyspacePool,
			IHandler handler) throws IOException {
		super(context);
		mHandler = handler;
		// Replaces the 10 dip spacing set in init with a negative value.
		mMVG.setPaddingBetweenChildren(UIProperties.dipToPix(-20f));
		int width = UIProperties.dipToPix(UIProperties.IsScreenSmarphone() ? 100f
				: UIProperties.IsScreenTabletSmall() ? 140f : 160f);
		// Tiles are 1.5 times as high as wide: 100 by 150 dip on a smartphone, 140 by 210 on a
		// small tablet, 160 by 240 otherwise.
		int height = (int) (1.5f * width);
		mMVG.setChildSize(width, height);
		// Loading and error placeholders are a fixed 90 dip square whatever the tile size.
		final int smallThumbs = UIProperties.dipToPix(90f);
		final AdapterPhotos adapter = new AdapterPhotos<ViewImage>(context, width, height) {

			@Override
			protected BitmapStorage createBitmapStorage(Context context, int w,
					int h) throws IOException {
				return new BS_RotatedRects(context, w, h);
			}

			@Override
			protected int getBmpErrorWidth(int position) {
				return smallThumbs;
			}

			@Override
			protected int getBmpErrorHeight(int position) {
				return smallThumbs;
			}

			@Override
			protected int getBmpLoadingWidth(int position) {
				return smallThumbs;
			}

			@Override
			protected int getBmpLoadingHeight(int position) {
				return smallThumbs;
			}

			@Override
			protected void prepareView(ViewImage v, int position) {
				super.prepareView(v, position);
				v.setMaxSize(getViewWidth(), getViewHeight());
			}

			@Override
			protected ViewImage createPhotoView(Context context, Bitmap bmp,
					Bitmap bmpSecond) {
				ViewImage v = new ViewImage(context, getViewWidth(),
						getViewHeight(), bmp, bmpSecond) {

					@Override
					protected void postDrawBitmap(Canvas canvas) {
						super.postDrawBitmap(canvas);
						// Tints the pressed tile with a translucent blue drawn over the bitmap.
						if (isPressed()) {
							canvas.drawColor(0xaa5bc3ea);
						}
					};
				};
				return v;
			}

			@Override
			protected Bitmap createBitmapAdded(int position) {
				return null;
			}
		};
		// Runs off the UI thread: the photo list is filled here, and the adapter is attached to
		// the view only in the callback.
		GCD.submit("init viewgallery", new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				VFSMediaStore vfs = VFSMediaStore.getInstance(getContext());
				vfs.setCheckFile(true);
				vfs.getMediaStore().setSortOrder(Order.DESC);
				vfs.getMediaStore().setBucketSortOrder(
						MediaStore.BucketSortOrder.DATE_MODIFIED_DSC);
				// Camera photos come first, then the children of each root bucket, in the sort
				// orders configured just above.
				List<VirtualDataObject> all = new ConcatedList<VirtualDataObject>();

				VirtualDataObject cameraBucket = vfs.getCameraBucket();
				if (cameraBucket != null) {
					all.addAll(cameraBucket.getChildren());
				}
				int i = 0;
				for (VirtualDataObject photoBucket : vfs.getRoot().getChildren()) {
					all.addAll(photoBucket.getChildren());
					// Stops after 301 buckets, because i first exceeds 300 when it reaches 301.
					if (++i > 300)
						break;
				}
				adapter.setPhotosList(all);
				Log.d(getClass(), "test");
				return null;
			}
		}).addCallback(new PostFutureCallback<Void>() {
			@Override
			protected void onPostExecute(Void result) throws Exception {
				setAdapter(adapter);
				// Auto-scroll starts in onAttachedToWindow if the view is not in a window yet.
				if (getWindowToken() == null)
					return;

				// A fresh tick time keeps the first step's elapsed time small; the loop then
				// starts after 500 ms.
				mLastTimeTick = AnimationUtils.currentAnimationTimeMillis();
				mIsScrolling = true;
				mHandler.postDelayed(mRunScroll, 500);
			}

			@Override
			protected void onFailed(Throwable t) {
				// A load failure is rethrown as an unchecked exception.
				throw new RuntimeException(t);
			}

			@Override
			protected void onCancelled(Void result) {
			}
		});
	}

	public interface ViewGalleryListener {
		void onClickImage(VirtualDataObject path);
	}

	@Override
	public void init() {
		setLayoutMode(ViewGroup.LAYOUT_MODE_OPTICAL_BOUNDS);
		super.init();
		setWillNotDraw(false);
		Context context = getContext();

		mMVG = new MVListHorzFixedSize(context);
		addView(mMVG.getViewGroup());
		mMVG.setGravity(Gravity.CENTER);
		mMVG.setPaddingBetweenChildren(UIProperties.dipToPix(10f));
		// One pressed handler is shared. The click handler is built on it, and both get gestures
		// from mGestureEventHandler, which onTouchEvent feeds.
		MCSHPressed pressed = new MCSHPressed(mMVG);
		mMVG.addChildrenStateHandler(pressed);
		mGestureEventHandler = new MGestureEventHandler(context);
		mGestureEventHandler.registerGestureListener(pressed);
		MCSHClicked clicked = new MCSHClicked(mMVG, pressed);
		mMVG.addChildrenStateHandler(clicked);
		mGestureEventHandler.registerGestureListener(clicked);
		clicked.registerListner(new MCSHClicked.MCSHClickedListener() {

			@Override
			public void onClicked(int listpos) {
				// Clicks are ignored while no listener is set. Otherwise the adapter item at the
				// clicked list position is passed on as a VirtualDataObject.
				if (mListener != null) {
					mListener.onClickImage((VirtualDataObject) getAdapter()
							.getItem(listpos));
				}

			}
		});
	}

	@Override
	protected Dynamics createDynamics() {
		return new SimpleDynamics(getContext(), 0f, 5f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mFixedBackground != null) {
			int width = getMeasuredWidth();
			int scrollPos = getScrollX();
			int offset = scrollPos % mFixedBackground.getIntrinsicWidth();
			mFixedBackground.setBounds(offset, 0, offset + width,
					getMeasuredHeight());

			// Save the current matrix before translating to the scroll position
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			canvas.translate(scrollPos - offset, 0);
			mFixedBackground.draw(canvas);
			canvas.restore();
		}
		super.onDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The list gets the visible window in scrolled content coordinates: here after a resize,
		// and in onScrollChanged after every real move.
		int ox = getScrollX();
		int oy = getScrollY();
		mMVG.setViewRect(ox, oy, ox + w, oy + h, 1f);
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// The inner list gets the same parameters, before the superclass applies them to this
		// view.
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

	public android.widget.Adapter getAdapter() {
		return mMVG.getAdapter();
	}

	public void setAdapter(android.widget.Adapter adapter) {
		mMVG.setAdapter(adapter);
		// An empty adapter selects nothing. Otherwise the first item is centred later, when the
		// posted runnable runs on this view's queue after setAdapter returns.
		if (adapter.getCount() > 0) {
			post(new Runnable() {

				@Override
				public void run() {
					selectChild(0);
				}
			});

		}
	}

	@SuppressLint("NewApi")
	public void selectChild(int child) {
		if(child < 0){
			return;
		}
		mPositionOfSelectedChild  = child;
		
		MVListHorzFixedSize mv = (MVListHorzFixedSize) mMVG;
		// The scroll is worked out from the current layout's child width and inner padding.
		// Example: child width 300, padding 20, view width 1000 and child 3 give 320 * 3 - 20 -
		// 500 + 150 = 590. Child 0 gives -370, a negative scroll.
		MLListHorzFixedSize current = (MLListHorzFixedSize) mv
				.getLayoutCurrent();

		// centers the selected child in the visible area
		int scrollX = (current.getChildWidth() + current.getPaddingInner())
				* child - current.getPaddingInner() - getWidth() / 2
				+ (current.getChildWidth() / 2);

		// setScrollX changes only x; the other branch uses scrollTo, which also sets y to 0.
		if (API.isIceCreamSandwich()) {
			setScrollX(scrollX);
		} else {
			scrollTo(scrollX, 0);
		}

	}
	
	public int getPositionOfSelectedChild() {
		return mPositionOfSelectedChild;
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScrollXAtTouchDown = getScrollX();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mMVG.getViewGroup().dispatchTouchEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			float x = event.getX();
			float y = event.getY();
			// The event is shifted for the inner list and then set back, so the gesture handler
			// and the superclass below see the original view coordinates.
			event.setLocation(mScrollXAtTouchDown + x
					- mMVG.getViewGroup().getLeft(),
					y - mMVG.getViewGroup().getTop());
			mMVG.getViewGroup().dispatchTouchEvent(event);
			event.setLocation(x, y);
			break;
		}
		boolean result = false;
		// Using |= runs both handlers on every event, so neither is skipped when the other
		// consumes it.
		result |= mGestureEventHandler.onTouchEvent(event);
		result |= super.onTouchEvent(event);
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean result = super.onInterceptTouchEvent(event);
		// When this view takes the gesture at ACTION_DOWN, the event is also dispatched to the
		// inner list, shifted by the list's offset and this view's vertical scroll, then restored.
		if (result && (event.getAction() == MotionEvent.ACTION_DOWN)) {
			float x = event.getX();
			float y = event.getY();
			event.setLocation(x - mMVG.getViewGroup().getLeft(), getScrollY() + y
					- mMVG.getViewGroup().getTop());
			mMVG.getViewGroup().dispatchTouchEvent(event);
			event.setLocation(x, y);
		}
		return result;
	}

	public void stopLoadingContent() {
		ViewGroup vg = mMVG.getViewGroup();
		int childCount = vg.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = vg.getChildAt(i);
			// Only ViewPhoto children are told to stop loading; all other children are left as
			// they are.
			if (v instanceof ViewPhoto) {
				((IViewImageLazy) v).stopLoading();
			}
		}
	}

	@Override
	public void TD_downAt(int x, int y) {
		super.TD_downAt(x, y);
		// With the flag cleared, the next tick returns without reposting, so auto-scroll halts on
		// touch.
		mIsScrolling = false;
	}

	@Override
	public void TD_onIdle() {
		super.TD_onIdle();
		// Restarts from the current scroll offset at minimum speed. Calling run directly makes the
		// first step use an elapsed time near zero.
		mLastTimeTick = AnimationUtils.currentAnimationTimeMillis();
		mSpeed = SPEED_MIN;
		mIsScrolling = true;
		mScrollPosX = getScrollX();
		mRunScroll.run();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Starts the loop only when an adapter is already set and the loop is not running. This
		// covers the background callback, which skips starting while the view is detached.
		if (getAdapter() != null && !mIsScrolling) {
			mLastTimeTick = AnimationUtils.currentAnimationTimeMillis();
			mIsScrolling = true;
			mHandler.postDelayed(mRunScroll, 500);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Both steps are needed: the flag stops a tick that is already running from reposting, and
		// removeCallbacks drops the queued one.
		mIsScrolling = false;
		mHandler.removeCallbacks(mRunScroll);
		super.onDetachedFromWindow();
	}

	public void setListener(ViewGalleryListener mListener) {
		this.mListener = mListener;
		
	}
};
