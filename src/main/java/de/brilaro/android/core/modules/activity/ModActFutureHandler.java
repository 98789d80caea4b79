/*
 * Shows a progress dialog for a future handed to the handler, and supplies an error dialog for a
 * failed task. The four-argument handleFuture first settles the message text on the ViewOptions.
 * It then hands Futures.PostCallbackDialog a DialogFactory together with the future and the
 * options, and that object decides when each factory method runs. The wait and progress factories
 * wrap a DialogProgress in a Futures.DialogControlProgress adapter that forwards every call. The
 * exception factory defers to the protected createExceptionDialog, so subclasses can replace the
 * error UI.
 */
package de.brilaro.android.core.modules.activity;

import android.content.DialogInterface;

import de.brilaro.android.core.ui.Futures;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogProgress;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.concurrent.IFutureMessageFactory;
import de.brilaro.core.concurrent.ListenableFuture;

import java.util.concurrent.Future;

/**
 * A generic handler which shows a progress dialog whenever a ListenableFuture is attached to it. In addition it
 * can open an error dialog for a failed task.
 */
public class ModActFutureHandler extends AbsModule implements IModFutureHandler {

    /**
     * Debug flag fixed at construction and readable by subclasses.
     */
    protected final boolean mIsDebug;

    /**
     * Overridable theme hook; this implementation returns the platform's translucent, title-less
     * theme.
     */
    protected int getDialogTheme() {
        return android.R.style.Theme_Translucent_NoTitleBar;
    }

    public ModActFutureHandler(String name, final boolean debug, ModuleDependency... dependencys) {
        super(name, dependencys);
        mIsDebug = debug;
    }


    @Override
    public <E> void handleFuture(ListenableFuture<E> future, IFutureMessageFactory msgFactory) {
    }

    @Override
    public void handleFuture(Future<?> future, IFutureMessageFactory msgFactory) {
        // This overload shows no dialog; it only reports the future to the message factory.
        msgFactory.futureAttached(future);
    }

    @Override
    public <E> Futures.TaskControl<E> handleFuture(final ListenableFuture<E> future, Futures.ViewOptions viewOptions) {
        // Passes null for both the retry and the cancel runnable, so createExceptionDialog
        // receives nulls.
        return handleFuture(future, viewOptions, null, null);
    }

    @Override
    public <E> Futures.TaskControl<E> handleFuture(ListenableFuture<E> future, Futures.ViewOptions viewOptions, Runnable tryagain, Runnable cancel) {
        // The message is resolved in priority order: an explicit message wins, else the string
        // resource is loaded, else the text "please wait" is used. The caller's ViewOptions object
        // is modified in place.
        if (viewOptions.getMessage() == null && viewOptions.getMessageResource() != null) {
            viewOptions.setMessage(getContext().getString(viewOptions.getMessageResource()));
        }
        if (viewOptions.getMessage() == null) {
            viewOptions.setMessage("please wait");
        }
        return new Futures.PostCallbackDialog<E>(getModuleManager(), new Futures.DialogFactory() {
            @Override
            public Futures.DialogControlProgress createWaitDialog() {
                // Indeterminate variant for tasks without measurable progress, so supportsProgress
                // reports false and progress updates are dropped.
                DialogProgress dlg = DialogBuilderFactory.getInstance().newDialogBuilderProgress(getContext()).setIndeterminate(true).create();
                return new Futures.DialogControlProgress() {

                    @Override
                    public void show() {
                        dlg.show();
                    }

                    @Override
                    public void setMessage(String msg) {
                        dlg.setMessage(TextRes.from(msg));
                    }

                    @Override
                    public void setTitle(String title) {
                        dlg.setTitle(TextRes.from(title));
                    }

                    @Override
                    public void setProgress(float val) {
                        //nothing as indeterminate
                    }

                    @Override
                    public void dismiss() {
                        dlg.dismiss();
                    }

                    @Override
                    public boolean supportsProgress() {
                        return false;
                    }

                    @Override
                    public void setCancelable(boolean cancelable) {
                        dlg.setTaskCancelable(cancelable);
                    }

                    @Override
                    public void setOnCancelListener(final DialogInterface.OnCancelListener listener) {
                        // Adapts the DialogProgress cancel callback to Android's listener type. No
                        // DialogInterface exists here, so the listener always receives null and
                        // must not use its argument.
                        dlg.setListenerOnCanceled(new DialogProgress.ListenerOnCanceled() {
                            @Override
                            public void onCanceled() {
                                listener.onCancel(null);
                            }
                        });
                    }
                };
            }

            @Override
            public Futures.DialogControlProgress createProgressDialog() {
                // Determinate variant; supportsProgress reports true, so progress values reach the
                // dialog.
                DialogProgress dlg = DialogBuilderFactory.getInstance().newDialogBuilderProgress(getContext()).setIndeterminate(false).create();
                return new Futures.DialogControlProgress() {

                    @Override
                    public void show() {
                        dlg.show();
                    }

                    @Override
                    public void setMessage(String msg) {
                        dlg.setMessage(TextRes.from(msg));
                    }

                    @Override
                    public void setTitle(String title) {
                        dlg.setTitle(TextRes.from(title));
                    }

                    @Override
                    public void setProgress(float val) {
                        // The value is forwarded unchanged; no range check happens here.
                        dlg.setProgress(val);
                    }

                    @Override
                    public void dismiss() {
                        dlg.dismiss();
                    }

                    @Override
                    public boolean supportsProgress() {
                        return true;
                    }

                    @Override
                    public void setCancelable(boolean cancelable) {
                        dlg.setTaskCancelable(cancelable);
                    }

                    @Override
                    public void setOnCancelListener(final DialogInterface.OnCancelListener listener) {
                        dlg.setListenerOnCanceled(new DialogProgress.ListenerOnCanceled() {
                            @Override
                            public void onCanceled() {
                                listener.onCancel(null);
                            }
                        });
                    }
                };
            }

            @Override
            public Futures.DialogControl createExceptionDialog(Throwable cause) {
                // Routes to the outer overridable method, passing the tryagain and cancel
                // runnables captured from the enclosing handleFuture call.
                return ModActFutureHandler.this.createExceptionDialog(cause,tryagain,cancel);
            }
        }, future, viewOptions);

    }

    /**
     * Overridable hook that builds an error dialog from the throwable and exposes only show and
     * dismiss. The runnables are the ones given to the four-argument handleFuture, and both are
     * null when the three-argument overload is used.
     */
    protected Futures.DialogControl createExceptionDialog(Throwable cause,final Runnable tryagain, final Runnable cancel) {
        final Dialog dlg = DialogBuilderFactory.getInstance().newDialogBuilderError(getContext()).setThrowable(cause).create();
        return new Futures.DialogControl() {
            @Override
            public void show() {
                dlg.show();
            }

            @Override
            public void dismiss() {
                dlg.dismiss();
            }
        };
    }
}
