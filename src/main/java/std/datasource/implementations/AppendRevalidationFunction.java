/*
 * Wraps a JSONArray in a Function so it can be passed where a transaction callback is expected;
 * apply forwards the array and the given DataSourceTransaction to DataSourceCache._lambda$null$38
 * and returns its result.
 */
package std.datasource.implementations;

import de.brilaro.core.json.JSONArray;

import std.Function;
import std.datasource.DataSourceTransaction;

final class AppendRevalidationFunction implements Function {

    private final JSONArray array;


    private AppendRevalidationFunction(JSONArray array) {

        this.array = array;
    }

    /**
     * Each call builds a new instance, so two arrays never share a function.
     */
    public static Function lambdaFactory$(JSONArray array) {
        return newInstance(array);
    }

    @Override
    public Object apply(Object arg) {
        return DataSourceCache._lambda$null$38(this.array, (DataSourceTransaction) arg);
    }

    private static Function newInstance(JSONArray array) {
        return new AppendRevalidationFunction(array);
    }
}
