/*
 * Captures a long, a Function, a WhenError and three Class values, then works as a Function over
 * an Iterator. Each factory call makes a new object. apply forwards all six stored values in the
 * order received, followed by the cast argument, to DSStatic02Autogen._lambda$getPathChildren$21.
 */
package std.datasource;

import std.Function;

final class DSStatic02Autogen$$Lambda$46 implements Function {
    private final long value;
    private final Function function;
    private final DSStatic01Query.WhenError whenError;
    private final Class type1;
    private final Class type2;
    private final Class type3;

    private DSStatic02Autogen$$Lambda$46(long value, Function function, DSStatic01Query.WhenError whenError, Class type1, Class type2, Class type3) {
        this.value = value;
        this.function = function;
        this.whenError = whenError;
        this.type1 = type1;
        this.type2 = type2;
        this.type3 = type3;
    }

    private static Function get$Lambda(long value, Function function, DSStatic01Query.WhenError whenError, Class type1, Class type2, Class type3) {
        return new DSStatic02Autogen$$Lambda$46(value, function, whenError, type1, type2, type3);
    }

    public static Function lambdaFactory$(long value, Function function, DSStatic01Query.WhenError whenError, Class type1, Class type2, Class type3) {
        return new DSStatic02Autogen$$Lambda$46(value, function, whenError, type1, type2, type3);
    }

    @Override
    public Object apply(Object x) {
        // A value that is not an Iterator makes the cast throw ClassCastException, and the target
        // method is then never reached.
        return DSStatic02Autogen._lambda$getPathChildren$21(value, function, whenError, type1, type2, type3, (Iterator) x);
    }
}
