package de.brilaro.lib.utils.thumbnails.vfs;

import java.io.File;

/**
 * This rule ignores any . or non existing folder and would be in your primary list definantly.
 * 
 * 
 */
public class IgnoreDefaultFolders implements VIFIgnoreRule {
  /**
   * Returns true to ignore hidden directories and paths that don't exist; a null folder is never
   * ignored here.
   */
  @Override
  public boolean isApplyable(IVirtualImageFileProvider provider, File f) {
    if (f == null) {
      return false;
    }
    if (f.isDirectory() && f.getName().startsWith(".")) {
      return true;
    }
    if (!f.exists()) {
      return true;
    }
    return false;
  }
}
