package de.brilaro.android.core.ui.dialogs;

/**
 * Common setters of the dialog builders; they return the concrete builder type DB for chaining.
 */
public interface DialogBuilder<DB extends DialogBuilder, D extends Dialog> {
    DB setOnDismissListener(Dialog.ListenerOnDismiss<D> listener);

    DB setCancelable(boolean cancelable);

    /**
     * Builds the dialog without showing it; call show on the result.
     */
    D create();
}
