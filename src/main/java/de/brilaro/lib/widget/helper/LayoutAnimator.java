package de.brilaro.lib.widget.helper;

import android.view.View;
import android.view.ViewGroup;

import de.brilaro.lib.widget.SmoothRotation;
import de.brilaro.lib.widget.interfaces.IViewRotatable;

/**
 * To use this class outsource your onLayout Method to layoutChildren(boolean changed,
 * int l, int t, int r, int b) and call {@link #onLayout(boolean, int, int, int, int)}
 */
public abstract class LayoutAnimator implements SmoothRotation.SmoothRotationListener,
    IViewRotatable {

  /**
   * While in ROTATION mode, onLayout drives the SmoothRotation frames in place of a normal layout.
   */
  static final int          LAYOUT_MODE_NORMAL   = 0;
  static final int          LAYOUT_MODE_ROTATION = 1;

  private ViewGroup         mParent              = null;
  private SmoothRotation    mSmoothRotation      = null;

  /**
   * aktuelles Layout verfahren
   */
  private int               mLayoutMode          = LAYOUT_MODE_NORMAL;

  /**
   * flag ob rotations start wartet
   */
  private boolean           mRotationStart       = false;

  /**
   * bool flag ob rotator auf onSizeChanged warten soll
   */
  private boolean           mWaitForOnSizeChanged = false;

  /**
   * derzeitige rotation des rotators
   */
  private float             mRotationAngleFrom;

  /**
   * derzeitige rotationsänderung des rotators
   */
  private int               mRotationChange;

  /**
   * for debug to test without rotation of single elements
   */
  private boolean           mDebugDisableLayoutRotation = false;

  public LayoutAnimator(ViewGroup viewgroup) {
    mParent = viewgroup;
    mSmoothRotation = new SmoothRotation(this);
  }

  @Override
  public void onOrientationChanged(int displayRotChange, int oldRotation, int newRotation,
      int newWidth,
      int newHeight, int oldWidth, int oldHeight, boolean silentRotation) {

    // Rotations while hidden or silent change nothing, and the layout stays in normal mode.
    if (mParent.getVisibility() == View.VISIBLE && !silentRotation) {

      mWaitForOnSizeChanged = true;
      // The start angle is the difference between the old and new rotation, so the animation runs
      // from there to the new orientation.
      mRotationAngleFrom = oldRotation - newRotation;
      mRotationChange = displayRotChange;
      mRotationStart = true;

      mLayoutMode = LAYOUT_MODE_ROTATION;
    }
  }

  /**
   * These only register the child for rotation; the caller's ViewGroup still has to add the view
   * itself.
   */
  public void addView(View child, int index, ViewGroup.LayoutParams params) {

    setViewRotation(child, !mDebugDisableLayoutRotation);
  }

  public void addView(View child, int index) {
    setViewRotation(child, !mDebugDisableLayoutRotation);
  }

  public void addView(View child, int width, int height) {
    setViewRotation(child, !mDebugDisableLayoutRotation);
  }

  public void addView(View child, ViewGroup.LayoutParams params) {
    setViewRotation(child, !mDebugDisableLayoutRotation);
  }

  public void addView(View child) {
    setViewRotation(child, !mDebugDisableLayoutRotation);
  }

  @Override
  public boolean isRotationAllowed() {
    return mParent.getVisibility() == ViewGroup.VISIBLE;
  }

  public void removeView(View view) {

    setViewRotation(view, false);
  }

  public void removeAllViews() {

    // Only the rotation registry is cleared here; the views themselves are not touched.
    mSmoothRotation.clear();
  }

  public void onSizeChanged(int w, int h, int oldw, int oldh) {

    mWaitForOnSizeChanged = false;
  }

  /**
   * setzt den status und sagt dem rotationsrechner bescheid ob viewgequiesed rotiert werden wird oder nicht
   * 
   * @param v
   * @param shouldRotate
   */
  public void setViewRotation(View v, boolean shouldRotate) {

    if (shouldRotate) {
      mSmoothRotation.addView(v);
    } else {
      mSmoothRotation.removeView(v);
    }
  }

  /**
   * Reschedules layout until onSizeChanged has arrived, and after that keeps re-posting itself to
   * advance the animation one frame per layout.
   */
  private Runnable mRequestLayout = new Runnable() {
                                    public void run() {
                                      /**
                                       * request new layout cause we need a onSizeChanged call before we can prcesse rotation calculation
                                       */
                                      if (!mWaitForOnSizeChanged) {
                                        mParent.requestLayout();
                                      }
                                    }
                                  };

  public void onLayout(boolean changed, int l, int t, int r, int b) {

    if (mLayoutMode == LAYOUT_MODE_NORMAL) {

      /**
       * normaler layout verfahren
       */
      layoutChildren(changed, l, t, r, b);

      /**
       * sagt dem rotationsrechner bescheid das er die views einmessen kann
       */
      mSmoothRotation.initIfNeeded();
    } else {

      /**
       * auf den erstrn onSizeChanged warten dieser wird über die rotationsmatrix gerufen
       */
      if (mWaitForOnSizeChanged) {

        // The rotation cannot be computed before the new size is known, so the layout is retried
        // on the next loop.
        mParent.post(mRequestLayout);

      } else {

        // Once the rotation frames have finished, mode is NORMAL again, so this branch runs the
        // normal layout.
        if (mLayoutMode == LAYOUT_MODE_NORMAL) {

          /**
           * normaler layout verfahren
           */
          layoutChildren(changed, l, t, r, b);

          /**
           * sagt dem rotationsrechner bescheid das er die views einmessen kann
           */
          mSmoothRotation.initIfNeeded();

        } else {

          // The children are laid out once at the new size before startRotAnimation, so the
          // animation has final positions to interpolate toward.
          if (mRotationStart) {

            /**
             * sagt dem rotation deltarechner bescheid wie groß
             * layout is
             */
            layoutChildren(changed, l, t, r, b);

            /**
             * startet alle animationen
             */
            mSmoothRotation.startRotAnimation(mRotationChange, mRotationAngleFrom,
                mParent.getMeasuredWidth(),
                mParent.getMeasuredHeight(), 0, 0);

            mRotationStart = false;
          }

          /**
           * startet ein frame
           */
          if (!mSmoothRotation.layout()) {

            /**
             * animation ist beendet wieder in den normalen layout modus zurückwechseln
             */
            mLayoutMode = LAYOUT_MODE_NORMAL;
          }

          mParent.invalidate();
          mParent.post(mRequestLayout);
        }
      }
    }

  }

  abstract public void layoutChildren(boolean changed, int l, int t, int r, int b);

  /**
   * Fixes both the layout params and an EXACTLY measure to the size that SmoothRotation gives, so
   * a later measure pass keeps that size.
   */
  @Override
  public void SR_measureView(View v, int width, int height) {

    ViewGroup.LayoutParams lp = v.getLayoutParams();

    if (lp != null) {

      lp.width = width;
      lp.height = height;
    }

    v.measure(
        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
  }
}
