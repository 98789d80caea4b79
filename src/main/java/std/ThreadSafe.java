/*
 * Empty marker interface with no methods to implement.
 */
package std;

public interface ThreadSafe {
}
