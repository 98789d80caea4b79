package de.brilaro.athentech.perfectlyclear.ui.views.simpleeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import de.brilaro.lib.utils.thumbnails.GenericImageLookup;
import de.brilaro.lib.utils.thumbnails.ThumbMetaInfo;
import de.brilaro.lib.view.animation.AlphaAnimation;
import de.brilaro.lib.widget.ViewHelper;
import de.brilaro.lib.widget.helper.TouchEventListener;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Displays a before/after image splitpane view.
 * Assign the images directly using {@link #getLeftImage()} and {@link #getRightImage()}.
 * The view will automatically call the invalidate step when using the related set...Image methods of the
 * ImagePaneISimpleThumbnail class.
 */
public class ViewSplitImage extends View {
    /**
     * This is a pane border in dip. The image inset itself comes from each pane's 12 dip mBorder.
     */
    public static final int BORDER_DIP = 6;

    private static final int MAX_DELTA_SPLITTER_FINGERX = 50;

    private static final long SPLITTER_ANIMATION_DURATION = 300L;

    private Paint mFilteredPaint;

    private Paint mSplitPaint0;
    private Paint mSplitPaint1;

    private OnSplitterChangedCallback mOnSplitterChangedCallback;

    private int mOldWidth;
    private int mOldHeight;

    private Transformation mSplitterTransformation;
    private AlphaAnimation mSplitterAnimation;

    private int mSplitPosition;
    private int mMaxSplitPosition;
    private int mMinSplitPosition;
    private boolean mDrawSplitter;

    private ImagePaneISimpleThumbnail mLeftImagePane;
    private ImagePaneISimpleThumbnail mRightImagePane;

    private int mImageLeftBorder;
    private int mImageRightBorder;
    private int mImageTopBorder;
    private int mImageBottomBorder;

    private float mSplitPositionPercent;

    private Paint mFramePaint;
    private int mFrameWidth;

    private RectF mFullImageRect = new RectF();

    private boolean mDrawRect = true;

    private ReentrantLock mBufferLock = new ReentrantLock();


    private TouchEventListener
            mTouchEventListener
            = new TouchEventListener() {

        @Override
        public void onUp(MotionEvent e) {
            if (mOnSplitterChangedCallback != null) {
                mOnSplitterChangedCallback.onSplitterChangeStop();
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returns false for touches outside the image, so the rest of the gesture is not
            // claimed.
            boolean tmp = false;
            if (isEventOnImage(e)) {
                // Converts the touch x into a centre-relative offset. The image's left edge maps
                // to mMinSplitPosition (-w/2) and its right edge maps to +w/2, the same range the
                // clamp below enforces.
                mSplitPosition = mMinSplitPosition + (int) (e
                        .getX() - mImageLeftBorder);
                if (mSplitPosition < mMinSplitPosition) {
                    mSplitPosition = mMinSplitPosition;
                } else if (mSplitPosition > mMaxSplitPosition) {
                    mSplitPosition = mMaxSplitPosition;
                }
                if (mOnSplitterChangedCallback != null) {
                    mOnSplitterChangedCallback
                            .onSplitterChangeStart();
                }
                ViewSplitImage.this.invalidate();
                tmp = true;
            }
            return tmp;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Unlike onDown, this has no on-image check, so a drag may leave the image. The clamp
            // keeps the offset within [min, max] anyway.
            mSplitPosition = mMinSplitPosition + (int) (e2
                    .getX() - mImageLeftBorder);
            if (mSplitPosition < mMinSplitPosition) {
                mSplitPosition = mMinSplitPosition;
            } else if (mSplitPosition > mMaxSplitPosition) {
                mSplitPosition = mMaxSplitPosition;
            }

            if (mOnSplitterChangedCallback != null) {
                mOnSplitterChangedCallback.onSplitterChanged(
                        mSplitPosition, mMinSplitPosition, mMaxSplitPosition);
            }

            ViewSplitImage.this.invalidate();

            return true;
        }

        private boolean isEventOnImage(MotionEvent e) {
            if (e.getX() < mImageLeftBorder) {
                return false;
            } else if (e.getX() > mImageRightBorder) {
                return false;
            } else if (e.getY() < mImageTopBorder) {
                return false;
            } else if (e.getY() > mImageBottomBorder) {
                return false;
            }

            return true;
        }
    };

    public ViewSplitImage(Context context) {
        super(context);
        mFilteredPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mDrawSplitter = true;
        mLeftImagePane = new ImagePaneISimpleThumbnail(this);
        mRightImagePane = new ImagePaneISimpleThumbnail(this);
        mSplitPaint0 = new Paint();
        mSplitPaint0.setColor(0xBB333333);
        mSplitPaint0.setStrokeWidth(ViewHelper.dipToSubPix(getContext(), 1));

        mSplitPaint1 = new Paint();
        mSplitPaint1.setColor(0x99777777);
        mSplitPaint1.setStrokeWidth(ViewHelper.dipToSubPix(getContext(), 1));

        // The start and end are both 0 until set. The animation carries the split offset and not
        // an alpha value.
        mSplitterAnimation = new AlphaAnimation(0, 0);
        mSplitterTransformation = new Transformation();
        mSplitterAnimation.setDuration(SPLITTER_ANIMATION_DURATION);

        mFrameWidth = ViewHelper.dipToPix(context, 2);
        mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFramePaint.setColor(0xFFAAA8A6);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(mFrameWidth);
    }

    /**
     * Toggle whether the splitter will be drawn onto the view. The view
     * will still be split into before/after although this setting will
     * be set to false.
     *
     * @param v Either visible or not.
     */
    public void setSplitterVisible(boolean v) {
        mDrawSplitter = v;
    }

    /**
     * Instantly set the splitter position to the corresponding relative/percent
     * value <code>percent</code>. The value has to be between 0.0f and 1.0f (0%-100%).
     *
     * @param percent Max is 100%, min 0%
     */
    public void setSplitterPosition(float percent) {
        int w = mImageRightBorder - mImageLeftBorder;
        // Maps percent to an offset from the view centre, not a pixel from the left edge. For
        // example, with w = 800 and percent 0.25, pos = 200 - 400 = -200, so the split sits 200 px
        // left of centre. A percent of 0.5 gives 0, which is the middle.
        int pos = (int) (w * percent - w / 2);
        mSplitPosition = pos;
        // The AlphaAnimation is used as a plain value interpolator, so its "alpha" carries the
        // split offset in pixels. Setting start and end to the same value keeps any later read of
        // the transformation from moving the splitter.
        mSplitterAnimation.set(pos, pos);
        // onDraw reads the split offset back through getAlpha() while the animation runs, so the
        // transformation has to hold the same offset as mSplitPosition.
        mSplitterTransformation.setAlpha(pos);
    }

    /**
     * Actually animate the split position to the percent value <code>percent</code>.
     * The value has to be between 0.0f and 1.0f (0%-100%)
     * @param percent Max is 100%, min 0%
     */
    public void animateSplitterTo(float percent) {
        int w = mImageRightBorder - mImageLeftBorder;
        int pos = (int) (w * percent - w / 2);
        // The animation starts at the current offset, which gives a smooth move. onDraw advances
        // it and calls invalidate until it has ended.
        mSplitterAnimation.set(mSplitPosition, pos);
        mSplitterAnimation.start();
        invalidate();
    }

    /**
     * Returns the image pane for the left/before image side. Assign
     * the image using the related methods provided by the ImagePane
     * class and it will be drawn accordingly.
     *
     * @return The ImagePane itself for further configuration.
     */
    public ImagePaneISimpleThumbnail getLeftImage() {
        return mLeftImagePane;
    }

    /**
     * Returns the image pane for the right/after image side. Assign
     * the image using the related methods provided by the ImagePane
     * class and it will be drawn accordingly.
     *
     * @return The ImagePane itself for further configuration.
     */
    public ImagePaneISimpleThumbnail getRightImage() {
        return mRightImagePane;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return mTouchEventListener.onTouch(this, event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(final boolean changed, final int left,
                            final int top, final int right, final int bottom) {
        boolean init = false;
        final int height = bottom - top;
        final int width = right - left;
        // Only a real size change triggers a re-layout. Otherwise the split position would be
        // recomputed on every layout pass.
        if (mOldWidth != width || mOldHeight != height) {
            init = true;
        }

        // mRealWidth stays 0 until recalculateScale has seen a loaded image, so the range is not
        // yet meaningful before that.
        if (mLeftImagePane != null && mLeftImagePane.mRealWidth != 0) {
            // Stores the split as a fraction of the full range, so it can be restored after the
            // size changes. Because the offset is centre-relative, the value runs from -0.5 to
            // 0.5. A zero range (min == max) would divide by zero and give NaN or infinity.
            mSplitPositionPercent = (float) mSplitPosition
                    / (float) (mMaxSplitPosition - mMinSplitPosition);
        }

        mOldWidth = width;
        mOldHeight = height;

        // re-layout the split pane only when the view size changed
        if (init) {
            requestSplitpaneLayout();
        }
    }

    /**
     * Resets the image drawing parameters to be drawn well-formatted
     * on this view. It is automatically called after assigning a new
     * bitmap to the ImagePane, hence it normally must not be called
     * manually.
     */
    public void requestSplitpaneLayout() {
        if (mLeftImagePane != null) {
            mLeftImagePane.recalculateScale(getWidth(), getHeight());
            // The left border comes only from the left pane and the right border only from the
            // right pane. The two images are assumed to scale to the same size.
            mImageLeftBorder = (int) ((getWidth() / 2) - (mLeftImagePane.mScaledWidth / 2f));
            mImageTopBorder = (int) ((getHeight() / 2) - (mLeftImagePane.mScaledHeight / 2f));
            mImageBottomBorder = (int) ((getHeight() / 2) + (mLeftImagePane.mScaledHeight / 2f));
        }
        if (mRightImagePane != null) {
            mRightImagePane.recalculateScale(getWidth(), getHeight());
            mImageRightBorder = (int) ((getWidth() / 2) + (mRightImagePane.mScaledWidth / 2f));
        }

        int w = mImageRightBorder - mImageLeftBorder;
        // The split range is symmetric around the view centre. For example, a 600 px wide image
        // gives the range -300 to 300.
        mMaxSplitPosition = (int) (w / 2);
        mMinSplitPosition = (int) -(w / 2);

        if (mLeftImagePane != null) {
            float left = getWidth() / 2 - ((mLeftImagePane.mScaledWidth) / 2f);
            float top = getHeight() / 2 - ((mLeftImagePane.mScaledHeight) / 2f);
            mFullImageRect.set(left, top, left + mLeftImagePane.mScaledWidth,
                    top + mLeftImagePane.mScaledHeight);
            // Restores the stored fraction against the new range. For example, -0.25 * 600 = -150.
            mSplitPosition = (int) (mSplitPositionPercent * (mMaxSplitPosition - mMinSplitPosition));
        }
        invalidate();
    }

    private void drawSplitter(Canvas canvas) {
        float y0 = getHeight() / 2 - (mLeftImagePane.mScaledHeight / 2f);
        float y1 = getHeight() / 2
                + (mLeftImagePane.mScaledHeight / 2f);
        // mSplitPosition is relative to the view centre, which is why it is added to half the
        // width.
        float xPos = getWidth() / 2 + mSplitPosition;
        // A darker centre line with lighter lines on each side, so the splitter shows up on both
        // light and dark images.
        canvas.drawLine(xPos - 1, y0, xPos - 1, y1, mSplitPaint1);
        canvas.drawLine(xPos, y0, xPos, y1, mSplitPaint0);
        canvas.drawLine(xPos + 1, y0, xPos + 1, y1, mSplitPaint1);
    }

    private void drawRect(Canvas canvas) {
        canvas.drawRoundRect(mFullImageRect, mFrameWidth, mFrameWidth, mFramePaint);
    }

    public RectF getInnerImageRect() {
        return mFullImageRect;
    }

    /**
     *
     * @return Returns a reentrant lock for rendering process.
     */
    public ReentrantLock getBitmapLock() {
        return mBufferLock;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The lock lets other threads swap or recycle the bitmaps between frames without one being
        // freed in the middle of a draw. getBitmapLock exposes this same lock.
        mBufferLock.lock();
        try {
            // Nothing is drawn, not even the frame or splitter, until both sides have a bitmap.
            if (mLeftImagePane.mBmap != null && mRightImagePane.mBmap != null) {
                if (!mSplitterAnimation.hasEnded()) {
                    mSplitterAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mSplitterTransformation);

                    // The interpolated alpha is the split offset in pixels. It is cast to int
                    // because clipping and the splitter lines use whole pixels.
                    mSplitPosition = (int) mSplitterTransformation.getAlpha();
                    // Asks for another frame so the animation keeps going. The loop stops once
                    // hasEnded() returns true.
                    invalidate();
                }

                canvas.save(Canvas.CLIP_SAVE_FLAG);
                // The left image shows only up to the split line. The right image is clipped to
                // the rest, so the two halves meet at getWidth()/2 + mSplitPosition.
                canvas.clipRect(0, 0, getWidth() / 2 + mSplitPosition, getHeight());
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                // The image is scaled about the view centre and then translated so its own centre
                // lands there. The bitmap is drawn centred at mScaleToFit.
                canvas.scale(mLeftImagePane.mScaleToFit, mLeftImagePane.mScaleToFit, getWidth() / 2, getHeight() / 2);
                canvas.translate(getWidth() / 2 - mLeftImagePane.mRealWidth / 2, getHeight() / 2 - mLeftImagePane.mRealHeight / 2);
                canvas.drawBitmap(mLeftImagePane.mBmap, 0, 0, mFilteredPaint);
                // There are two restores because there were two saves: the matrix save first, then
                // the clip save.
                canvas.restore();
                canvas.restore();

                canvas.save(Canvas.CLIP_SAVE_FLAG);
                canvas.clipRect(getWidth() / 2 + mSplitPosition, 0, getWidth(), getHeight());
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.scale(mRightImagePane.mScaleToFit, mRightImagePane.mScaleToFit, getWidth() / 2, getHeight() / 2);
                canvas.translate(getWidth() / 2 - mRightImagePane.mRealWidth / 2, getHeight() / 2 - mRightImagePane.mRealHeight / 2);
                canvas.drawBitmap(mRightImagePane.mBmap, 0, 0, mFilteredPaint);
                canvas.restore();
                canvas.restore();

                if (mDrawRect) {
                    drawRect(canvas);
                }

                if (mDrawSplitter) {
                    drawSplitter(canvas);
                }
            }
        } finally {
            mBufferLock.unlock();
        }
    }

    public static interface OnSplitterChangedCallback {
        public void onSplitterChanged(int splitPosition, int minSplitPos, int maxSplitPos);

        /**
         * Called after a user interaction, moving or selecting the
         * splitter.
         */
        public void onSplitterChangeStop();

        /**
         * Called before a user interaction, moving or selecting the
         * splitter.
         */
        public void onSplitterChangeStart();
    }

    public void setOnSplitterChangedCallback(OnSplitterChangedCallback c) {
        mOnSplitterChangedCallback = c;
    }

    public void destroy() {
        mLeftImagePane.destroy();
        mRightImagePane.destroy();
    }


    /**
     * Helper class containing the ImageThumbnail as Bitmap,
     * while also containing some scaling/matrix positioning
     * variables to help the render code snippet of the related
     * view to be readable.
     */
    public static class ImagePaneISimpleThumbnail {

        private ThumbMetaInfo mThumbMetaInfo;

        private ViewSplitImage mParent;

        private float mScaleToFit;

        private float mScaledHeight;
        private float mScaledWidth;

        public Bitmap mBmap;

        private int mRealHeight;
        private int mRealWidth;

        private final int mBorder;

        private boolean mLoadingFinished;
        private GenericImageLookup mImageLookup;

        public ImagePaneISimpleThumbnail(ViewSplitImage parent) {
            mParent = parent;
            mThumbMetaInfo = new ThumbMetaInfo();

            mBorder = ViewHelper.dipToPix(parent.getContext(), 12);
        }

        public Bitmap getBitmap() {
            return mBmap == null ? null : mBmap;
        }

        public ThumbMetaInfo getMetaInfo() {
            return mThumbMetaInfo;
        }

        /**
         * Use this method to give the ImagePane the current bitmap
         * to be drawn with the sub-view. The view will be automatically
         * considered for a redraw, if the bitmap is not null.
         * @param bmp Bitmap which is to be drawn onto the surface.
         *            If null, the layout is not updated.
         */
        public void setBitmap(Bitmap bmp) {
            mBmap = bmp;
            // With a null bitmap, the metadata and layout keep their old values. onDraw then skips
            // drawing because mBmap is null.
            if (bmp != null) {
                mThumbMetaInfo.realHeight = bmp.getHeight();
                mThumbMetaInfo.realWidth = bmp.getWidth();
                mLoadingFinished = true;
                // This triggers a re-layout of both panes, so the borders and the split range pick
                // up the new size.
                mParent.requestSplitpaneLayout();
            }

        }

        public GenericImageLookup getImageLookup() {
            return mImageLookup;
        }

        public void setDefaultHeight() {
            mLoadingFinished = false;
        }

        private float truncFloat(float f) {
            // Truncates toward zero rather than rounding. For example, 1.239 becomes 1.23.
            return (int) (f * 100) / 100f;
        }

        public void recalculateScale(int width, int height) {
            if (mThumbMetaInfo != null) {
                float wRatio;
                float hRatio;

                // mBorder is subtracted so the scaled image keeps some margin. If realWidth or
                // realHeight is 0, because no bitmap has been set yet, the ratio is infinite or
                // NaN.
                wRatio = (width - mBorder) / (float) mThumbMetaInfo.realWidth;
                hRatio = (height - mBorder) / (float) mThumbMetaInfo.realHeight;

                // Takes the smaller ratio so the whole image fits inside the view, which means
                // letterboxing rather than cropping.
                if (wRatio < hRatio) {
                    mScaleToFit = wRatio;
                } else {
                    mScaleToFit = hRatio;
                }

                // Truncates to two decimals. For example, 0.4567 becomes 0.45, so the scaled size
                // can only shrink slightly and never overflow the fit.
                mScaleToFit = truncFloat(mScaleToFit);

                mScaledWidth = mScaleToFit * mThumbMetaInfo.realWidth;
                mScaledHeight = mScaleToFit * mThumbMetaInfo.realHeight;

                mRealWidth = mThumbMetaInfo.realWidth;
                mRealHeight = mThumbMetaInfo.realHeight;
            }
        }

        public void destroy() {
            // The recycled bitmap must not be drawn afterwards. Setting mBmap to null makes onDraw
            // skip it. Callers swapping bitmaps should hold getBitmapLock around this.
            if (mBmap != null) {
                mBmap.recycle();
            }

            mBmap = null;
        }
    }
}
