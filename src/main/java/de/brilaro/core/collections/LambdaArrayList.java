/*
 * Extends ArrayList with closure-driven traversal, search, filtering into a new list and
 * conditional removal. close has nothing to release.
 */
package de.brilaro.core.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Implementation of LambdaList based on an ArrayList.
 * 
 * 
 */
public class LambdaArrayList<E> extends ArrayList<E> implements LambdaList<E>
{
   

   public LambdaArrayList() {
      super();
   }
   
   
   public LambdaArrayList(Collection<? extends E> c) {
      super(c);
   }
   
   
   public LambdaArrayList(int capacity) {
      super(capacity);
   }
   
   
   @Override
   public void close() {
      return;
   }
   
   
   @Override
   public void each(EachClosure<E> each) {
      // The size is read once, so elements the closure adds are not visited.
      int count = size();
      for (int i = 0; i < count; i++) {
         each.onEach(get(i));
      }
   }
   
   
   @Override
   public E find(EachResultClosure<E, Boolean> find) {
      int count = size();
      for (int i = 0; i < count; i++) {
         if (find.onEach(get(i))) {
            return get(i);
         }
      }
      // No match gives null, which cannot be told apart from a matching null element.
      return null;
   }
   
   
   @Override
   public LambdaList<E> collect(EachResultClosure<E, Boolean> collect) {
      // Matches go into a fresh list, and this list is left unchanged.
      LambdaArrayList<E> list = new LambdaArrayList<E>();
      int count = size();
      for (int i = 0; i < count; i++) {
         if (collect.onEach(get(i))) {
            list.add(get(i));
         }
      }
      return list;
   }
   
   
   @Override
   public int remove(EachResultClosure<E, Boolean> filter) {
      int ct = 0;
      for (Iterator<E> iterator = this.iterator(); iterator.hasNext(); ) {
         E value = iterator.next();
         if (filter.onEach(value)) {
            // Removing through the iterator lets the loop go on without skipping the element after
            // a removed one.
            iterator.remove();
            ct++;
         }
      }
      return ct;
   }
}
