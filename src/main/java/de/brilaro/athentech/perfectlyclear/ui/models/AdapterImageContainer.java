/*
 * Adapter that feeds MediaStoreImageInfo entries to a square-thumbnail list view, with one
 * thumbnail view type and position-based ids. The update and add methods accept changes only on
 * the main thread, and every list change notifies the registered DataSetObservers. getView reuses
 * a ViewImageContainerThumbnail when one is given. It asks the execution engine for a new
 * thumbnail only when the view's lookup id differs from the item's filename, cancelling that
 * view's pending load first. The square thumbnail size is read once, from the engine's type 1
 * generator.
 */
package de.brilaro.athentech.perfectlyclear.ui.models;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;

import de.brilaro.athentech.perfectlyclear.ui.views.ViewImageContainerThumbnail;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;
import de.brilaro.lib.utils.thumbnails.WDYThumbnailExecutionEngine;

import java.util.ArrayList;
import java.util.List;

public class AdapterImageContainer implements Adapter {

    /**
     * ARGB_4444 uses two bytes per pixel, half the memory of ARGB_8888, at the cost of colour
     * depth.
     */
    protected static final Bitmap.Config THUMBNAIL_TYPE = Bitmap.Config.ARGB_4444;
    /**
     * Set once in the constructor and used for both width and height of every thumbnail view.
     */
    protected final int THUMBNAIL_SIZE;

    private Context mContext;    
    private WDYThumbnailExecutionEngine m_execEngine;
    /**
     * Stays null until the first update or add; getCount treats null as an empty list.
     */
    private List<MediaStoreImageInfo> mImageList = null;
    private final DataSetObservable mObserver = new DataSetObservable();

    public AdapterImageContainer(Context context, WDYThumbnailExecutionEngine thumbnailExecEngine) {
        mContext = context;
        m_execEngine = thumbnailExecEngine;
        // The engine must already provide a generator for type 1, the same type getView assigns to
        // each lookup.
        THUMBNAIL_SIZE = m_execEngine.getGeneratorByType(1).getQuadraticThumbnailSize();
    }

    public int getCount() {
        return mImageList == null ? 0 : mImageList.size();
    }

    public MediaStoreImageInfo getItem(int position) {
        // position must be below getCount.
        return mImageList.get(position);
    }

    /**
     * Ids are just positions, which is why hasStableIds reports false.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Observers are notified only when there was something to remove.
     */
    public void clear() {
        if (mImageList != null && mImageList.size() > 0) {
            mImageList.clear();
            mObserver.notifyChanged();
        }
    }

    public boolean isEmpty() {
        return getCount() == 0;
    }

    public List<MediaStoreImageInfo> getImageList() {
        return mImageList;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later add and remove calls change the
     * caller's list too.
     */
    public final void updateImageList(List<MediaStoreImageInfo> imageList) {
        // Compares against the main Looper's thread and throws IllegalStateException from any
        // other thread.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException(
                    "Somebody tries to update the PicList in a non-ui-thread");
        }
        mImageList = imageList;
        mObserver.notifyChanged();
    }

    public final void addImagesToList(List<MediaStoreImageInfo> imageList) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException(
                    "Somebody tries to update the PicList in a non-ui-thread");
        }
        if (mImageList == null) {
            mImageList = new ArrayList<MediaStoreImageInfo>();
        }
        mImageList.addAll(imageList);
        mObserver.notifyChanged();
    }

    public final void addImageToList(MediaStoreImageInfo image) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException(
                    "Somebody tries to update the PicList in a non-ui-thread");
        }
        if (mImageList == null) {
            mImageList = new ArrayList<MediaStoreImageInfo>();
        }
        mImageList.add(image);
        mObserver.notifyChanged();
    }

    /**
     * Has no main-thread check. It notifies observers whenever a list exists, even if the image
     * was not in it. image must be non-null, because its filename is logged.
     */
    public final boolean removeImageFromList(MediaStoreImageInfo image) {
        boolean res;
        if (mImageList == null) {
            res = false;
        }
        else {
            Log.d(getClass(), "filename: " + image.getFilename());
            res = mImageList.remove(image);
            mObserver.notifyChanged();
        }
        return res;
    }

    public final boolean removeImagesFromList(List<MediaStoreImageInfo> imageList) {
        boolean res;
        if (mImageList == null) {
            res = false;
        }
        else {
            // removeAll returns true if at least one entry was removed.
            res = mImageList.removeAll(imageList);
            mObserver.notifyChanged();
        }
        return res;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        String img = getItem(position).getFilename();
        ViewImageContainerThumbnail imageView;
        if (convertView == null) {
            imageView = new ViewImageContainerThumbnail(mContext, THUMBNAIL_SIZE, THUMBNAIL_SIZE,
                    THUMBNAIL_TYPE);
            imageView.setLayoutParams(new AbsListView.LayoutParams(THUMBNAIL_SIZE, THUMBNAIL_SIZE));
        }
        else {
            imageView = (ViewImageContainerThumbnail) convertView;
        }
        // Skips the load when a recycled view already shows this file. For example, a view
        // scrolled off and back onto the same position keeps its bitmap without a new request.
        if (!img.equals(imageView.getImageLookup().getId())) {
            // Cancelling first stops a still-running request for the view's previous file from
            // finishing after the new one.
            m_execEngine.cancelPendingProcess(imageView);
            imageView.getImageLookup().setImageType(1);
            imageView.getImageLookup().setId(img);
            m_execEngine.loadImage(imageView, false, false);
        }
        return imageView;
    }

    /**
     * MAX THUMBNAIL SIZE
     */
    public int getQuadraticMaxThumbnailSize() {
        return THUMBNAIL_SIZE;
    }

    public int getItemViewType(int position) {
        return 0;
    }
    public int getViewTypeCount() {
        return 1;
    }
    public boolean hasStableIds() {
        return false;
    }
    public void registerDataSetObserver(DataSetObserver observer) {
        mObserver.registerObserver(observer);
    }
    /**
     * DataSetObservable throws IllegalStateException for an observer that is not registered.
     * Swallowing it makes a repeated unregister harmless.
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        try {
            mObserver.unregisterObserver(observer);
        } catch (IllegalStateException e) {
            // ignore exception
        }
    }
    public void unregisterAllDataSerObserver() {
        mObserver.unregisterAll();
    }

}
