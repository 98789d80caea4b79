/*
 * Runs a Callable a given number of times, timing each call on its own in wall-clock milliseconds,
 * and gathers the durations in a Result that reports minimum, maximum and average. Only
 * impl.call() lies inside each timed span. The first exception ends the loop and is rethrown
 * wrapped, so no partial Result comes back.
 */
package de.brilaro.core.benchmark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Some rudimentary stuff for micro-benchmarking.
 * <p>Usage:</p>
 * 
 * <pre>
 * bench.bench( &quot;a test reading some bits&quot;, 100, new Callable() {
 *      ....
 *      } );
 * </pre>
 * 
 */
public class Benchmark
{
   
   /**
    * Any exception thrown by the benchmark call implementation is rethrown wrapped as a
    * runtime exception
    */
   public static Result bench(String name, int runs, Callable<?> impl) {
      try {
         Result r = new Result();
         r.durations = new ArrayList<Long>(runs);
         r.name = name;
         for (int i = 0; i < runs; i++) {
            // A call shorter than the clock's tick records 0.
            long time = System.currentTimeMillis();
            impl.call();
            time = System.currentTimeMillis() - time;
            r.durations.add(time);
         }
         return r;
      }
      catch (Exception e) {
         throw new RuntimeException(e);
      }
   }
   
   
   /**
    * With zero runs the list is empty: min, max and toString throw NoSuchElementException, and the
    * average is 0f/0f, which is NaN.
    */
   public static class Result
   {
      private String name;
      private List<Long> durations;
      
      
      public long getMaxDuration() {
         return Collections.max(durations);
      }
      
      
      public long getMinDuration() {
         return Collections.min(durations);
      }
      
      
      public float getAvgDuration() {
         long sum = 0;
         for (Long duration : durations) {
            sum += duration;
         }
         return (float) sum / (float) durations.size();
      }
      
      
      @Override
      public String toString() {
         return "Result [name=" + name + ", min=" + getMinDuration() + ", max=" + getMaxDuration() + ", avg=" + getAvgDuration() + ", runs=" + durations.size() + "]";
      }
   }
   
   
}
