/*
 * Builds a number-picking dialog by delegating to a DefaultDialogBuilderContent created in
 * onCreate, which must run before any other call. Title and anchor settings pass straight through
 * to that content builder, while the range, start value, wrapping and value-change listener are
 * kept here until create. create builds a NumberPicker from them, installs it as the content
 * builder's content with a minimum width, and creates the content dialog. It returns a
 * DialogNumber that forwards show, dismiss and dismiss listeners to that dialog and reads the
 * value from the picker.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.NumberPicker;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.ContextContainer;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderNumber;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.DialogNumber;
import de.brilaro.android.core.ui.dialogs.LocToAnchor;
import de.brilaro.core.lang.NotYetImplementedException;

public class DefaultDialogBuilderNumber extends AbsDefaultBuilder<DefaultDialogBuilderNumber, DialogNumber> implements DialogBuilderNumber<DefaultDialogBuilderNumber>, ContextContainer {

    /**
     * Created in onCreate; it also supplies the Context returned by getContext.
     */
    private DefaultDialogBuilderContent mBuilderContent;

    /**
     * The defaults give a range of 0 to 1000 that starts at 0, with wrapping on.
     */
    private int mMinValue = 0;
    private int mMaxValue = 1000;
    private int mValue = 0;
    private boolean mWrapSelectorWheel = true;
    /**
     * Optional; attached to the picker only if it was set before create.
     */
    private ListenerOnValueChanged mListenerOnValueChanged;


    @Override
    public void onCreate(Context context) {
        mBuilderContent = new DefaultDialogBuilderContent();
        mBuilderContent.onCreate(context);

    }

    @Override
    public Context getContext() {
        return mBuilderContent.getContext();
    }

    @Override
    public DefaultDialogBuilderNumber setTitle(TextRes title) {
        mBuilderContent.setTitle(title);
        return this;
    }

    @Override
    public DefaultDialogBuilderNumber setTitle(CharSequence title) {
        mBuilderContent.setTitle(title);
        return this;
    }

    @Override
    public DefaultDialogBuilderNumber setTitle(int titleId) {
        mBuilderContent.setTitle(titleId);
        return this;
    }

    @Override
    public DefaultDialogBuilderNumber setAnchor(View anchor) {
        mBuilderContent.setAnchor(anchor);
        return this;
    }

    @Override
    public DefaultDialogBuilderNumber setAnchor(View anchor, LocToAnchor loc) {
        mBuilderContent.setAnchor(anchor, loc);
        return this;
    }

    @Override
    public DialogBuilderNumber setMinValue(int minValue) {
        mMinValue = minValue;
        return this;
    }

    @Override
    public DialogBuilderNumber setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        return this;
    }

    @Override
    public DialogBuilderNumber setValue(int value) {
        mValue = value;
        return this;
    }

    @Override
    public DialogBuilderNumber setListenerOnValueChanged(ListenerOnValueChanged listener) {
        mListenerOnValueChanged = listener;
        return this;
    }

    @Override
    public DialogBuilderNumber setWrapSelectorWheel(boolean wrapSelectorWheel) {
        mWrapSelectorWheel = wrapSelectorWheel;
        return this;
    }

    @SuppressLint("NewApi")
    @Override
    public DialogNumber create() {

        // Each call builds a fresh NumberPicker and calls create on the same content builder
        // again.
        return new DialogNumber() {

            NumberPicker mNumberPicker = new NumberPicker(mBuilderContent.getContext());
            DialogContent dialogContent;

            {
                // The range is set before the value so that setValue can fit it into min..max; for
                // example, a value of 1500 with the default 0..1000 range is adjusted by the
                // picker rather than kept as given.
                mNumberPicker.setMinValue(mMinValue);
                mNumberPicker.setMaxValue(mMaxValue);
                mNumberPicker.setWrapSelectorWheel(mWrapSelectorWheel);
                mNumberPicker.setValue(mValue);
                mNumberPicker.setGravity(Gravity.CENTER);
                if (mListenerOnValueChanged != null) {
                    // Captured so that the listener reports this DialogNumber instead of the inner
                    // listener object.
                    final DialogNumber thiz = this;
                    mNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                            mListenerOnValueChanged.onValueChanged(thiz, oldVal, newVal);
                        }
                    });
                }

                // The picker fills the content area, and the content is at least 90 dip wide,
                // converted to pixels by UIProperties.dipToPix.
                mBuilderContent.setContent(mNumberPicker, Gravity.FILL);
                mBuilderContent.setSizeSpec(DialogBuilderContent.SizeSpecDlg.contentMinWidth(UIProperties.dipToPix(90)));
                dialogContent = mBuilderContent.create();
            }

            @Override
            public DialogNumber show() {
                dialogContent.show();
                return this;
            }

            @Override
            public DialogNumber dismiss() {
                dialogContent.dismiss();
                return this;
            }

            @Override
            public void setOnDismissListener(final ListenerOnDismiss<DialogNumber> listener) {
                // Wraps the listener so that callers receive this DialogNumber, not the inner
                // DialogContent.
                final DialogNumber thiz = this;
                dialogContent.setOnDismissListener(new ListenerOnDismiss<DialogContent>() {
                    @Override
                    public void onDismiss(DialogContent dialog) {
                        listener.onDismiss(thiz);
                    }
                });
            }

            // Reads the picker live, so it returns the user's current choice and not the starting
            // mValue.
            @Override
            public int getValue() {
                return mNumberPicker.getValue();
            }

        };
    }

    @Override
    public DefaultDialogBuilderNumber setCancelable(boolean b) {
        throw new NotYetImplementedException();
    }
}
