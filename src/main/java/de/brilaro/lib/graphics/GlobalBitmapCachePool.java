/*
 * Keeps a process-wide pool of released mutable bitmaps and hands them back from create before
 * allocating new ones. The bitmaps are held by SoftReference, so the garbage collector may still
 * reclaim them. release adds a bitmap only while the live pool total plus its size, as reported by
 * DMABitmapFactory.getSize, stays within mMaxSize. Otherwise it recycles the bitmap and may evict
 * one pooled entry. Each public method that touches the list is synchronized on the pool, and
 * cleared references are dropped while scanning.
 */
package de.brilaro.lib.graphics;

import android.graphics.Bitmap;

import de.brilaro.lib.utils.Log;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedList;

public class GlobalBitmapCachePool {
    private static final boolean DEBUG = true;
    private static GlobalBitmapCachePool mPool;
    private LinkedList<SoftReference<Bitmap>> mBitmaps = new LinkedList<SoftReference<Bitmap>>();
    private int mMaxSize = 16 * 1024 * 1024;
    /**
     * When set, a rejected release also evicts and recycles the most recently added pooled bitmap.
     */
    private boolean mPopOut = true;

    /**
     * Byte counts for use with setMaxSize.
     */
    public static final int MB_4 = 4 * 1024 * 1024;
    public static final int MB_16 = 16 * 1024 * 1024;

    private GlobalBitmapCachePool() {

    }

    public static GlobalBitmapCachePool getInstance() {
        if (mPool == null) {
            mPool = new GlobalBitmapCachePool();
        }
        return mPool;
    }

    /**
     * Takes effect at the next release; bitmaps already pooled are not evicted.
     */
    public void setMaxSize(int sizeInBytes) {
        mMaxSize = sizeInBytes;
    }

    private int getSize(Bitmap bmp) {
        return DMABitmapFactory.getSize(bmp);
    }

    /**
     * Tells whether create would reuse a pooled bitmap for the same arguments. With sloppy, any
     * bitmap with the same config that is at least w by h qualifies; otherwise width and height
     * must match exactly. Entries whose bitmap was collected are removed along the way.
     */
    public synchronized boolean available(int w, int h, Bitmap.Config cfg, boolean sloppy) {

        Iterator<SoftReference<Bitmap>> it = mBitmaps.iterator();

        if (sloppy) {
            while (it.hasNext()) {
                SoftReference<Bitmap> b = it.next();
                Bitmap bmp = b.get();
                if (bmp == null) {
                    it.remove();
                } else {
                    if (cfg == bmp.getConfig() && bmp.getWidth() >= w && bmp.getHeight() >= h) {
                        return true;
                    }
                }
            }
        } else {
            while (it.hasNext()) {
                SoftReference<Bitmap> b = it.next();
                Bitmap bmp = b.get();
                if (bmp == null) {
                    it.remove();
                } else {
                    if (cfg == bmp.getConfig() && bmp.getWidth() == w && bmp.getHeight() == h) {
                        return true;
                    }
                }
            }
        }
        return false;

    }

    /**
     * Removes and returns the first match in insertion order, or allocates a new bitmap. A sloppy
     * match may be larger than requested, so callers must use its real width and height. A sloppy
     * match is cleared to transparent first, while an exact match keeps its old pixels.
     */
    public synchronized Bitmap create(int w, int h, Bitmap.Config cfg, boolean sloppy) {

        Iterator<SoftReference<Bitmap>> it = mBitmaps.iterator();
        Bitmap bmp;
        if (sloppy) {
            while (it.hasNext()) {
                SoftReference<Bitmap> b = it.next();
                bmp = b.get();
                if (bmp == null) {
                    it.remove();
                } else {
                    if (cfg == bmp.getConfig() && bmp.getWidth() >= w && bmp.getHeight() >= h) {
                        bmp.eraseColor(0);
                        Log.d(getClass(), "found a sloppy bitmap to use: ", w, "x", h, " cfg=", cfg);
                        it.remove();
                        return bmp;
                    }
                }
            }
        } else {
            while (it.hasNext()) {
                SoftReference<Bitmap> b = it.next();
                bmp = b.get();
                if (bmp == null) {
                    it.remove();
                } else {
                    if (cfg == bmp.getConfig() && bmp.getWidth() == w && bmp.getHeight() == h) {
                        Log.d(getClass(), "found an exact bitmap to use: ", w, "x", h, " cfg=", cfg);
                        it.remove();
                        return bmp;
                    }
                }
            }
        }

        Log.d(getClass(), "!CREATED a new bitmap: ", w, "x", h, " cfg=", cfg);
        bmp = Bitmap.createBitmap(w, h, cfg);
        return bmp;
    }

    /**
     * Each tile goes through release(Bitmap), so each is pooled or recycled on its own.
     */
    public synchronized void release(TileableBitmap bmp) {
        if (bmp == null) {
            return;
        }

        int s = bmp.mBitmaps.length;

        for (int i = 0; i < s; ++i) {
            release(bmp.mBitmaps[i]);
        }
    }

    public synchronized void release(Bitmap bmp) {
        if (bmp == null || bmp.isRecycled()) {
            return;
        }
        // Pruning first keeps collected bitmaps from counting toward the limit.
        int currentUsed = defrag();

        int s = getSize(bmp);
        // Example with mMaxSize at 16 MB and 14 MB pooled: a 2 MB bitmap is pooled, reaching
        // exactly 16 MB, but a 3 MB one is recycled. Immutable bitmaps are never pooled.
        if (currentUsed + s <= mMaxSize && bmp.isMutable()) {
            SoftReference<Bitmap> b = new SoftReference<Bitmap>(bmp);
            mBitmaps.add(b);
        } else {
            if (mPopOut && bmp.isMutable() && !mBitmaps.isEmpty()) {
                // removeLast takes the newest entry.
                SoftReference<Bitmap> lastOne = mBitmaps.removeLast();
                Bitmap l = lastOne.get();
                if (l != null) {
                    l.recycle();
                }

            }

            // A rejected bitmap is always recycled, so the caller must not use it after release.
            bmp.recycle();
        }
    }

    private synchronized int defrag() {
        int size = 0;
        Iterator<SoftReference<Bitmap>> it = mBitmaps.iterator();
        while (it.hasNext()) {
            SoftReference<Bitmap> b = it.next();
            Bitmap bmp = b.get();
            if (bmp == null) {
                it.remove();
            } else {
                size += DMABitmapFactory.getSize(bmp);
            }
        }

        return size;
    }

    /**
     * Recycles each bitmap still reachable and empties the pool; bitmaps that create handed out
     * earlier are not affected.
     */
    public synchronized void clear() {
        for (SoftReference<Bitmap> bmp : mBitmaps) {
            Bitmap b = bmp.get();
            if (b != null) {
                b.recycle();
            }
        }
        mBitmaps.clear();
    }
}
