package de.brilaro.lib.view.dnd;

/**
 * Callbacks a drag source receives while one of its entities is being dragged.
 */
public interface DragSourceListener
{

	/**
	 * Called only once, as soon as the target *can* handle the transferable, but not after every movement.
	 */
	void onDrag(DnDEvent dragAndDropEvent);

	void dragOver(DnDEvent dragAndDropEvent);

	void dragExit(DnDEvent dragAndDropEvent);
	void dragEnter(DnDEvent dragAndDropEvent);


	void dragDropEnd(DnDEvent dragAndDropEvent);

	/**
	 * The user has released the Dragged Object over a DropTarget, which does not accept the dragged Data. This method is called for the
	 * DragSourceListener.
	 */
	void dragDropRejected(DnDEvent dragAndDropEvent);

	/**
	 * Invocation of this Method indicates, that the DropAction parameter of the
	 * DragEvent has changed.
	 */
	void dropActionChanged(DnDEvent dragAndDropEvent);
	
	/**
	 * Called when a drag begins from this source.
	 */
	void dragStart(DnDEvent dragAndDropEvent);


}
