/*
 * Builds the drag payload for the pressed image in the image bar, with a half-transparent snapshot
 * as its preview. The transferable and the preview view are made once and reused for every drag.
 * The preview draws only in states other than 0 and 1. A request for state 3 shrinks it to nothing
 * about its centre, and the view then settles in state 0.
 */
package de.brilaro.athentech.perfectlyclear.ui.dnd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import de.brilaro.athentech.perfectlyclear.ui.views.ViewImageBar;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;
import de.brilaro.lib.view.dnd.DnDAbleView;
import de.brilaro.lib.view.dnd.DnDTransferableImage;
import de.brilaro.lib.view.dnd.DnDView;
import de.brilaro.lib.view.dnd.DragSource;
import de.brilaro.lib.view.dnd.DropTarget;
import de.brilaro.lib.view.dnd.ExportHandler;
import de.brilaro.lib.view.dnd.Transferable;

public class DnDEHandlerImageContainer extends ExportHandler {

	private DnDViewImageContainer mDnDViewImageContainer;

	private DnDTransferableImage mImgTrans = new DnDTransferableImage();

	private ViewImageBar mImageContainer;

	/**
	 * Side of the square snapshot bitmap, taken from the bar's thumbnail limit.
	 */
	private int mMaxThumbnailSize;


	public DnDEHandlerImageContainer(Context ctx, ViewImageBar imageContainer) {
		super(ctx);
		mImageContainer = imageContainer;
		
		mMaxThumbnailSize = mImageContainer.getQuadraticMaxThumbnailSize();
	}

	@Override
	public Transferable createTransferable(DragSource c) {
		Transferable t = null;
		int pos = mImageContainer.getPressedViewPosition();
		View pressedView = mImageContainer.getPressedView();

		// Both a pressed position and a pressed view are needed; without either the method logs
		// and returns null.
		if ((pos >= 0) && (pressedView != null)) {

			Object mediaStoreImageInfo = mImageContainer.getAdapter().getItem(pos);
			// Every item of this adapter is treated as a single image, and there is no directory
			// case.
			MediaStoreImageInfo model = (MediaStoreImageInfo) mediaStoreImageInfo;

			if (pressedView instanceof DnDAbleView) {

				// The preview is created on the first drag and then redrawn from each newly
				// pressed view.
				if (mDnDViewImageContainer == null)
					mDnDViewImageContainer = new DnDViewImageContainer(mContext, (DnDAbleView) pressedView);
				else
					mDnDViewImageContainer.setDnDAble((DnDAbleView) pressedView);
			}

			mImgTrans.set(model, mDnDViewImageContainer);
			t = mImgTrans;
		} else {
			Log.d(getClass(),
					"Something went wrong ... A transferable for Image Container Export Handler could not have been created");
		}

		return t;
	}

	@Override
	public boolean canExport(DragSource draggedOut, DropTarget dropIn) {
		return true;
	}

	private class DnDViewImageContainer extends DnDView {

		private Bitmap mCache;
		private int mWidth;
		private int mHeight;
		private Paint mPaint;


		public DnDViewImageContainer(Context context, DnDAbleView dndAble) {
			super(context);
			mState = 1;
			mPaint = new Paint();
			// An alpha of 128 out of 255 draws the snapshot at roughly half opacity.
			mPaint.setAlpha(128);
			setDnDAble(dndAble);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (mCache != null) {
				// The snapshot stays hidden in states 0 and 1, so it appears only after a switch
				// to another state.
				if (mState != 0 && mState != 1)
					canvas.drawBitmap(mCache, 0, 0, mPaint);
			}
		}

		@Override
		public void switchState(int state, boolean immediately) {
			// An immediate switch also cancels any running shrink, so the listener that sets 0 is
			// not relied on.
			if (immediately) {
				mState = state;
				clearAnimation();
				setAnimation(null);
			} else {
				if (state == 3) {

					// Shrinks from full size to zero about the centre over 300 ms; for a 100x80
					// view the pivot is (50, 40). There is no fillAfter, and the end listener sets
					// state 0 so that nothing is drawn afterwards.
					ScaleAnimation anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, getWidth() / 2, getHeight() / 2);
					anim.setDuration(300);
					anim.setInterpolator(new AccelerateInterpolator());
					anim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mState = 0;
						}
					});

					startAnimation(anim);

					// State 3 holds while the animation runs so that the bitmap keeps drawing
					// until the listener replaces it with 0.
					mState = state;
				} else if (state == 4) {
					// State 4 hides the preview at once with no animation.
					clearAnimation();
					setAnimation(null);
					mState = 0;
				} else {
					mState = state;
				}

				// Redraws because whether the bitmap shows depends on mState.
				invalidate();
			}
		}

		@Override
		public boolean isSwitchAnimationRunning() {
			// Always reports no running animation, even during the state-3 shrink.
			return false;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			if (mCache != null)
				setMeasuredDimension(mWidth, mHeight);
		}

		public void setDnDAble(DnDAbleView dndAble) {
			if (mCache == null) {
				// Allocated once at the maximum size and then reused; content drawn beyond that
				// square is clipped.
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

			// Relayout is forced only when the snapshot size differs from the previous one.
			if (mWidth != w || mHeight != h) {
				mWidth = w;
				mHeight = h;

				forceLayout();
			}
		}
	}
}
