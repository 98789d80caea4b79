/*
 * Captures a long, a Function, a WhenError and four Class values into a Function applied to an
 * Iterator. The fields are set once in the constructor and only read by apply. apply calls
 * DSStatic02Autogen._lambda$getPathChildren$23 with them and the cast argument, and returns its
 * result.
 */
package std.datasource;

import std.Function;

final class DSStatic02Autogen$$Lambda$47 implements Function {
    private final long value;
    private final Function function;
    private final DSStatic01Query.WhenError whenError;
    private final Class type1;
    private final Class type2;
    private final Class type3;
    private final Class type4;

    /**
     * The order of type1 to type4 must match the target's parameters, since their shared type
     * cannot catch a swap.
     */
    private DSStatic02Autogen$$Lambda$47(long value, Function function, DSStatic01Query.WhenError whenError, Class type1, Class type2, Class type3, Class type4) {
        this.value = value;
        this.function = function;
        this.whenError = whenError;
        this.type1 = type1;
        this.type2 = type2;
        this.type3 = type3;
        this.type4 = type4;
    }

    private static Function get$Lambda(long value, Function function, DSStatic01Query.WhenError whenError, Class type1, Class type2, Class type3, Class type4) {
        return new DSStatic02Autogen$$Lambda$47(value, function, whenError, type1, type2, type3, type4);
    }

    public static Function lambdaFactory$(long value, Function function, DSStatic01Query.WhenError whenError, Class type1, Class type2, Class type3, Class type4) {
        return new DSStatic02Autogen$$Lambda$47(value, function, whenError, type1, type2, type3, type4);
    }

    @Override
    public Object apply(Object x) {
        // The same function reference is passed on every call, so any state it holds carries over
        // between calls.
        return DSStatic02Autogen._lambda$getPathChildren$23(value, function, whenError, type1, type2, type3, type4, (Iterator) x);
    }
}
