package com.amazon.sdk.internal.bootstrapper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;

/**
 * Scans the resource packages and returns the paths for them.
 */
public class ResourceScanner {
    private static final String LOGGER_TAG = "ResourceScanner";

    private final Resources mResources;
    private final PackageManager mPackageManager;
    private boolean mDebugMode;

    public static ResourceScanner newInstance(Context context) {
        Resources resources = context.getResources();
        PackageManager packageManager = context.getPackageManager();
        return new ResourceScanner(resources, packageManager, false);
    }

    private ResourceScanner(Resources resources, PackageManager packageManager, boolean debugMode) {
        mResources = resources;
        mPackageManager = packageManager;
        mDebugMode = debugMode;
    }

    /**
     * @return The paths for all of the resource packages found.
     */
    public List<String> scanResourcePackages() {
        List<String> packagePaths = new LinkedList<String>();

        // Walks every package id from 0x00 to 0xFF; a package id contributes at most one path to
        // the list.
        for (int packageNum = 0; packageNum <= 0xFF; packageNum++) {
            String packagePath = scanResourceType(packageNum);

            if (packagePath != null) {
                packagePaths.add(packagePath);
            }
        }

        return packagePaths;
    }

    private String scanResourceType(int packageNum) {
        String packagePath = null;

        // Only type ids 0 to 6 are probed for each package.
        for (int type = 0; type < 7; type++) {
            String currentPackagePath = scanResourceEntry(packageNum, type);

            if (currentPackagePath != null) {
                if (!mDebugMode) {
                    Log.v(LOGGER_TAG, "resource package found: " + currentPackagePath);
                    // Outside debug mode the first path found for a package ends its scan; in
                    // debug mode every type is still walked, but only the first path is kept.
                    return currentPackagePath; // save time and only return the first package we find (we're not going to dump analytics)
                } else if (packagePath == null) {
                    packagePath = currentPackagePath;
                }
            }
        }

        return packagePath;
    }

    private String scanResourceEntry(int packageNum, int type) {
        String packagePath = null;

        // Entries are probed in ascending order; the first missing id ends this type, so a gap
        // stops the scan even if later entries exist.
        for (int entry = 0; entry <= 0xFFFF; entry++) {
            try {
                int resId = getResourceId(packageNum, type, entry);
                String packageName = mResources.getResourcePackageName(resId);

                if (!mDebugMode) {
                    return getPackageLocation(packageName); // save time and only return the first package we find from this resource (we're not going to dump analytics)
                } else {
                    Log.v(LOGGER_TAG, "resID: 0x" + (BigInteger.valueOf(resId).toString(16)) + ", resourceName: " + mResources.getResourceName(resId));

                    if (packagePath == null) {
                        packagePath = getPackageLocation(packageName);
                    }
                }
            } catch (Resources.NotFoundException e) {
                // NotFoundException is the normal end of a type's entries, not an error.
                return packagePath; // move to the next resource type
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOGGER_TAG, "Resource found with a packageName that doesn't exist.");
                return packagePath; // move to the next resource type
            }
        }

        return packagePath; // move to the next resource type
    }

    /**
     * @return The location of the APK for the specified package.
     * @throws PackageManager.NameNotFoundException The package is not found.
     */
    private String getPackageLocation(String packageName) throws PackageManager.NameNotFoundException {
        return mPackageManager.getApplicationInfo(packageName, 0).sourceDir;
    }

    /**
     * @return The resourceId for the specified packageNum, type, and entry.
     */
    private int getResourceId(int packageNum, int type, int entry) {
        // Builds an id of the form 0xPPTTEEEE, e.g. package 0x7F, type 1, entry 2 gives
        // 0x7F010002; entry fits in 16 bits, so the additions never overlap.
        return (packageNum << 24) + (type << 16) + entry;
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }
}
