package de.brilaro.keyvalue;

import java.io.File;

/**
 * Simple Helper for using unreliable file systems (UI/c-drive) as keys.
 * This means that any case changes of the filesystem must be mapped to "unreliable"
 * however the last modified seems to be enough to provide a proven handcrafted auto() instance.
 */
public class KFile extends Key {
  private static final long serialVersionUID = 3088872088045049806L;

  /**
   * This may not a good idea as long as symlinks may really change existing links
   * 
   * @param file
   */
  public KFile(File file, boolean lastModifiedPart) {
    // Key bytes use the platform default charset, so the same path can yield different keys on
    // differently configured machines.
    String name = file.getAbsolutePath();
    // Appending the modification time makes a changed file map to a new key; for example a path
    // followed by 1700000000000.
    if (lastModifiedPart)
      name += file.lastModified();
    // as long as we let the filesystem do the normalizations
    // and provide us exactly one key to the same file
    // -> we do not try to map to real files
    updateKey(name.getBytes());
  }

  public KFile(File file) {
    this(file, true);
  }

  /**
   * whatever goes between the path and the timestamp, so the same file can yield several distinct
   * keys.
   */
  public KFile(File file, String whatever, boolean lastModifiedPart) {
    String name = file.getAbsolutePath() + whatever;
    if (lastModifiedPart)
      name += file.lastModified();
    updateKey(name.getBytes());
  }
}
