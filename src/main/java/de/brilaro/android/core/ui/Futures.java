/*
 * Ties a task's future to dialogs through PostCallbackDialog. Its constructor posts the dialog
 * creation to the handler and, for a future that reports progress, forwards each update to the
 * dialog. It also adds a completion callback that dismisses the dialog and then notifies the
 * TaskCallback set through setTaskCallback. The dialog field is created, updated and cleared only
 * inside runnables posted to the handler and the handler-bound completion callback. The dialog's
 * cancel listener cancels the future with interruption.
 */
package de.brilaro.android.core.ui;

import android.content.DialogInterface;

import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.FutureProgressCallback;
import de.brilaro.core.concurrent.IHandler;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.PostFutureCallback;

/**
 * Shows a running task to the user: a wait dialog, or a progress dialog for a task that reports
 * its progress, until it ends, and an error dialog when it fails and its callback does not handle
 * the failure.
 */
public class Futures {

    /**
     * What the dialogs of a task say, and whether the user may cancel the task.
     */
    public static class ViewOptions {
        private String mMessage;
        private Integer mMessageResource;
        /**
         * Defaults to true, so a dialog built with the no-argument constructor can be cancelled by
         * the user.
         */
        private boolean mCancelable = true;

        public ViewOptions() {
        }

        public ViewOptions(String message, boolean cancelable) {
            mMessage = message;
            mCancelable = cancelable;
        }

        public String getMessage() {
            return mMessage;
        }

        public void setMessage(String message) {
            mMessage = message;
        }

        public Integer getMessageResource() {
            return mMessageResource;
        }

        public boolean isCancelable() {
            return mCancelable;
        }
    }

    /**
     * Told on the handler's thread how the task ended. handleFailure returns true when it dealt with
     * the failure itself, so no error dialog is shown.
     */
    public interface TaskCallback<E> {
        void onSuccess(E value) throws Exception;

        boolean handleFailure(Throwable cause);
    }

    public interface TaskControl<E> {
        TaskControl<E> setTaskCallback(TaskCallback<E> callback);
    }

    public interface DialogControl {
        void show();

        void dismiss();
    }

    public interface DialogControlProgress extends DialogControl {
        void setMessage(String msg);

        void setTitle(String title);

        /** @param val 0..1 */
        void setProgress(float val);

        boolean supportsProgress();

        void setCancelable(boolean cancelable);

        void setOnCancelListener(DialogInterface.OnCancelListener listener);
    }

    public interface DialogFactory {
        DialogControlProgress createWaitDialog();

        DialogControlProgress createProgressDialog();

        DialogControl createExceptionDialog(Throwable cause);
    }

    /**
     * Shows the dialog of a task on the handler's thread at once and ends it when the task ends.
     */
    public static class PostCallbackDialog<E> implements TaskControl<E> {
        private final IHandler mHandler;
        private final DialogFactory mFactory;
        /**
         * Volatile because setTaskCallback may run on another thread than the handler's, which
         * reads the field when the task ends.
         */
        private volatile TaskCallback<E> mCallback;
        /**
         * Null before the posted runnable runs, after dismissal, or for good when the task ended
         * before the post ran.
         */
        private DialogControlProgress mDialog;

        public PostCallbackDialog(IHandler handler, DialogFactory factory, final ListenableFuture<E> future, final ViewOptions options) {
            mHandler = handler;
            mFactory = factory;
            final boolean withProgress = future instanceof ListenableProgressFuture;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The task may already have ended by the time the post runs; creating the
                    // dialog then would leave it open, because the completion callback's dismiss
                    // would already have found no dialog.
                    if (future.isDone()) {
                        return;
                    }
                    mDialog = withProgress ? mFactory.createProgressDialog() : mFactory.createWaitDialog();
                    mDialog.setMessage(options.getMessage());
                    mDialog.setCancelable(options.isCancelable());
                    // Cancelling the dialog cancels the task with interruption, so a user's back
                    // press stops the work.
                    mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            future.cancel(true);
                        }
                    });
                    mDialog.show();
                }
            });
            // Only a ListenableProgressFuture gets the progress dialog and a progress listener;
            // any other future shows the wait dialog.
            if (withProgress) {
                ((ListenableProgressFuture<Object, E>) future).addCallback(new FutureProgressCallback<Object, E>() {
                    @Override
                    public void onProgressUpdate(final Object value) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Updates that arrive before the dialog exists or after dismissal
                                // are dropped. A Number is passed as is, e.g. 0.5 for half done in
                                // the 0..1 range of setProgress. A FutureProgress supplies its own
                                // value, and any other type is ignored.
                                if (mDialog != null && mDialog.supportsProgress()) {
                                    if (value instanceof Number) {
                                        mDialog.setProgress(((Number) value).floatValue());
                                    } else if (value instanceof FutureProgress) {
                                        mDialog.setProgress(((FutureProgress) value).getProgress());
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onSuccess(E result) {
                    }

                    @Override
                    public void onFailure(Throwable t) {
                    }
                });
            }
            // Each outcome dismisses first, so the wait dialog is gone before the caller's
            // callback runs or the error dialog appears.
            future.addCallback(new PostFutureCallback<E>(handler) {
                @Override
                protected void onPostExecute(E result) throws Exception {
                    dismiss();
                    if (mCallback != null) {
                        mCallback.onSuccess(result);
                    }
                }

                @Override
                protected void onFailed(Throwable e) {
                    dismiss();
                    // Without a callback, or when handleFailure returns false, the factory's
                    // exception dialog is shown.
                    if (mCallback == null || !mCallback.handleFailure(e)) {
                        mFactory.createExceptionDialog(e).show();
                    }
                }

                @Override
                protected void onCancelled(E result) {
                    dismiss();
                }
            });
        }

        private void dismiss() {
            if (mDialog != null) {
                mDialog.dismiss();
                // Clearing the field makes a second dismiss do nothing and stops later progress
                // updates from reaching a closed dialog.
                mDialog = null;
            }
        }

        @Override
        public TaskControl<E> setTaskCallback(TaskCallback<E> callback) {
            mCallback = callback;
            // Returns this so the call can be chained.
            return this;
        }
    }
}
