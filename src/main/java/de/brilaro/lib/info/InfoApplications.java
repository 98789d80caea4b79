package de.brilaro.lib.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * Fetches the lists of installed packages and installed applications from the package manager in
 * one synchronous step and then reports done. Both lists are null until gathering runs.
 */
public class InfoApplications extends Info {
    private List<PackageInfo> mPackages;
    private List<ApplicationInfo> mApplicationInfo;

    private Context mContext;
    public InfoApplications(final Context ctx) {
        super(TYPE_APPLICATIONS);
        mContext=ctx;

    }

    @Override
    protected void gatherInformation(StatusListener l) {
        final PackageManager pm = mContext.getPackageManager();
        // Both calls block the calling thread and use the same flags value.
        mPackages=pm.getInstalledPackages(572996);
        mApplicationInfo=pm.getInstalledApplications(572996);

        l.onDone();
    }

    public List<PackageInfo> getPackages(){
        return mPackages;
    }

    public List<ApplicationInfo> getApplicationInfo(){
        return mApplicationInfo;
    }
}
