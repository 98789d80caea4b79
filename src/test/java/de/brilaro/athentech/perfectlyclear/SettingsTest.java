package de.brilaro.athentech.perfectlyclear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import de.brilaro.athentech.perfectlyclear.ui.dialogs.DialogShare;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewSettingsMenu;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewTopBar;
import de.brilaro.athentech.perfectlyclear.ui.views.about.DialogAbout;
import de.brilaro.athentech.perfectlyclear.ui.views.settings.DialogDirectoryChooser;
import de.brilaro.lib.widget.Gallery;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings menu's output size and export folder, kept through StateControl and used
 * by the next save; About and Help.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowTitleSwitcher.class)
public class SettingsTest {

	@Test
	public void chosenSizeAndFolderAreKeptAndUsedByTheNextSave() throws Exception {
		File made = new File(Environment.getExternalStorageDirectory(), "MyExports");
		made.mkdirs();
		ActivityPerfectlyClear a = AppHarness.startBehindLicence();
		ViewTopBar bar = SharePhotos.openEditor(a, SharePhotos.write(1, 1600, 1200));
		ViewSettingsMenu menu = openMenu(a, bar);
		AppHarness.tap(a, scrollTo(a, menu, bar.findViewById(R.id.rbtn_800x600)));
		AppHarness.tap(a, scrollTo(a, menu, bar.findViewById(R.id.btn_change_folder)));
		DialogDirectoryChooser ddc = (DialogDirectoryChooser) ShadowDialog.getLatestDialog();
		Gallery folders = AppHarness.find(ddc.getWindow().getDecorView(), Gallery.class);
		Adapter adapter = folders.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, folders);
			if (AppHarness.find(item, TextView.class).getText().toString().equals("MyExports")) {
				folders.performItemClick(item, i, i);
			}
		}
		AppHarness.text(ddc.getWindow().getDecorView(), "Select").performClick();
		AppHarness.idle();

		// the activity made anew, as after a restart of the screen
		a.finish();
		a = AppHarness.startBehindLicence();
		bar = SharePhotos.openEditor(a, SharePhotos.write(1, 1600, 1200));
		assertTrue(((RadioButton) bar.findViewById(R.id.rbtn_800x600)).isChecked());
		assertEquals(made.getPath(), ((TextView) bar.findViewById(R.id.tv_current_folder)).getText().toString());

		DialogShare dlg = SharePhotos.clickShare(bar);
		dlg.findViewById(R.id.btn_share).performClick();
		SharePhotos.waitForEncode(a);
		assertSavedOnce(made.listFiles(), 800, 600);
	}

	@Test
	public void customSizeTypedInTheCamerasEditorIsUsedByTheNextSave() throws Exception {
		ActivityPerfectlyClear a = AppHarness.startBehindLicence();
		Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xffc89678);
		AppHarness.openPhotoFromCamera(a, photo);
		ViewTopBar bar = AppHarness.find(AppHarness.controller(a), ViewTopBar.class);
		ViewSettingsMenu menu = openMenu(a, bar);
		EditText x = (EditText) bar.findViewById(R.id.et_x);
		EditText y = (EditText) bar.findViewById(R.id.et_y);
		// a touch on a size field picks Custom, whose empty fields show the default size
		AppHarness.tap(a, x);
		assertTrue(((RadioButton) bar.findViewById(R.id.rbtn_custom)).isChecked());
		assertEquals("480", x.getText().toString());
		assertEquals("360", y.getText().toString());
		type(a, x, "1000");
		type(a, y, "750");
		touchHandle(a, menu);
		assertEquals("1000", x.getText().toString());
		assertEquals("750", y.getText().toString());

		DialogShare dlg = SharePhotos.clickShare(bar);
		dlg.findViewById(R.id.btn_share).performClick();
		SharePhotos.waitForEncode(a);
		// saved beside the camera's photo
		assertSavedOnce(Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.contains("_PerfectlyClear_")), 1000, 750);
	}

	@Test
	public void aCustomSizeTooLongForANumberFallsBackToTheDefaultWhenTheMenuCloses() throws Exception {
		ActivityPerfectlyClear a = AppHarness.startBehindLicence();
		ViewTopBar bar = SharePhotos.openEditor(a, SharePhotos.write(1, 640, 480));
		ViewSettingsMenu menu = openMenu(a, bar);
		EditText x = (EditText) bar.findViewById(R.id.et_x);
		AppHarness.tap(a, x);
		type(a, x, "99999999999");
		touchHandle(a, menu);
		assertEquals("480", x.getText().toString());
		assertEquals("360", ((EditText) bar.findViewById(R.id.et_y)).getText().toString());
	}

	@Test
	public void aboutShowsItsDialogAndHelpOpensTheSupportPage() throws Exception {
		ActivityPerfectlyClear a = AppHarness.startBehindLicence();
		ViewTopBar bar = SharePhotos.openEditor(a, SharePhotos.write(1, 640, 480));
		ViewSettingsMenu menu = openMenu(a, bar);

		AppHarness.tap(a, scrollTo(a, menu, bar.findViewById(R.id.btn_help)));
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://www.photo-support.example/android_support.html", help.getDataString());

		AppHarness.tap(a, scrollTo(a, menu, bar.findViewById(R.id.btn_about)));
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof DialogAbout && about.isShowing());
		assertTrue(AppHarness.texts(a).contains("http://www.imaging-vendor.example"));
	}

	/**
	 * One photo was saved, at the size.
	 */
	private static void assertSavedOnce(File[] saved, int width, int height) {
		assertEquals(1, saved.length);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved[0].getPath(), o);
		assertEquals(width, o.outWidth);
		assertEquals(height, o.outHeight);
	}

	/**
	 * Touches the handle of the top bar's settings menu and lets it slide open, the screen drawn
	 * as the display does.
	 */
	private static ViewSettingsMenu openMenu(ActivityPerfectlyClear a, ViewTopBar bar) {
		ViewSettingsMenu menu = AppHarness.find(bar, ViewSettingsMenu.class);
		touchHandle(a, menu);
		assertTrue(menu.isMenuOpen());
		return menu;
	}

	/**
	 * Touches the menu's handle and draws the screen until the menu has slid open or closed.
	 */
	private static void touchHandle(final ActivityPerfectlyClear a, final ViewSettingsMenu menu) {
		final boolean open = menu.isMenuOpen();
		AppHarness.tap(a, AppHarness.find(menu, ImageButton.class));
		AppHarness.waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				AppHarness.screen(a);
				return menu.isMenuOpen() != open && menu.getContentView().isShown() != open;
			}
		});
	}

	/**
	 * Swipes the open menu up with a finger until the item shows whole on the screen.
	 */
	private static View scrollTo(ActivityPerfectlyClear a, ViewSettingsMenu menu, View item) {
		Rect shown = new Rect();
		for (int i = 0; i < 10 && !(item.getGlobalVisibleRect(shown) && shown.height() == item.getHeight()); i++) {
			Rect area = new Rect();
			menu.getContentView().getGlobalVisibleRect(area);
			long down = SystemClock.uptimeMillis();
			AppHarness.touch(a, down, MotionEvent.ACTION_DOWN, area.centerX(), area.bottom - 10);
			for (int step = 1; step <= 4; step++) {
				AppHarness.touch(a, down, MotionEvent.ACTION_MOVE, area.centerX(), area.bottom - 10 - step * (area.height() - 20) / 4);
			}
			AppHarness.touch(a, down, MotionEvent.ACTION_UP, area.centerX(), area.top + 10);
			AppHarness.idle();
		}
		assertTrue(item.getGlobalVisibleRect(shown) && shown.height() == item.getHeight());
		return item;
	}

	/**
	 * Types into the field as a user does with the device's keys: a touch on it, the delete key
	 * for each character it shows, then the digits.
	 */
	private static void type(ActivityPerfectlyClear a, EditText field, String digits) {
		AppHarness.tap(a, field);
		int shown = field.length();
		for (int i = 0; i < shown; i++) {
			key(a, KeyEvent.KEYCODE_DEL);
		}
		for (char c : digits.toCharArray()) {
			key(a, KeyEvent.KEYCODE_0 + c - '0');
		}
	}

	private static void key(ActivityPerfectlyClear a, int code) {
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}
}
