/*
 * Keeps no state and returns one shared instance from lambdaFactory$. apply casts the argument to
 * DSErr and returns Result.err of it.
 */
package std.datasource;

import std.Function;
import std.Result;

final class DSStatic02Autogen$$Lambda$44 implements Function {
    private static final DSStatic02Autogen$$Lambda$44 instance = new DSStatic02Autogen$$Lambda$44();

    private DSStatic02Autogen$$Lambda$44() {
    }

    public static Function lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object x) {
        return Result.err((DSErr) x);
    }
}
