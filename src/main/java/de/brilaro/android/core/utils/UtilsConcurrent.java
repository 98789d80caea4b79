package de.brilaro.android.core.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Helpers for running work on the main thread without an extra post when already there.
 */
public class UtilsConcurrent
{

	/**
	 * @return true, if we are called from main thread
	 */
	public static boolean IsOnMainThread()
	{
		// Compares loopers; a background thread without a looper gets null and counts as not main.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * posts to the given handler only, if we are not on the mainthread. If we are on the mainthread runs it
	 * directly
	 */
	public static void postIfNeeded(Handler handler, Runnable r)
	{
		// When already on the main thread the runnable runs synchronously before this returns;
		// otherwise it runs later on the handler's thread.
		if (IsOnMainThread())
			r.run();
		else
			handler.post(r);
	}

	/**
	 * posts to the given view only, if we are not on the mainthread. If we are on the mainthread runs it
	 * directly
	 */
	public static void postIfNeeded(View v, Runnable r)
	{
		if (IsOnMainThread())
			r.run();
		else
			v.post(r);
	}
}
