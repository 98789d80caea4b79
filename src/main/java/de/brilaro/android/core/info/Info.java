/*
 * Provides the shared base for the device-information collectors. Each subclass passes one of the
 * numeric type codes to the constructor, fills its own fields in gatherInformation, and reports
 * progress and completion through StatusListener. Callers go through gatherInfoIfNeeded, which
 * stamps the time of the first call and starts gathering only then. getName turns a type code into
 * a display label. The nested Item enum holds named checks with an optional description and
 * resolution text, which subclasses answer through getSuccesValue.
 */
package de.brilaro.android.core.info;

/**
 * Abstrakte Informationsklasse mit dem Typen und divsen anderen daten die static sind
 * 
 * 
 */
public abstract class Info
{
    /**
     * Listener über die status des informationsgewinnung
     */
    public static interface StatusListener
    {
        /***
         * Sobald die Informationen fertig gewonnen worden sind
         */
        public void onDone();

        /**
         * Statusupdate des monitors
         * 
         * @param done
         *            zahle zwischen 0-1
         */
        public void onStatus(float done);
    }

    // SYS INFO
    public static final int TYPE_SENSOR = 0;

    public static final int TYPE_SYSTEM_MEMORY = 1;

    public static final int TYPE_BENCH_CPU_PRIME = 2;

    public static final int TYPE_CPU = 3;

    public static final int TYPE_BATTERY = 4;

    public static final int TYPE_EXTFILELIST = 5;

    public static final int TYPE_MOBILE_CARRIER = 7;

    public static final int TYPE_APPLICATIONS = 6;

    public static final int TYPE_BUILD = 8;
    
    public static final int TYPE_JAVA = 9;
    
    public static final int TYPE_APPLCIATION = 10;
    
    public static final int TYPE_IMAGEPROVIDER = 11;

    public static final int TYPE_DEVICESTORAGE = 12;
    
    public static final int TYPE_SKIA = 13;
    
    public static final int TYPE_CAMERA = 14;

    public static final int TYPE_FD = 15;

    /**
     * Contains each of the sixteen codes 0 to 15 exactly once, but not in ascending order. Code
     * that iterates this array sees the order written here, for example 7 before 8 and 6 after 12.
     */
    public static final int[] ALL_TYPES = { TYPE_SENSOR, TYPE_SYSTEM_MEMORY, TYPE_BENCH_CPU_PRIME, TYPE_CPU, TYPE_BATTERY, TYPE_MOBILE_CARRIER, TYPE_BUILD,
                                                TYPE_JAVA, TYPE_APPLCIATION, TYPE_DEVICESTORAGE, TYPE_APPLICATIONS, TYPE_EXTFILELIST, TYPE_IMAGEPROVIDER, TYPE_SKIA, TYPE_CAMERA, TYPE_FD };

    /**
     * Fixed at construction and never changed. Two subclasses may pass the same code:
     * InfoApplication and InfoApplicationMemory both use TYPE_APPLCIATION, so they report the same
     * name.
     */
    private final int   mType;

    /**
     * Zero means gathering has never been started. Otherwise it holds the wall-clock milliseconds
     * taken when gathering began, not when it finished.
     */
    private long        mLastGathering = 0;

    public Info(final int type)
    {
        mType = type;
    }

    /** 
     * @return einen der TYPEe von Info als int
     * 
     * @see #TYPE_FD
     * @see #TYPE_BATTERY
     * @see #TYPE_EXTFILELIST
     * @see #TYPE_MOBILE_CARRIER
     */
    public int getType()
    {
        return mType;
    }

    /**
     * sammelt die Informationen wenn sie bisher nicht gesammelt worden sind
     */
    public final void gatherInfoIfNeeded(StatusListener listener)
    {
        // The zero test is the only guard. The stamp is set before gatherInformation runs, so a
        // second call made while an asynchronous gather is still pending does not start it again.
        // If gatherInformation throws, the object still counts as gathered.
        if (mLastGathering == 0)
        {
            mLastGathering = System.currentTimeMillis();
            gatherInformation(listener);
        }
    }

