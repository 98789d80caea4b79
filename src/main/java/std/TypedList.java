/*
 * Holds tuples of one to ten values, each value with its own type parameter. Each TListN nested
 * class stores its values in final fields that a private constructor sets once, and it exposes
 * them through getItemK accessors numbered from zero. From outside this file, the only way to
 * build a tuple is the create overload whose argument count matches. Every tuple extends
 * TypedList, so code can hold any arity as a TypedList but must cast to the TListN type to read
 * items. Values are stored as given, including null.
 */
package std;

public class TypedList {

    /**
     * Private, so only the nested TListN classes can extend TypedList and no bare TypedList can be
     * created.
     */
    private TypedList() {
    }

    /**
     * One-value tuple; the final field pins the stored reference after construction, though an
     * object it points to may still change.
     */
    public static class TList1<T0> extends TypedList {
        private final T0 mValue0;

        private TList1(T0 value0) {
            mValue0 = value0;
        }

        /**
         * Returns the stored reference itself, not a copy.
         */
        public T0 getItem0() {
            return mValue0;
        }
    }

    /**
     * For example, create("a").getItem0() returns "a"; with one argument the compiler picks this
     * overload.
     */
    public static <T0> TList1<T0> create(T0 value0) {
        return new TList1<>(value0);
    }

    /**
     * Two-value tuple with independent slot types: create("id", 7) gives TList2<String, Integer>,
     * whose getItem0 is "id" and getItem1 is 7.
     */
    public static class TList2<T0, T1> extends TypedList {
        private final T0 mValue0;
        private final T1 mValue1;

        private TList2(T0 value0, T1 value1) {
            mValue0 = value0;
            mValue1 = value1;
        }

        public T0 getItem0() {
            return mValue0;
        }

        public T1 getItem1() {
            return mValue1;
        }
    }

    /**
     * Type inference fills T0 and T1 from the arguments, so callers rarely need to spell out the
     * type parameters.
     */
    public static <T0, T1> TList2<T0, T1> create(T0 value0, T1 value1) {
        return new TList2<>(value0, value1);
    }

    /**
     * Three-value tuple; getItemK returns the argument passed in position K to create, counting
     * from zero.
     */
    public static class TList3<T0, T1, T2> extends TypedList {
        private final T0 mValue0;
        private final T1 mValue1;
        private final T2 mValue2;

        private TList3(T0 value0, T1 value1, T2 value2) {
            mValue0 = value0;
            mValue1 = value1;
            mValue2 = value2;
        }

        public T0 getItem0() {
            return mValue0;
        }

        public T1 getItem1() {
            return mValue1;
        }

        public T2 getItem2() {
            return mValue2;
        }
    }

    /**
     * Argument order fixes both slot and type: create(1, "x", true) and create("x", 1, true) yield
     * different TList3 types.
     */
    public static <T0, T1, T2> TList3<T0, T1, T2> create(T0 value0, T1 value1, T2 value2) {
        return new TList3<>(value0, value1, value2);
    }

    /**
     * Four-value tuple with the layout every TListN shares: field mValueK, constructor parameter
     * valueK and getter getItemK, with K starting at 0.
     */
    public static class TList4<T0, T1, T2, T3> extends TypedList {
        private final T0 mValue0;
        private final T1 mValue1;
        private final T2 mValue2;
        private final T3 mValue3;

        private TList4(T0 value0, T1 value1, T2 value2, T3 value3) {
            mValue0 = value0;
            mValue1 = value1;
            mValue2 = value2;
            mValue3 = value3;
        }

        public T0 getItem0() {
            return mValue0;
        }

        public T1 getItem1() {
            return mValue1;
        }

        public T2 getItem2() {
            return mValue2;
        }

        public T3 getItem3() {
            return mValue3;
        }
    }

    /**
     * The private TList4 constructor is reachable here because Java lets an enclosing class use
     * the private members of its nested classes.
     */
    public static <T0, T1, T2, T3> TList4<T0, T1, T2, T3> create(T0 value0, T1 value1, T2 value2, T3 value3) {
        return new TList4<>(value0, value1, value2, value3);
    }

    /**
     * Five-value tuple; equals and hashCode are not overridden, so two tuples with equal items
     * still compare by identity.
     */
    public static class TList5<T0, T1, T2, T3, T4> extends TypedList {
        private final T0 mValue0;
        private final T1 mValue1;
        private final T2 mValue2;
        private final T3 mValue3;
        private final T4 mValue4;

        private TList5(T0 value0, T1 value1, T2 value2, T3 value3, T4 value4) {
            mValue0 = value0;
            mValue1 = value1;
            mValue2 = value2;
            mValue3 = value3;
            mValue4 = value4;
        }

        public T0 getItem0() {
            return mValue0;
        }

