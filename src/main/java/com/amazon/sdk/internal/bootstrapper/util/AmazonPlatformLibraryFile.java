package com.amazon.sdk.internal.bootstrapper.util;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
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
         return containsDirectory("res");
     }
     
     /**
      * @return true if the contained zip file contains a top level jni/ directory
      */
     public boolean containsNativeCode() {
         return containsDirectory("jni");
     }

     // Matches an entry named exactly name or any entry under name/, so an archive holding only
     // files under that directory and no separate directory entry is also detected.
     private boolean containsDirectory(String name) {
         if (getEntry(name) != null) {
             return true;
         }
         Enumeration<? extends ZipEntry> entries = entries();
         while (entries.hasMoreElements()) {
             if (entries.nextElement().getName().startsWith(name + "/")) {
                 return true;
             }
         }
         return false;
     }


}
