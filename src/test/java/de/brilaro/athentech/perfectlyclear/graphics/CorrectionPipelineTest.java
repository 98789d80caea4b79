/*
 * Runs the PerfectlyClearPro processor and the factory's batch stack on a small dark JPEG, then
 * compares mean luma and pixels. Before each test, a seeded image is written to the cache
 * directory and a file-system persistence connection is opened there. correct builds a fresh
 * processor on that connection for each call, and runStack does the same through the settings
 * builder. Because of this, stored precalcs and stored settings carry from one run to the next
 * within a test. Every result is compared with original, which decodes the JPEG anew.
 */
package de.brilaro.athentech.perfectlyclear.graphics;

import static org.junit.Assert.*;
import static de.brilaro.athentech.perfectlyclear.AppHarness.meanLuma;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.brilaro.doc.IP_FaceBeautifier;
import de.brilaro.doc.IP_FaceBeautifierSettings;
import de.brilaro.lib.benchmark.MeasuredData;
import de.brilaro.lib.graphics.WDYBitmapBuffer;
import de.brilaro.lib.io.nfs.KString;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.PersistenceManager;
import de.brilaro.lib.ip.ImageProcessor;
import de.brilaro.lib.ip.ImageProcessorFileSettingsBuilder;
import de.brilaro.lib.ip.ImageWorkerContext;
import de.brilaro.lib.ip.ImageWorkerStack;
import de.brilaro.perfectlyclear.PerfectlyClearPro;
import de.brilaro.perfectlyclear.PerfectlyClearSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The correction pipeline on a dark JPEG: the Perfectly Clear processor with the engine behind it,
 * and the stack the factory builds for the batch export.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CorrectionPipelineTest {

    private Context mContext;
    private File mJpeg;
    /**
     * Shared by every processor in a test, so what one run stores, such as a precalc or editor
     * settings, can be read by the next run.
     */
    private PersistenceConnection mConnection;

    @Before
    public void writeDarkJpeg() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        Bitmap bmp = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        // The fixed seed gives the same image on every run. Red is 30 + x/3 plus noise below 20,
        // so at most 30 + 39 + 19 = 88. Green reaches at most 25 + 29 + 19 = 73, and blue stays
        // between 20 and 39. Shifts bind tighter than the ors, so each channel lands in its own
        // byte.
        Random r = new Random(7);
        for (int y = 0; y < 90; y++)
            for (int x = 0; x < 120; x++)
                bmp.setPixel(x, y, 0xff000000 | (30 + x / 3 + r.nextInt(20)) << 16 | (25 + y / 3 + r.nextInt(20)) << 8 | (20 + r.nextInt(20)));
        mJpeg = new File(mContext.getCacheDir(), "dark.jpg");
        try (FileOutputStream out = new FileOutputStream(mJpeg)) {
            assertTrue(bmp.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
        Properties config = new Properties();
        config.setProperty("type", "fs");
        // Persistence is kept in files, in a db folder under the cache directory.
        config.setProperty("db", new File(mContext.getCacheDir(), "db").getAbsolutePath());
        mConnection = PersistenceManager.getConnection(mContext, config);
    }

    private Bitmap original() {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Mutable because correct and runStack wrap this bitmap in the buffer and return it as the
        // result after the run. Decoding anew on each call keeps earlier runs from touching the
        // original.
        o.inMutable = true;
        return BitmapFactory.decodeFile(mJpeg.getAbsolutePath(), o);
    }

    private Bitmap correct(PerfectlyClearSettings settings) throws Exception {
        PerfectlyClearPro pc = new PerfectlyClearPro(mJpeg.getAbsolutePath());
        ImageWorkerContext context = ImageWorkerContext.createContext(mContext, new MeasuredData("", false), pc, mConnection, null);
        // onCreate gets the context before settings are set and run is called. Input and output
        // are the same buffer, so the processor works in place.
        pc.onCreate(context);
        Bitmap bmp = original();
        WDYBitmapBuffer buffer = WDYBitmapBuffer.createBitmapBuffer(bmp);
        pc.setSettings(settings);
        assertEquals(PerfectlyClearPro.SUCCESS, pc.run(context, buffer, buffer));
        return bmp;
    }

    private static PerfectlyClearSettings allOff() {
        // Starts from the default preset and switches off all seven stages, so a test can turn on
        // exactly one.
        PerfectlyClearSettings s = new PerfectlyClearSettings();
        s.setPresetDefault();
        s.setbASS(false);
        s.setbExposure(false);
        s.setbContrast(false);
        s.setbVibrancy(false);
        s.setbSharpen(false);
        s.setbTint(false);
        s.setbSkinToneCorr(false);
        return s;
    }

    @Test
    public void exposureBrightensAndNoCorrectionKeepsThePixels() throws Exception {
        double before = meanLuma(original());

        PerfectlyClearSettings exposure = allOff();
        exposure.setbExposure(true);
        exposure.setStrengthValue(0.8f);
        assertTrue(meanLuma(correct(exposure)) > before + 20);

        // a strength left over while exposure is off is not applied
        PerfectlyClearSettings off = allOff();
        off.setStrengthValue(0.8f);
        // sameAs compares every pixel with a fresh decode, so even one changed pixel fails the
        // check.
        assertTrue(correct(off).sameAs(original()));
    }

    @Test
    public void automaticStrengthIsWrittenBackAndTheCachedPrecalcGivesTheSameResult() throws Exception {
        PerfectlyClearSettings auto = new PerfectlyClearSettings();
        auto.setPresetDefault();
        Bitmap first = correct(auto);
        // run writes the strength it chose back into the settings object, which is why that
        // strength can be read after correct.
        assertTrue("a dark image gets an automatic strength", auto.getiStrength()[0] > 0);
        assertTrue(meanLuma(first) > meanLuma(original()));

        // the second processor loads the precalc the first one stored
        PerfectlyClearSettings again = new PerfectlyClearSettings();
        again.setPresetDefault();
        // Equal pixels and an equal strength show that the precalc stored by the first run gives
        // the same automatic result.
        assertTrue(correct(again).sameAs(first));
        assertEquals(auto.getiStrength()[0], again.getiStrength()[0]);
    }

    @Test
    public void batchStackTakesTheEditorsStoredSettingsAndSkipsDisabledStages() throws Exception {
        ImageProcessorFileSettingsBuilder builder = ImageProcessorFactory.createImageProcessorFileSettingsBuilder(mConnection);
        int id = ImageProcessorFactory.getPCProcessorId();

        ImageWorkerStack.ImageWorkerStackSettings stored = ImageProcessorFactory.createDefaultSettings();
        stored.getSettings(PerfectlyClearPro.IMAGEPROCESSOR_PERFECTLYCLEARPRO, PerfectlyClearSettings.class).setPresetFixDark();
        // The fix-dark preset is stored under this JPEG's path before the builder reads settings
        // for that file.
        ImageProcessorFactory.createSettingsPersistence(mConnection).write(new KString(mJpeg.getAbsolutePath()), stored);

        ImageWorkerStack.ImageWorkerStackSettings settings = (ImageWorkerStack.ImageWorkerStackSettings) builder.createSettings(id, mJpeg);
        assertTrue(settings.getSettings(PerfectlyClearPro.IMAGEPROCESSOR_PERFECTLYCLEARPRO, PerfectlyClearSettings.class).isPresetFixDark());
        assertTrue(settings.getSettings(IP_FaceBeautifier.IMAGEPROCESSOR_FACEBEAUTIFIER, IP_FaceBeautifierSettings.class).isPresetDefault());
        // A path with nothing stored gets the default preset.
        ImageWorkerStack.ImageWorkerStackSettings none = (ImageWorkerStack.ImageWorkerStackSettings) builder.createSettings(id, new File(mContext.getCacheDir(), "other.jpg"));
        assertTrue(none.getSettings(PerfectlyClearPro.IMAGEPROCESSOR_PERFECTLYCLEARPRO, PerfectlyClearSettings.class).isPresetDefault());

        // With the stored settings, the stack's result equals the processor run alone. With that
        // stage disabled, the pixels equal the original's, so the remaining stages leave this
        // image unchanged.
        assertTrue(runStack(builder, settings).sameAs(correct(settings.getSettings(PerfectlyClearPro.IMAGEPROCESSOR_PERFECTLYCLEARPRO, PerfectlyClearSettings.class))));
        settings.getStackItem(PerfectlyClearPro.IMAGEPROCESSOR_PERFECTLYCLEARPRO).setEnabled(false);
        assertTrue(runStack(builder, settings).sameAs(original()));
    }

    /** The batch preview copies a decoded buffer and shows both the original and the copy. */
    @Test
    public void aCopiedBufferAndItsOriginalBothGiveTheirBitmapsAgainAndAgain() {
        WDYBitmapBuffer src = WDYBitmapBuffer.createBitmapBuffer(4, 3, WDYBitmapBuffer.CS_PRE_RGBA_8888, false);
        // Twelve pixels make 4 by 3, each four bytes wide, so pixel i starts at byte i * 4.
        for (int i = 0; i < 12; i++)
            src.getPixels().putInt(i * 4, 0xff336699);
        WDYBitmapBuffer copy = src.copy();
        Bitmap first = WDYBitmapBuffer.createAndroidBitmap(src);
        assertTrue(first.sameAs(WDYBitmapBuffer.createAndroidBitmap(copy)));
        // Converting the original a second time, after it was copied and converted once, must
        // still give the same bitmap.
        assertTrue(first.sameAs(WDYBitmapBuffer.createAndroidBitmap(src)));
    }

    private Bitmap runStack(ImageProcessorFileSettingsBuilder builder, ImageWorkerStack.ImageWorkerStackSettings settings) throws Exception {
        // Uses the same order as correct: create, onCreate with its context, set settings, then
        // run in place on a fresh decode.
        ImageProcessor stack = builder.createProcessor(ImageProcessorFactory.getPCProcessorId(), mJpeg);
        ImageWorkerContext context = ImageWorkerContext.createContext(mContext, new MeasuredData("", false), stack, mConnection, null);
        stack.onCreate(context);
        stack.setSettings(settings);
        Bitmap bmp = original();
        WDYBitmapBuffer buffer = WDYBitmapBuffer.createBitmapBuffer(bmp);
        assertEquals(ImageProcessor.SUCCESS, stack.run(context, buffer, buffer));
        return bmp;
    }
}
