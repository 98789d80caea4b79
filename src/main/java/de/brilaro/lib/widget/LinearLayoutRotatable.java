/*
 * A LinearLayout whose layout and child bookkeeping are routed through a LayoutAnimator. Each
 * overridden add and remove method first reports the change to the animator and then applies it to
 * the LinearLayout. The rotation callbacks from SmoothRotation and IViewRotatable are forwarded to
 * the animator unchanged. onLayout hands control to the animator, which runs the actual
 * LinearLayout pass through the layoutChildren callback, so the animator decides when and with
 * what bounds the children are placed.
 */
package de.brilaro.lib.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.brilaro.lib.widget.helper.LayoutAnimator;
import de.brilaro.lib.widget.interfaces.IViewRotatable;

/**
 * Ersetzt einen LinearLayout um Orientierungsänderungen so weich wie möglich zu vollziehen.
 * 
 */
public class LinearLayoutRotatable extends LinearLayout implements IViewRotatable,
		SmoothRotation.SmoothRotationListener
{

	/**
	 * Created in a field initializer, so it exists before the constructor body and before any
	 * addView call. layoutChildren calls LinearLayout's own onLayout and bypasses this class's
	 * override, which would otherwise loop back into the animator.
	 */
	private LayoutAnimator mLayoutAnimator = new LayoutAnimator(this)
	{
		@Override
		public void layoutChildren(boolean changed, int l, int t, int r, int b)
		{
			LinearLayoutRotatable.super.onLayout(changed, l, t, r, b);
		}
	};

	public LinearLayoutRotatable(Context context)
	{
		super(context);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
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
	public void removeAllViews()
	{
		mLayoutAnimator.removeAllViews();
		super.removeAllViews();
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
	public void SR_measureView(View v, int width, int height)
	{
		mLayoutAnimator.SR_measureView(v, width, height);
	}

	@Override
	public void onOrientationChanged(int displayRotChange, int oldRotation, int newRotation, int newWidth,
		int newHeight, int oldWidth, int oldHeight, boolean silentRotation)
	{
		mLayoutAnimator.onOrientationChanged(displayRotChange, oldRotation, newRotation, newWidth, newHeight, oldWidth,
			oldHeight, silentRotation);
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
		mLayoutAnimator.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		mLayoutAnimator.onLayout(changed, l, t, r, b);

	}
}
