/*
 * Contract for a scrolling list built on a ModularViewGroup. It covers the setters that switch
 * pressed, selected and clicked child state on or off, and accessors for that state and its
 * handlers. It also covers gesture and drag-start listener registration and scrolling by item
 * position. Item positions are ints that the state handlers take from child view ids.
 */
package de.brilaro.lib.modview.widgets;

import android.view.GestureDetector;
import android.view.View;

import de.brilaro.lib.modview.ModularViewGroup;
import de.brilaro.lib.modview.modstate.MCSHClicked;
import de.brilaro.lib.modview.modstate.MCSHPressed;
import de.brilaro.lib.modview.modstate.MCSHSelected;
import de.brilaro.lib.view.dnd.DnDOnDragStartListener;

public interface MVW_BasicScrollList {
	public ModularViewGroup getModview();

	/**
	 * In the horizontal implementation, selectable and clickable both build on the pressed
	 * handler.
	 */
	public void setChildrenPressable(boolean pressable);

	public void setChildrenSelectable(boolean selectable);

	public void setChildrenClickable(boolean clickable);

	public View getPressedView();

	public int getPressedPositionItem();

	/**
	 * Gives the implementing View itself.
	 */
	public View getThis();

	public int getSelectedPositionItem();

	public MCSHPressed getPressedHandler();

	public MCSHSelected getSelectedHandler();

	public MCSHClicked getClickedHandler();

	public void registerGestureListener(GestureDetector.OnGestureListener l);

	public void registerOnDragStartListener(DnDOnDragStartListener dndStartListener);

	public void unRegisterOnDragStartListener(DnDOnDragStartListener dndStartListener);

	/**
	 * Scrolls so that the item at the given position is centered.
	 */
	public boolean scrollToItemByPosition(int position, boolean smooth);

	public void setPaddingBetweenChildreen(int padding);
	
	public boolean fullScroll(int i);
}
