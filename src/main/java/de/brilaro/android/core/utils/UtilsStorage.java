/*
 * Typed get and set helpers over one private SharedPreferences file named by PREFS_NAME. Every
 * setter opens an editor, puts one key and commits synchronously, so the value is on disk when the
 * call returns. Getters without an explicit default fall back to the constants below. Doubles are
 * kept as strings and dates as epoch milliseconds, so those must be read back through the matching
 * getter.
 */
package de.brilaro.android.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class UtilsStorage
{
	private static final String PREFS_NAME = "wdyStorage";
	/**
	 * The string "0" serves as the missing-string default and also as the fallback that
	 * getDoubleValue parses, giving 0.0 for an absent key.
	 */
	private static final String DEFAULT_VALUE_STRING = "" + 0;
	private static final boolean DEFAULT_VALUE_BOOLEAN = false;
	/**
	 * Used for both int and float defaults; for floats it widens to 0.0f.
	 */
	private static final int DEFAULT_VALUE = 0;

	private static SharedPreferences getSP(Context applicationContext)
	{
		return applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static SharedPreferences.Editor getEditor(Context applicationContext)
	{
		return getSP(applicationContext).edit();
	}

	/**
	 * The argument order is value first, then key.
	 */
	public static void setStringValue(Context applicationContext, String v, String id)
	{
		SharedPreferences.Editor edi = getEditor(applicationContext);
		edi.putString(id, v);
		// commit writes synchronously; each setter call is its own write.
		edi.commit();
	}

	public static void remove(Context applicationContext, String id)
	{
		SharedPreferences.Editor edi = getEditor(applicationContext);
		edi.remove(id);
		edi.commit();
	}

	public static String getStringValue(Context applicationContext, String id)
	{
		return getSP(applicationContext).getString(id, DEFAULT_VALUE_STRING);
	}

	public static String getStringValue(Context applicationContext, String id, String defaultValue)
	{
		return getSP(applicationContext).getString(id, defaultValue);
	}

	public static void setFloatValue(Context applicationContext, float v, String id)
	{
		SharedPreferences.Editor edi = getEditor(applicationContext);
		edi.putFloat(id, v);
		edi.commit();
	}

	/**
	 * Reading a key that was stored with another type's setter makes SharedPreferences throw
	 * ClassCastException.
	 */
	public static float getFloatValue(Context applicationContext, String id)
	{
		return getSP(applicationContext).getFloat(id, DEFAULT_VALUE);
	}

	public static float getFloatValue(Context applicationContext, String id, float defaultValue)
	{
		return getSP(applicationContext).getFloat(id, defaultValue);
	}

	public static void setBooleanValue(Context applicationContext, boolean v, String id)
	{
		SharedPreferences.Editor edi = getEditor(applicationContext);
		edi.putBoolean(id, v);
		edi.commit();
	}

	public static boolean getBooleanValue(Context applicationContext, String id)
	{
		return getSP(applicationContext).getBoolean(id, DEFAULT_VALUE_BOOLEAN);
	}

	public static boolean getBooleanValue(Context applicationContext, String id, boolean defaultValue)
	{
		return getSP(applicationContext).getBoolean(id, defaultValue);
	}

	public static void setIntValue(Context c, int v, String id)
	{
		SharedPreferences.Editor edi = getEditor(c);
		edi.putInt(id, v);
		edi.commit();
	}

	public static int getIntValue(Context c, String id)
	{
		return getSP(c).getInt(id, DEFAULT_VALUE);
	}

	public static int getIntValue(Context c, String id, int defVal)
	{
		return getSP(c).getInt(id, defVal);
	}

	/**
	 * Stored via String.valueOf, e.g. 1.5 becomes "1.5", because SharedPreferences has no double
	 * type.
	 */
	public static void setDoubleValue(Context c, double v, String id)
	{
		SharedPreferences.Editor edi = getEditor(c);
		edi.putString(id, String.valueOf(v));
		edi.commit();
	}

	public static double getDoubleValue(Context c, String id)
	{
		// Double.valueOf throws NumberFormatException if the key holds a non-numeric string
		// written by setStringValue.
		return Double.valueOf(getSP(c).getString(id, DEFAULT_VALUE_STRING));
	}

	public static void setLongValue(Context c, long v, String id)
	{
		SharedPreferences.Editor edi = getEditor(c);
		edi.putLong(id, v);
		edi.commit();
	}

	public static long getLongValue(Context c, String id)
	{
		return getSP(c).getLong(id, 0);
	}

	public static void setDateValue(Context c, Date date, String id)
	{
		// A null date is stored as epoch 0.
		if (date == null)
			date = new Date(0);
		SharedPreferences.Editor edi = getEditor(c);
		edi.putLong(id, date.getTime());
		edi.commit();
	}

	public static Date getDateValue(Context c, String id)
	{
		long l = getSP(c).getLong(id, 0);
		// 0 is read as "no date", so both a stored null and a stored epoch date come back as null.
		return l == 0 ? null : new Date(l);
	}

}
