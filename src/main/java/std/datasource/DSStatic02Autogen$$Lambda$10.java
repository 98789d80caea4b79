/*
 * Captures three Class values and exposes them as a std.Function over DTO objects. Applying it
 * passes the classes, in the order they were stored, plus the DTO to
 * DSStatic02Autogen._lambda$getIdElement$6. Each factory call yields a fresh object holding its
 * own three classes.
 */
package std.datasource;

import std.Function;

final class DSStatic02Autogen$$Lambda$10 implements Function {
   private final Class arg$1;
   private final Class arg$2;
   private final Class arg$3;

   private DSStatic02Autogen$$Lambda$10(Class class1, Class class2, Class class3) {
      this.arg$1 = class1;
      this.arg$2 = class2;
      this.arg$3 = class3;
   }

   public Object apply(Object dto) {
      // The argument order matters: class1 through class3 go first, and the cast DTO goes last; a
      // non-DTO argument fails the cast.
      return DSStatic02Autogen._lambda$getIdElement$6(this.arg$1, this.arg$2, this.arg$3, (DTO)dto);
   }

   private static Function get$Lambda(Class class1, Class class2, Class class3) {
      return new DSStatic02Autogen$$Lambda$10(class1, class2, class3);
   }

   public static Function lambdaFactory$(Class class1, Class class2, Class class3) {
      return new DSStatic02Autogen$$Lambda$10(class1, class2, class3);
   }
}