        public T1 getItem1() {
            return mValue1;
        }

        public T2 getItem2() {
            return mValue2;
        }

        public T3 getItem3() {
            return mValue3;
        }

        public T4 getItem4() {
            return mValue4;
        }
    }

    /**
     * A tuple held only as TypedList loses its item types, so a reader must know the arity to cast
     * back to TList5.
     */
    public static <T0, T1, T2, T3, T4> TList5<T0, T1, T2, T3, T4> create(T0 value0, T1 value1, T2 value2, T3 value3, T4 value4) {
        return new TList5<>(value0, value1, value2, value3, value4);
    }

    /**
     * Six-value tuple; adding a slot means adding a field, a constructor parameter, a getter and a
     * wider create overload together.
     */
    public static class TList6<T0, T1, T2, T3, T4, T5> extends TypedList {
        private final T0 mValue0;
        private final T1 mValue1;
        private final T2 mValue2;
        private final T3 mValue3;
        private final T4 mValue4;
        private final T5 mValue5;

        private TList6(T0 value0, T1 value1, T2 value2, T3 value3, T4 value4, T5 value5) {
            mValue0 = value0;
            mValue1 = value1;
            mValue2 = value2;
            mValue3 = value3;
            mValue4 = value4;
            mValue5 = value5;
        }

        public T0 getItem0() {
            return mValue0;
        }

        public T1 getItem1() {
            return mValue1;
        }

        public T2 getItem2() {
            return mValue2;
        }

        public T3 getItem3() {
            return mValue3;
        }

        public T4 getItem4() {
            return mValue4;
        }

        public T5 getItem5() {
            return mValue5;
        }
    }

    /**
     * No argument is checked, so a null passed here comes back from the matching getter.
     */
    public static <T0, T1, T2, T3, T4, T5> TList6<T0, T1, T2, T3, T4, T5> create(T0 value0, T1 value1, T2 value2, T3 value3, T4 value4, T5 value5) {
        return new TList6<>(value0, value1, value2, value3, value4, value5);
    }

    /**
     * Seven-value tuple; there are no setters, so changing a slot means building a new tuple with
     * create.
     */
    public static class TList7<T0, T1, T2, T3, T4, T5, T6> extends TypedList {
        private final T0 mValue0;
        private final T1 mValue1;
        private final T2 mValue2;
        private final T3 mValue3;
        private final T4 mValue4;
        private final T5 mValue5;
        private final T6 mValue6;

        private TList7(T0 value0, T1 value1, T2 value2, T3 value3, T4 value4, T5 value5, T6 value6) {
            mValue0 = value0;
            mValue1 = value1;
            mValue2 = value2;
            mValue3 = value3;
            mValue4 = value4;
            mValue5 = value5;
            mValue6 = value6;
        }

        public T0 getItem0() {
            return mValue0;
        }

        public T1 getItem1() {
            return mValue1;
        }

        public T2 getItem2() {
            return mValue2;
        }

        public T3 getItem3() {
            return mValue3;
        }

        public T4 getItem4() {
            return mValue4;
        }

        public T5 getItem5() {
            return mValue5;
        }

        public T6 getItem6() {
            return mValue6;
        }
    }

    /**
     * Each create overload forwards its arguments unchanged and in order to the matching private
     * constructor.
     */
    public static <T0, T1, T2, T3, T4, T5, T6> TList7<T0, T1, T2, T3, T4, T5, T6> create(T0 value0, T1 value1, T2 value2, T3 value3, T4 value4, T5 value5, T6 value6) {
        return new TList7<>(value0, value1, value2, value3, value4, value5, value6);
    }

    /**
     * Eight-value tuple; the getter name encodes the slot, so getItem7 reads the last value and no
     * getItem8 exists here.
     */
    public static class TList8<T0, T1, T2, T3, T4, T5, T6, T7> extends TypedList {
        private final T0 mValue0;
        private final T1 mValue1;
        private final T2 mValue2;
        private final T3 mValue3;
        private final T4 mValue4;
        private final T5 mValue5;
        private final T6 mValue6;
        private final T7 mValue7;

        private TList8(T0 value0, T1 value1, T2 value2, T3 value3, T4 value4, T5 value5, T6 value6, T7 value7) {
            mValue0 = value0;
            mValue1 = value1;
            mValue2 = value2;
            mValue3 = value3;
            mValue4 = value4;
            mValue5 = value5;
            mValue6 = value6;
            mValue7 = value7;
        }

        public T0 getItem0() {
            return mValue0;
        }

        public T1 getItem1() {
            return mValue1;
        }

        public T2 getItem2() {
            return mValue2;
        }

        public T3 getItem3() {
            return mValue3;
        }

        public T4 getItem4() {
            return mValue4;
        }

