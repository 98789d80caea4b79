/*
 * Captures a DTO and, when applied to a None value, calls DataSourceCache._lambda$putDTO$0 with
 * both and returns its result.
 */
package std.datasource.implementations;

import std.Function;
import std.None;
import std.datasource.DTO;

final class PutDtoFunction implements Function {

    private final DTO dto;


    private PutDtoFunction(DTO dto) {

        this.dto = dto;
    }

    public static Function lambdaFactory$(DTO dto) {
        return newInstance(dto);
    }

    @Override
    public Object apply(Object arg) {
        // The None argument is only cast and forwarded; this class does nothing else with it.
        return DataSourceCache._lambda$putDTO$0(this.dto, (None) arg);
    }

    private static Function newInstance(DTO dto) {
        return new PutDtoFunction(dto);
    }
}
