/*
 * Supplies five fixed preset buttons to a list widget, each a TextView of fixed pixel size whose
 * label and background come from parallel arrays indexed by position. The constructor sizes the
 * buttons from the tablet check and derives a per-position unpaid flag from preset pack ids looked
 * up in E_ViewPresetsBar.PRESET_PACKS. getView picks one of four backgrounds from that flag and
 * the selected index, which setSetlectedPreset changes without redrawing.
 */
package de.brilaro.athentech.perfectlyclear.ui.views.simpleeditor;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.lib.utils.Arrays;
import de.brilaro.lib.widget.BaseAdapter;
import de.brilaro.lib.widget.ViewHelper;

/**
 * Provides the preset buttons of the simple editor, marking unpayed presets
 * with their own backgrounds.
 */
public class E_AdapterPresets extends BaseAdapter {
    /**
     * One flag per preset position, true when any unpaid pack lists it; setAllPayed clears them
     * all.
     */
    private boolean[] mUnPayed;

	private Context mContext;
	/**
	 * Parallel to the other three background arrays and to mButtonTexts; its length is the button
	 * count. Only the last preset has distinct unpaid images.
	 */
	private int[] mButtonBgs;
	private int[] mButtonBgsUnpayed;
	private int[] mButtonBgsSelected;
	private int[] mButtonBgsSelectedUnpayed;
	private String[] mButtonTexts;
	/**
	 * -1 means no preset is selected.
	 */
	private int mButtonSelected;
	// layout TABLET
	private final boolean mIsTabletLayout;
	private final int mButtonHeight;
	private final int mButtonWidth;

	/**
	 * Initializes a new adapter
	 * 
	 * @param unPayedPresetPacks
	 *            An array with the ids of the unpayed preset packs
	 */
	public E_AdapterPresets(Context context,
			int[] unPayedPresetPacks) {
		mButtonBgs = new int[] { R.drawable.athentech_icons_fix,
				R.drawable.athentech_icons_mypreset,
				R.drawable.athentech_icons_fixdark,
				R.drawable.athentech_icons_fixtint,
				R.drawable.athentech_icons_beautify };
		mButtonBgsUnpayed = new int[] { R.drawable.athentech_icons_fix,
				R.drawable.athentech_icons_mypreset,
				R.drawable.athentech_icons_fixdark,
				R.drawable.athentech_icons_fixtint,
				R.drawable.athentech_icons_beautify_dollar, };
		mButtonBgsSelected = new int[] { R.drawable.athentech_icons_fix_selected,
				R.drawable.athentech_icons_mypreset_selected,
				R.drawable.athentech_icons_fixdark_selected,
				R.drawable.athentech_icons_fixtint_selected,
				R.drawable.athentech_icons_beautify_selected, };
		mButtonBgsSelectedUnpayed = new int[] { R.drawable.athentech_icons_fix_selected,
				R.drawable.athentech_icons_mypreset_selected,
				R.drawable.athentech_icons_fixdark_selected,
				R.drawable.athentech_icons_fixtint_selected,
				R.drawable.athentech_icons_beautify_dollar_selected, };

		mButtonSelected = -1;
		mContext = context;

		// Sized from the background array, so the five label assignments below must follow the
		// same order.
		mButtonTexts = new String[mButtonBgs.length];

		mButtonTexts[0] = context
				.getString(R.string.athentech_view_editor_btn_preset_fix);
		mButtonTexts[1] = context
				.getString(R.string.athentech_view_editor_btn_preset_mypreset);
		mButtonTexts[2] = context
				.getString(R.string.athentech_view_editor_btn_preset_fixdark);
		mButtonTexts[3] = context
				.getString(R.string.athentech_view_editor_btn_preset_fixtint);
		mButtonTexts[4] = context
				.getString(R.string.athentech_view_editor_btn_preset_beautify);

		mIsTabletLayout = ViewHelper.isScreenTabletSize(context);

		mButtonHeight = mIsTabletLayout ? ViewHelper.dipToPix(mContext, 90)
				: ViewHelper.dipToPix(mContext,
						66);
		// Here the width exceeds the height: 66 px of height gives (int) 74.74, so 74 px, and 90
		// px gives 101 px.
		mButtonWidth = (int) (mButtonHeight * 1.132352941177f);

		// Rebuild the unpayed array
		rebuildUnpayedArray(unPayedPresetPacks);
	}

