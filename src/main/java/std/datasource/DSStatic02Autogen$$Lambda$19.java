/*
 * Holds two Class values and serves as a std.Function over DTO objects. apply calls
 * DSStatic02Autogen._lambda$getPathElement$9 with both classes in stored order, then the DTO.
 * Every factory call makes a new object.
 */
package std.datasource;

import std.Function;

final class DSStatic02Autogen$$Lambda$19 implements Function {
   private final Class arg$1;
   private final Class arg$2;

   private DSStatic02Autogen$$Lambda$19(Class class1, Class class2) {
      this.arg$1 = class1;
      this.arg$2 = class2;
   }

   public Object apply(Object dto) {
      // The DTO is always the last argument; a value of another type fails the cast here.
      return DSStatic02Autogen._lambda$getPathElement$9(this.arg$1, this.arg$2, (DTO)dto);
   }

   private static Function get$Lambda(Class class1, Class class2) {
      return new DSStatic02Autogen$$Lambda$19(class1, class2);
   }

   public static Function lambdaFactory$(Class class1, Class class2) {
      return new DSStatic02Autogen$$Lambda$19(class1, class2);
   }
}
