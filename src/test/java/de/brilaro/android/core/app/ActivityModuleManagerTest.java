/*
 * Exercises ActivityModuleManager and its modules on Robolectric activities. Modules are passed to
 * the constructor and create() starts them. A module whose onModuleCreate answers ASYNCHRONOUS
 * holds back onModuleReady until setInitComplete is called for it. The camera module's request
 * futures are completed through onActivityResult. ModAppMap entries are removed when the activity
 * of the manager they were put with is destroyed.
 */
package de.brilaro.android.core.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import de.brilaro.android.core.modules.activity.AbsModule;
import de.brilaro.android.core.modules.activity.ModActIntentCamera;
import de.brilaro.android.core.modules.activity.ModActLifecycleCallbacks;
import de.brilaro.android.core.modules.application.ModAppMap;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.core.concurrent.ListenableFuture;

@RunWith(RobolectricTestRunner.class)
public class ActivityModuleManagerTest {

	/**
	 * Reports an asynchronous start, so its init counts as complete only after setInitComplete;
	 * ready records the onModuleReady call.
	 */
	static class LateModule extends AbsModule {
		boolean ready;

		LateModule() {
			super("late");
		}

		@Override
		public ModuleLifecycle onModuleCreate(ActivityModuleManager manager) {
			return ModuleLifecycle.ASYNCHRONOUS;
		}

		@Override
		public void onModuleReady(ActivityModuleManager manager) {
			ready = true;
		}
	}

	@Test
	public void modulesBecomeReadyOnlyWhenEveryInitIsComplete() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LateModule late = new LateModule();
		ModActIntentCamera camera = new ModActIntentCamera();
		ActivityModuleManager manager = new ActivityModuleManager(activity, camera, late);
		manager.create();
		// late's init is still pending after create(), so ready stays false; getModule finds
		// modules both by class and by the name given to the AbsModule constructor.
		assertFalse(late.ready);
		assertSame(camera, manager.getModule(ModActIntentCamera.class));
		assertSame(late, manager.getModule("late"));

		// Marking the last pending init complete is what triggers onModuleReady.
		manager.setInitComplete(late);
		assertTrue(late.ready);
	}

	@Test
	public void cameraResultCompletesTheFutureOfItsRequest() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ModActIntentCamera camera = new ModActIntentCamera();
		ActivityModuleManager manager = new ActivityModuleManager(activity, camera);
		manager.create();

		ListenableFuture<File> first = camera.requestCameraImage();
		ShadowActivity.IntentForResult request = Shadows.shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", request.intent.getAction());
		// A request code that differs from the started activity's is not claimed, so
		// onActivityResult returns false.
		assertFalse(camera.onActivityResult(manager, request.requestCode + 1, Activity.RESULT_OK, null));

		// cancelled: the camera wrote nothing, so the unaccepted result is handed on as null
		assertTrue(camera.onActivityResult(manager, request.requestCode, Activity.RESULT_CANCELED, null));
		assertNull(first.get());

		// Each request starts its own activity for result and gets its own future.
		ListenableFuture<File> second = camera.requestCameraImage();
		request = Shadows.shadowOf(activity).getNextStartedActivityForResult();
		// The image is placed where the module is expected to have the camera write: external
		// storage, named after the package plus "_tmp.jpg". With that file present, a RESULT_OK
		// result completes the future with that File.
		File image = new File(android.os.Environment.getExternalStorageDirectory(), activity.getPackageName() + "_tmp.jpg");
		// The storage directory may not exist yet. createNewFile returns false if the file already
		// exists, so the assert also rules out a leftover file.
		image.getParentFile().mkdirs();
		assertTrue(image.createNewFile());
		camera.onActivityResult(manager, request.requestCode, Activity.RESULT_OK, null);
		assertEquals(image, second.get());
	}

	@Test
	public void appMapEntriesGoWhenTheActivityTheyWerePutWithIsDestroyed() throws Exception {
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
		// Each activity gets its own manager with a lifecycle-callbacks module; put ties each
		// entry to a manager through the supplier it is given.
		final ActivityModuleManager firstManager = new ActivityModuleManager(first.get(), new ModActLifecycleCallbacks());
		final ActivityModuleManager secondManager = new ActivityModuleManager(second.get(), new ModActLifecycleCallbacks());
		firstManager.create();
		secondManager.create();
		ModAppMap map = new ModAppMap();
		map.put(() -> firstManager, "first", 1);
		map.put(() -> secondManager, "second", 2);

		// Destroying the first activity removes only the entry put with its manager; "second"
		// stays until its own activity is destroyed.
		first.destroy();
		assertFalse(map.containsKey("first"));
		assertTrue(map.containsKey("second"));
		second.destroy();
		assertFalse(map.containsKey("second"));
	}
}
