package de.brilaro.android.core.ui.dnd;

/**
 * This interface resets and defines the behavior of
 * the DropTargets of a components. These methods 
 * are executed and therefore also responsible to handle 
 * all the actions like dropping a 
 * representation <br>
 * < Not all components of the system have to implement a DropTarget,
 * because it is possible to drag an object to a view / component 
 * that is not interested in handling these objects. Moreover we 
 * dont want that each and every component is notified by these 
 * only DnD Actions<br>
 * By default this class is implemented by a view / viewgroup that 
 * does not provide any action on dropping objects to them.<br>
 * > 
 * 
 */

public interface DropTargetListener {
	
	/**
	 * whether the given event can be dropped here
	 * @param event
	 * @return
	 */
	public boolean accepts(DnDEvent event);
	
	/**
	 * begins the drag and drop action
	 * if the conditions it fulfilled,
	 * every class could implement this 
	 * if it has a ClipData object.
	 * @param event
	 * @return
	 */
	public boolean drop(DnDEvent event);
	
	/**
	 * one is dragged/moved and
	 * enters a defined area where someone can drop
	 * the object into. (Ondrop)
	 * @param event
	 */
	public void dragEnter(DnDEvent event);
	
	/**
	 * implies that drag an
	 * drop operation now leaves the defined area of a view/component
	 * where it could be dropped.
	 * @param event
	 */
	public void dragExit(DnDEvent event);
	
	/**
	 * while over the view/component.
	 * Also, the event provides values
	 * through {@link DnDEvent}.
	 * @param event
	 */
	public void dragOver(DnDEvent event);
	
	/**
	 * The button was clicked and changed
	 * the drop action- forwarded from the event
	 * @param event
	 */
	public void dropActionChanged(DnDEvent event);
	
	
}
