package de.brilaro.lib.widget.helper;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import de.brilaro.lib.utils.Log;
import de.brilaro.lib.view.animation.AlphaAnimation;

/**
 * Detects the pan- and zoom gestures.
 */
public class PinchAndZoomGestureDetector implements ComplexGestureDetector {
	private static final boolean PRINT_DEBUG = false;

	public static final int NONE = 0;
	public static final int DRAG = 1;
	public static final int ZOOM = 2;

	private static final int DURATION_ZOOM = 350;

	protected ScaleGestureDetector mDetector;

	protected ComplexGestureDetector.OnGestureListener mGestureListener;
	protected ComplexGestureDetector.GestureOptions mOptions;

	protected float mStartX;
	protected float mStartY;
	protected float mOldScale;
	protected float mFocusX;
	protected float mFocusY;
	protected float mCurrentScaleFactor;
	protected int mCurrentMode;

	protected PointF mCenterPoint = new PointF();

	protected Matrix mCurrentMatrix = new Matrix(); 	// current matrix
	protected Matrix mOldMatrix = new Matrix(); 		// the matrix before each gesture

	private AlphaAnimation mAnimZoom;
	private AlphaAnimation mAnimScaleTranslate;

	private float mStartScaleX;
	private float mStartScaleY;
	private float mDeltaX;
	private float mDeltaY;
	private float mDeltaScaleX;
	private float mDeltaScaleY;

	/**
	 * Shared by every instance as scratch space, so instances must only be used from one thread,
	 * such as the UI thread.
	 */
	private static final float[] mMatrixValues = new float[9];
	private static final Transformation mTrans = new Transformation();

	/**
	 * Public constructor to create a new instance.
	 * @param ctx
	 */
	public PinchAndZoomGestureDetector(Context ctx) {
		mStartX = 0.0f;
		mStartY = 0.0f;
		mCurrentScaleFactor = 1.0f;
		mDetector = new ScaleGestureDetector(ctx, new ScaleListener());
		mOptions = new ComplexGestureDetector.GestureOptions();
	}

	/**
	 * Sets the options for the gestures.
	 *
	 * @param options
	 * @note Be aware that the scale is reset.
	 */
	@Override
	public void setGestureOptions(ComplexGestureDetector.GestureOptions options) {
		mOptions = options;
		mCurrentScaleFactor = 1.0f;
		mOldScale = 1.0f;
	}

	/**
	 * Gets the options for the gestures.
	 *
	 * @return
	 */
	public ComplexGestureDetector.GestureOptions getGesturesOptions() {
		return mOptions;
	}

	/**
	 * Sets the state listener for gestures.
	 * @param gesture
	 */
	@Override
	public void setOnGestureListener(ComplexGestureDetector.OnGestureListener gesture) {
		mGestureListener = gesture;
	}

	/**
	 * With one pointer this is that pointer's position; otherwise it is the midpoint of the first
	 * two pointers, and any further pointers are ignored. Example: (10,20) and (30,60) give
	 * (20,40).
	 */
	public static final void calcCenterPoint(PointF point, MotionEvent event) {
		if (event.getPointerCount() == 1) {
			point.set(event.getX(0), event.getY(0));
		} else {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}
	}

