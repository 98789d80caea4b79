/*
 * Static single instance of a std.Function that passes its Iterator argument to
 * DSStatic09Get.getNextEntry; lambdaFactory$ never creates another instance.
 */
package std.datasource;

import std.Function;

final class DSStatic02Autogen$$Lambda$36 implements Function {
   private static final DSStatic02Autogen$$Lambda$36 instance = new DSStatic02Autogen$$Lambda$36();

   public Object apply(Object iterator) {
      return DSStatic09Get.getNextEntry((Iterator)iterator);
   }

   private DSStatic02Autogen$$Lambda$36() {
   }

   public static Function lambdaFactory$() {
      return instance;
   }
}
