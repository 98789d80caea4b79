/*
 * Declares what layouts and helpers need from an adapter-backed view group: the adapter and item
 * count, its first, middle and last children, views and their sizes by position, adding and
 * attaching views during layout, the current ModularLayout typed on ModularLayoutParams, and a
 * list of children state handlers.
 */
package de.brilaro.lib.modview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import de.brilaro.lib.modview.modlay.ModularLayout;
import de.brilaro.lib.modview.modstate.ModularChildrenStateHandler;
import de.brilaro.lib.utils.BooleanPointer;
import de.brilaro.lib.utils.IntPointer;

public interface ModularViewGroup {

	public abstract void setAdapter(Adapter adapter);

	public abstract Adapter getAdapter();

	public abstract View getFirstChild();

	public abstract View getLastChild();

	public abstract ViewGroup getViewGroup();

	public abstract View getMidChild();

	public abstract void removeChild(View view);

	public abstract void removeAllChildren();

	/**
	 * returns the cached view if available, otherwise a newly created view
	 */
	public abstract View obtainView(int position, BooleanPointer isScrap,
			boolean shouldAddToParent);
	
	/**
	 * determines the size of the view at the given position
	 */
	public void obtainViewSize(int position,IntPointer width,IntPointer height);

	public abstract void setGravity(int gravity);

	/**
	 * Same signatures as ViewGroup's protected attachViewToParent and addViewInLayout, so a
	 * ViewGroup subclass can fulfil both by making them public.
	 */
	public abstract void attachViewToParent(View view, int position,
			ViewGroup.LayoutParams layoutParams);

	public abstract boolean addViewInLayout(View view, int position,
			ViewGroup.LayoutParams config, boolean flag);

	public abstract int getItemCount();

	public abstract void onLayoutSizeChanged();

	public abstract void cleanupLayoutState(View view);

	public abstract void restoreState(View view);

	/**
	 * The layout currently placing children, with parameters of type ModularLayoutParams.
	 */
	public ModularLayout<ModularLayoutParams> getLayoutCurrent();

	public boolean isLayoutRequested();

	public void addChildrenStateHandler(
			ModularChildrenStateHandler modularChildrenStateHandler);

	public boolean removeChildrenStateHandler(
			ModularChildrenStateHandler modularChildrenStateHandler);

	public void clearChildrenStateHandler();

	/**
	 * Sets the visible rectangle and a scale factor in one call.
	 */
	public void setViewRect(int left, int top, int right, int bottom,
			float scale);
}
