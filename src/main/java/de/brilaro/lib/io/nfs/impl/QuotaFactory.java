/*
 * Lazily created single factory that builds Quota instances; createRingBuffer maps the public
 * RingBufferRule enum onto the int purge mode that QuotaRingBuffer expects.
 */
package de.brilaro.lib.io.nfs.impl;

import de.brilaro.lib.io.nfs.Quota;

public class QuotaFactory {
    /**
     * Byte sizes for limits: 16 * 1024 * 1024 = 16777216 bytes, with each following constant
     * doubling up to 128 MiB.
     */
    public static final int MB_16 = 16*1024*1024;
    public static final int MB_32 = 32*1024*1024;
    public static final int MB_64 = 64*1024*1024;
    public static final int MB_128 = 128*1024*1024;
    public static enum RingBufferRule{PURGE_OLDEST,PURGE_LEAST_USED};

    private static QuotaFactory sInstance;

    private QuotaFactory(){

    }

    public static QuotaFactory getInstance(){
        if(sInstance == null){
            sInstance = new QuotaFactory();
        }
        return sInstance;
    }

    public Quota createRingBuffer(long size,RingBufferRule rule){
        int i;
        // Any rule other than PURGE_OLDEST, including null, selects least-read purging.
        if(rule == RingBufferRule.PURGE_OLDEST){
            i = QuotaRingBuffer.PURGE_OLDEST;
        }else{
            i = QuotaRingBuffer.PURGE_LEAST_READ;
        }
        QuotaRingBuffer q = new QuotaRingBuffer(size,i);
        return q;
    }

    public Quota createUnlimitedBuffer(){
        return null;
    }



}
