/*
 * Draws a horizontal strip of before/after preview images that slides across a center splitter
 * line, so each image shows its original version left of the line and its processed version right
 * of it. Callers enqueue one preview per image, and each enqueue starts an animation toward a new
 * scroll offset. The animation's duration comes from real processing times reported through
 * realImageProcessStart and realImageProcessEnd. The animated value is held in the alpha of a
 * Transformation and is read as a pixel offset when onDraw lays out the previews.
 * realImageProcessFinished slides the strip out of view and then notifies the callback, and
 * destroy recycles the bitmaps.
 */
package de.brilaro.athentech.perfectlyclear.ui.views.encoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import de.brilaro.android.core.ui.animation.AnimationAlpha;
import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.core.log.Log;
import de.brilaro.lib.widget.ViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * this object measures the speed of image processes to display the simulated image processings equal to the
 * real image processing time.
 * 
 */
public class BatchSlidingPreviewRow extends View {
    public static interface SlidingRowCallback {
        /**
         * called when the animation row finished displaying the last animated image. 
         */
        void onSlidingFinished();
    }

    /**
     * Colors and drawable for the row; this view reads only the border color.
     */
    public static class ConfigViewBatchEncoder {
        public int colorPreviewFrameBorder = 0xff989898;
        public int drawableResBackground = R.drawable.athentech_albumsphotos_background;
    }

    /**
     * preview images (for each image a simulated image)
     */
    private ArrayList<PreviewImage> mPreviews = new ArrayList<PreviewImage>();
    /**
     * all images that are going to be processed. this must provide the same amount of images as the real image process receives.
     */
    private List<?> mAllImages;
    /**
     * the simulated speed equals the real image processing time of an image in ms without processing overhead.
     */
    private long mMeasuredSpeedPerImage = BASE_IMG_PROCESS_DURATION;
    /**
     * default duration to simulate one image processing
     */
    private static final long BASE_IMG_PROCESS_DURATION = 2000;
    /**
     * the current active image
     */
    private int mCurrentIndex;
    /**
     * temporary start time to determine the processing duration per image
     */
    private long mTmpStart;
    /**
     * Padding of 4 dp placed on every side of each preview inside its box.
     */
    private int mBorder;
    /**
     * Its alpha value is used as the current scroll offset in pixels, not as an opacity.
     */
    private Transformation mTransformation = new Transformation();
    /**
     * Its alpha value holds the 0 to 255 opacity of the newest preview during its fade-in.
     */
    private Transformation mTransformationAlpha = new Transformation();
    private AnimationAlpha mTranslateAnimation = new AnimationAlpha(0, 0);
    private AnimationAlpha mTranslateAnimationAlpha = new AnimationAlpha(0, 1);
    private Paint mSplitPaint0;
    private Paint mSplitPaint1;
    private Paint mBorderPaint;
    private ConfigViewBatchEncoder mConfig;
    private boolean mFirstMeasure;
    private SlidingRowCallback mSlidingRowCallback;

    public BatchSlidingPreviewRow(Context context, ConfigViewBatchEncoder config) {
        super(context);
        mBorder = ViewHelper.dipToPix(context, 4);

        mSplitPaint0 = new Paint();
        mSplitPaint0.setColor(0xbb333333);
        mSplitPaint1 = new Paint();
        mSplitPaint1.setColor(0x99777777);
        mSplitPaint0.setStyle(Paint.Style.STROKE);
        mSplitPaint0.setStrokeWidth(ViewHelper.dipToPix(context, 1));
        mSplitPaint1.setStyle(Paint.Style.STROKE);
        mSplitPaint1.setStrokeWidth(ViewHelper.dipToPix(context, 1));

        mBorderPaint = new Paint();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(config.colorPreviewFrameBorder);
        mBorderPaint.setStrokeWidth(ViewHelper.dipToPix(context, 2));
    }

    public int getBorder() {
        return mBorder;
    }

    /**
     * for every image that will be processed, an entry must exist in this list.
     */
    public void setAllProcessingImages(List<?> allImages) {
        mAllImages = allImages;
    }

