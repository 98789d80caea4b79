/*
 * A bar that shows a scrolling list of image corrections between a close button and a save-preset
 * button. It runs horizontally in portrait layout and vertically otherwise. The constructor and
 * changeLayoutOrientation build the list for the current orientation and attach one shared adapter
 * to it. onMeasure sizes the list first and derives square button sizes from it, and onLayout puts
 * the buttons at the two ends with the list between them. draw paints a tiled background, the
 * children, the end caps, the button drawables and the stretched edges, in that order. For the
 * vertical bar it rotates the canvas 90 degrees so the horizontal drawing steps serve both
 * orientations. Clicks on list items go to selectCorrection, which updates the adapter and asks
 * the registered listener whether the list should refresh.
 */
package de.brilaro.athentech.perfectlyclear.ui.views.simpleeditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.lib.graphics.Tileable;
import de.brilaro.lib.modview.modstate.MCSHClicked;
import de.brilaro.lib.modview.widgets.MVW_BasicScrollList;
import de.brilaro.lib.modview.widgets.MVW_ScrollListHorz;
import de.brilaro.lib.modview.widgets.MVW_ScrollListVert;
import de.brilaro.lib.widget.ViewHelper;

public class E_ViewCorrectionsBar extends ViewGroup
{
    /**
     * Correction ids; the list's click handler passes a clicked item's index straight through as
     * one of these values.
     */
    public static final int CORRECTION_EXPOSURE = 0;
    public static final int CORRECTION_DEPTH = 1;
    public static final int CORRECTION_VIBRANCY = 2;
    public static final int CORRECTION_SHARPENING = 3;
    public static final int CORRECTION_TINT = 4;
    public static final int CORRECTION_SKINTONE = 5;
    public static final int CORRECTION_SMOOTH = 6;
    public static final int CORRECTION_EYEENHANCE = 7;
    public static final int CORRECTION_EYEENLARGE = 8;
    public static final int CORRECTION_WHITENING = 9;
    public static final int CORRECTION_NOISE = 10;

    //
    // packs
    //
    public static final int[] CORRECTION_PACK_PORTRAIT_CORRECTIONS = { CORRECTION_SMOOTH, CORRECTION_EYEENHANCE,
            CORRECTION_EYEENLARGE, CORRECTION_WHITENING };
    /**
     * Index of the portrait pack within CORRECTION_PACKS.
     */
    public static final int CORRECTION_PACK_PORTRAIT = 0;
    public static final int[][] CORRECTION_PACKS = { CORRECTION_PACK_PORTRAIT_CORRECTIONS };

    //
    // correction list
    //
    private MVW_BasicScrollList mScrollList;
    /**
     * A single adapter outlives orientation changes: changeLayoutOrientation attaches it to each
     * new list, so its state carries over.
     */
    private E_AdapterCorrections mAdapter;

    //
    // closing this window
    //
    private Button mBtnClose;
    /**
     * The button drawables are painted by this view's draw, not by the buttons; index 0 is
     * selected while a finger is down and index 1 otherwise.
     */
    private StateListDrawable mBtnCloseDrawable;
    private Button mBtnSaveMyPreset;
    private StateListDrawable mBtnSaveMyPresetDrawable;

    //
    // drawing the background (incl. buttons)
    //
    private Bitmap mBgLeft;
    private Bitmap mBgCenter;
    private Bitmap mBgCenterEdges;
    private Bitmap mBgRight;
    private Rect mRectSrc;
    private Rect mRectDst;
    /**
     * Bar thickness divided by the left cap bitmap's height, set in onSizeChanged and used to
     * scale cap widths in draw.
     */
    private float mBgScale;

    //
    // myCallbacks
    //
    private OnClickCorrectionListener mOnClickCorrectionListener;
    private boolean mIsPortraitLayout;

    public static interface OnClickCorrectionListener
    {
        public boolean onClickCorrection(int correction, View clickedView);
    }

