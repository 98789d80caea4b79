/*
 * A settings panel hangs from the top of its parent and opens or closes when its round button is
 * tapped or flung vertically. onMeasure sizes the panel from its single content view and the
 * current mode, onLayout puts the button at the bottom centre with the content above it, and
 * draw() tiles a bottom strip and, unless closed, a centre area behind them. openMenu and
 * closeMenu share one TranslateAnimation and step mMode through closed, moving and open, telling
 * the listener at the start and end of each change. hide and show slide the whole panel up out of
 * view or back down by the closed height.
 */
package de.brilaro.athentech.perfectlyclear.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;

import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.athentech.perfectlyclear.RWrapper;
import de.brilaro.lib.utils.Android;
import de.brilaro.lib.view.animation.TranslateAnimation;
import de.brilaro.lib.view.tooltip.TTHotSpot;
import de.brilaro.lib.view.tooltip.Tooltip;
import de.brilaro.lib.view.tooltip.TooltipProvider;
import de.brilaro.lib.widget.ViewHelper;
import de.brilaro.lib.widget.helper.TouchEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves one tooltip hotspot on the open/close button through getTooltips.
 */
public class ViewSettingsMenu extends ViewGroup implements TooltipProvider {

    /**
     * onMenuOpening and onMenuClosing fire as soon as a change starts. onMenuOpened and
     * onMenuClosed fire from the animation's end callback.
     */
    public interface ViewSettingsMenuListener {

        void onMenuOpened();

        void onMenuClosed();

        void onMenuOpening();

        void onMenuClosing();
    }

    /**
     * Duration in milliseconds, as Animation.setDuration takes it.
     */
    private static final int DURATION_OPENCLOSE = 750;

    private ImageButton mBtnOpenClose;
    private int mBtnOpenCloseSize;
    private View mContentView;
    /**
     * Set to 48 dip in pixels. It is the panel height when closed and the distance hide and show
     * slide.
     */
    private int mHeightClosed;
    /**
     * Starts at 100 dip but onMeasure overwrites it whenever a content view is set.
     */
    private int mHeightOpened;
    /**
     * Distance above the measured bottom at which draw() places the origin for the background
     * strip and the columns above it.
     */
    private int mPaddingBottom;
    private int mContentViewPaddingBottom;

    /**
     * Extra width and height added around the content's measured size in onMeasure.
     */
    private int mContentViewExtraSpaceX;
    private int mContentViewExtraSpaceY;

    // bottom background
    private Drawable mBGBot;
    private int mBGBotWidth;
    private int mBGBotHeight;
    private Drawable mBGBotLeft;
    private Drawable mBGBotRight;
    private Drawable mBGBotCenter;
    /**
     * X position of the bottom centre piece, worked out in onMeasure so that the piece sits
     * centred in the measured width.
     */
    private int mBGBotCenterLeft;
    // vertical background
    private Drawable mBGCenter;
    private Drawable mBGCenterLeft;
    private Drawable mBGCenterRight;

    private int mSolidHeight;

    /**
     * mMode goes closed to moving in openMenu, moving to open at the end of that animation, and
     * open straight to closed at the end of the closing animation.
     */
    private static final int MODE_CLOSED = 0;
    private static final int MODE_MOVING = 1;
    private static final int MODE_OPEN = 2;
    private int mMode = MODE_CLOSED;

    private TranslateAnimation mAnimOpenClose;
    private ViewSettingsMenuListener mListener;

    public ViewSettingsMenu(Context context) {
        super(context);
        init(context);
    }

    public ViewSettingsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewSettingsMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setListener(ViewSettingsMenuListener l) {
        this.mListener = l;
    }

    /**
     * The old content view is removed first, so the panel holds at most one besides the button.
     * contentView must be non-null because its visibility is set at once; while closed it is
     * hidden.
     */
    public void setContentView(View contentView) {
        if (mContentView != null) {
            removeView(mContentView);
        }
        mContentView = contentView;
        if (mMode == MODE_CLOSED) {
            mContentView.setVisibility(INVISIBLE);
        }
        else {
            mContentView.setVisibility(VISIBLE);
        }
        addView(mContentView);
        forceLayout();
        requestLayout();
    }

