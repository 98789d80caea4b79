/*
 * Shows text that shifts right and down while the view is pressed, giving a pushed-in look. The
 * four compound padding getters add a pixel offset on the left and top and subtract it on the
 * right and bottom. The text area therefore keeps its size and only moves.
 */
package de.brilaro.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import de.brilaro.lib.widget.ViewHelper;

public class ViewTextClickable extends TextView {
	/**
	 * Pixel offset, set once per constructor from PRESS_TRANSLATE_DISTANCE_DIP, so each
	 * constructor must assign it.
	 */
	private final int mPressTransDist;
	private final static int PRESS_TRANSLATE_DISTANCE_DIP=3;
	
	public ViewTextClickable(Context context) {
		super(context);
		mPressTransDist = ViewHelper.dipToPix(context, PRESS_TRANSLATE_DISTANCE_DIP);
		setWillNotDraw(false);
	}

	public ViewTextClickable(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPressTransDist = ViewHelper.dipToPix(context, PRESS_TRANSLATE_DISTANCE_DIP);
		setWillNotDraw(false);
	}

	public ViewTextClickable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPressTransDist = ViewHelper.dipToPix(context, PRESS_TRANSLATE_DISTANCE_DIP);
		setWillNotDraw(false);
	}
	
	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		super.setPadding(left, top, right, bottom);
	}
		
	
	/**
	 * Add translation of the distance to the left, if pressed
	 */
	@Override
	public int getCompoundPaddingLeft() {
		// Example: base left and right padding of 10 with an offset of 3 give 13 and 7 while
		// pressed, so the width between them is unchanged.
		return isPressed() ? super.getCompoundPaddingLeft()+mPressTransDist : super.getCompoundPaddingLeft();
	}
	
	/**
	 * Add distance to the top if pressed
	 */
	@Override
	public int getCompoundPaddingTop() {
		return isPressed() ? super.getCompoundPaddingTop()+mPressTransDist : super.getCompoundPaddingTop();
	}
	
	/**
	 * Remove the translation from the right.
	 */
	@Override
	public int getCompoundPaddingRight() {
		// If the base right padding is smaller than the offset, the pressed result is negative.
		return isPressed() ? super.getCompoundPaddingRight()-mPressTransDist : super.getCompoundPaddingRight();
	}
	
	/**
	 * Remove the translation from the bottom.
	 */
	@Override
	public int getCompoundPaddingBottom() {
		return isPressed() ? super.getCompoundPaddingBottom()-mPressTransDist : super.getCompoundPaddingBottom();
	}
	
}
