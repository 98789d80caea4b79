package de.brilaro.lib.modview.modlay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import de.brilaro.lib.modview.ModularLayoutParams;

/**
 * Layout params for modular layout managers.
 * 
 */
public class MLListLayoutParams extends ModularLayoutParams {
	/**
	 * true if the view was added to a parent (so it has to be attached with
	 * "attachViewToParent" the next time)
	 */
	boolean viewAdded;

	public MLListLayoutParams(Context c, AttributeSet attrs) {
		super(c, attrs);
	}

	public MLListLayoutParams(int width, int height) {
		super(width, height);
	}

	public MLListLayoutParams(int width, int height, int viewType) {
		super(width, height, viewType);
	}

	public MLListLayoutParams(ViewGroup.LayoutParams source) {
		super(source);
	}
}
