/*
 * Holds no state. A single shared instance, returned by every lambdaFactory$ call, casts its input
 * to DSErr and returns Result.err of it.
 */
package std.datasource;

import std.Function;
import std.Result;

final class DSStatic02Autogen$$Lambda$5 implements Function {
    private static final DSStatic02Autogen$$Lambda$5 instance = new DSStatic02Autogen$$Lambda$5();

    private DSStatic02Autogen$$Lambda$5() {
    }

    public static Function lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object x) {
        return Result.err((DSErr) x);
    }
}
