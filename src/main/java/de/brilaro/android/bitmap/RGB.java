/*
 * Holds one color as separate red, green and blue ints.
 */
package de.brilaro.android.bitmap;

public class RGB
{
   public int r;
   public int g;
   public int b;
}
