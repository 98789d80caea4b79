/*
 * Makes a key from a file's absolute path and its last-modified time, joined by an underscore, so
 * changing the file changes the key.
 */
package de.brilaro.lib.io.nfs.impl;

import de.brilaro.lib.io.nfs.HashCode;

import java.io.File;

public class HCModFile extends HashCode
{

   public HCModFile(File key)
   {
      super(2);
      
      String s = key.getAbsolutePath()+"_"+key.lastModified();
      mKey = s.getBytes();
   }

}
