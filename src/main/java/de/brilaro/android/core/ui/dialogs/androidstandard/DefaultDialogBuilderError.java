/*
 * Builds a one-shot error dialog on top of the platform AlertDialog.Builder. onCreate must run
 * first to store the Context and create that builder. Title, message, view and up to three buttons
 * are then written into it, and create wraps the resulting AlertDialog in the library's Dialog
 * type. The createErrorDialog helpers chain these steps with an OK button and a copy button, which
 * shares the payload and stack trace as plain text through an ACTION_SEND intent. Button and
 * dismiss callbacks hand the wrapper stored in mCreatedDialog to the library listeners instead of
 * the platform DialogInterface.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.ContextContainer;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderError;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.core.log.UtilLog;

public class DefaultDialogBuilderError extends AbsDefaultBuilder implements DialogBuilderError, ContextContainer {
    /**
     * Created in onCreate; every setter and addButton writes into it, so none of them can run
     * before onCreate.
     */
    private AlertDialog.Builder mBuilder;
    /**
     * Set by the first create call; once it is non-null, later create calls throw, and click
     * callbacks pass it to their listeners.
     */
    private Dialog mCreatedDialog;
    /**
     * Number of buttons added so far, from 0 to 3; it picks the slot for the next addButton call.
     */
    private int mButtonCount;
    /**
     * Text form of the throwable from setThrowable; it is read only when the copy button is
     * clicked.
     */
    private String mStacktrace;
    private String mPayload;
    private Context mContext;

    /**
     * Converts the throwable with UtilLog.toString right away and keeps only that string.
     */
    @Override
    public DefaultDialogBuilderError setThrowable(Throwable t) {
        mStacktrace = UtilLog.toString(t);
        return this;
    }


    @Override
    public Dialog createErrorDialog(TextRes title, TextRes message, Throwable t, Object payload) {
        // setThrowablePayload calls toString on its argument, so a null payload is skipped and
        // mPayload keeps any earlier value.
        if (payload != null) {
            setThrowablePayload(payload);
        }

        // OK takes the first slot (positive) and copy takes the second (neutral). setThrowable
        // comes after the buttons, which works because the copy callback reads mStacktrace only at
        // click time.
        return setTitle(title)
                .setMessage(message)
                .addButton(TextRes.from(android.R.string.ok), new OnClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                })
                .addButton(TextRes.from(android.R.string.copy), new OnClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        // Dismisses first, then sends the payload, a blank line and the stack
                        // trace as a plain-text share intent started from the stored Context.
                        dialog.dismiss();
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, mPayload + "\n\n" + mStacktrace);
                        sendIntent.setType("text/plain");
                        getContext().startActivity(sendIntent);
                    }
                }).setThrowable(t).create();
    }

    @Override
    public Dialog createErrorDialog(Throwable throwable) {
        // Uses the same two buttons as the other overload, but the title is the platform alert
        // title and the message is throwable.toString(). No payload is set here, so the copy text
        // uses whatever setThrowablePayload stored earlier.
        return setTitle(TextRes.from(android.R.string.dialog_alert_title))
                .setMessage(TextRes.from(throwable.toString()))
                .addButton(TextRes.from(android.R.string.ok), new OnClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                })
                .addButton(TextRes.from(android.R.string.copy), new OnClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, mPayload + "\n\n" + mStacktrace);
                        sendIntent.setType("text/plain");
                        getContext().startActivity(sendIntent);
                    }
                })
                .setThrowable(throwable)
                .create();
    }

    @Override
    public DefaultDialogBuilderError setThrowablePayload(Object payload) {
        mPayload = payload.toString();
        return this;
    }

    @Override
    public void onCreate(Context context) {
        mContext = context;
        mBuilder = new AlertDialog.Builder(context);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public Dialog create() {
        // One Dialog per builder: a second call throws IllegalStateException.
        if (mCreatedDialog != null) {
            throw new IllegalStateException("this implementation only allows to create once");
        }

        mCreatedDialog = new Dialog() {
            // Built from everything set on mBuilder so far; setter calls made after create don't
            // reach this AlertDialog.
            private AlertDialog dlg = mBuilder.create();

            {
                // The base-class dismiss listener is attached only if it was set before create.
                // The callback refers to mCreatedDialog, which is still null while this
                // initializer runs but is assigned before any dismiss can fire.
                if (mListenerOnDismiss != null) {
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mListenerOnDismiss.onDismiss(mCreatedDialog);
                        }
                    });
                }
            }

            @Override
            public Dialog show() {
                dlg.show();
                return this;
            }

            @Override
            public Dialog dismiss() {
                dlg.dismiss();
                return this;
            }

            // Replaces any dismiss listener attached at create time, since the AlertDialog holds
            // only one.
            @Override
            public void setOnDismissListener(final ListenerOnDismiss listener) {
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        listener.onDismiss(mCreatedDialog);
                    }
                });
            }
        };

        return mCreatedDialog;
    }

    @Override
    public DefaultDialogBuilderError setCancelable(boolean b) {
        mBuilder.setCancelable(b);
        return this;
    }

    @Override
    public DialogBuilderError setTitle(TextRes title) {
        if (title != null) {
            mBuilder.setTitle(title.getText(getContext()));
        }
        return this;
    }

    @Override
    public DialogBuilderError setMessage(TextRes message) {
        if (message != null) {
            mBuilder.setMessage(message.getText(getContext()));
        }
        return this;
    }

    @Override
    public DialogBuilderError setView(View v) {
        if (v != null) {
            mBuilder.setView(v);
        }
        return this;
    }

    @Override
    public DialogBuilderError addButton(TextRes txt, final OnClickListener listener) {
        // At most three buttons, one per AlertDialog slot; a fourth call throws
        // IllegalArgumentException without changing the count.
        if (mButtonCount == 3) {
            throw new IllegalArgumentException("This implementation does only supports up to 3 buttons. " +
                    "Use a different implementation if you need more");
        }

        // Slots are filled in call order: first positive, second neutral, third negative. For
        // example, createErrorDialog's OK becomes positive and copy becomes neutral.
        if (mButtonCount == 0) {
            mBuilder.setPositiveButton(txt.getText(getContext()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A null listener is allowed; the click then triggers only the AlertDialog's
                    // own dismissal.
                    if (listener != null) {
                        listener.onClick(mCreatedDialog);
                    }
                }
            });
        } else if (mButtonCount == 1) {
            mBuilder.setNeutralButton(txt.getText(getContext()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onClick(mCreatedDialog);
                    }
                }
            });
        } else if (mButtonCount == 2) {
            mBuilder.setNegativeButton(txt.getText(getContext()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onClick(mCreatedDialog);
                    }
                }
            });
        }
        mButtonCount++;
        return this;
    }

}
