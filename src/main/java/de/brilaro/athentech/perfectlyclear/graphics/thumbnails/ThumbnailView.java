package de.brilaro.athentech.perfectlyclear.graphics.thumbnails;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.lib.utils.SystemUtils;
import de.brilaro.lib.utils.image.ManagedBitmap;
import de.brilaro.lib.utils.thumbnails.IThumbnail;
import de.brilaro.lib.view.animation.AlphaAnimation;
import de.brilaro.lib.view.dnd.DnDAbleView;
import de.brilaro.lib.widget.ViewHelper;
import de.brilaro.lib.widget.helper.ComponentTooltipInfo;
import de.brilaro.lib.widget.interfaces.TooltipInfo;

/**
 * This class manages a thumbnail view
 */
public class ThumbnailView extends View implements IThumbnailView, TooltipInfo, DnDAbleView {

    private static final int MODE_INVISIBLE = 0;
    private static final int MODE_INVISIBLE_TO_VISIBLE = 1;
    private static final int MODE_VISIBLE = 2;
    private static final int MODE_VISIBLE_TO_INVISIBLE = 3;
    private static final int MODE_INVISIBLE_TO_VISIBLE_NOBG = 4;

    private static final long FADING_DURATION = 500;

    /* shared paint for the loading text */
    private static final Paint s_pTextBG = new Paint();
    static {
        s_pTextBG.setColor(Color.rgb(225, 225, 225));
        s_pTextBG.setDither(false);
        s_pTextBG.setAntiAlias(false);
        s_pTextBG.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /** The width in DIP */
    public static final int WIDTH_DIP = 240;

    /** The bitmap shown while the image is loading. */
    private ManagedBitmap s_bLoadingBG;

    /** The distance in px to the background-bitmap */
    private final int DISTANCE_BT_EDGE_BG;

    /** The inset of text in x direction */
    public final int I12;
    /** The inset of text in y direction */
    public final int I26;
    public final int I50;

    /** My actual mode */
    private int m_mode = MODE_INVISIBLE;

    /** The thumbnail */
    private RotatedThumbnail m_thumbnail;

    /** The alpha-fade-in animation */
    private AlphaAnimation mAnimFading;

    /** Some position of pictures */
    private int mThumbnailPosX = 0;
    private int mThumbnailPosY = 0;
    private int mLoadingPosX;
    private int mLoadingPosY;
    private int mAlpha = 255;
    private final int mWidth;

    /** shall we use a fading animation of the thumbnail? */
    private boolean mUseFadingAnimation;

    /** To ensure a non flickering on setAlpha */
    private Paint mPThumbnail;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The thumbnail is released while the view is off screen, and onAttachedToWindow rebuilds
        // it when needed.
        m_thumbnail.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        m_thumbnail.recreateIfNeeded();

    }

    /** called on a new view */
    public ThumbnailView(Context con, ManagedBitmap bg, int defaultThumbnailWidth, int defaultThumbnailHeight,
            int desiredHeight, Bitmap.Config type) {

        super(con);

        /* set them per view */
        s_bLoadingBG = bg;
        mWidth = ViewHelper.dipToPix(con, WIDTH_DIP);
        Context ctx = con;

        DISTANCE_BT_EDGE_BG = ViewHelper.dipToPix(con, 40);
        I12 = ViewHelper.dipToPix(ctx, 12);
        I26 = ViewHelper.dipToPix(ctx, 26);
        I50 = ViewHelper.dipToPix(ctx, 50);

        // The text paint is static and shared, so the text size set here applies to every
        // ThumbnailView, including ones built earlier.
        s_pTextBG.setTextSize(ViewHelper.dipToPix(con, 14));

        /* create my thumbnail */
        m_thumbnail = new RotatedThumbnail(this, defaultThumbnailWidth, defaultThumbnailHeight, type);
        m_thumbnail.setHeight(desiredHeight);
        mAnimFading = new de.brilaro.lib.view.animation.AlphaAnimation(0, mAlpha);
        mAnimFading.setDuration(FADING_DURATION);

        /* positioning stuff */
        mPThumbnail = new Paint();
        // The paint starts transparent, so nothing shows until turnOn or a fade raises the alpha.
        mPThumbnail.setAlpha(0);
        // The placeholder is centred horizontally. For example, a view 480 px wide with a 200 px
        // bitmap gives x = 240 - 100 = 140.
        mLoadingPosX = mWidth / 2 - s_bLoadingBG.getWidth() / 2;
        mLoadingPosY = DISTANCE_BT_EDGE_BG;

        // Fading is used only on single-core devices. turnOn(true) skips the fade, so on
        // multi-core devices mode 2 loads fade in, while mode 2 loads on single-core devices show
        // at once.
        mUseFadingAnimation = (SystemUtils.PROCESSORS == 1);
        setClickable(true);
    }

