package de.brilaro.lib.utils.thumbnails.vfs;

import de.brilaro.lib.app.WDYApplication;

import java.io.File;

/**
 * This ignore folder rule just ignores files containing in the applications common external directory.
 * 
 */
public class IgnoreWDYAppFolder implements VIFIgnoreRule {
  private File mFile;

  /**
   * The cache directory is read once here; later changes of it are not seen by this rule.
   */
  public IgnoreWDYAppFolder(WDYApplication<?> app) {
    mFile = app.getExternalDirectoryCache();
  }

  @Override
  public boolean isApplyable(IVirtualImageFileProvider provider, File f) {
    // Only an exact path match is ignored, not folders nested below it.
    return mFile.equals(f);
  }
}
