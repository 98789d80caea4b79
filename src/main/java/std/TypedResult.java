/*
 * Wraps a Result and forwards every instance method to it unchanged, while its static methods call
 * Result factories, so it adds no state or logic of its own.
 */
package std;

import org.jetbrains.annotations.NotNull;

public class TypedResult<Value, Err> {
    private final Result<Value, Err> mResult;

    public TypedResult(Result<Value, Err> result) {
        this.mResult = result;
    }

    public Result<Value, Err> assertOk() throws Panic {
        return mResult.assertOk();
    }

    public boolean isOk() {
        return mResult.isOk();
    }

    /**
     * Function lists its result type first and its argument type second, so mapper takes the ok
     * Value and returns a new Result; the same order holds for ifErr.
     */
    public <OtherRes> Result<OtherRes, Err> ifOk(@NotNull Function<Result<OtherRes, Err>, Value> mapper) {
        return mResult.ifOk(mapper);
    }

    public <OtherErr> Result<Value, OtherErr> ifErr(@NotNull Function<Result<Value, OtherErr>, Err> mapper) {
        return mResult.ifErr(mapper);
    }

    public boolean hasErr() {
        return mResult.hasErr();
    }

    @NotNull
    public Err getErr() throws Panic {
        return mResult.getErr();
    }

    @NotNull
    public Value get(@NotNull Value alternative) {
        return mResult.get(alternative);
    }

    @NotNull
    public Value get() throws Panic {
        return mResult.get();
    }

    public static <Value1, Err1> Result<Value1, Err1> err(Result<?, Err1> errResult) throws Panic {
        return Result.err(errResult);
    }

    public static <Value1, Err1> Result<Value1, Err1> err(Err1 err) {
        return Result.err(err);
    }

    public static <Value1> Result<Value1, None> noError() {
        return Result.noError();
    }

    public static <Err1> Result<None, Err1> none() {
        return Result.none();
    }

    /**
     * Named ok but delegates to Result.castOk, and like err(Result) it may throw Panic.
     */
    public static <Value1, Err1> Result<Value1, Err1> ok(Result<Value1, ?> okResult) throws Panic {
        return Result.castOk(okResult);
    }

    @NotNull
    public static <Value1, Err1> Result<Value1, Err1> ok(@NotNull Value1 val) {
        return Result.ok(val);
    }

}
