/*
 * Holds one Month constant as a FieldEnum; the constants run in calendar order, so ordinal() is 0
 * for January and 11 for December.
 */
package std.datasource.abstractions.dao;

public class DTMonth extends ImmutableDataTransfer<DTMonth.Month> implements FieldEnum<DTMonth.Month> {

    public DTMonth(Month value) {
        super(value);
    }

    @Override
    public DTMonth setValue(Month value) {
        return new DTMonth(value);
    }

    public enum Month {
        January, February, March, April, May, June, July, August, September, October, November, December
    }
}
