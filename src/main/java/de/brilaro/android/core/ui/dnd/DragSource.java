package de.brilaro.android.core.ui.dnd;

import android.view.View;

/**
 * Every object which can be
 * dragged from a component to another component
 * has to implement this interface. It determines the 
 * dragged object and its object class.
 * 
 */

public interface DragSource {
	public DragSourceListener getDragSourceListener();
	
	/**
	 * Whether this source can hand its content to an export handler.
	 */
	public boolean canExport();
	
	/**
	 * return the exporter and cleanup the application that we do not hold any more references to this exporter
	 * @return
	 */
	public ExportHandler getExportHandler();
	
	/**
	 * If not null, then the DnDPreviewRenderer
	 * has to draw a representation, else the DnDContext
	 * will call draw with a null object 
	 * @return
	 */
	public DnDPreviewRenderer getPreviewRenderer();
	
	/**
	 * The action that for example an onTouchEvent can be triggered
	 * and set with that DragSource
	 * @param listener
	 */
	public void addOnTouchListener(final View.OnTouchListener listener);
	
}
