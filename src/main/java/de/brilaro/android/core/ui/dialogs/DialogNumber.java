package de.brilaro.android.core.ui.dialogs;

/**
 * A DialogNumber is a dialog to pick a number.
 *
 */
public interface DialogNumber extends Dialog<DialogNumber> {
    /**
     * Returns the number currently selected in the dialog.
     */
    int getValue();
}
