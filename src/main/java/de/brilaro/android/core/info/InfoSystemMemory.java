/*
 * Collects system memory figures in bytes from /proc/meminfo and from ActivityManager, and renders
 * them as readable sizes. gatherInformation runs getMemInfo, which scans meminfo for six keys,
 * converts each line with extractMemCount, and then asks ActivityManager for available memory and
 * the low-memory threshold. toString formats the stored fields through formatSize, which shows
 * "not available" for the -1 marker. The getters and toString do not gather anything themselves,
 * so before the first gather every field is still 0.
 */
package de.brilaro.android.core.info;

import android.app.ActivityManager;
import android.content.Context;
import android.text.format.Formatter;


import de.brilaro.core.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class InfoSystemMemory extends Info {
    private long    mTotal;                // total memory
    private long    mFree;                 // free memory
    private long    mBuffers;              // buffers memory
    private long    mCached;               // cached memory
    private long    mSwapTotal;            // swap total
    private long    mSwapFree;             // swap free
    /**
     * Filled from ActivityManager rather than by extractMemCount, so the -1 marker is never
     * assigned here.
     */
    private long    mIdle;                 // idle memory
    private long    mThreshold;            // threshold for system to go to low memory state
    private Context mContext;

    public InfoSystemMemory(Context context) {
        super(1);
        mContext = context;
    }

    @Override
    public Object getSuccesValue(Item e) {
        return false;
    }

    @Override
    protected void gatherInformation(StatusListener statusListener) {
        getMemInfo(mContext);
        statusListener.onDone();
    }

    public String toString() {
        String result = "";
        result += "total: " + formatSize(mTotal, mContext);
        result += "\nfree: " + formatSize(mFree, mContext);
        result += "\nidle: " + formatSize(mIdle, mContext);
        result += "\nthreshold: " + formatSize(mThreshold, mContext);
        result += "\nbuffers: " + formatSize(mBuffers, mContext);
        result += "\ncached: " + formatSize(mCached, mContext);
        result += "\nswap total: " + formatSize(mSwapTotal, mContext);
        result += "\nswap free: " + formatSize(mSwapFree, mContext);
        return result;
    }

    /**
     * Fills all eight memory fields. An exception, such as a missing file or service, is printed
     * and the fields assigned so far keep their new values, while the rest keep their old ones.
     * The finally block closes the reader whether or not reading succeeded.
     */
    private void getMemInfo(Context context) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(
                    "/proc/meminfo"))), 1024);
            String line = null;
            // state counts how many of the six wanted keys have been found, so reading stops once
            // all six are seen. End of file also ends the loop, leaving any unseen key's string
            // null.
            int state = 0;
            String mTotalString = null;
            String mFreeString = null;
            String mBuffersString = null;
            String mCachedString = null;
            String mSwapTotalString = null;
            String mSwapFreeString = null;
            do {
                line = br.readLine();
                if (line == null) {
                    break;
                }
                // The null check takes only the first line for each key, so a repeated prefix
                // cannot count twice toward state. Matching is by line start, so "SwapCached" does
                // not match "Cached".
                if ((mTotalString == null) && (line.startsWith("MemTotal"))) {
                    mTotalString = line;
                    ++state;
                }
                else if ((mFreeString == null) && (line.startsWith("MemFree"))) {
                    mFreeString = line;
                    ++state;
                }
                else if ((mBuffersString == null) && (line.startsWith("Buffers"))) {
                    mBuffersString = line;
                    ++state;
                }
                else if ((mCachedString == null) && (line.startsWith("Cached"))) {
                    mCachedString = line;
                    ++state;
                }
                else if ((mSwapTotalString == null) && (line.startsWith("SwapTotal"))) {
                    mSwapTotalString = line;
                    ++state;
                }
                else if ((mSwapFreeString == null) && (line.startsWith("SwapFree"))) {
                    mSwapFreeString = line;
                    ++state;
                }
            } while ((state < 6));
            // A key that was never found passes null, which extractMemCount turns into -1.
            mTotal = extractMemCount(mTotalString);
            mFree = extractMemCount(mFreeString);
            mBuffers = extractMemCount(mBuffersString);
            mCached = extractMemCount(mCachedString);
            mSwapTotal = extractMemCount(mSwapTotalString);
            mSwapFree = extractMemCount(mSwapFreeString);
            // These two values come from the platform already in bytes, so they need no unit
            // conversion.
            ActivityManager ams = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ams.getMemoryInfo(mi);
            mIdle = mi.availMem;
            mThreshold = mi.threshold;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (br != null) {
                try {
                    br.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Parses a line such as "MemTotal:    2048 kB" into bytes. The text after ':' is trimmed to
     * "2048 kB", the last space splits it into "2048" and "kB", and kB multiplies by 1024, giving
     * 2097152. The result is -1 for null, for a line without a colon or space, or for a number
     * that fails to parse. An unknown unit returns the number unscaled and logs a warning.
     */
    private long extractMemCount(String line) {
        long result = -1;
        if (line != null) {
            int index = line.indexOf(':');
            if (index != -1) {
                line = line.substring(index + 1).trim();
                // lastIndexOf keeps any extra spaces between number and unit on the number side,
                // where trim removes them.
                index = line.lastIndexOf(' ');
                if (index != -1) {
                    String unit = line.substring(index + 1);
                    String num = line.substring(0, index).trim();
                    try {
                        result = Long.parseLong(num);
                        if ("kb".equalsIgnoreCase(unit)) {
                            result = result * 1024;
                        }
                        else if ("mb".equalsIgnoreCase(unit)) {
                            result = result * 1024 * 1024;
                        }
                        else if ("gb".equalsIgnoreCase(unit)) {
                            // result is a long, so the whole product is computed in long and
                            // gigabyte values do not overflow int.
                            result = result * 1024 * 1024 * 1024;
                        }
                        else {
                            Log.w(getClass(), "Unexpected mem unit format: " + line);
                        }
                    }
                    catch (Exception e) {
                        Log.e(getClass(), e, e.getLocalizedMessage());
                    }
                }
                else {
                    Log.e(getClass(), null, "Unexpected mem value format: " + line);
                }
            }
            else {
                Log.e(getClass(), null, "Unexpected mem format: " + line);
            }
        }
        return result;
    }

    private String formatSize(long bytes, Context context) {
        // -1 is the marker extractMemCount returns for an unreadable value. Every other value, 0
        // included, goes to Android's Formatter as a short human-readable size.
        if (bytes == -1) {
            return "not available";
        }
        return Formatter.formatFileSize(context, bytes);
    }

    /** @return total memory in bytes */
    public long getTotal() {
        return mTotal;
    }

    /** @return free memory in bytes */
    public long getFree() {
        return mFree;
    }

    /** @return buffers memory in bytes */
    public long getBuffers() {
        return mBuffers;
    }

    /** @return cached memory in bytes */
    public long getCached() {
        return mCached;
    }

    /** @return swap total memory in bytes */
    public long getSwapTotal() {
        return mSwapTotal;
    }

    /** @return swap free memory in bytes */
    public long getSwapFree() {
        return mSwapFree;
    }

    /**
     * Available memory in bytes as ActivityManager reports it, not a meminfo value.
     */
    public long getIdle() {
        return mIdle;
    }

    /**
     * Low-memory threshold in bytes from ActivityManager.
     */
    public long getThreshold() {
        return mThreshold;
    }
}
