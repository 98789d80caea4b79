/*
 * Collects facts about the running app and the device in one synchronous pass that ends with
 * onDone. It records the package info, the signing certificates, the secure Android ID, the
 * test-harness and monkey flags, and the default display size. The getters return the stored
 * fields, which stay null or false until gathering has run. The signature text can also be
 * MD5-hashed and compared with fixed digests to label who signed the app.
 */
package de.brilaro.android.core.info;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Point;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import de.brilaro.android.core.api.API;
import de.brilaro.core.io.UtilHash;

public class InfoApplication extends Info
{
    private static final String TAG   = "InfoApplication";
    private static final boolean DEBUG = false;
    
    /**
     * getPackageInfo(Context, String) also reassigns this field to the context it is given.
     */
    private Context  mContext;
    private PackageInfo mInfo;
    private String   mSignature;

    private boolean mRunningInTestHarness;
    private boolean mIsUserAMonkey;
    private String  mAndroidID;
    private String  mDisplaySize;

    public InfoApplication(Context context)
    {
        super(Info.TYPE_APPLCIATION);
        mContext = context;
    }

    /**
     * Replaces mContext with the given context. On any exception it logs and returns an empty
     * PackageInfo, so mInfo is not null after gathering.
     */
    private PackageInfo getPackageInfo(final Context context, final String packageName)
    {
        mContext = context;
        try
        {
            return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        }
        catch (Exception e)
        {
            Log.e(getClass().getName(),"no context/packageinfo", e);
            return new PackageInfo();
        }
    }
    
    /**
     * Joins each signature's char string with a trailing newline, so two signatures A and B give
     * "A\nB\n". On any exception it returns whatever was appended so far, possibly "".
     */
    private String getSignatures(final Context context)
    {
        PackageManager pm = null;
        String packageName = null;
        String ret = "";
        try
        {
            pm = context.getPackageManager();
            packageName = context.getApplicationContext().getPackageName();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            for(Signature signature : signatures)
            {
                ret += signature.toCharsString() + "\n";
            }
        }
        catch (Exception e)
        {

        }
        
        return ret;
    }
    
    @Override
    protected void gatherInformation(final StatusListener listener)
    {
        // own package details
        mInfo = getPackageInfo(mContext, mContext.getApplicationContext().getPackageName());
        mSignature = getSignatures(mContext);
        mAndroidID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID); 
        
        
        // Each ActivityManager query runs only on an API level that provides it. On older levels
        // the flag keeps its default of false.
        if (API.SDK_CURRENT >= 11)
        {
            mRunningInTestHarness = ActivityManager.isRunningInTestHarness();
        }
        
        if (API.SDK_CURRENT >= 8)
        {
            mIsUserAMonkey = ActivityManager.isUserAMonkey();
        }
        
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        
        int width;
        int height;
        if (API.SDK_CURRENT<13){ //getSize gibt es erst ab API 13
            width = display.getWidth();
            height = display.getHeight();
        }else{
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        }
        
        // For example, a width of 720 and a height of 1280 give "720x1280".
        mDisplaySize = width+"x"+height;
        
        // Called synchronously on the caller's thread before returning, so the listener must not
        // be null.
        listener.onDone();
    }

    public boolean isRunningInTestHarness()
    {
        return mRunningInTestHarness;
    }
    
    public boolean isIsUserAMonkey()
    {
        return mIsUserAMonkey;
    }
    
    public PackageInfo getPackageInfo()
    {
        return mInfo;
    }
    
    public String getSignature()
    {
        return mSignature;
    }

    /**
     * If gathering has not run, this reads the signatures on demand and caches them in mSignature.
     * With no signatures it hashes the empty string.
     */
    public String getSignatureHash()
    {
        
        if (mSignature == null)
        {
            mSignature = getSignatures(mContext);
        }
        
        return UtilHash.getMD5(mSignature);
    }
    
    /**
     * Returns "public" for one fixed digest, "developer" for either of two others, and "unknown"
     * for anything else. The result therefore depends entirely on the certificate the app was
     * signed with.
     */
    public String getSignatureOwner()
    {
        String ret = "unknown";
        String hash = getSignatureHash();
        if(hash.equals("d1bcbfa5b5b54d2b78265db2e5fc5ead")){
            ret = "public";
        }else if(hash.equals("2cd754683455b11e033e6ab1de20a01d") || hash.equals("cf59d6a6c7ed699b0fd733d26eeed184")){
            ret = "developer";
        }
        return ret;
    }

    public String getAndroidID ()
    {
        return mAndroidID;
    }

    public String getDisplaySize ()
    {
        return mDisplaySize;
    }

    @Override
    public Object getSuccesValue (Item item)
    {
        // Returns null for every item, whereas the sibling collectors return false.
        return null;
    }
}
