/*
 * Bundles a Class and a Functions.Function1 into a std.Function over a DataSourceTransaction. It
 * forwards both values and the transaction to DSStatic02Autogen._lambda$getAbstractions$3. It is
 * built only through its static factories, each of which returns a fresh instance.
 */
package std.datasource;

import std.Function;
import std.Functions;

final class DSStatic02Autogen$$Lambda$2 implements Function {
   private final Class arg$1;
   private final Functions.Function1 arg$2;

   private DSStatic02Autogen$$Lambda$2(Class type, Functions.Function1 function) {
      this.arg$1 = type;
      this.arg$2 = function;
   }

   public Object apply(Object transaction) {
      // A ClassCastException arises if the argument is not a DataSourceTransaction.
      return DSStatic02Autogen._lambda$getAbstractions$3(this.arg$1, this.arg$2, (DataSourceTransaction)transaction);
   }

   private static Function get$Lambda(Class type, Functions.Function1 function) {
      return new DSStatic02Autogen$$Lambda$2(type, function);
   }

   public static Function lambdaFactory$(Class type, Functions.Function1 function) {
      return new DSStatic02Autogen$$Lambda$2(type, function);
   }
}
