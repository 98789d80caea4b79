/*
 * A frame holding a single scrolling list of presets, horizontal in portrait layout and vertical
 * otherwise. initListPresets creates a fresh adapter, attaches it to the list and sends item
 * clicks to selectPreset. selectPreset asks the listener first and marks the preset selected only
 * when it returns true. changeLayoutOrientation rebuilds both the list and the adapter, keeping
 * the enabled state and the paid flag.
 */
package de.brilaro.athentech.perfectlyclear.ui.views.simpleeditor;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.lib.modview.modstate.MCSHClicked;
import de.brilaro.lib.modview.widgets.MVW_BasicScrollList;
import de.brilaro.lib.modview.widgets.MVW_ScrollListHorz;
import de.brilaro.lib.modview.widgets.MVW_ScrollListVert;

public class E_ViewPresetsBar extends FrameLayout
{
    /**
     * Index of the portrait pack within PRESET_PACKS; the remaining constants are preset ids, and
     * a list item's index is passed on as one of them.
     */
    public static final int PRESET_PACK_PORTRAIT = 0;
    public static final int PRESET_FIX = 0;
    public static final int PRESET_MY_PRESET = 1;
    public static final int PRESET_FIX_DARK = 2;
    public static final int PRESET_FIX_TINT = 3;
    public static final int PRESET_BEAUTIFY = 4;

    //
    // packs
    //
    public static final int[] PRESET_PACK_PORTRAIT_PRESET = { PRESET_BEAUTIFY };
    public static final int[][] PRESET_PACKS = { PRESET_PACK_PORTRAIT_PRESET };
    private E_AdapterPresets mAdapter;
    private MVW_BasicScrollList mListPresets;
    private OnClickPresetListener mListener;

    public static interface OnClickPresetListener
    {
        public static final int PRESET_FIX = 0;
        public static final int PRESET_MY_PRESET = 1;
        public static final int PRESET_FIX_DARK = 2;
        public static final int PRESET_FIX_TINT = 3;
        public static final int PRESET_Beautify = 4;

        public boolean onClickPreset(int preset, View clickedView);
    }

    public E_ViewPresetsBar(Context ctx, boolean isPortraitLayout)
    {
        super(ctx);
        if (isPortraitLayout) {
            mListPresets = new MVW_ScrollListHorz(ctx);
        } else {
            mListPresets = new MVW_ScrollListVert(ctx);
        }
        initListPresets(mListPresets);
        addView((View) mListPresets);
    }

    private void initListPresets(MVW_BasicScrollList scrollList)
    {
        // On the first call mAdapter is still null, so oldPayed is false. On a rebuild, the paid
        // flag is the only state copied from the previous adapter here.
        boolean oldPayed = mAdapter != null ? !mAdapter.isUnpayed() : false;
        mAdapter = new E_AdapterPresets(getContext(), new int[] { PRESET_FIX });
        if (oldPayed) {
            mAdapter.setAllPayed();
        }
        scrollList.getModview().setAdapter(mAdapter);
        scrollList.setChildrenClickable(true);
        scrollList.getClickedHandler().registerListner(new MCSHClicked.MCSHClickedListener()
        {
            public void onClicked(int index)
            {
                selectPreset(index);
            }
        });
        ((View) scrollList).setVerticalScrollBarEnabled(false);
        ((View) scrollList).setHorizontalScrollBarEnabled(false);
    }

    public void setPresetSelected(int preset)
    {
        mAdapter.setSetlectedPreset(preset);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * -1 means no selection; the list is refreshed only when something was actually selected.
     */
    public void deselectPreset()
    {
        if (mAdapter.getSelectedPreset() != -1) {
            mAdapter.setSetlectedPreset(-1);
            mAdapter.notifyDataSetChanged();
        }
    }

    public E_AdapterPresets getAdapter()
    {
        return mAdapter;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        mListPresets.getThis().setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * A new adapter replaces the old one, so an adapter fetched earlier through getAdapter no
     * longer belongs to the shown list. The enabled state is copied onto the new list before it is
     * attached.
     */
    public void changeLayoutOrientation(boolean isPortraitLayout)
    {
        removeAllViews();
        Context ctx = this.getContext();
        if (isPortraitLayout) {
            mListPresets = new MVW_ScrollListHorz(ctx);
        } else {
            mListPresets = new MVW_ScrollListVert(ctx);
        }
        mListPresets.getThis().setEnabled(isEnabled());
        initListPresets(mListPresets);
        addView((View) mListPresets);
    }

    /**
     * The clicked index is used as the preset id, and the selection changes only when the listener
     * accepts the click.
     */
    private void selectPreset(int preset)
    {
        if (mListener != null &&
                mListener.onClickPreset(preset, mListPresets.getClickedHandler().getLastClickedView())) {
            mAdapter.setSetlectedPreset(preset);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setOnClickPresetListener(OnClickPresetListener l)
    {
        mListener = l;
    }
}
