package de.brilaro.android.core.ui.dialogs;

import android.view.View;

import de.brilaro.android.core.ui.TextRes;

import java.util.concurrent.Future;

/**
 * Builder for a {@link de.brilaro.android.core.ui.dialogs.DialogProgress} implementation
 */
public interface DialogBuilderProgress extends DialogBuilder {
    /**
     * Customized view object to substitute the default dialog content - if supported by the implementation.
     *
     * @param view Android view that will be acceepted
     */
    DialogBuilderProgress setView(View view);

    /**
     * Set the Title
     */
    DialogBuilderProgress setTitle(TextRes title);

    /**
     * Set the Message
     */
    DialogBuilderProgress setMessage(TextRes message);

    /**
     * Indeterminate mode
     */
    DialogBuilderProgress setIndeterminate(boolean bIndeterminate);


    /**
     * Implementation method to create the DialogProgress
     */
    DialogProgress create();


    /**
     * Helper function to display the created dialog for a given Future.
     */
    DialogProgress createProgressDialog(TextRes title, TextRes message, Future<?> task);
}