    public View getContentView() {
        return mContentView;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    /**
     * Does nothing unless visible. When closed, a running translate animation is retargeted to end
     * at -mHeightClosed; otherwise a new one slides from 0 to -mHeightClosed. When not closed,
     * only the end value of the shared open/close animation is changed and nothing is started.
     * Example: 48 dip at density 2 slides up 96 px.
     */
    public void hide(long animDuration) {
        if (getVisibility() == VISIBLE) {
            if (mMode == MODE_CLOSED) {
                Animation anim = getAnimation();
                if (anim != null && !anim.hasEnded() && anim instanceof de.brilaro.lib.view.animation.TranslateAnimation) {
                    de.brilaro.lib.view.animation.TranslateAnimation tAnim = (de.brilaro.lib.view.animation.TranslateAnimation) anim;
                    tAnim.setToYValue(-mHeightClosed);
                    tAnim.setDuration(animDuration);
                    startAnimation(tAnim);
                }
                else {
                    de.brilaro.lib.view.animation.TranslateAnimation tAnim = new de.brilaro.lib.view.animation.TranslateAnimation(0, 0, 0, -mHeightClosed);
                    tAnim.setDuration(animDuration);
                    startAnimation(tAnim);
                }
            }
            else {
                mAnimOpenClose.setToYValue(-mHeightOpened);
            }

            setVisibility(INVISIBLE);
        }
    }

    /**
     * Mirror of hide: it slides from -mHeightClosed down to 0, but only when not already visible.
     */
    public void show(long animDuration) {
        if (getVisibility() != VISIBLE) {
            de.brilaro.lib.view.animation.TranslateAnimation tAnim = new de.brilaro.lib.view.animation.TranslateAnimation(0, 0, -mHeightClosed, 0);
            tAnim.setDuration(animDuration);
            startAnimation(tAnim);
            setVisibility(VISIBLE);
        }
    }

    /**
     * setWillNotDraw(false) is needed because a ViewGroup otherwise skips its own drawing, and the
     * overridden draw() would never paint the background. All sizes are converted from dip to
     * pixels here.
     */
    private void init(Context context) {
        setWillNotDraw(false);
        mSolidHeight = ViewHelper.dipToPix(context, 0);
        Resources res = context.getResources();
        mBGBot = res.getDrawable(RWrapper.drawable.athentech_topbar_settings_bgbot);
        mBGBotLeft = res.getDrawable(RWrapper.drawable.athentech_topbar_settings_bgbot_left);
        mBGBotRight = res.getDrawable(RWrapper.drawable.athentech_topbar_settings_bgbot_right);
        mBGBotCenter = res.getDrawable(RWrapper.drawable.athentech_topbar_settings_bgbot_center);
        mBGCenter = res.getDrawable(RWrapper.drawable.athentech_topbar_settings_bgcenter);
        mBGCenterLeft = res.getDrawable(RWrapper.drawable.athentech_topbar_settings_bgcenter_left);
        mBGCenterRight = res.getDrawable(RWrapper.drawable.athentech_topbar_settings_bgcenter_right);

        mHeightClosed = ViewHelper.dipToPix(context, 48);
        mHeightOpened = ViewHelper.dipToPix(context, 100);
        mPaddingBottom = ViewHelper.dipToPix(context, 56);
        mContentViewPaddingBottom = ViewHelper.dipToPix(context, 58);

        mContentViewExtraSpaceX = ViewHelper.dipToPix(context, 40);
        mContentViewExtraSpaceY = ViewHelper.dipToPix(context, 24);

        mBtnOpenCloseSize = ViewHelper.dipToPix(context, 56);
        mBtnOpenClose = new ImageButton(context);
        mBtnOpenClose.setAdjustViewBounds(true);
        mBtnOpenClose.setBackgroundDrawable(null);
        mBtnOpenClose.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mBtnOpenClose.setImageResource(RWrapper.drawable.athentech_topbar_settings_btn);
        mBtnOpenClose.setClickable(true);
        // onDown must return true, or the later tap and fling events would not arrive.
        mBtnOpenClose.setOnTouchListener(new TouchEventListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                openClose();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only a mostly vertical fling counts. Example: velocityY 800, velocityX 200 on a
                // closed menu opens it; velocityY -800 on an open menu closes it.
                if (Math.abs(velocityY) > Math.abs(velocityX) && !isMenuOpen() && velocityY > 0) {
                    openMenu();
                }
                else if (Math.abs(velocityY) > Math.abs(velocityX) && isMenuOpen() && velocityY < 0) {
                    closeMenu();
                }

                return true;
            }
        });
        // The button is the first child and exists before any content view is added.
        addView(mBtnOpenClose);

