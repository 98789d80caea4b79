/*
 * Reads battery state asynchronously. gatherInformation registers a receiver for the sticky
 * ACTION_BATTERY_CHANGED broadcast. The receiver parses the intent extras into typed fields and
 * into mData as label/value pairs, then unregisters itself and calls onDone. Until that callback,
 * the getters return null or 0 and toString returns "". toString joins mData into "key: value"
 * lines.
 */
package de.brilaro.android.core.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;

/** 
 * Encapsuliert Battery Informationen.
 * 
 * 
 */
public class InfoBattery extends Info
{
    /**
     * Class names of system settings screens. Each is probed with getSettingsIntent and listed in
     * mData only if the settings app can resolve it.
     */
    private static final String PUS = "com.android.settings.fuelgauge.PowerUsageSummary";
    private static final String BH = "com.android.settings.battery_history.BatteryHistory";

    private String mTechnology;
    private int mVoltage;
    private int mLoadLevel;
    private float mTemperature;
    private String mPlugged;
    private String mStatus;
    private String mHealth;
    private Context          mContext;
    /**
     * Ordered [label, value] pairs rebuilt on each broadcast. A value may be null, for example
     * when the technology extra is missing or for the settings entries.
     */
    private ArrayList<String[]> mData = new ArrayList<String[]>();

    public static final String PLUGGED_UNKOWN = "unkown";
    public static final String PLUGGED_AC = "ac";
    public static final String PLUGGED_USB = "usb";
    public static final String PLUGGED_AC_USB = "ac_usb";
    
    public static final String STATUS_UNKOWN = "unkown";
    public static final String STATUS_CHARGING = "charging";
    public static final String STATUS_DISCHARGING = "discharging";
    public static final String STATUS_NOT_CHARGING = "notcharging";
    public static final String STATUS_FULL = "full";

    public static final String HEALTH_UNKOWN = "unkown";
    public static final String HEALTH_GOOD = "good";
    public static final String HEALTH_OVERHEAT = "overheat";
    public static final String HEALTH_DEAD = "dead";
    public static final String HEALTH_OVERVOLTAGE = "overvoltage";
    public static final String HEALTH_UNKOWNFAILURE = "unkownfailure";

    /**
     * Kept because onDone is called later from the receiver, not from gatherInformation.
     */
    private Info.StatusListener mListener;

    /**
     * Baut einen neuen Monitor für den Akku der über Receiver Intents arbeitet.
     */
    public InfoBattery(Context context)
    {
        super(Info.TYPE_BATTERY);
        mContext = context;
    }

