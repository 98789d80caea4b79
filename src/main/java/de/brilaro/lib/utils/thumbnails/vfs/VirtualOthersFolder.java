package de.brilaro.lib.utils.thumbnails.vfs;

import java.util.ArrayList;
import java.util.List;

/**
 * Folder, which collects all folder below 5 images (and collects this virtual folder as Others).
 * 
 */
public class VirtualOthersFolder implements VIFDirectoryRule {
  /**
   * Directories with fewer than this many images are merged, so 4 images merge but 5 stay.
   */
  private static final int MIN_PICS_IN_DIR = 5;
  private String mOthersName;

  /**
   * Creates a normal virtual others folder, which aggreagates all contents of the folders smaller than
   * {@value #MIN_PICS_IN_DIR}.
   * 
   * @param othersFolderName
   */
  public VirtualOthersFolder(String othersFolderName) {
    mOthersName = othersFolderName;
  }

  @Override
  public List<VirtualImageFileProvider.VirtualDirectory> apply(IVirtualImageFileProvider provider,
      List<VirtualImageFileProvider.VirtualDirectory> folders) {

    // Merged images keep the order of the folders as given, then each folder's own order.
    VirtualImageFileProvider.VirtualDirectory aggregatedFolders = new VirtualImageFileProvider.VirtualDirectory();
    aggregatedFolders.name = mOthersName;
    ArrayList<VirtualImageFileProvider.VirtualDirectory> res = new ArrayList<VirtualImageFileProvider.VirtualDirectory>(
        folders.size());
    for (int i = 0; i < folders.size(); i++) {
      VirtualImageFileProvider.VirtualDirectory vd = folders.get(i);
      if (vd.images.size() < MIN_PICS_IN_DIR) {
        aggregatedFolders.images.addAll(vd.images);
      }
      else {
        res.add(vd);
      }
    }
    // The aggregated folder is added last and only when something was merged, so no empty folder
    // appears.
    if (aggregatedFolders.images.size() > 0) {
      res.add(aggregatedFolders);
    }
    return res;
  }
}
