package de.brilaro.android.core.ui.mvw.modstate;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.ModularViewGroup;
import de.brilaro.lib.modview.modstate.ModularChildrenStateHandler;

/**
 * This ModularChildrenStateHandler handle some basic functions which can
 * be useful in an implementation of any ModularChildrenStateHandler like
 * getFirstChildHit();
 * 
 */
public abstract class MCSHBasic implements ModularChildrenStateHandler {
	@SuppressWarnings("unused")
	protected final ModularViewGroup mMVG;
	protected final ViewGroup mVG;
	/**
	 * Reused for every hit test so getFirstChildHit allocates nothing per touch; this also makes
	 * the method unsafe to call from more than one thread.
	 */
	private Rect mRect = new Rect();

	public MCSHBasic(ModularViewGroup mvg) {
		mMVG = mvg;
		// The ViewGroup is taken once here. Hit tests always use this group.
		mVG = mvg.getViewGroup();
	}

	/*
	 * use this only if you are shure that all ViewGroup.getChildAt(i) are not
	 * modular!
	 */
	protected View getFirstChildHit(int x, int y) {
		int childCount = mVG.getChildCount();
		View child;
		// Children are tested in index order, so where hit rects overlap the lowest index wins;
		// returns null when there are no children or none contains the point.
		for (int i = 0; i < childCount; i++) {
			child = mVG.getChildAt(i);
			// getHitRect gives the rect in parent coordinates, so x and y must be in the
			// ViewGroup's coordinates.
			child.getHitRect(mRect);
			if (mRect.contains(x, y)) {
				return child;
			}
		}
		return null;
	}

}
