/*
 * Reads the current battery state once. Gathering registers a receiver for the battery-changed
 * broadcast; the first broadcast it gets fills typed fields and an ordered list of key/value rows,
 * then unregisters the receiver and calls onDone. Because this broadcast is sticky, Android
 * delivers the last known state right after registration. The getters return null or zero until
 * that has happened, and toString joins the rows line by line.
 */
package de.brilaro.lib.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;

public class InfoBattery extends Info {
    public static final String PLUGGED_AC_USB = "ac_usb";
    public static final String PLUGGED_USB = "usb";
    public static final String PLUGGED_AC = "ac";
    /**
     * PLUGGED_UNKOWN, HEALTH_UNKOWN and STATUS_UNKOWN share the same value, so comparing
     * getHealth, getStatus or getPlugged against them by value cannot tell which unknown case was
     * meant.
     */
    public static final String PLUGGED_UNKOWN = "unkown";
    public static final String HEALTH_UNKOWNFAILURE = "unkownfailure";
    public static final String HEALTH_OVERVOLTAGE = "overvoltage";
    public static final String HEALTH_DEAD = "dead";
    public static final String HEALTH_OVERHEAT = "overheat";
    public static final String HEALTH_GOOD = "good";
    public static final String HEALTH_UNKOWN = "unkown";
    public static final String STATUS_DISCHARGING = "discharging";
    public static final String STATUS_FULL = "full";
    public static final String STATUS_NOT_CHARGING = "notcharging";
    public static final String STATUS_CHARGING = "charging";
    public static final String STATUS_UNKOWN = "unkown";

    /**
     * Settings screens whose presence on the device is probed by class name; each one that is
     * found is added as a row with a null value.
     */
    private static final String BATTERY_HISTORY_ACTIVITY = "com.android.settings.battery_history.BatteryHistory";
    private static final String POWER_USAGE_SUMMARY_ACTIVITY = "com.android.settings.fuelgauge.PowerUsageSummary";

    /**
     * Rows of two strings, key then value, in the order the receiver adds them; the list is
     * cleared and refilled on each battery broadcast.
     */
    private ArrayList<String[]> mData;
    private BroadcastReceiver mBatteryInfoReceiver;

    private float mTemperature;
    private int mLoadLevel;
    private String mHealth;
    private String mStatus;
    private String mTechnology;
    private int mVoltage;
    private String mPlugged;

    /**
     * Set in gatherInformation before registering, because the receiver calls onDone on it.
     */
    private StatusListener mListener;

