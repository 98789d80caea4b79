package de.brilaro.android.core.io;

import android.content.Context;
import android.content.SharedPreferences;


import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The Class Storage.
 */
public class Storage
{
	
	/**
	 * Gets the sP.
	 * 
	 * @param context
	 *            the context
	 * @return the sP
	 */
	private static SharedPreferences getSP(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, 0);
	}
	
	/**
	 * Gets the editor.
	 * 
	 * @param context
	 *            the context
	 * @return the editor
	 */
	private static SharedPreferences.Editor getEditor(Context context)
	{
		return getSP(context).edit();
	}
	
	/**
	 * Sets the string value.
	 * 
	 * @param context
	 *            the context
	 * @param text
	 *            the text
	 * @param key
	 *            the key
	 */
	public static void setStringValue(Context context, String text, String key)
	{
		SharedPreferences.Editor e = getEditor(context);
		e.putString(key, text);
		e.commit();
	}
	
	/**
	 * Removes the.
	 * 
	 * @param context
	 *            the context
	 * @param key
	 *            the key
	 */
	public static void remove(Context context, String key)
	{
		SharedPreferences.Editor e = getEditor(context);
		e.remove(key);
		e.commit();
	}
	
	/**
	 * Gets the string value.
	 * 
	 * @param context
	 *            the context
	 * @param key
	 *            the key
	 * @return the string value
	 */
	public static String getStringValue(Context context, String key)
	{
		// The default "0" is also what getDoubleValue parses when the key is missing, giving 0.0.
		return getSP(context).getString(key, DEFAULT_VALUE_STRING);
	}
	
	/**
	 * Gets the string value.
	 * 
	 * @param context
	 *            the context
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the string value
	 */
	public static String getStringValue(Context context, String key, String defaultValue)
	{
		return getSP(context).getString(key, defaultValue);
	}
	
	public static void setClassValue(Context context, Class value, String key)
	{
		setStringValue(context, value.getName(), key);
	}
	
	public static Class getClassValue(Context context, String key)
	{
		return getClassValue(context, key, null);
	}
	
	/**
	 * Returns def only if the key is missing; a stored name that no longer resolves gives null
	 * instead.
	 */
	public static Class getClassValue(Context context, String key, Class def)
	{
		String className = getStringValue(context, key, null);
		
		if (className == null)
		{
			return def;
		}
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	/** Setzt den zu speichernden Float Wert. */
	public static void setFloatValue(Context context, float value, String key)
	{
		SharedPreferences.Editor e = getEditor(context);
		e.putFloat(key, value);
		e.commit();
	}
	
	/**
	 * Gibt den gespeicherten Float Wert zurück.
	 */
	public static float getFloatValue(Context context, String key)
	{
		return getSP(context).getFloat(key, DEFAULT_VALUE);
	}
	
	/**
	 * Gets the float value.
	 * 
	 * @param context
	 *            the context
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the float value
	 */
	public static float getFloatValue(Context context, String key, float defaultValue)
	{
		return getSP(context).getFloat(key, defaultValue);
	}
	
	public static void setBooleanValue(Context context, boolean value, String key)
	{
		SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(key, value);
		e.commit();
	}
	
	public static boolean getBooleanValue(Context context, String key)
	{
		return getSP(context).getBoolean(key, DEFAULT_VALUE_BOOLEAN);
	}
	
	public static boolean getBooleanValue(Context context, String key, boolean def)
	{
		return getSP(context).getBoolean(key, def);
	}
	
	public static void setIntValue(Context context, int value, String key)
	{
		SharedPreferences.Editor e = getEditor(context);
		e.putInt(key, value);
		e.commit();
	}
	
	public static int getIntValue(Context context, String key)
	{
		return getSP(context).getInt(key, DEFAULT_VALUE);
	}
	
	public static int getIntValue(Context context, String key, int def)
	{
		return getSP(context).getInt(key, def);
	}
	
	/** Doubles are stored as strings. */
	public static void setDoubleValue(Context context, double value, String key)
	{
		SharedPreferences.Editor e = getEditor(context);
		e.putString(key, String.valueOf(value));
		e.commit();
	}
	
	public static double getDoubleValue(Context context, String key)
	{
		// Throws if the stored string is not a number, since nothing here catches the parse error.
		return Double.valueOf(getSP(context).getString(key, DEFAULT_VALUE_STRING));
	}
	
	public static void setLongValue(Context context, long value, String key)
	{
		SharedPreferences.Editor e = getEditor(context);
		e.putLong(key, value);
		e.commit();
	}
	
	public static long getLongValue(Context context, String key)
	{
		return getSP(context).getLong(key, 0);
	}
	
	/** A null date is stored as 0 and read back as null. */
	public static void setDateValue(Context context, Date date, String key)
	{
		SharedPreferences.Editor e = getEditor(context);
		// A date of exactly the epoch is read back as null too, since 0 marks "no date".
		e.putLong(key, (date == null ? new Date(0) : date).getTime());
		e.commit();
	}
	
	public static Date getDateValue(Context context, String key)
	{
		long l = getSP(context).getLong(key, 0);
		if (l == 0)
			return null;
		return new Date(l);
	}
	
	/** URIs are stored as one string, separated by ';'. */
	public static List<VirtualDataObject> getVDOArrayList(Context context, String key, VirtualFileSystem vfsMain)
	{
		try
		{
			List<VirtualDataObject> arrList = new ArrayList<VirtualDataObject>();
			
			String urisString = getStringValue(context, key, null);
			if (urisString != null)
			{
				// split drops trailing empty entries, so the trailing ';' does not add an empty
				// URI.
				String vdoStringArr[] = urisString.split(";");
				for (String vdoString : vdoStringArr)
				{
					// One URI that fails to wrap makes the whole call return null.
					arrList.add(vfsMain.wrap(new VFSURI(vdoString)));
				}
			}
			else
			{
				return null;
			}
			return arrList;
		}
		catch (Exception e)
		{
		}
		
		return null;
	}
	
	public static void setVDOArrayList(Context context, String key, List<VirtualDataObject> list)
	{
		String urisString = "";
		for (VirtualDataObject vdo : list)
		{
			urisString += vdo.getURI().getURI() + ";";
		}
		// The result of substring is discarded, so the stored string keeps its trailing ';'; an
		// empty list stores "".
		if (urisString.length() > 0)
			urisString.substring(0, urisString.length() - 1);
		setStringValue(context, urisString, key);
	}
	
	public static VirtualDataObject getVDO(Context context, String key, VirtualFileSystem vfsMain)
	{
		try
		{
			String vdoUri = getStringValue(context, key, null);
			// A missing key reaches VFSURI as null; any resulting exception gives null.
			return vfsMain.wrap(new VFSURI(vdoUri));
		}
		catch (Exception e)
		{
		}
		return null;
	}
	
	public static void setVDO(Context context, String key, VirtualDataObject vdo)
	{
		setStringValue(context, vdo.getURI().getURI(), key);
	}
	
	/** The Constant PREFS_NAME. */
	private static final String PREFS_NAME = "wdyStorage";
	
	/** The Constant DEFAULT_VALUE_STRING. */
	private static final String DEFAULT_VALUE_STRING = String.valueOf(0);
	
	/** The Constant DEFAULT_VALUE. */
	private static final int DEFAULT_VALUE = 0;
	
	/** The Constant DEFAULT_VALUE_BOOLEAN. */
	private static final boolean DEFAULT_VALUE_BOOLEAN = false;
	
}
