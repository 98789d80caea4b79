/*
 * Adds the path-id abstraction as guaranteed on top of everything ProfileReadPath guarantees.
 * super.getCapabilities() returns the parent's finished set because superclass field initializers
 * run first.
 */
package std.datasource.cts.profiles;

import std.datasource.abstractions.ds.DSPathId;
import std.datasource.cts.Capabilities;

public class ProfileReadPathId extends ProfileReadPath {

    private final Capabilities mCapabilities =
            Capabilities.CapabilitiesBuilder.from(super.getCapabilities())
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathId.class))
            .create();

    @Override
    public Capabilities getCapabilities() {
        return mCapabilities;
    }
}
