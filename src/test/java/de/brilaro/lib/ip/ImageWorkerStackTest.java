/*
 * Checks how ImageWorkerStackSettings orders, replaces, hashes and copies its items, and that an
 * ImageWorkerStack gives no result for analyzers. Two helpers build items and fix their stack
 * type. Hashes of lists built in different orders show that the hash depends on the final order of
 * the settings.
 */
package de.brilaro.lib.ip;

import static org.junit.Assert.*;

import de.brilaro.doc.IP_FaceBeautifierSettings;
import de.brilaro.perfectlyclear.PerfectlyClearSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageWorkerStackTest {

    private static ImageWorkerStack.StackItemSetting processor(int id, boolean singleton, ImageWorkerSettings s) {
        return new ImageWorkerStack.StackItemSetting(ImageWorkerStack.StackType.IMAGE_PROCESSOR, id, singleton, s);
    }

    /**
     * An analyzer item is never a singleton and always carries face beautifier settings; only its
     * id varies.
     */
    private static ImageWorkerStack.StackItemSetting analyzer(int id) {
        return new ImageWorkerStack.StackItemSetting(ImageWorkerStack.StackType.IMAGE_ANALYZER, id, false, new IP_FaceBeautifierSettings());
    }

    @Test
    public void analyzersGoFirstAndASingletonReplacesItsWorker() {
        PerfectlyClearSettings fixTint = new PerfectlyClearSettings();
        fixTint.setPresetFixTint();

        ImageWorkerStack.ImageWorkerStackSettings added = new ImageWorkerStack.ImageWorkerStackSettings();
        added.add(processor(1, true, new PerfectlyClearSettings()));
        added.add(processor(2, false, new IP_FaceBeautifierSettings()));
        added.add(analyzer(3));
        // Adding id 1 again as a singleton replaces the earlier id 1 item, so getSettings returns
        // this fixTint object itself.
        added.add(processor(1, true, fixTint));
        assertSame(fixTint, added.getSettings(1, PerfectlyClearSettings.class));

        // the hash follows the items in their order
        ImageWorkerStack.ImageWorkerStackSettings expected = new ImageWorkerStack.ImageWorkerStackSettings();
        // Equal hashes show the order left after the adds. The analyzer moves ahead of both
        // processors, and the replacing singleton for id 1 takes the place of the last add, after
        // processor 2, not its first position.
        expected.add(analyzer(3));
        expected.add(processor(2, false, new IP_FaceBeautifierSettings()));
        expected.add(processor(1, true, fixTint));
        assertEquals(expected.getHash(), added.getHash());

        ImageWorkerStack.ImageWorkerStackSettings other = new ImageWorkerStack.ImageWorkerStackSettings();
        other.add(analyzer(3));
        other.add(processor(1, true, fixTint));
        other.add(processor(2, false, new IP_FaceBeautifierSettings()));
        // Swapping processors 1 and 2 alone changes the hash, so the hash is not independent of
        // order.
        assertNotEquals(expected.getHash(), other.getHash());
    }

    @Test
    public void aCopyKeepsItsSettingsAndAWorkerNotRunHasNoResult() {
        PerfectlyClearSettings pc = new PerfectlyClearSettings();
        ImageWorkerStack.ImageWorkerStackSettings original = new ImageWorkerStack.ImageWorkerStackSettings();
        original.add(processor(1, true, pc));
        original.add(analyzer(3));
        ImageWorkerStack.ImageWorkerStackSettings copy = original.copy();
        ImageWorkerStack.ImageWorkerStackSettings unchanged = original.copy();

        // Both copies were taken before pc changed. The original's hash moves while copy's matches
        // unchanged, so copy does not share the pc object.
        pc.setPresetFixTint();
        assertNotEquals(unchanged.getHash(), original.getHash());
        assertEquals(unchanged.getHash(), copy.getHash());

        // the analyzer asked for has not run, and an absent one has no result either
        ImageWorkerStack stack = new ImageWorkerStack("stack", 9, null, null);
        stack.setSettings(copy);
        // Analyzer 3 is in the settings but the stack never ran, so it has no result; id 4 is not
        // in the settings at all.
        assertNull(stack.getFirstResult(3));
        assertNull(stack.getFirstResult(4));
    }
}
