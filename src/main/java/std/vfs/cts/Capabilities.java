/*
 * Describes what a data source offers: projection and abstraction types for each availability
 * category, plus the sorting and filtering prototypes it supports.
 */
package std.vfs.cts;

import java.util.Set;

public interface Capabilities {

    enum AvailabilityCategory {
        Guaranteed,
        Optional
    }
    Set<Class<?>> getDataSourceAbstractions(AvailabilityCategory category);

    Set<Class<?>> getProjections(AvailabilityCategory category);

    Set<PrototypeSorting<?>> getSortings();

    Set<PrototypeFilteringExpression> getFilterings();
}
