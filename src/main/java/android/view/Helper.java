/*
 * Lets code outside android.view call a View's protected onSetAlpha hook.
 */
package android.view;

import android.content.Context;

public final class Helper extends View {
	public Helper(Context context) {
		super(context);
	}

	public final static void onSetAlpha(View v, int alpha) {
		v.onSetAlpha(alpha);
	}
};
