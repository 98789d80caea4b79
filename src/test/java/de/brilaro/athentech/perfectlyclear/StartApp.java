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
 * shows. With -Dbehind.licence=true it begins behind the licence check. Not part of the test
 * suite (surefire's default names leave it out): run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity a = Boolean.getBoolean("behind.licence") ? AppHarness.startBehindLicence() : AppHarness.start();
		File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			AppHarness.screen(a).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder sb = new StringBuilder("\n==== screen: " + png + "\n");
		for (String t : AppHarness.texts(a)) {
			sb.append("==== text: ").append(t).append('\n');
		}
		System.out.println(sb);
	}
}
