/*
 * Adds dropped pictures to a file picker selection. It accepts the picture flavors of
 * DnDTransferableImage, reads a list when the multiple-picture flavor is offered, and otherwise
 * reads a single object.
 */
package de.brilaro.android.views.filepicker;


import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.vfs.VirtualDataObject;

import java.util.List;

public class DnD_IH_AdapterPhotos extends ImportHandler {
	
	private MVW_FilePickerSelection mSelection;

	/**
	 * A null selection fails here, at construction, rather than on the first drop.
	 */
	public DnD_IH_AdapterPhotos(MVW_FilePickerSelection selection) {
		if (selection == null) {
			throw new IllegalStateException("Selection cannot be null!");
		}
		mSelection = selection;
	}

	public DataFlavor[] getSupportedDataFlavors() {
		return DnDTransferableImage.PICTURE_FLAVORS;
	}

	@SuppressWarnings("unchecked")
	public boolean importData(DragSource ds, DropTarget dt, Transferable t) {
		// Any exception, such as a failed cast or an unsupported flavor, is printed and reported
		// as false. Items already added from a list before the failure stay in the selection.
		try {
			if (t.isDataFlavorSupported(DnDTransferableImage.MULTIPLE_PICTURE_FLAVOR)) {

				List<VirtualDataObject> list = (List<VirtualDataObject>) t.getTransferData(DnDTransferableImage.MULTIPLE_PICTURE_FLAVOR);
				for (VirtualDataObject vdo : list) {
					mSelection.addToSelection(vdo);
				}

			} else {
				VirtualDataObject vdo = (VirtualDataObject) t.getTransferData(DnDTransferableImage.PICTURE_FLAVOR);
				mSelection.addToSelection(vdo);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
