/*
 * Extends the read profile's capability set with path-based queries, the path-read abstraction and
 * the path and parent-path projections, all marked guaranteed.
 */
package std.datasource.cts.profiles;

import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

public class ProfileReadPath extends ProfileRead {

    /**
     * Built once per instance. It calls super.getCapabilities() so the builder starts from
     * ProfileRead's set. An unqualified call would re-enter an override and read this field while
     * it is still null.
     */
    private final Capabilities mCapabilities =
            Capabilities.CapabilitiesBuilder.from(super.getCapabilities())
                    .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPath.class)))
                    .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPathChildren.class)))
                    .addAbstraction(Capabilities.Cap.guaranteed(DSPathRead.class))
                    .addProjection(Capabilities.Cap.guaranteed(DTParentPath.class))
                    .addProjection(Capabilities.Cap.guaranteed(DTPath.class))
                    .create();

    @Override
    public Capabilities getCapabilities() {
        return mCapabilities;
    }
}
