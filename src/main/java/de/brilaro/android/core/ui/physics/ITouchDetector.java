package de.brilaro.android.core.ui.physics;

/**
 * Same name as the library interface it extends; this one adds offsetDynamics.
 */
public interface ITouchDetector extends de.brilaro.lib.widget.ITouchDetector {
    /**
     * Moves the position of the dynamics by the given offset.
     */
    public void offsetDynamics(int offset);
}
