/*
 * Keeps a set of RadioButtons mutually exclusive without a RadioGroup layout and tells group
 * listeners which button lost the choice and which gained it. Each added button gets a
 * checked-change listener that, when the button becomes checked, unchecks the previously recorded
 * button, notifies every group listener with the old and new buttons, and then records the new
 * one. check(id) and direct user taps both go through that same listener path. clearCheck resets
 * the recorded choice without notifying anyone.
 */
package de.brilaro.athentech.perfectlyclear.ui.helper;

import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.ArrayList;

public class HelperRadioGroup {

    /**
     * Buttons in the order they were added; check scans them in this order.
     */
    private ArrayList<RadioButton> mButtons = new ArrayList<RadioButton>();
    /**
     * Created lazily by the first addOnCheckedChangeListener and set back to null by
     * clearListener.
     */
    private ArrayList<OnCheckedChangeListener> mListener;
    private RadioButton mBtnChecked;
    
    public HelperRadioGroup() {
        
    }
    /**
     * A null button is ignored. The button is unchecked before the listener is attached, so that
     * unchecking fires no group callback. The button's own OnCheckedChangeListener is replaced,
     * and adding the same button twice puts it in the list twice.
     */
    public void addButton(RadioButton btn) {
        if (null != btn) {
            btn.setChecked(false);
            mButtons.add(btn);
            btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (null != mBtnChecked) {
                            // Unchecking the old button runs its listener with isChecked false,
                            // which does nothing, so this cannot recurse.
                            mBtnChecked.setChecked(false);
                        }
                        if (mListener != null) {
                            for(HelperRadioGroup.OnCheckedChangeListener l: mListener){
                                // Listeners run before mBtnChecked is updated, so oldChecked is
                                // the previous button, or null on the very first check.
                                l.onCheckedChanged(mBtnChecked, buttonView);
                            }
                        }
                        mBtnChecked = (RadioButton) buttonView;
                    }
                }
            });
        }
    }
    
    /**
     * Only the first button with a matching id is checked. If no id matches, nothing happens. If
     * that button is already checked, CompoundButton fires no change, so listeners are not called
     * again.
     */
    public void check(int id) {
        for(RadioButton btn:mButtons) {
            if (btn.getId() == id) {
                btn.setChecked(true);
                break;
            }
        }
    }
    
    /**
     * Unchecking never runs the isChecked branch, so listeners are not told; the current
     * choice is reset here.
     */
    public void clearCheck() {
        for(RadioButton button: mButtons) {
            button.setChecked(false);
        }
        mBtnChecked = null;
    }
    
    public HelperRadioGroup.OnCheckedChangeListener addOnCheckedChangeListener(HelperRadioGroup.OnCheckedChangeListener l) {
        if (mListener == null ) {
            mListener = new ArrayList<HelperRadioGroup.OnCheckedChangeListener>();
        }
        mListener.add(l);
        return l;
    }
    
    public void removeOnCheckedChangeListener(HelperRadioGroup.OnCheckedChangeListener l) {
        if (mListener != null) {
            mListener.remove(l);
        }
    }
    
    /**
     * Empties the listener list and re-adds only the given exceptions. If no listener was ever
     * added, the list stays null and the exceptions are not registered.
     */
    public void removeAllOnCheckedChangeListener(HelperRadioGroup.OnCheckedChangeListener... exception) {
        if (mListener != null) {
            mListener.clear();
            if (exception != null) {
                for(int i= 0;i<exception.length;i++) {
                    mListener.add(exception[i]);
                }
            }
        }
    }
    
    public void clearListener() {
        mListener.clear();
        mListener = null;
    }
    
    public static interface OnCheckedChangeListener {
        public void onCheckedChanged(CompoundButton oldChecked, CompoundButton newChecked);
    }
    
    /**
     * Returns -1 while nothing is checked, including after clearCheck.
     */
    public int getCheckedRadioButtonId() {
        return mBtnChecked == null ? -1 : mBtnChecked.getId();
    }
    
}
