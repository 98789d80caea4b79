package de.brilaro.keyvalue;

/**
 * Iface for any kind of key.
 */
public interface IKey {
  /**
   * Returns the actual key data as a byte array. This is usually a hashed version or wrapped version of the natural
   * key that e.g. identifies strings or numbers.
   * 
   * @return The key and should not be <code>null</code> and should always return the same array.
   */
  public byte[] getData();
}
