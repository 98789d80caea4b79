/*
 * Shows a fullscreen, dimmed, translucent dialog whose content sits in a framed speech balloon
 * placed next to a target rectangle, or centered when there is none. A constructor hands the
 * target and config to init, which builds a FullscreenLayout, asks the subclass for content via
 * createContent, and installs the layout as the window content. FullscreenLayout.onMeasure picks
 * the screen quadrant holding the target's center, loads the matching arrow drawables and limits
 * the content's height to the space beside the target. onLayout then puts the frame above or below
 * the target and chooses the left or right arrow, and draw paints that arrow over the children.
 */
package de.brilaro.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import de.brilaro.lib.widget.ViewHelper;

public abstract class DialogSpeechBalloon extends Dialog {
    /**
     * Scratch buffer for getLocationOnScreen, static and so reused by every instance; its values
     * are read straight after each fill.
     */
    private static final int[]             mTmpPoint   = new int[2];
    private          boolean               mIsCanceled = false;
    private          FullscreenLayout      mViewRoot;
    private          DialogSpeechBallonConfig mConfig;

    public DialogSpeechBalloon(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        init(context, null, new DialogSpeechBallonConfig());
    }

    public DialogSpeechBalloon(Context context, Rect target, DialogSpeechBallonConfig config) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        init(context, target, config);
    }

    public DialogSpeechBalloon(Context context, View targetView) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        // Builds the target from the view's screen position and measured size, so the view must
        // already be measured; an unmeasured view gives an empty rect at its origin.
        targetView.getLocationOnScreen(mTmpPoint);
        Rect r = new Rect(mTmpPoint[0], mTmpPoint[1], mTmpPoint[0] + targetView.getMeasuredWidth(), mTmpPoint[1] + targetView.getMeasuredHeight());
        init(context, r, new DialogSpeechBallonConfig());
    }

    public DialogSpeechBalloon(Context context, View targetView, DialogSpeechBallonConfig config) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        Rect r = null;
        if (targetView != null) {
            targetView.getLocationOnScreen(mTmpPoint);
            r = new Rect(mTmpPoint[0], mTmpPoint[1], mTmpPoint[0] + targetView.getMeasuredWidth(), mTmpPoint[1] + targetView.getMeasuredHeight());
        }
        init(context, r, config);
    }

    public DialogSpeechBalloon(Context context, Rect target) {
        this(context, target, new DialogSpeechBallonConfig());
    }

    /**
     * Runs inside the super constructor chain, so the createContent and getPadding overrides run
     * before the subclass's own field initializers.
     */
    private void init(Context context, Rect target, DialogSpeechBallonConfig config) {
        // Window features must be requested before any content view is set, which happens at the
        // end of this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window wnd = getWindow();
        WindowManager.LayoutParams lp = wnd.getAttributes();
        // Dims whatever lies behind the dialog to 70% darkness; FLAG_DIM_BEHIND below turns the
        // dim on.
        lp.dimAmount = 0.7f;
        wnd.setAttributes(lp);
        wnd.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        wnd.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Must be assigned before FullscreenLayout is built, because its constructor reads the
        // background resource from the config; a null config fails there.
        mConfig = config;

        mViewRoot = new FullscreenLayout(context, target);
        View content = createContent(context);
        if (content != null) {
            // Taps on the root cancel the dialog, but the frame around the content is itself
            // clickable, so taps inside the balloon are consumed and only taps outside it cancel.
            setCanceledOnClickOutside(true);
            mViewRoot.addView(content);
            mViewRoot.setClickable(true);
            super.setContentView(mViewRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }
    }

    public void setCanceledOnClickOutside(boolean cancel) {
        if (cancel) {
            mViewRoot.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    cancel();
                }
            });
        } else {
            mViewRoot.setOnClickListener(null);
        }
    }

    @Override
    public void cancel() {
        // Set before delegating so anything reacting to the cancel already sees isCanceled()
        // return true; the flag is never cleared.
        mIsCanceled = true;
        super.cancel();
    }

    /**
     * Returns true, if the dialog was canceled.
     */
    public boolean isCanceled() {
        return mIsCanceled;
    }

    @Override
    public void setContentView(View view) {
        // The view goes into the balloon frame rather than replacing it, so it sits alongside any
        // view createContent already added.
        mViewRoot.addView(view);
        mViewRoot.setClickable(true);
        super.setContentView(mViewRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    /**
     * Hook that receives the stored target rect itself on every layout pass, so changes made here
     * carry over into later passes.
     */
    protected void modifyTarget(Rect target) {

    }

    /**
     * Minimum content height checked in onMeasure; if it fits neither above nor below the target,
     * the target is dropped and the content is centered.
     */
    protected int getContentMinHeight() {
        return 0;
    }

    protected int getContentMinWidth() {
        return 0;
    }

    /**
     * The distance between the frame and the content view.
     */
    protected int getPadding() {
        // Read once by the FullscreenLayout constructor and subtracted twice from the height
        // available to the content.
        return ViewHelper.dipToPix(getContext(), 4);
    }

    /**
     * Create the content of this dialog.
     */
    public abstract View createContent(Context context);

    /**
     * Root view of the dialog; its only direct child is the background frame, and every view added
     * through addView goes inside that frame.
     */
    private class FullscreenLayout extends ViewGroup {
        private static final int QUADRANT_NOT_ASSIGNED = 0;
        private static final int QUADRANT_TOP_LEFT     = 1;
        private static final int QUADRANT_TOP_RIGHT    = 2;
        private static final int QUADRANT_BOT_LEFT     = 3;
        private static final int QUADRANT_BOT_RIGHT    = 4;
        // The frame around the content view
        private FrameLayout mRoot;
        /**
         * Target in screen coordinates; set to null for good once onMeasure finds the content too
         * big to fit beside it.
         */
        private       Rect     mTarget;
        private       Drawable mArrow;
        /**
         * Arrow drawables for the current quadrant's left and right variants; mArrow points at
         * whichever one onLayout picked.
         */
        private       Drawable mArrowLeft;
        private       Drawable mArrowRight;
        private final int      mPadding; // adds additional space around the content view
        private final int      mArrowTranslation;
        private final int      mDistanceToTarget;
        /**
         * Starts as QUADRANT_NOT_ASSIGNED, so the first measure pass always loads the arrow
         * drawables.
         */
        private       int      mCurrentQuadrant = 0;

        public FullscreenLayout(Context context, Rect target) {
            super(context);

            mTarget = target;
            mPadding = getPadding();
            // Allows the overridden draw to run for this ViewGroup so the arrow is painted over
            // the children.
            setWillNotDraw(false);

            mArrowTranslation = ViewHelper.dipToPix(context, 8);
            mDistanceToTarget = ViewHelper.dipToPix(context, 10);

            mRoot = new FrameLayout(context);
            mRoot.setClickable(true);
            if (mConfig.drawableResBackground > 0) {
                mRoot.setBackgroundResource(mConfig.drawableResBackground);
            }
            super.addView(mRoot, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        @Override
        public void addView(View child) {
            // Redirects added views into the frame, so getChildAt(0) on this layout is always the
            // frame.
            mRoot.addView(child, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = getWidth();
            int h = getHeight();
            // This is the frame, measured to wrap the content in onMeasure.
            View content = getChildAt(0);
            if (content != null) {
                int bgTop;
                int bgLeft;
                if (mTarget != null) {
                    // place content above or below the target
                    int arrowLeft = 0;
                    int arrowTop = 0;
                    modifyTarget(mTarget);
                    // A target in the lower half puts the balloon above it with the arrow
                    // overlapping the frame's bottom edge by mArrowTranslation; otherwise the
                    // balloon goes below the target and the arrow overlaps its top edge.
                    if (mCurrentQuadrant == QUADRANT_BOT_LEFT || mCurrentQuadrant == QUADRANT_BOT_RIGHT) {
                        bgTop = mTarget.top - content.getMeasuredHeight() - mDistanceToTarget;
                        if (mArrow != null) {
                            arrowTop = bgTop + content.getMeasuredHeight() - mArrowTranslation;
                        }
                    } else {
                        bgTop = mTarget.bottom + mDistanceToTarget;
                        if (mArrow != null) {
                            arrowTop = bgTop - mArrow.getIntrinsicHeight() + mArrowTranslation;
                        }
                    }
                    int targetCenterX = mTarget.centerX();
                    if (mCurrentQuadrant == QUADRANT_BOT_RIGHT || mCurrentQuadrant == QUADRANT_TOP_RIGHT) {
                        // On the right half the target's center sits 75% across the balloon,
                        // clamped to the screen edges; e.g. w=1080, width 400, center 900 gives
                        // min(680, 600)=600, arrowLeft 900, and since 900 is not less than 900 the
                        // right arrow is used.
                        bgLeft = Math.min(w - content.getMeasuredWidth(), (int) (targetCenterX - content.getMeasuredWidth() * 0.75f));
                        if (bgLeft < 0) {
                            bgLeft = 0;
                        }
                        if (mArrow != null) {
                            arrowLeft = (int) (bgLeft + content.getMeasuredWidth() * 0.75f);
                            if (arrowLeft < targetCenterX) {
                                mArrow = mArrowLeft;
                            } else {
                                mArrow = mArrowRight;
                            }
                        }
                    } else {
                        // On the left half the target's center sits 25% across; e.g. center 200,
                        // width 400 gives bgLeft 100 and arrowLeft 200, and any arrow wider than
                        // zero then reaches past 200, so the right arrow is used.
                        bgLeft = Math.max(0, targetCenterX - content.getMeasuredWidth() / 4);
                        if (bgLeft + content.getMeasuredWidth() > w) {
                            bgLeft = w - content.getMeasuredWidth();
                        }
                        if (mArrow != null) {
                            arrowLeft = bgLeft + content.getMeasuredWidth() / 4;
                            if (arrowLeft + mArrow.getIntrinsicWidth() > targetCenterX) {
                                mArrow = mArrowRight;
                            } else {
                                mArrow = mArrowLeft;
                            }
                        }
                    }

                    // set the bounds here
                    if (mArrow != null) {
                        mArrow.setBounds(arrowLeft, arrowTop, arrowLeft + mArrow.getIntrinsicWidth(), arrowTop
                                + mArrow.getIntrinsicHeight());
                    }

                } else {
                    // center content both vertical and horizontal
                    bgLeft = w / 2 - content.getMeasuredWidth() / 2;
                    bgTop = h / 2 - content.getMeasuredHeight() / 2;
                }
                // The frame keeps its measured size; only its position depends on the target.
                content.layout(bgLeft, bgTop, bgLeft + content.getMeasuredWidth(), bgTop + content.getMeasuredHeight());
            }

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            // Always takes the full size offered, which fills the screen since the window is
            // fullscreen.
            setMeasuredDimension(w, h);

            View content = getChildAt(0);
            if (content != null) {
                if (mTarget != null) {
                    int contentH = getContentMinHeight();
                    int contentW = getContentMinWidth();
                    // Parsed as (height check) || (width check); e.g. h=1000, min height 600,
                    // target.top 400: 600>400 and 600>400, so the target is dropped.
                    if (contentH > mTarget.top && contentH > h - contentH || contentW > mTarget.left
                            && contentW > w - contentW) {
                        mTarget = null;
                    }
                }

                // calculate, which is the most preferable space for the content
                int contentHeight = h;
                int contentWidth = w;
                LayoutParams lp = content.getLayoutParams();
                if (mTarget != null) {
                    int targetCenterX = mTarget.centerX();
                    int currentQuadrant;
                    // The quadrant describes where the target is, not where the balloon goes: a
                    // bottom quadrant places the balloon above the target.
                    if (mTarget.centerY() > h / 2) {
                        // target is in bottom half. Check for left and right
                        // side
                        if (targetCenterX > w / 2) {
                            currentQuadrant = QUADRANT_BOT_RIGHT;
                        } else {
                            currentQuadrant = QUADRANT_BOT_LEFT;
                        }
                    } else {
                        // target is in top half. Check for left and right
                        // side
                        if (targetCenterX > contentWidth / 2) {
                            currentQuadrant = QUADRANT_TOP_RIGHT;
                        } else {
                            currentQuadrant = QUADRANT_TOP_LEFT;
                        }
                    }

                    Resources res = getContext().getResources();
                    switch (currentQuadrant) {

                        case QUADRANT_TOP_LEFT:
                        case QUADRANT_TOP_RIGHT:
                            // the current view orientation changed, maybe measuring again, maybe not. Hard to say
                            // if so, update the arrow values
                            if (currentQuadrant != mCurrentQuadrant) {
                                if (mConfig.drawableResArrowTopLeft > 0) {
                                    mArrowLeft = res.getDrawable(mConfig.drawableResArrowTopLeft);
                                }
                                if (mConfig.drawableResArrowTopRight > 0) {
                                    mArrowRight = res.getDrawable(mConfig.drawableResArrowTopRight);
                                }
                            }
                            // Room below the target; e.g. h=1920, bottom 300, distance 30, padding
                            // 12 gives 1920-300-30-24=1566.
                            contentHeight = h - mTarget.bottom - mDistanceToTarget - mPadding - mPadding;
                            break;
                        case QUADRANT_BOT_LEFT:
                        case QUADRANT_BOT_RIGHT:
                            if (currentQuadrant != mCurrentQuadrant) {
                                if (mConfig.drawableResArrowBottomLeft > 0) {
                                    mArrowLeft = res.getDrawable(mConfig.drawableResArrowBottomLeft);
                                }
                                if (mConfig.drawableResArrowBottomRight > 0) {
                                    mArrowRight = res.getDrawable(mConfig.drawableResArrowBottomRight);
                                }
                            }
                            contentHeight = mTarget.top - mDistanceToTarget - mPadding - mPadding;
                            break;
                        default:
                            break;

                    }
                    // by default use the left arrow
                    mArrow = mArrowLeft;
                    mCurrentQuadrant = currentQuadrant;
                }

                int wSpec;
                int hSpec;
                // The frame's params are WRAP_CONTENT in both directions, so it is measured
                // AT_MOST the full width and the computed height.
                if (lp.width == LayoutParams.FILL_PARENT) {
                    wSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
                } else if (lp.width == LayoutParams.WRAP_CONTENT) {
                    wSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST);
                } else {
                    wSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
                }
                if (lp.height == LayoutParams.FILL_PARENT) {
                    hSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY);
                } else if (lp.height == LayoutParams.WRAP_CONTENT) {
                    hSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST);
                } else {
                    hSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
                }

                content.measure(wSpec, hSpec);
            }
        }

        @Override
        public void draw(Canvas canvas) {
            // Drawn after the children, so the arrow appears on top of the frame's edge.
            super.draw(canvas);
            if (mTarget != null && mArrow != null) {
                mArrow.draw(canvas);
            }
        }
    }
}
