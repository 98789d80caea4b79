/*
 * Layout parameters for the list layouts, adding one flag to ModularLayoutParams.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.ModularLayoutParams;

public class MLListLayoutParams extends ModularLayoutParams {

	/**
	 * Set once the child has been added with addViewInLayout; later fills then reattach it instead
	 * of adding it again.
	 */
	boolean viewAdded;
	
	public MLListLayoutParams(Context c, AttributeSet attrs) {
		super(c, attrs);
	}
	
	public MLListLayoutParams(int width, int height) {
		super(width, height);
	}
	
	public MLListLayoutParams(int width, int height, int gravity) {
		super(width, height, gravity);
	}
	
	public MLListLayoutParams(ViewGroup.LayoutParams source) {
		super(source);
	}
	
}
