/*
 * Reads operator, SIM and device-identifier data from the system TelephonyManager of the given
 * Context and keeps it for the getters. Values are set only when a SIM is present. Otherwise
 * simAvailable is false, and the other fields keep their earlier values, which are null before any
 * gathering run.
 */
package de.brilaro.android.core.info;

import android.content.Context;
import android.telephony.TelephonyManager;

public class InfoMobileCarrier extends Info {


    private String networkOperatorName;
    private String networkOperator;
    private String simCountryISO;
    private String simOperator;
    private String imei;
    private boolean simAvailable;
    private Context mContext;

    public InfoMobileCarrier(Context ctx) {
        super(7);
        mContext = ctx;
    }

    @Override
    protected void gatherInformation(StatusListener listener) {
        TelephonyManager telephonyManager = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
        // Any SIM state other than absent, including unknown or locked, counts as available.
        if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
            networkOperatorName = telephonyManager.getNetworkOperatorName();
            networkOperator = telephonyManager.getNetworkOperator();
            simCountryISO = telephonyManager.getSimCountryIso();
            simOperator = telephonyManager.getSimOperator();
            try {
                // getDeviceId throws SecurityException without the READ_PHONE_STATE permission, in
                // which case the field holds "n/a" instead of null.
                imei = telephonyManager.getDeviceId();
            } catch (SecurityException se) {
                imei = "n/a";
                se.printStackTrace();
            }
            simAvailable = true;
        } else
            simAvailable = false;

        listener.onDone();
    }

    @Override
    public Object getSuccesValue(Item item) {
        return false;
    }


    public String getNetworkOperatorName() {
        return networkOperatorName;
    }

    public String getNetworkOperator() {
        return networkOperator;
    }

    public String getSimCountryISO() {
        return simCountryISO;
    }

    public String getSimOperator() {
        return simOperator;
    }

    public String getImei() {
        return imei;
    }

    public boolean isSimAvailable() {
        return simAvailable;
    }
}
