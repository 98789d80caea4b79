/*
 * Maps zero-based month numbers to month names read from the string resources of the Context given
 * at construction. getMonthString picks one string resource per month and fetches it through that
 * context's Resources on each call, so the text comes from whatever resources the context holds at
 * call time.
 */
package de.brilaro.lib.utils;

import android.content.Context;
import android.content.res.Resources;

import de.brilaro.lib.RWrapper;

public class DateUtils {

	/**
	 * Months are zero-based, matching the java.util.Calendar numbering, from JANUARY = 0 to
	 * DECEMBER = 11.
	 */
	public static final int JANUARY = 0;
	public static final int FEBRUARY = 1;
	public static final int MARCH = 2;
	public static final int APRIL = 3;
	public static final int MAY = 4;
	public static final int JUNE =5;
	public static final int JULY = 6;
	public static final int AUGUST = 7;
	public static final int SEPTEMBER = 8;
	public static final int OCTOBER = 9;
	public static final int NOVEMBER = 10;
	public static final int DECEMBER = 11;
	
	public static final int LENGTH_LONG = 0;
	
	/**
	 * Source of the Resources for every lookup; it must stay non-null for getMonthString to work.
	 */
	private Context mContext;

	public DateUtils(Context ctx) {
		mContext = ctx;
	}

	public String getMonthString(int m, int abbrev) {
		String result;
		Resources resources;
		
		// Month numbers are zero-based but the resource names are one-based, e.g. m = 4 (MAY)
		// loads libwdy1_calendar_month_5.
		switch (m) {
		case JANUARY:
			resources = mContext.getResources();
			result = resources.getString(RWrapper.string.libwdy1_calendar_month_1);
			break;
		case FEBRUARY:
			resources = mContext.getResources();
			result = resources.getString(RWrapper.string.libwdy1_calendar_month_2);
			break;
		case MARCH:
			resources = mContext.getResources();
			result = resources.getString(RWrapper.string.libwdy1_calendar_month_3);
			break;
		case APRIL:
			resources = mContext.getResources();
			result = resources.getString(RWrapper.string.libwdy1_calendar_month_4);
			break;
		case MAY:
			resources = mContext.getResources();
			result = resources.getString(RWrapper.string.libwdy1_calendar_month_5);
			break;
		case JUNE:
			resources = mContext.getResources();
			result = resources.getString(RWrapper.string.libwdy1_calendar_month_6);
			break;
		case JULY:
			resources = mContext.getResources();
			result = resources.getString(RWrapper.string.libwdy1_calendar_month_7);
			break;
		case AUGUST:
			resources = mContext.getResources();
			result = resources.getString(RWrapper.string.libwdy1_calendar_month_8);
			break;
		case SEPTEMBER:
			resources = mContext.getResources();
			result = resources.getString(RWrapper.string.libwdy1_calendar_month_9);
			break;
		case OCTOBER:
			resources = mContext.getResources();
			result = resources.getString(RWrapper.string.libwdy1_calendar_month_10);
			break;
		case NOVEMBER:
			resources = mContext.getResources();
			result = resources.getString(RWrapper.string.libwdy1_calendar_month_11);
			break;
		case DECEMBER:
			resources = mContext.getResources();
			result = resources.getString(RWrapper.string.libwdy1_calendar_month_12);
			break;
		// Any value outside 0 to 11 throws instead of returning a name or null.
		default:
			throw new IllegalArgumentException("unsupported month " + m);	
		}

		return result;
	}

}
