/*
 * Reads the system-wide memory snapshot and the per-app heap limits from ActivityManager in one
 * synchronous call, then reports done. It registers under TYPE_APPLCIATION, so getName gives it
 * the same label as InfoApplication. Getters return null or 0 until gathering has run.
 */
package de.brilaro.android.core.info;

import android.app.ActivityManager;
import android.content.Context;

import de.brilaro.android.core.api.API;

public class InfoApplicationMemory extends Info
{
    private Context                mContext;
    private ActivityManager.MemoryInfo mMemoryInfo;
    private int                    mMemoryClass;
    private int                    mMemoryLargeClass;

    public InfoApplicationMemory(Context context)
    {
        super(Info.TYPE_APPLCIATION);
        
        mContext = context;
    }

    @Override
    protected void gatherInformation(final StatusListener listener)
    {
        ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        mMemoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mMemoryInfo);
        
        // Per-app heap limit in megabytes, as ActivityManager reports it.
        mMemoryClass = am.getMemoryClass();
        
        // getLargeMemoryClass gibt es erst ab API 11
        if (API.SDK_CURRENT >= 11)
        {
            // Below API 11 this field keeps its default of 0.
            mMemoryLargeClass = am.getLargeMemoryClass();
        }
        
        listener.onDone();
    }

    public ActivityManager.MemoryInfo getMemoryInfo()
    {
        return mMemoryInfo;
    }

    public int getMemoryClass()
    {
        return mMemoryClass;
    }

    /**
     * only supported from API 11
     * 
     * @return die large memory class, unter API 11 immer 0
     */
    public int getMemoryLargeClass()
    {
        return mMemoryLargeClass;
    }

    @Override
    public Object getSuccesValue (Item item)
    {
        // Returns false for every item.
        return false;
    }

    
}
