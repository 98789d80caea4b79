package de.brilaro.android.core.ui.dialogs;

/**
 * Click on a dialog's button; the dialog stays open unless the listener dismisses it.
 */
public interface OnClickListener {
    /**
     * Receives the dialog whose button was clicked, so the listener can dismiss it.
     */
    void onClick(Dialog container);
}
