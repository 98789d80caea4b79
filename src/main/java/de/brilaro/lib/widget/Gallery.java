package de.brilaro.lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AdapterView;

import de.brilaro.lib.utils.CanvasHelper;
import de.brilaro.lib.view.animation.AlphaAnimation;

/**
 * A widget to show a list of horizontal scrolling view elements of the same
 * height. Each view gets positioned by calling its measure and layout functions
 * keeping the same height and setting the width to the appropriate height
 * relatively to the given forced height of this widget.
 * 
 */

@Deprecated
public class Gallery extends ScrollListView
{
    private static final long DURATION_FADING_BGCOLOR = 500;
    private View m_selectedItem = null;
    private boolean mPressChilds = true;
    private AlphaAnimation m_animBackgroundColor;
    private float m_hsbColorFrom[];
    private float m_hsbColorTo[];
    private float m_hsbColorDelta[];
    private int m_colorAlpha;
    private Transformation m_transf;
    
    /**
     * Constructor
     */
    public Gallery(Context ctx)
    {
        super(ctx);
        getTouchDetector().setScrollAlways(true);
        
        m_animBackgroundColor = new AlphaAnimation(1f, 0f);
        m_animBackgroundColor.setDuration(DURATION_FADING_BGCOLOR);
        m_animBackgroundColor.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // Nothing to do here
            }
            
            @Override
            public void onAnimationRepeat(Animation animation)
            {
                // Nothing to do here
            }
            
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Once the fade ends, the target color becomes the new starting point for the next
                // switch.
                m_hsbColorFrom = m_hsbColorTo;
            }
        });
        
        m_hsbColorFrom = m_hsbColorTo = CanvasHelper.RGBtoHSB(getBackgroundColor(), null);
        m_colorAlpha = Color.alpha(getBackgroundColor());
        m_hsbColorDelta = new float[]{0f, 0f, 0f};
        
        m_transf = new Transformation();
    }
    
    /**
     * Switches the background color from the current color to a target color.
     * The intermediate steps are visually being smoothed.
     * 
     * @param newColor
     *            The final color after switching.
     */
    public void switchBackgroundColor(int newColor)
    {
        m_hsbColorTo = CanvasHelper.RGBtoHSB(newColor, null);
        // The deltas are measured from the last completed color. Switching mid-fade therefore
        // jumps from the last settled color, not from the color currently shown.
        m_hsbColorDelta[0] = m_hsbColorTo[0] - m_hsbColorFrom[0];
        m_hsbColorDelta[1] = m_hsbColorTo[1] - m_hsbColorFrom[1];
        m_hsbColorDelta[2] = m_hsbColorTo[2] - m_hsbColorFrom[2];
        // reset() must come before start() so that a fade already running restarts from alpha 1.
        m_animBackgroundColor.reset();
        m_animBackgroundColor.start();
        invalidate();
    }
    
    @Override
    public void setBackgroundColor(int color)
    {
        super.setBackgroundColor(color);
        m_hsbColorFrom = m_hsbColorTo = CanvasHelper.RGBtoHSB(color, null);
        // This path also updates the alpha used by the fade. The fade keeps this alpha while
        // interpolating hue, saturation and brightness.
        m_colorAlpha = Color.alpha(color);
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        boolean needToRedraw = false;
        
        if (!m_animBackgroundColor.hasEnded())
        {
            m_animBackgroundColor.getTransformation(AnimationUtils.currentAnimationTimeMillis(), m_transf);
            float a = m_transf.getAlpha();
            // Alpha runs from 1 to 0, so the color moves from (to − delta), which is the start
            // color, toward the target. For example, with brightness going from 0.2 to 0.8, the
            // delta is 0.6, and at a = 0.5 the brightness is 0.5.
            int argb = CanvasHelper.HSBtoRGB(m_colorAlpha,
                    m_hsbColorTo[0] - m_hsbColorDelta[0] * a,
                    m_hsbColorTo[1] - m_hsbColorDelta[1] * a,
                    m_hsbColorTo[2] - m_hsbColorDelta[2] * a);
            super.setBackgroundColor(argb);
            needToRedraw = true;
        }
        
        super.onDraw(canvas);
        
        if (needToRedraw)
        {
            // Asks for another frame on every draw until the animation ends, which drives the
            // fade.
            invalidate();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public View getSelectedView()
    {
        return m_selectedItem;
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        // The pressed state is not forwarded to the children here.
    }

    /**
     * Forwards the press state to its children. The default state
     * forwards this state to its child.
     * @param b
     *            {@code true} to press the touched child.
     */
    public void setPressChilds(boolean b) {
        mPressChilds = b;
    }
    
    /*
     * Touch detector methods
     */
    @Override
    public void TD_downAt(int x, int y)
    {
        super.TD_downAt(x, y);
        
        // Reset the maximum and minimum position values managed by the dynamics.
        getDynamics().resetMaxMinPosition();
        
        int index = getContainingChildIndex(x, y);
        if (index != -1) {
            m_selectedItem = getChildAt(index);
            
            if (mPressChilds)
            {
                if (!m_selectedItem.isPressed())
                {
                    m_selectedItem.invalidate();
                }

                m_selectedItem.setPressed(true);
            }
            
            // The selected position is taken from the view id, so the adapter is expected to set
            // each child's id to its position.
            m_selectedItemPosition = m_selectedItem.getId();
        }
    }
    
    @Override
    public void TD_onImmediateTouch(float vx, float vy)
    {
        if (m_selectedItem != null)
        {
            // As soon as the touch becomes a scroll, the pressed highlight is removed.
            m_selectedItem.setPressed(false);
        }
        super.TD_onImmediateTouch(vx, vy);
    }
    
    /**
     * Reset the current selection to {@code null}.
     */
    @Override
    public void clearSelection()
    {
        super.clearSelection();
        
        if (m_selectedItem != null)
        {
            m_selectedItem.setSelected(false);
            m_selectedItem.setPressed(false);
            m_selectedItem = null;
        }
        
    }
    
    @Override
    public void TD_upAt(int x, int y)
    {
        // Note that we call clearSelection after invoking the super class implementation...
        super.TD_upAt(x, y);
        
        // ... because otherwise m_selectedItem will be null.
        clearSelection();
    }
    
    @Override
    public void TD_clickAt(int x, int y)
    {
        // In case we clicked on a child:
        if (m_selectedItem != null)
        {
            final long id = getAdapter().getItemId(m_selectedItemPosition);
            performItemClick(m_selectedItem, m_selectedItemPosition, id);
        }
    }
    
    @Override
    public boolean TD_longClickAt(int x, int y)
    {
        if (m_selectedItem != null)
        {
            final long id = getAdapter().getItemId(m_selectedItemPosition);

            final AdapterView.OnItemLongClickListener listener = getOnItemLongClickListener();
            if (listener != null)
            {
                return listener.onItemLongClick(this, m_selectedItem, m_selectedItemPosition, id);
            }
        }

        return false;
    }

    @Override
    public void RB_onMovedToScrapHeap(View view)
    {
        // A recycled view may not stay selected, because it will soon show a different item.
        if (m_selectedItem == view)
        {
            m_selectedItem = null;
            m_selectedItemPosition = -1;
        }
    }
}
