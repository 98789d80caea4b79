package de.brilaro.android.core.ui.dnd;

import android.content.Context;
import android.view.View;

/**
 * By registering a DragSource or DropTarget you can at the DnDView to have a visual effect during drag and drop.
 * You can have three modes:
 * <ul>
 *     <li>additional icon - call switchState(OVER_SOURCE, true)</li>
 *     <li>transform icon - call switchState(OVER_TARGET, true)</li>
 *     <li>handle success - call switchState(END_SUCCESSFUL, true)</li> or {@link de.brilaro.android.core.ui.dnd.DnDView#mState}
 * </ul>
 *
 */
public abstract class DnDView extends View {
    /**
     * These values are separate from the DnDEvent state constants even where the numbers match.
     * For example, 3 means END_SUCCESSFUL here and DROP_SUCCESS there.
     */
    public static final int STATE_START = 0;
    /**
     * mState starts at STATE_START. Nothing in this class changes it, but subclasses can.
     */
    protected int mState = STATE_START;
    public static final int STATE_NONE = -1;
    public static final int STATE_OVER_SOURCE = 1;
    public static final int STATE_OVER_TARGET = 2;
    public static final int STATE_END_SUCCESSFUL = 3;
    public static final int STATE_END_NOT_SUCCESSFUL = 4;


    public DnDView(Context context) {
        super(context);
    }

    /**
     * @param state
     * @param show  If show is false, the state can only visibly blocked
     */
    public abstract void switchState(int state, boolean show);
}
