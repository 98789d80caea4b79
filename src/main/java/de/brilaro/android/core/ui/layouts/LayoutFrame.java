package de.brilaro.android.core.ui.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

import de.brilaro.android.core.ui.views.destroyable.ViewGroupDestroyable;

/**
 * <p>
 * A layout frame can host another view and position it within the available
 * space. This layout allows a view change transition if more than one view
 * is about to be added to this frame. In this case only the current view is
 * hosted.
 * </p>
 */
public class LayoutFrame extends ViewGroupDestroyable {

    /**
     * Holds Gravity bits; only the horizontal and vertical masks are read in onLayout. Zero, the
     * default, places the child at the top-left padding corner.
     */
    private int mGravity;
    /**
     * Kept here as well as in the superclass because onMeasure reads these values directly for the
     * empty case and as a lower bound.
     */
    private int mMinimumWidth = 0;
    private int mMinimumHeight = 0;
    /**
     * Values below 1 are read as a fraction, values of 1 or more as pixels; Float.MAX_VALUE means
     * no cap.
     */
    private float mMaximumWidth = Float.MAX_VALUE;
    private float mMaximumHeight = Float.MAX_VALUE;
    /**
     * The view that will be hosted once a running transition finishes. It can differ from
     * getChildAt(0) while the fade-out animation is still playing.
     */
    private View mViewCurrentNext;

    // ====================
    // Constructor
    // ====================
    public LayoutFrame(Context ctx) {
        super(ctx);
    }

