/*
 * A toggle button whose look comes from two background bitmaps, swapped in setChecked along with
 * padding that pushes the text right when on and left when off. Its size is always 75% of the on
 * bitmap, whatever the parent allows.
 */
package de.brilaro.athentech.perfectlyclear.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.lib.widget.ViewHelper;

public class ViewToggleButton extends ToggleButton {
	private BitmapDrawable mToggleBtnOff;
	private BitmapDrawable mToggleBtnOn;
	
	public ViewToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ViewToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ViewToggleButton(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		Resources res = context.getResources();
		
		// This 18 dip right padding and the off background hold until setChecked is next called.
		setPadding(0, 0, ViewHelper.dipToPix(getContext(), 18), 0);
		setTextColor(0xff000000);
		// The casts require both resources to decode to BitmapDrawable; anything else throws
		// ClassCastException.
		mToggleBtnOn = (BitmapDrawable) res.getDrawable(R.drawable.athentech_editcorrection_options_btnon);
		mToggleBtnOff = (BitmapDrawable) res.getDrawable(R.drawable.athentech_editcorrection_options_btnoff);
		setBackgroundDrawable(mToggleBtnOff);
		setTextSize(12);
		setTextOn("on");
		setTextOff("off");
	}

	@Override
	public void setChecked(boolean checked) {
		if(checked) {
			setPadding(ViewHelper.dipToPix(getContext(), 6), 0, 0, 0);
			setBackgroundDrawable(mToggleBtnOn);
		}
		else {
			setPadding(0, 0, ViewHelper.dipToPix(getContext(), 6), 0);
			setBackgroundDrawable(mToggleBtnOff);
		}
		super.setChecked(checked);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored; e.g. an on image of intrinsic size 120x48 px gives 90x36.
		int w = (int) (mToggleBtnOn.getIntrinsicWidth()*0.75f);
		int h = (int) (mToggleBtnOn.getIntrinsicHeight()*0.75f);
		setMeasuredDimension(w, h);
	}
}
