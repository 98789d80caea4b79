/*
 * Turns raw touch events and programmatic requests into a single 2D transform matrix for scale,
 * pan and rotation. onTouchEvent snapshots the current matrix into a touch-down matrix at each
 * finger change, then rebuilds the current matrix from that snapshot plus the total movement since
 * the anchor on every move. zoomByAnimated and the animated setScaleTranslate only start an
 * animation; the caller must keep calling hasAnimationEnded each frame to apply it. Every change
 * is reported through GDListener, with a flag telling touch gestures from programmatic changes.
 */
package de.brilaro.android.core.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import de.brilaro.android.core.ui.animation.AnimationAlpha;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.UtilMath;

/**
 * Implementierung der Gesten welche mich kümmern: Scale, Translate und Rotate
 */
public class GDZoomTranslateRotate {

  private final static boolean DEBUG = false;

  private static final int DURATION_ZOOM = 350;

  /**
   * Callbacks get touchBased true only from onTouchEvent; zoomBy, the animations,
   * setScaleTranslate, postTranslate and postScale all pass false.
   */
  public static interface GDListener {
    public void onInteractionStart(boolean touchBased);

    public void onInteractionEnd(boolean touchBased);

    public void onMatrixChanged(Matrix newMatrix, boolean touchBased);
  }

  protected GDListener mGestureListener;

  /**
   * Set on every second-finger down and cleared on the first finger down, so it stays true until
   * the whole gesture ends and a new one begins.
   */
  private boolean mMultiTouchSinceTouchDown;

  /**
   * Fields are read live on each move event, so changes take effect during an ongoing gesture; by
   * default only the one-finger pan waits for the slop distance.
   */
  public static class GDOptions {

    /**
     * Wenn nur mit einem Finger panned wird, diese Aktion empfangen bzw. durchführen soll
     */
    public boolean panMatrixWith1Pointer = true;

    /**
     * Wenn mit zwei Fingern gepanned wird, diese Aktion durchführen soll
     */
    public boolean panMatrixWith2Pointers = true;

    /**
     * Wenn mit zwei Fingern gezoomed wird, diese Aktion durchführen soll
     */
    public boolean zoomMatrixWith2Pointers = true;

    /**
     * Wenn mit zwei Fingern gedreht wird, diese Aktion durchführen soll
     */
    public boolean rotateMatrixWith2Pointers = true;

    /**
     * Gibt an ob ein berechnetes Panning die Slopgrenze übersteigen muss um ein reales Panning zu
     * erkennen
     */
    public boolean panCheckSlop1Pointer = true;

    /**
     * Gibt an ob ein berechnetes Panning die Slopgrenze übersteigen muss um ein reales Panning zu
     * erkennen
     */
    public boolean panCheckSlop2Pointer = false;

    /**
     * Gibt an ob ein berechnetes Skalieren einen Faktor um die Slopgrenze enthalten muss um ein
     * reales Skalieren zu erkennen
     */
    public boolean scaleCheckSlop2Pointer = false;

    /**
     * Gibt an ob ein berechnetes Drehen den Slop übersteigen muss um ein reales drehen zu erkennen
     */
    public boolean rotateCheckSlop2Pointer = false;

  }

  protected GDOptions mOptions;

  /**
   * Matrix handed to the listener and returned by getCurrentMatrix; the same instance is kept and
   * changed in place.
   */
  protected Matrix mMatrixCurrent = new Matrix();
  /**
   * Snapshot of mMatrixCurrent taken at each finger change, or at the start of an animated zoom;
   * moves and zoom animation frames rebuild the current matrix from it.
   */
  protected Matrix mMatrixTouchDown = new Matrix();

  protected float mScaleFactorCurrent;
  protected float mScaleFactorTouchDown;

