package de.brilaro.lib.utils.thumbnails.vfs;

import java.util.List;

/**
 * A rule that may regroup, merge or drop virtual directories after a search.
 */
public interface VIFDirectoryRule {
  /**
   * Returns the new list of folders.
   * 
   * @param provider
   * @param folders
   * @return
   */
  List<VirtualImageFileProvider.VirtualDirectory> apply(IVirtualImageFileProvider provider,
      List<VirtualImageFileProvider.VirtualDirectory> folders);
}
