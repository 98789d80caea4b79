/*
 * Holds no fields, so a single instance serves every lambdaFactory$ caller. apply casts its input
 * to Iterator and returns DSStatic09Get.getNextEntry of it.
 */
package std.datasource;

import std.Function;

final class DSStatic02Autogen$$Lambda$42 implements Function {
    private static final DSStatic02Autogen$$Lambda$42 instance = new DSStatic02Autogen$$Lambda$42();

    private DSStatic02Autogen$$Lambda$42() {
    }

    public static Function lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object x) {
        return DSStatic09Get.getNextEntry((Iterator) x);
    }
}
