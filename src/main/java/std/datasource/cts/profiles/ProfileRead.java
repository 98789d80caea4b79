/*
 * Declares the capabilities a data source must guarantee for the read profile: lookups by filter
 * id for an entry and for its children, the Default and Best isolation levels, id-based reading,
 * and the id, parent id, last-modified, entry type and revision projections. The set is built once
 * when the instance is created and is returned unchanged by getCapabilities.
 */
package std.datasource.cts.profiles;

import static std.datasource.cts.Capabilities.Cap.guaranteed;

import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * "Can I READ ... a bit :P"
 */
class ProfileRead extends ProfileBase {

    /* "Cache" for the capabilities ... critical that the create is
     * ok to be re-used, if ever many or all methods ask for the
     * capabilities to verify specific DAO aspects. */

    private final Capabilities mCapabilities = Capabilities.CapabilitiesBuilder.declare()
                                                                  .addQuery(guaranteed(Queries.getMaster(QueryByFilterId.class)))
                                                                  .addQuery(guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
                                                                  .addIsolation(guaranteed(DataSource.IsolationLevel.Default))
                                                                  .addIsolation(guaranteed(DataSource.IsolationLevel.Best))
                                                                  .addAbstraction(guaranteed(DSIdRead.class))
                                                                  .addProjection(guaranteed(DTId.class))
                                                                  .addProjection(guaranteed(DTParentId.class))
                                                                  .addProjection(guaranteed(DTLastMod.class))
                                                                  .addProjection(guaranteed(DTEntryType.class))
                                                                  .addProjection(guaranteed(DTRevision.class))
                                                                  .create();

    /**
     * Returns the single instance built at construction, so repeated callers share one object
     * instead of rebuilding the set.
     */
    @Override
    public Capabilities getCapabilities() { return mCapabilities; }

}
