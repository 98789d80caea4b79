/*
 * Lazily creates one shared provider. getFactory returns its single DefaultBitmapFactory, while
 * createNonNativeFactory returns a new DefaultBitmapFactory on each call.
 */
package de.brilaro.lib.graphics;

public class WDYBitmapFactoryProvider
{
	private static WDYBitmapFactoryProvider sInstance;

	private WDYBitmapFactory mFactory = new DefaultBitmapFactory();

	public static WDYBitmapFactoryProvider getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new WDYBitmapFactoryProvider();
		}
		return sInstance;
	}

	private WDYBitmapFactoryProvider()
	{
	}

	public WDYBitmapFactory getFactory()
	{
		return mFactory;
	}

	public WDYBitmapFactory createNonNativeFactory()
	{
		return new DefaultBitmapFactory();
	}
}