        // Created with zero offsets; openMenu and closeMenu set the real values before each use.
        mAnimOpenClose = new TranslateAnimation(0, 0, 0, 0);
        mAnimOpenClose.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimOpenClose.setDuration(DURATION_OPENCLOSE);
    }

    /**
     * Taps are ignored while the mode is moving, so a tap cannot restart an opening that is still
     * running.
     */
    private void openClose() {
        if (mMode == MODE_OPEN) {
            closeMenu();
        }
        else if (mMode == MODE_CLOSED) {
            openMenu();
        }
    }

    public int getSolidHeight() {
        return mSolidHeight;
    }

    /**
     * Draws the bottom strip from left to right, in this order: left cap, mBGBot tiles up to
     * mBGBotCenterLeft, the centre piece, tiles up to the right cap, then the right cap. It then
     * draws the centre columns when not closed, and finally the children via super.draw.
     */
    @Override
    public void draw(Canvas canvas) {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        int left = 0;
        int width = mBGBotWidth;

        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(0, h - mPaddingBottom);
        // 1 draw bot
        // 1.1 bot left
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        mBGBotLeft.draw(canvas);
        left += mBGBotLeft.getBounds().right;
        int right = mBGBotCenterLeft;
        canvas.translate(left, 0);
        // 1.1.2 bot left filler
        left += width;
        mBGBot.setBounds(0, 0, mBGBotWidth, mBGBotHeight);
        // left runs one tile ahead of the canvas position. Example: cap 10, tile 20, right 75
        // gives tiles at 10, 30 and 50, after which left is 90.
        while (left < right) {
            mBGBot.draw(canvas);
            canvas.translate(width, 0);
            left += width;
        }
        // Step back to the canvas position (70 in the example) and draw one tile cut to the
        // leftover width (5) so the strip ends exactly at right.
        left -= width;
        width = right - left;
        mBGBot.setBounds(0, 0, width, mBGBotHeight);
        mBGBot.draw(canvas);
        left += width;
        canvas.translate(width, 0);
        // 1.2 bot center
        mBGBotCenter.draw(canvas);
        width = mBGBotCenter.getBounds().right;
        left += width;
        canvas.translate(width, 0);
        // 1.3 bot right
        right = w - mBGBotRight.getBounds().right;

        // 1.3.1 bot right filler
        width = mBGBotWidth;
        left += width;
        mBGBot.setBounds(0, 0, mBGBotWidth, mBGBotHeight);
        while (left < right) {
            mBGBot.draw(canvas);
            canvas.translate(width, 0);
            left += width;
        }
        left -= width;
        width = right - left;
        mBGBot.setBounds(0, 0, width, mBGBotHeight);
        mBGBot.draw(canvas);
        canvas.translate(width, 0);
        // 1.3.2 bot right
        mBGBotRight.draw(canvas);
        canvas.restore();
        // The centre columns are drawn inside the outer save, so they share the origin at h -
        // mPaddingBottom; the inner save was restored first so the strip's horizontal translation
        // does not carry over.
        if (mMode != MODE_CLOSED) {
            drawCenterBG(canvas);
        }
        canvas.restore();

        super.draw(canvas);

    }

    /**
     * Assumes the canvas origin is already at h - mPaddingBottom. It draws a left column, square
     * fill columns across the width and a right column, each stacked upward. Example: h 300,
     * padding 112, closed 96, tile 40 gives top 188, 148, 108, so three tiles are drawn, the last
     * one reaching above the closed height.
     */
    private void drawCenterBG(Canvas canvas) {
        int h = getMeasuredHeight();
        int w = getMeasuredWidth();

        int left = 0;
        int top;
        int height = mBGCenterLeft.getBounds().bottom;
        // frame decoration
        int width = mBGCenterLeft.getBounds().right;
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        // left column, drawn upwards
        top = h - mPaddingBottom;
        // top tracks the lower edge of the next tile in view coordinates, while the canvas moves
        // up by one tile before each draw.
        while (top > mHeightClosed) {
            canvas.translate(0, -height);
            mBGCenterLeft.draw(canvas);
            top -= height;
        }

        canvas.restore();
        left += width;
        canvas.translate(width, 0);
        // fill
        int right = w - width;
        // Fill tiles are square, using the left column's tile height for both sides.
        width = height;
        left += width;
        mBGCenter.setBounds(0, 0, width, height);
        while (left < right) {
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            // draw column
            top = h - mPaddingBottom;
            while (top > mHeightClosed) {
                canvas.translate(0, -height);
                mBGCenter.draw(canvas);
                top -= height;
            }
            canvas.restore();

            canvas.translate(width, 0);
            left += width;
        }
        // As in the bottom strip, the last fill column is cut to the width that remains before the
        // right column.
        left -= width;
        width = right - left;
        mBGCenter.setBounds(0, 0, width, height);
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        // remaining fill column
        top = h - mPaddingBottom;
        while (top > mHeightClosed) {
            canvas.translate(0, -height);
            mBGCenter.draw(canvas);
            top -= height;
        }
        canvas.restore();
        canvas.translate(width, 0);

        // right column
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        top = h - mPaddingBottom;
        while (top > mHeightClosed) {
            canvas.translate(0, -height);
            mBGCenterRight.draw(canvas);
            top -= height;
        }
        canvas.restore();
        canvas.restore();
    }

    /**
     * The mode is set to moving first, so onMeasure grows the panel to mHeightOpened on the next
     * layout. The animation starts shifted up by delta and slides to 0, so the bottom edge begins
     * where the closed bottom was. Example: opened 200 and closed 96 give delta 104, and the
     * bottom starts at 96. setAnimation, not startAnimation, is used, so it begins on the first
     * frame drawn after the requested layout.
     */
    private void openMenu() {
        if (mMode == MODE_CLOSED) {
            switchMode(MODE_MOVING);
            int delta = mHeightOpened - mHeightClosed;
            mAnimOpenClose.set(0, 0, -delta, 0);
            mAnimOpenClose.setFillAfter(false);
            mAnimOpenClose.setFillBefore(true);
            mAnimOpenClose.setStartTime(Animation.START_ON_FIRST_FRAME);
            mAnimOpenClose.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    switchMode(MODE_OPEN);
                    if (mListener != null) {
                        mListener.onMenuOpened();
                    }
                }
            });
            setAnimation(mAnimOpenClose);
            forceLayout();
            requestLayout();
            if (mListener != null) {
                mListener.onMenuOpening();
            }
        }
    }

    /**
     * The content is visible in both moving and open modes and hidden only when closed.
     */
    private void switchMode(int mode) {
        mMode = mode;
        if (mContentView != null) {
            if (mode == MODE_CLOSED) {
                mContentView.setVisibility(INVISIBLE);
            }
            else {
                mContentView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Acts only when open. The mode stays open for the whole animation, so isMenuOpen stays true
     * and the height stays at mHeightOpened while the panel slides up by delta. At the end the
     * animation is cleared and the layout shrinks to mHeightClosed.
     */
    public void closeMenu() {
        if (mMode == MODE_OPEN) {
            mAnimOpenClose.reverse();
            int delta = mHeightOpened - mHeightClosed;

            mAnimOpenClose.set(0, 0, 0, -delta);
            mAnimOpenClose.setFillAfter(false);
            mAnimOpenClose.setFillBefore(false);
            mAnimOpenClose.setStartOffset(0);
            mAnimOpenClose.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    switchMode(MODE_CLOSED);
                    ViewSettingsMenu.this.setAnimation(null);
                    forceLayout();
                    requestLayout();
                    if (mListener != null) {
                        mListener.onMenuClosed();
                    }

                }
            });
            startAnimation(mAnimOpenClose);
            if (mListener != null) {
                mListener.onMenuClosing();
            }
        }
    }

    public boolean isMenuOpen() {
        return mMode == MODE_OPEN;
    }

    /**
     * The button is centred horizontally with its bottom on the panel's bottom edge. The content
     * is laid out only while visible and sits centred with its bottom mContentViewPaddingBottom
     * above the panel bottom.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        int left = (w / 2) - (mBtnOpenClose.getMeasuredWidth() / 2);
        int top = h - mBtnOpenClose.getMeasuredHeight();
        mBtnOpenClose.layout(left, top, left + mBtnOpenClose.getMeasuredWidth(), h);
        // layout content view
        if (mContentView != null && mContentView.getVisibility() == VISIBLE) {
            left = (w / 2) - (mContentView.getMeasuredWidth() / 2);
            top = h - mContentView.getMeasuredHeight() - mContentViewPaddingBottom;
            mContentView.layout(left, top, left + mContentView.getMeasuredWidth(), top + mContentView.getMeasuredHeight());
        }
    }

    /**
     * The requested height is used only to bound the content. The panel's own height is the top
     * padding plus the opened or closed height, whatever the spec. Example: content 300×150,
     * closed 96, extra 80×48 gives mHeightOpened 294 and a width of 380. Without content, the
     * width stays at the spec size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // first measure content view
        int wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
        if (mContentView != null) {
            int hSpec = MeasureSpec.makeMeasureSpec(h - mHeightClosed - mContentViewPaddingBottom - mContentViewExtraSpaceY, MeasureSpec.AT_MOST);
            mContentView.measure(wSpec, hSpec);
            mHeightOpened = mContentView.getMeasuredHeight() + mHeightClosed + mContentViewExtraSpaceY;
            w = mContentView.getMeasuredWidth() + mContentViewExtraSpaceX;
        }
        // measure itself
        h = getPaddingTop() + (mMode != MODE_CLOSED ? mHeightOpened : mHeightClosed);
        wSpec = MeasureSpec.makeMeasureSpec(mBtnOpenCloseSize, MeasureSpec.EXACTLY);
        int hSpec = MeasureSpec.makeMeasureSpec(mBtnOpenCloseSize, MeasureSpec.EXACTLY);
        mBtnOpenClose.measure(wSpec, hSpec);
        // measure bg central bottom
        float scale = 0.5f;
        mBGBotWidth = (int) (mBGBot.getIntrinsicWidth() * scale);
        mBGBotHeight = (int) (mBGBot.getIntrinsicHeight() * scale);
        mBGBot.setBounds(0, 0, mBGBotWidth, mBGBotHeight);

        mBGBotLeft.setBounds(0, 0, (int) (mBGBotLeft.getIntrinsicWidth() * scale), (int) (mBGBotLeft.getIntrinsicHeight() * scale));
        mBGBotRight.setBounds(0, 0, (int) (mBGBotRight.getIntrinsicWidth() * scale), (int) (mBGBotRight.getIntrinsicHeight() * scale));
        mBGBotCenter.setBounds(0, 0, (int) (mBGBotCenter.getIntrinsicWidth() * scale), (int) (mBGBotCenter.getIntrinsicHeight() * scale));
        mBGCenter.setBounds(0, 0, (int) (mBGCenter.getIntrinsicWidth() * scale), (int) (mBGCenter.getIntrinsicHeight() * scale));
        mBGCenterLeft.setBounds(0, 0, (int) (mBGCenterLeft.getIntrinsicWidth() * scale), (int) (mBGCenterLeft.getIntrinsicHeight() * scale));
        mBGCenterRight.setBounds(0, 0, (int) (mBGCenterRight.getIntrinsicWidth() * scale), (int) (mBGCenterRight.getIntrinsicHeight() * scale));

        // center the bgCentre
        mBGBotCenterLeft = (w / 2) - (mBGBotCenter.getBounds().width() / 2);

        setMeasuredDimension(w, h);
    }

    /**
     * Returns one hotspot, horizontally centred on the button and a quarter of the button size
     * above its bottom. It reads the button's laid-out position, so it is only meaningful after
     * layout.
     */
    @Override
    public List<Tooltip> getTooltips() {
        ArrayList<Tooltip> tips = new ArrayList<Tooltip>();
        int x = mBtnOpenClose.getLeft() + (mBtnOpenClose.getWidth() / 2);
        int y = mBtnOpenClose.getBottom() - (mBtnOpenCloseSize / 4);
        tips.add(new TTHotSpot(x, y, Android.getRString(this, RWrapper.string.athentech_tooltip_changeyoursettings), 1));
        return tips;
    }

}
