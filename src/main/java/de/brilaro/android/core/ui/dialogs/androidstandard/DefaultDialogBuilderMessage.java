/*
 * Builds a one-shot message dialog with up to three buttons on top of AlertDialog.Builder.
 * onCreate must run first. The setters and the addButton overloads write into the platform
 * builder, and addButton also records each listener in mClickListeners in call order. create wraps
 * the AlertDialog in a DialogMessage whose show rebinds the buttons' view click handlers to those
 * recorded listeners. A click then no longer closes the dialog by itself, so a listener must call
 * dismiss. createMessageDialog, createYesNoDialog and createNoYesDialog are preset chains of these
 * calls.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.ContextContainer;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.ArrayList;
import java.util.List;

public class DefaultDialogBuilderMessage extends AbsDefaultBuilder<DefaultDialogBuilderMessage, DialogMessage> implements DialogBuilderMessage<DefaultDialogBuilderMessage>, ContextContainer {
    private AlertDialog.Builder mBuilder;
    private DialogMessage mCreatedDialog;
    private int mButtonCount;
    /**
     * Listeners in addButton order: index 0 belongs to the negative button, 1 to neutral and 2 to
     * positive. Null entries are kept so the indexes stay aligned with the slots.
     */
    private List<OnClickListener> mClickListeners = new ArrayList<>();
    private Context mContext;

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
    public DialogMessage create() {
        // A second create call throws IllegalStateException.
        if (mCreatedDialog != null) {
            throw new IllegalStateException("this implementation only allows to create once");
        }

        mCreatedDialog = new DialogMessage() {
            // Built from what mBuilder holds now; builder setters called after create don't change
            // it.
            private AlertDialog dlg = mBuilder.create();

            {
                if (mListenerOnDismiss != null) {
                    // Captured because inside the anonymous listener, this would be the listener
                    // and not the dialog.
                    final DialogMessage thiz = this;
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mListenerOnDismiss.onDismiss(thiz);
                        }
                    });
                }
            }

            @Override
            public DialogMessage show() {
                dlg.show();
                // Must follow dlg.show(), because getButton returns the buttons only once the
                // dialog's views exist; called earlier, it would find nulls and rebind nothing.
                fixBrokenDismissBehavior();
                return this;
            }

            // Puts a View.OnClickListener straight on each existing button, replacing the
            // AlertDialog's own handler. Clicks then run only the recorded listener, skip the
            // builder's DialogInterface listeners and leave the dialog open. A button is rebound
            // only if enough listeners were recorded; for example, with two buttons the positive
            // check size() >= 3 fails and nothing is bound there.
            private void fixBrokenDismissBehavior() {
                Button neg = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                Button neu = dlg.getButton(AlertDialog.BUTTON_NEUTRAL);
                Button pos = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                if (neg != null && mClickListeners.size() >= 1) {
                    neg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With a null listener, the button does nothing at all, not even
                            // dismiss.
                            if (mClickListeners.get(0) != null) {
                                mClickListeners.get(0).onClick(mCreatedDialog);
                            }
                        }
                    });
                }

                if (neu != null && mClickListeners.size() >= 2) {
                    neu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mClickListeners.get(1) != null) {
                                mClickListeners.get(1).onClick(mCreatedDialog);
                            }
                        }
                    });
                }
                if (pos != null && mClickListeners.size() >= 3) {
                    pos.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mClickListeners.get(2) != null) {
                                mClickListeners.get(2).onClick(mCreatedDialog);
                            }
                        }
                    });
                }
            }

            @Override
            public DialogMessage dismiss() {
                dlg.dismiss();
                return this;
            }

            // Changes the dialog already created, unlike the builder's setTitle, which only
            // affects the builder before create.
            @Override
            public DialogMessage setTitle(CharSequence title) {
                dlg.setTitle(title);
                return this;
            }

            @Override
            public DialogMessage setTitle(int titleId) {
                dlg.setTitle(titleId);
                return this;
            }

            @Override
            public DialogMessage setMessage(CharSequence message) {
                throw new NotYetImplementedException();
            }

            @Override
            public DialogMessage setMessage(int messageId) {
                throw new NotYetImplementedException();
            }

            // A null listener is ignored, so a dismiss listener attached at create time stays;
            // otherwise the new one replaces it.
            @Override
            public void setOnDismissListener(final ListenerOnDismiss listener) {
                if (listener != null) {
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            listener.onDismiss(mCreatedDialog);
                        }
                    });
                }
            }
        };

        return mCreatedDialog;
    }

    @Override
    public DefaultDialogBuilderMessage setCancelable(boolean b) {
        mBuilder.setCancelable(b);
        return this;
    }

    /**
     * Resolves the text with the stored Context right away; a null res leaves the title unchanged.
     */
    @Override
    public DialogBuilderMessage setTitle(TextRes res) {
        if (res != null) {
            mBuilder.setTitle(res.getText(getContext()));
        }
        return this;
    }

    /**
     * The CharSequence and int overloads wrap their value in a TextRes and go through the TextRes
     * overload, as the setMessage overloads below do.
     */
    @Override
    public DialogBuilderMessage setTitle(CharSequence text) {
        return setTitle(TextRes.from(text));
    }

    @Override
    public DialogBuilderMessage setTitle(int textId) {
        return setTitle(TextRes.from(textId));
    }


    @Override
    public DialogBuilderMessage setMessage(TextRes res) {
        if (res != null) {
            mBuilder.setMessage(res.getText(getContext()));
        }
        return this;
    }

    @Override
    public DialogBuilderMessage setMessage(CharSequence text) {
        return setMessage(TextRes.from(text));
    }

    @Override
    public DialogBuilderMessage setMessage(int textId) {
        return setMessage(TextRes.from(textId));
    }

    @Override
    public DialogBuilderMessage addButton(TextRes txt, final OnClickListener listener) {
        // Three buttons at most; a fourth call throws IllegalArgumentException before anything is
        // recorded.
        if (mButtonCount == 3) {
            throw new IllegalArgumentException("This implementation does only supports up to 3 buttons. " +
                    "Use a different implementation if you need more");
        }

        // Recorded before the slot is chosen, so the list index matches the mButtonCount value
        // used for the slot below.
        mClickListeners.add(listener);

        // Slots fill in call order: first negative, second neutral, third positive. In
        // createNoYesDialog, No lands on negative and Yes on neutral.
        if (mButtonCount == 0) {
            mBuilder.setNegativeButton(txt.getText(getContext()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onClick(mCreatedDialog);
                }
            });
        } else if (mButtonCount == 1) {
            mBuilder.setNeutralButton(txt.getText(getContext()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onClick(mCreatedDialog);
                }
            });
        } else if (mButtonCount == 2) {
            mBuilder.setPositiveButton(txt.getText(getContext()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onClick(mCreatedDialog);
                }
            });
        }
        mButtonCount++;
        return this;
    }


    @Override
    public DialogBuilderMessage addButton(CharSequence txt, OnClickListener listener) {
        return addButton(TextRes.from(txt), listener);
    }

    @Override
    public DialogBuilderMessage addButton(int txtId, OnClickListener listener) {
        return addButton(TextRes.from(txtId), listener);
    }

    /**
     * Preset-label shortcuts: each uses the platform string and takes the next free slot like any
     * other addButton call.
     */
    @Override
    public DialogBuilderMessage addButtonOk(OnClickListener listener) {
        return addButton(TextRes.from(android.R.string.ok), listener);
    }

    @Override
    public DialogBuilderMessage addButtonCancel(OnClickListener listener) {
        return addButton(TextRes.from(android.R.string.cancel), listener);
    }

    @Override
    public DialogBuilderMessage addButtonYes(OnClickListener listener) {
        return addButton(TextRes.from(android.R.string.yes), listener);
    }

    @Override
    public DialogBuilderMessage addButtonNo(OnClickListener listener) {
        return addButton(TextRes.from(android.R.string.no), listener);
    }

    /**
     * Adds one OK button in the negative slot whose listener dismisses, which is needed because
     * the rebound button does not close the dialog on its own.
     */
    @Override
    public DialogMessage createMessageDialog(TextRes title, TextRes message) {
        return setTitle(title)
                .setMessage(message)
                .addButton(TextRes.from(android.R.string.ok), new OnClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    @Override
    public DialogMessage createYesNoDialog(TextRes title, TextRes message, OnClickListener yesListener, OnClickListener noListener) {
        // Swaps the listener order and delegates, so the No button is added first and Yes second.
        return createNoYesDialog(title,message,noListener,yesListener);
    }

    @Override
    public DialogMessage createNoYesDialog(TextRes title, TextRes message, OnClickListener noListener, OnClickListener yesListener) {
        // Cancelable is turned off, so the dialog cannot be cancelled by back press or outside
        // taps; one of the two button listeners has to dismiss it.
        return (DialogMessage) setTitle(title)
                .setMessage(message)
                .addButton(TextRes.from(android.R.string.no), noListener)
                .addButton(TextRes.from(android.R.string.yes), yesListener)
                .setCancelable(false).create();
    }


}
