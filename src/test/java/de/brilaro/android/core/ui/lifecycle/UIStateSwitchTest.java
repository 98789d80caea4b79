/*
 * Drives UIController state switches through a module on a Robolectric activity. Once
 * ActivityModuleManager.create() runs, ModScreens builds the controller and a Home as its first
 * state. Each Screen adds one view and counts onAppear and release calls, so tests can see when a
 * switch has ended. A forward switch shows the new state's view at once but keeps the old view
 * until the animation ends, which the tests reach by idling the looper for two seconds; back then
 * builds a fresh Home through setGoingBackward. Further tests keep a view across a switch, hold a
 * switch in releasePriorStateChange, and switch a LayoutFrame twice to the same view.
 */
package de.brilaro.android.core.ui.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.modules.activity.AbsModUIController;
import de.brilaro.android.core.ui.layouts.LayoutFrame;

@RunWith(RobolectricTestRunner.class)
public class UIStateSwitchTest {

	/** A screen with one view of its own; back goes to a new Home. */
	static class Screen extends AbsUserInterfaceState<UIController<Activity>> {
		final View view;
		/**
		 * Keeps the runnable handed to releasePriorStateChange so a test can run the switch later.
		 * deferRelease is that method's answer; with true, the current state stays until the
		 * runnable runs.
		 */
		Runnable deferredSwitch;
		boolean deferRelease;
		/**
		 * Count onAppear and release calls, so a test sees each exactly once per switch.
		 */
		int appeared;
		int released;

		/**
		 * Views passed as keep are handed to the base class, which leaves them in the content view
		 * across the switch into this state.
		 */
		Screen(UIController<Activity> controller, String action, View... keep) throws SwitchingException {
			super(controller, action, keep);
			view = new View(mContext);
			addView(view);
		}

		@Override
		public String getName() {
			return getClass().getSimpleName();
		}

		@Override
		protected boolean releasePriorStateChange(Runnable switchState) {
			deferredSwitch = switchState;
			return deferRelease;
		}

		@Override
		protected void release() {
			released++;
		}

		@Override
		protected void onAppear() {
			appeared++;
		}

		@Override
		public boolean dispatchBackButtonClick() {
			// The controller gets a factory rather than a state, so the new Home is built only
			// when the switch runs; returning true claims the back key.
			setGoingBackward(new OnSwitchState() {
				@Override
				public AbsUserInterfaceState switchState() throws SwitchingException {
					return new Home(mController, "back");
				}
			});
			return true;
		}

		/**
		 * Views given here become Detail's kept views, so they stay shown after the switch.
		 */
		void forward(final View... keep) {
			setGoingForward(new OnSwitchState() {
				@Override
				public AbsUserInterfaceState switchState() throws SwitchingException {
					return new Detail(mController, "open", keep);
				}
			});
		}

		@Override
		public void onLayout(boolean changed, int left, int top, int right, int bottom) {
			view.layout(left, top, right, bottom);
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		}
	}

	static class Home extends Screen {
		Home(UIController<Activity> controller, String action) throws SwitchingException {
			super(controller, action);
		}
	}

	static class Detail extends Screen {
		Detail(UIController<Activity> controller, String action, View... keep) throws SwitchingException {
			super(controller, action, keep);
		}
	}

	static class ModScreens extends AbsModUIController<UIController<Activity>> {
		ModScreens() {
			super("screens");
		}

		@Override
		protected AbsUserInterfaceState createFirstUIS(UIController<Activity> controller) throws SwitchingException {
			return new Home(controller, "started");
		}

		@Override
		protected UIController<Activity> createUIController() {
			return new UIController<Activity>(getModuleManager().getContext());
		}
	}

	private ModScreens start() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ModScreens screens = new ModScreens();
		new ActivityModuleManager(activity, screens).create();
		// Runs what create() posted to the main looper, so the first state is shown before the
		// tests look.
		ShadowLooper.idleMainLooper();
		return screens;
	}

	private static boolean shows(UIController<?> controller, View v) {
		// A view counts as shown only when its direct parent is the controller's content view.
		return v.getParent() == controller.getContentView();
	}

	@Test
	public void firstStateShowsAndBackAfterAnAnimatedSwitchReturnsToIt() {
		ModScreens screens = start();
		ActivityModuleManager manager = screens.getModuleManager();
		UIController<Activity> controller = screens.getUIController();
		Home home = (Home) controller.getCurrentUIS();
		assertTrue(shows(controller, home.view));
		assertEquals(1, home.appeared);

		// The detail view is added at once, while home's view stays until the animation ends.
		home.forward();
		Detail detail = (Detail) controller.getCurrentUIS();
		assertTrue(shows(controller, detail.view));
		// while the views slide, the switch runs: a new state is refused, keys are swallowed
		assertTrue(controller.isSwitching());
		// Back is claimed during the switch yet changes nothing: detail stays current.
		assertTrue(controller.dispatchBackButtonClick());
		assertSame(detail, controller.getCurrentUIS());
		// Two seconds of looper time let the animation finish, after which home's view is gone and
		// home has been released once.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(controller.isSwitching());
		assertFalse(shows(controller, home.view));
		assertEquals(1, home.released);
		assertEquals(1, detail.appeared);

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// The key-up reaches detail's dispatchBackButtonClick through the module, which switches
		// to a fresh Home.
		assertTrue(screens.onActivityKeyUp(manager, KeyEvent.KEYCODE_BACK, back));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Home again = (Home) controller.getCurrentUIS();
		assertTrue(shows(controller, again.view));
		assertFalse(shows(controller, detail.view));
		assertEquals(1, again.appeared);
		// After going back, the history holds no earlier state.
		assertNull(((UIViewGroup<?>) controller.getContentView()).getLastStateFromHistory());
	}

	@Test
	public void aKeptViewStaysAndADeferredReleaseHoldsTheSwitch() {
		ModScreens screens = start();
		UIController<Activity> controller = screens.getUIController();
		Home home = (Home) controller.getCurrentUIS();
		// Home holds the switch in releasePriorStateChange. Animation is off, so a single idle
		// completes the switch once it runs.
		home.deferRelease = true;
		controller.disableAnimForNextStateSwitch();

		home.forward(home.view);
		// The switch waits until the saved runnable runs.
		assertSame(home, controller.getCurrentUIS());
		home.deferredSwitch.run();
		ShadowLooper.idleMainLooper();
		Detail detail = (Detail) controller.getCurrentUIS();
		// home.view was passed as a kept view, so it stays next to detail's view, and the history
		// records Home's class.
		assertTrue(shows(controller, home.view));
		assertTrue(shows(controller, detail.view));
		assertEquals(1, detail.appeared);
		assertEquals(Home.class, ((UIViewGroup<?>) controller.getContentView()).getLastStateFromHistory());
	}

	@Test
	public void aFrameSwitchedAgainToTheViewItIsSwitchingToShowsIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LayoutFrame frame = new LayoutFrame(activity);
		activity.setContentView(frame);
		View first = new View(activity);
		View next = new View(activity);
		frame.addView(first);
		ShadowLooper.idleMainLooper();

		// The first call starts an animated switch, so first is still the content view.
		frame.switchView(next);
		assertSame("the animated switch is still running", first, frame.getContentView());
		// A second request for the same target while that switch runs must not be lost: after two
		// seconds next is shown and first is detached.
		frame.switchView(next);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertSame(next, frame.getContentView());
		assertNull(first.getParent());
	}
}
