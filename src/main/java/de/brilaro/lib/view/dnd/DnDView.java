/*
 * Base for the floating view that follows the finger; subclasses switch among the STATE_
 * constants, either at once or animated, as DnDViewLayer reports drag progress.
 */
package de.brilaro.lib.view.dnd;

import android.content.Context;
import android.view.View;

/**
 * A view used for drags and drops
 */
public abstract class DnDView extends View {

	public static final int STATE_START = 0;
	public static final int STATE_OVER_SOURCE = 1;
	public static final int STATE_OVER_TARGET = 2;
	public static final int STATE_END_SUCCESSFUL = 3;
	public static final int STATE_END_NOT_SUCCESSFUL = 4;

	protected int mState = STATE_START;

	public DnDView(Context context) {
		super(context);
	}

	public abstract void switchState(int newState, boolean directly);

	public abstract boolean isSwitchAnimationRunning();

}
