package de.brilaro.android.core.ui.dialogs;

/**
 * A DialogMessage is a simple dialog to display a short message
 */
public interface DialogMessage extends Dialog<DialogMessage> {

    /**
     * Set the title of the dialog.<br>
     * call before {@link #show()}
     *
     * @param titleText text to set
     * @return this instance for method chaining
     */
    DialogMessage setTitle(CharSequence titleText);

    /**
     * Same as setTitle(CharSequence) but takes a resource id; call it before show.
     */
    DialogMessage setTitle(int titleRsrcId);


    /**
     * Set the message of the dialog.<br>
     * call before {@link #show()}
     *
     * @param messageText text to set
     * @return this instance for method chaining
     */
    DialogMessage setMessage(CharSequence messageText);

    /**
     * same as {@link #setMessage(CharSequence)} but use an resource id to the text
     *
     * @param messageRsrcId text resource id
     * @return this instance for method chaining
     */
    DialogMessage setMessage(int messageRsrcId);

}
