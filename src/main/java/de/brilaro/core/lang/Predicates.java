/*
 * Factory methods that build Predicate instances: combinations of two predicates, combination of a
 * collection of predicates, equality to a fixed value, and one that accepts everything. Each
 * returned predicate consults its inputs only when apply is called.
 */
package de.brilaro.core.lang;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Predicates {
  public static <T> Predicate<T> and(final Predicate<T> a, final Predicate<T> b) {
    return new Predicate<T>() {
      @Override
      public boolean apply(T t) {
        return a.apply(t) && b.apply(t);
      }
    };
  }

  public static <T> Predicate<T> or(final Predicate<T> a, final Predicate<T> b) {
    return new Predicate<T>() {
      @Override
      public boolean apply(T t) {
        return a.apply(t) || b.apply(t);
      }
    };
  }

  public static <T> Predicate<T> equal(final T obj) {
    return new Predicate<T>() {
      @Override
      public boolean apply(T type) {
        // A null target matches only null.
        if (obj == type) {
          return true;
        }
        if (obj != null) {
          return obj.equals(type);
        }

        return false;
      }
    };
  }

  public static <T> Predicate<T> TRUE() {
    return new Predicate<T>() {
      @Override
      public boolean apply(T type) {
        return true;
      }
    };
  }

  public static <T> Predicate<T> and(final Collection<Predicate<T>> others) {
    return new Predicate<T>() {
      @Override
      public boolean apply(T type) {
        // An empty collection yields true; evaluation stops at the first predicate that returns
        // false, and the collection is read at each apply, so later changes to it are seen.
        boolean res = true;
        for (Predicate<T> other : others) {
          res = other.apply(type);
          if (!res) {
            return false;
          }
        }
        return res;
      }
    };
  }

  public static class PredicateBuilder<E> {

    private boolean isOpen;
    private List<Predicate<E>> openPredicate;
    private List<Predicate<E>> predicates = new ArrayList<>();

  }
}
