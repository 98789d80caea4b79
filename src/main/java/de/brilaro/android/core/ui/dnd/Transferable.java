/*
 * Data carried by a drag. It lists its flavors, which ImportHandler.canImport matches against its
 * supported ones, and hands out the data for one.
 */
package de.brilaro.android.core.ui.dnd;

import de.brilaro.lib.view.dnd.UnsupportedFlavorException;

import java.io.IOException;

public interface Transferable
{

	DataFlavor[] getTransferDataFlavors();

	boolean isDataFlavorSupported(DataFlavor flavor);

	Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException;

	/**
	 * For framework internal use only.
	 */
	DnDView getDnDView();

}