    @Override
    protected void gatherInformation(StatusListener listener)
    {
        mListener = listener;
        // One-shot: the receiver unregisters itself after the first broadcast it gets, which for a
        // sticky action normally arrives right after registering.
        mContext.registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A broadcast with any other action skips all parsing, but the receiver still
            // unregisters and calls onDone below.
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
            {
                mData.clear();

                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // Percentage with integer truncation: level 45 with scale 50 gives 90, and level 2
                // with scale 3 gives 66.
                mLoadLevel = (level * 100) / scale;
                String load = String.valueOf(mLoadLevel) + "%";
                mData.add(new String[] { "batt-level", load });

                int health = intent.getIntExtra("health", BatteryManager.BATTERY_HEALTH_UNKNOWN);
                String healthString;
                // Any code not listed falls back to HEALTH_UNKOWN.
                switch (health)
                {
                    case BatteryManager.BATTERY_HEALTH_GOOD:
                        healthString = HEALTH_GOOD;
                    break;
                    case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                        healthString = HEALTH_OVERHEAT;
                    break;
                    case BatteryManager.BATTERY_HEALTH_DEAD:
                        healthString = HEALTH_DEAD;
                    break;
                    case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                        healthString = HEALTH_OVERVOLTAGE;
                    break;
                    case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                        healthString = HEALTH_UNKOWNFAILURE;
                    break;
                    case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                        healthString = HEALTH_UNKOWN;
                    break;
                    default:
                        healthString = HEALTH_UNKOWN;
                    break;
                }
                mHealth = healthString;
                mData.add(new String[] { "health", healthString });

                String statusString;
                int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                // Any code not listed falls back to STATUS_UNKOWN.
                switch (status)
                {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        statusString = STATUS_CHARGING;
                    break;

                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        statusString = STATUS_DISCHARGING;
                    break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        statusString = STATUS_NOT_CHARGING;
                    break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        statusString = STATUS_FULL;
                    break;
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                        statusString = STATUS_UNKOWN;
                    break;
                    default:
                        statusString = STATUS_UNKOWN;
                    break;
                }
                mStatus = statusString;
                mData.add(new String[] { "battstatus", statusString });

                String techStr = intent.getStringExtra("technology");
                mData.add(new String[] { "tech", techStr });
                mTechnology = techStr;

                // A reading of 4100 shows as "4100mV". A missing extra gives 0.
                String voltageStr = intent.getIntExtra("voltage", 0) + "mV";
                mVoltage = intent.getIntExtra("voltage", 0);
                mData.add(new String[] { "bat_voltage", voltageStr });

                // Temperatur kommt in Zehntel Grad Celsius, Fahrenheit-Anteil in Hundertstel
                int celsTmp = intent.getIntExtra("temperature", 0);
                // Fahrenheit in hundredths: 250 tenths (25.0°C) gives 250*18+3200 = 7700, printed
                // as "77.0°F". For -200 (-20.0°C) the result is -400: the sign is added separately
                // and both parts use Math.abs, giving "-4.0°F".
                int fahrTmp = celsTmp * 18 + 3200;
                String temperature = celsTmp / 10f + "°C" + " / "
                                             + (fahrTmp < 0 ? "-" : "") + Math.abs(fahrTmp / 100) + "." + Math.abs(fahrTmp % 100) + "°F";
                // The float is computed directly from the tenths value, so negative values such
                // as -5 give -0.5.
                mTemperature = celsTmp / 10f;
                mData.add(new String[] { "bat_tmp", temperature });

                String type = "unkown";
                int plugged = intent.getIntExtra("plugged", 0);
                // Plug types are compared as raw numbers: 1 is AC, 2 is USB, and 3 is both. Any
                // other value keeps the initial "unkown" string.
                switch (plugged)
                {
                    case 0:
                        type = PLUGGED_UNKOWN;
                    break;
                    case 1:
                        type = PLUGGED_AC;
                    break;
                    case 2:
                        type = PLUGGED_USB;
                    break;
                    case 3:
                        type = PLUGGED_AC_USB;
                    break;
                }
                mData.add(new String[] { "batplugged", type });
                mPlugged = type;

                PackageManager pm = mContext.getPackageManager();

                if (getSettingsIntent(pm, PUS) != null)
                {
                    // The value is null, so toString prints this entry as "<class name>: null".
                    mData.add(new String[] { PUS, null });
                }
                if (getSettingsIntent(pm, BH) != null)
                {
                    mData.add(new String[] { BH, null });
                }
            }
            // Wir sind fertig hier: Receiver abmelden und Listener benachrichtigen
            mContext.unregisterReceiver(this);
            mListener.onDone();
        }

    };

    @Override
    public String toString()
    {
        String p_man = "";
        // Two pairs give "batt-level: 90%\nhealth: good", with no trailing newline. Before the
        // first broadcast mData is empty and the result is "".
        for (int i = 0, size = mData.size(); i < size; i++)
        {
            if (i > 0)
            {
                p_man = p_man + "\n";
            }
            p_man = p_man + mData.get(i)[0] + ": " + mData.get(i)[1];
        }

        return p_man;
    }

    /**
     * Builds an explicit MAIN intent for the given class in the settings package. It returns the
     * intent when at least one activity resolves and null otherwise. Here it is used only as a
     * presence test.
     */
    private Intent getSettingsIntent(PackageManager pm, String activityname)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.android.settings", activityname);
        List list = pm.queryIntentActivities(intent, 0);
        if (list.size() > 0)
        {
            return intent;
        }
        return null;
    }

    public String getHealth()
    {
        return mHealth;
    }

    public int getLoadLevel()
    {
        return mLoadLevel;
    }

    public String getStatus()
    {
        return mStatus;
    }

    public String getTechnology()
    {
        return mTechnology;
    }

    public int getVoltage()
    {
        return mVoltage;
    }

    /**
     * Degrees Celsius, from the tenths value in the broadcast.
     */
    public float getTemperature()
    {
        return mTemperature;
    }

    public String getPlugged()
    {
        return mPlugged;
    }
    
    @Override
    public Object getSuccesValue (Item item)
    {
        // Returns false for every item.
        return false;
    }
}
