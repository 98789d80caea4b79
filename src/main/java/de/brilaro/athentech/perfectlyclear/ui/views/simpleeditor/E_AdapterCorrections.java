/*
 * Supplies ten fixed correction buttons to a list widget. Each button is a TextView of fixed pixel
 * size whose label and background come from parallel arrays indexed by position. The constructor
 * fills those arrays, sizes the buttons from whether the screen is tablet sized, and derives a
 * per-position unpaid flag from the given pack ids. The labels must exist before the flags are
 * built, because the flag array is sized from them. getView reads the selected index, the enabled
 * flags and the unpaid flags at every call to pick the background and state.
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

import java.util.Locale;

/**
 * Provides the correction buttons of the simple editor, marking unpayed
 * corrections with their own backgrounds.
 */
public class E_AdapterCorrections extends BaseAdapter {
    /**
     * One flag per button position, true when that position belongs to any unpaid pack; rebuilt
     * from pack ids and cleared by setAllPayed.
     */
    private boolean[] mUnPayed;

	private Context mContext;
	/**
	 * The four background arrays are parallel and indexed by button position, so each must keep
	 * the same length and order as mButtonTexts; getCount reads the length of mButtonBgs.
	 */
	private int[] mButtonBgs;
	private int[] mButtonBgsUnpayed;
	private int[] mButtonBgsSelected;
	private int[] mButtonBgsSelectedUnpayed;
	private String[] mButtonTexts;
	/**
	 * Index of the highlighted button, or -1 when none is selected.
	 */
	private int mButtonSelected;
	private boolean[] mButtonsEnabled;
	// layout TABLET
	private final boolean mIsTabletLayout;
	private final int mButtonHeight;
	private final int mButtonWidth;
	private boolean mUseSmallFont;

	/**
	 * Initializes a new adapter
	 * 
	 * @param unPayedCorrectionPacks
	 *            Unpayed correction pack ids
	 */
	public E_AdapterCorrections(Context context,
			int[] unPayedCorrectionPacks) {
		mButtonBgs = new int[] {
				R.drawable.athentech_icons_pc_exposure,
				R.drawable.athentech_icons_pc_depth,
				R.drawable.athentech_icons_pc_vibrancy,
				R.drawable.athentech_icons_pc_sharpening,
				R.drawable.athentech_icons_pc_tint,
				R.drawable.athentech_icons_pc_skintone,
				R.drawable.athentech_icons_doc_smooth,
				R.drawable.athentech_icons_doc_eyeenhance,
				R.drawable.athentech_icons_doc_eyeenlarge,
				R.drawable.athentech_icons_doc_whitening };
		mButtonBgsUnpayed = new int[] {
				R.drawable.athentech_icons_pc_exposure,
				R.drawable.athentech_icons_pc_depth,
				R.drawable.athentech_icons_pc_vibrancy,
				R.drawable.athentech_icons_pc_sharpening,
				R.drawable.athentech_icons_pc_tint,
				R.drawable.athentech_icons_pc_skintone,
				R.drawable.athentech_icons_doc_smooth_dollar,
				R.drawable.athentech_icons_doc_eyeenhance_dollar,
				R.drawable.athentech_icons_doc_eyeenlarge_dollar,
				R.drawable.athentech_icons_doc_whitening_dollar };
		mButtonBgsSelected = new int[] {
				R.drawable.athentech_icons_pc_exposure_selected,
				R.drawable.athentech_icons_pc_depth_selected,
				R.drawable.athentech_icons_pc_vibrancy_selected,
				R.drawable.athentech_icons_pc_sharpening_selected,
				R.drawable.athentech_icons_pc_tint_selected,
				R.drawable.athentech_icons_pc_skintone_selected,
				R.drawable.athentech_icons_doc_smooth_selected,
				R.drawable.athentech_icons_doc_eyeenhance_selected,
				R.drawable.athentech_icons_doc_eyeenlarge_selected,
				R.drawable.athentech_icons_doc_whitening_selected, };
		mButtonBgsSelectedUnpayed = new int[] {
				R.drawable.athentech_icons_pc_exposure_selected,
				R.drawable.athentech_icons_pc_depth_selected,
				R.drawable.athentech_icons_pc_vibrancy_selected,
				R.drawable.athentech_icons_pc_sharpening_selected,
				R.drawable.athentech_icons_pc_tint_selected,
				R.drawable.athentech_icons_pc_skintone_selected,
				R.drawable.athentech_icons_doc_smooth_dollar_selected,
				R.drawable.athentech_icons_doc_eyeenhance_dollar_selected,
				R.drawable.athentech_icons_doc_eyeenlarge_dollar_selected,
				R.drawable.athentech_icons_doc_whitening_dollar_selected, };

		mButtonSelected = -1;
		mUseSmallFont = false;
		mContext = context;

		// Sized from the background array so labels and backgrounds stay index aligned; the ten
		// assignments below must follow that order.
		mButtonTexts = new String[mButtonBgs.length];

		mButtonTexts[0] = context
				.getString(R.string.athentech_view_editor_btn_exposure);
		mButtonTexts[1] = context
				.getString(R.string.athentech_view_editor_btn_depth);
		mButtonTexts[2] = context
				.getString(R.string.athentech_view_editor_btn_vibrancy);
		mButtonTexts[3] = context
				.getString(R.string.athentech_view_editor_btn_sharpen);
		mButtonTexts[4] = context
				.getString(R.string.athentech_view_editor_btn_tint);
		mButtonTexts[5] = context
				.getString(R.string.athentech_view_editor_btn_skintone);
		mButtonTexts[6] = context
				.getString(R.string.athentech_view_editor_btn_smooth);
		mButtonTexts[7] = context
				.getString(R.string.athentech_view_editor_btn_eyeenhance);
		mButtonTexts[8] = context
				.getString(R.string.athentech_view_editor_btn_eyeenlarge);
		mButtonTexts[9] = context
				.getString(R.string.athentech_view_editor_btn_whitening);

		// Only the first entry is true; positions 1 to 9 are false because new boolean arrays
		// default to false, so those buttons stay disabled until setEnabled turns them on.
		mButtonsEnabled = new boolean[mButtonBgs.length];
		mButtonsEnabled[0] = true;
		mButtonsEnabled[1] = false;

		mIsTabletLayout = ViewHelper.isScreenTabletSize(context);

		// Height is a fixed dip value converted to pixels: 90 on tablet-sized screens and 66
		// otherwise.
		mButtonHeight = mIsTabletLayout ? ViewHelper.dipToPix(mContext, 90)
				: ViewHelper.dipToPix(mContext,
						66);
		// Width follows from the height by a fixed factor and is truncated: 66 px of height gives
		// 66 × 0.946428571428 ≈ 62.46, so 62 px, and 90 px gives 85 px.
		mButtonWidth =(int)( mButtonHeight * 0.946428571428f);

		// Build the unpayed array
		rebuildUnpayedArray(unPayedCorrectionPacks);

		// Check the size of the font
		String lang = Locale.getDefault().getLanguage();
		// A Portuguese default locale switches every button to the smaller text sizes used in
		// getView; the locale is read once here, so a later change does not affect this adapter.
		if (lang.equals("pt")) {
			mUseSmallFont = true;
		}
	}

