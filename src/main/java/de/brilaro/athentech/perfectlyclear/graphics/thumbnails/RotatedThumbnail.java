package de.brilaro.athentech.perfectlyclear.graphics.thumbnails;

import android.graphics.Bitmap;

import de.brilaro.lib.utils.image.ManagedBitmap;
import de.brilaro.lib.utils.image.WDYBitmapFactory;
import de.brilaro.lib.utils.thumbnails.IThumbnail;
import de.brilaro.lib.utils.thumbnails.ImageLookup;
import de.brilaro.lib.utils.thumbnails.ThumbMetaInfo;

/**
 * rotated thumbnail implementation
 */
public final class RotatedThumbnail implements IThumbnail {

	/** the view using this image */
	private IThumbnailView m_view;

	/** the type of bitmap we are using */
	private Bitmap.Config m_bitmapConfig;

	/** default height of the bitmap */
	private int m_defaultHeight;

	/** original width */
	private int m_bitmapWidth;

	/** original height */
	private int m_bitmapHeight;

	private ThumbMetaInfo _metaInfo;

	/** the bitmap holding the thumbnail */
	public ManagedBitmap p_bitmap;

	/** has figure fully loaded and drawn? */
	private boolean m_loadingFinished;

	/** index of this thumbnail in its view */
	private int m_id;

	/** the lookup config */
	private ImageLookup m_imageLookup;

	/**
	 * Thumbnail adds functionality to a bitmap, to animate this via an
	 * animation when state changes and some more - and put it into RAM
	 * temporally.
	 * 
	 * @param defaultWidth
	 *            - gets the width of the original image
	 * @param defaultHeight
	 *            - gets the height of the original image
	 * @param bitmaptype
	 *            - what bitmap type is used
	 */
	public RotatedThumbnail(IThumbnailView view, int defaultWidth,
			int defaultHeight, Bitmap.Config bitmaptype) {
		// Uses id 0, so this thumbnail always maps to the first animation slot of its view.
		this(view, defaultWidth, defaultHeight, bitmaptype, 0);
	}

	/**
	 * Thumbnail adds functionality to a bitmap, to animate this via an
	 * animation when state changes and some more - and put it into RAM
	 * temporally.
	 * 
	 * @param defaultWidth
	 *            - gets the width of the original image
	 * @param defaultHeight
	 *            - gets the height of the original image
	 * @param bitmaptype
	 *            - what bitmap type is used
	 */
	public RotatedThumbnail(IThumbnailView view, int defaultWidth,
			int defaultHeight, Bitmap.Config bitmaptype, int id) {
		m_view = view;

		// allocate image lookup for this kind of scenario
		m_imageLookup = new ImageLookup();

		_metaInfo = new ThumbMetaInfo();

		_metaInfo.realHeight = defaultHeight;
		m_bitmapHeight = defaultHeight;

		_metaInfo.realWidth = defaultWidth;
		m_bitmapWidth = defaultWidth;

		m_bitmapConfig = bitmaptype;
		// The bitmap is allocated at the default size right away; setWidth and setHeight only
		// change the metadata, not the bitmap.
		initBitmap();

		m_defaultHeight = defaultHeight;

		// set the id
		m_id = id;

		m_loadingFinished = false;

	}

	private final void initBitmap() {
		p_bitmap = WDYBitmapFactory.getBitmapFactory().createBitmap(m_bitmapWidth,
				m_bitmapHeight, m_bitmapConfig, "RotatedThumbnail.initBitmap.p_bitmap");
	}

	/**
	 * @return the width of this image
	 */
	public final int getWidth() {
		return _metaInfo.realWidth;
	}

	/**
	 * @return the height of this image
	 */
	public final int getHeight() {
		return _metaInfo.realHeight;
	}

	/**
	 * @return true if the image currently is rotated to the left, false if to
	 *         the right
	 */
	public final boolean isRotLeft() {
		return _metaInfo.bitmapRotToLeft;
	}

	/**
	 * @return this image
	 */
	@Override
	public final Bitmap getBitmap() {
		return p_bitmap.getBitmap();
	}

	/**
	 * @return the lookup config for this image
	 */
	@Override
	public final ImageLookup getImageLookup() {
		return m_imageLookup;
	}

	/**
	 * set the new width
	 * 
	 * @param w
	 */
	public final void setWidth(int w) {
		_metaInfo.realWidth = w;
	}

	/**
	 * set the new height
	 * 
	 * @param h
	 */
	public final void setHeight(int h) {
		_metaInfo.realHeight = h;
	}

	/**
	 * restore the defaults of the original image
	 */
	@Override
	public final void setDefaultSize() {
		// Resets only the height; the width keeps whatever setWidth last set.
		_metaInfo.realHeight = m_defaultHeight;
		m_loadingFinished = false;
	}

	/**
	 * @return identifier for this picture
	 */
	@Override
	public final int getId() {
		return m_id;
	}

	/**
	 * @return true, if loading is finished
	 */
	@Override
	public final boolean isLoadingFinished() {
		return m_loadingFinished;
	}

	@Override
	public ThumbMetaInfo getMetaInfo() {
		return _metaInfo;
	}

	@Override
	public void recycle() {
		// Leaves p_bitmap set but recycled, so recreateIfNeeded can detect it and allocate a new
		// one.
		p_bitmap.recycle();
	}

	@Override
	public void loadingFinished(int loadingMode) {
		// Marks the thumbnail drawable before telling the view, since the view's redraw checks
		// isLoadingFinished.
		m_loadingFinished = true;
		m_view.loadingThumbnailFinished(this, loadingMode);
	}

	@Override
	public void recreateIfNeeded() {
		if (p_bitmap == null || p_bitmap.isRecycled()) {
			initBitmap();
		}
	}
}
