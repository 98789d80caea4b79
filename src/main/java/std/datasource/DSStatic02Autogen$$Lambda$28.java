/*
 * Holds five Class values inside a std.Function that acts on a DTO. apply hands the five classes,
 * in stored order, and then the DTO to DSStatic02Autogen._lambda$getPathElement$12. The fields are
 * final and set once by the private constructor, which the two static factories call to produce a
 * new object each time.
 */
package std.datasource;

import std.Function;

final class DSStatic02Autogen$$Lambda$28 implements Function {
   private final Class arg$1;
   private final Class arg$2;
   private final Class arg$3;
   private final Class arg$4;
   private final Class arg$5;

   private DSStatic02Autogen$$Lambda$28(Class class1, Class class2, Class class3, Class class4, Class class5) {
      this.arg$1 = class1;
      this.arg$2 = class2;
      this.arg$3 = class3;
      this.arg$4 = class4;
      this.arg$5 = class5;
   }

   public Object apply(Object dto) {
      // The DTO goes in the sixth position after arg$1 through arg$5; any non-DTO input fails the
      // cast.
      return DSStatic02Autogen._lambda$getPathElement$12(this.arg$1, this.arg$2, this.arg$3, this.arg$4, this.arg$5, (DTO)dto);
   }

   private static Function get$Lambda(Class class1, Class class2, Class class3, Class class4, Class class5) {
      return new DSStatic02Autogen$$Lambda$28(class1, class2, class3, class4, class5);
   }

   public static Function lambdaFactory$(Class class1, Class class2, Class class3, Class class4, Class class5) {
      return new DSStatic02Autogen$$Lambda$28(class1, class2, class3, class4, class5);
   }
}
