/*
 * Collects CPU details from /proc/cpuinfo and the cpu0 cpufreq files in sysfs: the model, the
 * current frequency, the hardware and scaling frequency limits, and the scaling governor.
 * gatherInformation runs refresh, which uses getCpuState and readFile to store each result in a
 * field. For every value found, refresh also appends a label/value row to mData, and then the
 * listener is signalled. toString joins those rows, and the getters return what the last refresh
 * stored, which is null for any value that could not be read.
 */
package de.brilaro.lib.info;

import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.SystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class InfoCPU extends Info {
    private static final String F_CPU_INFO = "/proc/cpuinfo";
    private static final String F_SCALE_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";

    /**
     * Copied from SystemUtils on every getCpuState call, so it stays zero until the first refresh.
     */
    private int mCPUs;
    private float mBogoMIPS;

    private String mCurrentFrequency;
    private String mModel;
    private String mCPUMin;
    private String mCPUMax;
    private String mScaleMin;
    private String mScaleMax;
    private String mGovernor;
    /**
     * Label/value rows shown by toString and rebuilt by each refresh; every element holds exactly
     * two strings.
     */
    private ArrayList<String[]> mData;

    public InfoCPU() {
        super(3);
        mData = new ArrayList<String[]>();
    }

    @Override
    protected void gatherInformation(StatusListener listener) {
        refresh();
        listener.onDone();
    }

    /**
     * Joins the rows as "label: value" lines separated by newlines, with no trailing newline, and
     * returns an empty string before the first refresh or when nothing was read.
     */
    public String toString() {
        int i = 0;
        String res = "";

        for (String[] d : mData) {
            if (i > 0)
                res += "\n";
            res += d[0] + ": " + d[1];
            i++;
        }

        return (res);
    }

    /**
     * Collects CPU model, frequencies and scaling governor.
     */
    private void refresh() {
        // Cleared first so that repeated refreshes do not append duplicate rows; fields such as
        // mModel are not reset and keep earlier values if a later read fails.
        mData.clear();

        String[] stat = getCpuState();

        // getCpuState returns either null or a two-element array whose second entry is null when
        // only a model name was found.
        if (stat != null && stat.length == 2) {
            mData.add(new String[]{"Model", stat[0]});
            mModel = stat[0];

            if (stat[1] != null) {
                mData.add(new String[]{"Current Frequency", stat[1]});
                mCurrentFrequency = stat[1];
            }
        }

        // Frequency limits and governor of cpu0
        String cpuMin = readFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq", true);
        String cpuMax = readFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", true);
        String scaleMin = readFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq", true);
        String scaleMax = readFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq", true);
        String governor = readFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor", false);

        mCPUMin = cpuMin;
        mCPUMax = cpuMax;
        mScaleMin = scaleMin;
        mScaleMax = scaleMax;
        mGovernor = governor;

        // A range row is added only when both ends were read, e.g. 300MHz and 1512MHz give "300MHz
        // - 1512MHz".
        if (cpuMin != null && cpuMax != null)
            mData.add(new String[]{"CPU Frequency Range", cpuMin + " - " + cpuMax});
        if (scaleMin != null && scaleMax != null)
            mData.add(new String[]{"Scaling Range", scaleMin + " - " + scaleMax});
        if (governor != null)
            mData.add(new String[]{"Scaling Governor", governor});
    }

    /**
     * Reads only the first line; with freq set, that line is taken as kHz and integer-divided by
     * 1000, so "1512000" and "1512999" both become "1512MHz". Returns null when the file is
     * missing, not a readable regular file, empty, or not a whole number; parse and I/O errors are
     * logged, not thrown.
     */
    private String readFile(String fname, boolean freq) {
        File file = new File(fname);
        String res = null;

        if (file.exists() && file.isFile() && file.canRead()) {
            BufferedReader b = null;

            try {
                b = new BufferedReader(new InputStreamReader(new FileInputStream(file)), 32);
                String line = b.readLine();

                if (line != null) {
                    if (freq)
                        res = String.valueOf(Long.parseLong(line.trim()) / 1000) + "MHz";
                    else
                        res = line.trim();
                }
            } catch (Exception e) {
                Log.e(getClass(), e, e.getLocalizedMessage());
            } finally {
                if (b != null) {
                    try {
                        b.close();
                    } catch (IOException e) {
                        Log.e(getClass(), e, e.getLocalizedMessage());
                    }
                }
            }
        } else
            Log.d(getClass(), "Cannot read file: " + fname);

        return (res);
    }

    /**
     * Reads the CPU model and speed.
     * Trys to read scaling_cur_freq and if that does not succeed, retrieves BogoMips.
     *
     * @return model and speed, or null if the CPU info could not be parsed
     */
    private String[] getCpuState() {
        BufferedReader streamReader = null;
        File scaleFile;
        String[] res = null;

        // Cached system values are copied here as a side effect, so getCPUs and getBogoMIPS have
        // data after a refresh.
        mCPUs = SystemUtils.PROCESSORS;
        mBogoMIPS = SystemUtils.BOGO_MIPS;

        try {
            String processor = null;
            String bogoMIPS = null;
            String model = null;

            scaleFile = new File(F_SCALE_FREQ);

            if (scaleFile.exists()) {
                try {
                    streamReader = new BufferedReader(new InputStreamReader(new FileInputStream(scaleFile)), 32);
                    String line = streamReader.readLine();

                    // bogoMIPS here holds the current scaling frequency in MHz, e.g. "1200000" kHz
                    // becomes "1200"; once it is set, BogoMIPS lines in cpuinfo are ignored.
                    if (line != null)
                        bogoMIPS = String.valueOf(Long.parseLong(line.trim()) / 1000);
                } catch (Exception e) {
                    Log.e(getClass(), e, e.getLocalizedMessage());
                } finally {
                    if (streamReader != null) {
                        try {
                            streamReader.close();
                            // Nulled so that the outer finally does not close this reader again if
                            // opening /proc/cpuinfo throws.
                            streamReader = null;
                        } catch (IOException e) {
                            Log.e(getClass(), e, e.getLocalizedMessage());
                        }
                    }
                }
            } else {
                Log.d(getClass(), "No scaling found, using BogoMips instead");
            }

            // Processor and model name, BogoMIPS only if no scaling frequency was read
            streamReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(F_CPU_INFO))), 1024);

            String line;

            // Scans until the first "model name" line, or until both a Processor line and a
            // BogoMIPS value are known; only the first match of each prefix is kept.
            while ((line = streamReader.readLine()) != null) {
                // Search Processor + speed in BogoMIPS
                if (processor == null && line.startsWith("Processor"))
                    processor = line;
                else if (bogoMIPS == null && line.startsWith("BogoMIPS"))
                    bogoMIPS = line;
                // Model name
                if (model == null && line.startsWith("model name"))
                    model = line;
                // Exit loop
                if (model != null || (processor != null && bogoMIPS != null))
                    break;
            }

            // A model name takes precedence over the Processor path and yields a null frequency,
            // so a scaling frequency read above is not returned in that case.
            if (model != null) {
                int idx = model.indexOf(':');

                if (idx != -1)
                    res = new String[]{model.substring(idx + 1).trim(), null};
                else
                    Log.e(getClass(), null, "Unexpected processor format: " + model);
            } else if (processor != null && bogoMIPS != null) {
                int idx = processor.indexOf(':');

                if (idx != -1) {
                    processor = processor.substring(idx + 1).trim();
                    // A value from the scaling file has no colon and is kept as is, so "1200"
                    // gives "1200MHz"; a cpuinfo line "BogoMIPS : 38.40" gives "38.40MHz".
                    idx = bogoMIPS.indexOf(':');

                    if (idx != -1)
                        bogoMIPS = bogoMIPS.substring(idx + 1).trim();

                    res = new String[]{processor, bogoMIPS + "MHz"};
                } else
                    Log.e(getClass(), null, "Unexpected processor format: " + processor);
            } else
                Log.e(getClass(), null, "Incompatible cpu format");

        } catch (Exception e) {
            // A failure to open or read /proc/cpuinfo lands here and leaves the result null.
            Log.e(getClass(), e, e.getLocalizedMessage());
        } finally {
            if (streamReader != null) {
                try {
                    streamReader.close();
                } catch (IOException e) {
                    Log.e(getClass(), e, e.getLocalizedMessage());
                }
            }
        }

        return (res);
    }

    public int getCPUs() {
        return mCPUs;
    }

    public float getBogoMIPS() {
        return mBogoMIPS;
    }

    public String getCurrentFrequency() {
        return mCurrentFrequency;
    }

    public String getModel() {
        return mModel;
    }

    public String getCPUMin() {
        return mCPUMin;
    }

    public String getCPUMax() {
        return mCPUMax;
    }

    public String getScaleMin() {
        return mScaleMin;
    }

    public String getScaleMax() {
        return mScaleMax;
    }

    public String getGovernor() {
        return mGovernor;
    }
}
