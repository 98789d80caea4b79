package de.brilaro.lib.widget;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DynamicsTest {

    private static SimpleDynamics dynamics() {
        SimpleDynamics d = new SimpleDynamics(RuntimeEnvironment.getApplication(), 0.6f, 5.0f);
        // Positions are allowed from -1000 to 0.
        d.setMaxPosition(0);
        d.setMinPosition(-1000);
        d.resetMaxMinPosition();
        return d;
    }

    /** Runs the motion frame by frame as the scroll views do; returns the number of frames. */
    private static int run(Dynamics d, long start) {
        int frames = 0;
        long t = start;
        do {
            t += 16;
            frames++;
        } while (d.update(t) && frames < 1000);
        return frames;
    }

    @Test
    public void positionPulledBeyondALimitSnapsBackInside() {
        SimpleDynamics d = dynamics();
        // 120 lies 120 past the upper limit 0, so the distance back to it is -120.
        d.setState(120, 0, 0);
        assertEquals(-120, d.getDistanceToLimit(), 0);
        // The first update starts snapping back.
        d.update(16);
        assertTrue(d.isSnapping());
        assertTrue(run(d, 16) < 1000);
        assertTrue(d.isWithinLimits());
        assertFalse(d.isSnapping());
    }

    @Test
    public void flingWithinLimitsSlowsDownAndStops() {
        SimpleDynamics d = dynamics();
        // Starts at -500 moving at -300, toward the lower limit but short of it.
        d.setState(-500, -300, 0);
        assertTrue(run(d, 0) < 1000);
        assertTrue(d.getPosition() < -500);
        assertTrue(d.isWithinLimits());
    }
}
