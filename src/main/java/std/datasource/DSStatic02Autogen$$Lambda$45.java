/*
 * Bundles a long, a Function, a WhenError setting and two Class values into a Function that takes
 * an Iterator. apply casts its argument to Iterator and passes it last, after the five captured
 * values in constructor order, to DSStatic02Autogen._lambda$getPathChildren$19. It returns that
 * result unchanged.
 */
package std.datasource;

import std.Function;

final class DSStatic02Autogen$$Lambda$45 implements Function {
    private final long value;
    private final Function function;
    private final DSStatic01Query.WhenError whenError;
    private final Class type1;
    private final Class type2;

    /**
     * The long is stored as a primitive, so it keeps its exact value and cannot be null.
     */
    private DSStatic02Autogen$$Lambda$45(long value, Function function, DSStatic01Query.WhenError whenError, Class type1, Class type2) {
        this.value = value;
        this.function = function;
        this.whenError = whenError;
        this.type1 = type1;
        this.type2 = type2;
    }

    private static Function get$Lambda(long value, Function function, DSStatic01Query.WhenError whenError, Class type1, Class type2) {
        return new DSStatic02Autogen$$Lambda$45(value, function, whenError, type1, type2);
    }

    public static Function lambdaFactory$(long value, Function function, DSStatic01Query.WhenError whenError, Class type1, Class type2) {
        return new DSStatic02Autogen$$Lambda$45(value, function, whenError, type1, type2);
    }

    @Override
    public Object apply(Object x) {
        return DSStatic02Autogen._lambda$getPathChildren$19(value, function, whenError, type1, type2, (Iterator) x);
    }
}