  private float mRotationCurrent;
  private float mRotationTouchDown;
  /**
   * True when the first two pointers lie on one of the two diagonals (one further right but
   * higher); the rotation angle is negated then.
   */
  private boolean mInvertRotation;
  /**
   * Each gesture enables pan, scale and rotate separately once their slop test passes; the
   * enabling event itself only re-bases the reference values.
   */
  private boolean mEnabledPan;
  private boolean mEnabledScale;
  private boolean mEnabledRotate;
  /**
   * Vector from the second pointer to the first at touch-down, used both as the scale reference
   * length and as the rotation reference direction.
   */
  private float mRotVecTouchDownX;
  private float mRotVecTouchDownY;

  /**
   * Scratch array for Matrix.getValues; indices 0, 4, 2 and 5 hold scale X, scale Y, translate X
   * and translate Y.
   */
  private static final float[] mMatrixValues = new float[9];
  /**
   * Pixel slop from ViewConfiguration, multiplied by mSlopFactor; two-finger pan uses three times
   * this value.
   */
  private int mTouchSlopScaled;
  private final int mTouchSlopRotate;

  /**
   * Pivot for zoomBy and the zoom animation; a second-finger down or zoomByAnimated sets it to the
   * pointer midpoint or the given center.
   */
  private float mPointCenterTouchDownX;

  private float mPointCenterTouchDownY;

  /**
   * Holds the one-finger pan anchor during touch, and the start translation while the
   * scale-translate animation runs.
   */
  protected float mTouchDownX = 0;

  protected float mTouchDownY = 0;

  /**
   * Only scale and translation are saved, so restoreMatrix drops any rotation.
   */
  private float mSavedPosX;
  private float mSavedPosY;
  private float mSavedScaleX;
  private float mSavedScaleY;

  /**
   * Becomes true after the first touch move that changed the matrix; until then each touch move
   * that starts or continues a transform calls onInteractionStart, and onInteractionEnd is only
   * sent if it is true.
   */
  private boolean mChangedMatrix = false;

  /**
   * Set when one of two fingers lifts, so the next one-finger move re-anchors at its own position
   * instead of jumping by the distance between the fingers.
   */
  private boolean mResetTouchDown = false;

  /**
   * Bounds compare against the matrix's mapRadius(1), so they limit the absolute scale, not the
   * gesture's factor.
   */
  private float mMinScale = 0;
  private float mMaxScale = Float.MAX_VALUE;

  /**
   * Finger distance used as the denominator of the pinch ratio.
   */
  private float mScaleDistanceTouchDown;

  /**
   * Start scale and the change to reach the target; frames compute start + delta * percent.
   */
  private float mStartScaleX;
  private float mStartScaleY;
  private float mDeltaX;
  private float mDeltaY;
  private float mDeltaScaleX;
  private float mDeltaScaleY;
  /**
   * One of the three mode constants below; ACTION_MOVE picks one-finger pan or two-finger
   * transform from it.
   */
  protected int mCurrentTouchMode;

  public final static int TOCUH_MODE_FINGERS_NONE = 0;
  public final static int TOUCH_MODE_FINGERS_ONE = 0x1;
  public final static int TOUCH_MODE_FINGERS_TWO = 0x2;
  /**
   * Animation whose transformation alpha is used directly as the zoom factor around the stored
   * pivot.
   */
  private AnimationAlpha mAnimZoom;
  private static final Transformation mTrans = new Transformation();
  /**
   * Center movement already present when two-finger pan was enabled; it is subtracted so the pan
   * starts at zero instead of jumping.
   */
  private float mTranslateOffsetX;
  private float mTranslateOffsetY;

  private AnimationAlpha mAnimScaleTranslate;
  /**
   * Callback for the running scale-translate animation; it is captured when the animation ends, so
   * a newer start replaces it.
   */
  private Runnable mAnimScaleTranslateFinished;
  /**
   * Multiplies the pan slop; values above 1 need a larger movement before panning starts.
   */
  private float mSlopFactor = 1;

  protected PointF mTmpPF = new PointF();

