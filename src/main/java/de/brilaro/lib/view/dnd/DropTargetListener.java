/*
 * Callbacks a drop target receives as a drag enters, moves over, changes action, leaves or drops.
 */
package de.brilaro.lib.view.dnd;

public interface DropTargetListener
{
	void dragEnter(DnDEvent dragAndDropEvent);

	void dragOver(DnDEvent dragAndDropEvent);

	void dropActionChanged(DnDEvent dragAndDropEvent);

	void dragExit(DnDEvent dragAndDropEvent);

	boolean drop(DnDEvent dragAndDropEvent);

	boolean accepts(DnDEvent dragAndDropEvent);

}
