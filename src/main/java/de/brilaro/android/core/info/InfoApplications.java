/*
 * Snapshots the installed packages and the installed applications from PackageManager, querying
 * both with the same flag value, and exposes the lists through getters. Both lists stay null until
 * gathering has run. Because gathering runs once per object, later installs or removals are not
 * seen.
 */
package de.brilaro.android.core.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class InfoApplications extends Info
{
    private Context               mContext;
    private List<PackageInfo> mPackages;
    private List<ApplicationInfo> mApplicationInfo;

    public InfoApplications(Context context)
    {
        super(Info.TYPE_APPLICATIONS);

        mContext = context;
    }

    @Override
    public Object getSuccesValue (Item item)
    {
        return false;
    }

    @Override
    protected void gatherInformation(StatusListener listener)
    {
        PackageManager pm = mContext.getPackageManager();
        // Both queries use the same combined flag constant, so the two lists carry the same level
        // of detail.
        mPackages = pm.getInstalledPackages(572996);

        mApplicationInfo = pm.getInstalledApplications(572996);

        listener.onDone();
    }

    public List<PackageInfo> getPackages()
    {
        return mPackages;
    }


    public List<ApplicationInfo> getApplicationInfo()
    {
        return mApplicationInfo;
    }
}
