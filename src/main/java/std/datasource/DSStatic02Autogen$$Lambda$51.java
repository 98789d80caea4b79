/*
 * Captures a long, a Function, a WhenError and eight Class values. It acts as a Function from an
 * Iterator to whatever DSStatic02Autogen._lambda$getPathChildren$31 returns for those values and
 * that argument. Neither factory method reuses an object.
 */
package std.datasource;

import std.Function;

final class DSStatic02Autogen$$Lambda$51 implements Function {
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

    /**
     * The Function and WhenError references are stored as given, so the object shares them with
     * whoever passed them in.
     */
    private DSStatic02Autogen$$Lambda$51(long value, Function function, DSStatic01Query.WhenError whenError, Class type1, Class type2, Class type3, Class type4, Class type5, Class type6, Class type7, Class type8) {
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
    }

    private static Function get$Lambda(long value, Function function, DSStatic01Query.WhenError whenError, Class type1, Class type2, Class type3, Class type4, Class type5, Class type6, Class type7, Class type8) {
        return new DSStatic02Autogen$$Lambda$51(value, function, whenError, type1, type2, type3, type4, type5, type6, type7, type8);
    }

    /**
     * Returns a new object per call, so two results are never the same object, even for equal
     * arguments.
     */
    public static Function lambdaFactory$(long value, Function function, DSStatic01Query.WhenError whenError, Class type1, Class type2, Class type3, Class type4, Class type5, Class type6, Class type7, Class type8) {
        return new DSStatic02Autogen$$Lambda$51(value, function, whenError, type1, type2, type3, type4, type5, type6, type7, type8);
    }

    @Override
    public Object apply(Object x) {
        // The eleven stored values go first, in constructor order, and the argument goes last. An
        // argument that is not an Iterator throws ClassCastException.
        return DSStatic02Autogen._lambda$getPathChildren$31(value, function, whenError, type1, type2, type3, type4, type5, type6, type7, type8, (Iterator) x);
    }
}
