/*
 * Maps a reason code, REASON_NOTIFICATION or REASON_CRASHHANDLER, to the Activity class a subclass
 * chooses.
 */
package de.brilaro.lib.app;

import android.app.Activity;

public abstract class ActivityClassFactory {
	
	public static final int REASON_NOTIFICATION=0;
	public static final int REASON_CRASHHANDLER=1;
	
	public abstract Class<? extends Activity> getActivityClass(int reason);
}
