/*
 * Empty implementation of every DragSourceListener callback, so a subclass overrides only the
 * events it needs, for example when passed to DnDWrapper.addDispatchedDragSourceListener.
 */
package de.brilaro.lib.view.dnd;

public class DragSourceAdapter implements DragSourceListener
{

	@Override
	public void onDrag(DnDEvent dragAndDropEvent)
	{
	}

	@Override
	public void dropActionChanged(DnDEvent dragAndDropEvent)
	{
	}

	@Override
	public void dragOver(DnDEvent dragAndDropEvent)
	{
	}

	@Override
	public void dragExit(DnDEvent dragAndDropEvent)
	{
	}

	@Override
	public void dragEnter(DnDEvent dragAndDropEvent)
	{
	}

	@Override
	public void dragDropRejected(DnDEvent dragAndDropEvent)
	{
	}

	@Override
	public void dragDropEnd(DnDEvent dragAndDropEvent)
	{
	}

	@Override
	public void dragStart(DnDEvent dragAndDropEvent)
	{
	}

}
