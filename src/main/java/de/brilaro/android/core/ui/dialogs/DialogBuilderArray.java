package de.brilaro.android.core.ui.dialogs;

/**
 * Builder of a dialog that picks from an array; DialogBuilderFactory has no default for it.
 */
public interface DialogBuilderArray<DB extends DialogBuilderArray, D extends Dialog> extends DialogBuilder<DB, D> {
}
