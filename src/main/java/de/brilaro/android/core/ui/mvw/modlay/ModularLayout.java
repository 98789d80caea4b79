package de.brilaro.android.core.ui.mvw.modlay;

import android.view.View;

import de.brilaro.android.core.ui.mvw.ModularLayoutParams;

/**
 * Fragment class for layout algorithms. This class implements the fragment of a
 * layout manager that is necessary to do the correct calculation.
 * <p/>
 * 
 * @param <LayoutParams>
 *            The layout params required for the layout manager
 */
public interface ModularLayout<LayoutParams extends ModularLayoutParams> {
	/**
	 * Clear the layout manager if the old state is useless. So the layouter can
	 * remove local cached objects.
	 */
	public void clear();

	/**
	 * Create the layout parameter objects that exactly matches this layout
	 * manager.
	 * 
	 * @return an initialized LayoutParams object
	 */
	public LayoutParams createLayoutParams();

	/**
	 * Get the layout parameter objects that exactly matches this layout
	 * manager. When a new view is added to the parent this method will invoke
	 * the LayoutParams creator for this layouter.
	 * 
	 * @param child
	 *            the child you want to get the layout params from
	 * @return an initialized LayoutParams object
	 */
	public LayoutParams getLayoutParams(View child);

	/**
	 * Measure the parent view group. This method is used to calculate how big
	 * the parent is after all children are arranged in this layout.
	 * 
	 * @param widthMeasureSpec
	 *            type of width measurement
	 * @param heightMeasureSpec
	 *            type of height measurement
	 */
	public void measure(int widthMeasureSpec, int heightMeasureSpec);

	/**
	 * Get the measured with.
	 * 
	 * @return the measured width from the last measure call.
	 */
	public int getMeasuredWidth();

	/**
	 * Get the measured height.
	 * 
	 * @return the measured height from the last measure call.
	 */
	public int getMeasuredHeight();

	/**
	 * The layout position of this view from now on.
	 * 
	 * @param left
	 *            left border
	 * @param top
	 *            top border
	 * @param right
	 *            right border
	 * @param bottom
	 *            bottom border
	 * @param z
	 *            offset of z position
	 */
	public void setViewRect(int left, int top, int right, int bottom, float z);

	/**
	 * Layout the parent view group. This method is used to place all children on
	 * they calculated border rectangle
	 */
	public void layout();

	/**
	 * Set the gravity of the layout manager. Every layout manager does not
	 * support all gravity modes. Look up the "getSupportedGravityModes()" for a
	 * list of the supported gravity flags.
	 * <p/>
	 * 
	 * @param gravity
	 *            the gravity for this modular view
	 */
	public void setGravity(int gravity);

	/**
	 * Measure a child. This method is used to calculate how big the child will
	 * be on the screen.
	 * 
	 * @param child
	 *            the child to be measured
	 * @param lp
	 *            the layout params of this child
	 */
	public void childMeasure(View child, LayoutParams lp);

	/**
	 * Inner padding of the layout.
	 */
	public void setPadding(int left, int top, int right, int bottom);

	/**
	 * Left border of the item at the given position, relative to the layout.
	 */
	public int getSpecificItemLeft(int position);

	/**
	 * With lazy loading a child's size counts only once its content has finished loading (see
	 * IDataLazy).
	 */
	public void setLoadingChildrenLazy(boolean lazy);

	/**
	 * The listener is told for each child that is actually added to the ModularViewGroup.
	 */
	public void setOnAddViewListener(OnAddViewListener listener);

	/**
	 * The listener is told when the children fill the layout up to its borders.
	 */
	public void setOnLayoutFilledListener(OnLayoutFilledListener listener);

	/**
	 * Told when a child view is actually added to the ModularViewGroup.
	 */
	public interface OnAddViewListener {
		/**
		 * This receives the child just added to the ModularViewGroup.
		 */
		public void onAddView(View child);
	}

	/**
	 * Told when the layout is filled with child views up to its borders.
	 */
	public interface OnLayoutFilledListener {
		/**
		 * This is called once the layout has been filled up to its borders.
		 */
		public void onLayoutFilled();
	}
}
