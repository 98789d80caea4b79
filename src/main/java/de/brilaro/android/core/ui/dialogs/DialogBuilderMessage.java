package de.brilaro.android.core.ui.dialogs;

import de.brilaro.android.core.ui.TextRes;

/**
 * This interface describes a builder that creates a dialog that optionally shows a message in another text
 * than the configured Android application context.
 */
public interface DialogBuilderMessage<DB extends DialogBuilderMessage> extends DialogBuilder<DB, DialogMessage> {
    /**
     * Builds a {@link DialogMessage} instance.
     */
    DialogMessage create();

    /**
     * Add a text button to the dialog
     *
     * @param text     Any text like "Never, I am a soldier"
     * @param listener The listener being invoked in case of a click on the button
     */
    DialogBuilderMessage addButton(TextRes text, OnClickListener listener);

    /**
     * Add a text button to the dialog
     *
     * @param text     Any text like "Never, I am a soldier"
     * @param listener The listener being invoked in case of a click on the button
     */
    DialogBuilderMessage addButton(CharSequence text, OnClickListener listener);

    /**
     * Add a text button to the dialog
     *
     * @param textIdOnAndroidCtx The text resource id e.g. {@link android.R.string#ok}
     * @param listener           The listener being invoked in case of a click on the button
     */
    DialogBuilderMessage addButton(int textIdOnAndroidCtx, OnClickListener listener);

    /**
     * Adds an OK button with the default value of Android's
     */
    DialogBuilderMessage addButtonOk(OnClickListener listener);

    /**
     * Adds a CANCEL button with the default value of Android's
     */
    DialogBuilderMessage addButtonCancel(OnClickListener listener);

    /**
     * Adds an NO button with the default value of Android's
     */
    DialogBuilderMessage addButtonNo(OnClickListener listener);

    /**
     * Adds an YES button with the default value of Android's
     */
    DialogBuilderMessage addButtonYes(OnClickListener listener);

    /**
     * Set the title of the dialog to be created.
     *
     * @param title String Textt title
     */
    DialogBuilderMessage setTitle(TextRes title);

    /**
     * Set the title of the dialog to be created.
     *
     * @param title String Textt title
     */
    DialogBuilderMessage setTitle(CharSequence title);

    /**
     * Set the title of the dialog to be created.
     *
     * @param titleId Resource id on Android context
     */
    DialogBuilderMessage setTitle(int titleId);

    /**
     * Set the main message to display.
     *
     * @param message a TextRes description
     */
    DialogBuilderMessage setMessage(TextRes message);


    /**
     * Set the main message to display.
     *
     * @param message raws CharSequence
     */
    DialogBuilderMessage setMessage(CharSequence message);

    /**
     * Set the main message to display. Must be accessible from Android context.
     *
     * @param textId a valid Android resource id
     */
    DialogBuilderMessage setMessage(int textId);


    /**
     * Returns DB rather than DialogBuilderMessage, so calls can keep chaining on the concrete
     * builder type.
     */
    DB setOnDismissListener(Dialog.ListenerOnDismiss<DialogMessage> listener);

    /**
     * Helper function to convert the builder into a message dialog.
     */
    DialogMessage createMessageDialog(TextRes title, TextRes message);


    /**
     * Helper function to convert the builder into a message dialog with an yes and no button.
     * This is the wrong sequence: The more natural sequence is: No, then yes (more tap movement on the spot,
     * than all left and right).
     *
     * @see #createNoYesDialog(TextRes, TextRes, OnClickListener, OnClickListener)
     */
    @Deprecated
    DialogMessage createYesNoDialog(TextRes title, TextRes message, OnClickListener yes, OnClickListener no);

    /**
     * Helper function to convert the builder into a message dialog with an yes and no button.
     */
    DialogMessage createNoYesDialog(TextRes title, TextRes message, OnClickListener no, OnClickListener yes);

}
