package de.brilaro.lib.utils;

import android.content.Context;

import de.brilaro.lib.RWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class TextUtils
{
	public final static String	LINE_SEPARATOR	= System.getProperty("line.separator");

	public final static int	TEXT_TYPE_MAIL	= 1;

	/**
	 * Shared, mutable formatter; formatFloat changes its digit settings on each call, so
	 * concurrent callers can affect each other.
	 */
	private final static DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(
			Locale.getDefault());

	/**
	 * simple cut of given String in many little pieces of maxLength
	 * 
	 * @param text
	 *            given text object to be cut
	 * @param maxLength
	 *            maxLength of result strings
	 * @return the String in many little pieces
	 */
	public static List<String> splitString(String text, int maxLength)
	{
		List<String> textList;
		// A null text throws; text no longer than maxLength is returned as a single element.
		if (text.length() <= maxLength)
		{
			textList = new ArrayList<String>(1);
			textList.add(text);
		}
		else
		{
			textList = new ArrayList<String>();
			int start, end;
			start = 0;
			text.length();
			int last = text.length() - 1;
			// Loops while start is at or below the last index, so a final piece of exactly one
			// character is kept: "abcde" with maxLength 2 yields "ab", "cd", "e".
			while (start <= last)
			{
				// The last piece may be shorter than maxLength.
				end = Math.min(start + maxLength, text.length());
				String add = text.substring(start, end);
				start = end;
				textList.add(add);
			}
		}
		return textList;
	}

	/**
	 * formats a float (i.e. money) to a string using the default
	 * {@link Locale} and the given minimum and maximum fraction digits.
	 */
	public final static String formatFloat(double toFormat, int decimalPosts, int maximumFraction)
	{
		df.setMaximumFractionDigits(maximumFraction);
		df.setMinimumFractionDigits(decimalPosts);
		return df.format(toFormat);
	}

	/**
	 * formats a given value to a string representing both the amount as well as
	 * the suffix
	 * 
	 * @param value
	 *            given value to convert into a string
	 * @param moneySuffix
	 *            a ending to be attached after the money amount
	 * @return string representation of value followed by the suffix
	 */
	@Deprecated
	public final static String formatMoney(
			int value,
			String moneySuffix)
	{
		// The value is in cents, e.g. 1999 becomes 19.99; float precision can round very large
		// amounts.
		float moneyValue = value / 100f;
		String fBase = formatFloat(moneyValue, 2, 2);
		String res = fBase + " " + moneySuffix;
		return res;
	}

	/**
	 * formats a given value to a string representing both the amount as well as
	 * the suffix
	 * 
	 * @param value
	 *            given value to convert into a string
	 * @param ctx
	 *            a {@link Context} containing the correct locale for string
	 *            formatting
	 * @param moneySuffix
	 *            a ending to be attached after the money amount
	 * @return string representation of value followed by the suffix
	 */
	public final static String formatMoney(
			Context ctx,
			int value,
			String moneySuffix)
	{
		float moneyValue = value / 100f;

		// The resource string is a format taking the amount and then the suffix.
		String fBase = ctx.getString(RWrapper.string.libwdy1_moneyvalue);
		String moneyAmountStr = formatFloat(moneyValue, 2, 2);

		String res = String.format(fBase, moneyAmountStr, moneySuffix);
		return res;
	}

	/**
	 * formats a given value to a string representing both the amount as well as
	 * the suffix
	 * 
	 * @param value
	 *            given value to convert into a string
	 * @param moneySuffix
	 *            a ending to be attached after the money amount
	 * @return string representation of value followed by the suffix
	 */
	public final static String formatMoneyCents(
			Context ctx,
			int value,
			String moneySuffix)
	{
		String fBase = ctx.getString(RWrapper.string.libwdy1_moneycentsvalue);
		// The raw cent count is used, without any scaling.
		String moneyAmountStr = Integer.toString(value);

		String res = String.format(fBase, moneyAmountStr, moneySuffix);
		return res;
	}

	public static String loadTextFromFile(InputStream in)
	{
		// Uses the platform default charset; the stream is read to the end but never closed.
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String line;
		StringBuilder sb = new StringBuilder();
		try
		{
			while ((line = br.readLine()) != null)
			{
				// Every line, including the last, gets a separator appended, so the result ends
				// with one when non-empty.
				sb.append(line).append(LINE_SEPARATOR);
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	public static String loadTextFromFile(File f)
	{
		try
		{
			FileInputStream in = new FileInputStream(f);
			try
			{
				return loadTextFromFile(in);
			}
			finally
			{
				closeQuietly(in);
			}
		}
		catch (FileNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static void closeQuietly(InputStream in)
	{
		try
		{
			in.close();
		}
		catch (IOException e)
		{
			// ignored
		}
	}

	public static List<String> loadTextLinesFromFile(InputStream in)
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String line;
		ArrayList<String> sb = new ArrayList<String>();
		try
		{
			while ((line = br.readLine()) != null)
			{
				sb.add(line);
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return sb;
	}

	/**
	 * Reads last {@code n} lines of a text file.
	 * 
	 * @param in
	 *            Input stream
	 * @return The last {@code n} or less lines of {@code in}
	 */
	public static List<String> loadTextTailFromFile(InputStream in, int n)
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String line;
		LinkedList<String> sb = new LinkedList<String>();
		try
		{
			while ((line = br.readLine()) != null)
			{
				sb.add(line);
				// Keeps at most n lines by dropping the oldest; for n <= 0 the result is always
				// empty.
				if (sb.size() > n)
				{
					sb.removeFirst();
				}
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return sb;
	}

	public static void storeTextToFile(File f, String content)
	{
		try
		{
			FileOutputStream fos = new FileOutputStream(f);
			storeTextToStream(fos, content);
			// Not reached after an exception, so the stream stays open on failure; errors are
			// logged, never thrown.
			fos.close();
		}
		catch (Exception e)
		{
			Log.e(TextUtils.class, e, "can't store text");
		}
	}

	public static void storeTextToStream(OutputStream fos, String content)
	{
		try
		{
			// The writer is flushed but not closed, leaving the stream open for the caller to
			// close.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
			bw.write(content);
			bw.flush();
		}
		catch (Exception e)
		{
			Log.e(TextUtils.class, e, "can't store text");
			return;
		}
	}

	/** Opens the file and reads each line. */
	public static List<String> loadTextLinesFromFile(File f)
	{
		try
		{
			FileInputStream in = new FileInputStream(f);
			try
			{
				return loadTextLinesFromFile(in);
			}
			finally
			{
				closeQuietly(in);
			}
		}
		catch (FileNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static List<String> loadTextTailFromFile(File f, int n)
	{
		try
		{
			FileInputStream in = new FileInputStream(f);
			try
			{
				return loadTextTailFromFile(in, n);
			}
			finally
			{
				closeQuietly(in);
			}
		}
		catch (FileNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Extracts the file extension including the leading dot, or null if the
	 * name has no dot.
	 */
	public static String getFileExt(File f)
	{
		String name = f.getName();
		// Uses the last dot, so "a.tar.gz" yields ".gz"; a leading-dot name like ".rc" returns the
		// whole name.
		int startAt = name.lastIndexOf('.');
		if (startAt == -1)
		{
			return null;
		}
		return name.substring(startAt);
	}

	/**
	 * Converts the first char of the given string to upper case; returns an
	 * empty string for null or empty input
	 */
	public static String toUpperCaseFirstChar(String s)
	{
		String out;

		if (s == null || s.length() == 0)
		{
			out = "";
		}
		else if (s.length() == 1)
		{
			out = s.toUpperCase();
		}
		else
		{
			String ff = s.substring(0, 1);
			String left = s.substring(1);
			out = ff.toUpperCase() + left;
		}

		return out;
	}

	public static AddressData guessAddressData(String text, int type)
	{
		AddressData data;
		data = new AddressData();

		// heuristics depends on the type of the input string
		switch (type)
		{
			case TEXT_TYPE_MAIL:

				/*
				 * limited steps of or based heuristics to get the lastname,
				 * firstname if possible from some content. If not, we return
				 * the text as lastname only
				 */

				if(text == null)
				{
					data.firstname = "";
					data.lastname = "";
				}
				else if (text.length() <= 2)
				{
					data.firstname = "";
					data.lastname = toUpperCaseFirstChar(text);
				}
				else
				{
					int at = text.indexOf('@');
					// No '@', or '@' at the start, means the whole text is used as the last name.
					if (at <= 0)
					{
						data.firstname = "";
						data.lastname = toUpperCaseFirstChar(text);
					}
					else
					{
						String name = text.substring(0, at);

						// not allowed to start with a point or end with a
						// point (invalid names), so > 1 is a good check
						int sep = name.indexOf('.');
						// Only the first two dot-separated parts are used, e.g. "john.smith.jr@x"
						// gives firstname "John", lastname "Smith".
						if (sep > 1)
						{
							String[] flname = name.split(Pattern.quote("."));
							data.firstname = toUpperCaseFirstChar(flname[0]);
							data.lastname = toUpperCaseFirstChar(flname[1]);
						}
						else
						{
							data.firstname = "";
							data.lastname = toUpperCaseFirstChar(name);
						}
					}
				}
				break;
			default:
				// Any type other than TEXT_TYPE_MAIL is rejected.
				throw new RuntimeException("unkown type");
		}

		return data;
	}
	

	public static class AddressData
	{
		public String lastname;
		public String firstname;
	}

}
