/*
 * Orders directory entries for the descending mime-type emulation by delegating to its
 * compareDirectories with a shared flag.
 */
package std.datasource;

import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Raw comparator: each argument is cast to DTO, so it only fits lists of entries.
 */
final class EmulatedMimeTypeDscDirectoryComparator implements Comparator {
    /**
     * The flag is read on each comparison, so its value when sorting runs decides the order.
     */
    private final AtomicBoolean byLastMod;

    private EmulatedMimeTypeDscDirectoryComparator(AtomicBoolean aByLastMod) {
        byLastMod = aByLastMod;
    }

    public static EmulatedMimeTypeDscDirectoryComparator create(AtomicBoolean aByLastMod) {
        return new EmulatedMimeTypeDscDirectoryComparator(aByLastMod);
    }

    @Override public int compare(Object aDto1, Object aDto2) {
        return DataSourceQueryEmulator.EmulatedQuery_QueryByFilterIdChildrenMimeTypeSortLastModDsc
                .compareDirectories(byLastMod, (DTO) aDto1, (DTO) aDto2);
    }
}
