package de.brilaro.android.core.ui.mvw.model;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;

import de.brilaro.lib.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Inheritors should not supply a stableItemId because it is useless in this
 * case and uses some resource, because there is no need for the ModularView to
 * track the id, because the view will instantly disappear once you call
 * {@link #notifyDataSetChanged()}
 * <p/>
 * TODO not checked if the setNotify methods have correspondent OnObserver calls
 */
public abstract class MVAbsAdapter implements ListAdapter {
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mNotifyDataSetChangedEnabled = true;
    private boolean mNotifyDataSetInvalidatedEnabled = true;
    private boolean mNotifyDataSetAddedEnabled = true;

    private ArrayList<DataSetObserver> mDataSetObservers = new ArrayList<DataSetObserver>();


    /**
     * Rejects null with IllegalArgumentException and a second registration of the same observer
     * with IllegalStateException, so each observer is in the list at most once.
     */
    public void registerDataSetObserver(DataSetObserver observer) {

        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        // The list is guarded by its own monitor, the same one the dispatch methods hold, so
        // registering cannot change the list during a dispatch.
        synchronized (mDataSetObservers) {
            if (mDataSetObservers.contains(observer)) {
                throw new IllegalStateException("Observer " + observer + " is already registered.");
            }
            mDataSetObservers.add(observer);
        }

    }

    /**
     * Unregisters an observer from the adapter.
     *
     * @param observer The observer to unregister.
     * @throws IllegalArgumentException if the observer is null.
     * @throws IllegalStateException    if the observer is not yet registered.
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (mDataSetObservers) {
            int index = mDataSetObservers.indexOf(observer);
            if (index == -1) {
                throw new IllegalStateException("Observer " + observer + " was not registered.");
            } else {
                if (mDataSetObservers != null) {
                    mDataSetObservers.remove(observer);
                }
            }
        }

    }

    public boolean hasStableIds() {
        return false;
    }

    public boolean isEmpty() {
        return getCount() == 0;
    }

    /**
     * Permits subclasses to communicate with the {@link DataSetObserver} so as to
     * notify it that the data set has changed.
     */
    public void notifyDataSetChanged() {
        if (!mNotifyDataSetChangedEnabled) {
            return;
        }
        // Calls from a background thread are posted to the main looper and run later; calls made
        // on the main thread dispatch at once, before this method returns.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    synchronized (mDataSetObservers) {
                        dispatchOnChanged();
                    }
                }
            });
        } else {
            synchronized (mDataSetObservers) {
                dispatchOnChanged();
            }
        }
    }

    /**
     * Permits subclasses to communicate with the {@link DataSetObserver} so as to
     * notify it that the data is no longer valid.
     */
    public void notifyDataSetInvalidated() {
        if (!mNotifyDataSetInvalidatedEnabled) {
            return;
        }
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    synchronized (mDataSetObservers) {
                        dispatchOnInvalidated();
                    }
                }
            });
        } else {
            synchronized (mDataSetObservers) {
                dispatchOnInvalidated();
            }
        }
    }

    /**
     * Permits subclasses to communicate with the {@link MVDataSetObserver} so
     * as to notify it that an element has been added to the data set. The
     * difference to {@link #notifyDataSetChanged()} is, that the full count of
     * items does not changed, but an additional item has been added. This
     * requires a different kind of observer to handle these changes.
     */
    public void notifyDataSetAdded() {
        if (!mNotifyDataSetAddedEnabled) {
            return;
        }
        // The same thread rule applies as for notifyDataSetChanged, so observers only ever run on
        // the main thread.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    synchronized (mDataSetObservers) {
                        dispatchOnAdded();
                    }
                }
            });
        } else {
            synchronized (mDataSetObservers) {
                dispatchOnAdded();
            }
        }
    }

    /**
     * Observers that are not MVDataSetObserver have no onAdded, so they get onInvalidated and must
     * rebuild from scratch instead of taking the single addition.
     */
    private void dispatchOnAdded() {
        for (int i = mDataSetObservers.size() - 1; i >= 0; i--) {
            DataSetObserver dso = mDataSetObservers.get(i);
            if (dso instanceof MVDataSetObserver) {
                ((MVDataSetObserver) dso).onAdded();
            } else {
                dso.onInvalidated();
            }
        }
    }

    private void dispatchOnChanged() {
        // Walks the list from the end, so the most recently registered observer is told first.
        for (int i = mDataSetObservers.size() - 1; i >= 0; i--) {
            mDataSetObservers.get(i).onChanged();
        }
    }

    private void dispatchOnInvalidated() {
        for (int i = mDataSetObservers.size() - 1; i >= 0; i--) {
            mDataSetObservers.get(i).onInvalidated();
        }
    }

    protected void setNotifyDataSetInvalidatedEnabled(
            boolean mNotifyDataSetInvalidatedEnabled) {
        this.mNotifyDataSetInvalidatedEnabled = mNotifyDataSetInvalidatedEnabled;
    }

    protected void setNotifyDataSetChangedEnabled(
            boolean mNotifyDataSetChangedEnabled) {
        this.mNotifyDataSetChangedEnabled = mNotifyDataSetChangedEnabled;
    }

}
