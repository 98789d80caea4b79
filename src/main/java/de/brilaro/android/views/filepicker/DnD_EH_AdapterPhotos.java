/*
 * Starts drags out of a scroll list. When a drag begins, it takes the pressed view, or else the
 * last pressed one, and renders it into a reusable drag view. It then looks up the adapter item at
 * the view's id and fills one shared transferable with either that object or its sorted children.
 * The inner DnDViewScrollList draws the cached snapshot, sizes itself to it, and after a
 * successful drop shrinks away and then stops drawing. The transferable and the drag view are both
 * reused across drags.
 */
package de.brilaro.android.views.filepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.android.core.ui.dnd.DnDView;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.core.log.Log;
import de.brilaro.vfs.VirtualDataObject;

import java.util.ArrayList;
import java.util.Collections;

public class DnD_EH_AdapterPhotos extends ExportHandler{
	
	private DnDViewScrollList mDnDViewScrollList;
	/**
	 * One transferable serves every drag; each createTransferable call overwrites its content.
	 */
	private DnDTransferableImage mImgTrans = new DnDTransferableImage();
	private MVW_BasicScrollList mScrollList;

	public DnD_EH_AdapterPhotos(Context context, MVW_BasicScrollList scrollList) {
		super(context);
		mScrollList = scrollList;
	}

	/**
	 * With neither a pressed nor a last pressed view, no drag data is made. The snapshot view is
	 * created on the first drag and only re-rendered on later ones.
	 */
	@Override
	public Transferable createTransferable(DragSource ds) {
		View pressedView = mScrollList.getPressedView();
		if (pressedView == null) {
			pressedView = mScrollList.getLastPressedView();
		}
		if (pressedView == null) {
			Log.d(getClass(), "yeah no view to create thumbnail of, take more care!");
			return null;
		}
		// The pressed view's id serves as the adapter position for getItem.
		int idx = pressedView.getId();
		if (pressedView instanceof DnDAbleView) {
			if (mDnDViewScrollList == null) {
				mDnDViewScrollList = new DnDViewScrollList(mContext, (DnDAbleView) pressedView);
			} else {
				mDnDViewScrollList.setDnDAble((DnDAbleView) pressedView);
			}
		}
		Object o = mScrollList.getAdapter().getItem(idx);
		if (o instanceof VirtualDataObject) {
			VirtualDataObject object = (VirtualDataObject) o;
			// Containers hand over a sorted copy of their children.
			if (object.isContainer()) {
				// Sorting a copy leaves the container's own child list in its original order.
				ArrayList<VirtualDataObject> sortedList = new ArrayList<VirtualDataObject>(object.getChildren());
				Collections.sort(sortedList, new AdapterFiles.DefaultPhotoFilesComparator(true));
				mImgTrans.set(sortedList, mDnDViewScrollList);
			} else {
				mImgTrans.set(object, mDnDViewScrollList);
			}
		}
		return mImgTrans;
	}

	@Override
	public boolean canExport(DragSource ds, DropTarget dt) {
		return true;
	}

	private class DnDViewScrollList extends DnDView {

		/**
		 * The snapshot buffer only grows: it is reallocated when a new view is larger on either
		 * side and is reused otherwise. mWidth and mHeight hold the current snapshot size, which
		 * can be smaller than the buffer.
		 */
		private Bitmap mCache;
		private int mWidth;
		private int mHeight;

		public DnDViewScrollList(Context context, DnDAbleView lockView) {
			super(context);
			setDnDAble(lockView);
			// Starts in STATE_OVER_SOURCE, so onDraw paints the snapshot.
			mState = STATE_OVER_SOURCE;
			setWillNotDraw(false);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// STATE_NONE: nothing to show anymore
			if (mCache == null || mState == STATE_NONE) {
				return;
			}
			canvas.drawBitmap(mCache, 0, 0, null);
		}

		/**
		 * For a 200x150 cache and a 120x180 view, the new cache is 200x180. Erasing to transparent
		 * before drawing keeps pixels of an earlier, larger snapshot from showing. forceLayout
		 * runs only when the size changed, so that onMeasure reports the new size on the next
		 * layout.
		 */
		public void setDnDAble(DnDAbleView view) {
			if (mCache == null) {
				mCache = Bitmap.createBitmap(view.getDnDWidth(), view.getDnDHeight(), Bitmap.Config.ARGB_8888);
				if (mCache == null) {
					return;
				}
			} else if (mCache.getWidth() < view.getDnDWidth() || mCache.getHeight() < view.getDnDHeight()) {
				mCache = Bitmap.createBitmap(Math.max(mCache.getWidth(), view.getDnDWidth()), Math.max(mCache.getHeight(), view.getDnDHeight()), Bitmap.Config.ARGB_8888);
				if (mCache == null) {
					return;
				}
			}
			mCache.eraseColor(Color.TRANSPARENT);
			view.drawDnD(new Canvas(mCache));

			int newWidth = view.getDnDWidth();
			int newHeight = view.getDnDHeight();
			if (mWidth != newWidth || mHeight != newHeight) {
				mWidth = newWidth;
				mHeight = newHeight;
				forceLayout();
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			if (mCache == null) {
				return;
			}
			setMeasuredDimension(mWidth, mHeight);
		}

		/**
		 * Switches to another state
		 * 
		 * @param newstate
		 * @param immediate
		 *            If the state should be set without any Animation
		 */
		@Override
		public void switchState(int newstate, boolean immediate) {

			// Repeated requests for the current state do nothing, so a running shrink is not
			// restarted.
			if (mState == newstate) {
				return;
			}

			// An immediate switch clears any set animation and skips the shrink.
			if (immediate) {
				mState = newstate;
				setAnimation(null);
				return;
			}

			// STATE_END_SUCCESSFUL: shrink away after a successful drop
			if (newstate == STATE_END_SUCCESSFUL) {
				// Scales from full size to zero around the view's centre over 250 ms.
				ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, this.getWidth() / 2, this.getHeight() / 2);
				scaleAnimation.setDuration(250);
				scaleAnimation.setFillEnabled(true);
				scaleAnimation.setInterpolator(new DecelerateInterpolator());
				scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					// After the shrink ends, STATE_NONE hides the bitmap in onDraw.
					public void onAnimationEnd(Animation animation) {
						mState = STATE_NONE;
						invalidate();
					}
				});
				this.startAnimation(scaleAnimation);
			}
			// Set right away, before the animation ends, so a repeated call with
			// STATE_END_SUCCESSFUL returns early.
			mState = newstate;

		}
	}

}
