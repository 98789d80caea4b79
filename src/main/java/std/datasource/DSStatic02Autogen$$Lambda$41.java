/*
 * Casts its input to DSErr and returns what Result.err builds from it. It holds no state, so
 * lambdaFactory$ hands out one instance created at class load.
 */
package std.datasource;

import std.Function;
import std.Result;

final class DSStatic02Autogen$$Lambda$41 implements Function {
    private static final DSStatic02Autogen$$Lambda$41 instance = new DSStatic02Autogen$$Lambda$41();

    private DSStatic02Autogen$$Lambda$41() {
    }

    public static Function lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object x) {
        return Result.err((DSErr) x);
    }
}
