/*
 * Stateless Function that passes a DTO to DataSourceCache._lambda$getDTO$9; lambdaFactory$ hands
 * out one shared instance.
 */
package std.datasource.implementations;

import std.Function;
import std.datasource.DTO;

final class GetDtoFunction implements Function {


    private static final GetDtoFunction instance = new GetDtoFunction() ;

    public static Function lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object arg) {
        return DataSourceCache._lambda$getDTO$9((DTO) arg);
    }

    private GetDtoFunction() {

    }
}
