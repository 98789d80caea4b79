/*
 * Checks dialogs built by DialogBuilderFactory under Robolectric. The no-yes dialog puts its first
 * listener on the negative button and its second on the neutral button. A click closes the dialog
 * only if the listener calls dismiss, and a button with a null listener does nothing. A content
 * dialog places the given view and a row of buttons under one root, and a progress dialog stays up
 * until its future is set. ShadowAlertDialog.getLatestDialog finds the dialog just shown, and
 * looper work is run after each action so posted steps finish before the asserts.
 */
package de.brilaro.android.core.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.SettableFuture;

@RunWith(RobolectricTestRunner.class)
public class DialogBuilderFactoryTest {

	@Test
	public void noYesDialogButtonsCloseOnlyThroughTheirListeners() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Records clicks in order, so "no yes" proves each button ran its own listener once.
		final StringBuilder clicks = new StringBuilder();
		DialogBuilderFactory.showNoYesDialog(activity, TextRes.from("Title"), TextRes.from("Delete?"),
				new OnClickListener() {
					@Override
					public void onClick(Dialog container) {
						clicks.append("no ");
					}
				}, new OnClickListener() {
					@Override
					public void onClick(Dialog container) {
						clicks.append("yes");
						container.dismiss();
					}
				});
		AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shown.isShowing());

		// The negative button runs the "no" listener, which does not dismiss.
		shown.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue("a listener that does not dismiss keeps the dialog open", shown.isShowing());

		// The neutral button carries the "yes" listener, which dismisses the dialog.
		shown.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("no yes", clicks.toString());
		assertFalse(shown.isShowing());
	}

	@Test
	public void noYesDialogIgnoresClickOnButtonWithoutListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// No listener is given for the negative button.
		DialogBuilderFactory.showNoYesDialog(activity, TextRes.from("Title"), TextRes.from("Delete?"), null,
				new OnClickListener() {
					@Override
					public void onClick(Dialog container) {
						container.dismiss();
					}
				});
		AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();

		// Clicking the button without a listener leaves the dialog open.
		shown.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(shown.isShowing());
	}

	@Test
	public void contentDialogShowsTitleContentAndButtons() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final boolean[] closed = new boolean[1];
		android.widget.TextView content = new android.widget.TextView(activity);
		content.setText("report");
		DialogContent dlg = DialogBuilderFactory.getInstance().newDialogBuilderContent(activity)
				.setTitle("Crash")
				.setContent(content)
				.addButton(TextRes.from("Close"), new android.view.View.OnClickListener() {
					@Override
					public void onClick(android.view.View v) {
						closed[0] = true;
					}
				}).create();
		dlg.show();
		android.app.Dialog shown = ShadowAlertDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		// The content view's parent's parent is the root that holds both the content and the
		// button row; child 1 of that root is the row, and its child 0 is the first added button.
		android.view.ViewGroup root = (android.view.ViewGroup) content.getParent().getParent();
		android.view.ViewGroup buttons = (android.view.ViewGroup) root.getChildAt(1);
		assertEquals("Close", ((android.widget.Button) buttons.getChildAt(0)).getText().toString());
		// The button's own View.OnClickListener runs, and by itself it does not close the dialog.
		buttons.getChildAt(0).performClick();
		assertTrue(closed[0]);
		assertTrue(shown.isShowing());
	}

	@Test
	public void progressDialogShowsItsMessageUntilTheTaskEnds() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SettableFuture<String> task = SettableFuture.create();
		DialogBuilderFactory.showProgressDialog(activity, TextRes.from("Saving"), TextRes.from("Please wait"), task);
		// Showing is posted, so queued work must run before the dialog can be found.
		idleDefaultHandler();
		android.app.Dialog shown = ShadowAlertDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		android.widget.TextView message = (android.widget.TextView) shown.findViewById(android.R.id.message);
		// A null message view makes the compare fail with a message instead of throwing a
		// NullPointerException.
		assertEquals("Please wait", message == null ? null : message.getText().toString());

		// Setting the future ends the task; its callbacks post the dismissal, which
		// idleDefaultHandler then runs.
		task.set("done");
		idleDefaultHandler();
		assertFalse(shown.isShowing());
	}

	/** Runs what the task's callbacks posted to the default handler, then the main looper. */
	private static void idleDefaultHandler() throws InterruptedException {
		// The countDown is queued behind everything posted earlier, so once it fires, work posted
		// before it has run, as long as the handler runs posts in order.
		final CountDownLatch done = new CountDownLatch(1);
		HandlerFactory.getInstance().getDefaultHandler().post(done::countDown);
		// Bounded at five seconds so a stalled handler fails the test instead of hanging it.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// Runs whatever those callbacks in turn posted to the main looper.
		ShadowLooper.idleMainLooper();
	}
}
