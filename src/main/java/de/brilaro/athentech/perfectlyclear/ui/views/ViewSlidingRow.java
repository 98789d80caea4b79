/*
 * Draws a horizontally scrolling row of overlapping thumbnails that repeats its file list
 * endlessly. Images take files from the list, wrapped by its size, and a thumbnail engine supplies
 * their bitmaps, either at once or later through setBitmap. Each frame, onDraw moves a shared
 * offset left at a speed that builds up to a cap. calculatePositions then lays the images out left
 * to right with a fixed overlap. When the first image passes the left edge, it is reset to the
 * next file and moved to the end. onLayout calls rebuild, which reads the file list, so setImages
 * must have been called before the first layout.
 */
package de.brilaro.athentech.perfectlyclear.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import de.brilaro.lib.graphics.DMABitmapFactory;
import de.brilaro.lib.utils.IntPointer;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.math.MathUtils;
import de.brilaro.lib.utils.thumbnails.BitmapThumbnail;
import de.brilaro.lib.utils.thumbnails.GenericImageLookup;
import de.brilaro.lib.utils.thumbnails.WDYBitmapThumbnailEngine;
import de.brilaro.lib.widget.ViewHelper;
import de.brilaro.lib.widget.helper.TouchEventListener;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ViewSlidingRow extends View {

    private static final boolean DEBUG = true;
    /**
     * Margin, in dip, added to the larger source side to give mMaxThumbSize.
     */
    private static final int ROTATION_COMPENSATION_DIP = 20;
    /**
     * Upper bound for mCurrentSpeed, in offset units per millisecond before scaling by
     * mSubPixelUnit.
     */
    private static final float MAX_SPEED = 1.0f / 100.0f;
    private WDYBitmapThumbnailEngine mEngine;
    /**
     * Accumulated scroll that grows more negative as the row moves left; after a shift it is
     * raised again so the remaining images keep their places.
     */
    private float mCurrentOffset;
    private List<GenericImageLookup> mFiles;
    private long mTime;
    private Image[] mImages;
    /**
     * Spare array of the same length as mImages; the two are swapped when the row rotates.
     */
    private Image[] mTmp;
    private int mMaxThumbSize;
    private int mWidth;
    private int mHeight;
    /**
     * Counts files handed out; getNextIndex wraps it by the list size.
     */
    private int mLastImageIndex;
    private float mCurrentSpeed = 0;
    private float mOverlapPX;
    private float mStartOffset;
    private boolean mSliding = true;
    /**
     * Running byte total, used only for the log lines.
     */
    private int mAllocated;
    private float mSubPixelUnit;

    /**
     * Pool of scratch bitmaps for compositing, capped by requestTmpBitmap.
     */
    private LinkedList<Bitmap> mBitmapCache = new LinkedList<Bitmap>();

    public ViewSlidingRow(Context context, WDYBitmapThumbnailEngine thumbEngine) {

        super(context);
        mEngine = thumbEngine;

        IntPointer w = new IntPointer();
        IntPointer h = new IntPointer();
        mEngine.getGeneratorByType(5).getNeededSourceBitmapSize(w, h);
        // The larger side of the engine's source size sets the thumbnail scale.
        int size = Math.max(w.val, h.val);
        mOverlapPX = ViewHelper.dipToPix(context, 32);
        // The first image starts a quarter thumbnail left of the view, e.g. size 200 gives -50.
        mStartOffset = -size / 4;
        mSubPixelUnit = ViewHelper.dipToSubPix(getContext(), 1);

        mMaxThumbSize = size + ViewHelper.dipToPix(getContext(), ROTATION_COMPENSATION_DIP);

        setOnTouchListener(new TouchEventListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Only leftward drags (positive distanceX) move the row, so touch can speed it up
                // but never scroll it back.
                if (distanceX > 0) {
                    mCurrentOffset -= distanceX;
                    calculatePositions();
                }
                return true;
            }


        });
    }

    public void setSlideEnabled(boolean b) {
        mSliding = b;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // The parent's height is ignored: the height is always 1.5 times the thumbnail size, e.g.
        // 220 gives 330.
        h = (int) (mMaxThumbSize * 1.5f);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mWidth = right - left;
        mHeight = bottom - top;
        rebuild();

    }

    private Comparator<Image> mCmp = new Comparator<ViewSlidingRow.Image>() {

        @Override
        public int compare(Image lhs, Image rhs) {
            // Sorts nulls first, then by ascending z-order, so in rebuildCache the higher value is
            // drawn last and ends up on top.
            return lhs == null && rhs != null ? -1 : (lhs != null && rhs == null ? 1 : (lhs != null && rhs != null ? lhs.mZorder - rhs.mZorder : 0));
        }

    };

    /**
     * Scratch array reused by every rebuildCache call to avoid an allocation each time.
     */
    private Image[] mTmporder = new Image[3];

    /**
     * Returns a pooled bitmap of the exact size, cleared to transparent. Otherwise it creates one
     * at the front of the pool. When the pool already held three or more, the oldest is removed
     * and recycled, so the pool stays at three at most.
     */
    private Bitmap requestTmpBitmap(int w, int h) {
        int s = mBitmapCache.size();
        for (int i = 0; i < s; i++) {
            Bitmap bmp = mBitmapCache.get(i);
            if (bmp.getWidth() == w && bmp.getHeight() == h) {
                bmp.eraseColor(0x00000000);
                return bmp;
            }
        }

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int allocSize = DMABitmapFactory.getSize(bmp);
        Log.d(getClass(), "VSR allocated " + allocSize);
        mAllocated += allocSize;
        mBitmapCache.addFirst(bmp);
        if (s > 2) {
            Bitmap old = mBitmapCache.removeLast();
            allocSize = DMABitmapFactory.getSize(old);
            Log.d(getClass(), "VSR deallocated " + allocSize);
            mAllocated -= allocSize;
            old.recycle();
        }

        return bmp;
    }

    private void rebuild() {
        // One slot per third of a thumbnail width, e.g. width 1080 and thumbnail 220 give 1080 /
        // 73 = 14 images; an empty list gives none.
        int howManyImages = mFiles.isEmpty() ? 0 : mWidth / (mMaxThumbSize / 3);
        // First build: fill every slot with consecutive files, place them, link neighbours and
        // start loading the visible ones.
        if (mImages == null) {
            mTmp = new Image[howManyImages];
            mImages = new Image[howManyImages];
            for (int i = 0; i < howManyImages; i++) {
                mImages[i] = new Image(getFile(mLastImageIndex));
                mLastImageIndex++;
            }

            simpleCalculatePositions();
            updateNeighbours();
            reloadAll();
        } else {
            // size changed: keep the existing images so the transition stays smooth
            if (mImages.length != howManyImages) {
                // Position in the file sequence of the current first image.
                int myFirstIndex = mLastImageIndex - mImages.length;

                Image[] myLocalTmp = new Image[howManyImages];

                mTmp = new Image[howManyImages];
                int lastIdx = 0;
                // Carries over as many existing images as fit in the new length.
                for (int i = 0; i < myLocalTmp.length && i < mImages.length; i++) {
                    myLocalTmp[i] = mImages[i];
                    lastIdx = i;
                }

                mLastImageIndex = myFirstIndex + lastIdx;
                for (int i = lastIdx; i < myLocalTmp.length; i++) {
                    myLocalTmp[i] = new Image(getFile(mLastImageIndex));
                    mLastImageIndex++;
                }

                mImages = myLocalTmp;
                simpleCalculatePositions();
                updateNeighbours();
                // Only the newly filled slots are loaded; carried-over images keep their bitmaps.
                for (int i = lastIdx; i < myLocalTmp.length; i++) {
                    callLoad(myLocalTmp[i]);
                }

            }
        }

    }

    private void callLoad(Image im) {
        // Images outside the view, or more than a thumbnail beyond its right edge, are not loaded
        // yet; calculatePositions tries again after a shift.
        if (im.isOffScreenLeft() || im.isOffScreenRight()) {
            if (DEBUG) {
                Log.d(getClass(), "image out of screen " + im);
            }
            return;
        }
        if (DEBUG) {
            Log.d(getClass(), "will load ", im.mLkp.getFilename());
        }
        // An existing thumbnail is loaded at once and set directly. Otherwise the image itself is
        // passed to the engine as the BitmapThumbnail that receives the result.
        if (mEngine.thumbnailExists(im.getImageLookup())) {


            Bitmap bmp = mEngine.loadOrCreateThumbnail(im.getImageLookup(), im.getBitmap());
            int size = DMABitmapFactory.getSize(bmp);
            Log.d(getClass(), "VSR allocated " + size);
            mAllocated += size;
            im.setBitmap(bmp);
        } else {
            mEngine.loadOrCreateThumbnail(im, false, false);
        }
    }

    public void setImages(List<GenericImageLookup> files) {
        // Restarts the file sequence and drops the current images so rebuild builds a fresh row.
        mLastImageIndex = 0;
        mFiles = files;
        mImages = null;
        rebuild();
        invalidate();
    }

    private void reloadAll() {
        for (Image i : mImages) {
            callLoad(i);
        }
    }

    /**
     * Links each image to its array neighbours. The first has no left neighbour and the last no
     * right one, so their composites skip that side.
     */
    private void updateNeighbours() {
        Image prev, next, cur;
        int s = mImages.length;
        for (int i = 0; i < s; i++) {
            if (i == 0) {
                prev = null;
            } else {
                prev = mImages[i - 1];
            }

            next = i == s - 1 ? null : mImages[i + 1];
            cur = mImages[i];
            cur.setNeighbours(prev, next);
        }
    }

    /**
     * Wraps the index around the file list, so the row repeats endlessly; an empty list gives a
     * row with no images, so this is not called then.
     */
    private GenericImageLookup getFile(int idx) {
        // A negative index is clamped to 0 and then wrapped, e.g. index 9 in 7 files gives 2.
        if (idx < 0)
            idx = 0;
        idx = idx % mFiles.size();

        return mFiles.get(idx);
    }

    /**
     * Advances and wraps the shared counter, e.g. 4 in 5 files gives 0.
     */
    private int getNextIndex() {
        mLastImageIndex++;
        mLastImageIndex = mLastImageIndex % mFiles.size();
        return mLastImageIndex;
    }

    /**
     * Places images from the start offset, each one the width minus the overlap past the last,
     * e.g. 200 wide with 32 overlap moves on by 168; Y is kept.
     */
    private void simpleCalculatePositions() {
        float lastX = mStartOffset + mCurrentOffset;

        int s = mImages.length;
        Image img;
        for (int i = 0; i < s; i++) {
            img = mImages[i];

            img.setXY(lastX, img.mY);
            lastX += img.mW - mOverlapPX;
        }

    }

    /**
     * Same layout as simpleCalculatePositions, but it also rotates the row once the first image
     * has fully left the view.
     */
    private void calculatePositions() {
        boolean needsShift = false;
        float delta = 0;
        float lastX = mStartOffset + mCurrentOffset;
        int s = mImages.length;
        Image img;
        int idx;
        for (int i = 0; i < s; i++) {

            img = mImages[i];
            img.setXY(lastX, img.mY);
            lastX += img.mW - mOverlapPX;

            if ((i == 0) && (img.isOffScreenLeft())) {
                // The width is taken before reset, because reset replaces it with mMaxThumbSize.
                delta = img.mW;

                idx = getNextIndex();
                img.release();
                img.reset(getFile(idx));
                needsShift = true;

                if (DEBUG)
                    Log.d(getClass(), "needs shift");
            }

        }

        if (needsShift) {
            // mTmp gets images 1 to s-1 followed by the old first image, then the arrays are
            // swapped so the old array becomes the spare.
            System.arraycopy(mImages, 1, mTmp, 0, s - 1);

            mTmp[s - 1] = mImages[0];

            Image[] swap = mImages;
            mImages = mTmp;
            mTmp = swap;

            // The removed image took up its width minus the overlap, so adding that keeps the
            // others at their previous x after relayout.
            mCurrentOffset += delta - mOverlapPX;
            simpleCalculatePositions();
            updateNeighbours();
            // mTmp holds the same images in the old order, so this loads any image without a
            // composite, mainly the recycled one now at the end.
            for (int i = 0; i < s; i++) {

                if (mTmp[i].mCache == null) {
                    callLoad(mTmp[i]);
                }
            }


        }

    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // On the first frame the elapsed time is zero.
        if (mTime == 0)
            mTime = AnimationUtils.currentAnimationTimeMillis();

        long ticks = AnimationUtils.currentAnimationTimeMillis() - mTime;
        // Speed rises by elapsed ms / 1e6 each frame, e.g. a 16 ms frame adds 0.000016, until it
        // reaches MAX_SPEED; the offset then moves by ms times speed times mSubPixelUnit.
        mCurrentSpeed += ((float) ticks) / 1e6f;
        mCurrentSpeed = Math.min(mCurrentSpeed, MAX_SPEED);
        mCurrentOffset -= ticks * mCurrentSpeed * mSubPixelUnit;

        calculatePositions();

        for (Image img : mImages) {
            img.draw(canvas);
        }

        // Each frame asks for the next one while sliding, so disabling stops the animation after
        // the current frame.
        if (mSliding) {
            invalidate();
        }

        // The timestamp is taken after drawing, so the next tick measures the time from here to
        // the next frame.
        mTime = AnimationUtils.currentAnimationTimeMillis();

    }

    /**
     * One slot in the row: file lookup, loaded bitmap, composite with reflection, position,
     * neighbour links and a random z-order fixed when it is created.
     */
    private class Image implements BitmapThumbnail {

        private Bitmap mBmp;
        private float mH;
        private float mW;
        private float mY;
        private Image mLeft;
        private Image mRight;

        private float mX;
        private GenericImageLookup mLkp;
        private boolean mAsked;
        private Bitmap mCache;
        private int mZorder;

        public Image(GenericImageLookup imageRealLookup) {
            reset(imageRealLookup);
            mZorder = MathUtils.nextRandomInt(100);
        }

        public void reset(GenericImageLookup imageRealLookup) {
            mAsked = false;
            release();


            // release zeroed the width, so a placeholder width of mMaxThumbSize is used until a
            // bitmap arrives; mX is marked unplaced until the next layout.
            mW = mMaxThumbSize;
            mLkp = imageRealLookup;
            mX = Integer.MIN_VALUE;
        }

        public void draw(Canvas canvas) {
            // The composite is preferred; the plain bitmap is drawn only until a composite exists.
            if (mCache != null) {
                canvas.drawBitmap(mCache, mX, mY, null);
            } else if (mBmp != null) {
                canvas.drawBitmap(mBmp, mX, mY, null);
            }
        }

        public boolean isOffScreenLeft() {
            return mX + mW < 0;
        }

        public boolean isOffScreenRight() {
            // The thumbnail-wide margin lets images about to scroll in get loaded ahead.
            return mX > getWidth() + mMaxThumbSize;
        }

        public boolean needsPreload() {
            if (!mAsked && mBmp == null) {
                if (isOffScreenRight() && mX < getWidth() + mMaxThumbSize) {
                    mAsked = true;
                    return true;
                }
            }
            return false;
        }

        /**
         * Recycles both bitmaps and unlinks neighbours on both sides so their composites stop
         * drawing this image; the size is zeroed.
         */
        public void release() {

            if (mBmp != null) {
                mBmp.recycle();
                mBmp = null;

                int size = DMABitmapFactory.getSize(mCache);
                Log.d(getClass(), "VSR deallocated " + size);
                mAllocated -= size;
                Log.d(getClass(), "VSR still having " + size);

            }

            if (mCache != null) {
                mCache.recycle();
                mCache = null;
                int size = DMABitmapFactory.getSize(mCache);
                Log.d(getClass(), "VSR deallocated " + size);
                mAllocated -= size;
                Log.d(getClass(), "VSR still having " + size);
            }

            if (mLeft != null) {
                mLeft.mRight = null;
            }

            if (mRight != null) {
                mRight.mLeft = null;
            }

            mLeft = null;
            mRight = null;
            mW = 0;
            mH = 0;
        }

        public void setNeighbours(Image left, Image right) {
            mLeft = left;
            mRight = right;
        }


        @Override
        public void setBitmap(Bitmap bmp) {
            if (mBmp != null) {
                int size = DMABitmapFactory.getSize(bmp);
                Log.d(getClass(), "VSR deallocated " + size);
                Log.d(getClass(), "VSR still having " + size);
                mAllocated -= size;

                // Recycling the previous bitmap is only allowed on the main thread; elsewhere this
                // throws before any state changes.
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    mBmp.recycle();
                } else {
                    throw new RuntimeException("call only from UI thread");
                }

            }
            mBmp = bmp;
            mAsked = false;
            // A null bitmap clears the image fully.
            if (bmp == null) {
                release();
            } else {


                mW = bmp.getWidth();
                mH = bmp.getHeight();

                // The left neighbour's composite draws this bitmap at its right edge, so all three
                // composites are rebuilt.
                rebuildCache();

                if (mLeft != null) {
                    mLeft.rebuildCache();
                }
                if (mRight != null) {
                    mRight.rebuildCache();
                }

                invalidate();
            }
        }

        /**
         * Composes a scratch bitmap of its own width and thumbnail height: its own bitmap and its
         * right neighbour's, drawn starting one overlap before its right edge, in z-order. It then
         * builds the reflected composite from it. Left neighbours are skipped because their own
         * composites cover that strip.
         */
        public void rebuildCache() {
            if (mBmp == null || mBmp.isRecycled())
                return;

            int thumbHeight = mMaxThumbSize;
            final Bitmap tmp = requestTmpBitmap(mBmp.getWidth(), thumbHeight);

            final Canvas cTmp = new Canvas(tmp);

            Image[] order = mTmporder;

            order[0] = this;
            if (mLeft != null && mLeft.mBmp != null) {
                order[1] = mLeft;
            } else {
                order[1] = null;
            }

            if (mRight != null && mRight.mBmp != null) {
                order[2] = mRight;
            } else {
                order[2] = null;
            }

            Arrays.sort(order, mCmp);

            int top;
            Image img;
            float left;
            float right;
            for (int i = 0; i < 3; i++) {
                img = order[i];
                if (img != null) {
                    // Centres vertically, e.g. thumbnail 220 and bitmap 180 give 20.
                    top = (thumbHeight / 2 - img.mBmp.getHeight() / 2);
                    if (img == mLeft) {
                        continue;
                    }
                    if (img == mRight) {
                        if (!img.mBmp.isRecycled())
                            cTmp.drawBitmap(img.mBmp, mBmp.getWidth() - mOverlapPX, top, null);
                    } else {

                        left = 0;
                        right = img.mBmp.getWidth();
                        if (mLeft != null) {
                            left = mOverlapPX;
                        }
                        // With a left neighbour, the first overlap strip is clipped away, leaving
                        // it to that neighbour's composite.
                        cTmp.save(Canvas.CLIP_SAVE_FLAG);
                        cTmp.clipRect(left, 0, right, thumbHeight);
                        cTmp.drawBitmap(img.mBmp, 0, top, null);
                        cTmp.restore();

                    }
                }
            }

            // The old composite is recycled before replacement; the scratch bitmap stays in the
            // pool for reuse.
            if (mCache != null) {
                int size = DMABitmapFactory.getSize(mCache);
                Log.d(getClass(), "VSR deallocated " + size);
                mAllocated -= size;
                mCache.recycle();
            }
            mCache = de.brilaro.lib.utils.image.Image.createReflectionBitmap(tmp, ViewHelper.dipToPix(getContext(), 4), 0x55FFFFFF);


            int size = DMABitmapFactory.getSize(mCache);
            Log.d(getClass(), "VSR allocated " + size);
            mAllocated += size;
            Log.d(getClass(), "VSR having now " + size);
        }

        public void setXY(float x, float y) {
            mX = x;
            mY = y;
        }

        @Override
        public GenericImageLookup getImageLookup() {
            return mLkp;
        }

        @Override
        public Bitmap getBitmap() {
            return mBmp;
        }
    }


}
