/*
 * Reads the network operator name and code, the SIM country and operator, and the device ID from
 * TelephonyManager into fields for the getters, then notifies the listener.
 */
package de.brilaro.lib.info;

import android.content.Context;
import android.telephony.TelephonyManager;

public class InfoMobileCarrier extends Info {
	private Context mContext;
	
	private String networkOperatorName;
	private String networkOperator;
	private String simCountryISO;
	private String simOperator;
	private String imei;
	
	/** Flag, ob eine SIM-Karte verfügbar ist.
	 * 
	 */
	private boolean simAvailable;
	
	public InfoMobileCarrier(Context context) {
		super(7);
		
		mContext = context;
	}
	
	@Override
	protected void gatherInformation(StatusListener listener) {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        
        // Any SIM state other than absent, including locked or unknown, counts as available.
        if (tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
	        networkOperatorName = tm.getNetworkOperatorName();
	        networkOperator = tm.getNetworkOperator();
	        simCountryISO = tm.getSimCountryIso();
	        simOperator = tm.getSimOperator();
	        
	        // API oder Lib erzeugt Exception bei fehlender Berechtigung...
	        try {
	        	imei = tm.getDeviceId();
	        } catch (SecurityException ex) {
	        	// getDeviceId throws SecurityException without the phone-state permission; imei
	        	// then reads "n/a".
	        	imei = "n/a";
        		ex.printStackTrace();
	        }
	        simAvailable = true;
        } else {
        	// Without a SIM, the operator fields keep their earlier values, or null on first use.
        	simAvailable = false;
        }
        
        listener.onDone();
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
