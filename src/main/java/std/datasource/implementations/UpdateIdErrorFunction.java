/*
 * Captures an Id and, for each DSErr it is applied to, returns what
 * DataSourceCache._lambda$updateId$3 gives for that Id and error.
 */
package std.datasource.implementations;

import std.Function;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

final class UpdateIdErrorFunction implements Function {

    /**
     * Final, so one instance pairs every error with the same Id.
     */
    private final Id id;


    private UpdateIdErrorFunction(Id id) {

        this.id = id;
    }

    public static Function lambdaFactory$(Id id) {
        return newInstance(id);
    }

    @Override
    public Object apply(Object arg) {
        return DataSourceCache._lambda$updateId$3(this.id, (DSErr) arg);
    }

    private static Function newInstance(Id id) {
        return new UpdateIdErrorFunction(id);
    }
}
