/*
 * Function over a DSErr that remembers an Id and a DataSource; apply passes the Id, the source and
 * the error to DataSourceCache._lambda$getDTO$10.
 */
package std.datasource.implementations;

import std.Function;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

final class GetDtoErrorFunction implements Function {

    /**
     * Both fields are set once in the constructor and never change, so the same Id and source go
     * with every error this function handles.
     */
    private final Id id;
    private final DataSource source;


    private GetDtoErrorFunction(Id id, DataSource source) {

        this.id = id;
        this.source = source;
    }

    public static Function lambdaFactory$(Id id, DataSource source) {
        return newInstance(id, source);
    }

    @Override
    public Object apply(Object arg) {
        return DataSourceCache._lambda$getDTO$10(this.id, this.source, (DSErr) arg);
    }

    private static Function newInstance(Id id, DataSource source) {
        return new GetDtoErrorFunction(id, source);
    }
}
