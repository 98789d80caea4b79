/*
 * Reads the device's sensor list from the platform sensor service and renders it as numbered text
 * blocks. gatherInformation fills mSensors and signals completion, and toString first asks the
 * base class to gather if needed, then formats each sensor.
 */
package de.brilaro.android.core.info;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.List;

public class InfoSensors extends Info {
    private List<Sensor> mSensors;
    private Context      mContext;

    public InfoSensors(Context context) {
        super(0);
        mContext = context;
    }

    @Override
    protected void gatherInformation(StatusListener statusListener) {
        // mSensors is only assigned when the sensor service is returned; otherwise it keeps its
        // prior value, null at first, while onDone is still signalled.
        SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (sm != null)
            mSensors = sm.getSensorList(Sensor.TYPE_ALL);
        statusListener.onDone();
    }

    @Override
    public Object getSuccesValue(Item e) {
        return false;
    }

    public String toString() {
        gatherInfoIfNeeded(null);
        String result = "";
        int nr = 0;
        for (Sensor s : mSensors) {
            // The separator goes before every block but the first, so the text has no leading or
            // trailing newline.
            if (nr > 0) {
                result += "\n";
            }
            // The pre-increment makes numbering start at 1.
            result += "Nr.: " + (++nr);
            result += "\nName: " + s.getName();
            result += "\nVendor: " + s.getVendor();
            result += "\nVersion: " + s.getVersion();
            result += "\nPower: " + s.getPower();
            result += "\nResolution: " + s.getResolution();
            result += "\nMaximum range: " + s.getMaximumRange();
        }
        return result;
    }

    public List<Sensor> getSensors() {
        return mSensors;
    }
}
