package com.amazon.sdk.support;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.amazon.sdk.internal.bootstrapper.AlertManager;
import com.amazon.sdk.internal.bootstrapper.AmazonPlatformContentResolverClient;
import com.amazon.sdk.internal.bootstrapper.ClasspathManager;
import com.amazon.sdk.internal.bootstrapper.ClasspathManagerException;
import com.amazon.sdk.internal.bootstrapper.db.AmazonLibraryMetadata;
import com.amazon.sdk.internal.bootstrapper.hidden.HiddenAccessException;
import com.amazon.sdk.internal.bootstrapper.security.AmazonSupportSecurityException;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The prototype class for the android jar file. This is the first class to be called when a developer want's to make use of the
 * Amazon Support Libraries.
 * <p/>
 * Class which is responsible for initializing the Amazon Support libraries. One required use is to manage adding the Amazon Library code
 * to the classloader.
 */
public class AmazonSupport {

    /**
     * The tag to use when logging errors and warnings.
     */
    private static final String LOGGER_TAG = "AmazonSupport";

    /**
     * Indicates whether the AmazonSupport has already bootstrapped. This is to prevent duplicate calls from loading the same library(s) twice.
     */
    private static final AtomicBoolean BOOTSTRAPPED = new AtomicBoolean(false);
    
    /**
     * This helper class is not meant to be created.
     */
    private AmazonSupport() {
        // the empty constructor
    }

    /**
     * This is the main entry point for amazon support.
     * <p/>
     * Initializes amazon support.
     * <p/>
     * After initialization, additional libraries designed for use in concert with amazon support can be used to provide a rich native like
     * experience on the device.
     * @param context The application context.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void run(Context context) {

        // Checked but set only at the end, so two concurrent calls can both bootstrap.
        if (BOOTSTRAPPED.get()) {
            Log.w(LOGGER_TAG, "Already bootstrapped");
            return;
        }

        // check for an amazon device, and if found, do not bootstrap this jar and allow it to be used normally.
        if (isAmazonDevice()) {
        	Log.d(LOGGER_TAG, "Amazon device detected. Returning...");
            return;
        }

        // get the library metadata
        AmazonLibraryMetadata library;

        try {
            AmazonPlatformContentResolverClient resolverClient = AmazonPlatformContentResolverClient.newInstance(context);
            // The content resolver client supplies the library's metadata.
            library = resolverClient.getLibrary("com.amazon.sdk.internal.efr");
        } catch (AmazonSupportSecurityException e) {
            Log.e(LOGGER_TAG, "Unable to initialize amazon support library.", e);
            AlertManager.handleError(context, "Unable to initialize amazon support library.");
            return;
        }

        try {
            ClasspathManager classPathManager = ClasspathManager.newInstance(context);
            // Loads the library code into this app's class loader before the runtime that uses it
            // is created.
            classPathManager.addUninstalledApkToClasspath(library);
        } catch (HiddenAccessException e) {
            Log.e(LOGGER_TAG, "Unable to initialize amazon support library.", e);
            AlertManager.handleError(context, "Unable to initialize amazon support library.");
            return;
        } catch (ClasspathManagerException e) {
            Log.e(LOGGER_TAG, "Unable to initialize amazon support library.", e);
            AlertManager.handleError(context, "Unable to initialize amazon support library.");
            return;
        }

        try {
            HiddenEnableFeatureRuntime runtime = HiddenEnableFeatureRuntime.newInstance(context);
            runtime.run();
        } catch (Exception e) {
            Log.e(LOGGER_TAG, "Unable to initialize amazon support library.", e);
            AlertManager.handleError(context, "Unable to initialize amazon support library.");
            return;
        }

        // Set only after every step has succeeded.
        BOOTSTRAPPED.set(true);
    }
    
    /**
     * Checks the manufacturer and the model for the android build to verify if it's an Amazon device.
     * @return indicating whether this is an Amazon device.
     */
    static boolean isAmazonDevice() {
    	return isAmazonDevice(Build.MANUFACTURER, Build.MODEL);
    }
    
    /**
     * Helper method to determine whether the manufacturer and model represent an Amazon Device.
     * @param manufacturer the manufacturer of the device.
     * @param model the model of the device.
     * @return true if the device is an amazon device.
     */
    static boolean isAmazonDevice(String manufacturer, String model) {
    	// Missing build values are treated as not being an Amazon device.
    	if (manufacturer == null || manufacturer.length() == 0 || model == null || model.length() == 0) {
    		return false;
    	}
    	// The manufacturer is matched without regard to case; the model must match exactly.
    	return manufacturer.toLowerCase().contains("amazon") || model.equals("Widget 3000");
	}
    
    /**
     * Helper method to determine whether the delivery package is installed.
     * @param context the android application context.
     * @return true if the delivery package is installed on the device.
     */
    static boolean isDeliveryAPKInstalled(Context context) {
        try {
            // Flags of 0 make this a pure presence check.
            context.getPackageManager().getPackageInfo("com.amazon.sdk.delivery", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
