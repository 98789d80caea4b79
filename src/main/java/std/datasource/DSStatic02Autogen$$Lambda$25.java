/*
 * Captures four Class values as a std.Function applied to DTO objects. apply passes them in the
 * order given to the factory, followed by the DTO, to DSStatic02Autogen._lambda$getPathElement$11.
 * Creation goes through the static factories, and each call allocates a new object.
 */
package std.datasource;

import std.Function;

final class DSStatic02Autogen$$Lambda$25 implements Function {
   private final Class arg$1;
   private final Class arg$2;
   private final Class arg$3;
   private final Class arg$4;

   private DSStatic02Autogen$$Lambda$25(Class class1, Class class2, Class class3, Class class4) {
      this.arg$1 = class1;
      this.arg$2 = class2;
      this.arg$3 = class3;
      this.arg$4 = class4;
   }

   public Object apply(Object dto) {
      // Swapping the order in which the classes are passed to the factory changes which value
      // lands in each position here; a non-DTO argument throws ClassCastException.
      return DSStatic02Autogen._lambda$getPathElement$11(this.arg$1, this.arg$2, this.arg$3, this.arg$4, (DTO)dto);
   }

   private static Function get$Lambda(Class class1, Class class2, Class class3, Class class4) {
      return new DSStatic02Autogen$$Lambda$25(class1, class2, class3, class4);
   }

   public static Function lambdaFactory$(Class class1, Class class2, Class class3, Class class4) {
      return new DSStatic02Autogen$$Lambda$25(class1, class2, class3, class4);
   }
}
