/*
 * Static helpers for Android resources: copyResourceToFile streams a raw resource into a file in
 * 4096-byte chunks, and both getRString overloads load a string resource and, when format
 * arguments are given, pass it through String.format.
 */
package de.brilaro.lib.utils;

import android.content.res.Resources;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Android {

	public static void copyResourceToFile(Resources res, int rid, File dest)
			throws IOException {

		InputStream in = res.openRawResource(rid);

		FileOutputStream out = new FileOutputStream(dest);
		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	public static String getRString(View v, int resId, Object... args) {
		return getRString(v.getResources(), resId, args);
	}

	public static String getRString(Resources r, int resId, Object... args) {
		String s;
		// A null or empty args skips formatting, so a '%' in the resource text is returned as
		// written.
		if (args == null || args.length == 0) {
			s = r.getString(resId);
		} else {
			s = r.getString(resId);
			s = String.format(s, args);
		}
		return s;

	}

}
