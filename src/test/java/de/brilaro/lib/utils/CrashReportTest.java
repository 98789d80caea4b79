/*
 * Runs the app's crash report path under Robolectric. A worker thread throws, the app records the
 * crash, a second onCreate starts HandleCrashActivity, and its form sends the report over HTTP to
 * a local CrashReportServer that writes each report it receives into a temporary folder. setUp
 * points the app at that server through a system property, installs a default handler that throws
 * ThreadDeath, and mounts external storage. tearDown stops the server, clears the property and
 * restores the handler the platform had.
 */
package de.brilaro.lib.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import de.brilaro.athentech.perfectlyclear.ActivityPerfectlyClear;
import de.brilaro.athentech.perfectlyclear.AppHarness;
import de.brilaro.athentech.perfectlyclear.ApplicationPerfectlyClear;
import de.brilaro.lib.dialog.DialogInfo;
import de.brilaro.lib.licensing.LicensingControl;
import de.brilaro.lib.licensing.LicensingControlDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import servers.CrashReportServer;

/**
 * A crash is written by the app's exception handler; the next start shows the crash handler,
 * which sends the report to the crash report server's replacement, or on Close goes on to the start.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CrashReportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Read when the test instance is built, before setUp replaces it, so tearDown can put back the
     * platform's handler.
     */
    private final Thread.UncaughtExceptionHandler platformHandler = Thread.getDefaultUncaughtExceptionHandler();
    private File reports;
    private CrashReportServer server;
    private ApplicationPerfectlyClear app;

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ApplicationPerfectlyClear.SETTING_CRASHREPORT_URL);
        Thread.setDefaultUncaughtExceptionHandler(platformHandler);
    }

    @Before
    public void setUp() throws Exception {
        reports = tmp.newFolder("reports");
        // The server gets 0 as port and the URL is built from getPort, so no port number is fixed
        // in the tests; reports land in the reports folder.
        server = new CrashReportServer(0, reports);
        System.setProperty(ApplicationPerfectlyClear.SETTING_CRASHREPORT_URL,
                "http://localhost:" + server.getPort() + "/report");
        // A licence URL that is already set is kept; only when none is set does the test point it
        // at port 9 on the loopback address.
        if (System.getProperty(LicensingControl.SETTING_URL_CHECK_SERIAL) == null) {
            // nothing listens there: the licence server can't be had
            System.setProperty(LicensingControl.SETTING_URL_CHECK_SERIAL, "http://127.0.0.1:9/mobile/check_serial.php");
        }
        // the platform's own handler, to which the app forwards a crash, ends the crashed run here
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                throw new ThreadDeath();
            }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With @LazyApplication the application is created on this first access, after the
        // properties and the handler above are set.
        app = (ApplicationPerfectlyClear) RuntimeEnvironment.getApplication();
    }

    @Test
    public void nextStartSendsTheReportOfACrash() throws Exception {
        // setup takes the crash form through creation up to resume, which shows the dialog that
        // sendAndReadReport then taps.
        Robolectric.buildActivity(HandleCrashActivity.class, crashAndStartAgain()).setup();
        String report = sendAndReadReport();
        assertTrue(report.contains("java.lang.IllegalStateException: picture went missing while correcting"));
        // After a successful send the app no longer reports a crash.
        assertFalse(app.hasCrashed());
    }

    /** A release build drops the source file names, so the frames of the crash have none. */
    @Test
    public void theReportOfACrashInCodeWithoutFileNamesIsSent() throws Exception {
        Thread crashing = new Thread() {
            public void run() {
                IllegalStateException e = new IllegalStateException("picture went missing while correcting");
                // One frame with a null file name and line -1; the report must still hold its
                // class name.
                e.setStackTrace(new StackTraceElement[] { new StackTraceElement("a.b", "c", null, -1) });
                throw e;
            }
        };
        crashing.start();
        crashing.join();
        // Calling onCreate again stands for the next start of the app.
        app.onCreate();
        // The started activity isn't checked here; its intent is used directly to build the crash
        // form.
        Robolectric.buildActivity(HandleCrashActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        String report = sendAndReadReport();
        assertTrue(report.contains("classname='a.b'"));
    }

    /** Touches Send on the shown crash form and returns the one report the server then keeps. */
    private String sendAndReadReport() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The Send button is found by its label text among the dialog's views.
        AppHarness.tap(dialog, AppHarness.text(dialog.getWindow().getDecorView(),
                app.getString(de.brilaro.lib_wdy_1.R.string.libwdy1_btn_send)));

        // Up to 300 rounds, each running 100 ms of main-looper work and sleeping 20 ms, until the
        // server has written a file; when no file comes, it gives up after at least six seconds of
        // sleeping.
        for (int i = 0; i < 300 && reports.list().length == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Exactly one file must exist, so a second send or a left-over report fails here.
        assertEquals(1, reports.list().length);
        return new String(Files.readAllBytes(reports.listFiles()[0].toPath()), "UTF-8");
    }

    @Test
    public void aFailedSendLeavesTheFormForARetry() throws Exception {
        Intent crashHandler = crashAndStartAgain();
        // the crash report server can't be reached
        server.stop();
        HandleCrashActivity form = Robolectric.buildActivity(HandleCrashActivity.class, crashHandler).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String send = app.getString(de.brilaro.lib_wdy_1.R.string.libwdy1_btn_send);
        AppHarness.tap(dialog, AppHarness.text(dialog.getWindow().getDecorView(), send));

        // Waits the same way until the latest dialog is an information dialog, the form's notice
        // that sending failed.
        for (int i = 0; i < 300 && !(ShadowDialog.getLatestDialog() instanceof DialogInfo); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        Dialog failed = ShadowDialog.getLatestDialog();
        assertTrue(failed instanceof DialogInfo);
        // Dismisses the notice through the platform's OK label.
        AppHarness.tap(failed, AppHarness.text(failed.getWindow().getDecorView(), app.getString(android.R.string.ok)));

        // The form stays open and its Send button is enabled again, so the user can send once
        // more.
        assertFalse(form.isFinishing());
        assertTrue(AppHarness.text(dialog.getWindow().getDecorView(), send).isEnabled());
    }

    @Test
    public void closeOnTheCrashFormGoesOnToTheLicenceDialog() throws Exception {
        Intent crashHandler = crashAndStartAgain();
        // the launcher activity the user started, with the crash form on top of it
        AppHarness.start();
        HandleCrashActivity form = Robolectric.buildActivity(HandleCrashActivity.class, crashHandler).setup().get();
        AppHarness.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        AppHarness.tap(dialog, AppHarness.text(dialog.getWindow().getDecorView(),
                app.getString(de.brilaro.lib_wdy_1.R.string.libwdy1_btn_close)));

        // Close starts ActivityPerfectlyClear from the form, so the intent is read from the form's
        // shadow rather than the application's.
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(ActivityPerfectlyClear.class.getName(), next.getComponent().getClassName());
        ActivityPerfectlyClear a = Robolectric.buildActivity(ActivityPerfectlyClear.class, next).setup().get();
        AppHarness.idle();
        // After Close the app must be consistent, the licence dialog must be the latest dialog,
        // and no view of the main activity may show the can't-start message.
        assertFalse(app.isApplicationInconsistent());
        assertTrue(ShadowDialog.getLatestDialog() instanceof LicensingControlDialog);
        for (String t : AppHarness.texts(a)) {
            assertFalse(t, t.startsWith("The application can't start"));
        }
    }

    /**
     * A worker thread of the app crashes; the next start starts the crash form, whose intent this
     * returns.
     */
    private Intent crashAndStartAgain() throws Exception {
        Thread crashing = new Thread() {
            public void run() {
                // join returns only after the thread and the handling of its uncaught exception
                // are done, so hasCrashed can be checked right after.
                throw new IllegalStateException("picture went missing while correcting");
            }
        };
        crashing.start();
        crashing.join();
        assertTrue(app.hasCrashed());

        // the next start
        app.onCreate();
        // The crash form must be the next activity the application starts; its intent is returned
        // for the caller to build the form from.
        Intent crashHandler = shadowOf(app).getNextStartedActivity();
        assertEquals(HandleCrashActivity.class.getName(), crashHandler.getComponent().getClassName());
        return crashHandler;
    }
}
