/*
 * Wraps the platform ProgressDialog behind the DialogProgress interface. The setters only record
 * the title, message, view, cancelability and indeterminate mode. create() copies them into a new
 * horizontal ProgressDialog, so setter calls made later affect only dialogs created afterwards.
 * onCreate supplies the context and must run before create(). createProgressDialog chains the
 * title and message setters with create() and hands the result to a manager that follows a Future.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.ContextContainer;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilder;
import de.brilaro.android.core.ui.dialogs.DialogBuilderProgress;
import de.brilaro.android.core.ui.dialogs.DialogProgress;

import java.util.concurrent.Future;

public class DefaultDialogBuilderProgress extends AbsDefaultBuilder implements DialogBuilderProgress, ContextContainer {

    private TextRes mTitle;
    private TextRes mMessage;
    private boolean mCancelable = true;
    private Context mContext;
    private View mView;
    private boolean mIndeterminate = true;

    @Override
    public DialogProgress create() {
        return new DialogProgress() {
            // Built with whatever mContext holds when create() runs, and each create() call yields
            // a separate ProgressDialog.
            ProgressDialog dialog = new ProgressDialog(mContext);

            {
                // A max of 100 matches setProgress, which multiplies a fraction by 100.
                dialog.setMax(100);
                dialog.setCancelable(mCancelable);
                // Touches outside the dialog follow the same flag as back-key cancelling, so one
                // setCancelable call controls both.
                dialog.setCanceledOnTouchOutside(mCancelable);
                if (mTitle != null) {
                    dialog.setTitle(mTitle.getText(getContext()));
                }
                if (mMessage != null) {
                    dialog.setMessage(mMessage.getText(getContext()));
                }
                if (mView != null) {
                    dialog.setView(mView);
                }

                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setIndeterminate(mIndeterminate);


                if (mListenerOnDismiss != null) {

                    // Inside the anonymous listener, this would mean the listener itself. The
                    // wrapper is captured so the callback receives the DialogProgress rather than
                    // the platform DialogInterface.
                    final DialogProgress thiz = this;
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mListenerOnDismiss.onDismiss(thiz);
                        }
                    });
                }
            }

            @Override
            public DialogProgress show() {
                dialog.show();
                return this;
            }

            @Override
            public void setOnDismissListener(final Dialog.ListenerOnDismiss listener) {
                // A null listener leaves any existing dismiss listener in place, including one set
                // from the builder. A non-null listener replaces it.
                if (listener != null) {
                    final DialogProgress thisDlg = this;
                    this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            listener.onDismiss(thisDlg);
                        }
                    });
                }
            }

            @Override
            public DialogProgress dismiss() {
                dialog.dismiss();
                return this;
            }

            @Override
            public void setProgress(float progress) {
                // The float is a fraction of the whole: 0.42f becomes 42, and 0.999f truncates to
                // 99. The factor stays 100 whatever setMax has set.
                dialog.setProgress((int) (progress * 100f));
            }

            @Override
            public void setMax(int max) {
                dialog.setMax(max);
            }

            @Override
            public int getMax() {
                return dialog.getMax();
            }

            @Override
            public void setMessage(TextRes message) {
                // A null TextRes clears the text. Otherwise the text is resolved against the
                // builder's context.
                dialog.setMessage((message == null) ? null : message.getText(getContext()));
            }

            @Override
            public void setTitle(TextRes title) {
                dialog.setTitle((title == null) ? null : title.getText(getContext()));
            }


            @Override
            public void setIndeterminate(boolean ind) {
                dialog.setIndeterminate(ind);
            }

            @Override
            public void setTaskCancelable(boolean cancelable) {
                dialog.setCancelable(false); //TODO right behavior? not sure
            }

            @Override
            public void setListenerOnCanceled(final ListenerOnCanceled listenerOnCanceled) {
                // Passing null removes the cancel listener. Otherwise the platform callback is
                // forwarded without its DialogInterface argument.
                if (listenerOnCanceled == null) {
                    dialog.setOnCancelListener(null);
                } else {
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            listenerOnCanceled.onCanceled();
                        }
                    });
                }

            }
        };
    }

    @Override
    public DialogBuilder setCancelable(boolean cancelable) {
        // Returns the DialogBuilder type, so a chain that continues after this call sees only that
        // interface's methods, unlike the other setters.
        mCancelable = cancelable;
        return this;
    }

    @Override
    public DefaultDialogBuilderProgress setTitle(TextRes title) {
        mTitle = title;
        return this;
    }

    @Override
    public DefaultDialogBuilderProgress setMessage(TextRes message) {
        mMessage = message;
        return this;
    }

    @Override
    public DefaultDialogBuilderProgress setView(View view) {
        mView = view;
        return this;
    }

    @Override
    public DialogBuilderProgress setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
        return this;
    }

    @Override
    public void onCreate(Context ctx) {
        // This context is used both to construct the ProgressDialog and to resolve TextRes values.
        mContext = ctx;
    }

    @Override
    public Context getContext() {
        return mContext;
    }


    /**
     * Creates a dialog showing the specified title/message and monitoring the given future,
     * showing error messages on failures.
     */
    @Override
    public DialogProgress createProgressDialog(TextRes title, TextRes message, Future<?> future) {
        // The title and message stay stored in the builder, so a later create() reuses them. The
        // new dialog goes to a DefaultFutureProgressDialogManager together with the context;
        // prepare is called with the future before attach.
        DialogProgress progress = this.setTitle(title).setMessage(message).create();
        new DefaultFutureProgressDialogManager(getContext(), progress).prepare(future).attach();
        return progress;

    }
}
