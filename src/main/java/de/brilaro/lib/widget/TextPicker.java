/*
 * Shows a read-only text field that, when tapped, opens a dialog holding an MVW_Wheelspinner
 * filled from the set Adapter, and writes the chosen item's text back into the field. The chosen
 * index lives in m_currentSelection and the open dialog in m_popup. performClick builds the
 * dialog, and the spinner's two click callbacks dismiss it, update the text and forward the event
 * to the listener given via setOnItemSelectedListener. setAdapter should come before a selection
 * is set or the dialog opened, since both read the adapter's items.
 */
package de.brilaro.lib.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;

import de.brilaro.lib.modview.widgets.MVW_Wheelspinner;
import de.brilaro.lib.modview.widgets.MVW_Wheelspinner.OnItemClickedListener;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.widget.helper.ComponentTooltipInfo;
import de.brilaro.lib.widget.interfaces.TooltipInfo;

public class TextPicker extends EditText implements TooltipInfo,
		OnShowListener, OnDismissListener, OnItemClickedListener {

	/**
	 * Index of the chosen adapter item; -1 until one is set or clicked.
	 */
	private int m_currentSelection = -1;
	private OnItemClickedListener m_onItemSelectedListener;
	private Adapter _adapter;
	/**
	 * Dialog currently open, or null; every dismiss in this class is followed by clearing it.
	 */
	private AlertDialog m_popup;

	public TextPicker(Context context) {
		super(context);
		init();
	}

	public TextPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Stores the index and, once an adapter is present, shows that item's toString() as the field
	 * text; with no adapter only the index is kept.
	 */
	public void setCurrentSelection(int selection) {
		m_currentSelection = selection;
		if (_adapter != null)
			setText(_adapter.getItem(m_currentSelection).toString());
	}

	private void init() {
		// Not focusable, so the field takes no keyboard input and a tap reaches performClick
		// instead.
		setFocusable(false);
		setText("");

		setTextSize(14f);

		// borrow the default spinner background
		Spinner dummy = new Spinner(getContext());
		setBackgroundDrawable(dummy.getBackground());
	}

	public void setOnItemSelectedListener(OnItemClickedListener listener) {
		m_onItemSelectedListener = listener;
	}

	@Override
	public boolean performClick() {
		// super returns true when an attached OnClickListener ran; only without one does the tap
		// open the picker.
		boolean handled = super.performClick();
		if (!handled) {

			handled = true;

			Context ctx = getContext();

			AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);

			// Only one dialog is kept: a still-open one is dismissed before a new one replaces it.
			if (m_popup != null) {
				Log.w(this.getClass(),
						"the user was to fast when tapping so should open if already open, but now dismissing");
				m_popup.dismiss();
				m_popup = null;
			}

			m_popup = dlg.create();
			MVW_Wheelspinner spinner = new MVW_Wheelspinner(ctx);
			spinner.setGravity(Gravity.FILL_HORIZONTAL);
			spinner.setDrawingCacheEnabled(false);			
			if (_adapter != null)
				spinner.setAdapter(_adapter);
			spinner.selectChildBy(_adapter, m_currentSelection);

			spinner.setOnItemClickedListener(this);

			// onPopup lets a subclass wrap the spinner in its own view, which is placed in the
			// dialog with no spacing.
			m_popup.setView(onPopup(spinner), 0, 0, 0, 0);

			m_popup.setOnShowListener(this);
			m_popup.setOnDismissListener(this);
			m_popup.show();

		}
		return handled;
	}

	protected View onPopup(MVW_Wheelspinner spinner) {
		return spinner;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (m_popup != null) {
			if (m_popup.isShowing()) {
				m_popup.dismiss();
				m_popup = null;
			}
		}
	}

	public OnItemClickedListener getOnItemSelectedListener() {
		return m_onItemSelectedListener;
	}

	public Adapter getAdapter() {
		return _adapter;
	}

	public void setAdapter(Adapter adapter) {
		_adapter = adapter;
	}

	public int getSelectedItemPosition() {
		return m_currentSelection;
	}

	@Override
	public void setSelection(int index) {
		setCurrentSelection(index);
	}

	@Override
	public void onShow(DialogInterface dialog) {

	}

	protected void onClose() {

	}

	@Override
	public void onDismiss(DialogInterface dialog) {

	}

	private ComponentTooltipInfo _tooltipInfo = new ComponentTooltipInfo(-1);

	@Override
	public ComponentTooltipInfo getTooltipInfo() {
		return _tooltipInfo;
	}

	@Override
	public void setTooltipInfo(ComponentTooltipInfo holder) {
		_tooltipInfo = holder;
	}

	@Override
	public void onItemClicked(Adapter adapter, int clickedIndex) {
		// Closes the dialog, records the index and shows that item before telling the outside
		// listener; clicking index 2 leaves m_currentSelection at 2 and the field showing item 2's
		// text.
		m_popup.dismiss();
		m_popup = null;
		m_currentSelection = clickedIndex;
		setText(_adapter.getItem(clickedIndex).toString());
		if (m_onItemSelectedListener != null)
			m_onItemSelectedListener.onItemClicked(adapter, clickedIndex);
	}

	@Override
	public void onSelectedItemClicked(Adapter adapter, int clickedIndex) {
		// Closes the dialog and empties the field while leaving m_currentSelection unchanged, then
		// forwards the event.
		m_popup.dismiss();
		m_popup = null;
		setText("");
		if (m_onItemSelectedListener != null)
			m_onItemSelectedListener.onSelectedItemClicked(adapter,
					clickedIndex);
	}
}
