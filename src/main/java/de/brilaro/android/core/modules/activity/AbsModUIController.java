/*
 * Base activity module that builds a UIController once the modules are ready and routes activity
 * callbacks to it. onModuleCreate finishes its own setup synchronously. onModuleReady creates the
 * controller, registers createFirstUIS as its first switch, installs its content view full screen
 * and resumes it. Key, menu, pause, resume, crash and post-create callbacks go to the controller
 * while one exists; otherwise they go to the base module. reset destroys the controller and blanks
 * the activity's content.
 */
package de.brilaro.android.core.modules.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.core.log.Log;

/**
 * ui controller specific module
 * 
 */
public abstract class AbsModUIController<Controller extends UIController<?>> extends AbsModule implements IModUIController<Controller> {
	/** the controller shown as ui */
	protected Controller mUIController;
	/** the resumed state of the activity */
	protected boolean mResumed;
	/** whether the activity is finished when the back key is not consumed by the controller */
	protected boolean mFinishActivityWhenLeaving = true;

	public AbsModUIController(String uniqueName, ModuleDependency... dependencies) {
		super(uniqueName, dependencies);
	}

	@Override
	public ModuleLifecycle onModuleCreate(ActivityModuleManager manager) {
		// This module needs no asynchronous setup, so it marks itself complete and returns
		// SYNCHRONOUS.
		manager.setInitComplete(this);

		return ModuleLifecycle.SYNCHRONOUS;
	}

	@Override
	public void reset(ActivityModuleManager manager) {
		super.reset(manager);
		mResumed = false;
		if (this.mUIController != null)
			this.mUIController.destroy();
		this.mUIController = null;
		// An empty View replaces the destroyed controller's content, so none of its views stay
		// attached to the activity.
		getModuleManager().getContext().setContentView(new View(getModuleManager().getContext()));
	}

	@Override
	public void onModuleReady(ActivityModuleManager manager) {
		Log.d(getClass(), "finishStartup");
		this.mUIController = createUIController();
		// The controller obtains its first state through this callback, which delegates to the
		// subclass's createFirstUIS.
		this.mUIController.setGoingForward(new AbsUserInterfaceState.OnSwitchState() {

			@Override
			public AbsUserInterfaceState switchState() throws SwitchingException {
				try {
					return createFirstUIS(mUIController);
				} catch (SwitchingException e) {
					// should never happen
					throw new IllegalStateException(e);
				}
			}
		});
		finishStartup();
		if (this.mUIController == null) {
			throw new IllegalStateException("UIController can't be null! Please check the method createUIController in your Activity!");
		}
		// Sets mResumed so the onActivityResume that follows startup does not resume the
		// controller a second time.
		this.mUIController.activityOnResume();
		this.mResumed = true;
	}

	/**
	 * Call to set the activity contentView and the fullscreen flag, which is applied again after a delay
	 */
	private void finishStartup() {
		getModuleManager().getContext().setContentView(mUIController.getContentView());
		getModuleManager().getContext().getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mUIController.getContentView().requestLayout();
		// The fullscreen flag and layout request are applied again 5000 ms later. mUIController is
		// read when the runnable runs, not when it is posted.
		getModuleManager().postDelayed(new Runnable() {

			@Override
			public void run() {
				getModuleManager().getContext().getWindow()
						.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

				mUIController.getContentView().requestLayout();
			}
		}, ActivityModuleManager.MessageOption.POST_SECURE, 5000L);
	}

	@Override
	public void onActivityResume(ActivityModuleManager manager) {
		// The first resume after onModuleReady is skipped because mResumed is still true; after a
		// pause clears it, each resume reaches the controller.
		if (mUIController != null && !mResumed) {
			mUIController.activityOnResume();
		}
	}

	@Override
	public void onActivityPause(ActivityModuleManager manager) {
		if (mUIController != null) {
			this.mUIController.activityOnPause();
			// Clearing mResumed lets the next onActivityResume resume the controller again.
			this.mResumed = false;
		}
	}

	@Override
	public void onCrash(ActivityModuleManager manager, Thread thread, Throwable e) {
		super.onCrash(manager, thread, e);
		if (this.mUIController != null) {
			this.mUIController.onCrash(thread, e);
		}
	}

	@Override
	public Controller getUIController() {
		return this.mUIController;
	}

	@Override
	public boolean onActivityKeyDown(ActivityModuleManager manager, int keyCode, KeyEvent event) {
		if (mUIController != null) {
			// Camera and volume keys go to the controller first; the base module handles them only
			// when the controller does not consume them.
			if (keyCode == KeyEvent.KEYCODE_CAMERA) {
				return mUIController.dispatchKeyDownTakePhotoClick() || super.onActivityKeyDown(manager, keyCode, event);
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				return mUIController.dispatchKeyDownVolumeUpClick() || super.onActivityKeyDown(manager, keyCode, event);
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				return mUIController.dispatchKeyDownVolumeDownClick() || super.onActivityKeyDown(manager, keyCode, event);
			}

		}
		return super.onActivityKeyDown(manager, keyCode, event);
	}

	@Override
	public boolean onActivityKeyUp(ActivityModuleManager manager, int keyCode, KeyEvent event) {
		if (mUIController != null) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				boolean consumed = mUIController.dispatchBackButtonClick();
				// An unconsumed back press finishes the activity when mFinishActivityWhenLeaving
				// is true, and the event is still passed to the base module.
				if (!consumed && mFinishActivityWhenLeaving) {
					getContext().finish();
				}
				return consumed || super.onActivityKeyUp(manager, keyCode, event);
			} else if (keyCode == KeyEvent.KEYCODE_MENU) {
				return mUIController.dispatchMenuButtonClick() || super.onActivityKeyUp(manager, keyCode, event);
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				return mUIController.dispatchKeyUpVolumeUpClick() || super.onActivityKeyUp(manager, keyCode, event);
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				return mUIController.dispatchKeyUpVolumeDownClick() || super.onActivityKeyUp(manager, keyCode, event);
			} else if (keyCode == KeyEvent.KEYCODE_CAMERA) {
				return mUIController.dispatchKeyUpTakePhotoClick() || super.onActivityKeyUp(manager, keyCode, event);
			}
		}
		return super.onActivityKeyUp(manager, keyCode, event);
	}

	@Override
	public boolean onActivityCreateOptionsMenu(ActivityModuleManager manager, Menu menu) {
		if (mUIController != null) {
			// While a controller exists it alone decides the menu; the base module is not
			// consulted.
			return mUIController.dispatchCreateOptionsMenu(menu);
		}
		return super.onActivityCreateOptionsMenu(manager, menu);
	}

	@Override
	public boolean onActivityOptionsItemSelected(ActivityModuleManager manager, MenuItem item) {
		if (mUIController != null) {
			return mUIController.dispatchOptionsItemSelected(item);
		}
		return super.onActivityOptionsItemSelected(manager, item);
	}

	@Override
	public void onActivityPostCreate(ActivityModuleManager manager, Bundle savedInstanceState) {
		if (mUIController != null) {
			mUIController.dispatchActivityPostCreate(savedInstanceState);
		}
		// The controller receives post-create before the base module's own handling runs.
		super.onActivityPostCreate(manager, savedInstanceState);
	}

	protected abstract AbsUserInterfaceState createFirstUIS(Controller controller) throws SwitchingException;

	protected abstract Controller createUIController();
}
