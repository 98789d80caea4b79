/*
 * Captures a long, a Function, a WhenError and five Class values and applies them to an Iterator.
 * A new object is built per factory call, so objects from different calls can hold different
 * values. apply forwards the eight stored values, then the cast argument, to
 * DSStatic02Autogen._lambda$getPathChildren$25.
 */
package std.datasource;

import std.Function;

final class DSStatic02Autogen$$Lambda$48 implements Function {
    private final long value;
    private final Function function;
    private final DSStatic01Query.WhenError whenError;
    private final Class type1;
    private final Class type2;
    private final Class type3;
    private final Class type4;
    private final Class type5;

    /**
     * Nothing is checked here: null Function, WhenError or Class values are stored as they are and
     * reach the target only when apply runs.
     */
    private DSStatic02Autogen$$Lambda$48(long value, Function function, DSStatic01Query.WhenError whenError, Class type1, Class type2, Class type3, Class type4, Class type5) {
        this.value = value;
        this.function = function;
        this.whenError = whenError;
        this.type1 = type1;
        this.type2 = type2;
        this.type3 = type3;
        this.type4 = type4;
        this.type5 = type5;
    }

    private static Function get$Lambda(long value, Function function, DSStatic01Query.WhenError whenError, Class type1, Class type2, Class type3, Class type4, Class type5) {
        return new DSStatic02Autogen$$Lambda$48(value, function, whenError, type1, type2, type3, type4, type5);
    }

    public static Function lambdaFactory$(long value, Function function, DSStatic01Query.WhenError whenError, Class type1, Class type2, Class type3, Class type4, Class type5) {
        return new DSStatic02Autogen$$Lambda$48(value, function, whenError, type1, type2, type3, type4, type5);
    }

    @Override
    public Object apply(Object x) {
        return DSStatic02Autogen._lambda$getPathChildren$25(value, function, whenError, type1, type2, type3, type4, type5, (Iterator) x);
    }
}