    public void enqueueNextPreview(Bitmap before, Bitmap after) {
        mPreviews.add(new PreviewImage(before, after));
        mCurrentIndex = mPreviews.size() - 1;
        // Starting from the current animated offset rather than the last target keeps the row
        // moving smoothly when a new preview arrives mid-slide.
        mTranslateAnimation.set(mTransformation.getAlpha(), getTotalOffset());
        // The new preview fades in from transparent to opaque in half the time the slide takes.
        mTranslateAnimationAlpha.set(0, 255);
        mTranslateAnimation.setDuration(mMeasuredSpeedPerImage);
        mTranslateAnimationAlpha.setDuration(mMeasuredSpeedPerImage / 2);
        mTranslateAnimationAlpha.start();
        mTranslateAnimation.start();

        invalidate();
    }

    /**
     * called when a new image is going to be displayed in the sliding row by the simulated image processing.
     * 
     * @param guid
     *            the id of the current processed  image
     * @param before
     *            the before image
     * @param after
     *            the after image
     * @param width
     *            the image before width
     * @param height
     *            the image before height
     */
    public void enqueueNextPreview(String guid, PreviewLookup before, PreviewLookup after, int width,
            int height) {

        // Unlike the bitmap overload, this one does not fade the new preview in.
        mPreviews.add(new PreviewImage(before, after, width, height));
        mCurrentIndex = mPreviews.size() - 1;
        mTranslateAnimation.set(mTransformation.getAlpha(), getTotalOffset());
        mTranslateAnimation.setDuration(mMeasuredSpeedPerImage);
        mTranslateAnimation.start();
        invalidate();
    }

    /**
     * Computes the scroll offset at which the newest preview's right edge touches the splitter:
     * the sum of all box widths plus half the view width minus the newest box width. With a view
     * width of 1000 and two 208-pixel boxes this is 208 + 208 + 500 - 208 = 708.
     */
    private int getTotalOffset() {
        int offset = 0;
        int size = mPreviews.size();
        for (int i = 0; i < size; ++i) {
            PreviewImage p = mPreviews.get(i);
            offset += p.boxWidth;
            if (i == mPreviews.size() - 1) {
                offset += getWidth() / 2 - p.boxWidth;
            }
        }
        return offset;
    }

    /**
     * Lays previews out leftward from the current offset, so the first preview is rightmost and
     * each later one sits directly to its left. With an offset of 708 and two 208-pixel boxes, the
     * first lands at x = 500, just right of the splitter, and the second at x = 292, ending at the
     * splitter.
     */
    private void calcOffsets() {
        int wholeScreenWidth = (int) mTransformation.getAlpha();
        int offset = wholeScreenWidth;
        int size = mPreviews.size();
        for (int i = 0; i < size; ++i) {
            PreviewImage p = mPreviews.get(i);
            offset -= p.boxWidth;
            p.x = offset;
        }
    }

    public void setSlidingRowCallback(SlidingRowCallback r) {
        mSlidingRowCallback = r;
    }

