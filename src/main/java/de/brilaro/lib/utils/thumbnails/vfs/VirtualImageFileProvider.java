package de.brilaro.lib.utils.thumbnails.vfs;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import de.brilaro.lib.utils.LogFactory;
import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This object manages a collection of virtual directories built from the images of the external storage, grouped
 * by their base folders.
 * 
 */
public final class VirtualImageFileProvider implements IVirtualImageFileProvider {
  /**
   * Implements a lookup hash map wich uses the image filename to get a corresponding MediaStoreImage.
   */
  private HashMap<String, MediaStoreImageInfo> mFilenameLookup = new HashMap<String, MediaStoreImageInfo>();

  /**
   * Contains the calculated virtual folder list, but may change later.
   */
  private List<VirtualDirectory> mVirtualDirectoryList = new ArrayList<VirtualDirectory>();

  /**
   * Contains the current list of all images.
   */
  private ArrayList<MediaStoreImageInfo> mImageList = new ArrayList<MediaStoreImageInfo>();

  /**
   * This is the handler with the main thread, to provide notifications back to the UI thread for our calculations.
   */
  private Handler mHandler = new Handler(Looper.getMainLooper());

  /**
   * Contains registered callbacks.
   */
  private ArrayList<FileListChangedCallback> mCallbacks = new ArrayList<FileListChangedCallback>();

  /**
   * This lock has to be obtained by any loadPicture or search call.
   */
  private ReentrantLock mLoadPictureRunning = new ReentrantLock();

  /**
   * This list of folder ignore rules.
   */
  private ArrayList<VIFIgnoreRule> mIgnoresFolders = new ArrayList<VIFIgnoreRule>();

  /**
   * This list of file ignore rules.
   */
  private ArrayList<VIFIgnoreRule> mIgnoresFiles = new ArrayList<VIFIgnoreRule>();

  /**
   * A collection of a directory rules.
   */
  private ArrayList<VIFDirectoryRule> mDirectoryRules = new ArrayList<VIFDirectoryRule>();

  /**
   * One observer per entry of the watch list.
   */
  private FileObserver[] mFileObservers;
  private Application mApplication;

  public VirtualImageFileProvider(Application app) {
    mApplication = app;
  }

  @Override
  public void addVIFIgnoreRuleForFolder(VIFIgnoreRule r) {
    mIgnoresFolders.add(r);
  }

  @Override
  public void addVIFIgnoreRuleForFiles(VIFIgnoreRule r) {
    mIgnoresFiles.add(r);
  }

  @Override
  public void addVIFDirectoryRule(VIFDirectoryRule r) {
    mDirectoryRules.add(r);
  }

  @Override
  public Application getApplication() {
    return mApplication;
  }

  @Override
  public List<VirtualDirectory> getDirectories() {
    return mVirtualDirectoryList;
  }

  private void setupObserver() {
    File extPath = Environment.getExternalStorageDirectory();
    ArrayList<File> foldersToWatch = new ArrayList<File>();
    foldersToWatch.add(new File(extPath, "DCIM"));
    foldersToWatch.add(new File(extPath, "100ANDRO"));
    foldersToWatch.add(new File(extPath, "download"));
    foldersToWatch.add(new File(extPath, "camera"));

    mFileObservers = new FileObserver[foldersToWatch.size()];
    for (int i = 0; i < foldersToWatch.size(); i++) {
      // Every observer is created on the storage root rather than on its folder, so all entries
      // watch the same path; any event starts a reload.
      mFileObservers[i] = new FileObserver(extPath.getAbsolutePath(), FileObserver.CLOSE_WRITE
          | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.DELETE) {
        @Override
        public void onEvent(int event, String path) {
          reloadImages(true);
        }
      };
    }
  }

  @Override
  public void reloadImages(final boolean delayed) {
    // Each reload gets its own thread, so work never runs on the caller's thread.
    Thread thread = new Thread("fileobserver-executer") {
      @Override
      public void run() {
        // Reloads are dropped once more than two threads wait for the lock, which bounds piling
        // requests from bursts of file events.
        if (mLoadPictureRunning.getQueueLength() <= 2) {

          // Reentrant, so the nested lock in loadPictures does not block this thread.
          mLoadPictureRunning.lock();
          try {
            if (delayed) {
              // no delay is applied yet
            }
            // this is a sync operation for maximal dir locks but that's ok
            loadPictures(mApplication);
            // Callbacks are posted to the main looper so listeners always run on the UI thread.
            mHandler.post(new Runnable() {
              @Override
              public void run() {
                notifyFileListChanged();
              }
            });
          } finally {
            mLoadPictureRunning.unlock();
          }
        }
      }
    };
    thread.start();
  }

  @Override
  public void registerFileListChangedCallback(FileListChangedCallback cb) {
    mCallbacks.add(cb);
  }

  @Override
  public void unregisterFileListChangedCallback(FileListChangedCallback cb) {
    mCallbacks.remove(cb);
  }

