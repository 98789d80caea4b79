/*
 * Wraps eight Class values into a Function object so they can be handed around and applied later
 * to a DTO. Either factory stores the values unchanged, and apply forwards them in the order
 * given, together with the cast argument, to DSStatic02Autogen._lambda$getPathElement$15 and
 * returns its result.
 */
package std.datasource;

import std.Function;

final class DSStatic02Autogen$$Lambda$37 implements Function {
    private final Class type1;
    private final Class type2;
    private final Class type3;
    private final Class type4;
    private final Class type5;
    private final Class type6;
    private final Class type7;
    private final Class type8;

    private DSStatic02Autogen$$Lambda$37(Class type1, Class type2, Class type3, Class type4, Class type5, Class type6, Class type7, Class type8) {
        this.type1 = type1;
        this.type2 = type2;
        this.type3 = type3;
        this.type4 = type4;
        this.type5 = type5;
        this.type6 = type6;
        this.type7 = type7;
        this.type8 = type8;
    }

    private static Function get$Lambda(Class type1, Class type2, Class type3, Class type4, Class type5, Class type6, Class type7, Class type8) {
        return new DSStatic02Autogen$$Lambda$37(type1, type2, type3, type4, type5, type6, type7, type8);
    }

    public static Function lambdaFactory$(Class type1, Class type2, Class type3, Class type4, Class type5, Class type6, Class type7, Class type8) {
        return new DSStatic02Autogen$$Lambda$37(type1, type2, type3, type4, type5, type6, type7, type8);
    }

    @Override
    public Object apply(Object x) {
        // The eight values share one type, so swapping two of them would still compile but would
        // change the call. An argument that is not a DTO throws ClassCastException here.
        return DSStatic02Autogen._lambda$getPathElement$15(type1, type2, type3, type4, type5, type6, type7, type8, (DTO) x);
    }
}
