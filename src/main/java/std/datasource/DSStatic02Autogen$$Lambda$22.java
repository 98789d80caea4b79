/*
 * Stores three Class values and wraps them as a std.Function taking a DTO. On apply, the three
 * classes in stored order and then the DTO go to DSStatic02Autogen._lambda$getPathElement$10. Each
 * factory call produces its own instance.
 */
package std.datasource;

import std.Function;

final class DSStatic02Autogen$$Lambda$22 implements Function {
   private final Class arg$1;
   private final Class arg$2;
   private final Class arg$3;

   private DSStatic02Autogen$$Lambda$22(Class class1, Class class2, Class class3) {
      this.arg$1 = class1;
      this.arg$2 = class2;
      this.arg$3 = class3;
   }

   public Object apply(Object dto) {
      // Inputs that are not DTO objects fail the cast before the call.
      return DSStatic02Autogen._lambda$getPathElement$10(this.arg$1, this.arg$2, this.arg$3, (DTO)dto);
   }

   private static Function get$Lambda(Class class1, Class class2, Class class3) {
      return new DSStatic02Autogen$$Lambda$22(class1, class2, class3);
   }

   public static Function lambdaFactory$(Class class1, Class class2, Class class3) {
      return new DSStatic02Autogen$$Lambda$22(class1, class2, class3);
   }
}
