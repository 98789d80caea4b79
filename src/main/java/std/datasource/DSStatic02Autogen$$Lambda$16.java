/*
 * Captures one Class value in a std.Function that maps a DTO through
 * DSStatic02Autogen._lambda$getPathElement$8, passing the class first and the DTO second. Each
 * factory call builds a new wrapper.
 */
package std.datasource;

import std.Function;

final class DSStatic02Autogen$$Lambda$16 implements Function {
   private final Class arg$1;

   private DSStatic02Autogen$$Lambda$16(Class class1) {
      this.arg$1 = class1;
   }

   public Object apply(Object dto) {
      // The argument must be a DTO, or the cast throws.
      return DSStatic02Autogen._lambda$getPathElement$8(this.arg$1, (DTO)dto);
   }

   private static Function get$Lambda(Class class1) {
      return new DSStatic02Autogen$$Lambda$16(class1);
   }

   public static Function lambdaFactory$(Class class1) {
      return new DSStatic02Autogen$$Lambda$16(class1);
   }
}
