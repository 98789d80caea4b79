package de.brilaro.android.core.ui.dialogs;

import android.view.View;

import de.brilaro.android.core.ui.TextRes;

/**
 * This interface describes a builder that creates a dialog to pick a number
 */
public interface DialogBuilderNumber<DB extends DialogBuilderNumber> extends DialogBuilder<DB, DialogNumber> {
    /**
     * Builds a {@link DialogNumber} instance.
     */
    DialogNumber create();


    /**
     * Set the title of the dialog to be created.
     *
     * @param title String Textt title
     */
    DialogBuilderNumber setTitle(TextRes title);

    /**
     * Set the title of the dialog to be created.
     *
     * @param title String Textt title
     */
    DialogBuilderNumber setTitle(CharSequence title);

    /**
     * Set the title of the dialog to be created.
     *
     * @param titleId Resource id on Android context
     */
    DialogBuilderNumber setTitle(int titleId);


    /**
     * set the initial value of the number picker
     */
    DialogBuilderNumber setValue(int value);

    /**
     * Sets the minimum value of this picker.
     */
    DialogBuilderNumber setMinValue(int minValue);

    /**
     * Sets the maximum value of this picker.
     */
    DialogBuilderNumber setMaxValue(int maxValue);


    /**
     * set method if the selector wheel should wrap around when it reaches the edge values.
     */
    DialogBuilderNumber setWrapSelectorWheel(boolean bWrap);

    /**
     * oldVal and newVal are passed as ints within whatever bounds were set with setMinValue and
     * setMaxValue.
     */
    interface ListenerOnValueChanged {
        void onValueChanged(DialogNumber dlgNumber, int oldVal, int newVal);
    }

    /**
     * Add a listener that is called as soon as the value changes.
     * The caller will be notified immediately if the number picker is modified to change its value.
     */
    DialogBuilderNumber setListenerOnValueChanged(ListenerOnValueChanged listener);

    /**
     * Set a view to be used as an anchor.
     * @see #setAnchor(android.view.View, de.brilaro.android.core.ui.dialogs.LocToAnchor)
     */
    DialogBuilderNumber setAnchor(View view);

    /**
     * Sets the view to be used as an anchor and the applied method for lining up.
     * If not supported by the specific implementation, it will be reduced to just an anchor setting.
     *
     * @param anchor         the view
     * @param locationMethod the method of appearing relative to the view
     */
    DialogBuilderNumber setAnchor(View anchor, LocToAnchor locationMethod);

    /**
     * Returns the generic builder type DB, so chained calls keep the concrete builder type.
     */
    DB setOnDismissListener(Dialog.ListenerOnDismiss<DialogNumber> listener);
}
