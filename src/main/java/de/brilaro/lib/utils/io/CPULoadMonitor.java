/*
 * Measures per-core CPU load on each updateTicks call. It reads /proc/stat and compares each
 * core's user, nice, system and idle tick counters with those from the previous call. Two tick
 * arrays are swapped on each update, so the previous reading is kept without allocating. Results
 * are written into reused CPULoad objects that getCPULoad returns. The core count comes from
 * SystemUtils.PROCESSORS at construction.
 */
package de.brilaro.lib.utils.io;

import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.SystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class CPULoadMonitor {
	/**
	 * Load of one core over the last update interval, given both as tick deltas and as fractions
	 * of the interval's total ticks.
	 */
	public static class CPULoad {
		public int cpuNo;
		public float idle;
		public float nice;
		public float system;
		public float total;
		public float user;
		public int idleTicks;
		public int niceTicks;
		public int systemTicks;
		public int totalTicks;
		public int userTicks;
		public boolean active;
	}

	public static class CPUTicks {
		public int user;
		public int nice;
		public int system;
		public int idle;

		public boolean active;

		public void parse(String s) {
			active = false;
			// Only lines starting with 'c' are parsed. The label up to the first space, such as
			// cpu0 or cpu10, is dropped, e.g. "cpu0 10 2 5 80 0" gives user 10, nice 2, system 5,
			// idle 80.
			if (s.charAt(0) == 'c') {
				// parse ticks

				String s1 = s.substring(s.indexOf(' ') + 1).trim();
				int currentType = 0;

				try {
					StringBuilder currentVal = new StringBuilder();
					// A value is stored only when a space follows it. Parsing stops after the idle
					// value, so later fields such as iowait are ignored.
					for (int i = 0; i < s1.length() && currentType <= IDLE; i++) {
						char c = s1.charAt(i);
						if (c == ' ') {
							String value = currentVal.toString();
							currentVal.setLength(0);
							switch (currentType) {
								case USER:
									user = Integer.parseInt(value);
									break;
								case NICE:
									nice = Integer.parseInt(value);
									break;
								case SYSTEM:
									system = Integer.parseInt(value);
									break;
								case IDLE:
									idle = Integer.parseInt(value);
									break;
							}
							currentType++;
						} else {
							currentVal.append(c);
						}
					}

					// The core is marked active only if every captured number parsed.
					active = true;
				} catch (Exception e) {
					Log.d(getClass(), "can't parse ticks " + s1);
				}

			}
		}
	}

	// ------------------------------------- class

	public static final int USER = 0;
	public static final int NICE = 1;
	public static final int SYSTEM = 2;
	public static final int IDLE = 3;
	public static final int IOWAIT = 4;
	public static final int IRQ = 5;
	public static final int SOFTIRQ = 6;

	private CPUTicks[] mCurrentEach;
	private CPUTicks[] mLastEach;
	private CPULoad[] mCurrentCPULoad;
	private int mCPUCount;

	public CPULoadMonitor() {
		setup();
	}

	public int getCPUCount() {
		return mCPUCount;
	}

	/**
	 * Updates the inner data
	 */
	public void updateTicks() {
		try {
			FileInputStream fis = new FileInputStream(new File("/proc/stat"));
			BufferedReader br = new BufferedReader(new InputStreamReader(fis), 8192);
			// The first line is the combined cpu line and is skipped. The following cpu lines are
			// stored by the number in their label; CPUs without a line are marked inactive.
			String s = br.readLine();
			CPUTicks[] tmp = null;

			// shuffle
			tmp = mLastEach;
			// After the swap, mLastEach holds the previous reading and mCurrentEach the older
			// array, which is overwritten below.
			mLastEach = mCurrentEach;
			mCurrentEach = tmp;

			// read stats
			for (int i = 0; i < mCPUCount; i++) {
				mCurrentEach[i].active = false;
			}
			while ((s = br.readLine()) != null && s.startsWith("cpu")) {
				// The core number is the text between "cpu" and the first space, e.g. 3 for "cpu3
				// ...". Lines for cores at or above the core count are ignored.
				int no = Integer.parseInt(s.substring(3, s.indexOf(' ')));
				if (no < mCPUCount) {
					mCurrentEach[no].parse(s);
				}
			}
			br.close();
			// perform diff get load
			for (int i = 0; i < mCPUCount; i++) {
				CPULoad load = mCurrentCPULoad[i];

				final int luser;
				final int lnice;
				final int lsystem;
				final int lidle;
				float max;
				final CPUTicks last = mLastEach[i];
				final CPUTicks current = mCurrentEach[i];

				// On the first call the previous reading is all zeros, so the deltas are the
				// counters since boot.
				luser = current.user - last.user;
				lnice = current.nice - last.nice;
				lsystem = current.system - last.system;
				lidle = current.idle - last.idle;
				max = luser + lnice + lsystem + lidle;

				// An interval with no ticks would divide by zero, so max becomes 1 and all
				// fractions become 0.
				if (max == 0) {
					max = 1;
				}

				load.active = current.active;
				load.totalTicks = luser + lnice + lsystem;
				load.userTicks = luser;
				load.niceTicks = lnice;
				load.idleTicks = lidle;
				load.systemTicks = lsystem;

				// The total fraction counts user and system ticks only, while totalTicks also adds
				// nice. For example, deltas of 30 user, 5 nice, 10 system and 55 idle give max
				// 100, total 0.4 and totalTicks 45.
				load.total = (luser + lsystem) / max;
				load.user = luser / max;
				load.system = lsystem / max;
				load.nice = lnice / max;
				load.idle = lidle / max;

				load.cpuNo = i;
			}

		} catch (Exception e) {
			// Any read or parse failure is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	public CPULoad[] getCPULoad() {
		return mCurrentCPULoad;
	}

	private void setup() {
		mCPUCount = SystemUtils.PROCESSORS;
		mLastEach = new CPUTicks[mCPUCount];
		mCurrentEach = new CPUTicks[mCPUCount];
		mCurrentCPULoad = new CPULoad[mCPUCount];
		for (int i = 0; i < mCPUCount; i++) {
			mLastEach[i] = new CPUTicks();
			mCurrentEach[i] = new CPUTicks();
			mCurrentCPULoad[i] = new CPULoad();
		}
	}
}
