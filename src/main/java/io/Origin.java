package io;

/**
 * Where a seek offset counts from: the start, the current position or the end.
 */
public enum Origin {
    /**
     * Offsets from SEEK_CUR and SEEK_END may be negative.
     */
    SEEK_SET,
    SEEK_CUR,
    SEEK_END
}
