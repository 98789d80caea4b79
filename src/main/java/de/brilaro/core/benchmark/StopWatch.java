/*
 * Measures elapsed time with System.nanoTime: start records the start instant, stop stores the
 * elapsed nanoseconds, and either getter stops the watch first if stop was not called.
 */
package de.brilaro.core.benchmark;

/**
 * A simple stopwatch to measure durations in processes
 * 
 * 
 */
public class StopWatch
{
   private long startedAt;
   private long durationNano;
   
   
   public static StopWatch createAndStart() {
      return new StopWatch().start();
   }
   
   
   public StopWatch start() {
      this.startedAt = System.nanoTime();
      return this;
   }
   
   
   public StopWatch stop() {
      // Zero fields mean "not set", so stopping before start or stopping twice throws.
      if (startedAt == 0) {
         throw new IllegalArgumentException("never started");
      }
      else if (durationNano != 0) {
         throw new IllegalArgumentException("already stopped");
      }
      durationNano = System.nanoTime() - startedAt;
      return this;
   }
   
   
   public long getAsSeconds() {
      if (durationNano == 0) {
         this.stop();
      }
      
      // Integer division truncates: 2,500,000,000 ns gives 2 here.
      return durationNano / 1000 / 1000 / 1000;
   }
   
   
   public long getAsMilliseconds() {
      if (durationNano == 0) {
         this.stop();
      }
      
      return durationNano / 1000 / 1000;
   }
   
   
}
