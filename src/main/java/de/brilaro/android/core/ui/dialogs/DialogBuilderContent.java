package de.brilaro.android.core.ui.dialogs;

import android.view.View;

import de.brilaro.android.core.ui.TextRes;

/**
 * Builder of a dialog with a title, a custom content view and buttons.
 */
public interface DialogBuilderContent<DB extends DialogBuilderContent> extends DialogBuilder<DB, DialogContent> {
    DialogContent create();

    /**
     * Setters return this builder for chaining.
     */
    DialogBuilderContent setTitle(TextRes title);

    DialogBuilderContent setTitle(CharSequence title);

    DialogBuilderContent setTitle(int titleId);

    /** The content fills the dialog. */
    DialogBuilderContent setContent(View view);

    /** The content is placed in the dialog with the given Gravity. */
    DialogBuilderContent setContent(View view, int gravity);

    DialogBuilderContent addButton(TextRes text, View.OnClickListener listener);

    DialogBuilderContent setAnchor(View anchor);

    /**
     * DefaultDialogBuilderContent ignores locationMethod and always places the dialog below the
     * anchor.
     */
    DialogBuilderContent setAnchor(View anchor, LocToAnchor locationMethod);

    DialogBuilderContent setSizeSpec(SizeSpecDlg sizeSpec);

    /**
     * Size limits of the content, in pixels.
     */
    class SizeSpecDlg {
        /**
         * DefaultDialogBuilderContent applies this to the frame around the content; with 300 a
         * narrow view still gets a frame 300 px wide.
         */
        private final int mContentMinWidth;

        private SizeSpecDlg(int contentMinWidth) {
            mContentMinWidth = contentMinWidth;
        }

        public static SizeSpecDlg contentMinWidth(int pixels) {
            return new SizeSpecDlg(pixels);
        }

        public int getContentMinWidth() {
            return mContentMinWidth;
        }
    }
}
