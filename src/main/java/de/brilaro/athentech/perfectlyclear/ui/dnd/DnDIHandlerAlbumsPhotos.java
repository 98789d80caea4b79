/*
 * When images are dropped onto the album and photo side, they are removed from the image container
 * adapter. A list transfer removes all of its images and a single-image transfer removes one. The
 * result is whatever the adapter's remove call returns, or false if anything throws.
 */
package de.brilaro.athentech.perfectlyclear.ui.dnd;

import de.brilaro.athentech.perfectlyclear.ui.models.AdapterImageContainer;
import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;
import de.brilaro.lib.view.dnd.DataFlavor;
import de.brilaro.lib.view.dnd.DnDTransferableImage;
import de.brilaro.lib.view.dnd.DragSource;
import de.brilaro.lib.view.dnd.DropTarget;
import de.brilaro.lib.view.dnd.ImportHandler;
import de.brilaro.lib.view.dnd.Transferable;

import java.util.ArrayList;

public class DnDIHandlerAlbumsPhotos extends ImportHandler {

	private AdapterImageContainer mAIC;


	public DnDIHandlerAlbumsPhotos(AdapterImageContainer aic) {
		mAIC = aic;
	}

	@Override
	public DataFlavor[] getSupportedDataFlavors() {
		return DnDTransferableImage.PICTURE_FLAVORS;
	}

	@Override
	public boolean importData(DragSource draggedOut, DropTarget dropIn, Transferable t) {
		boolean removed;

		try {
			// The list flavor is checked first, so a transferable that offers both flavors takes
			// the list path.
			if (t.isDataFlavorSupported(DnDTransferableImage.MULTIPLE_PICTURE_FLAVOR)) {
				@SuppressWarnings("unchecked")
				ArrayList<MediaStoreImageInfo> data = (ArrayList<MediaStoreImageInfo>) t.getTransferData(DnDTransferableImage.MULTIPLE_PICTURE_FLAVOR);
				removed = mAIC.removeImagesFromList(data);
			} else {
				MediaStoreImageInfo data = (MediaStoreImageInfo) t.getTransferData(DnDTransferableImage.PICTURE_FLAVOR);
				// Otherwise the single-image flavor is read and that one image is removed.
				removed = mAIC.removeImageFromList(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
			removed = false;
		}

		return removed;
	}
}
