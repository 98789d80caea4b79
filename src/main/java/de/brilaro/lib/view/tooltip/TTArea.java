/*
 * Tooltip subtype that only holds a private clip rectangle field.
 */
package de.brilaro.lib.view.tooltip;

import android.graphics.Rect;

public class TTArea extends Tooltip
{
    private Rect    mClipRect;

}
