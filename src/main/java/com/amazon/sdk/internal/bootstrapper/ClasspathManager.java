/*
 * Appends library APKs to the dex element array of the Context's class loader, through the
 * HiddenDexPathList that newInstance wraps. For each library it reads the current elements and
 * returns early when the path is already present. Otherwise it loads the dex with its optimized
 * output path, opens the APK as a zip, and writes back a new array with the new element placed
 * after every existing one. Each add reads the array afresh, so a batch ends up in list order
 * behind the entries that were already there.
 */
package com.amazon.sdk.internal.bootstrapper;

import android.content.Context;

import com.amazon.sdk.internal.bootstrapper.db.AmazonLibraryMetadata;
import com.amazon.sdk.internal.bootstrapper.hidden.HiddenAccessException;
import com.amazon.sdk.internal.bootstrapper.hidden.HiddenDexElements;
import com.amazon.sdk.internal.bootstrapper.hidden.HiddenDexPathList;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Appends library APKs to the dex path of the application's class loader, so their classes load
 * like the application's own. A library already on the path is skipped.
 */
public class ClasspathManager {
    private final HiddenDexPathList mPathList;

    private ClasspathManager(HiddenDexPathList pathList) {
        mPathList = pathList;
    }

    public static ClasspathManager newInstance(Context context) throws HiddenAccessException {
        return new ClasspathManager(HiddenDexPathList.getInstance(context.getClassLoader()));
    }

    /**
     * Adds the libraries in the order given.
     */
    public void addPathListToClasspath(List<AmazonLibraryMetadata> libraries) throws HiddenAccessException, ClasspathManagerException {
        // The first exception stops the loop, and libraries added before it stay on the path.
        for (AmazonLibraryMetadata library : libraries) {
            addUninstalledApkToClasspath(library);
        }
    }

    public void addUninstalledApkToClasspath(AmazonLibraryMetadata library) throws HiddenAccessException, ClasspathManagerException {
        // The array is read anew on every call, so libraries added earlier in the same batch count
        // in the duplicate check.
        HiddenDexElements elements = mPathList.getDexElements();
        if (elements.pathAlreadyInserted(library.getPath())) {
            return;
        }
        try {
            // loadDex writes its optimized output to getOptimizedPath, with flags 0.
            DexFile dex = DexFile.loadDex(library.getPath(), library.getOptimizedPath(), 0);
            ZipFile zip = new ZipFile(library.getPath());
            // The dex file, the zip and the File of the APK make up one element, and it goes at
            // the back of a newly built array.
            mPathList.setDexElements(elements.addDexElementToBackOfNewArray(new File(library.getPath()), zip, dex));
        } catch (IOException e) {
            // An IOException from loadDex or from opening the zip is wrapped, together with the
            // APK path.
            throw new ClasspathManagerException("cannot load " + library.getPath(), e);
        }
    }
}
