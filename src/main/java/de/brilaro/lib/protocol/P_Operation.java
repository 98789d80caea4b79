/*
 * Base class for a recorded operation. It holds an integer type and two icons, active and normal,
 * which stay null until setIcon is called, and leaves the forward run, the backward run and the
 * name to subclasses.
 */
package de.brilaro.lib.protocol;

import android.graphics.Bitmap;

public abstract class P_Operation {

    protected final int mType;
    private Bitmap mIconActive, mIconNormal;

    public P_Operation(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public Bitmap getIconActive() {
        return mIconActive;
    }

    public Bitmap getIconNormal() {
        return mIconNormal;
    }

    public void setIcon(Bitmap iconActive, Bitmap iconNormal) {
        mIconActive = iconActive;
        mIconNormal = iconNormal;
    }

    public abstract void runBackward(boolean modelOnly);

    public abstract void runForward(boolean modelOnly);

    public abstract String getName();

}
