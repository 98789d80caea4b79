package de.brilaro.android.core.ui.dnd;

import android.view.MotionEvent;

/**
 * A view area that may receive dropped transferables.
 */
public interface DropTarget
{

	/**
	 * 
	 * @return <code>false</code> if it is not allowed to drop transferables from outside into the drop tartget.
	 */
	boolean canImport();
	
	/**
	 * Returns whether the given motion event lies over this drop target.
	 */
	boolean movedOver(MotionEvent event);

	
	/**
	 * 
	 * @return get the Drop Listener.
	 */
	DropTargetListener getDropTargetListener();
	
	
	/**
	 * Return the import handler for this drop target
	 */
	ImportHandler getImportHandler();
	
	
	
}