    /**
     * called when the real image processing has finished. Slides the remaining previews out and notifies the
     * callback afterwards.
     */
    public void realImageProcessFinished() {
        // With nothing shown there is nothing to slide out, so the callback is only delayed.
        if (mPreviews.size() < 1) {
            postDelayed(new Runnable() {

                public void run() {
                    if (mSlidingRowCallback != null) {
                        mSlidingRowCallback.onSlidingFinished();
                    }
                }
            }, 200);
            return;
        }
        mTranslateAnimation.cancel();
        mTranslateAnimationAlpha.cancel();

        // Moves the newest preview to x = 1.5 times the view width minus twice its box width; with
        // width 1000 and box 208 that is 1084, beyond the right edge, and every older preview lies
        // further right.
        mTranslateAnimation.set(mTransformation.getAlpha(),
                (float) getTotalOffset() + (float) getWidth() - mPreviews.get(mPreviews.size() - 1).boxWidth);
        // The exit slide uses the fixed default duration rather than the measured speed.
        mTranslateAnimation.setDuration(BASE_IMG_PROCESS_DURATION);
        mTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {

            }

            // Waits a further 200 ms after the slide ends before notifying.
            public void onAnimationEnd(Animation animation) {
                postDelayed(new Runnable() {
                    public void run() {
                        if (mSlidingRowCallback != null) {
                            mSlidingRowCallback.onSlidingFinished();
                        }
                    }
                }, 200);
            }
        });
        mTranslateAnimation.start();
        invalidate();
    }

    public void realImageProcessStart(String guid) {
        mTmpStart = System.currentTimeMillis();
    }

    public void destroy() {
        // Does nothing unless setAllProcessingImages was given a list, which also makes a second
        // call a no-op.
        if (mAllImages == null)
            return;
        mAllImages = null;
        for (PreviewImage p : mPreviews) {
            p.unloadBitmapData();
        }
        mPreviews.clear();
        mSlidingRowCallback = null;
        Log.d(getClass(), "destroyed the batch sliding row");
    }

    public void realImageProcessEnd(String guid) {
        // Averages the new duration with the previous estimate, then adds 500 ms. With an estimate
        // of 2000 and a measured 1000 ms, the result is (2000 + 1000) / 2 + 500 = 2000. The 500 is
        // carried into the next average as well.
        long dur = System.currentTimeMillis() - mTmpStart;
        mMeasuredSpeedPerImage += dur;
        mMeasuredSpeedPerImage /= 2;
        if (mFirstMeasure) {
            mFirstMeasure = false;
            mMeasuredSpeedPerImage = dur;
        }
        // add a fixed overhead per image
        mMeasuredSpeedPerImage += 500;
    }

    /**
     * Three one-pixel lines centered on the middle of the view: a darker one flanked by two
     * lighter ones.
     */
    private void drawSplitter(Canvas c) {
        float height = getHeight();
        float x = getWidth() / 2;
        c.drawLine(x - 1, 0, x - 1, height, mSplitPaint1);
        c.drawLine(x, 0, x, height, mSplitPaint0);
        c.drawLine(x + 1, 0, x + 1, height, mSplitPaint1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCurrentIndex == -1)
            return;

        // While an animation runs, each frame samples it at the current time and requests another
        // draw, which drives the animation frame by frame.
        if (!mTranslateAnimation.hasEnded()) {
            mTranslateAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
            invalidate();
        }
        int alpha = 255;
        if (!mTranslateAnimationAlpha.hasEnded()) {
            mTranslateAnimationAlpha.getTransformation(AnimationUtils.currentAnimationTimeMillis(),
                    mTransformationAlpha);
            invalidate();
            alpha = (int) mTransformationAlpha.getAlpha();
        }
        // Offsets are recomputed every frame from the freshly sampled value before any preview is
        // drawn.
        calcOffsets();
        int size = mPreviews.size();
        for (int i = 0; i < size; ++i) {
            PreviewImage p = mPreviews.get(i);
            if (i == mPreviews.size() - 1) {
                // Only the newest preview takes the fade alpha; older ones keep theirs.
                p.alpha = alpha;
            }
            p.draw(canvas);
        }
        drawSplitter(canvas);
    }

    /**
     * Holds one before/after pair and its layout: a square box sized by the larger image side plus
     * the border on both sides, with the image centered inside and the box's x set from outside on
     * each frame.
     */
    private class PreviewImage {
        public int width;
        public int height;
        public Bitmap bBefore;
        public Bitmap bAfter;
        public int boxWidth;
        public int boxHeight;
        public int x;
        public int y;
        public boolean isLoaded;
        public int bOffsetY;
        public int bOffsetX;
        public int alpha = 255;
        public PreviewLookup before;
        public PreviewLookup after;

        public PreviewImage(Bitmap before, Bitmap after) {
            if (before == null) {
                throw new IllegalArgumentException("before is null");
            }
            if (after == null) {
                throw new IllegalArgumentException("after is null");
            }
            bBefore = before;
            bAfter = after;
            width = bBefore.getWidth();
            height = bBefore.getHeight();
            int l = width > height ? width : height;

            // For a 200 x 150 image and a 4-pixel border the box is 208 x 208, with the image
            // offset by 4 horizontally and 29 vertically.
            boxHeight = mBorder + l + mBorder;
            boxWidth = l + mBorder + mBorder;
            y = 0;
            bOffsetY = boxHeight / 2 - height / 2;
            bOffsetX = boxWidth / 2 - width / 2;

        }

        /**
         * Builds the same layout from given dimensions; no bitmaps are set here, and draw skips a
         * preview while either bitmap is null.
         */
        public PreviewImage(PreviewLookup before, PreviewLookup after, int width, int height) {
            this.before = before;
            this.after = after;
            this.width = width;
            this.height = height;
            int l = this.width > this.height ? this.width : this.height;

            boxHeight = mBorder + l + mBorder;
            boxWidth = l + mBorder + mBorder;
            y = 0;
            bOffsetY = boxHeight / 2 - this.height / 2;
            bOffsetX = boxWidth / 2 - this.width / 2;
        }

        public void unloadBitmapData() {
            // bBefore and bAfter are set together in the constructor and cleared together here, so
            // one check covers both.
            if (bBefore == null)
                return;

            bBefore.recycle();
            bBefore = null;
            bAfter.recycle();
            bAfter = null;
        }

        /**
         * For a loaded preview, checks that the bitmap matches the stored width and height and
         * throws if not; otherwise it returns without loading anything.
         */
        public void ensureBitmapData() {
            if (bBefore == null) {
                if (before == null) {
                    return;
                }
            } else {
                // sanity check of the loaded bitmap size
                if (bBefore.getWidth() != width) {
                    throw new RuntimeException("breitenprob " + bBefore.getWidth() + "=" + width);
                }
                if (bBefore.getHeight() != height) {
                    throw new RuntimeException("höhenprob " + bBefore.getHeight() + "=" + height);
                }
                return;
            }
        }

        public boolean isOnscreen() {
            int w = getWidth();
            int rx = x + boxWidth;
            if (x < w && rx > 0)
                return true;
            if (rx > 0 && rx < w)
                return true;
            return false;
        }

        public boolean isOffscreenOnRight() {
            int w = getWidth();
            // Only the left edge is tested, so a preview counts as off the right once it lies
            // entirely past the view width.
            if (x > w)
                return true;
            return false;
        }

        public void draw(Canvas c) {
            // rx is the bitmap's right edge and rx2 its left edge; both are compared to the
            // splitter to choose which version to show.
            int rx = x + width + bOffsetX;
            int rx2 = x + bOffsetX;
            ensureBitmapData();

            if (bAfter == null || bBefore == null) {
              return;
            }

            Paint pBox = new Paint();
            pBox.setAlpha(alpha);
            // A bitmap entirely right of the splitter shows the processed image and one entirely
            // left shows the original. A bitmap straddling the line is drawn twice, clipped at the
            // splitter, so each side shows its own version.
            if (rx2 > getWidth() / 2) {
                c.drawBitmap(bAfter, x + bOffsetX, y + bOffsetY, pBox);
            } else if (rx < getWidth() / 2) {
                c.drawBitmap(bBefore, x + bOffsetX, y + bOffsetY, pBox);
            } else {
                c.save(Canvas.CLIP_SAVE_FLAG);
                c.clipRect(x, y, getWidth() / 2, y + boxHeight);
                c.drawBitmap(bBefore, x + bOffsetX, y + bOffsetY, pBox);
                c.restore();

                c.save(Canvas.CLIP_SAVE_FLAG);
                c.clipRect(getWidth() / 2, y, x + boxWidth, y + boxHeight);
                c.drawBitmap(bAfter, x + bOffsetX, y + bOffsetY, pBox);
                c.restore();
            }
            mBorderPaint.setAlpha(alpha);
            c.drawRect(x + bOffsetX, y + bOffsetY, x + bOffsetX + width, y + bOffsetY + height, mBorderPaint);
            // Bitmaps are recycled once the preview has passed the right edge, and after that draw
            // returns early for it.
            if (isOffscreenOnRight())
                unloadBitmapData();
        }

    }
}
