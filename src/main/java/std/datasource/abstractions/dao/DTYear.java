/*
 * Immutable year holder; setValue returns a new DTYear instead.
 */
package std.datasource.abstractions.dao;

public class DTYear extends ImmutableDataTransfer<Long> implements FieldLong {

    /**
     * The lowest and highest long values are reserved as markers.
     */
    public static final long NIL = Long.MIN_VALUE;
    public static final long ANY = Long.MAX_VALUE;

    public DTYear(Long value) {
        super(value);
    }

    @Override
    public DTYear setValue(Long value) {
        return new DTYear(value);
    }
}
