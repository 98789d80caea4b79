/*
 * Offers static shortcuts that either show message dialogs or return fresh builders, all obtained
 * from the shared DialogBuilderFactory instance. The showMessage overloads convert resource ids
 * and strings into TextRes values. Each one ends in createMessageDialog followed by show, so the
 * returned dialog is already visible.
 */
package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

import de.brilaro.android.core.ui.TextRes;

/**
 * Helper class to create and display a message, with an higher level API than the factories.
 */
public class Dlg {
    private Dialog mDialog;

    private Dlg(Dialog dialog) {
        mDialog = dialog;
    }


    public static DialogMessage showMessage(Context ctx, int messageId) {
        // The single-message forms pass a null title, which leaves an untitled dialog to the
        // message builder.
        return showMessage(ctx, null, TextRes.from(messageId));
    }

    public static DialogMessage showMessage(Context ctx, String message) {
        return showMessage(ctx, null, TextRes.from(message));
    }




    public static DialogMessage showMessage(Context ctx, TextRes message) {
        return showMessage(ctx, null, message);
    }

    /**
     * Both ints are resource ids converted with TextRes.from, not numbers to display.
     */
    public static DialogMessage showMessage(Context ctx, int title, int message) {
        return buildMessage(ctx)
                .createMessageDialog(TextRes.from(title), TextRes.from(message)).show();
    }

    public static DialogMessage showMessage(Context ctx, String title, String message) {
        return buildMessage(ctx)
                .createMessageDialog(TextRes.from(title), TextRes.from(message)).show();
    }

    public static DialogMessage showMessage(Context ctx, TextRes title, TextRes message) {
        return buildMessage(ctx)
                .createMessageDialog(title, message).show();
    }


    /**
     * Returns a new builder on each call that is not yet shown, for dialogs the showMessage
     * shortcuts cannot express.
     */
    public static DialogBuilderMessage buildMessage(Context ctx) {
        return DialogBuilderFactory.getInstance().newDialogBuilderMessage(ctx);
    }

    public static DialogBuilderContent buildContent(Context ctx) {
        return DialogBuilderFactory.getInstance().newDialogBuilderContent(ctx);
    }


    /**
     * Throws a RuntimeException unless an array builder class was first registered with
     * setDialogBuilderArray.
     */
    public static <Type> DialogBuilderArray buildArray(Context ctx) {
        return DialogBuilderFactory.getInstance().newDialogBuilderArray(ctx);
    }

    public static DialogBuilderNumber buildNumber(Context ctx) {
        return DialogBuilderFactory.getInstance().newDialogBuilderNumber(ctx);
    }
}