    public E_ViewCorrectionsBar(Context ctx, boolean isPortraitLayout)
    {
        super (ctx);
        mIsPortraitLayout = isPortraitLayout;
        // Without this a ViewGroup may be drawn through dispatchDraw alone, and the overridden
        // draw with its background would not run.
        setWillNotDraw(false);
        if (isPortraitLayout) {
            mScrollList = new MVW_ScrollListHorz(ctx);
            // The 8dp padding (bottom in portrait, left otherwise) is added to the measured
            // thickness in onMeasure.
            setPadding(0, 0, 0, ViewHelper.dipToPix(ctx, 8));
        } else {
            mScrollList = new MVW_ScrollListVert(ctx);
            mScrollList.getModview().setGravity(Gravity.CENTER);
            setPadding(ViewHelper.dipToPix(ctx, 8), 0, 0, 0);
        }
        //
        // init the correction strings, etc...
        //
        mAdapter = new E_AdapterCorrections(ctx, new int[] { CORRECTION_EXPOSURE });
        initListCorrections(mScrollList);
        addView((View) mScrollList);
        //
        // init the background covers
        //
        Resources res = ctx.getResources();
        // Background bitmaps are decoded once here and reused on every draw.
        mBgLeft = BitmapFactory.decodeResource(res, R.drawable.athentech_corr_bg_left);
        mBgCenter = BitmapFactory.decodeResource(res, R.drawable.athentech_corr_bg_center);
        mBgCenterEdges = BitmapFactory.decodeResource(res, R.drawable.athentech_corr_bg_center_edges);
        mBgRight = BitmapFactory.decodeResource(res, R.drawable.athentech_corr_bg_right);
        mRectSrc = new Rect();
        mRectDst = new Rect();
        //
        // buttons
        //
        mBtnCloseDrawable = (StateListDrawable) res.getDrawable(R.drawable.athentech_corr_btn_close);
        mBtnSaveMyPresetDrawable = (StateListDrawable) res.getDrawable(R.drawable.athentech_corr_btn_savepreset);
        // The press state is copied into the shared drawable and the whole bar is invalidated,
        // because the bar paints that drawable. ACTION_MOVE is ignored so dragging keeps the
        // pressed look, and up, cancel and any other action switch it back to index 1.
        mBtnClose = new Button(ctx)
        {
            @Override
            public boolean onTouchEvent(MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnCloseDrawable.selectDrawable(0);
                    E_ViewCorrectionsBar.this.invalidate();
                } else if (event.getAction() != MotionEvent.ACTION_MOVE) {
                    mBtnCloseDrawable.selectDrawable(1);
                    E_ViewCorrectionsBar.this.invalidate();
                }
                return super.onTouchEvent(event);
            }

            @Override
            public void setPressed(boolean pressed)
            {
                // Covers a press that the framework clears without a touch event reaching
                // onTouchEvent; a true value changes nothing here, since only ACTION_DOWN selects
                // index 0.
                if (!pressed) {
                    mBtnCloseDrawable.selectDrawable(1);
                }
                E_ViewCorrectionsBar.this.invalidate();
                super.setPressed(pressed);
            }
        };
        mBtnClose.setWillNotCacheDrawing(false);
        mBtnClose.setBackgroundDrawable(mBtnCloseDrawable);
        addView(mBtnClose);
        // Same press handling as the close button, applied to the save-preset drawable.
        mBtnSaveMyPreset = new Button(ctx)
        {
            @Override
            public boolean onTouchEvent(MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnSaveMyPresetDrawable.selectDrawable(0);
                    E_ViewCorrectionsBar.this.invalidate();
                } else if (event.getAction() != MotionEvent.ACTION_MOVE) {
                    mBtnSaveMyPresetDrawable.selectDrawable(1);
                    E_ViewCorrectionsBar.this.invalidate();
                }
                return super.onTouchEvent(event);
            }

