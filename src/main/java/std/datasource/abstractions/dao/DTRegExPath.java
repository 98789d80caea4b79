package std.datasource.abstractions.dao;

import java.util.regex.Pattern;

/**
 * A data transfer holding a regular expression pattern to match paths.
 */
public final class DTRegExPath extends ImmutableDataTransfer<Pattern> {
    /**
     * Holds a compiled pattern; setValue yields a new instance instead of changing this one.
     */
    public DTRegExPath(Pattern value) {
        super(value);
    }

    @Override public DTRegExPath setValue(Pattern value) {
        return new DTRegExPath(value);
    }
}
