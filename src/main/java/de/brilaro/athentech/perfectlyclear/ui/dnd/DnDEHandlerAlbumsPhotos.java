/*
 * Builds the drag payload and drag preview for the item selected in the album and photo list. A
 * virtual directory item puts its whole image list into the transfer, and any other item is sent
 * as one image. The handler keeps one transferable and one preview view and reuses both across
 * drags. Each drag redraws the preview from the selected view into a square bitmap, and the
 * preview's state switches animate it between full and half size. canExport accepts every drop
 * target.
 */
package de.brilaro.athentech.perfectlyclear.ui.dnd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;

import de.brilaro.athentech.perfectlyclear.ui.views.ViewAlbumsPhotos;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;
import de.brilaro.lib.utils.thumbnails.vfs.VirtualImageFileProvider;
import de.brilaro.lib.view.dnd.DnDAbleView;
import de.brilaro.lib.view.dnd.DnDTransferableImage;
import de.brilaro.lib.view.dnd.DnDView;
import de.brilaro.lib.view.dnd.DragSource;
import de.brilaro.lib.view.dnd.DropTarget;
import de.brilaro.lib.view.dnd.ExportHandler;
import de.brilaro.lib.view.dnd.Transferable;

public class DnDEHandlerAlbumsPhotos extends ExportHandler {

	private DnDViewAlbumsPhotos mDnDViewAlbumsPhotos;

	/**
	 * Only this one instance is ever returned, so each createTransferable call overwrites what an
	 * earlier returned Transferable holds.
	 */
	private DnDTransferableImage mImgTrans = new DnDTransferableImage();

	private ViewAlbumsPhotos mViewAlbumsPhotos;

	/**
	 * Side of the square snapshot bitmap, set to the larger limit so that either an album or a
	 * photo fits; for example, limits of 200 and 150 give a 200x200 bitmap.
	 */
	private int mMaxThumbnailSize;


	public DnDEHandlerAlbumsPhotos(Context ctx, ViewAlbumsPhotos viewAlbumsPhotos) {
		super(ctx);
		mViewAlbumsPhotos = viewAlbumsPhotos;
		
		mMaxThumbnailSize = Math.max(mViewAlbumsPhotos.getQuadraticMaxThumbnailSizeOfAlbums(),
				mViewAlbumsPhotos.getQuadraticMaxThumbnailSizeOfPhotos());
	}

	@Override
	public Transferable createTransferable(DragSource c) {
		Transferable t = null;
		int pos = mViewAlbumsPhotos.getSelectedItemPosition();
		View selectedView = null;

		if (pos != AbsListView.INVALID_POSITION) {
			selectedView = mViewAlbumsPhotos.getSelectedView();
		} else {
			// With nothing selected this throws instead of returning null, so a drag may only
			// start while an item is selected.
			throw new RuntimeException("yeah no data to transfer, take more care!");
		}

		if (selectedView == null) {
			// A valid position with no view only logs, and the method returns null.
			Log.d(getClass(), "yeah no view to create thumbnail of, take more care!");
		} else {
			Object mediaStoreImageInfo = mViewAlbumsPhotos.getAdapter().getItem(pos);

			// A virtual directory stands for several images, so its full image list is handed to
			// the transferable.
			if (mediaStoreImageInfo instanceof VirtualImageFileProvider.VirtualDirectory) {
				VirtualImageFileProvider.VirtualDirectory directory = (VirtualImageFileProvider.VirtualDirectory) mediaStoreImageInfo;

				if (selectedView instanceof DnDAbleView) {

					// The preview is created on the first drag and reused after that; later drags
					// only redraw it from the new view.
					if (mDnDViewAlbumsPhotos == null)
						mDnDViewAlbumsPhotos = new DnDViewAlbumsPhotos(mContext, (DnDAbleView) selectedView);
					else
						mDnDViewAlbumsPhotos.setDnDAble((DnDAbleView) selectedView);
				}

				mImgTrans.set(directory.getImages(), mDnDViewAlbumsPhotos);
				t = mImgTrans;
			} else {
				// Any item that is not a directory is cast to a single image.
				MediaStoreImageInfo model = (MediaStoreImageInfo) mediaStoreImageInfo;

				if (selectedView instanceof DnDAbleView) {

					if (mDnDViewAlbumsPhotos == null)
						mDnDViewAlbumsPhotos = new DnDViewAlbumsPhotos(mContext, (DnDAbleView) selectedView);
					else
						mDnDViewAlbumsPhotos.setDnDAble((DnDAbleView) selectedView);
				}

				mImgTrans.set(model, mDnDViewAlbumsPhotos);
				t = mImgTrans;
			}
		}

		return t;
	}

