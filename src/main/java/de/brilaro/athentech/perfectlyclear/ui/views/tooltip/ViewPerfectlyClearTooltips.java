/*
 * Shows a translucent dark overlay over a parent view, with one child view per tooltip placed at
 * the tooltip's absolute position. showTooltips passes the parent to addTooltips, makes the
 * overlay visible and fades it in; hideTooltips, or a click on the visible overlay, hides it and
 * fades it out. onCreateView builds a ball-and-text view for a TTHotSpot, or a two-ball view with
 * connecting lines for a TTDoubleHotSpot. onMeasureViews sizes these views, and onLayoutViews
 * places each one at its tooltip point, where shiftView moves it so the ball sits on that point.
 * Both tip views share the font and text size chosen in the constructor.
 */
package de.brilaro.athentech.perfectlyclear.ui.views.tooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.athentech.perfectlyclear.RWrapper;
import de.brilaro.lib.view.animation.AlphaAnimation;
import de.brilaro.lib.view.tooltip.TTDoubleHotSpot;
import de.brilaro.lib.view.tooltip.TTHotSpot;
import de.brilaro.lib.view.tooltip.Tooltip;
import de.brilaro.lib.view.tooltip.ViewGroupTooltips;
import de.brilaro.lib.widget.ViewHelper;

import java.util.List;
import java.util.Locale;

public class ViewPerfectlyClearTooltips extends ViewGroupTooltips {

    /**
     * Upper bound, in dip, on each side of a hot-spot tip; with AT_MOST the tip may come out
     * smaller.
     */
    private static final int HOTSPOT_WIDTH_DIP          = 400;
    private static final int HOTSPOT_HEIGHT_DIP         = 400;
    /**
     * Side of each ball image in dip; it also sets the double tip's extra width and height and its
     * line endpoints.
     */
    private static final int BALL_DIP                   = 40;
    private static final int LINE_COLOR                 = 0xFFFFFFFF;
    /**
     * Length of both the fade-in and the fade-out passed to setDuration.
     */
    private static final long FADE_ANI_DURATION         = 400;

    /**
     * Font shared by the text of every tip view; it is set once in the constructor.
     */
    private Typeface            mTooltipTypeface;

    /**
     * Passed to TextView.setTextSize, so it is read as scaled pixels: 15 for Portuguese, 24
     * otherwise.
     */
    private final float                 TEXT_SIZE;

    /**
     * View handed to addTooltips each time the tooltips are shown.
     */
    private View        mParent;

    /**
     * Creates new view to facilitate the display of tooltips. The
     * <p>
     * showTooltips() and hideTooltips()</p> methods should be used for
     * visibility changes.
     * 
     * A simple onClick listener is adde to change the visibility of the view.
     * 
     * @param context The context for the new view.
     */
    public ViewPerfectlyClearTooltips(Context context, View parent) {
        super(context);

        this.mParent = parent;

        // The ARGB alpha of 0xAA (170 of 255) gives a black layer about two-thirds opaque over the
        // content below.
        setBackgroundColor(0xAA000000);

        setOnClickListener(
            new View.OnClickListener() {

                public void onClick(View v) {
                    // The guard keeps a click from starting a fade-out when the overlay is already
                    // invisible.
                    if (getVisibility() == View.VISIBLE) {
                        hideTooltips();
                    }
                }
            });
        
        // The overlay starts hidden, so showTooltips has to run before anything appears.
        setVisibility(View.INVISIBLE);
        
        // The language is read once here, so a later locale change keeps the font and size picked
        // at construction.
        if( Locale.getDefault().getLanguage().equals("pt") ){
            this.mTooltipTypeface = Typeface.createFromAsset( context.getAssets(), "LiberationSans-Italic.ttf" );
            this.TEXT_SIZE = 15;
        } else {
            this.mTooltipTypeface = Typeface.createFromAsset( context.getAssets(), "LadylikeBB.ttf" );
            this.TEXT_SIZE = 24;
        }
    }

