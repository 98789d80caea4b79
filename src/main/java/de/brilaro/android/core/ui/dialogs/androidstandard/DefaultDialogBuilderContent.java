/*
 * Collects a title, content view, buttons, anchor, size limit and cancel flag through chained
 * setters; create then builds a new Android dialog from them and wraps it in a DialogContent.
 * onCreate must hand over the context before create, since the dialog and every view are made on
 * it and text resources are resolved against it. Button texts and listeners sit in two parallel
 * lists filled together by addButton, so index i of one belongs with index i of the other. The
 * dismiss listener is read from the inherited mListenerOnDismiss and attached to each created
 * dialog.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.ContextContainer;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.LocToAnchor;

import java.util.ArrayList;
import java.util.List;

/**
 * Content dialog on a plain Android dialog: the content view above a row of buttons. A button
 * does not close the dialog by itself; its listener decides. With an anchor the dialog appears
 * below that view.
 */
public class DefaultDialogBuilderContent extends AbsDefaultBuilder<DefaultDialogBuilderContent, DialogContent> implements DialogBuilderContent<DefaultDialogBuilderContent>, ContextContainer {
    private Context mContext;
    private TextRes mTitle;
    private View mContent;
    /**
     * Gravity.FILL is also what setContent without a gravity passes, so the content fills its
     * frame unless a gravity is given.
     */
    private int mGravity = Gravity.FILL;
    private final List<TextRes> mButtonTexts = new ArrayList<TextRes>();
    private final List<View.OnClickListener> mButtonListeners = new ArrayList<View.OnClickListener>();
    private View mAnchor;
    private SizeSpecDlg mSizeSpec;
    private boolean mCancelable = true;

    @Override
    public void onCreate(Context context) {
        mContext = context;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public DefaultDialogBuilderContent setTitle(TextRes title) {
        mTitle = title;
        return this;
    }

    @Override
    public DefaultDialogBuilderContent setTitle(CharSequence title) {
        return setTitle(TextRes.from(title));
    }

    @Override
    public DefaultDialogBuilderContent setTitle(int titleId) {
        // The resource id is resolved only in create, on the builder's context.
        return setTitle(TextRes.from(titleId));
    }

    @Override
    public DefaultDialogBuilderContent setContent(View view) {
        return setContent(view, Gravity.FILL);
    }

    @Override
    public DefaultDialogBuilderContent setContent(View view, int gravity) {
        mContent = view;
        mGravity = gravity;
        return this;
    }

    @Override
    public DefaultDialogBuilderContent addButton(TextRes text, View.OnClickListener listener) {
        mButtonTexts.add(text);
        mButtonListeners.add(listener);
        return this;
    }

    @Override
    public DefaultDialogBuilderContent setAnchor(View anchor) {
        mAnchor = anchor;
        return this;
    }

    @Override
    public DefaultDialogBuilderContent setAnchor(View anchor, LocToAnchor locationMethod) {
        // The location method is not used; the dialog is always placed below the anchor, which is
        // the only value LocToAnchor has.
        return setAnchor(anchor);
    }

    @Override
    public DefaultDialogBuilderContent setSizeSpec(SizeSpecDlg sizeSpec) {
        mSizeSpec = sizeSpec;
        return this;
    }

    @Override
    public DefaultDialogBuilderContent setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    @Override
    public DialogContent create() {
        // Each call builds a new dialog and view tree, but the content view can't have two
        // parents, so a second create with the same view fails when the view is added again.
        final android.app.Dialog dlg = new android.app.Dialog(mContext);
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        if (mContent != null) {
            FrameLayout frame = new FrameLayout(mContext);
            // The minimum width, in pixels, applies to the frame around the content.
            if (mSizeSpec != null) {
                frame.setMinimumWidth(mSizeSpec.getContentMinWidth());
            }
            // The content matches the dialog's width and wraps its own height; the gravity places
            // it inside the frame.
            frame.addView(mContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, mGravity));
            root.addView(frame);
        }
        if (!mButtonTexts.isEmpty()) {
            LinearLayout row = new LinearLayout(mContext);
            for (int i = 0; i < mButtonTexts.size(); i++) {
                Button b = new Button(mContext);
                b.setText(mButtonTexts.get(i).getText(mContext));
                b.setOnClickListener(mButtonListeners.get(i));
                // A width of 0 with weight 1 splits the row equally; with three buttons, each
                // takes a third.
                row.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            root.addView(row);
        }
        dlg.setContentView(root);
        dlg.setCancelable(mCancelable);
        if (mAnchor != null) {
            int[] loc = new int[2];
            // The anchor's position is read at create time, so the anchor should already be laid
            // out on screen.
            mAnchor.getLocationOnScreen(loc);
            WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
            // With top-left gravity, x and y are offsets from the screen's top-left corner. For
            // example, an anchor at (40, 200) that is 60 pixels tall puts the dialog at (40, 260).
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.x = loc[0];
            lp.y = loc[1] + mAnchor.getHeight();
            dlg.getWindow().setAttributes(lp);
        }

        DialogContent result = new DialogContent() {
            @Override
            public DialogContent show() {
                dlg.show();
                return this;
            }

            @Override
            public DialogContent dismiss() {
                dlg.dismiss();
                return this;
            }

            @Override
            public void setOnDismissListener(final ListenerOnDismiss<DialogContent> listener) {
                // The wrapper is captured so the listener receives the DialogContent rather than
                // the Android dialog.
                final DialogContent thiz = this;
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        listener.onDismiss(thiz);
                    }
                });
            }

            @Override
            public DialogContent setTitle(CharSequence titleText) {
                dlg.setTitle(titleText);
                return this;
            }

            @Override
            public DialogContent setTitle(int titleRsrcId) {
                dlg.setTitle(titleRsrcId);
                return this;
            }
        };
        // The title text is resolved once here; a later change to the builder's title does not
        // reach this dialog.
        if (mTitle != null) {
            result.setTitle(mTitle.getText(mContext));
        }
        // Setting the listener through the wrapper replaces any dismiss listener already set on
        // the Android dialog.
        if (mListenerOnDismiss != null) {
            result.setOnDismissListener(mListenerOnDismiss);
        }
        return result;
    }
}
