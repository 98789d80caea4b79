/*
 * A stateless Function that casts its argument to Iterator and returns DSStatic09Get.getNextEntry
 * of it. Every lambdaFactory$ call returns the same shared instance.
 */
package std.datasource;

import std.Function;

final class DSStatic02Autogen$$Lambda$39 implements Function {
    private static final DSStatic02Autogen$$Lambda$39 instance = new DSStatic02Autogen$$Lambda$39();

    private DSStatic02Autogen$$Lambda$39() {
    }

    public static Function lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object x) {
        return DSStatic09Get.getNextEntry((Iterator) x);
    }
}
