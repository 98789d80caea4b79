package de.brilaro.athentech.perfectlyclear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.athentech.perfectlyclear.ui.UIController;
import de.brilaro.lib.app.WDYApplication;
import de.brilaro.lib.licensing.LicensingControl;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the app under Robolectric from its manifest as a user does, for the tests of the program's
 * jobs. The application is created on first use (robolectric.properties: lazyApplication), so the
 * device's storage is set up before the app starts.
 */
public final class AppHarness {

	/**
	 * Nothing listens on this port of this machine: the licence server can't be had.
	 */
	static final String LICENCE_SERVER = "http://127.0.0.1:9/mobile/check_serial.php";

	private AppHarness() {
	}

	/**
	 * Starts the application and its launcher activity and waits until the licence check has
	 * answered. The licence check stays on, so the app stops at the licence dialog.
	 */
	public static ActivityPerfectlyClear start() {
		if (System.getProperty(LicensingControl.SETTING_URL_CHECK_SERIAL) == null) {
			System.setProperty(LicensingControl.SETTING_URL_CHECK_SERIAL, LICENCE_SERVER);
		}
		// the device: its storage card is mounted and has 1 GiB free
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats("/", 262144, 262144, 262144);
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric keeps the storage in one temporary folder: it has 1 GiB free as well
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory().getParentFile(), 1 << 20, 1 << 18, 1 << 18);
		// Robolectric's native graphics look up their buffer classes once, on first use; done here on
		// the main thread, as a worker thread of the app doing it first aborts the VM
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher;
		try {
			launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		final ActivityPerfectlyClear a = (ActivityPerfectlyClear) Robolectric.buildActivity(launcher, launch).setup().get();
		// the failed licence check lets the asynchronous startup run, whose end is held back
		idleUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return a.getWDYApplication().isStartupComplete();
			}
		});
		idle();
		return a;
	}

	/**
	 * Starts the app as {@link #start()} does, then hands the activity a completed start-up
	 * itself (the product never does), so the UI is built and the start screen shows.
	 */
	public static ActivityPerfectlyClear startBehindLicence() {
		ActivityPerfectlyClear a = start();
		a.onApplicationStartupProgress(new WDYApplication.StartupInfo() {
			{
				startupComplete = true;
			}
		});
		idle();
		return a;
	}

	/**
	 * The UIController that is the activity's content.
	 */
	public static UIController controller(ActivityPerfectlyClear a) {
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		return (UIController) content.getChildAt(0);
	}

	/**
	 * Runs the main looper, its delayed work included, and lets the background threads work,
	 * until the looper has stayed empty for a while.
	 */
	public static void idle() {
		int quiet = 0;
		for (int i = 0; i < 200 && quiet < 5; i++) {
			step();
			quiet = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero() ? quiet + 1 : 0;
		}
	}

	private static void idleUntil(BooleanSupplier condition) {
		for (int i = 0; i < 400; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			step();
		}
		throw new AssertionError("the app did not get there in time");
	}

	private static void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The screen: the activity's window with the dialogs it shows drawn centred on top.
	 */
	public static Bitmap screen(Activity a) {
		View decor = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		decor.draw(canvas);
		for (Dialog d : shownDialogs()) {
			View dv = d.getWindow().getDecorView();
			canvas.save();
			canvas.translate((bmp.getWidth() - dv.getWidth()) / 2f, (bmp.getHeight() - dv.getHeight()) / 2f);
			dv.draw(canvas);
			canvas.restore();
		}
		return bmp;
	}

	/**
	 * The texts shown on the screen, those of the dialogs last.
	 */
	public static List<String> texts(Activity a) {
		List<String> res = new ArrayList<String>();
		collectTexts(a.getWindow().getDecorView(), res);
		for (Dialog d : shownDialogs()) {
			collectTexts(d.getWindow().getDecorView(), res);
		}
		return res;
	}

	private static List<Dialog> shownDialogs() {
		List<Dialog> res = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				res.add(d);
			}
		}
		return res;
	}

	private static void collectTexts(View v, List<String> res) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			res.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collectTexts(g.getChildAt(i), res);
			}
		}
	}
}