  /**
   * Pinch ratio must leave the range 0.85 to 1.15 before scaling starts when
   * scaleCheckSlop2Pointer is on.
   */
  private final float mTouchSlopScaleLower;

  private final float mTouchSlopScaleUpper;

  /**
   * Bound to the main looper so the end callbacks of the animations run on the UI thread.
   */
  private Handler mHandler;

  public GDZoomTranslateRotate(Context context) {
    mHandler = new Handler(Looper.getMainLooper());
    ViewConfiguration vc = ViewConfiguration.get(context);
    mTouchSlopScaled = vc.getScaledTouchSlop();
    // Rotation slop in degrees, compared with the absolute angle of a two-finger turn.
    mTouchSlopRotate = 10; // degree
    mTouchSlopScaleUpper = 1.15f;
    mTouchSlopScaleLower = 0.85f;
    setGestureOptions(new GDOptions());
  }

  /**
   * Also resets both scale factors to 1.
   */
  public void setGestureOptions(GDOptions options) {
    mOptions = options;
    mScaleFactorCurrent = 1f;
    mScaleFactorTouchDown = 1f;
  }

  public void setOnGestureListener(GDListener listener) {
    mGestureListener = listener;
  }

  /**
   * Midpoint of the first two pointers, or the single pointer's position; further pointers are
   * ignored.
   */
  public final static void calcCenterPoint(PointF target, MotionEvent me) {
    if (me.getPointerCount() == 1) target.set(me.getX(0), me.getY(0));
    else target.set((me.getX(0) + me.getX(1)) / 2, (me.getY(0) + me.getY(1)) / 2);
  }

  @SuppressWarnings("unused")
  private void debugTrackFinger(MotionEvent event) {
    Log.d(getClass(), event.toString());
  }

  public Matrix getCurrentMatrix() {
    return mMatrixCurrent;
  }

  /**
   * Only the current matrix changes; a running gesture still rebuilds from the old touch-down
   * matrix on its next move.
   */
  public void setCurrentMatrix(Matrix matrix) {
    mMatrixCurrent.set(matrix);
  }

  /**
   * Scales once around the last stored pivot, which is the point from the last second-finger down
   * or zoomByAnimated call, and reports start, change and end together.
   */
  public void zoomBy(float factorX, float factorY) {
    if (mGestureListener != null) mGestureListener.onInteractionStart(false);

    mMatrixCurrent.getValues(mMatrixValues);

    mMatrixCurrent.postScale(factorX, factorX, mPointCenterTouchDownX, mPointCenterTouchDownY);

    if (mGestureListener != null) {
      mGestureListener.onMatrixChanged(mMatrixCurrent, false);
      mGestureListener.onInteractionEnd(false);
    }
  }

