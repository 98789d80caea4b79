package com.amazon.sdk.internal.bootstrapper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

/**
 * Tells the user that the platform libraries could not be set up: an alert on an activity, a log
 * entry on any other context.
 */
public class AlertManager {
    private static final String LOGGER_TAG = "AlertManager";

    public static void handleError(Context context, String message) {
        // Only a running activity can show the dialog; a finishing one, or any other context such
        // as the application, falls back to the log.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
        } else {
            Log.e(LOGGER_TAG, message);
        }
    }
}
