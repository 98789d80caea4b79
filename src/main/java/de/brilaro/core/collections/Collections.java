package de.brilaro.core.collections;

import de.brilaro.core.lang.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * See java.util.Collections.
 */
public class Collections
{
   
   /**
    * Returns if the values of both maps are equal. The keys are expected to be irrelevant.
    * 
    * @param <V>
    * @param m1
    * @param m2
    */
   public static <V extends Comparable<V>> boolean valuesEquals(Map<?, V> m1, Map<?, V> m2) {
      // Sorting copies makes the comparison order-independent while keeping duplicate counts; the
      // keys are ignored.
      List<V> l1 = new ArrayList<V>(m1.values());
      List<V> l2 = new ArrayList<V>(m2.values());
      
      // Null values make the sort throw.
      java.util.Collections.sort(l1);
      java.util.Collections.sort(l2);
      
      return l1.equals(l2);
   }
   
   
   /**
    * Returns if both collections contain the same values (without respecting order). Quorums are respected: e.g. [a,a,b]
    * is not equal to [a,b,b].
    * 
    * @param <V>
    * @param l1
    * @param l2
    */
   public static <V extends Comparable<V>> boolean valuesEquals(List<V> l1, List<V> l2) {
      // simple approach: sort copies and compare sizes and content
      
      l1 = new ArrayList<V>(l1);
      // Copies keep the caller's lists unsorted.
      l2 = new ArrayList<V>(l2);
      
      java.util.Collections.sort(l1);
      java.util.Collections.sort(l2);
      
      return l1.equals(l2);
   }
   
   
   public static String toString(Collection<?> collection) {
      StringBuilder ret = new StringBuilder();
      // The header shows the identity-style hash code and size for debugging.
      ret.append("entries " + collection.hashCode() + " " + collection.size());
      ret.append("\n");
      for (Object o : collection) {
         // A null element throws NullPointerException.
         ret.append(o.toString());
         ret.append("\n");
      }
      
      return ret.toString();
   }
   
   
   public static <T> List<T> asList(T ... elements) {
      // A null varargs array gives null rather than an empty list.
      if (elements == null) {
         return null;
      }
      ArrayList<T> coll = new ArrayList<T>(elements.length);
      for (T e : elements) {
         coll.add(e);
      }
      return coll;
   }
   
   
   public static <T> List<T> asUnmodifiableList(T ... elements) {
      if (elements == null) {
         return null;
      }
      
      // The wrapper rejects changes, but the backing list is a fresh copy.
      return java.util.Collections.unmodifiableList(asList(elements));
   }
   
   
   public static <T> T[] asArray(Collection<T> collection, T[] array) {
      // The array must be exactly the collection's size; no new array is allocated.
      if (collection.size() != array.length) {
         throw new IllegalArgumentException();
      }
         
      
      Iterator<T> pt = collection.iterator();
      
      int idx = 0;
      while (pt.hasNext()) {
         array[idx] = pt.next();
         idx++;
      }
      
      return array;
   }
   
   
   /**
    * Returns a new list in iteration order; the original is untouched.
    */
   public static <T> List<T> filter(Collection<T> original, Predicate<T> predicate){
      List<T> filtered = new ArrayList<T>();
      for (T item : original){
         if (predicate.apply(item)){
            filtered.add(item);
         }
      }
      return filtered;
   }
}
