package de.brilaro.athentech.perfectlyclear;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import de.brilaro.athentech.perfectlyclear.ui.UIController;
import de.brilaro.athentech.perfectlyclear.ui.views.simpleeditor.Editor;
import de.brilaro.lib.app.WDYApplication;
import de.brilaro.lib.licensing.LicensingControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
 * Starts the app under Robolectric from its manifest as a user does. The application is created on
 * first use (robolectric.properties: lazyApplication), so the device's storage is set up before the
 * app starts.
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
	 * Opens the camera from the start screen and answers as the camera app does, with the photo:
	 * the editor, once it shows the photo with its first correction done.
	 */
	public static Editor openPhotoFromCamera(ActivityPerfectlyClear a, Bitmap photo) throws IOException {
		final UIController c = controller(a);
		text(c, "Open camera").performClick();
		Intent sent = shadowOf(a).getNextStartedActivity();
		Uri out = sent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream f = new FileOutputStream(new File(out.getPath()))) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		shadowOf(a).receiveResult(sent, Activity.RESULT_OK, null);
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				Editor e = find(c, Editor.class);
				return e != null && !e.isCalculationPending() && e.getSplitImagePane().getRightImage().getBitmap() != null;
			}
		});
		return find(c, Editor.class);
	}

	/**
	 * Waits until the editor has no correction pending.
	 */
	public static void waitForCorrection(final Editor e) {
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return !e.isCalculationPending();
			}
		});
	}

	/**
	 * Lets the app work until the condition holds, and fails if it does not.
	 */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Taps the middle of the view as a finger does, and lets the app work.
	 */
	public static void tap(Activity a, View v) {
		int[] c = centre(v);
		tapAt(a, c[0], c[1]);
	}

	/**
	 * Taps the activity's window at the point of the screen, and lets the app work.
	 */
	public static void tapAt(Activity a, int x, int y) {
		tapAt(a.getWindow(), x, y);
	}

	/**
	 * Taps the middle of the view in the dialog's window as a finger does, and lets the app work.
	 */
	public static void tap(Dialog d, View v) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		tapAt(d.getWindow(), xy[0] + v.getWidth() / 2, xy[1] + v.getHeight() / 2);
	}

	private static void tapAt(Window w, int x, int y) {
		long down = SystemClock.uptimeMillis();
		touch(w, down, MotionEvent.ACTION_DOWN, x, y);
		touch(w, down, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	/**
	 * Hands the activity's window one touch event of the gesture that began at downTime.
	 */
	public static void touch(Activity a, long downTime, int action, int x, int y) {
		touch(a.getWindow(), downTime, action, x, y);
	}

	private static void touch(Window w, long downTime, int action, int x, int y) {
		MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		w.getDecorView().dispatchTouchEvent(ev);
		ev.recycle();
	}

	/**
	 * The middle of the view on the screen.
	 */
	public static int[] centre(View v) {
		int[] xy = new int[2];
		v.getLocationOnScreen(xy);
		return new int[] { xy[0] + v.getWidth() / 2, xy[1] + v.getHeight() / 2 };
	}

	/**
	 * The shown text view below root whose text is the given one.
	 */
	public static View text(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v.isShown() && ((TextView) v).getText().toString().equals(text)) {
				return v;
			}
		}
		throw new AssertionError("not shown: " + text);
	}

	/**
	 * The first view of the type in v and below it, depth first; null if there is none.
	 */
	public static <V extends View> V find(View v, Class<V> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				V res = find(((ViewGroup) v).getChildAt(i), type);
				if (res != null) {
					return res;
				}
			}
		}
		return null;
	}

	/**
	 * The mean brightness of the bitmap's pixels, 0 to 255.
	 */
	public static double meanLuma(Bitmap b) {
		double sum = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++) {
				int c = b.getPixel(x, y);
				sum += 0.299 * (c >> 16 & 0xff) + 0.587 * (c >> 8 & 0xff) + 0.114 * (c & 0xff);
			}
		return sum / (b.getWidth() * b.getHeight());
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
