/*
 * Holds one Long as a FieldLong; setValue yields a new DTRating, this one stays.
 */
package std.datasource.abstractions.dao;

public class DTRating extends ImmutableDataTransfer<Long> implements FieldLong {

    public DTRating(Long value) {
        super(value);
    }

    @Override
    public DTRating setValue(Long value) {
        return new DTRating(value);
    }
}
