package com.amazon.sdk.support;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * An activity that hands its manifest meta-data to the platform downloader (download title and
 * message).
 */
public abstract class AmazonSupportActivityPrototype extends Activity {

    /**
     * The meta-data of this activity's manifest entry; null when it has none or the component
     * cannot be found.
     */
    public Bundle getActivityMetadata() {
        try {
            return getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
