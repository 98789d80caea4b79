/*
 * Looks up this app's own package information, including its activities, synchronously and then
 * reports done. The result stays readable through getPackageInfo() after gathering.
 */
package de.brilaro.lib.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class InfoApplication extends Info {

    private PackageInfo mInfo;
    private Context mContext;

    public InfoApplication(Context ctx) {
        super(TYPE_APPLCIATION);
        mContext=ctx;
    }

    private PackageInfo getPackageInfo(final Context context,String pckName){
        PackageInfo pi;
        try{
            pi=context.getPackageManager().getPackageInfo(pckName, PackageManager.GET_ACTIVITIES);
        }catch(Exception e){
            Log.e(this.getClass().getName(),"no context/packageinfo",e);
            pi=new PackageInfo();
        }
        return pi;
    }

    @Override
    protected void gatherInformation(StatusListener l) {
        final String pckName=mContext.getApplicationContext().getPackageName();
        mInfo=getPackageInfo(mContext, pckName);
        l.onDone();
    }

    /**
     * Null before gathering has run.
     */
    public PackageInfo getPackageInfo(){
        return mInfo;
    }
}
