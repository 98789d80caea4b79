package de.brilaro.athentech.perfectlyclear.graphics.thumbnails;

import de.brilaro.lib.utils.thumbnails.IThumbnail;

public interface IThumbnailView {

	/**
	 * report that the thumbnail has been loaded and it can now attach its thumbnail to the view
	 * 
	 * @param loadingMode - result of thumbnail loading
	 */
	void loadingThumbnailFinished( IThumbnail tnail, int loadingMode );
	
	/**
	 * @return true, if thumbnail loading is finished
	 */
	boolean isLoadingThumbnailsFinished();
}
