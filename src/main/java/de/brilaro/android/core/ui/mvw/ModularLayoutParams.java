/*
 * Margin layout parameters that also carry a view type, which ModularRecycleBin reads to choose a
 * scrap list and to decide whether a view is recycled at all.
 */
package de.brilaro.android.core.ui.mvw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class ModularLayoutParams extends ViewGroup.MarginLayoutParams {
    /**
     * View type used by the recycle bin
     */
    int viewType;

    public ModularLayoutParams(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    public ModularLayoutParams(int width, int height) {
        super(width, height);
    }

    public ModularLayoutParams(ViewGroup.LayoutParams source) {
        super(source);
    }

    /**
     * The other constructors leave viewType at 0.
     */
    public ModularLayoutParams(int width, int height, int viewType) {
        super(width, height);
        this.viewType = viewType;
    }
}