  /**
   * Starts an animated zoom around (xCenter, yCenter); hasAnimationEnded must be called per frame
   * to apply it, and touch input is ignored until it ends.
   */
  public void zoomByAnimated(float newScale, float xCenter, float yCenter) {
    if (mGestureListener != null) mGestureListener.onInteractionStart(false);

    if (mAnimZoom == null) {
      mAnimZoom = new AnimationAlpha(0, 0);
      mAnimZoom.setDuration(DURATION_ZOOM);
      mAnimZoom.setInterpolator(new AccelerateDecelerateInterpolator());
      mAnimZoom.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // Ending is posted to the main thread, not reported inside the animation callback
          // itself.
          mHandler.post(new Runnable() {

            @Override
            public void run() {
              if (mGestureListener != null) mGestureListener.onInteractionEnd(false);
            }
          });

        }
      });
    }

    mPointCenterTouchDownX = xCenter;
    mPointCenterTouchDownY = yCenter;

    // Frames apply the animated factor to this snapshot, so the zoom is relative to the matrix at
    // start.
    mMatrixTouchDown.set(mMatrixCurrent);
    mAnimZoom.set(1, newScale);
    mAnimZoom.startNow();
  }

  /**
   * Same as the six-argument version with no completion callback.
   */
  public boolean setScaleTranslate(float newScaleX, float newScaleY, float newTransX,
      float newTransY, boolean animated) {
    return setScaleTranslate(newScaleX, newScaleY, newTransX, newTransY, animated, null);
  }

  /**
   * Reads the scale and translation entries of the current matrix.
   */
  public void saveMatrix() {
    mMatrixCurrent.getValues(mMatrixValues);
    mSavedPosX = mMatrixValues[2];
    mSavedPosY = mMatrixValues[5];
    mSavedScaleX = mMatrixValues[0];
    mSavedScaleY = mMatrixValues[4];
  }

  /**
   * Rebuilds a scale-then-translate matrix from the saved values; when animated and nothing
   * differs, nothing happens.
   */
  public void restoreMatrix(boolean animated) {
    setScaleTranslate(mSavedScaleX, mSavedScaleY, mSavedPosX, mSavedPosY, animated);
  }

  /**
   * Sets an unrotated matrix with the given scale and translation, either at once or animated over
   * DURATION_ZOOM ms.
   */
  public boolean setScaleTranslate(float newScaleX, float newScaleY, float newTransX,
      float newTransY, boolean animated, final Runnable finished) {
    if (animated) {
      mMatrixCurrent.getValues(mMatrixValues);

      mTouchDownX = mMatrixValues[2];
      mTouchDownY = mMatrixValues[5];
      mStartScaleX = mMatrixValues[0];
      mStartScaleY = mMatrixValues[4];

      mDeltaX = newTransX - mTouchDownX;
      mDeltaY = newTransY - mTouchDownY;
      mDeltaScaleX = newScaleX - mStartScaleX;
      mDeltaScaleY = newScaleY - mStartScaleY;

      // Returns false without starting anything or calling the listener when the target equals the
      // current matrix, so finished is not run then.
      if (mDeltaX == 0 && mDeltaY == 0 && mDeltaScaleX == 0 && mDeltaScaleY == 0) return false;

      if (mGestureListener != null) mGestureListener.onInteractionStart(false);

      if (mAnimScaleTranslate == null) {
        mAnimScaleTranslate = new AnimationAlpha(0, 0);
        mAnimScaleTranslate.setDuration(DURATION_ZOOM);
        mAnimScaleTranslate.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimScaleTranslate.setAnimationListener(new Animation.AnimationListener() {

          @Override
          public void onAnimationStart(Animation animation) {

          }

          @Override
          public void onAnimationRepeat(Animation animation) {

          }

          @Override
          public void onAnimationEnd(Animation animation) {
            // Reads the callback at the time the animation ends, so a later call's callback is the
            // one run.
            final Runnable done = mAnimScaleTranslateFinished;
            mHandler.post(new Runnable() {

              @Override
              public void run() {
                if (mGestureListener != null) mGestureListener.onInteractionEnd(false);
                if (done != null) done.run();
              }
            });

          }
        });
      }

      // The animation runs from 0 to 1 as a percent; hasAnimationEnded maps it onto the deltas
      // stored above.
      mAnimScaleTranslateFinished = finished;
      mAnimScaleTranslate.set(0, 1);
      mAnimScaleTranslate.startNow();
      return true;
    } else {
      // Sets both matrices, so a gesture already in progress keeps the new values on its next
      // move.
      mMatrixCurrent.setScale(newScaleX, newScaleY);
      mMatrixCurrent.postTranslate(newTransX, newTransY);

      mMatrixTouchDown.setScale(newScaleX, newScaleY);
      mMatrixTouchDown.postTranslate(newTransX, newTransY);

      if (mGestureListener != null) mGestureListener.onMatrixChanged(mMatrixCurrent, false);

      if (finished != null) finished.run();

      return true;
    }
  }

  /**
   * Applied to both matrices so an ongoing gesture, which rebuilds from the touch-down matrix,
   * keeps the shift; a zero shift sends no callback.
   */
  public void postTranslate(float x, float y) {
    if (x == 0 && y == 0) return;

    mMatrixCurrent.postTranslate(x, y);
    mMatrixTouchDown.postTranslate(x, y);
    if (mGestureListener != null) mGestureListener.onMatrixChanged(mMatrixCurrent, false);
  }

  /**
   * Same as postTranslate for scaling around a pivot; a factor of 1 on both axes is a no-op.
   */
  public void postScale(float aX, float aY, float aPivotX, float aPivotY) {
    if (aX == 1 && aY == 1) return;

    mMatrixCurrent.postScale(aX, aY, aPivotX, aPivotY);
    mMatrixTouchDown.postScale(aX, aY, aPivotX, aPivotY);
    if (mGestureListener != null) mGestureListener.onMatrixChanged(mMatrixCurrent, false);
  }

  /**
   * Advances whichever animation is running by one frame and reports the new matrix; returns true
   * only when no animation is running, so callers loop until it does.
   */
  public boolean hasAnimationEnded() {
    if (mAnimZoom != null && !mAnimZoom.hasEnded()) {
      long currentTime = AnimationUtils.currentAnimationTimeMillis();
      mAnimZoom.getTransformation(currentTime, mTrans);

      // Rebuilt from the snapshot on each frame, so the alpha is the absolute factor, e.g. 1.5 at
      // some frame scales the start matrix by 1.5 around the pivot.
      mMatrixCurrent.set(mMatrixTouchDown);
      mMatrixCurrent.postScale(mTrans.getAlpha(), mTrans.getAlpha(), mPointCenterTouchDownX,
          mPointCenterTouchDownY);
      if (mGestureListener != null) mGestureListener.onMatrixChanged(mMatrixCurrent, false);

      return false;
    } else if (mAnimScaleTranslate != null && !mAnimScaleTranslate.hasEnded()) {
      long currentTime = AnimationUtils.currentAnimationTimeMillis();
      mAnimScaleTranslate.getTransformation(currentTime, mTrans);
      float percent = mTrans.getAlpha();

      // Interpolated linearly: start scale 1, target 3, percent 0.5 gives scale 2.
      mMatrixCurrent.setScale(mStartScaleX + mDeltaScaleX * percent, mStartScaleY + mDeltaScaleY
          * percent);
      mMatrixCurrent.postTranslate(mTouchDownX + mDeltaX * percent, mTouchDownY + mDeltaY * percent);
      if (mGestureListener != null) mGestureListener.onMatrixChanged(mMatrixCurrent, false);
      return false;
    }
    return true;
  }

  /**
   * Returns false only while a zoom animation runs; a running scale-translate animation is
   * cancelled so the finger takes over.
   */
  public boolean onTouchEvent(MotionEvent aEvent) {
    if (mAnimZoom != null && !mAnimZoom.hasEnded()) return false;

    if (mAnimScaleTranslate != null && !mAnimScaleTranslate.hasEnded()) mAnimScaleTranslate.cancel();

    boolean modifiedMatrix = false;
    switch (aEvent.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        mCurrentTouchMode = TOUCH_MODE_FINGERS_ONE;

        // Anchors the gesture on the first finger: matrix snapshot, position and all per-gesture
        // flags.
        mMatrixTouchDown.set(mMatrixCurrent);
        mTouchDownX = aEvent.getX();
        mTouchDownY = aEvent.getY();
        mResetTouchDown = false;
        mChangedMatrix = false;
        mEnabledPan = false;
        mEnabledScale = false;
        mEnabledRotate = false;
        mTranslateOffsetX = 0;
        mTranslateOffsetY = 0;
        mMultiTouchSinceTouchDown = false;
        break;
      case MotionEvent.ACTION_UP:
        mCurrentTouchMode = TOCUH_MODE_FINGERS_NONE;
        // Touch mode is not changed on cancel; both only report the end when a move has changed
        // the matrix.
        if (mChangedMatrix && mGestureListener != null) mGestureListener.onInteractionEnd(true);
        break;
      case MotionEvent.ACTION_CANCEL:
        if (mChangedMatrix && mGestureListener != null) mGestureListener.onInteractionEnd(true);
        break;

      // The finger still down becomes the pan finger; with the first pointer lifted, pointer 1 is
      // used, otherwise pointer 0.
      case MotionEvent.ACTION_POINTER_UP:
        mCurrentTouchMode = TOUCH_MODE_FINGERS_ONE;

        if (aEvent.getPointerCount() > 1) {
          int activeFinger;
          if (aEvent.getActionIndex() == 0) activeFinger = 1;
          else activeFinger = 0;

          mTouchDownX = aEvent.getX(activeFinger);
          mTouchDownY = aEvent.getY(activeFinger);
          mResetTouchDown = true;
        }

        // Snapshot so the one-finger pan continues from the matrix the two-finger gesture left.
        mMatrixTouchDown.set(mMatrixCurrent);
        break;

      // Stores the midpoint, the finger vector, its length and the rotation reference for the
      // two-finger move.
      case MotionEvent.ACTION_POINTER_DOWN:
        mCurrentTouchMode = TOUCH_MODE_FINGERS_TWO;

        calcCenterPoint(mTmpPF, aEvent);
        mPointCenterTouchDownX = mTmpPF.x;
        mPointCenterTouchDownY = mTmpPF.y;

        mMatrixTouchDown.set(mMatrixCurrent);
        mScaleFactorTouchDown = mScaleFactorCurrent;

        if (aEvent.getPointerCount() > 1) {
          // Example: pointer 0 at (200,100), pointer 1 at (100,200) gives true, so the computed
          // angle is negated.
          mInvertRotation = (aEvent.getX(0) > aEvent.getX(1) && aEvent.getY(0) < aEvent.getY(1))
              || (aEvent.getX(0) < aEvent.getX(1) && aEvent.getY(0) > aEvent.getY(1));

          mRotVecTouchDownX = aEvent.getX(0) - aEvent.getX(1);
          mRotVecTouchDownY = aEvent.getY(0) - aEvent.getY(1);
        } else {
          mRotVecTouchDownX = aEvent.getX();
          mRotVecTouchDownY = aEvent.getY();
        }
        mRotationTouchDown = mRotationCurrent;
        mScaleDistanceTouchDown =
            FloatMath.sqrt(mRotVecTouchDownX * mRotVecTouchDownX + mRotVecTouchDownY
                * mRotVecTouchDownY);

        mMultiTouchSinceTouchDown = true;
        break;
      case MotionEvent.ACTION_MOVE:
        // One-finger pan: the matrix is the snapshot translated by the whole distance from the
        // anchor.
        if (mCurrentTouchMode == TOUCH_MODE_FINGERS_ONE && mOptions.panMatrixWith1Pointer) {
          if (mResetTouchDown) {
            mResetTouchDown = false;
            mTouchDownX = aEvent.getX();
            mTouchDownY = aEvent.getY();
          }

          float diffX;
          float diffY;

          mMatrixCurrent.set(mMatrixTouchDown);

          diffX = aEvent.getX() - mTouchDownX;
          diffY = aEvent.getY() - mTouchDownY;

          // Pans when the slop check is off, panning is already on, or the distance exceeds the
          // slop; the negated <= also lets a NaN distance through.
          if (!mOptions.panCheckSlop1Pointer
              || mEnabledPan
              || !(Math.sqrt(diffX * diffX + diffY * diffY) <= mTouchSlopScaled * mSlopFactor)) {

            // First crossing only re-anchors at the current point: with slop 16, a 20 px move
            // leaves the matrix unchanged and a later move to 25 px pans by 5.
            if (!mEnabledPan) {
              mTouchDownX = aEvent.getX();
              mTouchDownY = aEvent.getY();
              mEnabledPan = true;
            } else {
              mMatrixCurrent.postTranslate(diffX, diffY);
              modifiedMatrix = true;

              // Called before mChangedMatrix is set at the end of this method, so it fires once
              // per gesture.
              if (!mChangedMatrix && mGestureListener != null) mGestureListener.onInteractionStart(true);
            }
          }

        } else if (mCurrentTouchMode == TOUCH_MODE_FINGERS_TWO) {
          // Two-finger move always counts as a change, so onMatrixChanged fires on every such
          // event.
          mMatrixCurrent.set(mMatrixTouchDown);
          modifiedMatrix = true;

          float diffX;
          float diffY;
          float scaleDiff;

          float aktDistX = .0f;
          float aktDistY = .0f;

          if (mOptions.panMatrixWith2Pointers) {
            calcCenterPoint(mTmpPF, aEvent);
            diffX = mTmpPF.x - mPointCenterTouchDownX;
            diffY = mTmpPF.y - mPointCenterTouchDownY;

            // The two-finger slop is three times the one-finger value; the if-else below is the
            // body of this condition.
            if (!mOptions.panCheckSlop2Pointer
                || mEnabledPan
                || !(Math.sqrt(diffX * diffX + diffY * diffY) <= 3
                    * mTouchSlopScaled
                    * mSlopFactor))

              if (!mEnabledPan) {
                mEnabledPan = true;
                mTranslateOffsetX = diffX;
                mTranslateOffsetY = diffY;
              } else {
                // Removes the offset captured when panning started so the content does not jump.
                diffX -= mTranslateOffsetX;
                diffY -= mTranslateOffsetY;
                mMatrixCurrent.postTranslate(diffX, diffY);

              }
          }

          // Computed even with zoom off, since rotation below also uses this vector.
          if (aEvent.getPointerCount() > 1) {
            aktDistX = aEvent.getX(0) - aEvent.getX(1);
            aktDistY = aEvent.getY(0) - aEvent.getY(1);
          } else {
            aktDistX = aEvent.getX();
            aktDistY = aEvent.getY();
          }

          if (mOptions.zoomMatrixWith2Pointers) {

            float scaleDistanceCurrent =
                FloatMath.sqrt(aktDistX * aktDistX + aktDistY * aktDistY);
            // Ratio of finger distances: 100 px at touch-down and 150 px now gives 1.5.
            scaleDiff = scaleDistanceCurrent / mScaleDistanceTouchDown;

            float newScaleFactor = mScaleFactorTouchDown * scaleDiff;
            float newScaleX = mMatrixCurrent.mapRadius(1) * newScaleFactor;
            // Clamps against the snapshot's scale: mapRadius 2, factor 1.5 and max 2.5 gives 3 >
            // 2.5, so the factor becomes 1.25.
            if (newScaleX < mMinScale) newScaleFactor = mMinScale / mMatrixCurrent.mapRadius(1);
            if (newScaleX > mMaxScale) newScaleFactor = mMaxScale / mMatrixCurrent.mapRadius(1);

            if (!mOptions.scaleCheckSlop2Pointer
                || mEnabledScale
                || newScaleFactor > mTouchSlopScaleUpper
                || newScaleFactor < mTouchSlopScaleLower) {

              // The enabling event re-bases the reference distance to the current one and scales
              // nothing, so scaling starts from ratio 1.
              if (!mEnabledScale) {
                mEnabledScale = true;

                if (aEvent.getPointerCount() > 1) {
                  aktDistX = aEvent.getX(0) - aEvent.getX(1);
                  aktDistY = aEvent.getY(0) - aEvent.getY(1);
                } else {
                  aktDistX = aEvent.getX();
                  aktDistY = aEvent.getY();
                }

                mScaleFactorTouchDown = mScaleFactorCurrent;
                mScaleDistanceTouchDown = FloatMath.sqrt(aktDistX * aktDistX + aktDistY * aktDistY);

              } else {
                calcCenterPoint(mTmpPF, aEvent);
                // Scales around the current midpoint, not the touch-down one, after the pan has
                // already been applied.
                mMatrixCurrent.postScale(newScaleFactor, newScaleFactor, mTmpPF.x, mTmpPF.y);
              }
            }
          }

          if (mOptions.rotateMatrixWith2Pointers) {
            // Angle between the touch-down vector and the current finger vector, as computed by
            // UtilMath.getAgle.
            float rotation =
                (float) UtilMath.getAgle(mRotVecTouchDownX, mRotVecTouchDownY, aktDistX, aktDistY);
            if (mInvertRotation) rotation = -rotation;

            // Tracked even before rotation is enabled; mRotationTouchDown takes it on the next
            // second-finger down.
            mRotationCurrent = mRotationTouchDown + rotation;

            // With the slop check on, rotation starts only once the angle exceeds 10 degrees; the
            // enabling event re-bases the reference vector and flag so the turn starts from zero.
            if (!mOptions.rotateCheckSlop2Pointer || mEnabledRotate || !(Math.abs(rotation) <= mTouchSlopRotate)) {
              if (!mEnabledRotate) {
                mEnabledRotate = true;

                if (aEvent.getPointerCount() > 1) {
                  mInvertRotation =
                      (aEvent.getX(0) > aEvent.getX(1) && aEvent.getY(0) < aEvent.getY(1))
                          || (aEvent.getX(0) < aEvent.getX(1) && aEvent.getY(0) > aEvent.getY(1));
                  mRotVecTouchDownX = aEvent.getX(0) - aEvent.getX(1);
                  mRotVecTouchDownY = aEvent.getY(0) - aEvent.getY(1);
                } else {
                  mRotVecTouchDownX = aEvent.getX();
                  mRotVecTouchDownY = aEvent.getY();
                }

                mScaleFactorTouchDown = mScaleFactorCurrent;
              } else {
                calcCenterPoint(mTmpPF, aEvent);
                // Rotates around the current midpoint after pan and scale.
                mMatrixCurrent.postRotate(rotation, mTmpPF.x, mTmpPF.y);
              }
            }
          }

          if (!mChangedMatrix && mGestureListener != null) mGestureListener.onInteractionStart(true);
        }

        break;
    }

    // Only moves that changed the matrix set mChangedMatrix and notify the listener, with
    // touchBased true.
    if (modifiedMatrix) {
      mChangedMatrix = true;
      if (mGestureListener != null) mGestureListener.onMatrixChanged(mMatrixCurrent, true);
    }
    return true;
  }

  public void setMinScale(float aMinScaleX) {
    mMinScale = aMinScaleX;
  }

  public void setMaxScale(float aMaxScaleX) {
    mMaxScale = aMaxScaleX;
  }

  /**
   * Sets both matrices from a nine-value array, so a running gesture continues from these values.
   */
  public void setCurrentMatrix(float[] values) {
    mMatrixCurrent.setValues(values);
    mMatrixTouchDown.setValues(values);
  }

  public GDOptions getOptions() {
    return mOptions;
  }

  /**
   * Overrides the ViewConfiguration value; mSlopFactor still multiplies it.
   */
  public void setTouchSlopScaled(int slopScaled) {
    mTouchSlopScaled = slopScaled;
  }

  /**
   * Setzt einen Faktor welche die maximal (und minimal!) Abweichungen bestimmt, bis es als gestik
   * erkannt wird
   *
   * @param factor (Default 1!!)
   */
  public void setSlopFactor(float factor) {
    mSlopFactor = factor;
  }

  /**
   * Resets both matrices to identity without notifying the listener.
   */
  public void resetMatrix() {
    mMatrixCurrent.reset();
    mMatrixTouchDown.reset();
  }

  /**
   * True if a second finger went down since the last first-finger down.
   */
  public boolean isMultiTouchSinceTouchDown() {
    return mMultiTouchSinceTouchDown;
  }
}
