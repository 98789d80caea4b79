/*
 * Stores seven Class values and acts as a std.Function on a DTO. apply passes all seven, in the
 * order given to the factory, and then the DTO to DSStatic02Autogen._lambda$getPathElement$14. The
 * final fields are set once, so repeated applies reuse the same classes with different DTOs. The
 * private constructor leaves the static factories as the way to create it, and each call creates a
 * new instance.
 */
package std.datasource;

import std.Function;

final class DSStatic02Autogen$$Lambda$34 implements Function {
   private final Class arg$1;
   private final Class arg$2;
   private final Class arg$3;
   private final Class arg$4;
   private final Class arg$5;
   private final Class arg$6;
   private final Class arg$7;

   private DSStatic02Autogen$$Lambda$34(Class class1, Class class2, Class class3, Class class4, Class class5, Class class6, Class class7) {
      this.arg$1 = class1;
      this.arg$2 = class2;
      this.arg$3 = class3;
      this.arg$4 = class4;
      this.arg$5 = class5;
      this.arg$6 = class6;
      this.arg$7 = class7;
   }

   public Object apply(Object dto) {
      // The DTO is the eighth argument. Supplying the classes to the factory in a different order
      // changes what each position receives here, and a non-DTO input fails the cast.
      return DSStatic02Autogen._lambda$getPathElement$14(this.arg$1, this.arg$2, this.arg$3, this.arg$4, this.arg$5, this.arg$6, this.arg$7, (DTO)dto);
   }

   private static Function get$Lambda(Class class1, Class class2, Class class3, Class class4, Class class5, Class class6, Class class7) {
      return new DSStatic02Autogen$$Lambda$34(class1, class2, class3, class4, class5, class6, class7);
   }

   public static Function lambdaFactory$(Class class1, Class class2, Class class3, Class class4, Class class5, Class class6, Class class7) {
      return new DSStatic02Autogen$$Lambda$34(class1, class2, class3, class4, class5, class6, class7);
   }
}
