/*
 * Implements every DragSourceListener callback as an empty method, so a subclass overrides only
 * the drag events it needs and silently ignores all others.
 */
package de.brilaro.android.core.ui.dnd;

public class DragSourceAdapter implements DragSourceListener {

	@Override
	public void dragStart(DnDEvent event) {
		
		
	}

	@Override
	public void dragOver(DnDEvent event) {
		
		
	}

	@Override
	public void dragDropRejected(DnDEvent event) {
		
		
	}

	@Override
	public void dragExit(DnDEvent event) {
		
		
	}

	@Override
	public void dragEnter(DnDEvent event) {
		
		
	}

	@Override
	public void dragDropEnd(DnDEvent event) {
		
		
	}

	@Override
	public void onDrag(DnDEvent event) {
		
		
	}

	@Override
	public void dropActionChanged(DnDEvent event) {
		
	}

}
