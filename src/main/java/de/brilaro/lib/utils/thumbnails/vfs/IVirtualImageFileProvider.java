package de.brilaro.lib.utils.thumbnails.vfs;

import android.app.Application;

import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;

import java.util.List;

/**
 * Implementations group media store images into virtual directories; ignore rules filter folders
 * and files during a search, directory rules reshape the result.
 */
public interface IVirtualImageFileProvider {
  /**
   * Adds an new ignore rule for folders. These are used in search().
   * 
   * @param r
   */
  void addVIFIgnoreRuleForFolder(VIFIgnoreRule r);

  /**
   * Adds an new ignore rule for files. These are used in search().
   * 
   * @param r
   */
  void addVIFIgnoreRuleForFiles(VIFIgnoreRule r);

  /**
   * Adds an new rule for rearrange or delete categories (folders).
   * 
   * @param r
   */
  void addVIFDirectoryRule(VIFDirectoryRule r);

  /**
   * Returns the application whose content resolver is used for media store queries.
   */
  Application getApplication();

  /**
   * Returns the calculated directory list.
   */
  List<VirtualImageFileProvider.VirtualDirectory> getDirectories();

  /**
   * Reloads all image URIs in a background thread.
   */
  void reloadImages(boolean b);

  /**
   * Callbacks are held in registration order; registering the same one twice makes it run twice.
   */
  void registerFileListChangedCallback(VirtualImageFileProvider.FileListChangedCallback cb);

  /**
   * Removes one registration of the callback; an unknown callback is ignored.
   */
  void unregisterFileListChangedCallback(VirtualImageFileProvider.FileListChangedCallback cb);

  /**
   * Performs a search, maybe this can be done once.
   */
  void search();

  /**
   * Returns a full list of all pictures.
   * 
   * @return
   */
  List<MediaStoreImageInfo> getAllPics();

  /**
   * Returns the number of directories.
   * 
   * @return
   */
  int dirSize();

  /**
   * Returns a picture by its path, or null if unknown.
   * 
   * @param id
   * @return
   */
  MediaStoreImageInfo get(String id);

  /**
   * Returns the current virtual directory to the given index.
   * 
   * @param i
   * @return
   */
  VirtualImageFileProvider.VirtualDirectory getDir(int i);
}