    @Override
    protected boolean onSetAlpha(int alpha) {
        // Returning true means this view applies the alpha itself through mPThumbnail, so the fade
        // ends at this alpha and not at 255.
        mAlpha = alpha;
        mPThumbnail.setAlpha(mAlpha);
        // The fade target follows the new alpha, so a fade that is already running ends at the
        // view alpha.
        mAnimFading.set(0.0f, alpha);
        return true;
    }

    /** Draws the thumb that shall be drawed while the thumbnailgenerator processes the bigger thumbnail */
    private final void drawLoadingThumb(Canvas canvas) {
        String firstLine = "image is";
        String secondLine = "loading";

        canvas.drawBitmap(s_bLoadingBG.getBitmap(), mLoadingPosX, mLoadingPosY, null);
        canvas.drawText(firstLine, (mLoadingPosX + I12), (mLoadingPosY + I26), s_pTextBG);
        canvas.drawText(secondLine, (mLoadingPosX + I12), (mLoadingPosY + I50), s_pTextBG);
    }

    /** Draws the actual thumbnail */
    final void drawPic(Canvas canvas) {
        /* the picture is not drawn while the view is selected */
        boolean preNougatDraw = !isSelected();

        if (preNougatDraw) {
            // While any fade is running, this paint's alpha follows the animation, so the bitmap
            // fades from transparent up to the view alpha.
            canvas.drawBitmap(m_thumbnail.p_bitmap.getBitmap(), mThumbnailPosX, mThumbnailPosY, mPThumbnail);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        boolean needToRedraw = false;
        switch (m_mode) {
        /* if we are invisible, only draw the loading placeholder */
        case MODE_INVISIBLE:
            drawLoadingThumb(canvas);
            break;

        /* if we are turned on, make a nice fade() */
        case MODE_INVISIBLE_TO_VISIBLE_NOBG:
        case MODE_INVISIBLE_TO_VISIBLE:
            if (!mAnimFading.hasEnded()) {
                needToRedraw = true;

                // Only the plain fade-in draws the loading placeholder underneath. The NOBG
                // variant started by setVisibility fades the picture in over an empty background.
                if (m_mode == MODE_INVISIBLE_TO_VISIBLE) drawLoadingThumb(canvas);

                mPThumbnail.setAlpha(ViewHelper.getAlpha(mAnimFading));
            } else {
                // Once the fade has ended, the mode becomes MODE_VISIBLE and the paint returns to
                // the full view alpha, so later frames skip the animation branch.
                m_mode = MODE_VISIBLE;
                mPThumbnail.setAlpha(mAlpha);
            }
            drawPic(canvas);
            break;

        /* yes, we are visible ;) */
        case MODE_VISIBLE:
            drawPic(canvas);
            break;
        }

        // Each frame of the fade asks for one more frame, and this stops once the mode leaves the
        // fading states.
        if (needToRedraw) invalidate();
    }

    /* *********************************************************************** */
    /* ****** METHODS FROM THE DNDABLEVIEW INTERFACE *********************** */
    /* *********************************************************************** */

    @Override
    public void drawDnD(Canvas canvas) {
        canvas.drawBitmap(m_thumbnail.p_bitmap.getBitmap(), 0, 0, null);
    }

    @Override
    public int getDnDWidth() {
        return m_thumbnail.getWidth();
    }

    @Override
    public int getDnDHeight() {
        return m_thumbnail.getHeight();
    }

    /* *********************************************************************** */
    /* ****** OVERRIDDEN METHODS ******************************************* */
    /* *********************************************************************** */

    @Override
    public void setVisibility(int visibility) {
        /* if we shall become visible */
        if (visibility == View.VISIBLE) {
            // Any change to VISIBLE restarts the fade without the placeholder, even when the view
            // was already visible.
            fadeIn();
        }
        super.setVisibility(visibility);
    }

    private void fadeIn() {
        m_mode = MODE_INVISIBLE_TO_VISIBLE_NOBG;
        mAnimFading.reset();
        mAnimFading.startNow();
    }

    /* *********************************************************************** */
    /* ****** METHODS *************************************************** */
    /* *********************************************************************** */

    /** Turns ThumbnailView on */
    public void turnOn(boolean fast) {

        switch (m_mode) {

        // MODE_VISIBLE_TO_INVISIBLE is accepted here, but no code in this class sets it.
        case MODE_INVISIBLE:
        case MODE_VISIBLE_TO_INVISIBLE:

            /* if we must fade in or not */
            if (!fast) {
                mAnimFading.reset();
                mAnimFading.startNow();
                m_mode = MODE_INVISIBLE_TO_VISIBLE;
            } else if (fast) {
                m_mode = MODE_VISIBLE;
                mPThumbnail.setAlpha(mAlpha);
            }

            break;

        // A fade in progress is cut short and the picture shows at full view alpha.
        case MODE_INVISIBLE_TO_VISIBLE:
            mPThumbnail.setAlpha(mAlpha);
            m_mode = MODE_VISIBLE;
            break;

        case MODE_VISIBLE:
            mPThumbnail.setAlpha(mAlpha);
            break;

        }
    }

    /** Turns ThumbnailView off */
    public void turnOff() {
        // This only resets the mode, and the next onDraw then shows the placeholder. The paint
        // alpha is left as it is until turnOn sets it again.
        m_mode = MODE_INVISIBLE;
    }

    /** Returns the thumbnail linked to this view */
    public RotatedThumbnail getThumbnail() {
        return m_thumbnail;
    }

    private Runnable mTTRequestLayout = new Runnable() {

        @Override
        public void run() {
            requestLayout();
        }
    };

    private void postRequestLayout() {
        // Removing the pending runnable first means many load callbacks in a row cause at most one
        // queued layout pass.
        removeCallbacks(mTTRequestLayout);
        post(mTTRequestLayout);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = mWidth;
        int h = m_thumbnail.getHeight();

        // The horizontal offset is stored here so that drawPic and getHitRect use the same centred
        // position.
        mThumbnailPosX = w / 2 - m_thumbnail.getWidth() / 2;

        // The measure specs are ignored, so the view always takes mWidth by the thumbnail height.
        setMeasuredDimension(w, h);
    }

    @Override
    public void loadingThumbnailFinished(IThumbnail tn, int loadingMode) {
        switch (loadingMode) {
        case 0:
            turnOn(true);
            break;
        case 1:
            turnOn(true);
            postRequestLayout();
            break;
        case 2:
            // Passing mUseFadingAnimation as the "fast" flag means the fade runs only when that
            // flag is false.
            turnOn(mUseFadingAnimation);
            postRequestLayout();
            break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returning false passes touches on to the parent, even though the view is
        // clickable.
        return false;
    }

    /** WARNING! The implementation doesn't respect translation! */
    @Override
    public void getHitRect(Rect rect) {
        super.getHitRect(rect);
        // Only the horizontal span is narrowed to the drawn bitmap. The top and bottom come from
        // the view bounds.
        rect.left = getLeft() + mThumbnailPosX;
        rect.right = rect.left + m_thumbnail.getWidth();
    }

    /** Returns the inner thumbnail managed by this view */
    public IThumbnail getInnerThumbnail() {
        return m_thumbnail;
    }

    /** Returns true, if the output of all thumbnail loading processes that have been done by this view is final */
    @Override
    public boolean isLoadingThumbnailsFinished() {
        // A picture in the plain fade counts as finished, but one in the NOBG fade started by
        // setVisibility does not.
        return (m_mode == MODE_VISIBLE || m_mode == MODE_INVISIBLE_TO_VISIBLE);
    }

    /**
     * Tooltip-relevant declarations *******************************************************************************
     */
    private ComponentTooltipInfo _componentTooltipInfo;

    /** {@inheritDoc} */
    @Override
    public ComponentTooltipInfo getTooltipInfo() {
        return _componentTooltipInfo;
    }

    /** {@inheritDoc} */
    @Override
    public void setTooltipInfo(final ComponentTooltipInfo holder) {
        _componentTooltipInfo = holder;
    }
}
