/*
 * Tests when face beautifier settings count as the default preset or as enabled, that copy gives
 * an equal object, and that level setters clamp their input.
 */
package de.brilaro.doc;

import static org.junit.Assert.*;

import org.junit.Test;

public class IP_FaceBeautifierSettingsTest {

    @Test
    public void onlyTheLevelsOfSwitchedOnCorrectionsCount() {
        IP_FaceBeautifierSettings s = new IP_FaceBeautifierSettings();
        assertTrue(s.isPresetDefault());
        assertFalse(s.isEnabled());

        // a level moved while its correction is off changes nothing
        s.setSkinSmoothingLevelNormalized(0.9f);
        assertTrue(s.isPresetDefault());
        s.setSkinSmoothing(true);
        assertFalse(s.isPresetDefault());
        assertTrue(s.isEnabled());

        s.setPresetBeautify();
        assertTrue(s.isPresetBeautify());
        IP_FaceBeautifierSettings copy = (IP_FaceBeautifierSettings) s.copy();
        assertEquals(s, copy);
        copy.setTeethWhiteningLevelNormalized(2f);
        // A normalized level of 2 is held at 1, and changing any level moves the copy off the
        // beautify preset while the original keeps it.
        assertEquals(1f, copy.getTeethWhiteningLevelNormalized(), 0f);
        assertFalse(copy.isPresetBeautify());
    }
}
