package std;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

/**
 * A result which holds either a value or an error.
 */
public final class Result<Value, Err> {
	/**
	 * Shared instances, so none() and noError() never allocate.
	 */
	private static final Result<None, ?> VOID1 = new Result<>(None.NIL, null);
	private static final Result<?, None> VOID2 = new Result<>(null, None.NIL);

	/**
	 * ok(true) and ok(false) reuse these, so their mChecked flag is shared by every holder of
	 * those results.
	 */
	private static final Result<Boolean, ?> TRUE = new Result<>(true, null);
	private static final Result<Boolean, ?> FALSE = new Result<>(false, null);

	/**
	 * Set once the result was inspected.
	 */
	private boolean mChecked;
	/**
	 * value of an ok result.
	 */
	private final Value mValue;
	/**
	 * value of an error result.
	 */
	private final Err mErr;
	/**
	 * Stack at creation, only captured if {@link FeaturesLang#AssertResultErrConsumption} is active.
	 */
	private StackTraceElement[] mCreatedAt;

	Result(Value value, Err error) {
		mValue = value;
		mErr = error;

		// Capturing the stack is costly, so it happens only while the feature is active.
		if (FeaturesLang.AssertResultErrConsumption.isActive()) {
			mCreatedAt = Thread.currentThread().getStackTrace();
		}
	}

