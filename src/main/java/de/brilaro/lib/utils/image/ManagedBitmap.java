/*
 * Wraps an Android Bitmap with bookkeeping for a bitmap factory: a byte size fixed at
 * construction, a page id drawn from the factory, a managed flag and paging state. Callers reach
 * the pixels through getBitmap. When auto paging is on and the bitmap is paged out, getBitmap
 * first asks the factory to page it in, then checks that it is usable and stamps the access time.
 * Recycling and finalization are handed to the factory.
 */
package de.brilaro.lib.utils.image;

import android.graphics.Bitmap;

// TODO find a good way to attach a real dispose function here
// TODO refactor in BitmapDrawable aware
public class ManagedBitmap {

    protected Bitmap mBitmap;
    protected long mLastUsed; // System.nanoTime() of the last access
    protected boolean mManaged;
    protected boolean mAutoPaging;
    private WDYBitmapFactory mFactory;
    private int mSize;
    private String mTag; //for debug
    private int mPageId;
    private boolean mIsPagedOut;

    protected ManagedBitmap(WDYBitmapFactory factory, Bitmap bmap, boolean isManaged, String tag) {
        mBitmap = bmap;
        mFactory = factory;
        // The size is fixed here from the wrapped bitmap. For example, a 100x50 ARGB_8888 bitmap
        // has 400 row bytes, which gives 20000 bytes.
        mSize = mBitmap.getRowBytes() * mBitmap.getHeight();
        mTag = tag;
        mPageId = factory.getNextPageId();
        mManaged = isManaged;
    }

    protected ManagedBitmap(WDYBitmapFactory factory, Bitmap bmap, String tag) {
        this(factory, bmap, true, tag);
    }

    public boolean supportsAutoPaging() {
        return mAutoPaging;
    }

    public int getPageId() {
        return mPageId;
    }

    protected boolean isPagedOut() {
        return mIsPagedOut;
    }

    protected void setPagedOut(boolean b) {
        mIsPagedOut = b;
    }

    public final Bitmap getBitmap() {

        // The page-in request runs before the null and recycled checks, so those checks see
        // whatever state the factory leaves after paging in.
        if (mAutoPaging && mIsPagedOut) {
            mFactory.pageIn(this);
        }

        if (mBitmap == null) {// TODO find a good way here
            throw new RuntimeException("bitmap is null: " + toString());
        }
        if (mBitmap.isRecycled()) {//TODO find a good way here
            throw new RuntimeException("bitmap is recycled: " + toString());
        }
        // The access time is updated only for auto-paging bitmaps, and only after both checks have
        // passed.
        if (mAutoPaging) {
            mLastUsed = System.nanoTime();
        }
        return mBitmap;
    }

    public void recycle() {
        // Only managed bitmaps that are not yet recycled are passed to the factory for
        // destruction; for any other bitmap this call does nothing.
        if (mManaged && !mBitmap.isRecycled()) {
            mFactory.destroyBitmap(this);
        }
    }

    public boolean isRecycled() {
        return mBitmap.isRecycled();
    }

    public int getWidth() {
        return mBitmap.getWidth();
    }

    public int getHeight() {
        return mBitmap.getHeight();
    }

    public int getCurrentSize() {
        // Reports 0 once the wrapped bitmap is recycled, while getSize keeps returning the size
        // computed at construction.
        return isRecycled() ? 0 : mSize;
    }

    public int getSize() {
        return mSize;
    }

    @Override
    protected void finalize() throws Throwable {
        mFactory.trackUnmanagedBitmap(mBitmap, mTag);
    }

    @Override
    public String toString() {
        return "ManagedBitmap (" + getCurrentSize() + "b at " + mBitmap + ") - " + mTag;
    }

    // --------------------------------------- mapping

    public void eraseColor(int c) {
        mBitmap.eraseColor(c);
    }

    public Bitmap.Config getConfig() {
        return mBitmap.getConfig();
    }

    public void setDensity(int density) {
        mBitmap.setDensity(density);
    }

    public int getDensity() {
        return mBitmap.getDensity();
    }


}
