/*
 * Checks how PerfectlyClearSettings recognises presets, whose recognition depends on whether
 * automatic strength is on. It also checks that clones are equal with the same hash, and that
 * slider values are mapped onto the stored ranges, rounded and clamped.
 */
package de.brilaro.perfectlyclear;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PerfectlyClearSettingsTest {

    @Test
    public void presetsAreRecognisedAndTheStrengthCountsOnlyWithoutAutomaticStrength() {
        PerfectlyClearSettings s = new PerfectlyClearSettings();
        s.setPresetFixDark();
        assertTrue(s.isPresetFixDark());
        assertFalse(s.isPresetDefault());
        assertFalse(s.isPresetFixTint());

        // the engine writes its automatic strength back; the preset stays recognised
        s.getiStrength()[0] = 42;
        assertTrue(s.isPresetFixDark());
        // a strength the user chose makes it a custom setting
        s.setbASS(false);
        assertFalse(s.isPresetFixDark());

        // A clone equals the original and has the same hash; changing one slider on the copy must
        // change its hash.
        PerfectlyClearSettings copy = s.clone();
        assertEquals(s, copy);
        assertEquals(s.getHash(), copy.getHash());
        copy.setVibrancyValue(0.5f);
        assertNotEquals(s.getHash(), copy.getHash());
    }

    @Test
    public void sliderPartsMapOntoTheRangesRoundedAndClamped() {
        PerfectlyClearSettings s = new PerfectlyClearSettings();
        // A slider value of 0.2 is stored as strength 30 and reads back as 0.2, so the mapping is
        // undone on read.
        s.setStrengthValue(0.2f);
        assertEquals(30, s.getiStrength()[0]);
        s.setVibrancyValue(0.5f);
        assertEquals(25, s.getiVibrancy());
        // 1.3 lies above the slider range and is clamped to F_SHARPEN_MAX; -1 lies below it and
        // gives 0.
        s.setSharpenValue(1.3f);
        assertEquals(PerfectlyClearSettings.F_SHARPEN_MAX, s.getfSharpen(), 0f);
        s.setTintScaleValue(-1f);
        assertEquals(0f, s.getfTintScale(), 0f);
        assertEquals(0.2f, s.getStrengthValue(), 1e-6f);
    }
}
