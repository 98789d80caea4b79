package de.brilaro.lib.utils.thumbnails;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Bitmap-based engine contract. Loader, store and generators are injected through setters, not
 * passed to a constructor.
 */
public interface WDYBitmapThumbnailEngine
{
	public void setBitmapLoader(BitmapLoader _bitmapLoader);

	public void setBitmapStore(BitmapStore _bitmapStore);

	public void setBitmapGenerators(List<BitmapGenerator> _bitmapGenerators);

	public Bitmap createThumbnail(GenericImageLookup imageLookup, Bitmap thumbnailPlaceholder);

	/**
	 * Returns the cached thumbnail when it exists, otherwise generates one, using the placeholder
	 * bitmap as the target.
	 */
	public Bitmap loadOrCreateThumbnail(GenericImageLookup imageLookup, Bitmap thumbnailPlaceholder);

	public boolean thumbnailExists(GenericImageLookup imageLookup);

	/**
	 * Entfernt ein ggf bereits vorhandenen thumbnail request fuer das
	 * uebergebene objekt
	 */
	public abstract void cancelPendingProcess(BitmapThumbnail t);

	/**
	 * laedt ein Thumbnail asynchron
	 * 
	 * @param t
	 *            t: das objekt
	 * @return true wenn der thumbnailed geladen werden konnte, ansonsten false
	 */
	public abstract boolean loadOrCreateThumbnail(BitmapThumbnail t, boolean loadCacheAsynchronous, boolean processFirst);

	/**
	 * Entfernt alle thumbnail request die noch in der warteschlange befinden
	 * von der warteschlange
	 */
	public abstract void cancelAllPendingProcesses();

	/**
	 * Returns the generator whose type matches, or null when none does.
	 */
	public BitmapGenerator getGeneratorByType(int type);

	public void destroy();

}
