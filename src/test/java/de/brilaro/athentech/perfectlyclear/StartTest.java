/*
 * Checks the app's start against the licence check and the start screen. Without help, the start
 * stops at the licence dialog. One test points the licence check at a local HTTP server whose
 * answer refuses the licence. The others begin behind the licence and check the start screen's
 * pixels, the camera intent and the switch to the albums.
 */
package de.brilaro.athentech.perfectlyclear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.brilaro.athentech.perfectlyclear.ui.UIController;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewAlbumsPhotos;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewStart;
import de.brilaro.lib.licensing.LicensingControl;
import de.brilaro.lib.licensing.LicensingControlDialog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void startStopsAtTheLicenceDialog() {
		ActivityPerfectlyClear a = AppHarness.start();

		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof LicensingControlDialog);
		assertTrue(d.isShowing());
		assertTrue(AppHarness.texts(a).contains("Try again"));
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		assertFalse(content.getChildAt(0) instanceof UIController);
	}

	@Test
	public void aRefusedLicenceShowsTheContactAndCloseAppEndsTheApp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the check
		// URL. A backlog of 0 leaves the queue size to the system.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] answer = "{\"error_code\":5}".getBytes("UTF-8");
				// The length is sent ahead of the body, so it must equal the number of bytes
				// written next.
				ex.sendResponseHeaders(200, answer.length);
				ex.getResponseBody().write(answer);
				ex.close();
			}
		});
		server.start();
		// This property sends the licence check to the local server. The finally block clears it
		// and stops the server, so later tests do not reach a closed port.
		System.setProperty(LicensingControl.SETTING_URL_CHECK_SERIAL, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		try {
			ActivityPerfectlyClear a = AppHarness.start();

			List<String> texts = AppHarness.texts(a);
			assertTrue(texts.contains("Your licence is not valid."));
			assertTrue(texts.contains(a.getWDYApplication().getCustomization().getLicenseContactDetails()));
			ArrayList<View> close = new ArrayList<View>();
			// Searched in the dialog's own window, since the dialog's buttons are not among the
			// activity's content views.
			ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(close, "Close app", View.FIND_VIEWS_WITH_TEXT);
			close.get(0).performClick();
			assertTrue(a.isFinishing());
		} finally {
			System.clearProperty(LicensingControl.SETTING_URL_CHECK_SERIAL);
			server.stop(0);
		}
	}

	@Test
	public void behindTheLicenceTheStartScreenShowsBackgroundLogoAndTwoButtons() {
		ActivityPerfectlyClear a = AppHarness.startBehindLicence();
		View start = find(AppHarness.controller(a), ViewStart.class, false);
		Bitmap screen = AppHarness.screen(a);

		// Reads the background at a point near the top-left corner of the rendered screen.
		assertEquals(0xFF0E2A47, screen.getPixel(2, 2));
		ImageView logo = (ImageView) find(start, ImageView.class, true);
		int[] xy = new int[2];
		logo.getLocationInWindow(xy);
		// The logo's centre is its window position plus half its size. For example, a logo at
		// (100, 40) sized 80 by 60 is read at (140, 70).
		assertEquals(0xFFF2B705, screen.getPixel(xy[0] + logo.getWidth() / 2, xy[1] + logo.getHeight() / 2));
		assertTrue(button(a, "Open photo").isShown());
		assertTrue(button(a, "Open camera").isShown());
	}

	@Test
	public void openCameraSendsTheCameraIntent() {
		ActivityPerfectlyClear a = AppHarness.startBehindLicence();

		button(a, "Open camera").performClick();

		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, sent.getAction());
		// A non-null output extra shows that the camera app is told where to write its photo.
		assertNotNull(sent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
	}

	@Test
	public void openPhotoSwitchesToTheAlbums() {
		ActivityPerfectlyClear a = AppHarness.startBehindLicence();

		button(a, "Open photo").performClick();
		AppHarness.idle();

		UIController c = AppHarness.controller(a);
		assertNotNull(find(c, ViewAlbumsPhotos.class, false));
		assertNull(find(c, ViewStart.class, false));
	}

	private static View button(ActivityPerfectlyClear a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		AppHarness.controller(a).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Exactly one match is required, so a label that is missing or shown twice fails here
		// instead of the test clicking the wrong view.
		assertEquals(1, found.size());
		return found.get(0);
	}

	/**
	 * The first view of the type, or with a drawable only the first image showing one.
	 */
	private static View find(View v, Class<? extends View> type, boolean withDrawable) {
		// The view itself is checked before its children, so the search is depth first and returns
		// the first hit in child order. With withDrawable the view is cast to ImageView, so that
		// flag may only be used with ImageView types.
		if (type.isInstance(v) && (!withDrawable || ((ImageView) v).getDrawable() != null)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View res = find(((ViewGroup) v).getChildAt(i), type, withDrawable);
				if (res != null) {
					return res;
				}
			}
		}
		return null;
	}
}
