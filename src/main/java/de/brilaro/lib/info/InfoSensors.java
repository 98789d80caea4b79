/*
 * Fetches the list of all sensors from SensorManager, and toString formats each sensor as a
 * numbered block of its name, vendor, version, power, resolution and range.
 */
package de.brilaro.lib.info;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.List;

public class InfoSensors extends Info {
    private Context mContext;
    private List<Sensor> mSensors;

    public InfoSensors(Context context) {
        super(0);

        mContext = context;
    }

    @Override
    protected void gatherInformation(StatusListener listener) {
        // Get sensor info
        SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        // If the service is unavailable, mSensors keeps its previous value.
        if (sm != null)
            mSensors = sm.getSensorList(Sensor.TYPE_ALL);

        listener.onDone();
    }

    public String toString() {
        int idx = 0;
        String res = "";

        // Calls the base class with no listener before mSensors is read.
        gatherInfoIfNeeded(null);

        for (Sensor s : mSensors) {
            if (idx > 0)
                res += "\n";

            // Incremented before use, so the numbering starts at 1.
            idx++;
            res += "Nr.: " + idx;
            res += "\nName: " + s.getName() + "\nVendor: " + s.getVendor() + "\nVersion: " + s.getVersion() + "\nPower: " + s.getPower() + "\nResolution: " + s.getResolution() + "\nMaximum range: " + s.getMaximumRange();
        }

        return (res);
    }

    public List<Sensor> getSensors() {
        return (mSensors);
    }

}