	@Override
	public boolean canExport(DragSource draggedOut, DropTarget dropIn) {
		return true;
	}

	/**
	 * Drag preview that paints a cached snapshot of the dragged view and animates its scale on
	 * state changes; it reads the outer handler's bitmap size.
	 */
	private class DnDViewAlbumsPhotos extends DnDView {

		private Bitmap mCache;
		private int mWidth;
		private int mHeight;


		public DnDViewAlbumsPhotos(Context context, DnDAbleView dndAble) {
			super(context);

			setDnDAble(dndAble);
			// Starts in state 1, the state from which switchState can scale down to state 2.
			mState = 1;

			// Clears the will-not-draw flag so that onDraw is called and paints the snapshot.
			setWillNotDraw(false);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (mCache != null) {
				// Nothing is drawn in state 0, which switchState sets for requests of state 3 or
				// 4.
				if (mState != 0)
					canvas.drawBitmap(mCache, 0, 0, null);
			}
		}

		public void setDnDAble(DnDAbleView dndAble) {
			// The bitmap is allocated once at the maximum size and then only erased, so the drawn
			// content of a larger view is clipped at that size.
			if (mCache == null) {
				mCache = Bitmap.createBitmap(mMaxThumbnailSize, mMaxThumbnailSize, Bitmap.Config.ARGB_8888);

				if (mCache == null) {
					return;
				}
			}

			// delete everything
			mCache.eraseColor(0);

			// create canvas which draws on mCache
			Canvas mCacheCanvas = new Canvas(mCache);
			dndAble.drawDnD(mCacheCanvas);

			// request layout update
			int w = dndAble.getDnDWidth();
			int h = dndAble.getDnDHeight();

			// forceLayout runs only when the size changes, and onMeasure then reports this size
			// rather than the bitmap's size.
			if (mWidth != w || mHeight != h) {
				mWidth = w;
				mHeight = h;

				forceLayout();
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The measured size is the dragged view's DnD size, which may be smaller than the
			// square bitmap.
			if (mCache != null)
				setMeasuredDimension(mWidth, mHeight);
		}

		@Override
		public void switchState(int state, boolean immediately) {
			// An immediate switch sets the state with no animation and detaches any current
			// animation.
			if (immediately) {
				mState = state;
				setAnimation(null);
			} else {
				if (mState == 1 && state == 2) {
					// Going from 1 to 2 shrinks the view to half size around its top centre; for a
					// width of 120 the pivot is (60, 0). fillAfter keeps the half size once the
					// 500 ms have passed.
					ScaleAnimation anim = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, getWidth() / 2, 0);
					anim.setDuration(500);
					anim.setInterpolator(new OvershootInterpolator());
					anim.setFillAfter(true);
					startAnimation(anim);

					mState = state;
				} else if (mState == 2 && state == 1) {
					// Going from 2 to 1 runs the reverse, growing back to full size around the
					// same pivot.
					ScaleAnimation anim = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, getWidth() / 2, 0);
					anim.setDuration(500);
					anim.setInterpolator(new OvershootInterpolator());
					anim.setFillAfter(true);
					startAnimation(anim);

					mState = state;
				} else if (state == 3 || state == 4) {
					clearAnimation();
					setAnimation(null);
					mState = 0;
				}
			}
		}

		@Override
		public boolean isSwitchAnimationRunning() {
			Animation anim = getAnimation();
			// Reports true only while an animation is attached and has not ended.
			return anim != null && !anim.hasEnded();
		}
	}
}
