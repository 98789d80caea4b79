package de.brilaro.android.core.ui.dnd;

/**
 * Thrown by {@link Transferable#getTransferData(DataFlavor)} when the requested flavor is not
 * offered.
 */
public class UnsupportedFlavorException extends Exception {

	private static final long serialVersionUID = 1L;
}