  /**
   * Call this method if the internal file list changed. The handlers are call in the UI thread context.
   */
  public void notifyFileListChanged() {
    // The size is read once, so callbacks must not register or unregister during notification.
    int s = mCallbacks.size();
    for (int i = 0; i < s; i++) {
      mCallbacks.get(i).onFileListChanged(this);
    }
  }

  /**
   * Do a full search.
   */
  @Override
  public void search() {
    // Runs on the caller's thread and blocks while a background reload holds the lock.
    loadPictures(mApplication);
    LogFactory.getRootLogger().d(
        getClass(),
        "found images and filled my arrays " + mFilenameLookup.size());
  }

  /**
   * clean up the internal arrays.
   */
  public void reset() {
    // Not guarded by the load lock, so a concurrent reload may refill the lists meanwhile.
    mFilenameLookup.clear();
    mVirtualDirectoryList.clear();
    mImageList.clear();
  }

  /**
   * Just quick size in total.
   * 
   * @return
   */
  public final int picSize() {
    return mImageList.size();
  }

  @Override
  public List<MediaStoreImageInfo> getAllPics() {
    return mImageList;
  }

  public List<String> getAllPicsFilenames() {
    ArrayList<String> res = new ArrayList<String>(mImageList.size());
    int s = mImageList.size();
    for (int i = 0; i < s; i++) {
      res.add(mImageList.get(i).getFilename());
    }
    return res;
  }

  @Override
  public final int dirSize() {
    return mVirtualDirectoryList.size();
  }

  @Override
  public final MediaStoreImageInfo get(String id) {
    return mFilenameLookup.get(id);
  }

  /**
   * Indexes the list in its current order, newest photo first after a load; throws for an index
   * out of range.
   */
  public final MediaStoreImageInfo get(int i) {
    return mImageList.get(i);
  }

  @Override
  public final VirtualDirectory getDir(int i) {
    // Returns null instead of throwing for an index out of range.
    return (i < mVirtualDirectoryList.size() && i >= 0) ? mVirtualDirectoryList.get(i) : null;
  }

  /**
   * Convert internal filenames to medialist item.
   * 
   * @param fileids
   * @return
   */
  public List<MediaStoreImageInfo> convert(List<String> fileids) {
    ArrayList<MediaStoreImageInfo> res = new ArrayList<MediaStoreImageInfo>();
    int s = fileids.size();
    for (int i = 0; i < s; i++) {
      String fname = fileids.get(i);
      MediaStoreImageInfo pic = mFilenameLookup.get(fname);
      // Unknown names are looked up in the media store, cached and added to the result when found;
      // a failed lookup caches null.
      if (pic == null) {
        pic = getPicture(fname);
        mFilenameLookup.put(fname, pic);
        if (pic != null) {
          res.add(pic);
        }
        LogFactory.getRootLogger().w(
            getClass(),
            "image is unknown: " + fname);
      }
      else {
        res.add(pic);
      }
    }

    return res;
  }

  /**
   * Run the complete media store search.
   * 
   * @param ctx
   */
  private void loadPictures(Context ctx) {
    // Holds the lock across the query and the lookup update so two loads never interleave.
    mLoadPictureRunning.lock();
    try {
      loadPicturesInternal(ctx);

      // The lookup is only added to, never cleared, so entries for removed images stay.
      for (MediaStoreImageInfo pic : mImageList) {
        mFilenameLookup.put(pic.getFilename(), pic);
      }
    } finally {
      mLoadPictureRunning.unlock();
    }
  }

  private void loadPicturesInternal(Context ctx) {
    ArrayList<MediaStoreImageInfo> tmp = new ArrayList<MediaStoreImageInfo>();
    LogFactory.getRootLogger().d(getClass(), "loadPictures start...");
    String[] projection = new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.TITLE,
        MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.SIZE, };

