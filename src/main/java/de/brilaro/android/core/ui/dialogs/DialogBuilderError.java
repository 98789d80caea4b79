package de.brilaro.android.core.ui.dialogs;

import android.view.View;

import de.brilaro.android.core.ui.TextRes;

/**
 * Builder of a dialog that shows an error, its stack trace and a payload.
 */
public interface DialogBuilderError extends DialogBuilder {
    DialogBuilderError setThrowable(Throwable t);

    DialogBuilderError setThrowablePayload(Object payload);

    DialogBuilderError setTitle(TextRes title);

    DialogBuilderError setMessage(TextRes message);

    DialogBuilderError setView(View v);

    /**
     * The listener receives the dialog, which stays open unless the listener dismisses it.
     */
    DialogBuilderError addButton(TextRes text, OnClickListener listener);

    Dialog create();

    /**
     * Builds the dialog in one call instead of through the separate setters.
     */
    Dialog createErrorDialog(TextRes title, TextRes message, Throwable t, Object payload);

    Dialog createErrorDialog(Throwable throwable);
}
