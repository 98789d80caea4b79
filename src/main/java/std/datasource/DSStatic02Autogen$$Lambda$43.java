/*
 * Holds ten Class values and acts as a Function over DTO inputs, delegating to
 * DSStatic02Autogen._lambda$getPathElement$17. Both factory methods construct a new object per
 * call rather than sharing one, since each object may carry different values. The values never
 * change after construction.
 */
package std.datasource;

import std.Function;

final class DSStatic02Autogen$$Lambda$43 implements Function {
    private final Class type1;
    private final Class type2;
    private final Class type3;
    private final Class type4;
    private final Class type5;
    private final Class type6;
    private final Class type7;
    private final Class type8;
    private final Class type9;
    private final Class type10;

    /**
     * Stores the ten values in the same order as the parameters, and apply relies on type1 through
     * type10 keeping that order.
     */
    private DSStatic02Autogen$$Lambda$43(Class type1, Class type2, Class type3, Class type4, Class type5, Class type6, Class type7, Class type8, Class type9, Class type10) {
        this.type1 = type1;
        this.type2 = type2;
        this.type3 = type3;
        this.type4 = type4;
        this.type5 = type5;
        this.type6 = type6;
        this.type7 = type7;
        this.type8 = type8;
        this.type9 = type9;
        this.type10 = type10;
    }

    private static Function get$Lambda(Class type1, Class type2, Class type3, Class type4, Class type5, Class type6, Class type7, Class type8, Class type9, Class type10) {
        return new DSStatic02Autogen$$Lambda$43(type1, type2, type3, type4, type5, type6, type7, type8, type9, type10);
    }

    public static Function lambdaFactory$(Class type1, Class type2, Class type3, Class type4, Class type5, Class type6, Class type7, Class type8, Class type9, Class type10) {
        return new DSStatic02Autogen$$Lambda$43(type1, type2, type3, type4, type5, type6, type7, type8, type9, type10);
    }

    @Override
    public Object apply(Object x) {
        // A null argument passes the cast unchanged, while any other non-DTO value throws
        // ClassCastException.
        return DSStatic02Autogen._lambda$getPathElement$17(type1, type2, type3, type4, type5, type6, type7, type8, type9, type10, (DTO) x);
    }
}
