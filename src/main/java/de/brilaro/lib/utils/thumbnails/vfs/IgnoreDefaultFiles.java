package de.brilaro.lib.utils.thumbnails.vfs;

import java.io.File;

/**
 * These rules defines builtin files to ignore, but note that this implementation can always bypass these rules or
 * extend this class.
 * 
 * 
 */
public class IgnoreDefaultFiles implements VIFIgnoreRule {
  /**
   * Returns true to ignore: null, hidden directories, missing paths and any file whose name lacks
   * a jpg or jpeg ending.
   */
  @Override
  public boolean isApplyable(IVirtualImageFileProvider provider, File f) {
    // always requires a file
    // all the starting . directories
    // all which end not ends with jpg or jpeg
    if (f == null || (f.isDirectory() && f.getName().startsWith(".")) || !f.exists()) {
      return true;
    }
    String fname = f.getName().toLowerCase();
    // The ending is compared in lower case, so "IMG.JPG" is kept; directories never fail this
    // check.
    if (f.isFile() && !(fname.endsWith(".jpg") || fname.endsWith(".jpeg"))) {
      return true;
    }
    return false;
  }
}
