package de.brilaro.athentech.perfectlyclear;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the app, writes a PNG of the screen and prints the texts it
 * shows. With -Dbehind.licence=true it begins behind the licence check, and with -Dopen.camera=true
 * it then opens a plain photo from the camera in the editor. Not part of the test
 * suite (surefire's default names leave it out): run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Boolean.getBoolean is true only if the system property reads "true", ignoring case. An
		// absent property starts at the licence check.
		Activity a = Boolean.getBoolean("behind.licence") ? AppHarness.startBehindLicence() : AppHarness.start();
		if (Boolean.getBoolean("open.camera")) {
			Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
			photo.eraseColor(0xff806050);
			AppHarness.openPhotoFromCamera((ActivityPerfectlyClear) a, photo);
		}
		// The png property picks the file, by default target/screen.png under the working folder.
		// The folder must already exist. The path is made absolute so the printed path points to
		// the file.
		File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			AppHarness.screen(a).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder sb = new StringBuilder("\n==== screen: " + png + "\n");
		for (String t : AppHarness.texts(a)) {
			sb.append("==== text: ").append(t).append('\n');
		}
		// Printed in one call, so the lines stay together in the build output.
		System.out.println(sb);
	}
}
