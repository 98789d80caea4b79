/*
 * Draws a rounded outline around its children, inset from the view edges by a fixed border, with
 * an optional caption set into the top edge of the outline. The setters only store values and
 * raise a rebuild flag. onDraw calls rebuild first, which recreates the paints and measures the
 * caption before anything is drawn. onLayout sizes the outline rectangle from the view bounds, and
 * onMeasure caps the width at the setMaxWidth value.
 */
package de.brilaro.athentech.perfectlyclear.ui.views.benchmark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.FrameLayout;

import de.brilaro.lib.widget.ViewHelper;

public class BevelPanelView extends FrameLayout {
    private Paint mBevelPaint;
    private Paint mTextPaint;
    private int mBevelColor;
    private int mCaptionColor;
    private boolean mNeedsRebuild;
    private String mCaption;
    private int mCaptionSize = 16;
    private int mFHeight;
    private int mMaxWidth =Integer.MAX_VALUE;
    private int mBevelBorderPX;
    private int mTextClip;
    private int mTextWidth;
    private RectF mRect = new RectF();

    public BevelPanelView(Context context) {
        super(context);
        // If dipToPix gives 24px for this border, the padding becomes 48px. Children then sit one
        // border inside the outline, which is itself inset by one border.
        mBevelBorderPX = ViewHelper.dipToPix(context, 12);
        // Extra space left open on each side of the caption, where the outline is not drawn.
        mTextClip = ViewHelper.dipToPix(context, 2);

        int padding = 2*mBevelBorderPX;
        setPadding(padding, padding, padding, padding);
        setWillNotDraw(false);
    }

    public int getBorderWidth(){
        return  mBevelBorderPX;
    }
    /**
     * Runs only after a setter has flagged a change, then clears the flag. The caption size goes
     * to Paint.setTextSize, which takes pixels.
     */
    private void rebuild(){

        if (mNeedsRebuild) {
            mBevelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBevelPaint.setColor(mBevelColor);
            mBevelPaint.setStrokeWidth(ViewHelper.dipToPix(getContext(), 1));
            mBevelPaint.setStyle(Paint.Style.STROKE);

            mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mTextPaint.setColor(mCaptionColor);
            mTextPaint.setTextSize(mCaptionSize);
            if (mCaption != null) {
                Rect tmp = new Rect();
                mTextPaint.getTextBounds(mCaption, 0, mCaption.length(), tmp);
                // The baseline is the outline's top line plus half the text height, which centers
                // the caption on that line. For a 24px border with bounds top -20 and bottom 4,
                // the height is 24 and the baseline is 36.
                int textHeight = Math.abs(tmp.top) + Math.abs(tmp.bottom);
                mFHeight = mBevelBorderPX + textHeight / 2;
                mTextWidth = (int)mTextPaint.measureText(mCaption);
            }
            mNeedsRebuild = false;
        }

    }
    public void setBevelColor(int color){
        mBevelColor = color;
        mNeedsRebuild = true;
        invalidate();
    }
    public void setCaptionSize(int size){
        mCaptionSize = size;
        mNeedsRebuild = true;
        invalidate();
    }
    public void setCaptionColor(int color){
        mCaptionColor = color;
        mNeedsRebuild = true;
        invalidate();
    }
    public void setCaption(String caption){
        mCaption = caption;
        mNeedsRebuild = true;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measures normally first, and measures again with an exact spec only when the result is
        // wider than mMaxWidth. The default Integer.MAX_VALUE means no cap.
        if (getMeasuredWidth()> mMaxWidth){
            int wspec = MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.EXACTLY);
            super.onMeasure(wspec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int w = right-left;
        int h = bottom - top;
        mRect.set(mBevelBorderPX,mBevelBorderPX, w-mBevelBorderPX,h-mBevelBorderPX);
    }

    public void setMaxWidth(int max){
        mMaxWidth = max;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        rebuild();


        if (mCaption==null) {
            canvas.drawRoundRect(mRect,mBevelBorderPX,mBevelBorderPX,mBevelPaint);
        }else{
            canvas.drawText(mCaption,mBevelBorderPX+mBevelBorderPX,mFHeight,mTextPaint);
            int bb2 = mBevelBorderPX+mBevelBorderPX;

            // draw the frame in three clipped parts, leaving a gap behind the caption
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            // With a border of 24, a clip of 4 and a text width of 100, bb2 is 48. This pass keeps
            // x 0 to 44: the left side and the start of the top edge.
            canvas.clipRect(0, 0, bb2-mTextClip, getHeight());
            canvas.drawRoundRect(mRect,mBevelBorderPX,mBevelBorderPX,mBevelPaint);
            canvas.restore();

            canvas.save(Canvas.CLIP_SAVE_FLAG);
            // Keeps x from 156 (100 + 48 + 8) onward, so the top edge resumes past the caption.
            canvas.clipRect(mTextWidth+ bb2 +mTextClip+mTextClip, 0, getWidth(), getHeight());
            canvas.drawRoundRect(mRect,mBevelBorderPX,mBevelBorderPX,mBevelPaint);
            canvas.restore();

            canvas.save(Canvas.CLIP_SAVE_FLAG);
            // Covers x 44 to 156, but only in the bottom bb2 strip. This restores the bottom edge
            // under the gap, so only the top edge stays open.
            canvas.clipRect(bb2-mTextClip,getHeight()-bb2, mTextClip + bb2 + mTextWidth+mTextClip, getHeight());
            canvas.drawRoundRect(mRect,mBevelBorderPX,mBevelBorderPX,mBevelPaint);
            canvas.restore();

        }
    }

}
