/*
 * String and text-file helpers. Stream readers read with the platform default charset and wrap I/O
 * failures in RuntimeException. File readers open a FileInputStream, delegate to the stream
 * overload and close it in a finally block. Writers log failures instead of throwing. Number
 * formatting uses one shared DecimalFormat whose fraction settings are rewritten on each call.
 * guessAddressData splits a mail account name into first and last name parts.
 */
package de.brilaro.android.core.utils;

import de.brilaro.android.core.io.SecureFinally;
import de.brilaro.core.log.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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

public class UtilsString
{
	/**
	 * The only type guessAddressData accepts; any other value makes it throw.
	 */
	public static final int TEXT_TYPE_MAIL = 1;

	public static class AddressData
	{
		public String	firstname;
		public String	lastname;

	}

	/**
	 * Static and shared; formatFloat overwrites its fraction digit limits on every call, so the
	 * settings of the last call stay on it.
	 */
	private static final DecimalFormat		df					= (DecimalFormat) DecimalFormat
																		.getInstance(Locale.getDefault());
	public static final String				LINE_SEPARATOR	= System
																	.getProperty("line.separator");

	/**
	 * Splits a String that is longer than maxLength into multiple strings that are at most maxLength long. The last
	 * string can have less than maxLength characters.
	 * 
	 * @return a list with a smaller strings
	 */
	public static List<String> splitString(String string, int maxLength)
	{
		// Strings not longer than maxLength, including the empty string, come back as a
		// one-element list.
		if (string.length() <= maxLength)
		{
			List<String> list = new ArrayList<String>(1);
			list.add(string);
			return list;
		}

		List<String> result = new ArrayList<String>();

		// Steps by maxLength; e.g. "abcdefg" with maxLength 3 gives "abc", "def", "g", since end
		// is clamped to the length.
		for (int i = 0, length = string.length(); i < length; i += maxLength)
		{
			int end = Math.min(i + maxLength, string.length());
			result.add(string.substring(i, end));
		}

		return result;
	}

	public static final String formatFloat(double f, int numFractions, int decimalDelimiter)
	{
		// The parameter named decimalDelimiter sets the maximum fraction digits and numFractions
		// sets the minimum, e.g. formatFloat(2.5, 2, 4) gives "2.50" and formatFloat(3.14159, 1,
		// 3) gives "3.142", with the default locale's decimal sign.
		df.setMaximumFractionDigits(decimalDelimiter);
		df.setMinimumFractionDigits(numFractions);
		return df.format(f);
	}