    public LayoutFrame(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public LayoutFrame(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    // ====================
    // Custom methods
    // ====================
    public void setGravity(int gravity) {
        mGravity = gravity;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Quit, if no child is available
        if (getChildCount() < 1) {
            return;
        }

        // Gravities other than center and right/bottom, such as LEFT or TOP, fall through to the
        // padding offsets.
        int hGrav = mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vGrav = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
        int wLayout = getMeasuredWidth();
        int hLayout = getMeasuredHeight();
        // Only the first child is ever positioned; at most one child is hosted at a time.
        View target = getChildAt(0);

        // Check horizontal gravity
        int targetLeft = getPaddingLeft();
        switch (hGrav) {
            case Gravity.CENTER_HORIZONTAL:
                // Centering ignores padding, so padding only shifts children that use the default
                // gravity. Example: width 200 and child 50 gives left 75.
                targetLeft = wLayout / 2 - target.getMeasuredWidth() / 2;
                break;
            case Gravity.RIGHT:
                // Right alignment is flush with the outer edge; right padding is not subtracted.
                targetLeft = wLayout - target.getMeasuredWidth();
                break;
        }

        // Check vertical gravity
        int targetTop = getPaddingTop();
        switch (vGrav) {
            case Gravity.CENTER_VERTICAL:
                targetTop = hLayout / 2 - target.getMeasuredHeight() / 2;
                break;
            case Gravity.BOTTOM:
                targetTop = hLayout - target.getMeasuredHeight();
                break;
        }

        // The child keeps its measured size; this frame never stretches it here.
        target.layout(targetLeft, targetTop, targetLeft + target.getMeasuredWidth(),
                targetTop + target.getMeasuredHeight());
    }

    /**
     * <p>
     * Returns the content view of this layout frame, i.e. the child which is
     * currently hosted. While a transition between different content views is
     * running, this may still be the previous view.
     * </p>
     *
     * @return Returns the currently hosted <code>View</code> or <code>null</code>
     * if there is none.
     */
    public View getContentView() {
        // If no chjild has been added, the return view will be null
        if (getChildCount() < 1) {
            return null;
        }

        // Return the first child, as only one view is hosted.
        return getChildAt(0);
    }

    /**
     * @param minWidth
     * @see View#setMinimumWidth(int)
     */
    @Override
    public void setMinimumWidth(int minWidth) {
        // Stored locally as well as passed on, because onMeasure needs the value and View only
        // exposes it on newer API levels.
        mMinimumWidth = minWidth;
        super.setMinimumWidth(minWidth);
    }

    /**
     * @param minHeight
     * @see View#setMinimumHeight(int)
     */
    @Override
    public void setMinimumHeight(int minHeight) {
        mMinimumHeight = minHeight;
        super.setMinimumHeight(minHeight);
    }

    /**
     * <p>
     * Sets the maximum width if exact dimensions are given to child objects. It is
     * possible to maintain fixed dimension or to maintain relative dimensions.
     * </p>
     * <p>
     * If the given maxWidth is smaller than 1.0 the maximum width is interpreted as
     * relative value, otherwise it is interpreted absolute.
     * </p>
     *
     * @param maxWidth The maximum possible width.
     */
    public void setMaximumWidth(float maxWidth) {
        mMaximumWidth = maxWidth;
    }

    /**
     * <p>
     * Sets the maximum height if exact dimensions are given to child objects. It is
     * possible to maintain fixed dimension or to maintain relative dimensions.
     * </p>
     * <p>
     * If the given maxHeight is smaller than 1.0 the maximum height is interpreted as
     * relative value, otherwise it is interpreted absolute.
     * </p>
     *
     * @param maxHeight The maximum possible height.
     */
    public void setMaximumHeight(float maxHeight) {
        mMaximumHeight = maxHeight;
    }

    /**
     * @see View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int wRequested = MeasureSpec.getSize(widthMeasureSpec);
        int hRequested = MeasureSpec.getSize(heightMeasureSpec);

        // If no child is available, only return the minimum constraint
        if (getChildCount() < 1) {
            // With no child, EXACTLY keeps the requested size, AT_MOST caps the minimum at the
            // request, and UNSPECIFIED reports the minimum alone.
            int wMeasured = wRequested;
            int hMeasured = hRequested;

            if (wMode != MeasureSpec.EXACTLY) {
                if (wMode == MeasureSpec.AT_MOST) {
                    wMeasured = Math.min(wRequested, mMinimumWidth);
                } else {
                    wMeasured = mMinimumWidth;
                }
            }

            if (hMode != MeasureSpec.EXACTLY) {
                if (hMode == MeasureSpec.AT_MOST) {
                    hMeasured = Math.min(hRequested, mMinimumHeight);
                } else {
                    hMeasured = mMinimumHeight;
                }
            }

            setMeasuredDimension(wMeasured, hMeasured);
            return;
        }

        // A child is available, so lets just measure this child
        View target = getChildAt(0);
        // If the child has no layout params, the frame's own specs are passed through unchanged,
        // so padding and the maximum limits are not applied.
        LayoutParams tLayoutParams = target.getLayoutParams();
        if (tLayoutParams != null) {
            int wSpec;
            int hSpec;
            if (tLayoutParams.width == LayoutParams.MATCH_PARENT) {
                wSpec = MeasureSpec.makeMeasureSpec(wRequested - getPaddingLeft() - getPaddingRight(),
                        MeasureSpec.EXACTLY);
            } else if (tLayoutParams.width == LayoutParams.WRAP_CONTENT) {
                // If padding uses up all of the offered width, spec 0 is used, which is
                // UNSPECIFIED with size 0, and the child may take any width.
                if (wRequested - getPaddingLeft() - getPaddingRight() >= 1) {
                    // A relative maximum scales the request. Example: request 400 and max 0.5
                    // gives 200, then padding is subtracted. The padding check above uses the full
                    // request, so the limited size can still end up negative.
                    int maxWidth = mMaximumWidth < 1 ? (int) (wRequested * mMaximumWidth)
                            : (int) Math.min(wRequested, mMaximumWidth);
                    wSpec = MeasureSpec.makeMeasureSpec(maxWidth - getPaddingLeft() - getPaddingRight(),
                            MeasureSpec.AT_MOST);
                } else {
                    wSpec = 0;
                }
            } else {
                // A fixed child width is also capped by the maximum, and a relative maximum scales
                // the child's own width rather than the parent's. Padding is then subtracted even
                // from this fixed size.
                int maxWidth = mMaximumWidth < 1 ? (int) (tLayoutParams.width * mMaximumWidth)
                        : (int) Math.min(tLayoutParams.width, mMaximumWidth);
                wSpec = MeasureSpec.makeMeasureSpec(maxWidth - getPaddingLeft() - getPaddingRight(),
                        MeasureSpec.EXACTLY);
            }

            if (tLayoutParams.height == LayoutParams.MATCH_PARENT) {
                hSpec = MeasureSpec.makeMeasureSpec(hRequested - getPaddingTop() - getPaddingBottom(),
                        MeasureSpec.EXACTLY);
            } else if (tLayoutParams.height == LayoutParams.WRAP_CONTENT) {
                if (hRequested - getPaddingTop() - getPaddingBottom() >= 1) {
                    int maxHeight = mMaximumHeight < 1 ? (int) (hRequested * mMaximumHeight)
                            : (int) Math.min(hRequested, mMaximumHeight);
                    hSpec = MeasureSpec.makeMeasureSpec(maxHeight - getPaddingTop() - getPaddingBottom(),
                            MeasureSpec.AT_MOST);
                } else {
                    hSpec = 0;
                }
            } else {
                int maxHeight = mMaximumHeight < 1 ? (int) (tLayoutParams.height * mMaximumHeight)
                        : (int) Math.min(tLayoutParams.height, mMaximumHeight);
                hSpec = MeasureSpec.makeMeasureSpec(maxHeight - getPaddingTop() - getPaddingBottom(),
                        MeasureSpec.EXACTLY);
            }

            // The child must be measured before the frame's size is computed below, because that
            // size depends on the child's measured size.
            target.measure(wSpec, hSpec);
        } else {
            target.measure(widthMeasureSpec, heightMeasureSpec);
        }

        int wMeasured;
        int hMeasured;
        if (wMode != MeasureSpec.EXACTLY) {
            if (wMode == MeasureSpec.AT_MOST) {
                // In AT_MOST mode the frame wraps the child plus padding, grows to at least the
                // minimum, and never exceeds the request.
                wMeasured = Math.min(wRequested,
                        Math.max(target.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), mMinimumWidth));
            } else {
                wMeasured = Math.max(target.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), mMinimumWidth);
            }
        } else {
            wMeasured = wRequested;
        }

        if (hMode != MeasureSpec.EXACTLY) {
            if (hMode == MeasureSpec.AT_MOST) {
                hMeasured = Math.min(hRequested,
                        Math.max(target.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), mMinimumHeight));
            } else {
                hMeasured = Math.max(target.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), mMinimumHeight);
            }
        } else {
            hMeasured = hRequested;
        }

        setMeasuredDimension(wMeasured, hMeasured);
    }

    /**
     * @see ViewGroup#addView(View)
     */
    @Override
    public void addView(View child) {
        // Check, if there is already a child available. If this is the case, the
        // new child is added in a different way
        if (getChildCount() > 0) {
            // Adding to a frame that already has a child replaces that child instead of stacking
            // views. Note that the single-argument form gives the new view WRAP_CONTENT params.
            switchView(child);
        } else {
            // The first child is added directly, without animation, and becomes the transition
            // target.
            mViewCurrentNext = child;
            super.addView(child);
        }
    }

    /**
     * @see ViewGroup#addView(View, ViewGroup.LayoutParams)
     */
    @Override
    public void addView(View child, LayoutParams params) {
        // Check, if there is already a child available. If this is the case, the
        // new child is added in a different way
        if (getChildCount() > 0) {
            switchView(child, params);
        } else {
            mViewCurrentNext = child;
            super.addView(child, params);
        }
    }

    /**
     * <p>
     * Switches the view hosted by this layout with a new one applying a slight
     * scale animation. This is a conveniance method wrapping a call to
     * {@link LayoutFrame#switchView(View, android.view.ViewGroup.LayoutParams, boolean)}.
     * </p>
     *
     * @param newView The <code>View</code> which is going to be added.
     */
    public void switchView(View newView) {
        this.switchView(newView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * <p>
     * Switches the view hosted by this layout with a new one applying a slight
     * scale animation. This is a conveniance method wrapping a call to
     * {@link LayoutFrame#switchView(View, android.view.ViewGroup.LayoutParams, boolean)}.
     * </p>
     *
     * @param newView The <code>View</code> which is going to be added.
     */
    public void switchView(View newView, LayoutParams params) {
        this.switchView(newView, params, true);
    }

    /**
     * <p>
     * Switches the view hosted by this layout with a new one.
     * </p>
     *
     * @param newView The <code>View</code> which is going to be added.
     * @param animate If set to true a transition animation is going to
     *                be applied, so the node is replaced.
     */
    public void switchView(View newView, boolean animate) {
        this.switchView(newView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT), animate);
    }

    /**
     * Switches the view hosted by this layout with a new one.
     *
     * @param newView The <code>View</code> which is going to be added.
     * @param params  The <code>LayoutParams</code> which should be applied to the new
     *                view.
     * @param animate If set to true a transition animation is going to
     *                be applied, so the node is replaced.
     */
    public void switchView(final View newView, final LayoutParams params, boolean animate) {
        // Returns null when the frame is empty, and every later use of curView is guarded against
        // that.
        View curView = getChildAt(0);

        // Reset all current animations from the current view and
        // stop it
        if (curView != null) {
            Animation oldAnim = curView.getAnimation();
            if (oldAnim != null) {
                if (!oldAnim.hasEnded()) {
                    // Detaching the listener before it runs keeps an interrupted transition's end
                    // callback from swapping views again. Only the newest switch then completes.
                    oldAnim.setAnimationListener(null);
                }
            }
            curView.setAnimation(null);
            curView.clearAnimation();
        }

        // If the new view is already shown and no other view is pending
        // nothing is to be done
        if (mViewCurrentNext == newView && curView == newView) {
            return;
        }

        // Check if the animation should be applied and if it is possible, since
        // this layout may not be attached to a parent yet, or there is no view
        // yet
        if (!animate || getParent() == null || curView == null) {
            animate = false;
        }

        // Set this as the next view and check if it has to be added or
        // just the visibility has to be made visible
        mViewCurrentNext = newView;
        if (animate) {
            // Add a scale animation from the current view
            ScaleAnimation ctae1 = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, getWidth() / 2, getHeight() / 2);
            ctae1.setDuration(150);
            ctae1.setInterpolator(new AccelerateInterpolator());
            ctae1.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    // mViewCurrentNext is read when the animation ends, not captured when it
                    // starts, so the latest requested view is the one that gets added. The params
                    // used are those from this call.
                    if (getChildAt(0) != mViewCurrentNext) {
                        removeAllViews();
                        // Calls the superclass directly because this class's addView would send
                        // the call back into switchView.
                        LayoutFrame.super.addView(mViewCurrentNext, params);
                    }
                    ScaleAnimation ctaeScale = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, getWidth() / 2,
                            getHeight() / 2);
                    ctaeScale.setDuration(150);
                    ctaeScale.setInterpolator(new DecelerateInterpolator());
                    // The view is made visible in case the caller hid it before switching to it.
                    mViewCurrentNext.setVisibility(View.VISIBLE);
                    mViewCurrentNext.startAnimation(ctaeScale);
                }
            });
            curView.startAnimation(ctae1);
        } else {
            removeAllViews();
            super.addView(newView, params);
            newView.setVisibility(View.VISIBLE);
        }
    }
}
