/*
 * Feature-flag enum for data sources, with no constants declared.
 */
package std.datasource;

import std.Features;

public enum FeaturesDataSource implements Features.Feature {

    ;

    public boolean isActive() {
        return Features.isActive(this);
    }
}
