/*
 * Builds a vertical control panel with a "more" step button, a VerticalSeekBar that takes the
 * leftover height, a "less" step button and a toggle at the bottom. The step buttons move the seek
 * bar by plus or minus 0.1 through changeProgress. setCorrectionEnabled checks the toggle and
 * fades the seek bar between alpha 0.3 and 1. onMeasure applies an optional height cap and hides
 * the step buttons when less than 200dp is offered. Two private drawables paint a scaled thumb and
 * a three-part track, and the panel reports two tooltip hotspots while consuming touches that
 * reach it.
 */
package de.brilaro.athentech.perfectlyclear.ui.views.simpleeditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import de.brilaro.athentech.perfectlyclear.RWrapper;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewToggleButton;
import de.brilaro.lib.graphics.Tileable;
import de.brilaro.lib.utils.Android;
import de.brilaro.lib.view.animation.AlphaAnimation;
import de.brilaro.lib.view.tooltip.TTHotSpot;
import de.brilaro.lib.view.tooltip.Tooltip;
import de.brilaro.lib.view.tooltip.TooltipProvider;
import de.brilaro.lib.widget.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class SliderPanel extends LinearLayout implements TooltipProvider {

    private static final long SEEKBAR_ANI_DURATION = 400;
    
    private static final float ALPHA_MIN = 0.3f;
    private static final float ALPHA_MAX = 1.0f;
    
    private ToggleButton mToggle;
    private VerticalSeekBar mSeekBar;
    private ImageButton mBtnMore;
    private ImageButton mBtnLess;
    
    private AlphaAnimation mSeekBarAlphaAnimation;
    /**
     * Last visual state applied to the seek bar; it starts false, so the first
     * setSeekbarEnabledVisually(false) does nothing.
     */
    private boolean mSeekbarEnabledState;
    /**
     * Height cap in pixels used by onMeasure; -1 or any value up to 0 means no cap.
     */
    private int mMaxHeight = -1;
    /**
     * Heights below this threshold (200dp) hide both step buttons so the seek bar keeps usable
     * room.
     */
    private final int mMinHeight;
    
    public SliderPanel(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        
        mMinHeight = ViewHelper.dipToPix(context, 200);
        
        int sliderMargins = ViewHelper.dipToPix(context, 4);
        
        setGravity(Gravity.CENTER); // this view can potentially be larger than the children
        
        final boolean isTabletSize = ViewHelper.isScreenTabletSize(context);
        
        {// more
            // 45dp scaled by 35/82 gives about 19.2dp on phones, and about 26.9dp with the 1.4
            // tablet factor; ThumbDrawable uses the same formula, so thumb and buttons match in
            // height.
            final int btnSize = ViewHelper.dipToPix(context, 45 * (isTabletSize ? 1.4f : 1) * (35f/82f));
            int btnPadding = ViewHelper.dipToPix(context, 4);
            mBtnMore = new ImageButton(context) {
               
                // The icon is drawn over the full button area in onDraw rather than set as the
                // button image, so it always stretches to the button's size.
                Drawable d = getResources().getDrawable(RWrapper.drawable.athentech_editcorrection_slider_btn_more);
                
                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    d.setBounds(0, 0, getWidth(), getHeight());
                    d.draw(canvas);
                }
            };
            // With no background, only the stretched icon is visible.
            mBtnMore.setBackgroundDrawable(null);
            mBtnMore.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSeekBar.changeProgress(0.1f);
                }
            });
            
            LayoutParams llp = new LayoutParams(btnSize, btnSize);
            llp.gravity = Gravity.CENTER_HORIZONTAL;
            // Top margin is twice the bottom one, e.g. 8dp above and 4dp below when btnPadding is
            // 4dp.
            llp.setMargins(0, btnPadding + btnPadding, 0, btnPadding);
            addView(mBtnMore, llp);
        }
        
        {// seekbar
            mSeekBar = new VerticalSeekBar(context);
            ThumbDrawable seekBarThumb = new ThumbDrawable(context);
            mSeekBar.setThumb(seekBarThumb);
            // Padding of half the thumb's height on each side lets the thumb centre reach both
            // ends without leaving the view; the same half is handed to ProgressDrawable, which
            // pushes its end caps outward by it.
            mSeekBar.setPadding(seekBarThumb.getIntrinsicHeight()/2, 0, seekBarThumb.getIntrinsicHeight()/2, 0);
            mSeekBar.setThumbOffset(seekBarThumb.getIntrinsicHeight() / 2);
            mSeekBar.setProgressDrawable(new ProgressDrawable(getContext(), seekBarThumb.getIntrinsicHeight()/2));
            // Weight 1 together with setWeightSum(1) gives the seek bar all the height left after
            // the buttons and toggle.
            addView(mSeekBar, 
                    createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                            sliderMargins, sliderMargins, sliderMargins, sliderMargins,
                            Gravity.CENTER_HORIZONTAL, 1));
        }
        
        {// less
            final int btnSize = ViewHelper.dipToPix(context, 45 * (isTabletSize ? 1.4f : 1) * (35f/82f));
            int btnPadding = ViewHelper.dipToPix(context, 4);
            mBtnLess = new ImageButton(context) {
                
                Drawable d = getResources().getDrawable(RWrapper.drawable.athentech_editcorrection_slider_btn_less);
                
                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    d.setBounds(0, 0, getWidth(), getHeight());
                    d.draw(canvas);
                }
            };
            mBtnLess.setBackgroundDrawable(null);
            mBtnLess.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSeekBar.changeProgress(-0.1f);
                }
            });
            
            LayoutParams llp = new LayoutParams(btnSize, btnSize);
            llp.gravity = Gravity.CENTER_HORIZONTAL;
            llp.setMargins(0, btnPadding + btnPadding, 0, btnPadding);
            addView(mBtnLess, llp);
        }

        {// toggle button
            mToggle = new ViewToggleButton(context);
            addView(mToggle, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        }
        
        setWeightSum(1);
        
        // Starts and ends at full alpha, so it does nothing until setSeekbarEnabledVisually
        // replaces the range through set.
        mSeekBarAlphaAnimation = new AlphaAnimation(ALPHA_MAX, ALPHA_MAX);
        mSeekBarAlphaAnimation.setDuration(SEEKBAR_ANI_DURATION);
        mSeekBarAlphaAnimation.setFillAfter(true);
        
        setBackgroundResource(RWrapper.drawable.athentech_editcorrection_options_sliderbg);
    }
    
    /**
     * Forwards the flag to all four children; super is not called, so the panel's own enabled
     * state stays as it was.
     */
    @Override
    public void setEnabled(boolean enabled) {
        mSeekBar.setEnabled(enabled);
        
        mBtnLess.setEnabled(enabled);
        mBtnMore.setEnabled(enabled);
        mToggle.setEnabled(enabled);
    }
    
    public VerticalSeekBar getSeekBar() {
        return mSeekBar;
    }
    
    public void setMaximumHeight(int maxHeight) {
        mMaxHeight = maxHeight;
    }
    
    /**
     * The cap is applied first, and button visibility is decided before super measures. GONE
     * buttons are then left out of this same pass, e.g. a 180dp offer hides them and the seek bar
     * gets the freed space.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMaxHeight > 0){
            // The caller's mode is kept and only the size shrinks, e.g. an offer of 800px with a
            // 600px cap becomes 600px.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    Math.min(mMaxHeight, MeasureSpec.getSize(heightMeasureSpec)),
                    MeasureSpec.getMode(heightMeasureSpec));
        }
        if (MeasureSpec.getSize(heightMeasureSpec) < mMinHeight){
            mBtnMore.setVisibility(View.GONE);
            mBtnLess.setVisibility(View.GONE);
        } else {
            mBtnMore.setVisibility(View.VISIBLE);
            mBtnLess.setVisibility(View.VISIBLE);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    /**
     * Animates only when the requested state differs from the stored one, so repeated calls with
     * the same value never restart the fade.
     */
    private void setSeekbarEnabledVisually(boolean enabled) {
        if (enabled != mSeekbarEnabledState) {
            if (enabled)
                mSeekBarAlphaAnimation.set(ALPHA_MIN, ALPHA_MAX);
            else
                mSeekBarAlphaAnimation.set(ALPHA_MAX, ALPHA_MIN);
            mSeekBar.startAnimation(mSeekBarAlphaAnimation);
            mSeekbarEnabledState = enabled;
        }
    }
    
    /**
     * The seek bar fades before the toggle changes, and a change of the checked state also reaches
     * the listener set through setOnCorrectionEnabledChangeListener.
     */
    public void setCorrectionEnabled(boolean enabled) {
        setSeekbarEnabledVisually(enabled);
        mToggle.setChecked(enabled);
    }
    
    public boolean isCorrectionEnabled() {
        return mToggle.isChecked();
    }
    
    public void setOnCorrectionEnabledChangeListener(CompoundButton.OnCheckedChangeListener l) {
        mToggle.setOnCheckedChangeListener(l);
    }
    
    /**
     * Thumb that draws the slider button image scaled so its height equals the step buttons' size.
     */
    private static class ThumbDrawable extends Drawable {

        private int mAlpha;
        private final float mScale;

        private Drawable mBtn;

        private final float mBtnScale;

        
        public ThumbDrawable(Context context) {
            Resources res = context.getResources();
            mBtn = res.getDrawable(RWrapper.drawable.athentech_editcorrection_options_sliderbtn);
            
            mScale = (ViewHelper.isScreenTabletSize(context) ? 1.4f : 1);
            int btnHeight = ViewHelper.dipToPix(context, (45f * mScale) * 35f / 82f);
            
            // Ratio from the image's native height to the target, e.g. a 29px target for a 58px
            // image gives 0.5; both intrinsic sizes below are multiplied by it and truncated.
            mBtnScale = (float)btnHeight / mBtn.getIntrinsicHeight();
        }
        
        @Override
        public int getIntrinsicHeight() {
            return (int)(mBtn.getIntrinsicHeight() * mBtnScale);
        }
        
        @Override
        public int getIntrinsicWidth() {
            return (int)(mBtn.getIntrinsicWidth() * mBtnScale);
        }
        
        @Override
        public void draw(Canvas canvas) {
            // The image fills whatever bounds the seek bar assigns, so its proportions come from
            // those bounds, not from mBtnScale.
            mBtn.setBounds(getBounds());
            mBtn.draw(canvas);
        }
        
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSPARENT;
        }
        
        @Override
        public void setAlpha(int alpha) {
            mAlpha = alpha;
        }
        
        @Override
        public void setColorFilter(ColorFilter cf) {
            
        }
        
    }
    
    /**
     * Track background made of a left cap, a right cap and a centre bitmap tiled between them.
     */
    private static class ProgressDrawable extends Drawable {

        final float mScale;
        
        private BitmapDrawable mBGCenter;

        private Drawable mBGRight;
        
        private Drawable mBGLeft;

        private int mLeftRightPadding;
        
        private int mBGCenterWidth;
        
        private final int mWidth;
    
        final boolean stretchInner = false;
        
        public ProgressDrawable(Context context, int leftRightPadding) {
            Resources res = context.getResources();
            mBGRight = res.getDrawable(RWrapper.drawable.athentech_editcorrection_options_sliderbg_top2);
            mBGCenter = (BitmapDrawable) res.getDrawable(RWrapper.drawable.athentech_editcorrection_options_sliderbg_center);
            mBGLeft = res.getDrawable(RWrapper.drawable.athentech_editcorrection_options_sliderbg_bottom2);
            
            mLeftRightPadding = leftRightPadding;
            
            mScale = (ViewHelper.isScreenTabletSize(context) ? 1.4f : 1);
            mWidth = ViewHelper.dipToPix(context, 45 * mScale);
        }
        
        /**
         * Reports 45dp (63dp on tablets) so the seek bar sizes its track to this fixed thickness.
         */
        @Override
        public int getIntrinsicHeight() {
            return mWidth;
        }
        
        @Override
        protected void onBoundsChange(Rect bounds) {
            // Both caps are scaled so their height matches the track thickness, e.g. a 90px cap
            // image on a 45px track gives scale 0.5.
            final int h = mWidth;
            final int w = bounds.width();
            
            float scale = 1;
            scale = (float)h / mBGLeft.getIntrinsicHeight();

            int left = 0;
            int right;
            int top = 0;
            int bottom;
            
            right = (int) (left + mBGLeft.getIntrinsicWidth() * scale);
            bottom = h;
            mBGLeft.setBounds(left, top, right, bottom);
            
            mBGCenterWidth = (int) (mBGCenter.getIntrinsicWidth() * scale);
            mBGCenter.setBounds(top, left, top + mBGCenterWidth, bottom);
            
            mBGRight.setBounds((int) (w - mBGRight.getMinimumWidth() * scale), 0, w, h);

        }
        
        @Override
        public void draw(Canvas canvas) {
            Paint paint = new Paint();
            paint.setColor(0xffff0000);

            int width = getBounds().height();

            // The left cap is shifted left by mLeftRightPadding so it lies under the seek bar's
            // padding, reaching the end the thumb can touch.
            mBGLeft.setBounds(-mLeftRightPadding, 0, mBGLeft.getIntrinsicWidth() - mLeftRightPadding, getBounds().height());
            mBGLeft.draw(canvas );
        
            // The right cap is mirrored: it ends mLeftRightPadding past the right bound.
            mBGRight.setBounds(getBounds().width() - mBGRight.getIntrinsicWidth() + mLeftRightPadding , 0, getBounds().width() + mLeftRightPadding, getBounds().height());
            mBGRight.draw(canvas);
        
            // The centre bitmap fills exactly the gap between the caps' inner edges, over the full
            // bounds height, so it depends on the two setBounds calls above running first.
            Tileable.tileHorExactlyStretchVer(mBGCenter.getBitmap(), canvas, mBGLeft.getBounds().right, 0, mBGRight.getBounds().left, getBounds().height(), null);
        }
        
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSPARENT;
        }
        
        @Override
        public void setAlpha(int alpha) {
            
        }
        
        @Override
        public void setColorFilter(ColorFilter cf) {
            
        }
        
    }

    /**
     * Builds LinearLayout params with margins, gravity and weight in a single call.
     */
    private LayoutParams createLayoutParams(int width, int height, int left, int top, int right, int bottom, int gravity, float weight) {
        LayoutParams lp  = new LayoutParams(width, height);
        lp.setMargins(left, top, right, bottom);
        lp.gravity = gravity;
        lp.weight = weight;
        return lp;
    }

    /**
     * Must run after layout, since both hotspots come from current sizes. The first is at the
     * panel centre and the second at the toggle's centre, and both x values are half the panel
     * width.
     */
    @Override
    public List<Tooltip> getTooltips() {
        ArrayList<Tooltip> ttps = new ArrayList<Tooltip>(1);
        
        int xCenter, yCenter;
        
        xCenter = getWidth() / 2;
        yCenter = getHeight() / 2;
        ttps.add(new TTHotSpot(xCenter, yCenter, Android.getRString(this, RWrapper.string.athentech_tooltip_adjustspecificcorrections), Gravity.CENTER_HORIZONTAL));
        
        xCenter = getWidth() / 2;
        // getTop is relative to this panel, so the point is in the panel's own coordinates like
        // the first hotspot.
        yCenter = mToggle.getTop() + mToggle.getHeight() / 2;
        ttps.add(new TTHotSpot(xCenter, yCenter, Android.getRString(this, RWrapper.string.athentech_tooltip_turnonoffcorrection), Gravity.CENTER_HORIZONTAL));
        
        return ttps;
    }

    /**
     * Touches that no child handles are consumed here, so they never reach views beneath the
     * panel.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true; // avoid click through!
    }
}
