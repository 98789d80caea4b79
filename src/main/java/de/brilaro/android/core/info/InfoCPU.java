/*
 * Gathers processor details from kernel files under /proc and /sys and keeps them both as fields
 * and as an ordered list of label-value pairs for display. gatherInformation runs refresh, which
 * calls getCpuState for the model and current frequency and readFile for the cpu0 frequency limits
 * and governor, then waits four seconds before signalling completion. toString renders the pair
 * list. getSuccesValue matches the parsed model against an architecture prefix, so refresh must
 * have set a model before it is called.
 */
package de.brilaro.android.core.info;

import de.brilaro.android.core.utils.UtilsSystem;
import de.brilaro.core.log.Log;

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
     * Label-value pairs in the order refresh adds them; toString prints one per line as "label:
     * value".
     */
    private ArrayList<String[]> mData = new ArrayList<String[]>();
    private String mModel;
    private int mCPUs;
    private float mBogoMIPS;
    private String mCurrentFrequency;
    private String mCPUMin, mCPUMax, mScaleMin, mScaleMax, mGovernor;

    public String getItemName(Item item) {
        switch (item) {
            case CPU_ARMv7:
                return "ARMv7";
            case CPU_ARMv6:
                return "ARMv6";
            case CPU_ARMv5:
                return "ARMv5";
            default:
                return "unknown";
        }
    }

    @Override
    public Object getSuccesValue(Item item) {
        // A null model means refresh has not run or cpuinfo could not be parsed, and this is
        // reported by throwing rather than by answering false.
        if (getModel() == null) {
            throw new RuntimeException("unknown cpu model");

        }
        // Case-insensitive prefix test: a model "ARMv7 Processor rev 10" with CPU_ARMv7 becomes
        // "armv7 processor rev 10" against "armv7", giving true. Any other item compares against
        // "unknown".
        return getModel().toLowerCase().startsWith(getItemName(item).toString().toLowerCase());
    }


    public InfoCPU() {
        super(3);
    }

    @Override
    protected void gatherInformation(StatusListener listener) {
        refresh();

        try {
            // Blocks the calling thread for four seconds before onDone; an interrupt ends the wait
            // early, and completion is still reported.
            Thread.sleep(4000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        listener.onDone();
    }

    @Override
    public String toString() {

        String out = "";
        int i = 0;
        for (String[] item : mData) {
            ++i;
            if (i > 1) {
                out += "\n";
            }
            out += item[0] + ": " + item[1];
        }

        return out;
    }

    private void refresh() {
        // Cleared first so that repeated refreshes do not duplicate pairs. mModel and
        // mCurrentFrequency are overwritten only on success, so they keep their earlier values
        // when the cpu state cannot be read.
        mData.clear();
        String[] state = getCpuState();
        if (state != null && state.length == 2) {
            mData.add(new String[]{"Model", state[0]});
            mModel = state[0];
            if (state[1] != null) {
                mData.add(new String[]{"Current Frequency", state[1]});
                mCurrentFrequency = state[1];
            }

        }

        String sCPUMin = readFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq", true);
        String sCPUMax = readFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", true);
        String sScaleMin = readFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq", true);
        String sScaleMax = readFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq", true);
        String sGovernor = readFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor", false);
        // Assigned unconditionally, so a file that has become unreadable resets its field to null.
        mCPUMin = sCPUMin;
        mCPUMax = sCPUMax;
        mScaleMin = sScaleMin;
        mScaleMax = sScaleMax;
        mGovernor = sGovernor;
        if (sCPUMin != null && sCPUMax != null) {
            mData.add(new String[]{"CPU Frequency Range", sCPUMin + " - " + sCPUMax});
        }
        if (sScaleMin != null && sScaleMax != null) {
            mData.add(new String[]{"Scaling Range", sScaleMin + " - " + sScaleMax});
        }
        if (sGovernor != null) {
            mData.add(new String[]{"Scaling Governor", sGovernor});
        }
    }

    /**
     * Returns the trimmed first line, or null when the file is missing, unreadable or empty, or
     * fails to parse. With frequency set, the value is read as kHz and truncated to whole MHz:
     * "1512000" becomes "1512MHz", and "998999" becomes "998MHz".
     */
    private String readFile(String file, boolean frequency) {
        String line = null;
        File f = new File(file);
        if (!f.exists() || !f.isFile() || !f.canRead()) {
            Log.d(getClass(), "Cannot read file: " + file);
            return null;
        }
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(f)), 32);

            line = br.readLine();
            if (line == null) {
                return null;
            } else if (frequency) {
                long freq = Long.parseLong(line.trim()) / 1000;
                line = String.valueOf(freq) + "MHz";
            } else {
                line = line.trim();
            }
            return line;
        } catch (Exception e) {
            Log.e(getClass(), e, e.getLocalizedMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    Log.e(getClass(), ex, ex.getLocalizedMessage());

                }
            }
        }
        return null;
    }

    /**
     * Returns {model, frequency} or null. The frequency first comes from the scaling file as a
     * bare MHz number. If that file is missing or its value fails to parse, the first BogoMIPS
     * line of cpuinfo stands in. A failure to open cpuinfo is logged and gives null.
     */
    private String[] getCpuState() {
        BufferedReader br = null;
        try {
            mCPUs = UtilsSystem.PROCESSORS;
            mBogoMIPS = UtilsSystem.BOGO_MIPS;
            String freq = null;
            File f = new File(F_SCALE_FREQ);
            if (!f.exists()) {
                Log.d(getClass(), "No scaling found, using BogoMips instead");
            } else {
                try {
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(f)), 32);

                    String line = br.readLine();
                    if (line != null) {
                        long mhz = Long.parseLong(line.trim()) / 1000;
                        freq = String.valueOf(mhz);
                    }
                } catch (Exception e) {
                    Log.e(getClass(), e, e.getLocalizedMessage());
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                            // Cleared so that the outer finally cannot close this already closed
                            // reader again if opening cpuinfo fails.
                            br = null;
                        } catch (IOException ex) {
                            Log.e(getClass(), ex, ex.getLocalizedMessage());

                        }
                    }
                }
            }

            f = new File(F_CPU_INFO);
            br = new BufferedReader(new InputStreamReader(new FileInputStream(f)), 1024);
            String name = null;
            String[] out = null;
            String line;

            // stop at the first "model name" line, or once both processor name and frequency are known
            while ((line = br.readLine()) != null) {
                // startsWith is case-sensitive, so only a capitalised "Processor" header matches,
                // not the lower-case per-core "processor" lines.
                if (name == null && line.startsWith("Processor")) {
                    name = line;
                } else if (freq == null && line.startsWith("BogoMIPS")) {
                    freq = line;
                }
                // A "model name" line wins outright: the text after its colon becomes the model,
                // and the frequency slot stays null.
                if (out == null && line.startsWith("model name")) {
                    out = new String[2];
                    int s = line.indexOf(':');
                    if (s != -1) {
                        out[0] = line.substring(s + 1).trim();
                        out[1] = null;
                        break;
                    } else {
                        Log.e(getClass(), null, "Unexpected processor format: " + line);
                        return null;
                    }
                } else if (name != null && freq != null) {
                    break;
                }
            }
            if (out != null) {
                return out;
            } else if (name != null && freq != null) {
                out = new String[2];
                int s = name.indexOf(':');
                if (s != -1) {
                    out[0] = name.substring(s + 1).trim();
                } else {
                    Log.e(getClass(), null, "Unexpected processor format: " + name);
                    return null;
                }
                s = freq.indexOf(':');
                if (s != -1) {
                    // "BogoMIPS : 38.40" gives "38.40MHz"; a scaling value such as "1512" has no
                    // colon and gives "1512MHz".
                    out[1] = freq.substring(s + 1).trim() + "MHz";
                } else {
                    out[1] = freq + "MHz";
                }
            } else {
                Log.e(getClass(), null, "Incompatible cpu format");
                return null;
            }

            return out;
        } catch (Exception e) {
            Log.e(getClass(), e, e.getLocalizedMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    Log.e(getClass(), ex, ex.getLocalizedMessage());
                }
            }
        }
        return null;
    }

    /**
     * Copied from UtilsSystem inside getCpuState, so it stays 0 until refresh has run.
     */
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
