/*
 * Describes what a data source supports as three sets of capabilities: queries, transaction
 * abstractions and projected fields, with each entry tagged guaranteed or optional. A
 * CapabilitiesBuilder collects entries in insertion order. It starts empty with declare() or
 * seeded with from(), and create() freezes the entries into a Capabilities whose sets are
 * read-only. Lookups compare value and category together, so a field declared only as optional is
 * not reported as guaranteed.
 */
package std.datasource.cts;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What a data source supports: the queries it answers, the abstractions its transactions offer
 * and the fields its entries carry, each guaranteed or optional.
 */
public final class Capabilities {
    public enum AvailabilityCategory {
        Guaranteed,
        Optional
    }

    /**
     * One capability and how sure it is.
     */
    public static final class Cap<T> {
        private final T mValue;
        private final AvailabilityCategory mCategory;

        private Cap(T value, AvailabilityCategory category) {
            mValue = value;
            mCategory = category;
        }

        public static <T> Cap<T> guaranteed(T value) {
            return new Cap<>(value, AvailabilityCategory.Guaranteed);
        }

        public static <T> Cap<T> optional(T value) {
            return new Cap<>(value, AvailabilityCategory.Optional);
        }

        public T get() {
            return mValue;
        }

        public AvailabilityCategory getCategory() {
            return mCategory;
        }

        @Override
        public boolean equals(Object o) {
            // Equality needs both the value and the category to match, so Cap.guaranteed(X) and
            // Cap.optional(X) are distinct set members. hashCode mixes the same two parts to stay
            // consistent with this.
            return o instanceof Cap && mValue.equals(((Cap<?>) o).mValue) && mCategory == ((Cap<?>) o).mCategory;
        }

        @Override
        public int hashCode() {
            return mValue.hashCode() * 31 + mCategory.hashCode();
        }
    }

    private final Set<Cap<QueryMaster>> mQueries;
    private final Set<Cap<Class<?>>> mAbstractions;
    private final Set<Cap<Class<?>>> mProjections;

    private Capabilities(Set<Cap<QueryMaster>> queries, Set<Cap<Class<?>>> abstractions, Set<Cap<Class<?>>> projections) {
        // These are read-only views. The private constructor is called only from create(), which
        // hands in fresh copies, so no other code holds the underlying sets.
        mQueries = Collections.unmodifiableSet(queries);
        mAbstractions = Collections.unmodifiableSet(abstractions);
        mProjections = Collections.unmodifiableSet(projections);
    }

    public Set<Cap<QueryMaster>> getQueries() {
        return mQueries;
    }

    public Set<Cap<Class<?>>> getAbstractions() {
        return mAbstractions;
    }

    public Set<Cap<Class<?>>> getProjections() {
        return mProjections;
    }

    /**
     * The projected fields of the given category.
     */
    public Set<Class<?>> getProjections(AvailabilityCategory category) {
        // Builds a new set on every call, in the order the entries were added. It is empty when no
        // projection has this category.
        Set<Class<?>> rv = new LinkedHashSet<>();
        for (Cap<Class<?>> cap : mProjections) {
            if (cap.getCategory() == category) {
                rv.add(cap.get());
            }
        }
        return rv;
    }

    public boolean hasProjection(AvailabilityCategory category, Class<?> field) {
        // Builds a probe Cap with the same field and category so that the set's equals lookup can
        // answer. If X was added only with Cap.optional, hasProjection(Guaranteed, X) is false.
        return mProjections.contains(new Cap<Class<?>>(field, category));
    }

    public boolean hasDataSourceAbstraction(AvailabilityCategory category, Class<?> abstraction) {
        return mAbstractions.contains(new Cap<Class<?>>(abstraction, category));
    }

    public static final class CapabilitiesBuilder {
        private final Set<Cap<QueryMaster>> mQueries = new LinkedHashSet<>();
        private final Set<Cap<Class<?>>> mAbstractions = new LinkedHashSet<>();
        private final Set<Cap<Class<?>>> mProjections = new LinkedHashSet<>();

        private CapabilitiesBuilder() {
        }

        public static CapabilitiesBuilder declare() {
            return new CapabilitiesBuilder();
        }

        /**
         * Starts with everything the given capabilities hold.
         */
        public static CapabilitiesBuilder from(Capabilities capabilities) {
            // The builder copies the entries, so adding to it leaves the given capabilities
            // untouched.
            CapabilitiesBuilder b = new CapabilitiesBuilder();
            b.mQueries.addAll(capabilities.mQueries);
            b.mAbstractions.addAll(capabilities.mAbstractions);
            b.mProjections.addAll(capabilities.mProjections);
            return b;
        }

        @SuppressWarnings("unchecked")
        public CapabilitiesBuilder addQuery(Cap<? extends QueryMaster> query) {
            // The cast only widens the type parameter, since a Cap's value is fixed at
            // construction and only read through get(). Adding an entry equal to one already
            // present has no effect.
            mQueries.add((Cap<QueryMaster>) query);
            return this;
        }

        @SuppressWarnings("unchecked")
        public CapabilitiesBuilder addAbstraction(Cap<? extends Class<?>> abstraction) {
            mAbstractions.add((Cap<Class<?>>) abstraction);
            return this;
        }

        @SuppressWarnings("unchecked")
        public CapabilitiesBuilder addProjection(Cap<? extends Class<?>> projection) {
            mProjections.add((Cap<Class<?>>) projection);
            return this;
        }

        public Capabilities create() {
            // Copies the sets, so entries added after create() do not reach capabilities already
            // created, and one builder can create several.
            return new Capabilities(new LinkedHashSet<>(mQueries), new LinkedHashSet<>(mAbstractions), new LinkedHashSet<>(mProjections));
        }
    }
}
