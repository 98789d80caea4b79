/*
 * Holds the dismiss listener shared by the dialog builders, and returns the builder itself cast to
 * its self type DB so that calls can be chained.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilder;

public abstract class AbsDefaultBuilder<DB extends DialogBuilder, D extends Dialog> implements DialogBuilder<DB, D> {

    protected Dialog.ListenerOnDismiss<D> mListenerOnDismiss;

    @Override
    public DB setOnDismissListener(Dialog.ListenerOnDismiss<D> listener) {
        mListenerOnDismiss = listener;
        return (DB) this;
    }

}
