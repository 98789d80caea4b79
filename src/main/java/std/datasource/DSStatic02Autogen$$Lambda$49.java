/*
 * Captures a long, a Function, a WhenError and six Class values, and serves as a Function whose
 * input must be an Iterator. apply returns whatever DSStatic02Autogen._lambda$getPathChildren$27
 * returns for the stored values followed by the argument.
 */
package std.datasource;

import std.Function;

final class DSStatic02Autogen$$Lambda$49 implements Function {
    private final long value;
    private final Function function;
    private final DSStatic01Query.WhenError whenError;
    private final Class type1;
    private final Class type2;
    private final Class type3;
    private final Class type4;
    private final Class type5;
    private final Class type6;

    private DSStatic02Autogen$$Lambda$49(long value, Function function, DSStatic01Query.WhenError whenError, Class type1, Class type2, Class type3, Class type4, Class type5, Class type6) {
        this.value = value;
        this.function = function;
        this.whenError = whenError;
        this.type1 = type1;
        this.type2 = type2;
        this.type3 = type3;
        this.type4 = type4;
        this.type5 = type5;
        this.type6 = type6;
    }

    private static Function get$Lambda(long value, Function function, DSStatic01Query.WhenError whenError, Class type1, Class type2, Class type3, Class type4, Class type5, Class type6) {
        return new DSStatic02Autogen$$Lambda$49(value, function, whenError, type1, type2, type3, type4, type5, type6);
    }

    /**
     * Public entry point that builds a new object for each call. The private get$Lambda builds an
     * identical one from the same parameters.
     */
    public static Function lambdaFactory$(long value, Function function, DSStatic01Query.WhenError whenError, Class type1, Class type2, Class type3, Class type4, Class type5, Class type6) {
        return new DSStatic02Autogen$$Lambda$49(value, function, whenError, type1, type2, type3, type4, type5, type6);
    }

    @Override
    public Object apply(Object x) {
        // The captured values come before the argument, in the order the constructor took them.
        return DSStatic02Autogen._lambda$getPathChildren$27(value, function, whenError, type1, type2, type3, type4, type5, type6, (Iterator) x);
    }
}
