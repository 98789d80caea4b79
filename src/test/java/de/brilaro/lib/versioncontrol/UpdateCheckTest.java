/*
 * Tests the update check the app runs at start-up. Each case starts a local UpdateServer on a free
 * port that serves a JSON build description, and for the newer build also a package file. It
 * points the update-URL system property at that server and launches the main activity under
 * Robolectric. waitFor then runs the main looper until the expected outcome appears: either an
 * update question whose Yes leads to an install intent for the served bytes, or a finished start
 * with the licence dialog. tearDown stops the server and clears the property after each case.
 */
package de.brilaro.lib.versioncontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import de.brilaro.athentech.perfectlyclear.ActivityPerfectlyClear;
import de.brilaro.athentech.perfectlyclear.ApplicationPerfectlyClear;
import de.brilaro.lib.licensing.LicensingControl;
import de.brilaro.lib.licensing.LicensingControlDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import servers.UpdateServer;

/**
 * The update check at the start, against the update server's replacement describing a newer or an
 * older build than the app's.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpdateCheckTest {
    /**
     * Holds the package file the server hands out; JUnit deletes it after each case.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Assigned by start and stopped in tearDown, so each case has its own server on its own port.
     */
    private UpdateServer server;

    @After
    public void tearDown() {
        server.stop();
        // System properties live for the whole JVM, so without this a later case would read the
        // URL of a port that is already closed.
        System.clearProperty(ApplicationPerfectlyClear.SETTING_UPDATE_URL);
    }

    @Test
    public void newerBuildIsOfferedAndYesHandsItsPackageToTheInstaller() throws Exception {
        // The bytes are only compared, never installed, so any content works as long as the last
        // assertion can match it exactly.
        byte[] apk = "PK new build".getBytes("UTF-8");
        // A date in 2099 is later than the app's own build, so the check should find a newer build
        // and ask.
        final ActivityPerfectlyClear a = start("2099.01.01 00:00:00", apk);
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // The start must still be pending here, which shows that the question holds up the start
        // until it is answered.
        assertFalse("the start waits for the answer", a.getWDYApplication().isStartupComplete());

        // The package is fetched off the main thread, so the second wait keeps idling the looper
        // until an activity start has been recorded.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Reading the file at the intent's path and comparing it byte for byte shows the download
        // stored exactly what the server sent.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void olderBuildLetsTheStartGoOnToTheLicenceCheck() throws Exception {
        // A date in 2000 is older than the app's build, so no update question should appear and
        // the start should run through to the licence check.
        final ActivityPerfectlyClear a = start("2000.01.01 00:00:00", null);
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return a.getWDYApplication().isStartupComplete();
            }
        });
        // No AlertDialog was recorded, so no update question was raised.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof LicensingControlDialog);
        assertTrue(shown.isShowing());
    }

    /**
     * Starts the app as a user does, with the update server's replacement describing the newest
     * build of the app with the given date.
     */
    private ActivityPerfectlyClear start(String date, byte[] apk) throws Exception {
        int port;
        // Port 0 lets the operating system pick a free port; the socket is closed at once so that
        // UpdateServer can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File apkFile = null;
        if (apk != null) {
            apkFile = tmp.newFile("pc.apk");
            Files.write(apkFile.toPath(), apk);
        }
        // The date is written in the pattern that java_dateformat names, so for example
        // "2099.01.01 00:00:00" fits "yyyy.MM.dd HH:mm:ss". The url points back at this same
        // server.
        String description = "{\"package\":\"de.brilaro.athentech.perfectlyclear\",\"url\":\"http://localhost:" + port
                + "/pc.apk\",\"date\":\"" + date + "\",\"java_dateformat\":\"yyyy.MM.dd HH:mm:ss\",\"error_code\":0,\"error_text\":\"\"}";
        server = new UpdateServer(port, description, apkFile);
        // This must be set before the activity is built, because the check runs during setup.
        System.setProperty(ApplicationPerfectlyClear.SETTING_UPDATE_URL, "http://localhost:" + port + "/update");
        // A value already passed in with -D is kept, so a run can use a real licence server.
        if (System.getProperty(LicensingControl.SETTING_URL_CHECK_SERIAL) == null) {
            // nothing listens there: the licence server can't be had
            System.setProperty(LicensingControl.SETTING_URL_CHECK_SERIAL, "http://127.0.0.1:9/mobile/check_serial.php");
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup() drives the activity through create, start and resume, which triggers the update
        // check.
        return Robolectric.buildActivity(ActivityPerfectlyClear.class).setup().get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds. Each round advances the main looper by 100 ms of simulated time and
        // sleeps 20 ms of real time, so background threads such as the download get a chance to
        // run. The loop stops as soon as the condition holds.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a timeout fails with this message
        // rather than passing silently.
        assertTrue("the app did not get there in time", condition.getAsBoolean());
    }
}
