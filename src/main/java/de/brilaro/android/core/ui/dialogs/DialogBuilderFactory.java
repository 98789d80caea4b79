/*
 * Creates dialog builder instances from configurable implementation classes, all held by one
 * shared instance that is created eagerly. Each newX method builds the currently registered class
 * through its no-argument constructor. It hands the Context to the builder only when the builder
 * implements ContextContainer, and it wraps any failure in a RuntimeException. The setters replace
 * the registered class, and the change applies to builders created after the call. The static
 * showX helpers chain getInstance, a newX builder, a create helper and show, and return the dialog
 * already displayed.
 */
package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderError;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderNumber;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderProgress;

import java.util.concurrent.Future;

public class DialogBuilderFactory {
    
    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * registrations below.
     */
    private static final DialogBuilderFactory sInstance = new DialogBuilderFactory();
    private Class<? extends DialogBuilderMessage> mDialogBuilderMessage = DefaultDialogBuilderMessage.class;
    /**
     * Unlike the other builder classes this one has no default, so newDialogBuilderArray fails
     * until setDialogBuilderArray has been called.
     */
    private Class<? extends DialogBuilderArray> mDialogBuilderArray;
    private Class<? extends DialogBuilderContent> mDialogBuilderContent = DefaultDialogBuilderContent.class;
    // default error dialog builder
    private Class<? extends DialogBuilderError> mDialogBuilderError = DefaultDialogBuilderError.class;
    // default progress dialog builder
    private Class<? extends DialogBuilderProgress> mDialogBuilderProgress = DefaultDialogBuilderProgress.class;
    // default number dialog builder
    private Class<? extends DialogBuilderNumber>   mDialogBuilderNumber = DefaultDialogBuilderNumber.class;

    /**
     * Private so that sInstance stays the only instance; callers configure it through the setters.
     */
    private DialogBuilderFactory() {
    }

    public DialogBuilderContent newDialogBuilderContent(Context context) {
        try {
            // Class.newInstance needs an accessible no-argument constructor. A missing
            // constructor, an abstract class or a field set to null all end in the catch below.
            final DialogBuilderContent dialogBuilderContent = mDialogBuilderContent.newInstance();
            // Only builders implementing ContextContainer receive the Context, and they receive it
            // before being returned; other builders never see it.
            if (dialogBuilderContent instanceof ContextContainer) {
                ((ContextContainer) dialogBuilderContent).onCreate(context);
            }
            return dialogBuilderContent;
        } catch ( Exception e) {
            // Checked reflection exceptions, and runtime exceptions thrown by the constructor or
            // by onCreate, reach the caller unchecked with the original as the cause.
            throw new RuntimeException(e);
        }
    }

