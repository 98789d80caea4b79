/*
 * Shared std.Function casting its input to DSErr and yielding Result.err of it; each
 * lambdaFactory$ call returns the same instance.
 */
package std.datasource;

import std.Function;
import std.Result;

final class DSStatic02Autogen$$Lambda$35 implements Function {
   private static final DSStatic02Autogen$$Lambda$35 instance = new DSStatic02Autogen$$Lambda$35();

   public Object apply(Object error) {
      return Result.err((DSErr)error);
   }

   private DSStatic02Autogen$$Lambda$35() {
   }

   public static Function lambdaFactory$() {
      return instance;
   }
}