	/**
	 * Marks position i unpaid when the pack list of any id in the argument contains i. Each id
	 * must be a valid index into E_ViewCorrectionsBar.CORRECTION_PACKS, and a null array throws.
	 * An empty array leaves every position paid. For example, ids {2} with pack entry 2 listing 6
	 * and 7 set only positions 6 and 7.
	 */
	private void rebuildUnpayedArray(int[] unPayedCorrectionPacks) {
		mUnPayed = new boolean[mButtonTexts.length];
		for (int i = 0; i < mButtonTexts.length; i++) {
			boolean isUnPayed = false;
			for (int j : unPayedCorrectionPacks) {
				if (Arrays.contains(E_ViewCorrectionsBar.CORRECTION_PACKS[j], i)) {
					isUnPayed = true;
					// One matching pack is enough, so the remaining ids are not scanned.
					break;
				}
			}
			mUnPayed[i] = isUnPayed;
		}
	}

	public boolean isUnpayed(int position) {
		// Out-of-range positions, including -1 for no selection, count as paid instead of
		// throwing.
		if (position < 0 || position >= mUnPayed.length)
			return false;
		return mUnPayed[position];
	}
	
	/**
	 * True when at least one position is unpaid.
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

		// Redraws the visible buttons so the unpaid backgrounds switch to the normal ones.
		notifyDataSetChanged();
	}

	/**
	 * @return Returns the text of the current selected button
	 */
	public String getCurrentBtnText() {
		// Returns null while nothing is selected.
		if (mButtonSelected < 0)
			return null;
		return mButtonTexts[mButtonSelected];
	}

	public void setEnabled(int positon, boolean isEnabled) {
		// There is no bounds check and no redraw: positions outside 0 to 9 throw, and the new
		// state shows only on the next getView call.
		mButtonsEnabled[positon] = isEnabled;
	}

	/**
	 * Marks the correction button at the position as selected.
	 * 
	 * @param position
	 *            The position of the correction
	 */
	public void setSetlectedCorrection(int position) {
		// Does not notify the list, so visible buttons keep their old backgrounds until the next
		// redraw.
		mButtonSelected = position;
	}

	/**
	 * @return Returns the selected correction
	 */
	public int getSelectedCorrection() {
		return mButtonSelected;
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
		// Buttons carry no data object; callers work with the position, which is also the item id.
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView btn;

		if (convertView == null) {
			// New buttons override onMeasure to force exactly mButtonWidth by mButtonHeight
			// pixels, ignoring the size the parent offers.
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
		btn.setEnabled(mButtonsEnabled[position]);
		btn.setText(mButtonTexts[position]);
		// Reads the flag array directly, so the position must lie in 0 to 9.
		boolean isUnpayed = mUnPayed[position];

		// Each position has four backgrounds: unpaid selected, unpaid, selected and normal.
		// Position 7, selected and unpaid, uses mButtonBgsSelectedUnpayed[7]. Positions 0 to 5 use
		// the same images in the unpaid arrays as in the paid ones.
		if (isUnpayed) {
			btn.setBackgroundResource(mButtonSelected == position ? mButtonBgsSelectedUnpayed[position]
					: mButtonBgsUnpayed[position]);
		} else {
			btn.setBackgroundResource(mButtonSelected == position ? mButtonBgsSelected[position]
					: mButtonBgs[position]);
		}

		btn.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

		// Tablets use 12 sp text (10 with the small font) plus side and bottom padding; phones use
		// 10 or 8 sp and leave the padding as it is.
		if (mIsTabletLayout) {
			if (mUseSmallFont) {
				btn.setPadding(ViewHelper.dipToPix(mContext, 4),
						0, ViewHelper.dipToPix(mContext, 4),
						ViewHelper.dipToPix(mContext, 3));
				btn.setTextSize(10);
			} else {
				btn.setPadding(ViewHelper.dipToPix(mContext, 4),
						0, ViewHelper.dipToPix(mContext, 4),
						ViewHelper.dipToPix(mContext, 1));
				btn.setTextSize(12);
			}
		} else {
			btn.setTextSize(mUseSmallFont ? 8 : 10);
		}

		return btn;
	}
}
