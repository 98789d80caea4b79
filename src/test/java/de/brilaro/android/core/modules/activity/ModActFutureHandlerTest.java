/*
 * Drives ModActFutureHandler inside a Robolectric activity. Each test attaches a new handler
 * through an ActivityModuleManager, hands it an unfinished SettableFuture and fails that future
 * later, idling the main looper after each step before checking dialogs. One test checks that a
 * failure with no callback replaces the wait dialog by an error dialog, the other that a callback
 * handling the failure prevents it.
 */
package de.brilaro.android.core.modules.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.ui.Futures;
import de.brilaro.core.concurrent.SettableFuture;

@RunWith(RobolectricTestRunner.class)
public class ModActFutureHandlerTest {

	/**
	 * Builds a fully set-up activity and attaches a new handler to it through
	 * ActivityModuleManager.create, so each test starts from fresh state.
	 */
	private ModActFutureHandler start() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ModActFutureHandler handler = new ModActFutureHandler("futures", false);
		new ActivityModuleManager(activity, handler).create();
		return handler;
	}

	@Test
	public void waitDialogShowsWhileTheTaskRunsAndAFailureEndsInAnErrorDialog() {
		ModActFutureHandler handler = start();
		SettableFuture<String> task = SettableFuture.create();
		handler.handleFuture(task, new Futures.ViewOptions("loading", false));
		// Main-thread work only runs when the looper is idled, so every step is followed by
		// idleMainLooper before a dialog is checked.
		ShadowLooper.idleMainLooper();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());

		task.setException(new IllegalStateException("disk full"));
		ShadowLooper.idleMainLooper();
		assertFalse(wait.isShowing());
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
	}

	@Test
	public void aFailureTheCallbackHandlesShowsNoErrorDialog() {
		ModActFutureHandler handler = start();
		SettableFuture<String> task = SettableFuture.create();
		final StringBuilder seen = new StringBuilder();
		handler.handleFuture(task, new Futures.ViewOptions()).setTaskCallback(new Futures.TaskCallback<String>() {
			@Override
			public void onSuccess(String value) {
				seen.append(value);
			}

			@Override
			public boolean handleFailure(Throwable cause) {
				seen.append("failed: ").append(cause.getMessage());
				// Returning true reports the failure as handled; the test expects no error dialog
				// afterwards.
				return true;
			}
		});
		ShadowLooper.idleMainLooper();
		Dialog wait = ShadowDialog.getLatestDialog();

		task.setException(new IllegalStateException("disk full"));
		ShadowLooper.idleMainLooper();
		assertEquals("failed: disk full", seen.toString());
		assertFalse(wait.isShowing());
		// The latest dialog is still the wait dialog, so no dialog was created after it.
		assertEquals(wait, ShadowDialog.getLatestDialog());
	}
}
