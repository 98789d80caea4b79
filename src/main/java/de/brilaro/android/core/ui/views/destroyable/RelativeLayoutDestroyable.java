/*
 * A RelativeLayout base class that takes part in the destroyable-context contract through a
 * private DestroyableContextImplementation. Its destroy first passes every child view currently
 * attached to Objects.destroy and then destroys the objects registered through track. Subclasses
 * register their own resources with track and rely on an outside caller to invoke destroy once the
 * layout is no longer needed.
 */
package de.brilaro.android.core.ui.views.destroyable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.lang.DestroyableContext;
import de.brilaro.core.lang.DestroyableContextImplementation;
import de.brilaro.core.lang.Objects;

public abstract  class RelativeLayoutDestroyable extends RelativeLayout implements DestroyableContext
{

    /**
     * Created with the layout and shared by track, isDestroyed and destroy, so all three see the
     * same set of tracked objects.
     */
    private DestroyableContextImplementation mContext = new DestroyableContextImplementation();

    public RelativeLayoutDestroyable(Context context)
    {
        super(context);
    }

    public RelativeLayoutDestroyable(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RelativeLayoutDestroyable(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void destroy() throws Exception
    {
        // Children go first so nested destroyable views are released before the layout's own
        // tracked objects. The loop reads getChildCount on every pass rather than caching it.
        for (int i = 0; i < getChildCount(); i++)
        {
            Objects.destroy(getChildAt(i));
        }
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
