package de.brilaro.athentech.perfectlyclear;

import android.view.View;
import android.widget.ViewSwitcher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewAnimator;

/**
 * Robolectric's ViewAnimator keeps the shown child apart from the field ViewSwitcher's getNextView
 * reads, so the top bar's title switcher would add a view it still holds. This gives the next view
 * from the shown child, as the platform does.
 */
@Implements(ViewSwitcher.class)
public class ShadowTitleSwitcher extends ShadowViewAnimator {
	@RealObject
	private ViewSwitcher mSwitcher;

	@Implementation
	protected View getNextView() {
		// The switcher holds two children, and the next one is the child not shown: 1 when 0 is
		// shown, else 0.
		return mSwitcher.getChildAt(getDisplayedChild() == 0 ? 1 : 0);
	}
}
