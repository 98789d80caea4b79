package de.brilaro.android.core.ui.dnd;

/**
 * View needs to implement this interface if it needs to be DnD'able<br>
 * <br>
 * 
 */
public interface DnDDragStartable {
	/**
	 * Will register the callback on the dragable view
	 * 
	 * @param dnd
	 */
	public void registerOnDragStartListener(DnDOnDragStartListener dnd);

	/**
	 * Will unregister the callback on the dragable view
	 * 
	 * @param dnd
	 */
	public void unRegisterOnDragStartListener(DnDOnDragStartListener dnd);
}
