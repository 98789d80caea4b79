/*
 * Picks one bitmap factory on the first request and keeps it for the life of the process, so
 * getFactory and getInstance().getBitmapFactory() return the same object.
 */
package de.brilaro.graphics;

import de.brilaro.graphics.internal.DefaultBitmapFactoryImpl;

/**
 * Hands out the process-wide bitmap factory: the Android one where its class is present,
 * otherwise the plain in-memory DefaultBitmapFactoryImpl.
 */
public class BitmapFactoryFactory
{
    private static final String ANDROID_FACTORY = "de.brilaro.android.bitmap.BitmapFactoryAndroid";
    private static final BitmapFactoryFactory sInstance = new BitmapFactoryFactory();
    private IBitmapFactory mBitmapFactory;

    private BitmapFactoryFactory()
    {
    }

    public static BitmapFactoryFactory getInstance()
    {
        return sInstance;
    }

    public static IBitmapFactory getFactory()
    {
        return sInstance.getBitmapFactory();
    }

    /**
     * Synchronized, so that concurrent first calls still create only one factory.
     */
    public synchronized IBitmapFactory getBitmapFactory()
    {
        if (mBitmapFactory == null)
        {
            try
            {
                // Loaded by reflection, so this class needs no compile-time link to the Android
                // class. Any failure, from a missing class to a failing constructor, falls back to
                // the default factory, and the choice is never retried.
                mBitmapFactory = (IBitmapFactory) Class.forName(ANDROID_FACTORY).newInstance();
            } catch (Throwable t)
            {
                mBitmapFactory = new DefaultBitmapFactoryImpl();
            }
        }
        return mBitmapFactory;
    }
}
