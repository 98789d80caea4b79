/*
 * Builds and recognises queries for the items under one parent id, optionally narrowed by mime
 * type and always sorted by taken-at. create produces such a query. apply reads the sort direction
 * from an incoming query, then tries three filter shapes in turn. On a match it pulls the parent
 * id and mime types out of the filter directives by position into a QueryAlbumAccess. Matching
 * relies on directive order: parent id first, then mime types.
 */
package std.datasource.cts.queries;

import std.Optional;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTMimeType.MimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSQuery.SortingDirection;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.PrototypeSortingTerm;
import std.datasource.cts.QueryAccess;
import std.datasource.cts.QueryMaster;

public class QueryAlbumImageVideo implements QueryMaster {

    /**
     * Matches a filter holding just one parent-id Is term, whose first directive then carries the
     * Id.
     */
    private final PrototypeFilteringTerm mFilterId
            = PrototypeFilteringTerm.fromExpression(DSQuery.FilterComparator.Is, DTParentId.class);

    private final PrototypeFilteringTerm mFilterIdAndMimeType
            = PrototypeFilteringTerm.fromExpression(DSQuery.FilterBuilder.declare()
            .where(DTParentId.class).is(Id.createEmpty("tmp")).and()
            .where(DTMimeType.class).is(DTMimeType.MimeType.Image)
            .finish());

    /**
     * Shape of a three-term filter, a parent id followed by two mime-type terms; apply checks the
     * actual mime values itself.
     */
    private final PrototypeFilteringTerm mFilterIdAndMimeTypeAndMimeType
            = PrototypeFilteringTerm.fromExpression(DSQuery.FilterBuilder.declare()
            .where(DTParentId.class).is(Id.createEmpty("tmp")).and()
            .where(DTMimeType.class).is(DTMimeType.MimeType.Image).and()
            .where(DTMimeType.class).is(DTMimeType.MimeType.Image)
            .finish());

    private final PrototypeSortingTerm mSortTakenAtAsc =
            PrototypeSortingTerm.create(DTTakenAt.class, DSQuery.SortingDirection.Ascending);

    private final PrototypeSortingTerm mSortTakenAtDsc =
            PrototypeSortingTerm.create(DTTakenAt.class, DSQuery.SortingDirection.Descending);


    QueryAlbumImageVideo() {

    }


    /**
     * Terms are appended in a fixed order: parent id, then Image, then Video. With both flags true
     * this gives the three-term shape apply accepts as images plus videos, and with both false
     * only the parent-id term remains. Example: (p, id, false, true, Descending) yields parent id
     * and mime Video, sorted by taken-at descending.
     */
    public DSQuery.Query create(DSQuery.Projection projection, Id id, boolean includeImages, boolean includeVideos, DSQuery.SortingDirection direction) {

        DSQuery.FilterBuilder.BoolConnector connector = DSQuery.FilterBuilder.declare().
                where(DTParentId.class).is(id);

        if(includeImages){
            connector = connector.and().where(DTMimeType.class).is(DTMimeType.MimeType.Image);
        }

        if(includeVideos){
            connector = connector.and().where(DTMimeType.class).is(DTMimeType.MimeType.Video);
        }

        return DSQuery.Query.create(
                projection,
                connector.finish(),
                DSQuery.SortingBuilder
                        .declare()
                        .sortBy(DTTakenAt.class, direction)
                        .finish()
        );
    }


    /**
     * Returns none for any query whose version, sorting or filter fits none of the known shapes.
     */
    @Override
    public Optional<? extends QueryAccess> apply(DSQuery.Query query) {

        if (query.getVersion() != DSQuery.Query.API_VERSION_1) {
            return Optional.none();
        }

        // Sorting is checked before any filter, so a null direction ends the match early.
        SortingDirection takenAt = getTakenAt(query);

        if (takenAt == null) {
            return Optional.none();
        }

        if (mFilterId.isPrototypeOf(query.getFilter())){
            Id value = (Id) query.getFilter().getDirectives().get(0).getValue();
            return Optional.some(new QueryAlbumAccess(query, value, false, false, takenAt));
        }

        // With two terms, the mime value decides which flag is set, and any type other than Image
        // or Video gives none.
        if (mFilterIdAndMimeType.isPrototypeOf(query.getFilter())){

            Id value = (Id) query.getFilter().getDirectives().get(0).getValue();
            MimeType type = (MimeType) query.getFilter().getDirectives().get(1).getValue();
            switch (type) {
                case Video:
                    return Optional.some(new QueryAlbumAccess(query, value, false, true, takenAt));
                case Image:
                    return Optional.some(new QueryAlbumAccess(query, value, true, false, takenAt));
                default:
                    return Optional.none();
            }
        }

        if (mFilterIdAndMimeTypeAndMimeType.isPrototypeOf(query.getFilter())){

            Id value = (Id) query.getFilter().getDirectives().get(0).getValue();
            MimeType type_1 = (MimeType) query.getFilter().getDirectives().get(1).getValue();
            MimeType type_2 = (MimeType) query.getFilter().getDirectives().get(2).getValue();

            // Only Image followed by Video is accepted; Video then Image, or the same type twice,
            // gives none.
            if(type_1 == MimeType.Image && type_2 == MimeType.Video){
                return Optional.some(new QueryAlbumAccess(query, value, true, true, takenAt));
            }

            return Optional.none();
        }

        return Optional.none();
    }

    /**
     * Returns the direction of the first sorting entry when the sorting matches taken-at ascending
     * or descending, else null. Both branches read the same value and differ only in which
     * prototype matched.
     */
    private SortingDirection getTakenAt(DSQuery.Query query) {

        if (mSortTakenAtAsc.isPrototypeOf(query.getSorting())) {
            return query.getSorting().getSortings().get(0).getDirection();
        } else if (mSortTakenAtDsc.isPrototypeOf(query.getSorting())) {
            return query.getSorting().getSortings().get(0).getDirection();
        }

        return null;
    }

    /**
     * Carries the values parsed from a matched query so callers need not read the filter
     * directives again.
     */
    public static class QueryAlbumAccess extends QueryAccess {

        private final boolean mIncludeImages;
        private final Id mParentId;
        private final SortingDirection mSorting;
        private final boolean mIncludeVideos;

        private QueryAlbumAccess(DSQuery.Query query, Id id, boolean incImages, boolean incVideos, SortingDirection d) {
            super(query);
            mIncludeImages = incImages;
            mParentId = id;
            mSorting = d;
            mIncludeVideos = incVideos;
        }

        public SortingDirection getSortingTakenAt() {
            return mSorting;
        }

        public Id getParentId() {
            return mParentId;
        }

        public boolean includeImages() {
            return mIncludeImages;
        }

        public boolean includeVideos(){
            return mIncludeVideos;
        }
    }

}