        public T5 getItem5() {
            return mValue5;
        }

        public T6 getItem6() {
            return mValue6;
        }

        public T7 getItem7() {
            return mValue7;
        }
    }

    /**
     * Like every overload here, this builds a new object on each call; no instances are cached or
     * shared.
     */
    public static <T0, T1, T2, T3, T4, T5, T6, T7> TList8<T0, T1, T2, T3, T4, T5, T6, T7> create(T0 value0, T1 value1, T2 value2, T3 value3, T4 value4, T5 value5, T6 value6, T7 value7) {
        return new TList8<>(value0, value1, value2, value3, value4, value5, value6, value7);
    }

    /**
     * Nine-value tuple following the same field, constructor and getter pattern.
     */
    public static class TList9<T0, T1, T2, T3, T4, T5, T6, T7, T8> extends TypedList {
        private final T0 mValue0;
        private final T1 mValue1;
        private final T2 mValue2;
        private final T3 mValue3;
        private final T4 mValue4;
        private final T5 mValue5;
        private final T6 mValue6;
        private final T7 mValue7;
        private final T8 mValue8;

        private TList9(T0 value0, T1 value1, T2 value2, T3 value3, T4 value4, T5 value5, T6 value6, T7 value7, T8 value8) {
            mValue0 = value0;
            mValue1 = value1;
            mValue2 = value2;
            mValue3 = value3;
            mValue4 = value4;
            mValue5 = value5;
            mValue6 = value6;
            mValue7 = value7;
            mValue8 = value8;
        }

        public T0 getItem0() {
            return mValue0;
        }

        public T1 getItem1() {
            return mValue1;
        }

        public T2 getItem2() {
            return mValue2;
        }

        public T3 getItem3() {
            return mValue3;
        }

        public T4 getItem4() {
            return mValue4;
        }

        public T5 getItem5() {
            return mValue5;
        }

        public T6 getItem6() {
            return mValue6;
        }

        public T7 getItem7() {
            return mValue7;
        }

        public T8 getItem8() {
            return mValue8;
        }
    }

    /**
     * With nine arguments the compiler picks this overload and infers all nine type parameters.
     */
    public static <T0, T1, T2, T3, T4, T5, T6, T7, T8> TList9<T0, T1, T2, T3, T4, T5, T6, T7, T8> create(T0 value0, T1 value1, T2 value2, T3 value3, T4 value4, T5 value5, T6 value6, T7 value7, T8 value8) {
        return new TList9<>(value0, value1, value2, value3, value4, value5, value6, value7, value8);
    }

    /**
     * Ten-value tuple, the widest arity defined; slots run from getItem0 to getItem9, matching
     * value0 to value9 in create.
     */
    public static class TList10<T0, T1, T2, T3, T4, T5, T6, T7, T8, T9> extends TypedList {
        private final T0 mValue0;
        private final T1 mValue1;
        private final T2 mValue2;
        private final T3 mValue3;
        private final T4 mValue4;
        private final T5 mValue5;
        private final T6 mValue6;
        private final T7 mValue7;
        private final T8 mValue8;
        private final T9 mValue9;

        private TList10(T0 value0, T1 value1, T2 value2, T3 value3, T4 value4, T5 value5, T6 value6, T7 value7, T8 value8, T9 value9) {
            mValue0 = value0;
            mValue1 = value1;
            mValue2 = value2;
            mValue3 = value3;
            mValue4 = value4;
            mValue5 = value5;
            mValue6 = value6;
            mValue7 = value7;
            mValue8 = value8;
            mValue9 = value9;
        }

        public T0 getItem0() {
            return mValue0;
        }

        public T1 getItem1() {
            return mValue1;
        }

        public T2 getItem2() {
            return mValue2;
        }

        public T3 getItem3() {
            return mValue3;
        }

        public T4 getItem4() {
            return mValue4;
        }

        public T5 getItem5() {
            return mValue5;
        }

        public T6 getItem6() {
            return mValue6;
        }

        public T7 getItem7() {
            return mValue7;
        }

        public T8 getItem8() {
            return mValue8;
        }

        public T9 getItem9() {
            return mValue9;
        }
    }

    /**
     * No overload takes more than ten arguments and none is varargs, so an eleventh value is a
     * compile error rather than being silently dropped.
     */
    public static <T0, T1, T2, T3, T4, T5, T6, T7, T8, T9> TList10<T0, T1, T2, T3, T4, T5, T6, T7, T8, T9> create(T0 value0, T1 value1, T2 value2, T3 value3, T4 value4, T5 value5, T6 value6, T7 value7, T8 value8, T9 value9) {
        return new TList10<>(value0, value1, value2, value3, value4, value5, value6, value7, value8, value9);
    }
}