            @Override
            public void setPressed(boolean pressed)
            {
                if (!pressed) {
                    mBtnSaveMyPresetDrawable.selectDrawable(1);
                }
                E_ViewCorrectionsBar.this.invalidate();
                super.setPressed(pressed);
            }
        };
        mBtnSaveMyPreset.setBackgroundDrawable(mBtnSaveMyPresetDrawable);
        addView(mBtnSaveMyPreset);
    }

    /**
     * The adapter is detached from the old list before the list is removed, so it is never set on
     * two lists at once. requestLayout makes onMeasure size the new list; mBgScale is refreshed by
     * onSizeChanged once the size changes.
     */
    public void changeLayoutOrientation(boolean isPortraitLayout)
    {
        mScrollList.getModview().setAdapter(null);
        removeView((View) mScrollList);
        mIsPortraitLayout = isPortraitLayout;
        Context ctx = this.getContext();
        if (mIsPortraitLayout) {
            mScrollList = new MVW_ScrollListHorz(ctx);
            setPadding(0, 0, 0, ViewHelper.dipToPix(ctx, 8));
        } else {
            mScrollList = new MVW_ScrollListVert(ctx);
            mScrollList.getModview().setGravity(Gravity.CENTER);
            setPadding(ViewHelper.dipToPix(ctx, 8), 0, 0, 0);
        }
        initListCorrections(mScrollList);
        addView((View) mScrollList);
        requestLayout();
    }

    /**
     * The click listener reads mScrollList when a click happens, not the parameter, so it always
     * asks the list that is current at that moment for the clicked view.
     */
    private void initListCorrections(MVW_BasicScrollList scrollList)
    {
        scrollList.getModview().setAdapter(mAdapter);
        scrollList.setChildrenClickable(true);
        scrollList.getClickedHandler().registerListner(new MCSHClicked.MCSHClickedListener()
        {
            public void onClicked(int index)
            {
                selectCorrection(index, mScrollList.getClickedHandler().getLastClickedView());
            }
        });
        ((View) scrollList).setVerticalScrollBarEnabled(false);
        ((View) scrollList).setHorizontalScrollBarEnabled(false);
    }

    /**
     * The cap bitmaps are drawn across the bar's thickness: h in portrait, w when the bar is
     * vertical and drawn rotated. Example: a 120 px tall bar and a 60 px tall cap give a scale of
     * 2, so a 20 px wide cap is drawn 40 px wide.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mIsPortraitLayout) {
            mBgScale = (float) h / (float) mBgLeft.getHeight();
        } else {
            mBgScale = (float) w / (float) mBgLeft.getHeight();
        }
    }

    public E_AdapterCorrections getAdapter()
    {
        return mAdapter;
    }

    /**
     * Painting order matters: the tiled centre goes under the children, then the caps, the button
     * drawables and the centre edges are painted over them.
     */
    public void draw(Canvas can)
    {
        if (mIsPortraitLayout) {
            int w = getWidth();
            int h = getHeight();
            //
            // draw center (background) with tiles
            //
            Tileable.tileHorVerSloppy(mBgCenter, can, 0, 0, w, h, null);
            //
            // draw children (hopefully just the list)
            //
            super.draw(can);
            //
            // draw left and right again in the background
            //
            int leftEndX = (int) (mBgLeft.getWidth() * mBgScale);
            mRectSrc.set(0, 0, mBgLeft.getWidth(), mBgLeft.getHeight());
            mRectDst.set(0, 0, leftEndX, h);
            can.drawBitmap(mBgLeft, mRectSrc, mRectDst, null);
            // The right cap reuses the left cap's scaled size, moved flush to the right edge;
            // afterwards mRectDst.left is where the right cap starts, and that value bounds the
            // stretched edges below.
            mRectDst.offsetTo(w - mRectDst.width(), 0);
            can.drawBitmap(mBgRight, mRectSrc, mRectDst, null);
            //
            // draw the buttons
            //
            can.save(Canvas.MATRIX_SAVE_FLAG);
            // The drawable is painted in the button's own coordinates, so the canvas is moved to
            // the button's top-left corner first.
            can.translate(mBtnClose.getLeft(), mBtnClose.getTop());
            mBtnCloseDrawable.draw(can);
            can.restore();
            can.save(Canvas.MATRIX_SAVE_FLAG);
            can.translate(mBtnSaveMyPreset.getLeft(), mBtnSaveMyPreset.getTop());
            mBtnSaveMyPresetDrawable.draw(can);
            can.restore();
            //
            // stretch center edges
            //
            Tileable.tileHorSloppyStretchVer(mBgCenterEdges, can, leftEndX, 0, mRectDst.left, h, null);
        } else {
            // Swapped so that w runs along the bar (screen height) and h is its thickness (screen
            // width), as in portrait.
            int w = getHeight();
            int h = getWidth();
            //
            // rotate the canvas so the vertical bar is drawn like the horizontal one
            //
            can.save(Canvas.MATRIX_SAVE_FLAG);
            // After translate(h, 0) and rotate(90), a drawing point (x, y) lands on screen at (h -
            // y, x), so the horizontal steps run down the screen.
            can.translate(h, 0);
            can.rotate(90);
            //
            // draw center (background) with tiles
            //
            Tileable.tileHorVerSloppy(mBgCenter, can, 0, 0, w, h, null);
            // Restored before super.draw so the children are drawn unrotated in their real
            // positions.
            can.restore();
            //
            // draw children (hopefully just the list)
            //
            super.draw(can);
            //
            // draw left and right again in the background
            //
            can.save(Canvas.MATRIX_SAVE_FLAG);
            // The rotation is set up again for the caps, buttons and edges, and is undone by the
            // final restore.
            can.translate(h, 0);
            can.rotate(90);
            int leftEndX = (int) (mBgLeft.getWidth() * mBgScale);
            mRectSrc.set(0, 0, mBgLeft.getWidth(), mBgLeft.getHeight());
            mRectDst.set(0, 0, leftEndX, h);
            can.drawBitmap(mBgLeft, mRectSrc, mRectDst, null);
            mRectDst.offsetTo(w - mRectDst.width(), 0);
            can.drawBitmap(mBgRight, mRectSrc, mRectDst, null);
            //
            // draw the buttons
            //
            can.save(Canvas.MATRIX_SAVE_FLAG);
            // Top is passed as x and left as y, because in the rotated frame x runs down the
            // screen.
            can.translate(mBtnClose.getTop(), mBtnClose.getLeft());
            mBtnCloseDrawable.draw(can);
            can.restore();
            can.save(Canvas.MATRIX_SAVE_FLAG);
            can.translate(mBtnSaveMyPreset.getTop(), mBtnSaveMyPreset.getLeft());
            mBtnSaveMyPresetDrawable.draw(can);
            can.restore();
            //
            // stretch center edges
            //
            Tileable.tileHorSloppyStretchVer(mBgCenterEdges, can, leftEndX, 0, mRectDst.left, h, null);
            //
            // done
            //
            can.restore();
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Forwarded so the list's items stop taking clicks along with the bar.
        mScrollList.getThis().setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * Portrait: the close button sits at the left and is centred vertically, and the save button
     * sits at the right edge at the same top. Example: h=100 and a 65 px button give t=17.
     * Otherwise the close button is at the top and the save button at the bottom, both centred
     * horizontally. The list fills the space between them. The save button reuses the close
     * button's measured size, which is the same because both get identical specs in onMeasure.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        if (mIsPortraitLayout) {
            t = h / 2 - mBtnClose.getMeasuredHeight() / 2;
            l = 0;
            mBtnClose.layout(l, t, l + mBtnClose.getMeasuredWidth(), t + mBtnClose.getMeasuredHeight());
            mBtnSaveMyPreset.layout(w - mBtnSaveMyPreset.getMeasuredWidth(), t, w,
                    t + mBtnClose.getMeasuredHeight());
            mScrollList.getThis().layout(mBtnClose.getRight(), 0, mBtnSaveMyPreset.getLeft(), h);
        } else {
            t = 0;
            l = w / 2 - mBtnClose.getMeasuredWidth() / 2;
            mBtnClose.layout(l, t, l + mBtnClose.getMeasuredWidth(), t + mBtnClose.getMeasuredHeight());
            mBtnSaveMyPreset.layout(l, h - mBtnClose.getMeasuredHeight(), l + mBtnClose.getMeasuredWidth(), h);
            mScrollList.getThis().layout(0, mBtnClose.getBottom(), w, mBtnSaveMyPreset.getTop());
        }
    }

    /**
     * The list is measured with the parent's specs first, because the buttons are sized from its
     * thickness. Each button is made square at 65% of that thickness: a 100 px list gives 65x65
     * buttons. The bar keeps the given length and takes the list's thickness plus padding as its
     * own.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        //
        // measure the list
        //
        View v = (View) mScrollList;
        v.measure(widthMeasureSpec, heightMeasureSpec);
        int wBtn, hBtn;
        if (mIsPortraitLayout) {
            wBtn = MeasureSpec.makeMeasureSpec((int) (v.getMeasuredHeight() * 0.65f), MeasureSpec.EXACTLY);
            hBtn = MeasureSpec.makeMeasureSpec((int) (v.getMeasuredHeight() * 0.65f), MeasureSpec.EXACTLY);
        } else {
            wBtn = MeasureSpec.makeMeasureSpec((int) (v.getMeasuredWidth() * 0.65f), MeasureSpec.EXACTLY);
            hBtn = MeasureSpec.makeMeasureSpec((int) (v.getMeasuredWidth() * 0.65f), MeasureSpec.EXACTLY);
        }
        mBtnClose.measure(wBtn, hBtn);
        mBtnSaveMyPreset.measure(wBtn, hBtn);
        if (mIsPortraitLayout) {
            w = w;
            h = v.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        } else {
            w = v.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
            h = h;
        }
        setMeasuredDimension(w, h);
    }

    /**
     * Without a listener nothing happens. With one, the adapter's selection is set before the
     * callback whatever it returns, and a true return only triggers a list refresh.
     */
    public void selectCorrection(int correction, View clickedView)
    {
        if (mOnClickCorrectionListener != null)
        {
            mAdapter.setSetlectedCorrection(correction);
            if (mOnClickCorrectionListener.onClickCorrection(correction, clickedView)) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public String getCurrentCorrectionName()
    {
        return mAdapter.getCurrentBtnText();
    }

    public int getSelectedCorrection()
    {
        return mAdapter.getSelectedCorrection();
    }

    public void setOnClickCorrectionListener(OnClickCorrectionListener l)
    {
        mOnClickCorrectionListener = l;
    }

    /**
     * With recalculateLayout false the list is not refreshed here, and the change shows only after
     * a later notifyDataSetChanged.
     */
    public void setCorrectionEnabled(int correction, boolean enabled, boolean recalculateLayout)
    {
        mAdapter.setEnabled(correction, enabled);
        if (recalculateLayout) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setOnClickClose(OnClickListener clickListener)
    {
        mBtnClose.setOnClickListener(clickListener);
    }

    public void setOnClickSaveMyPreset(OnClickListener clickListener)
    {
        mBtnSaveMyPreset.setOnClickListener(clickListener);
    }

}
