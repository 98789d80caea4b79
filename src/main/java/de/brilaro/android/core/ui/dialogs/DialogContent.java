package de.brilaro.android.core.ui.dialogs;

/**
 * A DialogContent is a dialog with a title and custom content
 */
public interface DialogContent extends Dialog<DialogContent> {
    /**
     * Set the title of the dialog.<br>
     * call before {@link #show()}
     *
     * @param titleText text to set
     * @return this instance for method chaining
     */
    DialogContent setTitle(CharSequence titleText);

    /**
     * Same as setTitle(CharSequence) but takes a text resource id resolved on the Android context;
     * call it before show.
     */
    DialogContent setTitle(int titleRsrcId);

}
