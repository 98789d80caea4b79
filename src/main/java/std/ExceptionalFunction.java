/*
 * One-argument function whose apply may throw the checked type ErrorType, as the matchCauseOrThrow
 * callbacks do.
 */
package std;

public interface ExceptionalFunction<Result, Value, ErrorType extends Throwable> {

  Result apply(Value value) throws ErrorType;
}
