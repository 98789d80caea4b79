/*
 * Default drop listener: the four drag notifications do nothing, while accepts and drop both defer
 * to the import handler of the event's current target.
 */
package de.brilaro.android.core.ui.dnd;

public class DefaultDropTargetListener implements DropTargetListener {
    @Override
    public void dragEnter(DnDEvent event) {

    }

    @Override
    public void dragExit(DnDEvent event) {

    }

    @Override
    public void dragOver(DnDEvent event) {

    }

    @Override
    public void dropActionChanged(DnDEvent event) {

    }

    @Override
    public boolean accepts(DnDEvent event) {
        // The event reads the source and target from its DnDContext at call time.
        return event.getTarget().getImportHandler()
                .canImport(event.getSource(), event.getTarget(), event.getTransferable());
    }

    @Override
    public boolean drop(DnDEvent event) {
        return event.getTarget().getImportHandler()
                .importData(event.getSource(), event.getTarget(), event.getTransferable());
    }
}
