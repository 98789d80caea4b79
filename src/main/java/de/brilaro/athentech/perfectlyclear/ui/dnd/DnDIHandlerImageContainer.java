/*
 * When images are dropped onto the image container, they are added to its adapter. A list transfer
 * adds all of its images and a single-image transfer adds one. The drop counts as successful
 * unless reading or adding throws.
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

import java.util.List;

public class DnDIHandlerImageContainer extends ImportHandler {

	private AdapterImageContainer mAIC;


	public DnDIHandlerImageContainer(AdapterImageContainer aic) {
		mAIC = aic;
	}

	@Override
	public DataFlavor[] getSupportedDataFlavors() {
		return DnDTransferableImage.PICTURE_FLAVORS;
	}

	@Override
	public boolean importData(DragSource draggedOut, DropTarget dropIn, Transferable t) {
		// Starts as true because the add calls return no result; only an exception turns it false.
		boolean result = true;

		try {
			// The list flavor is checked before the single-image flavor, so a transferable
			// offering both adds the whole list.
			if (t.isDataFlavorSupported(DnDTransferableImage.MULTIPLE_PICTURE_FLAVOR)) {
				@SuppressWarnings("unchecked")
				List<MediaStoreImageInfo> data = (List<MediaStoreImageInfo>) t.getTransferData(DnDTransferableImage.MULTIPLE_PICTURE_FLAVOR);
				mAIC.addImagesToList(data);
			} else {
				MediaStoreImageInfo data = (MediaStoreImageInfo) t.getTransferData(DnDTransferableImage.PICTURE_FLAVOR);
				mAIC.addImageToList(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}
}
