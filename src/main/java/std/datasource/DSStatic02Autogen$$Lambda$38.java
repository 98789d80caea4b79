/*
 * A stateless Function that casts its argument to DSErr and returns what Result.err builds from
 * it. lambdaFactory$ returns one shared instance, made when the class loads.
 */
package std.datasource;

import std.Function;
import std.Result;

final class DSStatic02Autogen$$Lambda$38 implements Function {
    private static final DSStatic02Autogen$$Lambda$38 instance = new DSStatic02Autogen$$Lambda$38();

    private DSStatic02Autogen$$Lambda$38() {
    }

    public static Function lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object x) {
        return Result.err((DSErr) x);
    }
}
