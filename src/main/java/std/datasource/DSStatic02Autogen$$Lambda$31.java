/*
 * Captures six Class values in a std.Function applied to a DTO. apply calls
 * DSStatic02Autogen._lambda$getPathElement$13 with the six classes in the order given to the
 * factory and the DTO last. The six final fields are fixed at construction, so one instance always
 * passes the same classes. Each factory call builds a new object.
 */
package std.datasource;

import std.Function;

final class DSStatic02Autogen$$Lambda$31 implements Function {
   private final Class arg$1;
   private final Class arg$2;
   private final Class arg$3;
   private final Class arg$4;
   private final Class arg$5;
   private final Class arg$6;

   private DSStatic02Autogen$$Lambda$31(Class class1, Class class2, Class class3, Class class4, Class class5, Class class6) {
      this.arg$1 = class1;
      this.arg$2 = class2;
      this.arg$3 = class3;
      this.arg$4 = class4;
      this.arg$5 = class5;
      this.arg$6 = class6;
   }

   public Object apply(Object dto) {
      // The classes are passed positionally: class1 becomes the first argument and class6 the
      // sixth. A non-DTO argument throws ClassCastException.
      return DSStatic02Autogen._lambda$getPathElement$13(this.arg$1, this.arg$2, this.arg$3, this.arg$4, this.arg$5, this.arg$6, (DTO)dto);
   }

   private static Function get$Lambda(Class class1, Class class2, Class class3, Class class4, Class class5, Class class6) {
      return new DSStatic02Autogen$$Lambda$31(class1, class2, class3, class4, class5, class6);
   }

   public static Function lambdaFactory$(Class class1, Class class2, Class class3, Class class4, Class class5, Class class6) {
      return new DSStatic02Autogen$$Lambda$31(class1, class2, class3, class4, class5, class6);
   }
}
