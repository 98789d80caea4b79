/*
 * Static array helpers for joining char or int arrays with a separator, zero-padding range copies
 * of byte arrays, membership tests, a mutable list copy, an in-place shuffle, uppercase hex
 * encoding and an unsigned byte-wise comparison. No state is kept between calls.
 */
package de.brilaro.core.collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Helper methods for arrays, partly mirroring methods of java.util.Arrays.
 */
public class Arrays
{
   
   public static String implode(char[] array, String seperator) {
      // The capacity is only a size hint, one char per element plus one separator per element: 3
      // chars with ", " reserve 9. The builder grows when int digits need more.
      StringBuilder sb = new StringBuilder(array.length + array.length * seperator.length());
      for (int i = 0, len = array.length; i < len; i++) {
         sb.append(array[i]);
         // The separator goes only between elements, so {'a','b','c'} with "," yields "a,b,c" and
         // an empty array yields "".
         if (i < len - 1) {
            sb.append(seperator);
         }
      }
      return sb.toString();
   }
   
   
   public static String implode(int[] array, String seperator) {
      StringBuilder sb = new StringBuilder(array.length + array.length * seperator.length());
      for (int i = 0, len = array.length; i < len; i++) {
         sb.append(array[i]);
         if (i < len - 1) {
            sb.append(seperator);
         }
      }
      return sb.toString();
   }
   
   
   /**
    * Copy data between src and dst.
    * 
    * @param src
    * @param dst
    */
   public static void copyAll(float[] src, float[] dst) {
      if (src.length != dst.length) {
         throw new IllegalArgumentException("src and dst lengths must be equal");
      }
      System.arraycopy(src, 0, dst, 0, src.length);
      
   }
   
   
   public static byte[] copyOf(byte[] original, int newLength) {
      // Checked here so that a negative length reports a negative size, rather than the
      // IllegalArgumentException copyOfRange gives for an end below start.
      if (newLength < 0) {
         throw new NegativeArraySizeException();
      }
      return copyOfRange(original, 0, newLength);
   }
   
   
   public static byte[] copyOfRange(byte[] original, int start, int end) {
      if (start > end) {
         throw new IllegalArgumentException();
      }
      int originalLength = original.length;
      if (start < 0 || start > originalLength) {
         throw new ArrayIndexOutOfBoundsException();
      }
      int resultLength = end - start;
      // end may pass the source length, and the missing tail stays zero: with length 4, start 2
      // and end 6, 2 bytes are copied into a 4-byte result with two trailing zeros.
      int copyLength = Math.min(resultLength, originalLength - start);
      byte[] result = new byte[resultLength];
      System.arraycopy(original, start, result, 0, copyLength);
      return result;
   }
   
   
   public static boolean contains(int[] array, int value) {
      for (int i = 0, len = array.length; i < len; i++) {
         if (array[i] == value) {
            return true;
         }
      }
      return false;
   }
   
   
   public static boolean contains(Object[] array, Object o) {
      for (int i = 0, len = array.length; i < len; i++) {
         // Identity is tested first, so a null o matches a null slot; equals is called only on
         // non-null slots.
         if (array[i] == o || array[i] != null && array[i].equals(o)) {
            return true;
         }
      }
      return false;
   }
   
   
   public static boolean containsIgnoreCase(String[] array, String value) {
      for (String k : array) {
         // Null entries are skipped, and a null value never matches because equalsIgnoreCase(null)
         // is false.
         if (k != null && k.equalsIgnoreCase(value)) {
            return true;
         }
      }
      
      return false;
   }
   
   
   public static <E> List<E> asList(E ... data) {
      if (data == null) {
         return null;
      }
      
      ArrayList<E> list = new ArrayList<E>(data.length);
      for (E d : data) {
         list.add(d);
      }
      
      return list;
   }
   
   
   /**
    * Each slot is swapped with itself or a random later index, so every permutation is equally
    * likely.
    */
   public static void shuffle(Object[] array) {
      final Random rnd = new Random();
      
      for (int i = 0; i < array.length; i++) {
         int a = i + rnd.nextInt(array.length - i);
         
         Object tmp = array[i];
         array[i] = array[a];
         array[a] = tmp;
      }
   }
   
   private final static String HEXES = "0123456789ABCDEF";
   
   
   public static String getHex(final byte[] raw) {
      if (raw == null) {
         return null;
      }
      final StringBuilder sb = new StringBuilder( 2 * raw.length);
      for (final byte b : raw) {
         // Masking before the shift keeps sign extension out: byte 0x3C gives "3C" and byte -1
         // gives "FF".
         sb.append(HEXES.charAt((b & 0xF0) >> 4))
           .append(HEXES.charAt((b & 0x0F)));
      }
      return sb.toString();
   }
   
   
   public static int compareTo(byte[] a, byte[] b) {
      final int l1 = a.length;
      final int l2 = b.length;
      int i = 0;
      
      while (true) {
         int b1 = 0;
         int b2 = 0;
         
         // Once an array is exhausted its missing bytes count as 0, and 0 is returned only when
         // both are exhausted. So {1} and {1,0} compare equal. {(byte)0x80} is greater than {0x7F}
         // because bytes compare unsigned.
         if (i < l1) {
            b1 = a[i] & 0xFF;
         }
         else if (i >= l2) {
            return 0;
         }
         
         if (i < l2) {
            b2 = b[i] & 0xFF;
         }
         
         if (b1 > b2) {
            return 1;
         }
         else if (b2 > b1) {
            return -1;
         }
         
         i++;
      }
      
   }
   
}
