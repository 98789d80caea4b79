/*
 * Named constants for Android SDK levels, plus checks that compare the running device's level
 * against them. SDK_CURRENT is read once, and each is* method returns true for its named level and
 * for every later level.
 */
package de.brilaro.android.core.api;

public class API
{
	public static final int SDK_4_DONUT_16 = 4;
	public static final int SDK_5_ECLAIR_20 = 5;
	public static final int SDK_6_ECLAIR_201 = 6;
	public static final int SDK_7_ECLAIR_21 = 7;
	public static final int SDK_8_FROYO_22 = 8;
	public static final int SDK_9_GINGERBREAD_232 = 9;
	public static final int SDK_10_GINGERBREAD_233 = 10;
	public static final int SDK_11_HONEYCOMB_30 = 11;
	public static final int SDK_12_HONEYCOMB_31 = 12;
	public static final int SDK_13_HONEYCOMB_32 = 13;
	public static final int SDK_14_ICECREAMSANDWICH_40 = 14;
	public static final int SDK_15_ICECREAMSANDWICH_403 = 15;
	public static final int SDK_16_JELLYBEAN_41 = 16;
	public static final int SDK_17_JELLYBEAN_42 = 17;
	public static final int SDK_18_JELLYBEAN_43 = 18;
	public static final int SDK_19_KITKAT_44 = 19;

	/**
	 * Captured when the class is initialised; getSdkVersion reads the same platform field again on
	 * each call.
	 */
	public static final int SDK_CURRENT = android.os.Build.VERSION.SDK_INT;

	public static int getSdkVersion()
	{
		return android.os.Build.VERSION.SDK_INT;
	}
	
	/**
	 * Uses >=, so for example a level 10 device also counts as Gingerbread.
	 */
	public static boolean isGingerbread()
	{
		return API.SDK_CURRENT>=API.SDK_9_GINGERBREAD_232; 
	}
	
	public static boolean isHoneycomb()
	{
		return API.SDK_CURRENT>=API.SDK_11_HONEYCOMB_30; 
	}
	
	public static boolean isIceCreamSandwich()
	{
		return API.SDK_CURRENT>=API.SDK_14_ICECREAMSANDWICH_40; 
	}
	
	public static boolean isJellyBean()
	{
		return API.SDK_CURRENT>=API.SDK_16_JELLYBEAN_41; 
	}
	
}
