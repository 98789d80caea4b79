/*
 * Holds pixel sizes for a fixed set of dip lengths, computed once per Context so layout code can
 * read final int fields instead of converting repeatedly. Each field takes the number in its name,
 * so I26 holds ViewHelper.dipToPix(ctx, 26f).
 */
package de.brilaro.lib.utils.math;

import android.content.Context;

import de.brilaro.lib.widget.ViewHelper;

public class UglyNumbers {
    // common dip sizes, converted to pixels
    public final int I1;
    public final int I2;
    public final int I3;
    public final int I4;
    public final int I5;
    public final int I6;
    public final int I7;
    public final int I8;
    public final int I9;
    public final int I10;
    public final int I12;
    public final int I16;
    public final int I20;
    public final int I26;
    public final int I30;
    public final int I50;
    public final int I90;
    public final int I200;
    public final int I160;
    public final int I500;

    /**
     * All fields are final and set only here. Values follow the display of the Context given at
     * construction, so another display needs a new instance.
     */
    public UglyNumbers(Context ctx) {
        // intialisieren
        I1 = ViewHelper.dipToPix(ctx, 1f);
        I2 = ViewHelper.dipToPix(ctx, 2f);
        I3 = ViewHelper.dipToPix(ctx, 3f);
        I4 = ViewHelper.dipToPix(ctx, 4f);
        I5 = ViewHelper.dipToPix(ctx, 5f);
        I6 = ViewHelper.dipToPix(ctx, 6f);
        I7 = ViewHelper.dipToPix(ctx, 7f);
        I8 = ViewHelper.dipToPix(ctx, 8f);
        I9 = ViewHelper.dipToPix(ctx, 9f);
        I10 = ViewHelper.dipToPix(ctx, 10f);
        I12 = ViewHelper.dipToPix(ctx, 12f);
        I16 = ViewHelper.dipToPix(ctx, 16f);
        I20 = ViewHelper.dipToPix(ctx, 20f);
        I26 = ViewHelper.dipToPix(ctx, 26f);
        I30 = ViewHelper.dipToPix(ctx, 30f);
        I50 = ViewHelper.dipToPix(ctx, 50f);
        I90 = ViewHelper.dipToPix(ctx, 90f);
        I200 = ViewHelper.dipToPix(ctx, 200f);
        I160 = ViewHelper.dipToPix(ctx, 160f);
        I500 = ViewHelper.dipToPix(ctx, 500f);
    }
}
