/*
 * Base for the package's ListAdapter that keeps registered DataSetObservers in a DataSetObservable
 * and lets subclasses notify them. isEmpty follows getCount, and ids are reported as not stable.
 */
package de.brilaro.lib.widget;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

/**
 * Base necessities for groups of data.
 * 
 */
public abstract class BaseAdapter implements ListAdapter
{
    private final DataSetObservable m_dataSetObservable = new DataSetObservable();

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        m_dataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        m_dataSetObservable.unregisterObserver(observer);
    }

    @Override
    public boolean isEmpty()
    {
        return getCount() == 0;
    }

    /**
     * Tells observers the data changed, whereas notifyDataSetInvalidated tells them the data is no
     * longer valid.
     */
    public void notifyDataSetChanged()
    {
        m_dataSetObservable.notifyChanged();
    }

    public void notifyDataSetInvalidated()
    {
        m_dataSetObservable.notifyInvalidated();
    }
}
