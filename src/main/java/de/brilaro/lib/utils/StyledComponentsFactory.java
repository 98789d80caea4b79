/*
 * Hands out one lazily created shared factory that inflates styled buttons from a layout resource.
 */
package de.brilaro.lib.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;

import de.brilaro.lib.RWrapper;

public class StyledComponentsFactory
{
	private static StyledComponentsFactory	mFac;

	/**
	 * returns always a singleton of this class
	 */
	public static StyledComponentsFactory getFactory()
	{
		if (mFac == null)
			mFac = new StyledComponentsFactory();
		return mFac;
	}

	public Button createWDYButtonDark(Context ctx)
	{
		// Inflated with no parent and attachToRoot false, so the caller must add the button to a
		// view itself.
		return (Button) LayoutInflater.from(ctx).inflate(
				RWrapper.layout.cmp_button_styledark, null, false);
	}

}
