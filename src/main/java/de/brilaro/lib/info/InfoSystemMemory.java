/*
 * Takes a snapshot of system memory figures. gatherInformation reads the memory and swap counters
 * from /proc/meminfo and the available memory and low-memory threshold from the Android
 * ActivityManager into fields, then signals the listener. The getters and toString report those
 * fields afterwards. Each /proc/meminfo value is converted to bytes by extractMemCount, which
 * returns -1 for a missing or unreadable line. formatSize shows that -1 as "not available" and any
 * other count as a human-readable size. The fields hold 0 until gatherInformation has run.
 */
package de.brilaro.lib.info;

import android.app.ActivityManager;
import android.content.Context;
import android.text.format.Formatter;

import de.brilaro.lib.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class InfoSystemMemory extends Info
{
    /**
     * Byte counts parsed from /proc/meminfo; -1 when the line was absent or could not be parsed.
     */
    private long mTotal;
    private long mFree;
    /**
     * mIdle and mThreshold come from ActivityManager.MemoryInfo availMem and threshold, not from
     * /proc/meminfo.
     */
    private long mIdle;
    private long mThreshold;
    private long mBuffers;
    private long mCached;
    private long mSwapTotal;
    private long mSwapFree;

    /**
     * The Context is needed both for the ActivityManager lookup and by Formatter.formatFileSize in
     * toString.
     */
    private Context mContext;
    public InfoSystemMemory(Context context)
    {
        super(1);
        mContext=context;
    }

    @Override protected void gatherInformation(StatusListener statusListener)
    {
        // Runs synchronously on the calling thread, so onDone fires only after the fields are
        // filled or the read has failed.
        getMemInfo(mContext);
        statusListener.onDone();
    }


    @Override
    public String toString()
    {
        String res="";

        res+="total: " + formatSize(mTotal,mContext);
        res+="\nfree: " +formatSize(mFree,mContext);
        res+="\nidle: " +formatSize(mIdle,mContext);
        res+="\nthreshold: "+formatSize(mThreshold,mContext);
        res+="\nbuffers: " +formatSize(mBuffers,mContext);
        res+="\ncached: " + formatSize(mCached,mContext);
        res+="\nswap total: " +formatSize(mSwapTotal,mContext);
        res+="\nswap free: " +formatSize(mSwapFree,mContext);

        return res;
    }

    private void getMemInfo(Context ctx)
    {
        BufferedReader bufferedReader=null;
        try
        {
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/meminfo"))), 1024);

            // Each holder keeps only the first line with its prefix, because of the ==null guards;
            // startsWith means "SwapCached" does not match "Cached".
            String tMem=null,fMem=null,cMem=null,bMem=null, tswap=null,fSwap=null;
            String tmp;
            while ((tmp=bufferedReader.readLine())!=null)
            {
                if (tMem==null&&tmp.startsWith("MemTotal"))
                    tMem=tmp;
                else if (fMem==null&&tmp.startsWith("MemFree"))
                    fMem=tmp;
                else if (bMem==null&&tmp.startsWith("Buffers"))
                    bMem=tmp;
                else if (cMem==null&&tmp.startsWith("Cached"))
                    cMem=tmp;
                else if (tswap==null&&tmp.startsWith("SwapTotal"))
                    tswap=tmp;
                else if (fSwap==null&&tmp.startsWith("SwapFree"))
                    fSwap=tmp;

                //exit condition
                if (tMem!=null&&fMem!=null&&bMem!=null&&cMem!=null&&tswap!=null&&fSwap!=null)
                    break;
            }

            // A label that never appeared leaves its holder null, which extractMemCount turns into
            // -1.
            mTotal=extractMemCount(tMem);
            mFree=extractMemCount(fMem);
            mBuffers=extractMemCount(bMem);
            mCached=extractMemCount(cMem);
            mSwapTotal=extractMemCount(tswap);
            mSwapFree=extractMemCount(fSwap);


            //get idle mem
            ActivityManager activityManager=(ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // availMem and threshold are already byte counts, so they are stored without
            // conversion.
            android.app.ActivityManager.MemoryInfo memoryInfo=new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            mIdle=memoryInfo.availMem;
            mThreshold=memoryInfo.threshold;

        }
        catch (Exception e1)
        {
            // Any failure, including an unreadable /proc/meminfo, is only printed; fields not yet
            // assigned keep their earlier values (0 on the first run), which toString then shows
            // as a size rather than "not available".
            e1.printStackTrace();
        }
        finally
        {
            // The reader stays null if opening the file failed, so there is nothing to close.
            if (bufferedReader!=null)
            {
                try
                {
                    bufferedReader.close();
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * results as byte count
     * @param line a line of /proc/meminfo
     * @return the byte count or -1
     */
    private long extractMemCount(String line)
    {
        if (line!=null)
        {
            int idx = line.indexOf(':');
            if (idx == -1)
            {
                Log.e(getClass(), null,"Unexpected mem format: "+line);
                return -1;
            }
            // For example "MemTotal:       3857040 kB" becomes "3857040 kB"; the last space splits
            // the value "3857040" from the unit "kB", giving 3857040 * 1024 = 3949608960 bytes.
            String tmp2 = line.substring(idx + 1).trim();
            idx = tmp2.lastIndexOf(' ');
            // A value with no unit, such as "0", contains no space and yields -1.
            if (idx==-1)
            {
                Log.e(getClass(), null,"Unexpected mem value format: "+tmp2);
                return -1;
            }
            String unit=tmp2.substring(idx+1);
            try
            {
                long fval=Long.parseLong(tmp2.substring(0, idx).trim());
                // Units are compared case-insensitively; any other unit is logged and the number
                // is returned unscaled.
                if ("kb".equalsIgnoreCase(unit))
                    fval*=1024;
                else if ("mb".equalsIgnoreCase(unit))
                    fval*=1024*1024;
                else if ("gb".equalsIgnoreCase(unit))
                    fval*=1024*1024*1024;
                else
                    Log.w(getClass(), "Unexpected mem unit format: "+tmp2);

                return fval;
            }
            catch (Exception e)
            {
                // A non-numeric value is logged and falls through to the -1 return below.
                Log.e(getClass(), e, e.getLocalizedMessage());

            }
        }
        return -1;
    }

    /**
     * takes bytes
     */
    private String formatSize(long fval,Context ctx)
    {
        // Only -1 counts as unavailable; 0 and other values are passed to Formatter.
        if (fval==-1)
            return "not available";
        else
            return Formatter.formatFileSize(ctx,fval);
    }

    /**
     * total in bytes
     */
    public long getTotal()
    {
        return mTotal;
    }

    /**
     * in bytes
     */
    public long getFree()
    {
        return mFree;
    }

    /**
     * byte count
     */
    public long getBuffers()
    {
        return mBuffers;
    }

    /**
     * in bytes
     */
    public long getCached()
    {
        return mCached;
    }

    /**
     * in bytes
     */
    public long getSwapTotal()
    {
        return mSwapTotal;
    }

    /**
     * in bytes
     */
    public long getSwapFree()
    {
        return mSwapFree;
    }

    /** in bytes
     */
    public long getIdle()
    {
        // Set from ActivityManager in getMemInfo; 0 if that step never ran.
        return mIdle;
    }

    /**
     * in bytes
     */
    public long getThreshold()
    {
        // Set from ActivityManager in getMemInfo; 0 if that step never ran.
        return mThreshold;
    }
}
