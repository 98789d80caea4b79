package de.brilaro.lib.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Class which is responsible for taking screenshots when called
 */
public class Screenshot
{

	/**
	 * tries to make a screenshot of a viewable control to a specific file
	 * 
	 * @param s
	 *            the target path of the screenshot
	 */
	public static void SaveScreen(View v, String s)
	{
		Bitmap bitmap;

		// The bitmap matches the view's current size; a view that has not been laid out yet
		// reports 0, which createBitmap rejects before the try block is reached.
		bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
				Bitmap.Config.RGB_565);

		File imageFile = new File(s);

		FileOutputStream fout;
		try
		{
			Canvas c = new Canvas(bitmap);
			v.draw(c);

			imageFile.createNewFile();
			fout = new FileOutputStream(imageFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
			fout.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Recycled in every case, including after a failed write, so the bitmap is never
			// usable after this method returns.
			bitmap.recycle();
		}
	}

	/**
	 * tries to make a screenshot of any given {@link Activity} ctx
	 */
	public static void saveScreen(Activity ctx, File f) throws ScreenshotNotSupportedException
	{
		// Reads the window manager's internal list of root views by reflection; when that path
		// does not resolve, screenshots are reported as unsupported.
		View[] views = (View[]) Reflection.getFieldValue(ctx.getWindow()
				.getWindowManager(), "mWindowManager/mViews", null);
		if (views == null)
		{
			throw new ScreenshotNotSupportedException();
		}

		// Starting at 1 keeps the bitmap at least 1x1 even when every root view has zero size.
		int mw = 1;
		int mh = 1;
		for (View v : views)
		{
			mw = Math.max(mw, v.getWidth());
			mh = Math.max(mh, v.getHeight());
		}

		Bitmap bitmap;
		bitmap = Bitmap.createBitmap(mw, mh, Bitmap.Config.RGB_565);
		try
		{
			Canvas c = new Canvas(bitmap);
			for (View v : views)
			{
				c.save();
				// Each root view is centred in the largest extent, e.g. a 200x100 dialog in an
				// 800x600 canvas is drawn at offset (300, 250).
				c.translate(mw / 2 - v.getWidth() / 2, mh / 2 - v.getHeight() / 2);
				v.draw(c);
				c.restore();
			}

			// Any existing file is overwritten; write errors are only printed, never thrown.
			FileOutputStream fout = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
			fout.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			bitmap.recycle();
		}
	}

	public static class ScreenshotNotSupportedException extends RuntimeException
	{
		private static final long	serialVersionUID	= 2533677120191564120L;

	}
}
