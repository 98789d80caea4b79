/*
 * Holds one Snapshot as a plain Field; Snapshot has no equals of its own, so two DTSnapshots match
 * only on the same instance.
 */
package std.datasource.abstractions.dao;

public class DTSnapshot extends ImmutableDataTransfer<Snapshot> implements Field<Snapshot> {

    public DTSnapshot(Snapshot value) {
        super(value);
    }

    @Override
    public DTSnapshot setValue(Snapshot value) {
        return new DTSnapshot(value);
    }
}
