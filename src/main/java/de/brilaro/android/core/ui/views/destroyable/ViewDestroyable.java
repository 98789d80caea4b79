/*
 * A plain View base class whose destroy, track and isDestroyed calls all go to one private
 * DestroyableContextImplementation. A subclass registers its resources with track, and a later
 * destroy call releases them together. As a leaf view it has no children to walk.
 */
package de.brilaro.android.core.ui.views.destroyable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.lang.DestroyableContext;
import de.brilaro.core.lang.DestroyableContextImplementation;

public abstract class ViewDestroyable extends View implements DestroyableContext
{

	/**
	 * One instance per view, created at construction, so objects tracked from any constructor are
	 * kept until destroy.
	 */
	private DestroyableContextImplementation mContext = new DestroyableContextImplementation();

	public ViewDestroyable(Context context)
	{
		super(context);
	}

	public ViewDestroyable(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ViewDestroyable(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void destroy() throws Exception
	{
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

	/**
	 * Only calls the superclass finalizer; nothing tracked is destroyed here, so destroy must be
	 * called explicitly.
	 */
	@Override
	public void finalize() throws Throwable
	{
		super.finalize();
	}
}