    // Sorted by date taken, newest first; that order carries into the image list and each
    // directory.
    Cursor cursor = MediaStore.Images.Media.query(ctx.getContentResolver(),
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        projection,
        null,
        MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
    if (cursor == null) {
      LogFactory.getRootLogger().w(getClass(), "cursor is null");
      return;
    }

    int idx_id = cursor
        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
    int idx_title = cursor
        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.TITLE);
    int idx_data = cursor
        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
    int idx_size = cursor
        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.SIZE);

    // parents which already passed the folder ignore rules
    HashSet<File> usefulParents = new HashSet<File>();

    // unfortunately images are on another way located than the base folds
    HashMap<File, ArrayList<MediaStoreImageInfo>> baseFolders = new HashMap<File, ArrayList<MediaStoreImageInfo>>();

    if (cursor.moveToFirst()) {
      do {
        File imageFile = new File(cursor.getString(idx_data));
        File parent = imageFile.getParentFile();
        // Paths without a parent cannot be grouped and are skipped.
        if (parent == null) {
          continue;
        }
        // apply folder ignore rules
        if (!usefulParents.contains(parent)) {
          int s = mIgnoresFolders.size();
          boolean skip = false;
          for (int i = 0; i < s; i++) {
            VIFIgnoreRule rule = mIgnoresFolders.get(i);
            if (rule.isApplyable(this, parent)) {
              skip = true;
              break;
            }
          }
          if (skip) {
            continue;
          }
          usefulParents.add(parent);
        }

        // apply file ignore rules
        int s = mIgnoresFiles.size();
        boolean skip = false;
        for (int i = 0; i < s; i++) {
          VIFIgnoreRule rule = mIgnoresFiles.get(i);
          if (rule.isApplyable(this, imageFile)) {
            skip = true;
            break;
          }
        }
        if (skip) {
          continue;
        }

        // The content URI is the external images URI with the row id appended, e.g. id 42 gives
        // ".../images/media/42".
        MediaStoreImageInfo pic = new MediaStoreImageInfo(
            cursor.getInt(idx_id),
            Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + cursor.getInt(idx_id)),
            cursor.getString(idx_title),
            cursor.getLong(idx_size),
            cursor.getString(idx_data));
        tmp.add(pic);

        // Images are grouped by their direct parent only, so nested folders form separate
        // directories.
        ArrayList<MediaStoreImageInfo> picturesInBaseFolder = baseFolders.get(parent);
        if (picturesInBaseFolder == null) {
          picturesInBaseFolder = new ArrayList<MediaStoreImageInfo>();
          baseFolders.put(parent, picturesInBaseFolder);
        }
        picturesInBaseFolder.add(pic);

      } while (cursor.moveToNext());
    }
    if (cursor != null) {
      cursor.close();
    }

    // A new list is built and published only when complete, so readers never see it half filled.
    List<VirtualDirectory> dirs = new ArrayList<VirtualDirectory>();
    // create some virtual folders
    for (File key : baseFolders.keySet()) {
      if (key == null) {
        continue;
      }
      ArrayList<MediaStoreImageInfo> picturesInBaseFolder = baseFolders.get(key);
      VirtualDirectory dir = new VirtualDirectory();
      dir.images = picturesInBaseFolder;
      dir.name = key.getName();
      dirs.add(dir);
    }

    // here is the location where to apply all the virtual directory rules
    int s = mDirectoryRules.size();
    // Rules are chained in the order added; each receives the previous rule's result and may
    // replace the list.
    for (int i = 0; i < s; i++) {
      VIFDirectoryRule rule = mDirectoryRules.get(i);
      dirs = rule.apply(this, dirs);
    }
    mVirtualDirectoryList = dirs;

    // do not clear, because we well modify the empty list in different threads
    mImageList = tmp;
    LogFactory.getRootLogger().d(getClass(), "loadPictures finished");
  }

  /**
   * Looks up one image by its full path; with several matching rows the last one wins, and no
   * match gives null.
   */
  public MediaStoreImageInfo getPicture(String fileid) {
    MediaStoreImageInfo pic = null;
    String[] projection = {
        MediaStore.Images.ImageColumns._ID,
        MediaStore.Images.ImageColumns.TITLE,
        MediaStore.Images.ImageColumns.DATA,
        MediaStore.Images.ImageColumns.SIZE };

    Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    Cursor cursor = MediaStore.Images.Media.query(
        mApplication.getContentResolver(),
        external,
        projection,
        MediaStore.Images.ImageColumns.DATA + "=?",
        new String[] { fileid },
        null);
    if (cursor == null) {
      return null;
    }
    int idx_id = cursor
        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
    int idx_title = cursor
        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.TITLE);
    int idx_data = cursor
        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
    int idx_size = cursor
        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.SIZE);

    if (cursor != null && cursor.moveToFirst()) {
      do {
        pic = new MediaStoreImageInfo(
            cursor.getInt(idx_id),
            Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + cursor.getInt(idx_id)),
            cursor.getString(idx_title),
            cursor.getLong(idx_size),
            cursor.getString(idx_data));

      } while (cursor.moveToNext());
    }
    cursor.close();

    return pic;
  }

  /**
   * Returns the data column, i.e. the file path, of the first row, or null when nothing matches.
   */
  public String getFileName(Uri uri) {
    String[] projection = { MediaStore.Images.ImageColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME };
    Cursor c = MediaStore.Images.Media.query(mApplication.getContentResolver(),
        uri, projection, null, null, null);
    if (c != null && c.moveToFirst()) {
      String s = c.getString(0);
      c.close();
      return s;
    }
    if (c != null) {
      c.close();
    }
    return null;
  }

  /**
   * The entity that represents a virtual directory.
   * 
   * 
   */
  public static class VirtualDirectory {
    public String name;
    // this implementation is internal, use getImages() instead
    ArrayList<MediaStoreImageInfo> images = new ArrayList<MediaStoreImageInfo>();

    /**
     * Returns the live list, so changes by the caller alter this directory.
     */
    public List<MediaStoreImageInfo> getImages() {
      return images;
    }
  }

  /**
   * The callback that notifies about changed file list.
   * 
   * 
   */
  public static interface FileListChangedCallback {
    /**
     * Call, when file list changed. The callback is run in the UI Thread.
     * 
     * @param vip
     */
    void onFileListChanged(IVirtualImageFileProvider vip);
  }

}
