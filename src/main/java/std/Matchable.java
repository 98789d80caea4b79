/*
 * Marker interface with two type parameters and no methods.
 */
package std;

public interface Matchable<Value, Error> {}
