package de.brilaro.lib.modview.modlay;

import android.view.Gravity;
import android.view.ViewGroup;

import de.brilaro.lib.modview.ModularLayoutParams;
import de.brilaro.lib.modview.ModularViewGroup;

/**
 * Base class for all the layout manager. You have have to implement all methods
 * of this class in order to get a new layout manager
 * <p/>
 * 
 * @param <LayoutParams>
 *            The layout params required for the layout manager
 */
public abstract class MLBasic<LayoutParams extends ModularLayoutParams>
		implements ModularLayout<LayoutParams> {
	/**
	 * Simple mode for one thread, no cache, cache rebuild
	 */
	protected static final int LAYOUTMODE_NORMAL = 0;
	/**
	 * the modular view group for the modular layout manager
	 */
	protected final ModularViewGroup mMVG;
	/**
	 * the view group for the modular layout manager
	 */
	protected final ViewGroup mVG;
	/**
	 * left rect for all children (don't change it)
	 */
	protected int mLeft;
	/**
	 * right rect for all children (don't change it)
	 */
	protected int mRight;
	/**
	 * top rect for all children (don't change it)
	 */
	protected int mTop;
	/**
	 * bottom rect for all children (don't change it)
	 */
	protected int mBottom;
	/**
	 * z value for all children (don't change it)
	 */
	protected float mZ;
	/**
	 * current layout mode
	 */
	private int mLayoutMode = LAYOUTMODE_NORMAL;
	/**
	 * the gravity flags for this layout manager, default is no gravity
	 */
	protected int mGravity = Gravity.NO_GRAVITY;
	/**
	 * the array of gravity modes supported for this layout manager
	 */
	private int[] mSupportedGravityModes;
	/**
	 * set this values true if the layout will change the size of the view group
	 */
	protected boolean mSizedChanged = false;

	/**
	 * Constructor needs a link to modular view group
	 * 
	 * @param mvg
	 *            the modular view group for this layout manager
	 */
	public MLBasic(ModularViewGroup mvg) {
		mMVG = mvg;
		// The view group is fetched once here, so the layout always works on the group returned at
		// construction time.
		mVG = mvg.getViewGroup();
	}

	@Override
	public void setViewRect(int left, int top, int right, int bottom, float z) {
		mLeft = left;
		mTop = top;
		mRight = right;
		mBottom = bottom;
		mZ = z;
		// Every new rect triggers a full layout pass; subclasses read mLeft..mBottom during that
		// pass, so they must be assigned first.
		layout();
	}

	@Override
	public void layout() {
		// Only LAYOUTMODE_NORMAL does anything; any other mode value makes layout a no-op.
		switch (mLayoutMode) {
		case LAYOUTMODE_NORMAL:
			layoutNormal();
			break;
		default:
			break;
		}
	}

	/**
	 * Call this method if the layout must change through scrolling or gravity
	 */
	protected void relayout() {
		// Without an adapter there is nothing to rebuild, so the existing children are left as
		// they are.
		if (mMVG.getAdapter() != null) {
			// All children are dropped first so layoutNormal sees a child count of zero and
			// refills from the cached sizes.
			mMVG.removeAllChildren();
			layout();
			// The flag is reset only after the group has been told, so one relayout reports a
			// batch of child size changes once.
			if (mSizedChanged) {
				mMVG.onLayoutSizeChanged();
				mSizedChanged = false;
			}
		}
	}

	/**
	 * Simple check for supported gravity modes.
	 * 
	 * @param gravity
	 *            mode of gravity
	 * @return true if supported, otherwise false
	 */
	private boolean isGravitySupported(int gravity) {
		boolean res = true;
		// NO_GRAVITY is always accepted, even when the subclass lists no modes.
		if (gravity != Gravity.NO_GRAVITY) {
			if (mSupportedGravityModes == null) {
				// The supported modes are fetched lazily once; a null result is fetched again on
				// each later check.
				mSupportedGravityModes = getSupportedGravityModes();
			}
			res = false;
			if (mSupportedGravityModes != null) {
				for (int i = 0; i < mSupportedGravityModes.length; i++) {
					// Matching is by exact value, so combined flags are rejected unless that exact
					// combination is listed.
					if (gravity == mSupportedGravityModes[i]) {
						res = true;
						break;
					}
				}
			}
		}
		return res;
	}

	@Override
	public void setGravity(int gravity) {
		if (!isGravitySupported(gravity)) {
			throw new IllegalStateException("Gravity '" + gravity
					+ "' is not supported by '" + getName() + "'");
		}
		mGravity = gravity;
		// The new gravity is applied at once by rebuilding all children.
		relayout();
	}

	/**
	 * Do the layout under normal conditions. No rebuild of a cache is possible,
	 * no multi threaded operations. This is the main layout method.
	 */
	protected abstract void layoutNormal();

	/**
	 * Get the supported gravity modes for the layout manager.
	 * 
	 * @return null or the array of supported gravity modes
	 */
	protected abstract int[] getSupportedGravityModes();

	/**
	 * Get the name of the layout manager.
	 * 
	 * @return the name used in error messages
	 */
	protected abstract String getName();
}
