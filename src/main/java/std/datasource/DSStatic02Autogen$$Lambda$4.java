/*
 * Captures one Class value. When applied, it passes that value and the argument, cast to DTO, to
 * DSStatic02Autogen._lambda$getIdElement$4 and returns that result. Each factory call builds a new
 * object.
 */
package std.datasource;

import std.Function;

final class DSStatic02Autogen$$Lambda$4 implements Function {
    private final Class type1;

    private DSStatic02Autogen$$Lambda$4(Class type1) {
        this.type1 = type1;
    }

    private static Function get$Lambda(Class type1) {
        return new DSStatic02Autogen$$Lambda$4(type1);
    }

    public static Function lambdaFactory$(Class type1) {
        return new DSStatic02Autogen$$Lambda$4(type1);
    }

    @Override
    public Object apply(Object x) {
        return DSStatic02Autogen._lambda$getIdElement$4(type1, (DTO) x);
    }
}