	private void debugTrackFinger(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN: {
				  int pointerIndex = event.getActionIndex();
				  int pointerId = event.getPointerId(pointerIndex);
				Log.d(getClass(), "Down", pointerId + " " + event.getX(pointerIndex) + " " + event.getY(pointerIndex));
			}
			break;
			case MotionEvent.ACTION_POINTER_UP: {
				  int pointerIndex = event.getActionIndex();
				  int pointerId = event.getPointerId(pointerIndex);
				Log.d(getClass(), "UP", pointerId + " " + event.getX(pointerIndex) + " " + event.getY(pointerIndex));
			}
			break;
		}
	}

	/**
	 * Returns the current matrix. <b>LIVE OBJECT!</b>
	 * @return
	 */
	public Matrix getCurrentMatrix() {
		return mCurrentMatrix;
	}

	/**
	 * Sets the current matrix. <b>!!WARNING!!</b> This will not notify the
	 * listener about changes, you have to call the corresponding listener or
	 * use the repaint method of the view!
	 * @param m
	 */
	public void setCurrentMatrix(Matrix m) {
		mCurrentMatrix.set(m);
	}

	public void zoomBy(float zoomByX, float zoomByY) {
		mCurrentMatrix.getValues(mMatrixValues);
		// Only the X scale is checked against the limits; the same factor is applied to both axes,
		// so the Y scale is assumed to match it.
		float zoom = mMatrixValues[Matrix.MSCALE_X] * zoomByX;

		if ( zoom < mOptions.minimumZoom ) {
			// Clamps by dividing the limit by the current scale. Example: scale 2, minimum 0.5
			// gives a factor of 0.25.
			zoomByX = mOptions.minimumZoom / mMatrixValues[Matrix.MSCALE_X];
		} else if ( zoom > mOptions.maximumZoom ) {
			zoomByX = mOptions.maximumZoom / mMatrixValues[Matrix.MSCALE_X];
		}

		// set new zoom factor.
		mCurrentMatrix.postScale(zoomByX, zoomByX, mFocusX, mFocusY);

		if ( mGestureListener != null ) {
			mGestureListener.onMatrixChanged(mCurrentMatrix);
		}
	}

	/**
	 * Only starts the animation; the matrix changes as hasAnimationEnded is called for each frame.
	 */
	public void zoomByAnimated(float zoomBy, float focusX, float focusY) {
		if ( mAnimZoom == null ) {
			mAnimZoom = new AlphaAnimation(0, 0);
			mAnimZoom.setDuration(DURATION_ZOOM);
			mAnimZoom.setInterpolator(new AccelerateDecelerateInterpolator());
		}
		mFocusX = focusX;
		mFocusY = focusY;
		mOldMatrix.set(mCurrentMatrix);
		// The alpha value runs from 1 to zoomBy and is used as the scale factor applied to the
		// saved matrix.
		mAnimZoom.set(1, zoomBy);
		mAnimZoom.startNow();
	}

	public void setScaleTranslate(float scaleX, float scaleY, float transX,
								  float transY, boolean animated) {
		if ( animated ) {
			if ( mAnimScaleTranslate == null ) {
				mAnimScaleTranslate = new AlphaAnimation(0, 0);
				mAnimScaleTranslate.setDuration(DURATION_ZOOM);
				mAnimScaleTranslate.setInterpolator(new AccelerateDecelerateInterpolator());
			}
			// Rotation or skew in the current matrix is lost, because each frame rebuilds the
			// matrix from scale and translation only.
			mCurrentMatrix.getValues(mMatrixValues);
			mStartX = mMatrixValues[Matrix.MTRANS_X];
			mStartY = mMatrixValues[Matrix.MTRANS_Y];
			mStartScaleX = mMatrixValues[Matrix.MSCALE_X];
			mStartScaleY = mMatrixValues[Matrix.MSCALE_Y];
			mDeltaX = transX - mStartX;
			mDeltaY = transY - mStartY;
			mDeltaScaleX = scaleX - mStartScaleX;
			mDeltaScaleY = scaleY - mStartScaleY;

			mAnimScaleTranslate.set(0, 1);
			mAnimScaleTranslate.startNow();
		} else {
			mCurrentMatrix.setScale(scaleX, scaleY);
			mCurrentMatrix.postTranslate(transX, transY);
			if ( mGestureListener != null ) {
				mGestureListener.onMatrixChanged(mCurrentMatrix);
			}
		}
	}

	/**
	 * Returns true while an animation is still running and moves the matrix one step. The zoom
	 * animation takes priority over the scale-translate animation.
	 */
	public boolean hasAnimationEnded() {
		boolean ret = true;
		if ( mAnimZoom != null && !mAnimZoom.hasEnded() ) {
			mAnimZoom.getTransformation(
					AnimationUtils.currentAnimationTimeMillis(), mTrans);
			// Each frame restarts from the matrix saved at the start, so that zoom factors do not
			// add up from frame to frame.
			mCurrentMatrix.set(mOldMatrix);
			zoomBy(mTrans.getAlpha(), mTrans.getAlpha());
		} else if ( mAnimScaleTranslate != null
				&& !mAnimScaleTranslate.hasEnded() ) {
			mAnimScaleTranslate.getTransformation(
					AnimationUtils.currentAnimationTimeMillis(), mTrans);
			float factor = mTrans.getAlpha();
			mCurrentMatrix.setScale(mStartScaleX + mDeltaScaleX * factor,
					mStartScaleY + mDeltaScaleY * factor);
			mCurrentMatrix.postTranslate(mStartX + mDeltaX * factor, mStartY
					+ mDeltaY * factor);
			if ( mGestureListener != null ) {
				mGestureListener.onMatrixChanged(mCurrentMatrix);
			}
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Called when an motion event occurs.
	 * @param event
	 * @return true if the touch has to be consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		boolean haveToNotify = false;
		// Touches are ignored while an animated zoom is running, because the gesture would
		// otherwise overwrite the animated matrix.
		if ( mAnimZoom == null || mAnimZoom.hasEnded() ) {
			ret = true;

			if ( PRINT_DEBUG ) {
				debugTrackFinger(event);
			}

			// Runs before the switch so that mCurrentScaleFactor is up to date when ACTION_MOVE
			// uses it.
			mDetector.onTouchEvent(event);

			float deltaX;
			float deltaY;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mCurrentMode = DRAG;
				mOldMatrix.set(mCurrentMatrix);
				mStartX = event.getX();
				mStartY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				mCurrentMode = ZOOM;
				calcCenterPoint(mCenterPoint, event);
				mFocusX = mCenterPoint.x;
				mFocusY = mCenterPoint.y;
				mOldMatrix.set(mCurrentMatrix);
				// Saves the scale factor at the start of the pinch; the ratio to it gives the
				// scale change for the gesture.
				mOldScale = mCurrentScaleFactor;
				break;
			case MotionEvent.ACTION_UP:
				mCurrentMode = NONE;
				mOldMatrix.set(mCurrentMatrix);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// use the remaining pointer as the new drag start
				mCurrentMode = DRAG;
				mOldMatrix.set(mCurrentMatrix);
				int newIdx = 0;
				// The event still counts the lifting pointer, so two pointers means one remains.
				// The remaining pointer becomes the new drag origin, so the image does not jump.
				if ( event.getPointerCount() == 2 ) {
					  int index = event.getActionIndex();
					if ( index == 0 ) {
						newIdx = 1;
					} else {
						newIdx = 0;
					}

					mStartX = event.getX(newIdx);
					mStartY = event.getY(newIdx);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				float dragFactorX = 0.0f;
				float dragFactorY = 0.0f;

				// Pointer index 0 is used even when it is not the pointer that started the drag.
				deltaX = event.getX(0) - mStartX;
				deltaY = event.getY(0) - mStartY;
				if ( mCurrentMode == DRAG && mOptions.panMatrixWith1Pointer) {
					// The translation is applied to the matrix from gesture start, so delta is
					// measured from the start of the gesture rather than from the last event.
					mCurrentMatrix.set(mOldMatrix);
					mCurrentMatrix.postTranslate(deltaX, deltaY);
					haveToNotify = true;
				} else if ( mCurrentMode == ZOOM
						&& mOptions.zoomMatrixWith2Pointers) {
					// reset the matrix to the original matrix before any changes
					// occurred.
					mCurrentMatrix.set(mOldMatrix);

					if ( mOptions.panMatrixWith2Pointers ) {
						// detect pan by the center of the two pointers
						calcCenterPoint(mCenterPoint, event);
						dragFactorX = mCenterPoint.x - mFocusX;
						dragFactorY = mCenterPoint.y - mFocusY;
					}

					// pan the already scaled matrix
					// caution: we dont use the focus as reference for panning.
					// we use the
					// translation to the screen coordinate origin, note that the
					// mCurrentMatrix
					// contains already the scaling. Otherwise the dW, dH values must be
					// scaled
					// here to fit the already zoomed screen.
					mCurrentMatrix.postTranslate(dragFactorX, dragFactorY);

					// adapt the scale factor of the current modifier matrix according
					// to the
					// difference between the last known scale factor and the current
					// scale factor.
					float scaleDiff = mCurrentScaleFactor / mOldScale;

					mCurrentMatrix.getValues(mMatrixValues);
					float zoom = mMatrixValues[Matrix.MSCALE_X] * scaleDiff;

					if ( zoom < mOptions.minimumZoom ) {
						scaleDiff = mOptions.minimumZoom
								/ mMatrixValues[Matrix.MSCALE_X];
					} else if ( zoom > mOptions.maximumZoom ) {
						scaleDiff = mOptions.maximumZoom
								/ mMatrixValues[Matrix.MSCALE_X];
					}

					// set new zoom factor.
					// caution: our recent pan procedure uses the pan as an absolute
					// translation, i.e. to the origin of the coordinate system.
					// Thats why we have
					// to add our recent calculated pan factor.
					mCurrentMatrix.postScale(scaleDiff, scaleDiff,
							mFocusX + dragFactorX, mFocusY + dragFactorY);
					haveToNotify = true;
				}

				break;
			}

			if ( haveToNotify && mGestureListener != null ) {
				mGestureListener.onMatrixChanged(mCurrentMatrix);
			}
		}

		return ret;
	}

	private  class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Gathers every step of the scale into one running product, which persists between
			// gestures.
			mCurrentScaleFactor *= detector.getScaleFactor();
			return true;
		}
	}
}
