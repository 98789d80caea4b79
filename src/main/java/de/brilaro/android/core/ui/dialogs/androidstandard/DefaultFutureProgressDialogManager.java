/*
 * Wraps a Future in a builder whose callback drives one progress dialog, shared by every future
 * this manager prepares. When the callback is attached, the dialog is configured from the builder
 * and shown. Float progress updates are forwarded to it. Success, cancellation, failure and
 * intercepted errors each dismiss it. Failures also log the error and open an error dialog using
 * the stored context.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogProgress;
import de.brilaro.core.concurrent.FutureManager;

import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the {@link de.brilaro.core.concurrent.FutureManager} interface using progress dialogs. This
 * implementation also uses Android UI elements, so this whole package is only intended for
 * Android implementations.
 */
public class DefaultFutureProgressDialogManager implements FutureManager {
    private Logger mLogger = LoggerFactory.getLogger(getClass());
    private Context mContext;
    /**
     * Shared by all builders returned from prepare, so dismiss() closes it whichever future is
     * running.
     */
    private DialogProgress mProgressDialog;

    public DefaultFutureProgressDialogManager(Context ctx, DialogProgress dlg) {
        mContext = ctx;
        mProgressDialog = dlg;
    }

    @Override
    public <V> FutureEnvironmentBuilder<V> prepare(Future<V> future) {
        return new MyEnvironmentBuilder<V>(future, new FutureManagerCallback<V>() {

            private FutureEnvironmentBuilder mBuilder;

            @Override
            public void onProgress(Object t) {
                // Only Float values reach the dialog; any other progress object is ignored.
                if (t instanceof Float) {
                    mProgressDialog.setProgress((Float) t);
                }
            }

            @Override
            public void onSuccess(V result) {
                closeDlg();
            }

            @Override
            public void onFailure(Throwable t) {
                mLogger.warn("got unhandled error",t);
                closeDlg();

                // The progress dialog is closed first so it is not left open alongside the error
                // dialog.
                DialogBuilderFactory.showErrorDialog(getContext(), t);
            }

            @Override
            public void onAttached(FutureEnvironmentBuilder<V> builder) {
                // A builder without progress gets an indeterminate dialog; resetting to zero
                // clears any value left from an earlier future.
                mProgressDialog.setIndeterminate(!builder.hasProgress());
                mProgressDialog.setTaskCancelable(builder.isCancelable());
                mProgressDialog.setProgress(0f);
                mProgressDialog.show();
            }

            @Override
            public void onCancelled(V result) {
                closeDlg();
            }

            @Override
            public void onErrorIntercepted(Throwable e) {
                // Unlike onFailure, no error dialog is shown here.
                mLogger.warn("got intercepted error",e);
                closeDlg();
            }

            private void closeDlg(){
                mProgressDialog.dismiss();
            }
        });


    }


    public Context getContext() {
        return mContext;
    }

    @Override
    public void dismiss() {
        mProgressDialog.dismiss();
    }

    /**
     * Adds nothing of its own; it only passes the future and callback to the superclass.
     */
    private class MyEnvironmentBuilder<V> extends FutureEnvironmentBuilder<V> {

        protected MyEnvironmentBuilder(Future<V> task, FutureManagerCallback<V> listener) {
            super(task, listener);
        }
    }
}
