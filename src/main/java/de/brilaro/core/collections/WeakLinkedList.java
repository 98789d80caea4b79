/*
 * Holds elements through WeakReference wrappers in a LinkedList, so an element can vanish once
 * nothing else references it. Index-based calls (size, get, add at an index, remove by index)
 * count every reference slot, collected or not. iterator and listIterator hand out a snapshot of
 * live elements. The closure methods, remove(Object) and defragment walk the raw references and
 * drop cleared ones as they go, which shrinks size. Several List methods throw a RuntimeException.
 */
package de.brilaro.core.collections;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * A list that holds its elements by weak references. Its iterators skip elements that have been garbage collected.
 * 
 * 
 * @param <E>
 */
public class WeakLinkedList<E> implements List<E>, LambdaList<E>
{
   private LinkedList<WeakReference<E>> list = new LinkedList<WeakReference<E>>();
   
   
   @Override
   public boolean add(E object) {
      // A null element becomes a reference that reads as null, so the sweeps later drop it like a
      // collected one.
      return list.add(new WeakReference<E>(object));
   }
   
   
   @Override
   public void add(int location, E object) {
      list.add(location, new WeakReference<E>(object));
   }
   
   
   @Override
   public boolean addAll(Collection<? extends E> collection) {
      for (E e : collection) {
         list.add(new WeakReference<E>(e));
      }
      // Returns true even when the collection was empty.
      return true;
   }
   
   
   @Override
   public boolean addAll(int location, Collection<? extends E> collection) {
      throw new RuntimeException("not implemented yet");
   }
   
   
   @Override
   public void clear() {
      list.clear();
   }
   
   
   @Override
   public boolean contains(Object object) {
      throw new RuntimeException("not implemented yet");
   }
   
   
   @Override
   public boolean containsAll(Collection<?> collection) {
      throw new RuntimeException("not implemented yet");
   }
   
   
   @Override
   public E get(int location) {
      // The index counts cleared slots, so this returns null for an element that has been
      // collected.
      return list.get(location).get();
   }
   
   
   @Override
   public int indexOf(Object object) {
      throw new RuntimeException("not implemented yet");
   }
   
   
   @Override
   public boolean isEmpty() {
      return list.isEmpty();
   }
   
   
   @Override
   public Iterator<E> iterator() {
      Iterator<WeakReference<E>> it = list.iterator();
      // The snapshot holds strong references until the iterator is dropped, and changes made
      // through it never reach this list.
      ArrayList<E> ret = new ArrayList<E>();
      while (it.hasNext()) {
         E o = it.next().get();
         if (o != null) {
            ret.add(o);
         }
      }
      return ret.iterator();
   }
   
   
   @Override
   public int lastIndexOf(Object object) {
      return 0;
   }
   
   
   @Override
   public ListIterator<E> listIterator() {
      Iterator<WeakReference<E>> it = list.iterator();
      ArrayList<E> ret = new ArrayList<E>();
      while (it.hasNext()) {
         E o = it.next().get();
         if (o != null) {
            ret.add(o);
         }
      }
      return ret.listIterator();
   }
   
   
   @Override
   public ListIterator<E> listIterator(int location) {
      throw new RuntimeException("not implemented yet");
   }
   
   
   @Override
   public E remove(int location) {
      // Returns null when the referent was already collected; the slot is removed either way.
      return list.remove(location).get();
   }
   
   
   @Override
   public boolean remove(Object object) {
      Iterator<WeakReference<E>> it = list.iterator();
      boolean removed = false;
      while (it.hasNext()) {
         E o = it.next().get();
         if (o == null) {
            // defragment
            it.remove();
         }
         else if (o == object) {
            // Matching is by identity, not equals, and the loop keeps going, so every slot holding
            // this object is removed.
            it.remove();
            removed = true;
         }
      }
      return removed;
   }
   
   
   @Override
   public boolean removeAll(Collection<?> collection) {
      throw new RuntimeException("not implemented yet");
   }
   
   
   @Override
   public boolean retainAll(Collection<?> collection) {
      throw new RuntimeException("not implemented yet");
   }
   
   
   @Override
   public E set(int location, E object) {
      throw new RuntimeException("not implemented yet");
   }
   
   
   @Override
   public int size() {
      // Cleared references still count until a sweep removes them.
      return list.size();
   }
   
   
   @Override
   public List<E> subList(int start, int end) {
      throw new RuntimeException("not implemented yet");
   }
   
   
   @Override
   public Object[] toArray() {
      throw new RuntimeException("not implemented yet");
   }
   
   
   @Override
   public <T> T[] toArray(T[] array) {
      throw new RuntimeException("not implemented yet");
   }
   
   
   /**
    * Removes cleared references from the list.
    */
   public void defragment() {
      // If two of five elements have been collected, size drops from 5 to 3.
      Iterator<WeakReference<E>> it = list.iterator();
      while (it.hasNext()) {
         E o = it.next().get();
         if (o == null) {
            it.remove();
         }
      }
   }
   
   
   /**
    * Only weak references are held, so closing releases nothing.
    */
   @Override
   public void close() {
      
   }
   
   
   @Override
   public void each(EachClosure<E> each) {
      Iterator<WeakReference<E>> it = list.iterator();
      while (it.hasNext()) {
         E o = it.next().get();
         if (o == null) {
            // defragment
            it.remove();
         }
         else {
            // Reading the referent once into o holds it strongly while the closure runs, so it
            // cannot be collected mid-call.
            each.onEach(o);
         }
      }
   }
   
   
   @Override
   public E find(EachResultClosure<E, Boolean> find) {
      Iterator<WeakReference<E>> it = list.iterator();
      while (it.hasNext()) {
         E o = it.next().get();
         if (o == null) {
            // defragment
            it.remove();
         }
         else {
            if (find.onEach(o)) {
               // Stops at the first match; cleared references after it are left for a later sweep.
               return o;
            }
         }
      }
      return null;
   }
   
   
   @Override
   public LambdaList<E> collect(EachResultClosure<E, Boolean> collect) {
      // This local list shadows the field, so the source is read through this.list; the result
      // holds strong references.
      LambdaArrayList<E> list = new LambdaArrayList<E>();
      Iterator<WeakReference<E>> it = this.list.iterator();
      while (it.hasNext()) {
         E o = it.next().get();
         if (o == null) {
            // defragment
            it.remove();
         }
         else {
            if (collect.onEach(o)) {
               list.add(o);
            }
         }
      }
      return list;
   }
   
   
   @Override
   public int remove(EachResultClosure<E, Boolean> filter) {
      int ct = 0;
      for (Iterator<WeakReference<E>> iterator = list.iterator(); iterator.hasNext(); ) {
         E value = iterator.next().get();
         // A cleared reference is dropped but not counted, so the result counts only live elements
         // the filter matched.
         if(value == null) {
            iterator.remove();
         } else if (filter.onEach(value)) {
            iterator.remove();
            ct++;
         }
      }
      return ct;
   }
}
