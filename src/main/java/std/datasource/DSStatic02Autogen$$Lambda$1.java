/*
 * Packs a Class and a Functions.Function1 into a std.Function whose apply takes a
 * DataSourceTransaction. It hands both captured values, then the transaction, to
 * DSStatic02Autogen._lambda$getAbstractions$1. The constructor is private, so objects come from
 * the two static factories, each of which builds a new instance.
 */
package std.datasource;

import std.Function;
import std.Functions;

final class DSStatic02Autogen$$Lambda$1 implements Function {
   private final Class arg$1;
   private final Functions.Function1 arg$2;

   private DSStatic02Autogen$$Lambda$1(Class type, Functions.Function1 function) {
      this.arg$1 = type;
      this.arg$2 = function;
   }

   public Object apply(Object transaction) {
      // The cast throws ClassCastException when the argument is not a DataSourceTransaction,
      // before the static method runs.
      return DSStatic02Autogen._lambda$getAbstractions$1(this.arg$1, this.arg$2, (DataSourceTransaction)transaction);
   }

   private static Function get$Lambda(Class type, Functions.Function1 function) {
      return new DSStatic02Autogen$$Lambda$1(type, function);
   }

   public static Function lambdaFactory$(Class type, Functions.Function1 function) {
      return new DSStatic02Autogen$$Lambda$1(type, function);
   }
}
