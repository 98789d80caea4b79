/*
 * Adapts a List into a DSIteratorSerializer.DTOLoopInterceptor: each onIntercept call passes the
 * list, the DTO and its JSONObject to DataSourceCache._lambda$null$20 and returns the Result it
 * produces.
 */
package std.datasource.implementations;

import de.brilaro.core.json.JSONObject;

import java.util.List;

import std.Result;
import std.datasource.DTO;
import std.datasource.abstractions.ds.DSIteratorSerializer;

final class DtoLoopInterceptor implements DSIteratorSerializer.DTOLoopInterceptor {

    /**
     * Kept for the life of the interceptor, so every intercepted DTO is handled against this same
     * list object.
     */
    private final List list;


    private DtoLoopInterceptor(List list) {

        this.list = list;
    }

    public static DSIteratorSerializer.DTOLoopInterceptor lambdaFactory$(List list) {
        return newInstance(list);
    }

    @Override
    public Result onIntercept(DTO dto, JSONObject jsonObject) {
        return DataSourceCache._lambda$null$20(this.list, dto, jsonObject);
    }

    private static DSIteratorSerializer.DTOLoopInterceptor newInstance(List list) {
        return new DtoLoopInterceptor(list);
    }
}
