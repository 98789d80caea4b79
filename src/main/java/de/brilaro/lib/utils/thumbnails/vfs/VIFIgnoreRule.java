package de.brilaro.lib.utils.thumbnails.vfs;

import java.io.File;

/**
 * Returns true when the given file or folder should be skipped.
 */
public interface VIFIgnoreRule {
  /**
   * Can thowk any exception.
   * 
   * @param provider
   * @param f
   * @return
   */
  boolean isApplyable(IVirtualImageFileProvider provider, File f);
}
