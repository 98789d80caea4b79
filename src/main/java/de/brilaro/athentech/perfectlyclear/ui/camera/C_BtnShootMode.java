/*
 * Draws a shutter button whose thumbnail of the last saved image can be dragged sideways between
 * two ends, toggling between a multi-shot mode and an edit mode that is stored back into the
 * camera settings. The constructor loads the arrow icons and queues loading of the last image, and
 * onMeasure sizes the edit icon and the thumbnail rectangles. onTouchEvent moves the shared
 * thumbnail offset and switches mode once the thumbnail passes the middle, and onDraw paints the
 * arrow and the thumbnail or edit icon at that offset. Taps reach the normal View click handling
 * only in multi mode and only while the current gesture has not switched modes.
 */
package de.brilaro.athentech.perfectlyclear.ui.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.bitmap.WDYBitmapBuffer;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.utils.UtilsStorage;
import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.athentech.perfectlyclear.camera.C_Settings;
import de.brilaro.core.graphics.ScaleOptions;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.graphics.IBitmapFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class C_BtnShootMode extends View {

    /**
     * Mode values passed to and read from C_Settings; an offset in the left half of the track
     * means MODE_MULTI, and one in the right half means MODE_EDIT.
     */
    public static final int MODE_MULTI = 0;
    public static final int MODE_EDIT  = 1;
    /**
     * Inset in raw pixels, not dip, applied on each side of the thumbnail and edit icon inside the
     * padding.
     */
    private              int mMargin   = 2;


    private Bitmap mBmpEdit;
    private Bitmap mBmpArrowRight;
    private Bitmap mBmpArrowLeft;
    private int    mBmpArrowMargin;

    /**
     * Thumbnail offset captured at ACTION_DOWN, so a drag adds the finger's delta to where the
     * thumbnail started rather than to zero.
     */
    private float mTouchDownOffset       = 0;
    /**
     * Horizontal translation of the thumbnail, kept between 0 (multi end) and maxOffset (edit end)
     * by onTouchEvent, and forced to maxOffset by onDraw in edit mode.
     */
    private float mBmpLastShootDstOffset = 0;
    private float mTouchDownX;

    /**
     * The source is a centered square crop of mBmpLastShoot; the destination is the square it is
     * drawn into before translation.
     */
    private Rect  mBmpLastShootSrc;
    private Rect  mBmpLastShootDst;
    private Bitmap mBmpLastShoot;


    private int     mMode         = MODE_MULTI;
    /**
     * Set once the current gesture has switched mode; it keeps the rest of that gesture away from
     * View's click handling.
     */
    private boolean mModeSwitched = false;

    private String mFilenameLastShoot;

    private C_Settings mSettings;

    private Paint   mBmpPaint;
    /**
     * When true, setLastShootBitmap returns at once, so the thumbnail stays the edit icon loaded
     * by calcLastShootBmp.
     */
    private boolean mIsDirectPhotoMode;

    public C_BtnShootMode(Context context, C_Settings _settings, boolean isDirectPhotoMode) {
        super(context);
        mSettings = _settings;
        mIsDirectPhotoMode = isDirectPhotoMode;
        setBackgroundResource(R.drawable.athentech_cam_btn);
        setClickable(true);
        mBmpLastShootSrc = new Rect();
        mBmpLastShootDst = new Rect();

        int arrowHeight = UIProperties.dipToPix(20);
        mBmpArrowMargin = UIProperties.dipToPix(5);

        mBmpArrowRight = BitmapFactory.decodeResource(getResources(), R.drawable.athentech_icons_shootmode_arrow_right);
        // Width is the integer ratio width/height times arrowHeight, e.g. a 60x30 drawable at a 40
        // px height becomes 80x40.
        mBmpArrowRight = Bitmap.createScaledBitmap(
                mBmpArrowRight,
                mBmpArrowRight.getWidth() / mBmpArrowRight.getHeight() * arrowHeight,
                arrowHeight,
                true);
        mBmpArrowLeft = BitmapFactory.decodeResource(getResources(), R.drawable.athentech_icons_shootmode_arrow_left);
        mBmpArrowLeft = Bitmap.createScaledBitmap(
                mBmpArrowLeft,
                mBmpArrowLeft.getWidth() / mBmpArrowLeft.getHeight() * arrowHeight,
                arrowHeight,
                true);
        mFilenameLastShoot = UtilsStorage.getStringValue(context, "lastShootFilename", null);
        Log.d("log", "LASTIMAGE: checking for last used image..");

        // Loading is posted so it runs after construction; an empty path makes setLastShootBitmap
        // fall back to the newest image in the save location and persist that path, while a stored
        // name is loaded without being saved again.
        if (mFilenameLastShoot == null || mFilenameLastShoot.equals("")) {
            Log.d("log", "LASTIMAGE: load last image failed");
            post(new Runnable() {
                @Override
                public void run() {
                    setLastShootBitmap("", true);
                }
            });
        } else {
            Log.d("log", "LASTIMAGE: load image name: " + mFilenameLastShoot);
            post(new Runnable() {
                @Override
                public void run() {
                    setLastShootBitmap(mFilenameLastShoot, false);
                }
            });
        }

        // Restores the persisted mode; because mMode starts as MODE_MULTI, a stored MODE_EDIT is
        // switched to and written back unchanged.
        switchMode(mSettings.getShootMode());
        mBmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int w = getWidth();
        final int h = getHeight();
        // The right arrow is drawn right-aligned and vertically centered before the translate, so
        // only the thumbnail moves with the drag offset.
        if (mMode == MODE_MULTI) {
            canvas.drawBitmap(mBmpArrowRight, w - mBmpArrowRight.getWidth() - mBmpArrowMargin, h / 2 - mBmpArrowRight.getHeight() / 2, null);
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate(mBmpLastShootDstOffset, 0);
            if (mBmpLastShoot != null) {
                canvas.drawBitmap(mBmpLastShoot, mBmpLastShootSrc, mBmpLastShootDst, mBmpPaint);
            }
            canvas.restore();
        } else if (mMode == MODE_EDIT) {
            if (mBmpLastShoot != null) {
                // Edit mode pins the offset to the right end of the track, the same value
                // onTouchEvent computes as maxOffset, so the edit icon sits there even when the
                // mode came from settings without a drag.
                mBmpLastShootDstOffset = getWidth() - mBmpLastShootDst.width() - mMargin - getPaddingLeft() - mMargin - getPaddingRight();
            }
            canvas.drawBitmap(mBmpArrowLeft, mBmpArrowMargin, h / 2 - mBmpArrowRight.getHeight() / 2, null);
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate(mBmpLastShootDstOffset, 0);
            canvas.drawBitmap(mBmpEdit, mMargin + getPaddingLeft(), h / 2 - mBmpEdit.getHeight() / 2, null);
            canvas.restore();
        }
    }

    /**
     * Returns true only when the mode actually changed, which lets onTouchEvent cancel the pending
     * click just once; the new mode is persisted before it is applied.
     */
    private boolean switchMode(int newMode) {
        if (mMode == newMode) {
            return false;
        }
        mSettings.setShootMode(newMode);
        mMode = newMode;
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchDownX = event.getX();
                mTouchDownOffset = mBmpLastShootDstOffset;
                mModeSwitched = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release and cancel recompute the offset from the final finger position, clamp it
                // to [0, maxOffset], then snap; the mode itself was already chosen during
                // ACTION_MOVE.
                mBmpLastShootDstOffset = mTouchDownOffset + event.getX() - mTouchDownX;
                if (mBmpLastShootDstOffset < 0) {
                    mBmpLastShootDstOffset = 0;
                }
                // Track length left for the thumbnail: width 300, thumbnail 100, margin 2 and
                // padding 10 per side gives 300-100-2-10-2-10 = 176.
                final float maxOffset = getWidth() - mBmpLastShootDst.width() - mMargin - getPaddingLeft() - mMargin - getPaddingRight();
                if (mBmpLastShootDstOffset > maxOffset) {
                    mBmpLastShootDstOffset = maxOffset;
                }
                // snap to the nearer end
                if (mBmpLastShootDstOffset < maxOffset / 2) {
                    mBmpLastShootDstOffset = 0;
                } else {
                    mBmpLastShootDstOffset = maxOffset;
                }

                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                mBmpLastShootDstOffset = mTouchDownOffset + event.getX() - mTouchDownX;
                if (mBmpLastShootDstOffset < 0) {
                    mBmpLastShootDstOffset = 0;
                }
                final float maxOffset2 = getWidth() - mBmpLastShootDst.width() - mMargin - getPaddingLeft() - mMargin - getPaddingRight();
                if (mBmpLastShootDstOffset > maxOffset2) {
                    mBmpLastShootDstOffset = maxOffset2;
                }
                // Crossing the middle picks the mode: with maxOffset2 = 176, an offset of 100
                // gives MODE_EDIT and an offset of 60 gives MODE_MULTI.
                if (switchMode(mBmpLastShootDstOffset > (maxOffset2 / 2) ? MODE_EDIT : MODE_MULTI)) {
                    if (!mModeSwitched) {
                        // cancel the pending click once the mode has been switched by dragging
                        final MotionEvent motionEvent = MotionEvent.obtain(event);
                        motionEvent.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(motionEvent);
                        motionEvent.recycle();
                        // Marking the switch keeps the rest of this gesture, including ACTION_UP,
                        // away from super, so no click fires after a drag that changed mode.
                        mModeSwitched = true;
                    }
                }
                invalidate();
                break;
        }
        // In edit mode no event reaches View's press and click handling, so taps there trigger no
        // click.
        if (!mModeSwitched) {
            if (mMode == MODE_MULTI) {
                super.onTouchEvent(event);
            }
        }
        // Always consuming the event keeps the MOVE and UP events of the gesture coming to this
        // view.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the spec modes and takes the given sizes directly as the measured size.
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);

        // The edit icon is decoded once and scaled to a square of the inner height minus the
        // margin on both sides, e.g. height 120 with padding 10 top and bottom and margin 2 gives
        // 96x96.
        if (mBmpEdit == null) {
            mBmpEdit = BitmapFactory.decodeResource(getResources(), R.drawable.athentech_icons_shootmode_edit);
            final int size = h - getPaddingTop() - getPaddingBottom();
            mBmpEdit = Bitmap.createScaledBitmap(mBmpEdit, size - mMargin - mMargin, size - mMargin - mMargin, true);
        }
        // Runs on every measure so the rectangles follow the current height.
        calcLastShootBmp();

        if (mBmpLastShoot == null && mFilenameLastShoot != null) {
            setLastShootBitmap(mFilenameLastShoot);
        }
    }

    private void calcLastShootBmp() {
        // Until an image is loaded, the edit icon is used as the thumbnail so the rectangles
        // always have a bitmap to crop.
        if (mBmpLastShoot == null) {
            mBmpLastShoot = BitmapFactory.decodeResource(getResources(), R.drawable.athentech_icons_shootmode_edit);
        }
        final int m = mMargin;
        final int size = getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - m - m;
        final int dstLeft = getPaddingLeft() + m;
        final int dstTop = getPaddingLeft() + m;
        // Crops a centered square from a landscape image: a 400x300 bitmap gives a source of (50,
        // 0, 350, 300).
        mBmpLastShootSrc.set(mBmpLastShoot.getWidth() / 2 - mBmpLastShoot.getHeight() / 2, 0, mBmpLastShoot.getWidth() / 2 + mBmpLastShoot.getHeight() / 2, mBmpLastShoot.getHeight());
        // A size x size square placed at the left inside padding and margin; the translate in
        // onDraw moves it along the track.
        mBmpLastShootDst.set(dstLeft, dstTop, dstLeft + size, dstTop + size);
    }

    /**
     * A null name leaves the stored value untouched.
     */
    private void saveLastShootFilename(String name) {
        if (name == null) {
            return;
        }
        UtilsStorage.setStringValue(getContext(), name, "lastShootFilename");
    }

    /**
     * Loads the image and also persists its path.
     */
    public void setLastShootBitmap(String imagePath) {
        setLastShootBitmap(imagePath, true);
    }

    public void setLastShootBitmap(String imagePath, boolean saveFileName) {
        // no thumbnail is loaded in direct photo mode
        if(mIsDirectPhotoMode)
            return;

        String newPath = imagePath;
        final int m = mMargin;
        // Target edge is computed from the measured height, so the thumbnail is scaled to the
        // view's inner square.
        final int size = getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - m - m;
        IBitmapFactory bitmapFactory = BitmapFactoryFactory.getInstance().getBitmapFactory();
        try {
            ScaleOptions opt = new ScaleOptions(2, size, size);
            File imageFile = new File(newPath);
            // Only a path that neither exists nor is readable triggers the fallback search.
            if (!imageFile.exists() && !imageFile.canRead()) {
                Log.d("", "LASTIMAGE: cant find image.." + newPath);
                // fall back to the newest image in the save location
                final File[] lastImage = new File(mSettings.getCameraImageSaveLocation()).listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String s) {
                        return s.endsWith(".jpg") || s.endsWith(".png") || s.endsWith(".jpeg");
                    }
                });
                File newestFile = null;
                if (lastImage != null) {
                    for (File file : lastImage) {
                        // Keeps the file with the latest modification time; on ties, the first one
                        // listed wins.
                        if (newestFile == null || file.lastModified() > newestFile.lastModified()) {
                            newestFile = file;
                        }
                    }
                }
                if (newestFile != null) {
                    newPath = newestFile.getAbsolutePath();
                }
                Log.d("", "LASTIMAGE: new image fallback.." + newPath);
            }
            if (newPath != null && !newPath.equals("")) {
                // The path is persisted before decoding, so with saveFileName set a path whose
                // decode throws is still stored.
                if (saveFileName) {
                    saveLastShootFilename(newPath);
                }
                mBmpLastShoot = WDYBitmapBuffer.createAndroidBitmap((WDYBitmapBuffer) bitmapFactory.decode(newPath, opt, 0, true));
                calcLastShootBmp();
                mFilenameLastShoot = newPath;
                // The redraw and re-enable are posted to run through the view's message queue.
                post(new Runnable() {
                    @Override
                    public void run() {
                        postInvalidate();
                        setEnabled(true);
                    }
                });
            }
        } catch (IOException e) {
            // A failed decode is only printed; the previous thumbnail, rectangles and
            // mFilenameLastShoot stay as they were.
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Current mode, which is also what was last written to C_Settings.
     */
    public int getMode() {
        return mMode;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Adds nothing beyond the default detach handling.
        super.onDetachedFromWindow();
    }

}
