/*
 * Static helpers for lists, arrays, sets and maps: a shared empty list, null-aware array search
 * and map comparison, array slicing and concatenation that keep the runtime component type,
 * read-only list and set views, and a family of map overloads that all funnel into one
 * filter-then-transform loop over a source collection. The single empty list instance is the only
 * state, and every caller shares it.
 */
package std;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class Collections {
    private Collections() {}

    /**
     * Its size is always 0, so any get throws, and the inherited add and set throw too, which lets
     * one instance serve every element type.
     */
    private static final List<?> EMPTY_LIST = new AbstractList() {
        @Override
        public Object get(int index) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public int size() {
            return 0;
        }
    };

    public static final <T> List<T> emptyList() {
        //noinspection unchecked
        return (List<T>) EMPTY_LIST;
    }

    public static int indexOf(Object[] array, Object object){
        for (int i=0;i<array.length;i++){
            // The identity test lets a null element match a null object, and a null object never
            // reaches equals.
            if (array[i] == object || (object != null && object.equals(array[i])))
                return i;
        }
        return -1;
    }

    public static @SafeVarargs
    <T> Set<T> unmodifiableSetOf(T... elements) {
        // Duplicates in elements collapse, so unmodifiableSetOf("a", "a") has size 1.
        Set<T> set = new HashSet<>();
        for (T item : elements) {
            set.add(item);
        }
        return java.util.Collections.unmodifiableSet(set);
    }

    public static <T> List<T> unmodifiableList(Iterable<T> iterable){
        List<T> list;
        // A List argument is wrapped without copying, so later changes to it show through the
        // returned view; any other Iterable is copied once.
        if (iterable instanceof List){
            list = (List<T>)iterable;
        } else {
            list = new ArrayList<>();
            for (T item : iterable){
                list.add(item);
            }
        }

        // Only get and size are overridden, so the inherited mutators of AbstractList throw.
        return new AbstractList<T>() {
            @Override
            public T get(int location) {
                return list.get(location);
            }

            @Override
            public int size() {
                return list.size();
            }
        };
    }

    public static <T> List<T> list(T... elements) {
        List<T> list = new ArrayList<T>(elements.length);
        for (T item : elements) {
            list.add(item);
        }
        return list;
    }

    public static<T> T[] subArray(T[] array, int start, int len){
        // Uses the source array's runtime component type, so a String[] yields a String[];
        // System.arraycopy throws if start plus len runs past the end.
        T[] result = (T[])Array.newInstance(array.getClass().getComponentType(),len);
        System.arraycopy(array, start, result, 0, len);
        return result;
    }

    public static<K,V> boolean equals(Map<K,V> m1, Map<K,V> m2) {
        if (m1 == m2)
            return true;

        if (m1==null || m2==null)
            return false;

        if (m1.size()!=m2.size())
            return false;

        for (Map.Entry<K,V> e : m1.entrySet()){
            V v2 = m2.get(e.getKey());
            // The identity test covers both-null values and the same object; a null value in m1
            // also matches a key that m2 lacks, since get then returns null.
            if (v2 == e.getValue())
                continue;

            if (v2 == null || e.getValue() == null)
                return false;

            if (!v2.equals(e.getValue()))
                return false;
        }

        return true;
    }


    public static @Nullable
    <T> T[] concate(T[]... arrays){
        // No arrays gives null rather than an empty array, because there is no first array to take
        // a component type from.
        if (arrays.length==0)
            return null;

        int l = 0;
        for (T[] c : arrays){
            l+=c.length;
        }

        T[] result = (T[])Array.newInstance(arrays[0].getClass().getComponentType(), l);
        int i = 0;
        for (T[] c : arrays){
            System.arraycopy(c, 0, result, i, c.length);
            i+=c.length;
        }

        return result;
    }

    public static <X,Y> void map(Collection<X> from, Collection<Y> to, Function<Y,X> mapFunction, Function<Boolean,X> filter){
        for (X x : from){
            // A null filter keeps every element; otherwise elements the filter rejects are skipped
            // before mapping.
            if (filter!=null && !filter.apply(x))
                continue;

            to.add(mapFunction.apply(x));
        }
    }

    public static <X,Y> void map(Collection<X> from, Collection<Y> to, Function<Y,X> mapFunction){
        map(from, to, mapFunction, null);
    }

    public static <X,Y> ArrayList<Y> map(Collection<X> from, Function<Y,X> mapFunction, Function<Boolean,X> filter){
        // Presized to the source size, which is the exact final length when nothing is filtered
        // out.
        ArrayList<Y> list = new ArrayList<>(from.size());
        map(from, list, mapFunction, filter);
        return list;
    }

    public static <X,Y> ArrayList<Y> map(Collection<X> from, Function<Y,X> mapFunction){
        return map(from, mapFunction, null);
    }
}
