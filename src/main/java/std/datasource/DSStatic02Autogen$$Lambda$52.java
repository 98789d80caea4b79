/*
 * Captures a long, a Function, a WhenError and nine Class values, then acts as a Function that
 * takes an Iterator. Each factory call returns a new object whose final fields hold the values
 * unchanged for its lifetime. apply hands all twelve values, followed by the cast argument, to
 * DSStatic02Autogen._lambda$getPathChildren$33 and returns its result directly.
 */
package std.datasource;

import std.Function;

final class DSStatic02Autogen$$Lambda$52 implements Function {
    private final long value;
    private final Function function;
    private final DSStatic01Query.WhenError whenError;
    private final Class type1;
    private final Class type2;
    private final Class type3;
    private final Class type4;
    private final Class type5;
    private final Class type6;
    private final Class type7;
    private final Class type8;
    private final Class type9;

    /**
     * The long is kept as a primitive and the references are kept as given. Null values are not
     * rejected and only reach the target when apply runs.
     */
    private DSStatic02Autogen$$Lambda$52(long value, Function function, DSStatic01Query.WhenError whenError, Class type1, Class type2, Class type3, Class type4, Class type5, Class type6, Class type7, Class type8, Class type9) {
        this.value = value;
        this.function = function;
        this.whenError = whenError;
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

    private static Function get$Lambda(long value, Function function, DSStatic01Query.WhenError whenError, Class type1, Class type2, Class type3, Class type4, Class type5, Class type6, Class type7, Class type8, Class type9) {
        return new DSStatic02Autogen$$Lambda$52(value, function, whenError, type1, type2, type3, type4, type5, type6, type7, type8, type9);
    }

    public static Function lambdaFactory$(long value, Function function, DSStatic01Query.WhenError whenError, Class type1, Class type2, Class type3, Class type4, Class type5, Class type6, Class type7, Class type8, Class type9) {
        return new DSStatic02Autogen$$Lambda$52(value, function, whenError, type1, type2, type3, type4, type5, type6, type7, type8, type9);
    }

    @Override
    public Object apply(Object x) {
        // The nine Class values are passed by position, so their order must match the target's
        // parameter list exactly.
        return DSStatic02Autogen._lambda$getPathChildren$33(value, function, whenError, type1, type2, type3, type4, type5, type6, type7, type8, type9, (Iterator) x);
    }
}
