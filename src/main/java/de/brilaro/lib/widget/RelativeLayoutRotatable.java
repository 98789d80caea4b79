/*
 * Lays out a RelativeLayout through a LayoutAnimator that is kept told of every child added or
 * removed. onLayout is handed entirely to the animator, which calls back into layoutChildren to
 * run RelativeLayout's normal layout. The rotation callbacks and rotation check are forwarded to
 * the same animator, so it holds the orientation state and decides when children are placed.
 */
package de.brilaro.lib.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.brilaro.lib.widget.helper.LayoutAnimator;
import de.brilaro.lib.widget.interfaces.IViewRotatable;

/**
 * Specialized RelativeLayout which implements IViewRotatable
 */
public class RelativeLayoutRotatable extends RelativeLayout implements IViewRotatable,
        SmoothRotation.SmoothRotationListener
{
    /**
     * Its layoutChildren override is the only path to RelativeLayout's own layout, since onLayout
     * below never calls super.
     */
    private LayoutAnimator mLayoutAnimator = new LayoutAnimator(this)
    {
        @Override
        public void layoutChildren(boolean changed, int l, int t, int r, int b)
        {
            RelativeLayoutRotatable.super.onLayout(changed, l, t, r, b);
        }        
    };
    
    public RelativeLayoutRotatable(Context context)
    {
        super(context);        
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        // In each add and remove override the animator is updated before the view hierarchy
        // changes.
        mLayoutAnimator.addView(child, index, params);
        super.addView(child, index, params);
    }

    @Override
    public void addView(View child, int index)
    {
        mLayoutAnimator.addView(child, index);
        super.addView(child, index);
    }    

    @Override
    public void addView(View child, int width, int height)
    {
        mLayoutAnimator.addView(child, width, height);
        super.addView(child, width, height);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params)
    {
        mLayoutAnimator.addView(child, params);
        super.addView(child, params);
    }

    @Override
    public void addView(View child)
    {
        mLayoutAnimator.addView(child);
        super.addView(child);
    }

    @Override
    public void removeView(View view)
    {
        mLayoutAnimator.removeView(view);
        super.removeView(view);
    }

    @Override
    public void removeAllViews()
    {
        mLayoutAnimator.removeAllViews();
        super.removeAllViews();
    }

    @Override
    public void SR_measureView(View v, int width, int height)
    {
        // Measuring during a smooth rotation is left entirely to the animator.
        mLayoutAnimator.SR_measureView(v, width, height);
    }

    @Override
    public void onOrientationChanged(int displayRotChange, int oldRotation,
            int newRotation, int newWidth, int newHeight, int oldWidth,
            int oldHeight, boolean silentRotation)
    {
        mLayoutAnimator.onOrientationChanged(displayRotChange, oldRotation, newRotation, newWidth,
                newHeight, oldWidth, oldHeight, silentRotation);
    }

    @Override
    public boolean isRotationAllowed()
    {
        return mLayoutAnimator.isRotationAllowed();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {    
        super.onSizeChanged(w, h, oldw, oldh);
        // The animator sees the new size only after the superclass has recorded it.
        mLayoutAnimator.onSizeChanged(w, h, oldw, oldh);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {    
        mLayoutAnimator.onLayout(changed, l, t, r, b);
    }    
}