	/**
	 * Uses the same derivation as the correction buttons, but against PRESET_PACKS. Each id must
	 * index that array, null input throws, and empty input leaves every preset paid.
	 */
	private void rebuildUnpayedArray(int[] unPayedCorrectionPacks) {
		mUnPayed = new boolean[mButtonTexts.length];
		for (int i = 0; i < mButtonTexts.length; i++) {
			boolean isUnPayed = false;
			for (int j : unPayedCorrectionPacks) {
				if (Arrays.contains(E_ViewPresetsBar.PRESET_PACKS[j], i)) {
					isUnPayed = true;
					break;
				}
			}
			mUnPayed[i] = isUnPayed;
		}
	}

	/**
	 * @param position
	 *            The preset position
	 * @return Returns whether the preset at the position is unpayed.
	 */
	public boolean isUnpayed(int position) {
		// Out-of-range positions, including -1, count as paid.
		if (position < 0 || position >= mUnPayed.length)
			return false;
		return mUnPayed[position];
	}

	/**
	 * True when any preset is unpaid.
	 */
	public boolean isUnpayed() {
		boolean unpayed = false;
		for (int i = 0; i < mUnPayed.length; i++) {
			if (mUnPayed[i]) {
				unpayed = true;
				break;
			}
		}
		return unpayed;
	}

	public void setAllPayed() {
		for (int i = 0; i < mUnPayed.length; i++) {
			mUnPayed[i] = false;
		}

		// Redraws the visible buttons with their paid backgrounds.
		notifyDataSetChanged();
	}

	@Override
	public View getViewInThread(int position, View convertView,
			ViewGroup parent) {
		// Builds the view exactly as getView does.
		return getView(position, convertView, parent);
	}

	@Override
	public boolean isItemExpandable(int position) {
		return false;
	}

	@Override
	public boolean expandContractItem(int position) {
		return false;
	}

	@Override
	public int getCount() {
		return mButtonBgs.length;
	}

	@Override
	public Object getItem(int position) {
		// Presets carry no data object; the position doubles as the item id.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	/**
	 * @param preset
	 *            Sets the selected preset.
	 */
	public void setSetlectedPreset(int preset) {
		// Does not call notifyDataSetChanged, so visible backgrounds update only on the next
		// redraw.
		mButtonSelected = preset;
	}

	/**
	 * @return Returns the selected preset
	 */
	public int getSelectedPreset() {
		return mButtonSelected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView btn;

		if (convertView == null) {
			// New buttons force an exact mButtonWidth by mButtonHeight size, whatever the parent
			// offers.
			btn = new TextView(mContext) {
				@Override
				protected void onMeasure(int widthMeasureSpec,
						int heightMeasureSpec) {
					super.onMeasure(MeasureSpec.makeMeasureSpec(mButtonWidth,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							mButtonHeight, MeasureSpec.EXACTLY));
				}
			};
		} else {
			btn = (TextView) convertView;
			btn.setClickable(false);
		}

		btn.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

		// Tablets get 14 sp text and 4 dip of bottom padding; phones get 12 sp and keep their
		// current padding.
		if (mIsTabletLayout) {
			btn.setPadding(0, 0, 0, ViewHelper.dipToPix(
					mContext, 4));
			btn.setTextSize(14);
		} else {
			btn.setTextSize(12);
		}

		// Read directly, so the position must lie in 0 to 4.
		boolean isUnpayed = mUnPayed[position];

		// Position 4, selected and unpaid, gets mButtonBgsSelectedUnpayed[4]; positions 0 to 3
		// look the same whether paid or not.
		if (isUnpayed) {
			btn.setBackgroundResource(mButtonSelected == position ? mButtonBgsSelectedUnpayed[position]
					: mButtonBgsUnpayed[position]);
		} else {
			btn.setBackgroundResource(mButtonSelected == position ? mButtonBgsSelected[position]
					: mButtonBgs[position]);
		}
		if (btn.getText() != mButtonTexts[position]) {
			btn.setText(mButtonTexts[position]);
		}
		return btn;
	}
}