    public InfoBattery(Context context) {
        super(TYPE_BATTERY);
        mData=new ArrayList<String[]>();
        mContext=context;
        mBatteryInfoReceiver=new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // The filter only admits this action, so this branch normally runs; either way the
                // receiver unregisters and reports done below.
                if(Intent.ACTION_BATTERY_CHANGED.equals(action)){
                    mData.clear();
                    //intent data
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    // Scales to percent with integer division: level 57 of scale 100 gives 57, and
                    // level 2 of scale 3 gives 66.
                    mLoadLevel=level*100/scale;
                    String lStr = String.valueOf(level * 100 / scale) + "%";
                    mData.add(new String[]{"batt-level",lStr});

                    int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
                    // Unknown and unlisted health codes keep this default label.
                    String hStr = HEALTH_UNKOWN;
                    switch (health) {
                      case BatteryManager.BATTERY_HEALTH_GOOD:
                          hStr = HEALTH_GOOD;
                          break;
                      case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                          hStr = HEALTH_OVERHEAT;
                          break;
                      case BatteryManager.BATTERY_HEALTH_DEAD:
                          hStr = HEALTH_DEAD;
                          break;
                      case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                          hStr = HEALTH_OVERVOLTAGE;
                          break;
                      case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                          hStr = HEALTH_UNKOWNFAILURE;
                          break;
                      case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                      default:break;
                     }
                    mHealth=hStr;
                    mData.add(new String[]{"health",hStr});

                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                    // Status codes not listed below keep STATUS_UNKOWN.
                    String sStr = STATUS_UNKOWN;
                    switch (status) {
                      case BatteryManager.BATTERY_STATUS_UNKNOWN:
                          break;
                      case BatteryManager.BATTERY_STATUS_CHARGING:
                          sStr = STATUS_CHARGING;
                          break;
                      case BatteryManager.BATTERY_STATUS_DISCHARGING:
                          sStr = STATUS_DISCHARGING;
                          break;
                      case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                          sStr = STATUS_NOT_CHARGING;
                          break;
                      case BatteryManager.BATTERY_STATUS_FULL:
                          sStr = STATUS_FULL;
                          break;
                    }
                    mStatus=sStr;
                    mData.add(new String[]{"battstatus",sStr});
                    // This is null if the broadcast lacks the extra, and the row then holds null.
                    String tStr = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                    mData.add(new String[]{"tech",tStr});
                    mTechnology=tStr;

                    int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                    String vStr = String.valueOf(voltage)+"mV";
                    mVoltage=voltage;
                    mData.add(new String[]{"bat_voltage",vStr});

                    // The extra is in tenths of a degree Celsius, so 273 means 27.3 °C.
                    int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                    // For negative values the sign is written once in front, e.g. -15 gives "-1.5".
                    int tens = temperature / 10;
                    // For 273, tens is 27 and the remainder is 3, giving "27.3".
                    String celsius = (temperature < 0 ? "-" : "") + Math.abs(tens) + "." + Math.abs(temperature - tens*10);
                    // Fahrenheit in integer math: 273*18 + 3200 = 8114, so "81.14"; the fraction
                    // here is hundredths, not tenths, and the sign is written once in front.
                    tens = temperature * 18 + 3200; //integer form of * 1.8 + 32, in hundredths
                    String fahr = (tens < 0 ? "-" : "") + Math.abs(tens / 100) + "." + Math.abs(tens % 100);
                    String tpStr = celsius + "°C / " + fahr + "°F";
                    // Parses the Celsius text back, so mTemperature holds one decimal, for example
                    // 27.3.
                    mTemperature=Float.parseFloat(celsius);
                    mData.add(new String[]{"bat_tmp",tpStr});

                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    // Plug codes not listed keep the unknown label; the AC|USB case catches both
                    // bits set at once.
                    String pStr = PLUGGED_UNKOWN;
                    switch (plugged) {
                      case 0:
                          pStr = PLUGGED_UNKOWN;
                          break;
                      case BatteryManager.BATTERY_PLUGGED_AC:
                          pStr = PLUGGED_AC;
                          break;
                      case BatteryManager.BATTERY_PLUGGED_USB:
                          pStr = PLUGGED_USB;
                          break;
                      case BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB:
                          pStr = PLUGGED_AC_USB;
                          break;
                    }
                    mData.add(new String[]{"batplugged",pStr});
                    mPlugged=pStr;

                    // Both settings screens are checked on each broadcast, and a row is added only
                    // when the package manager resolves an activity for it.
                    PackageManager pm = mContext.getPackageManager();
                    Intent settingsIntent = getSettingsIntent(pm, POWER_USAGE_SUMMARY_ACTIVITY);
                    if(settingsIntent != null){
                        mData.add(new String[]{POWER_USAGE_SUMMARY_ACTIVITY,null});
                    }

                    settingsIntent = getSettingsIntent(pm, BATTERY_HISTORY_ACTIVITY);
                    if(settingsIntent != null){
                        mData.add(new String[]{BATTERY_HISTORY_ACTIVITY,null});
                    }
                }
                // Unregisters after the first broadcast, so the values are a one-time snapshot and
                // later battery changes are not tracked.
                mContext.unregisterReceiver(this);
                // This is the listener passed to gatherInformation; gatherInfoIfNeeded runs that
                // method only on its first call, so the receiver is registered once.
                mListener.onDone();
            }
        };
    }
    private Context mContext;

    @Override
    protected void gatherInformation(StatusListener l) {
        mListener=l;
        // With no handler given, onReceive runs on the main thread.
        mContext.registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        //onDone will be called by the receiver
    }

    private final String getString(int id){
        return mContext.getString(id);
    }

    @Override
    public String toString(){
        // Builds "key: value" lines joined by newlines with no trailing newline; two rows give
        // "batt-level: 57%\nhealth: good", and settings rows end in ": null".
        String res="";
        int i=0;
        for(String[] d:mData){
            if(i++>0) res+="\n";
            res+=d[0]+": " +d[1];
        }
        return res;
    }

    /**
     * Builds an explicit MAIN intent for the settings package and the given class, and returns it
     * only if at least one activity resolves, else null.
     */
    private Intent getSettingsIntent(final PackageManager pm,final String clzName){
        Intent it = new Intent(Intent.ACTION_MAIN);
        it.setClassName("com.android.settings", clzName);


        List<ResolveInfo> acts = pm.queryIntentActivities(it,0);

        if(acts.size()>0) return it;
        else return null;

    }

    /**
     * The getters return the last snapshot; before the broadcast arrives, strings are null and
     * numbers are zero.
     */
    public String getHealth() {
        return mHealth;
    }

    public int getLoadLevel() {
        return mLoadLevel;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getTechnology() {
        return mTechnology;
    }

    public int getVoltage() {
        return mVoltage;
    }

    public float getTemperature() {
        return mTemperature;
    }

    public String getPlugged() {
        return mPlugged;
    }
}
