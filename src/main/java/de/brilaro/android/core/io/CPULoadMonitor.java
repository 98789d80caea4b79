/*
 * Measures per-CPU load by reading tick counters from /proc/stat and comparing each sample with
 * the one before it. Every updateTicks call swaps two CPUTicks arrays, so the older sample becomes
 * "last" and its array is reused for the new read. The tick differences then fill the same CPULoad
 * objects that getCPULoad returns, so callers see the values change in place. The first call
 * compares against zeroed counters and so reports load over all the ticks counted so far, not over
 * an interval. The arrays are sized once from UtilsSystem's processor count when the object is
 * constructed.
 */
package de.brilaro.android.core.io;

import de.brilaro.android.core.utils.UtilsSystem;
import de.brilaro.core.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Computes per-CPU load from the tick counters in /proc/stat.
 */
public class CPULoadMonitor {
    /**
     * Column positions of the tick fields in a /proc/stat cpu line, counted after the label.
     */
    public static final int USER   = 0;
    public static final int NICE   = 1;
    public static final int SYSTEM = 2;
    public static final int IDLE   = 3;
    public static final int IOWAIT = 4;
    public static final int IRQ    = 5;
    public static final int SOFTIRQ= 6;
    
    /**
     * Holds the first four tick counters of one per-CPU line; active tells whether the latest
     * parse completed.
     */
    public static class CPUTicks {
        public int  user;        // ユーザモード時間
        public int  nice;        // ユーザモード時間(ニース優先時)
        public int  system;      // システムモード時間
        public int  idle;        // アイドルタスク時間
        public boolean active;
        
        /**
         * Only lines starting with 'c' are parsed; any other line leaves active false. A value is
         * only taken when a space follows it, so "cpu0 100 5 40 900 3 0 0" gives user=100, nice=5,
         * system=40 and idle=900, and the loop stops once field passes 3. On a parse error active
         * stays false, but fields parsed before the error keep their new values.
         */
        public void parse(String value) {
            active = false;
            if (value.charAt(0)=='c') {
                // Drops the "cpuN" label up to the first space, so cpu10 and above work too.
                value = value.substring(value.indexOf(' ') + 1).trim();
                try {
                    StringBuilder member = new StringBuilder();
                    int field = 0;
                    for (int i=0;i<value.length() && field<=3;i++) {
                        char c = value.charAt(i);
                        if (c==' ') {
                            String val = member.toString();
                            member.setLength(0);
                            switch (field++) {
                            case 0:
                                user = Integer.parseInt(val);
                                break;
                            case 1:
                                nice = Integer.parseInt(val);
                                break;
                            case 2:
                                system = Integer.parseInt(val);
                                break;
                            case 3:
                                idle = Integer.parseInt(val);
                                break;
                            }
                        }
                        else
                            member.append(c);
                    }
                    // Reached only when every field read parsed as an integer.
                    active = true;
                }
                catch (Exception ex) {
                    Log.d(getClass(),"can't parse ticks " + value);
                }
            }
        }
        
    }
    
    public static class CPULoad {
        public boolean  active;
        public int      cpuNo;
        public int      totalTicks;
        public int      userTicks;
        public int      niceTicks;
        public int      idleTicks;
        public int      systemTicks;
        public float    total;
        public float    user;
        public float    system;
        public float    nice;
        public float    idle;
    }

    /**
     * The two tick arrays take turns: one holds the previous sample and the other receives the
     * next read.
     */
    private CPUTicks[] mLastEach;
    private CPUTicks[] mCurrentEach;
    private int mCPUCount;
    /**
     * One CPULoad per CPU, created once in setup and overwritten in place by each updateTicks.
     */
    private CPULoad[] mCurrentCPULoad;

    public CPULoadMonitor() {
        setup();
    }

    public int getCPUCount() {
        return mCPUCount;
    }

    /**
     * At least two calls are needed for an interval load, because the first compares against
     * zeroed counters. Any read or parse error is rethrown as a RuntimeException.
     */
    public void updateTicks() {
        try {
            FileInputStream fis = new FileInputStream(new File("/proc/stat"));
            BufferedReader br = new BufferedReader(new InputStreamReader(fis),8*1024);
            String ln;
            // skip the aggregated "cpu" line
            ln = br.readLine();
            // Swapping keeps the previous sample as last without copying and reuses the older
            // array for the new read.
            CPUTicks[] tmp = mLastEach;
            mLastEach = mCurrentEach;
            mCurrentEach = tmp;
            // Per-CPU lines are stored by the number in their label; CPUs without a line (offline)
            // are marked inactive.
            for (int i=0;i<mCPUCount;i++) {
                mCurrentEach[i].active = false;
            }
            // Reading stops at the first line that does not start with "cpu", since the per-CPU
            // lines come first. The number in the label picks the slot, so "cpu3 ..." goes to
            // index 3, and numbers at or above the CPU count are ignored.
            while ((ln = br.readLine()) != null && ln.startsWith("cpu")) {
                int no = Integer.parseInt(ln.substring(3, ln.indexOf(' ')));
                if (no < mCPUCount)
                    mCurrentEach[no].parse(ln);
            }
            br.close();
            
            for (int i=0;i<mCPUCount;i++) {
                CPULoad load = mCurrentCPULoad[i];
                CPUTicks last = mLastEach[i];
                CPUTicks current = mCurrentEach[i];
                
                int user  = current.user   - last.user;   // 前回との差分   
                int nice  = current.nice   - last.nice;   // 前回との差分
                int sys   = current.system - last.system; // 前回との差分
                int idle  = current.idle   - last.idle;   // 前回との差分

                // The denominator counts all ticks in the interval. If it is 0 it is replaced by 1
                // so the fractions are not NaN.
                float d = (user + nice + sys) + idle;
                if (d==0)
                    d = 1;
                // active copies whether this CPU's line was present and parsed in the latest
                // sample.
                load.active = current.active;
                load.totalTicks = (user + nice + sys);
                load.userTicks = user;
                load.niceTicks = nice;
                load.idleTicks = idle;
                load.systemTicks = sys;
                // sys + user を使用
                load.total =  ((user + sys) / d);  
                load.user = ((user   ) / d);
                load.system = sys   / d;
                load.nice =  ((nice ) / d);
                load.idle = ((idle ) / d);
                load.cpuNo = i;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public CPULoad[] getCPULoad() {
        return mCurrentCPULoad;
    }

    /**
     * Fills every slot of all three arrays, so updateTicks never meets a null entry.
     */
    private void setup() {
        mCPUCount = UtilsSystem.PROCESSORS;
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
