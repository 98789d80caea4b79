package de.brilaro.lib.view.dnd;

import android.view.View;

/**
 * An entity that can be dragged; it supplies its preview, its listener and the ExportHandler that
 * builds the transferable.
 */
public interface DragSource
{

	DnDPreviewRenderer getPreviewRenderer();
	

	/**
	 * 
	 * @return <code>false</code> if it is not allowed to drag the dragged entity out of this application.
	 */
	boolean canExport();

	/**
	 * Add an {@link View.OnTouchListener} to this drag source.
	 */
	void addOnTouchListener(View.OnTouchListener l);


	/**
	 * Return the drag source listener of this drag source.
	 */
	DragSourceListener getDragSourceListener();

	/**
	 * Returns the handler that decides target compatibility and creates the transferable for this
	 * source.
	 */
	ExportHandler getExportHandler();

}
