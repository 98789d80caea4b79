package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

/**
 * A builder that DialogBuilderFactory hands the context to, right after making it.
 */
public interface ContextContainer {
    /**
     * DefaultDialogBuilderContent builds every view of create from this context, so it must be set
     * first.
     */
    void onCreate(Context context);

    Context getContext();
}
