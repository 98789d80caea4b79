package de.brilaro.android.core.ui.dialogs;

import de.brilaro.android.core.ui.TextRes;

/**
 * A DialogProgress is a dialog to display the progress of a task
 */
public interface DialogProgress extends Dialog<DialogProgress> {
    /**
     * Indeterminate Mode setter
     */
    void setIndeterminate(boolean bIndet);

    /**
     * Progress value setter
     * If numeric mode is supported, it may use the max-value to map the 0..1 value
     * If numeric mode is not supported, it will round the percentage value
     *
     * @param percentage 0..1
     */
    void setProgress(float percentage);

    /**
     * Shows the dialog. If this is an dialog with a text that must be localized, it is not guranteed, that
     * the translated texts are already ready for presentation. So don't invoke this in the constructor. Follow
     * the convention of the framework and invoke this method from an event-driven method like a callback
     * or onCreate, when the context is loaded.
     */
    DialogProgress show();

    /**
     * Hides the dialog again.
     */
    DialogProgress dismiss();

    /**
     * Progress title
     */
    void setTitle(TextRes title);

    /**
     * Progress message
     */
    void setMessage(TextRes message);

    /**
     * Max setter
     * If numeric mode gets enabled (iff max value > 0 is supported), the implementor will automatically set
     * indeterminate to false.
     *
     * @param max maximum value
     */
    void setMax(int max);

    /**
     * Max getter
     * Returns 0, if not supported or max-setter  has not been used before.
     *
     * @return Max value or 0
     */
    int getMax();


    /**
     * Sets whether the dialog is cancelable or not.
     *
     * @param cancelable whether the dialog is cancelable
     */
    void setTaskCancelable(boolean cancelable);


    /**
     * Called when the user cancels the progress dialog, if the dialog was made cancelable with
     * setTaskCancelable.
     */
    static interface ListenerOnCanceled {
        public void onCanceled();
    }

    /**
     * The parameter name has a field-style prefix, but it is simply the listener to register.
     */
    void setListenerOnCanceled(ListenerOnCanceled mListenerOnCanceled);


}
