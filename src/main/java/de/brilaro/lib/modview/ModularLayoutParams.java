/*
 * Margin layout parameters that also carry an integer view type, which ModularRecycleBin reads to
 * choose a scrap list.
 */
package de.brilaro.lib.modview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class ModularLayoutParams extends ViewGroup.MarginLayoutParams {

	/**
	 * the type of this view
	 */
	int viewType;
	
	public ModularLayoutParams(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Without a viewType argument the type stays 0.
	 */
	public ModularLayoutParams(int w, int h) {
		super(w, h);
	}
	
	public ModularLayoutParams(int w, int h, int viewType) {
		super(w,h);
		this.viewType=viewType;
	}
	
	public ModularLayoutParams(ViewGroup.LayoutParams source) {
		super(source);
	}
}
