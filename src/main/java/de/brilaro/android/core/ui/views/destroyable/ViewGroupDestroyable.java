/*
 * A ViewGroup base class for custom layouts that takes part in the destroyable-context contract.
 * destroy walks the attached child views and hands each to Objects.destroy, then destroys what was
 * registered through track on the private DestroyableContextImplementation. Subclasses still
 * provide their own layout logic, since ViewGroup's onLayout stays abstract here.
 */
package de.brilaro.android.core.ui.views.destroyable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.lang.DestroyableContext;
import de.brilaro.core.lang.DestroyableContextImplementation;
import de.brilaro.core.lang.Objects;

public abstract class ViewGroupDestroyable extends ViewGroup implements DestroyableContext
{

	/**
	 * Shared by track, isDestroyed and destroy; created per instance so each group keeps its own
	 * set of tracked objects.
	 */
	private DestroyableContextImplementation mContext = new DestroyableContextImplementation();

	public ViewGroupDestroyable(Context context)
	{
		super(context);
	}

	public ViewGroupDestroyable(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ViewGroupDestroyable(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void destroy() throws Exception
	{
		// Children are destroyed before this group's own tracked objects, in index order from the
		// first child.
		for (int i = 0; i < getChildCount(); i++)
			Objects.destroy(getChildAt(i));
		mContext.destroy();
	}

	@Override
	public void track(Destroyable d)
	{
		mContext.track(d);
	}

	@Override
	public boolean isDestroyed()
	{
		return mContext.isDestroyed();
	}

	@Override
	public void finalize() throws Throwable
	{
		super.finalize();
	}

}
