package de.brilaro.lib.utils.thumbnails;

import android.graphics.Bitmap;

/**
 * Thumbnail whose bitmap is filled by an image loader; the LOADING_* constants report to
 * loadingFinished how the data was obtained, from 0 (memory) to 2 (slow).
 */
public interface IThumbnail {
	
	/**
	 * image is already on the local sdcard cache
	 */
	public static final int LOADING_FAST = 1;
	
	/**
	 * image is already in memory cache
	 */
	public static final int LOADING_INSTANT = 0;
	
	/**
	 * image's information is not located on local system cache (slow)
	 * or the image is currently loading (it does not need to be slow
	 * then, however the information that it exists is anyway slow)
	 */
	public static final int LOADING_SLOW = 2;
	
	/**
	 * returns the thumbnail id
	 * @return
	 */
	public int getId();
	
	
	/**
	 * return yor metainfo persitence item (from your local cache if existent, else null)
	 * @return
	 */
	public ThumbMetaInfo getMetaInfo();
	
	/**
	 * returns a way to persist the image-metainfo
	 * @return
	 */
	public ImageLookup getImageLookup();
	
	/**
	 * acts like the image was allocated at the system default size (hardcoded)
	 * and paints a dummy picture into that memory
	 */
	public void setDefaultSize();
	
	/**
	 * returns the internally managed bitmap of this thumbnail
	 * 
	 * @return
	 */
	public Bitmap getBitmap();

	
	
	
	
	/**
	 * called by the image loader implementation if successfull finished in order to tune todos like
	 * recreating bitmaps etc.
	 * @param fastOrSlow see LOADING_*
	 */
	public void loadingFinished(int fastOrSlow);
	
	/**
	 * return true if the loading of data has finished and the bitmap will and should have
	 * the final riginal aspect ratio etc.
	 * @return
	 */
	public boolean isLoadingFinished();
	
	/**
	 * delete the object from heap
	 */
	public void recycle();

	/**
	 * over a broad of reasons this item must recreate some stuff, for example internal bitmaps at certain
	 * configurations. This is done if needed with this method.
	 */
	public void recreateIfNeeded();
	
}
