/*
 * A modular view whose layout is an MLListHorz; the padding setter passes the gap between children
 * to it.
 */
package de.brilaro.lib.modview;

import android.content.Context;

import de.brilaro.lib.modview.modlay.MLListHorz;
import de.brilaro.lib.modview.modlay.ModularLayout;

public class MVListHorz extends MVBasic {

	/**
	 * Set from the base constructor through createLayoutStart.
	 */
	private MLListHorz mLayout;

	public MVListHorz(Context context) {
		super(context);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected ModularLayout<ModularLayoutParams> createLayoutStart() {
		// Runs inside the MVBasic constructor; mLayout has no initializer, so this value survives
		// the subclass field setup.
		mLayout = new MLListHorz(this);
		return (ModularLayout<ModularLayoutParams>) (ModularLayout) mLayout;
	}

	@Override
	public void setPaddingBetweenChildreen(int pixels) {
		mLayout.setPadding(pixels);
	}
}
