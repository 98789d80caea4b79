package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.ModularLayoutParams;
import de.brilaro.android.core.ui.mvw.ModularViewGroup;
import de.brilaro.core.log.Log;

//TODO: change logic: calculate the items and layout them later --> look into
// listview for logic
//TODO: implement fast scrolling for the listview
//TODO: maybe preallocate stuff when possible
//TODO: pull listView
//TODO: call View.setTag and getTag for view log output and identification
//TODO: it is very difficult to get correct padding with missing attributes
// inner-height or the columns width, Padding could be put into the MVG
public abstract class MLBasic<LayoutParams extends ModularLayoutParams>
        implements
        ModularLayout<LayoutParams> {

    protected static final int LAYOUTMODE_NORMAL = 0;

    protected final ModularViewGroup mMVG;
    protected final ViewGroup        mVG;

    private int mSpecificItemPosition;

    protected int mLeft;
    protected int mTop;
    protected int mRight;
    protected int mBottom;
    protected float mZ;
    protected int mPaddingLeft;
    protected int mPaddingTop;
    protected int mPaddingRight;
    protected int mPaddingBottom;

    private int mLayoutMode = LAYOUTMODE_NORMAL;

    protected int mGravity           = Gravity.NO_GRAVITY;
    protected boolean mSizedChanged  = false;
    private int[] mSupportedGravityModes;

    protected OnLayoutFilledListener mOnLayoutFilledListener;
    protected OnAddViewListener      mOnAddViewListener;

    protected abstract String getName();

    public MLBasic(ModularViewGroup parent) {
        mMVG = parent;
        mVG = mMVG.getViewGroup();
    }

    @Override
    public void setViewRect(int left, int top, int right, int bottom,
            float z) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
        // Every change of the view rect triggers a layout pass right away.
        mZ = z;
        layout();
    }

    /**
     * FIXME layout must not add any inner padding -> this belongs into MVG !!!
     */
    @Override
    public void layout() {
        // With no items there is nothing to place, and the parent view group is not invalidated.
        if (mMVG.getItemCount() < 1) {
            return;
        }

        try {
            switch (mLayoutMode) {
                case LAYOUTMODE_NORMAL:
                    layoutNormal();
                    break;
            }
        } catch (Throwable t) {
            Log.e(getClass(),
                    "Error during layout in MLBasic, probably the underlying model of the adapter has changed",
                    t);
            relayout();
        }

        mMVG.getViewGroup().invalidate();
    }

    /**
     * Removes every child and lays out from scratch. It does nothing while no adapter is set. The
     * size-changed callback fires once and then the flag is cleared.
     */
    protected void relayout() {
        if (mMVG.getAdapter() == null) {
            return;
        }
        mMVG.removeAllChildren();
        layoutNormal();

        if (mSizedChanged) {
            mMVG.onLayoutSizeChanged();
            mSizedChanged = false;
        }
    }

    protected abstract void layoutNormal();

    private boolean isGravitySupported(int gravity) {
        if (gravity == Gravity.NO_GRAVITY) {
            // with no gravity defined, we have no flags, so we can always
            // set a gravity
            return true;
        }
        // The supported modes are fetched once and cached; a null result means that only
        // NO_GRAVITY is accepted.
        if (mSupportedGravityModes == null) {
            mSupportedGravityModes = getSupportedGravityModes();
        }
        if (mSupportedGravityModes != null) {
            for (int i = 0; i < mSupportedGravityModes.length; i++) {
                if (gravity == mSupportedGravityModes[i]) {
                    return true;
                }
            }
        }
        return false;
    }

    protected abstract int[] getSupportedGravityModes();

    @Override
    public void setGravity(int gravity) {
        // An unsupported gravity throws IllegalStateException before any state changes; an
        // accepted one forces a full relayout.
        if (!isGravitySupported(gravity)) {
            throw new IllegalStateException("Gravity '" + gravity
                    + "' is not supported by '" + getName() + "'");
        }
        mGravity = gravity;
        relayout();
    }

    /**
     * Set an OnAddViewListener to get informed when a child view is actually
     * added to the {@link ModularViewGroup}.
     */
    @Override
    public void setOnAddViewListener(OnAddViewListener listener) {
        mOnAddViewListener = listener;
    }

    /**
     * Set an OnLayoutFilledListener to get informed when the layout is filled
     * with child views. This information can be used to furthermore fill the
     * layout, because the layout knows its boundaries.
     */
    @Override
    public void setOnLayoutFilledListener(OnLayoutFilledListener listener) {
        mOnLayoutFilledListener = listener;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
    }

    protected final int getSpecificItemPos() {
        return mSpecificItemPosition;
    }

}
