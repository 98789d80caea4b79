/*
 * Captures nine Class values so they can later be applied to a DTO as a Function. lambdaFactory$
 * and the private get$Lambda both build a fresh object holding the values as given. The fields are
 * final, so each object keeps its values for its lifetime. apply forwards them in order, with the
 * argument, to DSStatic02Autogen._lambda$getPathElement$16.
 */
package std.datasource;

import std.Function;

final class DSStatic02Autogen$$Lambda$40 implements Function {
    private final Class type1;
    private final Class type2;
    private final Class type3;
    private final Class type4;
    private final Class type5;
    private final Class type6;
    private final Class type7;
    private final Class type8;
    private final Class type9;

    private DSStatic02Autogen$$Lambda$40(Class type1, Class type2, Class type3, Class type4, Class type5, Class type6, Class type7, Class type8, Class type9) {
        this.type1 = type1;
        this.type2 = type2;
        this.type3 = type3;
        this.type4 = type4;
        this.type5 = type5;
        this.type6 = type6;
        this.type7 = type7;
        this.type8 = type8;
        this.type9 = type9;
    }

    private static Function get$Lambda(Class type1, Class type2, Class type3, Class type4, Class type5, Class type6, Class type7, Class type8, Class type9) {
        return new DSStatic02Autogen$$Lambda$40(type1, type2, type3, type4, type5, type6, type7, type8, type9);
    }

    public static Function lambdaFactory$(Class type1, Class type2, Class type3, Class type4, Class type5, Class type6, Class type7, Class type8, Class type9) {
        return new DSStatic02Autogen$$Lambda$40(type1, type2, type3, type4, type5, type6, type7, type8, type9);
    }

    @Override
    public Object apply(Object x) {
        // The argument comes last, after the nine captured values. Passing something other than a
        // DTO raises ClassCastException before the target runs.
        return DSStatic02Autogen._lambda$getPathElement$16(type1, type2, type3, type4, type5, type6, type7, type8, type9, (DTO) x);
    }
}