    /**
     * Allgemeine informationsgewinnung
     * 
     * @param listener
     *            monitor für den gather status
     */
    protected abstract void gatherInformation(StatusListener listener);

    
    /**
     * @param item das zu {@link Item} für welchen eine erfolgreich Information werden soll
     * @return der erfolgreiche Wert welcher der {@link Item} zurück geben kann
     */
    public abstract Object getSuccesValue(Item item);
    
    /**
     * Pure mapping that never returns null. A code outside the known set yields a fallback label,
     * for example 42 gives "unknown type: 42".
     */
    public static String getName(int type)
    {
        switch (type)
        {
            case TYPE_SENSOR:
                return "Device sensors";

            case TYPE_EXTFILELIST:
                return "SDCard list of files";

            case TYPE_SYSTEM_MEMORY:
                return "System memory";

            case TYPE_BENCH_CPU_PRIME:
                return "CPU benchmark";

            case TYPE_CPU:
                return "CPU properties";

            case TYPE_BATTERY:
                return "battery";

            case TYPE_MOBILE_CARRIER:
                return "mobile carrier";

            case TYPE_APPLICATIONS:
                return "List of applications";

            case TYPE_BUILD:
                return "Android Build";
                
            case TYPE_JAVA:
                return "Java Build";
                
            case TYPE_APPLCIATION:
                return "Information about App. runtime";
                
            case TYPE_IMAGEPROVIDER:
                return "WDY-Virtual Image Provider";
                
            case TYPE_SKIA:
                return "JNI/SKIA";
            case TYPE_CAMERA:
                return "Camera";
            case TYPE_DEVICESTORAGE:
                return "Device Storage Info";
            case TYPE_FD:
                return "OpenFiles";
            default:
                return "unknown type: " + type;
        }
    }

    /**
     * @return einen menschlich lesbaren Namen der Info
     */
    public String getName()
    {
        // Uses the code the subclass passed to the constructor.
        return getName(getType());
    }

    /**
     * @return die infos als string in human readable form
     */
    public String toString()
    {
        // Placeholder text. InfoBattery and InfoBenchCPUPrime override it with their collected
        // data.
        return "not implemented";
    }
    
    /**
     * Each constant has a display name, which toString returns, plus an optional description and
     * an optional resolution. A missing text is stored as a sentinel string, never as null.
     */
    public static enum Item
    {
        Camera_CONTINUES_AUTO_FOCUS("Continous auto focus", "The camera can automaticly set the focus every few seconds")
        , Camera_AUTO_MANUEL_FOCUS("Auto and manual focus", "You can set a focus point manually.")
        , Camera_FOCUS_MACRO("Macro focus", "The camera can setup the lens to focus near objects.")
        , Camera_FOCUS_INFINITY("Infinity focus", "The camera can setup the lens to focus distant objects.")
        , Camera_AUTOEXPOSURE_LOCK("AE Lock", "With AEL you can save a exposure value.")
        , Camera_SETTING_METERING_AREAS("Metering areas", "Camera supports mettering Areas for AEL.")
        , Camera_FLASH_AUTO("Auto flash", "Camera can automaticly decide to use falsh.")
        , Camera_FLASH_OFF("manual disable flash", "You can disable flash manually.")
        , Camera_FLASH_ON("manual enable flash", "You can enable flash manually.")
        , Camera_FLASH_RED_EYE("Red eye detection")
        , Camera_FLASH_TORCH("Torch mode")
        , Camera_SETTING_FOCUS_AREAS("Focus areas", "You can set focus areas manually.")
        , Storage_FREE_SPACE_INTERN("Internal storage space ", "Your device has enough free space on internal storage.") 
        , Storage_FREE_SPACE_EXTERN("External storage space", "Your device has enough free space on SD Card.", "delete some files form your SD Card or insert a bigger SD Card.")
        , Storage_FREE_SPACE_ALL("Enough storage space", "Your device has enough free storage space.")
        , CPU_ARMv7("ARMv7 Prozessor", "A specific processor architecture.")
        , CPU_ARMv6("ARMv6 Prozessor", "A specific processor architecture.")
        , CPU_ARMv5("ARMv5 Prozessor", "A specific processor architecture.")
        , Build_API_LEVEL("Android Version", "Compatibility with your installed Android Version.", "If available you need to update your Android OS.")
        
        
        ; 
        