	/**
	 * Checks if all given results are ok.
	 */
	public static boolean isOk(Result<?, ?>... results) {
		for (Result<?, ?> result : results) {
			// Stops at the first error and marks each inspected result as checked.
			if (result.hasErr()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Casts the first of the given results which has an error.
	 */
	@SafeVarargs
	public static <Value, Err> Result<Value, Err> castErr(Result<?, Err>... results) throws Panic {
		for (Result<?, Err> result : results) {
			if (result.hasErr()) {
				return castErr(result);
			}
		}

		// At least one result must have failed; an empty or all-ok argument list panics.
		throw new Panic("no result contains an Error");
	}

	public static @NotNull <Value, Err> Result<Value, Err> ok(final @NotNull Value value) {
		if (value == null) {
			throw new IllegalArgumentException("contract violation - value must not be null");
		}

		// This is an identity comparison, so only the Boolean.TRUE and Boolean.FALSE instances
		// reuse the shared results.
		if (value == Boolean.TRUE) {
			return (Result<Value, Err>) TRUE;
		} else if (value == Boolean.FALSE) {
			return (Result<Value, Err>) FALSE;
		}

		return new Result<>(value, null);
	}

	/**
	 * @deprecated Synonym for {@link Result#none()}
	 */
	@Deprecated
	public static <Err> Result<None, Err> noValue() {
		return (Result<None, Err>) VOID1;
	}

	/**
	 * @return A result with no value. If {@link #isOk()} is the result is a <q>Success</q> without a value.
	 */
	public static <Err> Result<None, Err> none() {
		return (Result<None, Err>) VOID1;
	}

	/**
	 * @return A result with no error.
	 */
	public static <Value> Result<Value, None> noError() {
		return (Result<Value, None>) VOID2;
	}

	public static <Value, Err> Result<Value, Err> err(final Err e) {
		if (e == null) {
			throw new IllegalArgumentException("contract violation - error must not be null");
		}

		return new Result<>(null, e);
	}

	/**
	 * @deprecated Use {@link #castErr(Result)}.
	 */
	@Deprecated
	public static <Value, Err> Result<Value, Err> err(Result<?, Err> result) throws Panic {
		return castErr(result);
	}

	/**
	 * Casts a result which has an error to another value type.
	 */
	public static <Value, Err> Result<Value, Err> castErr(final Result<?, Err> err) throws Panic {
		// Called only for its panic. The cast holds because a failed result carries no value.
		err.getErr(); // panics if there is no error

		return (Result<Value, Err>) err;
	}

	/**
	 * Casts a result which has a value to another error type.
	 */
	public static <Value, Err> Result<Value, Err> castOk(Result<Value, ?> ok) throws Panic {
		// Called only for its panic. The cast holds because an ok result carries no error.
		ok.get(); // panics if there is no value

		return (Result<Value, Err>) ok;
	}

	/**
	 * Applies the first function to the value or, if there is none, the second one to the error.
	 */
	public final <Res> Res match(
			final @NotNull Function<Res, Value> okFunc,
			final @NotNull Function<Res, Err> errFunc) {

		mChecked = true;

		// A value always wins. If okFunc is null, errFunc runs with mErr even when a value is
		// present.
		if (okFunc != null && mValue != null) {
			return okFunc.apply(mValue);
		}

		if (errFunc == null) {
			throw new Panic("value AND error is null");
		}

		return errFunc.apply(mErr);
	}

	/**
	 * Like {@link #match(Function, Function)}, but both functions produce another {@link Result}.
	 */
	public final <OtherValue, OtherErr> Result<OtherValue, OtherErr> matchR(
			final Function<Result<OtherValue, OtherErr>, Value> okFunc,
			final Function<Result<OtherValue, OtherErr>, Err> errFunc) {

		mChecked = true;

		if (okFunc != null && mValue != null) {
			return okFunc.apply(mValue);
		}

		if (errFunc == null) {
			throw new Panic("value AND error is null");
		}

		return errFunc.apply(mErr);
	}

	/**
	 * The given value is not null.
	 *
	 * @throws Panic if there is no value
	 */
	@NotNull
	public final Value get() throws Panic {
		mChecked = true;

		if (mValue != null) {
			return mValue;
		}

		if (mErr instanceof std.Err) {
			throw new Panic("calling get() on a Result which contains an Err", ((std.Err) mErr).asException());
		} else {
			throw new Panic("calling get() on a Result which contains an Exception", mErr);
		}
	}

	/**
	 * The given error is not null.
	 */
	@NotNull
	public final Err getErr() throws Panic {
		mChecked = true;

		if (mErr == null) {
			throw new Panic("no error available. Result is: '" + mValue + "'");
		}

		return mErr;
	}

	public final <Res, E extends Exception> Res matchOrThrow(
			@NotNull ExceptionalFunction<Res, Value, E> okFunc,
			@NotNull ExceptionalFunction<Res, Err, E> errFunc) throws E {

		// Unlike match, this does not set mChecked.
		if (okFunc != null && mValue != null) {
			return okFunc.apply(mValue);
		}

		if (errFunc == null) {
			throw new Panic("value AND error is null");
		}

		return errFunc.apply(mErr);
	}

	/**
	 * @param message is used if there is no value.
	 * @throws Panic with the given message if there is no value.
	 * @return the value.
	 */
	@Deprecated
	public final Value expect(@NotNull String message) throws Panic {
		if (mValue == null) {
			if (mErr instanceof std.Err) {
				throw new Panic(message, ((std.Err) mErr).asException());
			} else {
				throw new Panic(message, mErr);
			}
		}

		return mValue;
	}

	/**
	 * @return the same result with a warning if error exist.
	 */
	public Result<Value, Err> logErr() {
		if (hasErr()) {
			// getErr also marks the result as checked.
			LoggerFactory.getLogger(getClass()).warn(getErr().toString());
		}

		return this;
	}

	/**
	 * If the value is null the default value is returned.
	 */
	@NotNull
	public final Value get(final @NotNull Value def) {
		mChecked = true;

		// The default must be non-null even when a value is present.
		if (def == null) {
			throw new IllegalArgumentException("may not be null");
		}

		if (mValue == null) {
			return def;
		}

		return mValue;
	}

	/**
	 * Applies the function to the value, an error is passed on.
	 */
	@Deprecated
	public final <OtherRes> Result<OtherRes, Err> match(
			final @NotNull Function<Result<OtherRes, Err>, Value> okFunc) {
		// An error is rewrapped as a new Result of the target value type.
		return match(okFunc, mErr -> Result.err(mErr));
	}

	/**
	 * Applies the function to the value, an error is passed on.
	 */
	public final <OtherRes> Result<OtherRes, Err> ifOk(
			final @NotNull Function<Result<OtherRes, Err>, Value> okFunc) {
		return match(okFunc, mErr -> Result.err(mErr));
	}

	public final <OtherErr> Result<Value, OtherErr> ifErr(final @NotNull Function<Result<Value, OtherErr>, Err> errFunc) {
		// Values are rewrapped through ok, which reuses TRUE and FALSE for Boolean instances.
		return match(
				mValue -> Result.ok(mValue),
				mErr -> errFunc.apply(mErr));
	}

	/**
	 * @return The result is ok.
	 */
	public final boolean isOk() {
		mChecked = true;

		return mValue != null;
	}

	/**
	 * @return The result has an error.
	 */
	public final boolean hasErr() {
		mChecked = true;

		// Defined purely as the absence of a value.
		return !isOk();
	}

	/**
	 * @param type the error type to check for.
	 */
	public final <E extends Enum<E>> boolean isErr(final E type) {
		mChecked = true;

		// Errors that are not std.Err instances always give false here.
		if (mErr instanceof std.Err) {
			// Compares the enum constant by identity.
			return ((std.Err) mErr).getType() == type;
		} else {
			return false;
		}
	}

	/**
	 * Throws an exception if {@link #isOk()} is false.
	 *
	 * @return if {@link #isOk()} it returns the same result.
	 * @throws Panic if not {@link #isOk()}
	 */
	public final Result<Value, Err> assertOk() throws Panic {
		if (mValue == null) {
			if (mErr instanceof std.Err) {
				std.Err err = (std.Err) mErr;

				throw new Panic("assertion violated: Result is not ok: "
						+ err.getClass().getName() + "->" + err.getType(), err.asException());
			} else {
				throw new Panic("assertion violated: Result is not ok, contains an Exception", mErr);
			}
		}

		return this;
	}

	@Override
	public final boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		final Result result = (Result) obj;

		if (mValue != null ? !mValue.equals(result.mValue) : result.mValue != null) {
			return false;
		}

		return mErr != null ? mErr.equals(result.mErr) : result.mErr == null;

	}

	@Override
	public final int hashCode() {
		int hashCode = mValue != null ? mValue.hashCode() : 0;
		// Combines both fields with the usual multiplier of 31.
		return 31 * hashCode + (mErr != null ? mErr.hashCode() : 0);
	}

	@Override
	public final String toString() {
		if (mValue != null) {
			return mValue.toString();
		} else {
			return mErr.toString();
		}
	}
}
