/*
 * A modular view whose layout is an MLListVert; the padding setter passes the gap between children
 * to it.
 */
package de.brilaro.lib.modview;

import android.content.Context;

import de.brilaro.lib.modview.modlay.MLListVert;
import de.brilaro.lib.modview.modlay.ModularLayout;

public class MVListVert extends MVBasic {

	/**
	 * Set from the base constructor through createLayoutStart.
	 */
	private MLListVert mLayout;

	public MVListVert(Context context) {
		super(context);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected ModularLayout<ModularLayoutParams> createLayoutStart() {
		// Runs inside the MVBasic constructor; mLayout has no initializer, so this value survives
		// the subclass field setup.
		mLayout = new MLListVert(this);
		return (ModularLayout<ModularLayoutParams>) (ModularLayout) mLayout;
	}

	@Override
	public void setPaddingBetweenChildreen(int pixels) {
		mLayout.setPadding(pixels);
	}
}
