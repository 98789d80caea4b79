/*
 * Function of two arguments, A1 and A2, returning R from apply.
 */
package std;

public interface BinaryFunction<R, A1, A2> {
  R apply(A1 a1, A2 a2);
}