        /**
         * A missing text is stored as the string "-1" (String.valueOf(-1)), and the has methods
         * compare against that string. A real text that is exactly "-1" would therefore count as
         * missing.
         */
        private static final int NO_VALUE = -1;
        private final String description, name, resolution;
        public boolean hasDescription ()
        {
           // Camera_FLASH_TORCH, built with the one-argument constructor, gives false here.
           // Camera_FLASH_AUTO gives true.
           return !description.equals(String.valueOf(NO_VALUE));
        }
        
        public boolean hasResolution ()
        {
           // True only for the constants built with three arguments, which are
           // Storage_FREE_SPACE_EXTERN and Build_API_LEVEL.
           return !resolution.equals(String.valueOf(NO_VALUE));
        }
        
        /**
         * Returns the sentinel "-1" when there is no resolution, so check hasResolution first.
         */
        public String getResolution ()
        {
            return resolution;
        }
        
        /**
         * Returns the sentinel "-1" when there is no description, so check hasDescription first.
         */
        public String getDescription ()
        {
            return description;
        }
        
        public String toString ()
        {
            return name;
        }
        
        /**
         * Name only: both the description and the resolution get the sentinel.
         */
        Item(String name)
        {
            this(name, String.valueOf(NO_VALUE), String.valueOf(NO_VALUE));
        }
        /**
         * The resolution gets the sentinel.
         */
        Item(String name, String description)
        {
            this(name, description, String.valueOf(NO_VALUE));
        }
        
        Item(String name, String description, String resolution)
        {
            this.name = name;
            this.description = description;
            this.resolution = resolution;
        }
    };
    
    // Camera
    private static final String String_Camera_CONTINUES_AUTO_FOCUS = "The camera can automaticly set the focus every few seconds";
    /**
     * These texts repeat the wording of the Item descriptions, but the enum constants use their
     * own literals. Editing a constant here does not change what an Item returns.
     */
    static final String String_Camera_AUTO_MANUEL_FOCUS = "You can set a focus point manually.";
    static final String String_Camera_FOCUS_MACRO = "The camera can setup the lens to focus near objects.";
    static final String String_Camera_FOCUS_INFINITY = "The camera can setup the lens to focus distant objects.";
    static final String String_Camera_AUTOEXPOSURE_LOCK = "With AEL you can save a exposure value.";
    static final String String_Camera_SETTING_METERING_AREAS = "Camera supports mettering Areas for AEL.";
    static final String String_Camera_FLASH_AUTO = "Camera can automaticly decide to use falsh.";
    static final String String_Camera_FLASH_OFF = "You can disable flash manually.";
    static final String String_Camera_FLASH_ON = "You can enable flash manually.";
    static final String String_Camera_SETTING_FOCUS_AREAS = "You can set focus areas manually.";
    //Storage
    static final String String_Storage_FREE_SPACE_INTERN = "Your device has enough free space on internal storage.";
    static final String String_Storage_FREE_SPACE_EXTERN = "Your device has enough free space on SD Card.";
    static final String String_Storage_FREE_SPACE_EXTERN_resolution = "delete some files form your SD Card or insert a bigger SD Card.";
    static final String String_Storage_FREE_SPACE_ALL = "Your device has enough free storage space.";
    // CPU
    static final String String_CPU_ARM = "A specific processor architecture.";
    static final String String_Build_API_LEVEL = "Compatibility with your installed Android Version.";
    static final String String_Build_API_LEVEL_resolution = "If available you need to update your Android OS.";
}
