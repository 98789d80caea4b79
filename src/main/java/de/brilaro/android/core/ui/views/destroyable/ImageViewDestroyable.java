/*
 * An ImageView base class whose destroy, track and isDestroyed calls are all forwarded to one
 * private DestroyableContextImplementation created with the view. The view adds no cleanup of its
 * own: destroying it only reaches what was handed to track, not the image it shows.
 */
package de.brilaro.android.core.ui.views.destroyable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.lang.DestroyableContext;
import de.brilaro.core.lang.DestroyableContextImplementation;

public abstract class ImageViewDestroyable extends ImageView implements DestroyableContext
{

	/**
	 * Holds the objects passed to track; a new instance exists per view from construction, so
	 * track can be called from any constructor of a subclass.
	 */
	private DestroyableContextImplementation mContext = new DestroyableContextImplementation();

	public ImageViewDestroyable(Context context)
	{
		super(context);
	}

	public ImageViewDestroyable(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ImageViewDestroyable(Context context, AttributeSet attrs, int defStyle)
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
	 * Only calls the superclass finalizer and does not call destroy, so tracked objects are
	 * released only through an explicit destroy call.
	 */
	@Override
	public void finalize() throws Throwable
	{
		super.finalize();
	}

}
