package de.brilaro.lib.info;

/**
 * Abstract Info class
 */
public abstract class Info {

    /**
     * Every type constant in display order, which differs from numeric order.
     */
    public static final int[] ALL_TYPES={
            Info.TYPE_SENSOR,
            Info.TYPE_SYSTEM_MEMORY,
            Info.TYPE_BENCH_CPU_PRIME,
            Info.TYPE_CPU,
            Info.TYPE_BATTERY,
            Info.TYPE_MOBILE_CARRIER,
            Info.TYPE_BUILD,
            Info.TYPE_JAVA,
            Info.TYPE_APPLCIATION,
            Info.TYPE_DEVICESTORAGE,
            Info.TYPE_APPLICATIONS,
            Info.TYPE_EXTFILELIST,
            Info.TYPE_IMAGEPROVIDER,
    };
    public static final int TYPE_SENSOR=0;

    public static final int TYPE_SYSTEM_MEMORY=1;

    public static final int TYPE_BENCH_CPU_PRIME=2;

    public static final int TYPE_CPU=3;

    public static final int TYPE_BATTERY=4;

    public static final int TYPE_EXTFILELIST=5;
    /**
     * Type values are not contiguous in declaration order; 10, 11 and 12 are declared apart from
     * the rest.
     */
    public static final int TYPE_DEVICESTORAGE=12;

    public static final int TYPE_APPLICATIONS=6;

    public static final int TYPE_APPLCIATION=10;

    public static final int TYPE_MOBILE_CARRIER=7;

    public static final int TYPE_BUILD=8;

    public static final int TYPE_JAVA=9;

    public static final int TYPE_IMAGEPROVIDER=11;

    /**
     * Non blocking interface to the progress/status of each info type
     */
    public static interface StatusListener{
        /**
         * Called to report the progress while the information is gathered.
         * Note that not every Info reports a status.
         * Must not block for most time, so don't run heavy code.
         */
        public void onStatus(float status);

        /**
         * Is called if the information was
         * gathered.
         * Must not block for most time, so don't run heavy code.
         */
        public void onDone();
    }

    /**
     * Zero means "never gathered"; it becomes the time of the first gathering.
     */
    private long mLastGathering=0L;
    private final int mType;

    /**
     * Creates unregistered {@link Info}. To start gathering, use {@link #gatherInfoIfNeeded(StatusListener)}.
     */
    public Info(int type){
        mType=type;
    }

    public int getType(){
        return mType;
    }

    /**
     * Gathers the information only on the first call.
     */
    public final void gatherInfoIfNeeded(final StatusListener l){
        // Not synchronized, so concurrent first calls may both gather.
        if(mLastGathering==0L){
            mLastGathering=System.currentTimeMillis();
            gatherInformation(l);
        }
    }

    /**
     * Maps a type constant to a readable label; unknown values yield a message containing the
     * number.
     */
    public static String getName(final int type){
        String s;
        switch(type){
           case TYPE_SENSOR:s="Device sensors";break;
           case TYPE_SYSTEM_MEMORY:s="System memory";break;
           case TYPE_BENCH_CPU_PRIME:s="CPU benchmark";break;
           case TYPE_CPU:s="CPU properties";break;
           case TYPE_BATTERY:s="battery";break;
           case TYPE_MOBILE_CARRIER:s="mobile carrier";break;
           case TYPE_BUILD:s="Android Build";break;
           case TYPE_JAVA:s="Java Build";break;
           case TYPE_APPLCIATION:s="Information about App. runtime";break;
           case TYPE_DEVICESTORAGE:s="Device Storage Info";break;
           case TYPE_APPLICATIONS:s="List of applications";break;
           case TYPE_EXTFILELIST:s="SDCard list of files";break;
           case TYPE_IMAGEPROVIDER:s="WDY-Virtual Image Provider";break;
           default:s="unknown type: "+type;

        }
        return s;
    }

    public String getName(){
        return getName(getType());
    }

    @Override
    public String toString(){
        return "not implemented";
    }

    /**
     * protected abstract method called by {@link #gatherInfoIfNeeded(StatusListener)}
     */
    protected abstract void gatherInformation(final StatusListener l);

}
