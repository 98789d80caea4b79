/*
 * Probes the device's hardware by reading Linux /proc and /sys entries. The three public constants
 * are filled once, in declaration order, when the class is first initialized, so the file reads
 * happen on whichever thread first touches the class. A RuntimeException from the meminfo read
 * during that initialization fails class loading.
 */
package de.brilaro.android.core.utils;

import de.brilaro.core.log.Log;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

public class UtilsSystem
{
	public static final long TOTAL_DEVICE_MEMORY	= getTotalDeviceMemory();

	/**
	 * returns total device physical memory, but at least 512 MB
	 * 
	 * @return - physical memory in bytes
	 */
	public static long getTotalDeviceMemory()
	{
		// lower bound for the reported physical memory
		long minMemory = (long) (512d * Math.pow(1024d, 2d));
		// Expects the first line to end in a number followed by a unit; the second-to-last
		// space-separated token is read as kB and scaled by 1024. For example "MemTotal: 2048000
		// kB" gives 2048000 * 1024 bytes.
		List<String> line = UtilsString.loadTextLinesFromFile(new File("/proc/meminfo"));
		String s[] = line.get(0).split(Pattern.quote(" "));
		long memory = Long.parseLong(s[s.length - 2]) * 1024;
		// Results below 536870912 bytes (512 MiB) are raised to that floor.
		if (memory < minMemory)
			memory = minMemory;
		return memory;
	}

	public static final int	PROCESSORS	= getProcessors();

	private static int getProcessors()
	{
		int processorsGuess = Runtime.getRuntime().availableProcessors();
		// Probes cpu0 up to cpu15 and stops at the first missing directory. The guess is replaced
		// by the index i only when i exceeds it: with a guess of 4 and cpu0 to cpu7 present, it
		// becomes 5, 6 and then 7.
		for (int i = 0; i < 16; i++)
		{
			File cpuFile = new File("/sys/devices/system/cpu/cpu" + i);
			if (cpuFile.exists())
			{
				if (i > processorsGuess)
				{
					Log.w(UtilsSystem.class, "found even more cpus, now ", i);
					processorsGuess = i;
				}
			}
			else
			{
				break;
			}
		}
		return processorsGuess;
	}

	public static final float	BOGO_MIPS	= getBogoMIPS();

	public static float getBogoMIPS()
	{
		List<String> cpuInfo = UtilsString.loadTextLinesFromFile(new File("/proc/cpuinfo"));
		for (String str : cpuInfo)
		{
			// Case-sensitive prefix match; only the first such line is used.
			if (str.startsWith("Bogo"))
			{
				// Drops the first 10 characters: for "BogoMIPS\t: 38.40" this leaves " 38.40",
				// which parseFloat accepts because it trims leading whitespace.
				String s = str.substring(10);
				try
				{
					float bm = Float.parseFloat(s);
					Log.d(UtilsSystem.class, "bogoMIPS: " + bm);
					return bm;
				}catch(Exception e)
				{
					Log.d(UtilsSystem.class, "can't get bogoMIPS");
					return -1f;
				}
			}
		}
		// -1 signals that no matching line was found, the same value as a parse failure.
		return -1f;
	}

}
