/*
 * Hides the soft keyboard for the window identified by the given token, calling InputMethodManager
 * with no flags.
 */
package de.brilaro.lib.utils;

import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

public class KeysUtils
{
  public static void closeOpenIME(Context context, IBinder binder)
  {
	InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	imm.hideSoftInputFromWindow(binder, 0);
  }
}
