/*
 * Horizontal scroll list whose inner list lays out children at one fixed size. The size is set
 * directly or taken from an adapter that reports fixed view sizes. createMVList runs inside the
 * superclass constructor, so mList is already assigned when these constructors continue.
 */
package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.widget.Adapter;

import de.brilaro.android.core.ui.model.IAdapterFixedViewSize;
import de.brilaro.android.core.ui.mvw.MVBasic;
import de.brilaro.android.core.ui.mvw.MVListHorzFixedSize;

public class MVW_ScrollListHorzFixedSize extends MVW_ScrollListHorz {

	private MVListHorzFixedSize mList;

	public MVW_ScrollListHorzFixedSize(Context context) {
		super(context);
		mList = (MVListHorzFixedSize) getModview();
	}

	public MVW_ScrollListHorzFixedSize(Context context, int childWidth, int childHeight) {
		super(context);
		// mList was set by createMVList during super(context).
		mList.setChildSize(childWidth, childHeight);
	}

	@Override
	protected MVBasic createMVList(Context context) {
		// Assigned during superclass construction. The field has no initializer, so this value
		// survives the rest of construction.
		mList = new MVListHorzFixedSize(context);
		return mList;
	}

	public void setChildSize(int childWidth, int childHeight) {
		mList.setChildSize(childWidth, childHeight);
	}

	/**
	 * If the adapter provides fixed view sizes, the child size is taken from it
	 * before the adapter is set.
	 */
	@Override
	public void setAdapter(Adapter adapter) {

		if (adapter instanceof IAdapterFixedViewSize) {
			IAdapterFixedViewSize a = (IAdapterFixedViewSize) adapter;
			// The size is applied before the adapter is set, so the list lays out its children
			// with it.
			setChildSize(a.getViewWidth(), a.getViewHeight());
		}

		super.setAdapter(adapter);

	}

}