    /**
     * Adds all the tooltips to this view and then sets the visibility of the
     * view to VISIBLE.
     */
    public void showTooltips() {
        // Tooltip views are added before the overlay becomes visible, so they are present when the
        // fade-in starts.
        addTooltips(this.mParent);
        setVisibility(View.VISIBLE);
        
        // Fades from alpha 0 to 1; the animation applies to the whole overlay, including its tip
        // views.
        final AlphaAnimation ani = new AlphaAnimation(0, 1);
        ani.setDuration(FADE_ANI_DURATION);
        startAnimation(ani);
    }

    /**
     * Sets the visibility to INVISIBLE.
     * 
     * Please note that the tooltips are just set to invisible but not to gone.
     */
    public void hideTooltips() {
        setVisibility(View.INVISIBLE);
        
        final AlphaAnimation ani = new AlphaAnimation(1, 0);
        ani.setDuration(FADE_ANI_DURATION);
        startAnimation(ani);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(Tooltip tip) {
        if (tip instanceof TTHotSpot) {
            return new ViewHotSpotTip(getContext(), (TTHotSpot) tip);
        }
        else if (tip instanceof TTDoubleHotSpot) {
            
            return new ViewDoubleHotSpotTip(getContext(), (TTDoubleHotSpot) tip);
            
        }
            
        // Any tooltip that is neither a TTHotSpot nor a TTDoubleHotSpot yields null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMeasureViews(List<ViewGroupTooltips.TooltipContainer> tooltips) {

        final int s = tooltips.size();
        for (int i = 0; i < s; ++i) {

            final ViewGroupTooltips.TooltipContainer tp = tooltips.get(i);
            final View tooltipView = tp.getView();

            // Hot-spot tips are matched by view type and double tips by tooltip type; a tip
            // matching neither is not measured here.
            if (tooltipView instanceof ViewHotSpotTip) {

                // AT_MOST lets the LinearLayout wrap its ball and text while capping each side at
                // 400 dip converted to pixels.
                final int w = View.MeasureSpec.makeMeasureSpec( ViewHelper.dipToPix( getContext(), HOTSPOT_WIDTH_DIP ), View.MeasureSpec.AT_MOST );
                final int h = View.MeasureSpec.makeMeasureSpec( ViewHelper.dipToPix( getContext(), HOTSPOT_HEIGHT_DIP ), View.MeasureSpec.AT_MOST );
                tooltipView.measure(w, h);
            }
            else if (tp.getTooltip() instanceof TTDoubleHotSpot) {

                final TTDoubleHotSpot tt = (TTDoubleHotSpot) tp.getTooltip();
                final int b = ViewHelper.dipToPix(getContext(), BALL_DIP);

                // The width is the distance between the points plus one ball, which leaves half a
                // ball beyond each point. For example, with a distance of 300 px and b = 80, the
                // width is 380 and the two ball centers sit at 40 and 340, which are 300 apart.
                final int w = View.MeasureSpec.makeMeasureSpec(tt.getPointDistanceWidth() + b, View.MeasureSpec.EXACTLY);
                // The bottom-aligned balls have their centers at height minus b/2, which equals
                // getPointTextDistanceHeight. For example, 200 + 40 gives a height of 240 with the
                // ball centers at y = 200.
                final int h = View.MeasureSpec.makeMeasureSpec(tt.getPointTextDistanceHeight() + b / 2, View.MeasureSpec.EXACTLY);
                
                tooltipView.measure(w, h);
                
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLayoutViews(List<ViewGroupTooltips.TooltipContainer> tooltips) {

        // One Rect is reused for every tip; set overwrites all four sides on each pass.
        final Rect r = new Rect();

        final int s = tooltips.size();

        for (int i = 0; i < s; ++i) {

            final ViewGroupTooltips.TooltipContainer tp = tooltips.get(i);

            // The measured size starts with its top-left corner on the tooltip's absolute point,
            // before shiftView moves it.
            r.set(tp.getAbsoluteLeft(),
                  tp.getAbsoluteTop(),
                  tp.getAbsoluteLeft() + tp.getView().getMeasuredWidth(),
                  tp.getAbsoluteTop() + tp.getView().getMeasuredHeight());

            shiftView(r, tp);

            tp.getView().layout(r.left, r.top, r.right, r.bottom);
        }
    }

    /**
     * Checks if the rectangle fits into the screen and if not performs
     * additional shift operations.
     * 
     * @param r The Rect calculated by the onLayoutViews method.
     * 
     * @param tp The current Tooltip container.
     */
    private void shiftView(Rect r, ViewGroupTooltips.TooltipContainer tp) {

        if (tp.getView() instanceof ViewHotSpotTip) {

            final ViewHotSpotTip v = (ViewHotSpotTip) tp.getView();

            // The tooltip point's x is saved before any offset; the alignment branches need it to
            // put the ball back over the point.
            final int absBX = r.left;

            // Moves left by half the view width and up by half the ball height, so the centered
            // ball lands on the point. For example, a point at (500, 300) with a view 200 wide and
            // a ball 80 tall gives left 400 and top 260.
            r.offset(-v.getBallCenterX(), -v.getBallCenterY());

            // A tip running off the bottom gets its text above the ball, and the rect rises by the
            // text height so the ball's center stays on the point.
            if (r.bottom > this.getMeasuredHeight()) {

                v.setTextTop();
                r.offset(0, -v.getTextHeight());
            }

            // The rect's right edge ends up at absBX plus half a ball, and with right gravity that
            // puts the ball's center on the point. For example, W = 1000, ballW = 80, absBX = 900
            // and width 300: the rect starts at 750..1050, resetCenterBall is 60, the offset is
            // -110, and the rect ends at 640..940.
            if (r.right > this.getMeasuredWidth()) {
                v.setAlignRight();

                final int resetCenterBall = this.getMeasuredWidth() - (v.getBallWidth() / 2) - absBX;

                r.offset(-(r.right - this.getMeasuredWidth()) - resetCenterBall, 0);
            }

            // This check runs after the right-edge check, so a tip crossing both edges ends up
            // left-aligned. The left edge becomes absBX minus half a ball. For example, absBX = 30
            // and ballW = 80 give left -10, with the ball spanning -10..70 and centered on 30.
            if (r.left < 0) {
                v.setAlignLeft();

                final int resetCenterBall = (absBX - (v.getBallWidth() / 2));

                r.offset(-r.left + resetCenterBall, 0);
            }
        }
        else if (tp.getView() instanceof ViewDoubleHotSpotTip) {
            
            final ViewDoubleHotSpotTip v = (ViewDoubleHotSpotTip) tp.getView();
            
            // Moves left by half a ball, so the left ball's center takes the x the layout started
            // from; the top stays where it was.
            r.offset( -v.getBallWidth()/ 2, 0 );
        }
    }

    /**
     * This simple view to display hot spot tooltips.
     */
    private class ViewHotSpotTip
        extends LinearLayout {

        /**
         * Ball image; it is the first child unless setTextTop re-adds the children in reverse
         * order.
         */
        protected ImageView iv;

        protected TextView tv;

        public ViewHotSpotTip(Context context, TTHotSpot tip) {

            super(context);

            setOrientation(tip.getOrientation());
            // Centering horizontally puts the ball in the middle of the view's width, which
            // getBallCenterX relies on.
            setGravity(Gravity.CENTER_HORIZONTAL);

            iv = new ImageView(context);
            iv.setImageResource( RWrapper.drawable.athentech_tooltip_hotspot );
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            final int p = ViewHelper.dipToPix(context, BALL_DIP);
            addView(iv, new LinearLayout.LayoutParams(p, p));

            tv = new TextView(context);
            tv.setText(tip.getTip());
            tv.setTypeface(mTooltipTypeface);
            tv.setTextSize(TEXT_SIZE);
            tv.setGravity(Gravity.CENTER);
            addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        public int getBallWidth() {
            return iv.getMeasuredWidth();
        }

        public int getBallCenterX() {
            // Half the whole view's width, which equals the ball's x only while the children are
            // centered; shiftView reads it before changing the alignment.
            return this.getMeasuredWidth() / 2;
        }

        public int getBallCenterY() {
            return iv.getMeasuredHeight() / 2;
        }

        public int getTextHeight() {
            return tv.getMeasuredHeight();
        }

        /**
         * Right gravity moves the ball to the view's right edge, which the right-edge shift in
         * shiftView counts on.
         */
        public void setAlignRight() {
            setGravity(Gravity.RIGHT);
            tv.setGravity(Gravity.RIGHT);
        }

        /**
         * Left gravity puts the ball at the view's left edge, matching the left-edge shift in
         * shiftView.
         */
        public void setAlignLeft() {
            setGravity(Gravity.LEFT);
            tv.setGravity(Gravity.LEFT);
        }

        public void setTextTop() {

            // The same two children are re-added, text first and then ball, and the ball keeps its
            // fixed dip size.
            removeAllViews();

            addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            final int p = ViewHelper.dipToPix(getContext(), BALL_DIP);
            addView(iv, new LinearLayout.LayoutParams(p, p));
        }
    }

    /**
     * Text at the top center and a ball in each bottom corner, with a line drawn from each ball's
     * center up to just below the text.
     */
    private class ViewDoubleHotSpotTip
        extends RelativeLayout {

        private TextView mTV;
        private Paint mPaint;

        /**
         * Half the ball side in pixels.
         */
        private int mBW;
        /**
         * Gap in pixels, from 4 dip, between the text's bottom and the upper end of each line.
         */
        private int mD;

        public ViewDoubleHotSpotTip(Context context, TTDoubleHotSpot tt) {

            super(context);

            mTV = new TextView(context);
            mTV.setText(tt.getTip());
            mTV.setTypeface(mTooltipTypeface);
            mTV.setGravity(Gravity.CENTER);
            mTV.setTextSize(TEXT_SIZE);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                                 RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(CENTER_HORIZONTAL);
            params.addRule(ALIGN_PARENT_TOP);

            addView(mTV, params);

            ImageView iv = new ImageView(context);

            iv.setImageResource( RWrapper.drawable.athentech_tooltip_hotspot );
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            final int p = ViewHelper.dipToPix(context, BALL_DIP);

            params = new RelativeLayout.LayoutParams(p, p);
            params.addRule(ALIGN_PARENT_LEFT);
            params.addRule(ALIGN_PARENT_BOTTOM);

            addView(iv, params);

            iv = new ImageView(context);
            iv.setImageResource( RWrapper.drawable.athentech_tooltip_hotspot );
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

            params = new RelativeLayout.LayoutParams(p, p);
            params.addRule(ALIGN_PARENT_RIGHT);
            params.addRule(ALIGN_PARENT_BOTTOM);

            addView(iv, params);

            // A ViewGroup skips onDraw by default; clearing this flag lets the lines be drawn.
            setWillNotDraw(false);
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // The stroke is 2 dip converted to fractional pixels.
            mPaint.setStrokeWidth(ViewHelper.dipToSubPix(context, 2));
            mPaint.setColor(LINE_COLOR);

            mBW = p / 2;
            mD = ViewHelper.dipToPix(context, 4);
        }

        public int getBallWidth() {
            // The full ball size is rebuilt from the half, so an odd pixel size comes back one
            // smaller; for example, 81 gives mBW = 40 and a result of 80.
            return mBW + mBW;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Each line runs from a ball's center (half a ball in from its side and up from the
            // bottom) to a quarter or three quarters of the width, mD below the text. Integer
            // division applies here: width 380 gives 95 and 285.
            canvas.drawLine(mBW, getHeight() - mBW, getWidth() / 4, mTV.getBottom() + mD, mPaint);
            canvas.drawLine(getWidth() - mBW, getHeight() - mBW, getWidth() / 4 * 3, mTV.getBottom() + mD, mPaint);
        }
    }
}
