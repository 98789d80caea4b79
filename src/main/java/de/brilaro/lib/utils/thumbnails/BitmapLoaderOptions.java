package de.brilaro.lib.utils.thumbnails;

/**
 * In contrary to BitmapOptions, these options follow the folowing rule:
 * 
 * > You should not reuse a BitmapLoaderOptions instance, always use a seperate one
 * > 
 * Therefore BitmapLoaderOptions may not be locked.
 */
public class BitmapLoaderOptions {
	/**
	 * Selects which of width, height or edgeSize controls the output dimensions.
	 */
	public enum ResizeOption{
		/** Resize an image related to the given width and the given height, the ratio might get changed (something for collages)*/
		WIDTH_AND_HEIGHT,
		/** height and widht are the same */
		STRETCH,
		/** Resize the image, so that the longest edge is {@linkplain #edgeSize}*/
		LONG_EDGE,
		/** Resize the image, so that the shorest edge is {@linkplain #edgeSize}*/
		SHORT_EDGE,
		/** Dont resize the image it was originally loaded */
		NONE;

	}
	
	public boolean autoRotateExif;
	public int width;
	public int height;
	public int edgeSize;
	/** Resizeoption will define, if the {@linkplain #edgeSize} or {@linkplain #width} and {@linkplain #height}*/ 
	public ResizeOption resizeOption;
	/** Dont enlarge source, that is smaller than the target contraints*/
	public boolean dontEnlarge;
	/** generally use android methods (sloppy scaling and rotation*/
    public boolean sloppy;
	
	/**
	 * Enable all available optimization, that affect quality, scaling, rotation
	 * enable dithering
	 */
	public boolean highQuality;

	/**
	 * May be null for caller to decide or ARGB_4444, ARGB_8888, RGB_565 or Alpha 8
	 */
	public Object targetConfig;

    /**
     * The defaults are EXIF auto-rotation, scaling by the long edge and no enlarging. The width,
     * height, edgeSize and targetConfig fields stay at 0 or null until the caller sets them.
     */
    public BitmapLoaderOptions() {
        autoRotateExif = true;
        resizeOption = ResizeOption.LONG_EDGE;
        dontEnlarge = true;
        sloppy = false;
        highQuality = false;
		multiThread = false;
    }

	/**
	 * internal variable for the actual load procedure: tells if multiple threads are allowed
	 * for the current thread during loading.
	 */
	public boolean multiThread;
}
