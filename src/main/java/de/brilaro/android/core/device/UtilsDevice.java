/*
 * Reads device facts from /proc and /sys once, when the class is initialised, into the public
 * constants.
 */
package de.brilaro.android.core.device;

import de.brilaro.android.core.utils.UtilsString;
import de.brilaro.core.log.Log;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

public class UtilsDevice
{
	public final static float BOGO_MIPS = getBogoMIPS();
	public final static int PROCESSORS = getProcessors();
	public final static long TOTAL_DEVICE_MEMORY = getTotalDeviceMemory();

	public static long getTotalDeviceMemory()
	{
		List<String> al = UtilsString.loadTextLinesFromFile(new File("/proc/meminfo"));

		// Splits on single spaces and takes the second-to-last token as kilobytes: "MemTotal:
		// 2048000 kB" gives 2048000 * 1024 bytes.
		String[] tmp = al.get(0).split(Pattern.quote(" "));
		String s = tmp[tmp.length - 2];
		long bogo = Long.parseLong(s);
		return bogo * 1024;
	}

	private static int getProcessors()
	{
		int base = Runtime.getRuntime().availableProcessors();
		int max = 16;
		// Raises the runtime count to the highest index i above it that has a cpuN directory,
		// stopping at the first missing index or after cpu15.
		for (int i = 0; i < max; i++)
		{
			File f = new File("/sys/devices/system/cpu/cpu" + i);
			if (f.exists())
			{
				if (i > base)
				{
					Log.w(UtilsDevice.class, "found even more cpus, now ", i);
					base = i;
				}
			}
			else
			{
				break;
			}
		}

		return base;
	}

	public static float getBogoMIPS()
	{
		List<String> al = UtilsString.loadTextLinesFromFile(new File("/proc/cpuinfo"));
		for (String s : al)
		{
			if (s.startsWith("Bogo"))
			{
				// Skips the first 10 characters of the first line starting with "Bogo"; returns -1
				// when no such line exists or the rest doesn't parse as a float.
				String s2 = s.substring(10);
				try
				{
					float bogo2 = Float.parseFloat(s2);
					Log.d(UtilsDevice.class, "bogoMIPS: " + bogo2);
					return bogo2;
				}
				catch (Exception e)
				{
					Log.d(UtilsDevice.class, "can't get bogoMIPS");
					return -1;
				}
			}
		}

		return -1;

	}
}
