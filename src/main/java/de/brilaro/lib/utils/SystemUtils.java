/*
 * Reads CPU facts once at class load: a processor count from the runtime, raised by probing sysfs
 * cpu directories, and a BogoMIPS value parsed from /proc/cpuinfo, or -1.
 */
package de.brilaro.lib.utils;

import java.io.File;
import java.util.List;

public class SystemUtils
{
	/**
	 * bogoMIPS read from /proc/cpuinfo, -1 if not available
	 */
	public final static float	BOGO_MIPS	= getBogoMIPS();
	/**
	 * number of processors, raised if more cpu entries are found in sysfs than
	 * the runtime reports
	 */
	public final static int	PROCESSORS	= getProcessors();

	public static int getProcessors()
	{
		int processors = Runtime.getRuntime().availableProcessors();
		// Probes cpu0, cpu1 and so on up to cpu127, stopping at the first missing directory.
		for (int i = 0; i < 128; i++)
		{
			File f = new File("/sys/devices/system/cpu/cpu" + i);
			if (!f.exists())
			{
				break;
			}
			// i is zero-based: with a runtime count of 4 and cpu0 to cpu5 present, processors
			// becomes 5 at i=5.
			if (i > processors)
			{
				Log.w(SystemUtils.class, "found even more cpus, now ", i);
				processors = i;
			}
		}
		return processors;
	}

	public static float getBogoMIPS()
	{
		File f = new File("/proc/cpuinfo");
		List<String> feed =
				TextUtils.loadTextLinesFromFile(f);

		for (String line : feed)
		{
			if (line.startsWith("Bogo"))
			{
				// Drops the first 10 characters before parsing; only the first line starting with
				// Bogo is used.
				line = line.substring(10);
				float bogoMips = -1;
				try
				{
					bogoMips = Float.parseFloat(line);
					Log.d(SystemUtils.class, "bogoMIPS: " + bogoMips);
				}
				catch (Exception e)
				{
					Log.d(SystemUtils.class, "can't get bogoMIPS");
				}
				return bogoMips;
			}
		}
		return -1;
	}

}