	/**
	 * loads the text content of the given stream
	 */
	public static String loadTextFromFile(InputStream is)
	{
		// The stream is not closed here; the caller owns it.
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try
		{
			while ((line = rd.readLine()) != null)
			{
				// readLine strips the original terminators, so each line ends in the system
				// separator, including the last one.
				sb.append(line).append(LINE_SEPARATOR);
			}
		}catch(Exception e)
		{
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	public static String loadTextFromFile(File f)
	{
		try
		{
			InputStream is = new FileInputStream(f);
			try
			{
				return loadTextFromFile(is);
			}finally
			{
				// Runs whether reading succeeded or threw, so the file handle is released either
				// way.
				SecureFinally.InputStream_close(is);
			}
		}catch(FileNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * loads the text lines of the given stream
	 */
	public static List<String> loadTextLinesFromFile(InputStream is)
	{
		// The stream stays open for the caller; returned lines carry no line terminators.
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line = null;
		List<String> txtLines = new ArrayList<String>();
		try
		{
			while ((line = br.readLine()) != null)
			{
				txtLines.add(line);
			}
		}catch(Exception e)
		{
			throw new RuntimeException(e);
		}
		return txtLines;
	}

	public static List<String> loadTextTailFromFile(InputStream is, int numLines)
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line = null;
		LinkedList<String> txtLines = new LinkedList<String>();
		try
		{
			// Keeps a sliding window of the last numLines lines: for lines a, b, c and numLines 2,
			// adding c makes the size 3, so a is dropped and [b, c] remains. With numLines 0 or
			// less the result is empty; a shorter input is returned whole.
			while ((line = br.readLine()) != null)
			{
				txtLines.add(line);
				if (txtLines.size() > numLines)
				{
					txtLines.removeFirst();
				}
			}
		}catch(Exception e)
		{
			throw new RuntimeException(e);
		}
		return txtLines;
	}

	/**
	 * Writes a String to a file, if there is an exception, it will be caught and logged without return value
	 */
	public static void storeTextToFile(File output, String content)
	{
		try
		{
			// storeTextToStream catches its own exceptions, so close is still reached after a
			// failed write; only open or close failures land in this catch.
			FileOutputStream fos = new FileOutputStream(output);
			storeTextToStream(fos, content);
			fos.close();
		}catch(Exception e)
		{
			Log.e(UtilsString.class, e, "can't store text");
		}
	}

	public static void storeTextToStream(OutputStream os, String content)
	{
		try
		{
			// Uses the platform default charset. The writer is flushed but not closed, so os stays
			// open for the caller.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
			bw.write(content);
			bw.flush();
		}catch(Exception e)
		{
			Log.e(UtilsString.class, e, "can't store text");
		}
	}

	public static List<String> loadTextLinesFromFile(File f)
	{
		try
		{
			InputStream is = new FileInputStream(f);
			try
			{
				return loadTextLinesFromFile(is);
			}finally
			{
				SecureFinally.InputStream_close(is);
			}
		}catch(FileNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static List<String> loadTextTailFromFile(File f, int numLines)
	{
		try
		{
			InputStream is = new FileInputStream(f);
			try
			{
				return loadTextTailFromFile(is, numLines);
			}finally
			{
				SecureFinally.InputStream_close(is);
			}
		}catch(FileNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * returns the extension of the given File
	 * 
	 * @return extension of the file or null if file has no extension
	 */
	public static String getFileExt(File file)
	{
		String name = file.getName();
		int lastIdx = name.lastIndexOf('.');
		if (lastIdx == -1)
		{
			return null;
		}
		// The result keeps the dot and uses the last one: "photo.jpg" gives ".jpg", "a.tar.gz"
		// gives ".gz", a name without a dot gives null.
		return name.substring(lastIdx);
	}

	/**
	 * Converts a string to a more beautiful sight, by making the first character upper case.
	 */
	public static String toUpperCaseFirstChar(String str)
	{
		// Null and empty both map to "", never null.
		if (str == null || str.length() == 0)
		{
			return "";
		}
		if (str.length() == 1)
		{
			return str.toUpperCase();
		}
		String firstChar = str.substring(0, 1);
		String restStr = str.substring(1);
		// Only the first character is changed, using the default locale; the rest keeps its case.
		return firstChar.toUpperCase() + restStr;
	}

	public static AddressData guessAddressData(String accountName, int type)
	{
		AddressData data = new AddressData();
		switch (type)
		{
		case TEXT_TYPE_MAIL:
			if (accountName == null)
			{
				data.firstname = "";
				data.lastname = "";
				break;
			}
			// Names of one or two characters are taken whole as the last name.
			if (accountName.length() <= 2)
			{
				data.firstname = "";
				data.lastname = toUpperCaseFirstChar(accountName);
				break;
			}
			int idxOfAt = accountName.indexOf('@');
			// Without an '@', or with '@' as the first character, the whole name becomes the last
			// name.
			if (idxOfAt <= 0)
			{
				data.firstname = "";
				data.lastname = toUpperCaseFirstChar(accountName);
				break;
			}
			String prefix = accountName.substring(0, idxOfAt);
			int iDot = prefix.indexOf('.');
			// A dot at index 2 or later splits the part before '@': "xy.zw@host" gives firstname
			// "Xy" and lastname "Zw", and parts after a second dot are ignored. A dot at index 0
			// or 1, as in "a.b@host", keeps "A.b" whole as the last name.
			if (iDot > 1)
			{
				String names[] = prefix.split(Pattern.quote("."));
				String firstname = toUpperCaseFirstChar(names[0]);
				String lastname = toUpperCaseFirstChar(names[1]);
				data.firstname = firstname;
				data.lastname = lastname;
			}
			else
			{
				data.firstname = "";
				data.lastname = toUpperCaseFirstChar(prefix);
			}
			break;
		default:
			throw new RuntimeException("unkown type");
		}
		return data;
	}

}
