/*
 * Forwards acceptance checks and drops to the target's own import handler, passing the event's
 * source, target and transferable; the enter, over, exit and action-change callbacks do nothing.
 */
package de.brilaro.lib.view.dnd;

/**
 * Listener, which will import data based on availbale pipelines
 */
public class DefaultDropTargetListener implements DropTargetListener {

	@Override
	public boolean accepts(DnDEvent dragAndDropEvent) {
		// DnDContext uses this answer to decide whether dragEnter, dragOver and drop are sent at
		// all.
		return dragAndDropEvent
				.getTarget()
				.getImportHandler()
				.canImport(dragAndDropEvent.getSource(),
						dragAndDropEvent.getTarget(),
						dragAndDropEvent.getTransferable());

	}

	@Override
	public void dragEnter(DnDEvent dragAndDropEvent) {
	}

	@Override
	public void dragOver(DnDEvent dragAndDropEvent) {
	}

	@Override
	public void dragExit(DnDEvent dragAndDropEvent) {
	}

	@Override
	public boolean drop(DnDEvent dragAndDropEvent) {
		return dragAndDropEvent
				.getTarget()
				.getImportHandler()
				.importData(dragAndDropEvent.getSource(),
						dragAndDropEvent.getTarget(),
						dragAndDropEvent.getTransferable());
	}

	@Override
	public void dropActionChanged(DnDEvent dragAndDropEvent) {
	}
}
