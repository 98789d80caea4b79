package de.brilaro.lib.utils.thumbnails;

/**
 * Size and pixel format of a stored bitmap, filled in by BitmapStore.loadBitmapBasicProperties.
 */
public class BitmapProperties {

	public int	outWidth;
	public int	outHeight;
	
	/** either {@linkplain #ARGB_8888} or {@linkplain #RGB_565}*/
	public int outType;
	
	/**
	 * Each value equals the bytes per pixel of the format.
	 */
	public static final int RGB_565 = 2;
	public static final int ARGB_8888 =4;
	
	
	
}
