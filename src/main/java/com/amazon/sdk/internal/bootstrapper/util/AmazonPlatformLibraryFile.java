package com.amazon.sdk.internal.bootstrapper.util;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * A ZipFile with checks for top-level entries that show what kinds of content an archive holds.
 */
public class AmazonPlatformLibraryFile extends ZipFile {

    public AmazonPlatformLibraryFile(File file) throws ZipException, IOException {
        super(file);
    }
    
    public AmazonPlatformLibraryFile(String name) throws IOException {
        super(name);
    }
    
    public AmazonPlatformLibraryFile(File file, int mode) throws IOException {
        super(file, mode);
    }
    
    /**
     * @return true if the contained zip file contains a top level classes.dex file
     */
     public boolean containsManagedCode() {
         // Entry names are matched exactly, so only a classes.dex at the archive root counts.
         return getEntry("classes.dex") != null;
     }
     
     /**
      * @return true if the contained zip file contains a top level res/ directory
      */
     public boolean containsResources() {
         // Matches only an entry named exactly "res"; an archive holding only files under res/ and
         // no separate directory entry is not detected.
         return getEntry("res") != null;
     }
     
     /**
      * @return true if the contained zip file contains a top level jni/ directory
      */
     public boolean containsNativeCode() {
         // Matches only an entry named exactly "jni", just as containsResources matches "res".
         return getEntry("jni") != null;
     }


}
