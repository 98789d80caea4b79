package de.brilaro.android.core.ui.dnd;

/**
 * This class listens only on events
 * that depend and are propagated through 
 * the initiator (the view) which starts the DnD 
 * operation.<br>
 * Every class that is interested in the state of the 
 * view of the drag start operation needs to implement this 
 * Interface. For more genrally event, the user of this 
 * API needs to implement a {@link DropTargetListener}.
 * 
 */
public interface DragSourceListener {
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
	 * the dnd should be cancelled because
	 * the drop operation is not allowed (?)
	 * @param event
	 */
	public void dragDropRejected(DnDEvent event);

	
	/**
	 * end of the dnd operation
	 * there is no link between this and the MotionEventEnd (?)
	 * @param event
	 */
	public void dragDropEnd(DnDEvent event);
	
	/**
	 * The drag has started somewhere
	 * @param event
	 */
	public void dragStart(DnDEvent event);	
	
	/**
	 * The event was not consumed but just moved, move your position
	 * here for example to move a representation de.brilaro.android.core.ui.dnd.DnDView
	 * @param event
	 */
	public void onDrag(DnDEvent event);
	
	/**
	 * For example switched from move to link or so
	 * @param event
	 */
	public void dropActionChanged(DnDEvent event);
	
	
	
}
