package de.brilaro.lib.utils.thumbnails;

/**
 * Contract for engines that fill IThumbnail bitmaps asynchronously. Generation requests and
 * cache-only reads are tracked and cancelled separately.
 */
public interface WDYThumbnailExecutionEngine
{
	/**
	 * Entfernt ein ggf bereits vorhandenen thumbnail request fuer das
	 * uebergebene objekt
	 */
	public abstract void cancelPendingProcess(IThumbnail t);

	/**
	 * entfernt alle thumbnail request die noch in der warteschlagen befinden
	 * von den queues
	 */
	public abstract void cancelAllPendingProcesses();

	/**
	 * laedt ein Thumbnail asynchron
	 * 
	 * @param t
	 *            t: das objekt
	 * @return true wenn der thumbnailed geladen werden konnte, ansonsten false
	 */
	public abstract boolean loadImage(IThumbnail t, boolean loadCacheAsynchronous, boolean processFirst);

	public BitmapGenerator getGeneratorByType(int type);

	/**
	 * Entfernt ein ggf bereits vorhandenen thumbnail request fuer das
	 * uebergebene objekt
	 */
	public abstract void cancelPendingAsyncCacheProcess(IThumbnail t);

	/**
	 * entfernt alle thumbnail request die noch in der warteschlagen befinden
	 * von den queues
	 */
	public abstract void cancelAllPendingAsyncCacheProcesses();

	/**
	 * Returns the stored height for the lookup; ThumbnailEngine returns -1 when the read fails.
	 */
	public abstract int loadHeight(ImageLookup lookup);

	public abstract void destroy();

	/**
	 * Size and layout details of the store volume for one generator type.
	 */
	public ImageVolumeStoreInformation.VolumeInformation getImageVolumeInformation(int bitmapGeneratorType);

}
