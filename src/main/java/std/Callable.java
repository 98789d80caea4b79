package std;

/**
 * Narrows java.util.concurrent.Callable so that call declares no checked exception.
 */
public interface Callable<V> extends java.util.concurrent.Callable<V> {
  V call();
}
