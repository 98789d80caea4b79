/*
 * Query master for the tags data table. create builds a query whose only filter names that table.
 * The inherited apply accepts version-1 queries with a single data-table Is filter and returns
 * NoExtraData.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTDataTable;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeFilteringTerm;

public class QueryTransactionTags extends AbsBasicQuery<NoExtraData> {

    public static final String TAGS = "tags";
    private PrototypeFilteringTerm mFilter
            = PrototypeFilteringTerm.fromExpression(DSQuery.FilterComparator.Is, DTDataTable.class);

    QueryTransactionTags() {

    }

    /**
     * The filter value is always TAGS and no sorting is set, so callers choose only the
     * projection.
     */
    public DSQuery.Query create(DSQuery.Projection projection) {

        return DSQuery.Query.create(
                projection,
                DSQuery.FilterBuilder
                        .declare()
                        .where(DTDataTable.class).is(TAGS)
                        .finish(),
                DSQuery.SortingBuilder.none()
        );

    }

    @Override
    protected PrototypeFilteringTerm getFilter() {
        return mFilter;
    }

    @Override
    protected NoExtraData createAccess(DSQuery.Query query) {
        return new NoExtraData(query);
    }
}
