/*
 * Function over DTO values that shares one AtomicBoolean with its creator; apply hands the flag
 * and the DTO to DataSourceCache._lambda$null$1.
 */
package std.datasource.implementations;

import java.util.concurrent.atomic.AtomicBoolean;

import std.Function;
import std.datasource.DTO;

final class DtoAtomicFunction implements Function {

    /**
     * Stored by reference, so the creator and this function work on the same flag object.
     */
    private final AtomicBoolean flag;


    private DtoAtomicFunction(AtomicBoolean flag) {

        this.flag = flag;
    }

    public static Function lambdaFactory$(AtomicBoolean flag) {
        return newInstance(flag);
    }

    @Override
    public Object apply(Object arg) {
        return DataSourceCache._lambda$null$1(this.flag, (DTO) arg);
    }

    private static Function newInstance(AtomicBoolean flag) {
        return new DtoAtomicFunction(flag);
    }
}
