/*
 * Keeps detached views in a last-in, first-out list for reuse. addScrapView temporarily detaches a
 * view, stores it and notifies the listener. getScrapView pops the newest view. clear hands every
 * stored view to the listener for removal. The constructor rejects a null listener with
 * IllegalSelectorException.
 */
package de.brilaro.lib.widget;

import android.view.View;

import java.nio.channels.IllegalSelectorException;
import java.util.ArrayList;

public class SimpleRecycleBin
{
    private ArrayList<View> m_scrapViews;
    private IRecycler m_recyclerListener;

    public interface IRecycler
    {
        public void RB_onMovedToScrapHeap( View view );

        public void RB_removeDetachedView( View view );
    }

    public SimpleRecycleBin( IRecycler recyclerListener )
    {
        if ( recyclerListener == null )
        {
            throw new IllegalSelectorException();
        }

        m_recyclerListener = recyclerListener;
        m_scrapViews = new ArrayList<>();
    }

    public void addScrapView( View scrap )
    {
        // Focus is cleared and a temporary detach is started before storing.
        scrap.clearFocus();
        scrap.onStartTemporaryDetach();
        m_scrapViews.add( scrap );
        if ( m_recyclerListener != null )
        {
            m_recyclerListener.RB_onMovedToScrapHeap( scrap );
        }
    }

    public View getScrapView( int position )
    {
        int scrapViewCount = m_scrapViews.size();
        // Returns the most recently added view, or null when empty.
        return scrapViewCount > 0 ? m_scrapViews.remove( scrapViewCount - 1 ) : null;

    }

    public void clear()
    {
        int scrapCount = m_scrapViews.size();
        for ( int i = 0; i < scrapCount; i++ )
        {
            // Each pass removes the current last element, so the list is empty afterwards.
            m_recyclerListener.RB_removeDetachedView( m_scrapViews.remove( scrapCount - 1 - i ) );
        }
    }
}