    public DialogBuilderMessage newDialogBuilderMessage(Context context) {
        try {
            final DialogBuilderMessage dialogBuilderMessage = mDialogBuilderMessage.newInstance();
            if (dialogBuilderMessage instanceof ContextContainer) {
                ((ContextContainer) dialogBuilderMessage).onCreate(context);
            }
            return dialogBuilderMessage;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public DialogBuilderError newDialogBuilderError(Context context) {
        try {
            final DialogBuilderError dialogBuilderError = mDialogBuilderError.newInstance();
            if (dialogBuilderError instanceof ContextContainer) {
                ((ContextContainer) dialogBuilderError).onCreate(context);
            }
            return dialogBuilderError;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public DialogBuilderProgress newDialogBuilderProgress(Context context) {
        try {
            final DialogBuilderProgress dialogBuilderProgress = mDialogBuilderProgress.newInstance();
            if (dialogBuilderProgress instanceof ContextContainer) {
                ((ContextContainer) dialogBuilderProgress).onCreate(context);
            }
            return dialogBuilderProgress;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public DialogBuilderArray newDialogBuilderArray(Context context) {
        try {
            // The explicit check gives the NullPointerException a hint message. It is still caught
            // below and rethrown wrapped in a RuntimeException.
            if (mDialogBuilderArray == null) {
                throw new NullPointerException("You can find an implementation here: de.brilaro.android.views.dialogsDefaultDialogBuilderArray");
            }
            final DialogBuilderArray dialogBuilderArray = mDialogBuilderArray.newInstance();
            if (dialogBuilderArray instanceof ContextContainer) {
                ((ContextContainer) dialogBuilderArray).onCreate(context);
            }
            return dialogBuilderArray;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public DialogBuilderNumber newDialogBuilderNumber(Context context) {
        try {
            // Every call yields a new builder, so settings made on one builder never carry over to
            // the next.
            final DialogBuilderNumber dialogBuilderNumber = mDialogBuilderNumber.newInstance();
            if (dialogBuilderNumber instanceof ContextContainer) {
                ((ContextContainer) dialogBuilderNumber).onCreate(context);
            }
            return dialogBuilderNumber;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Like the other setters, this affects only builders created afterwards; builders already
     * handed out keep their class. Passing null makes the matching newX method throw a
     * RuntimeException.
     */
    public void setDialogBuilderMessage(Class<? extends DialogBuilderMessage> dialogBuilderMessage) {
        mDialogBuilderMessage = dialogBuilderMessage;
    }

    public void setDialogBuilderError(Class<? extends DialogBuilderError> errorDlgBuilder) {
        mDialogBuilderError = errorDlgBuilder;
    }

    public void setDialogBuilderProgress(Class<? extends DialogBuilderProgress> progressDlgBuilder) {
        mDialogBuilderProgress = progressDlgBuilder;
    }

    public void setDialogBuilderContent(Class<? extends DialogBuilderContent> dialogBuilderContent) {
        mDialogBuilderContent = dialogBuilderContent;
    }

    public void setDialogBuilderArray(Class<? extends DialogBuilderArray> dialogBuilderArray) {
        mDialogBuilderArray = dialogBuilderArray;
    }

    public void setDialogBuilderNumber(Class<? extends DialogBuilderNumber> dialogBuilderNumber) {
        mDialogBuilderNumber = dialogBuilderNumber;
    }

    public static DialogBuilderFactory getInstance() {
        return sInstance;
    }

    /**
     * Helper function to display a simple message.
     * This function creates a {@link DialogMessage} using the defined {@link DialogBuilderMessage} implementation.
     * The dialog is already shown and does not need any callbacks.
     */
    public static Dialog showMessageDialog(Context context, TextRes title, TextRes message) {
        // Goes through the registered message builder, so a class set with setDialogBuilderMessage
        // changes what this helper displays.
        return getInstance().newDialogBuilderMessage(context)
                .createMessageDialog(title, message)
                .show();
    }

    public static Dialog showErrorDialog(Context context, TextRes title, TextRes content, Throwable error, Object data) {
        return getInstance().newDialogBuilderError(context)
                .createErrorDialog(title, content, error, data)
                .show();
    }

    /**
     * Leaves title, content and data to the error builder's single-argument createErrorDialog.
     */
    public static Dialog showErrorDialog(Context context, Throwable error ) {
        return getInstance().newDialogBuilderError(context)
                .createErrorDialog(error)
                .show();
    }

    /**
     * Helper function to display a yes/no question.
     */
    @Deprecated
    public static Dialog showYesNoDialog(Context context, TextRes title, TextRes message, OnClickListener listenerYes, OnClickListener listenerNo) {
        // Forwards with the two listeners swapped into the no-then-yes parameter order of
        // showNoYesDialog, so listenerYes still reaches the yes parameter.
        return showNoYesDialog(context, title, message, listenerNo, listenerYes).show();
    }

    public static Dialog showNoYesDialog(Context context, TextRes title, TextRes message, OnClickListener listenerNo, OnClickListener listenerYes) {
        return getInstance().newDialogBuilderMessage(context)
                .createNoYesDialog(title, message, listenerNo, listenerYes)
                .show();
    }

    /**
     * The Future goes to the registered DialogBuilderProgress, and what the dialog does with the
     * task depends on that builder.
     */
    public static DialogProgress showProgressDialog(Context ctx, TextRes title, TextRes message, Future<?> task) {
        return getInstance().newDialogBuilderProgress(ctx).createProgressDialog(title, message, task).show();
    }
}
