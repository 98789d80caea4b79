/*
 * Makes a key from a file's absolute path and last-modified time plus a bitmap's width, height and
 * config type code, joined with no separators. Both constructors give the same bytes for the same
 * size and config.
 */
package de.brilaro.lib.io.nfs.impl;

import android.graphics.Bitmap;

import de.brilaro.lib.graphics.DMABitmapFactory;
import de.brilaro.lib.io.nfs.HashCode;

import java.io.File;

public class HCModImage extends HashCode
{
   
   public HCModImage(File key, Bitmap bmp)
   {
      super(2);
      
      String s = key.getAbsolutePath()+key.lastModified()+bmp.getWidth()+bmp.getHeight()+DMABitmapFactory.getType(bmp.getConfig());
      mKey = s.getBytes();
   }
   
   public HCModImage(File key, int w, int h, Bitmap.Config cfg)
   {
      super(2);
      
      String s = key.getAbsolutePath()+key.lastModified()+w+h+DMABitmapFactory.getType(cfg);
      mKey = s.getBytes();
   }
   
}
