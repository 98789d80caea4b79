package de.brilaro.android.core.ui.dialogs;

/**
 * A dialog made by one of the builders of DialogBuilderFactory.
 */
public interface Dialog<D extends Dialog> {
    /**
     * Returns the dialog itself, as the self type D, for chaining.
     */
    D show();

    D dismiss();

    void setOnDismissListener(ListenerOnDismiss<D> listener);

    interface ListenerOnDismiss<D> {
        void onDismiss(D dialog);
    }
}
