/*
 * Plain value holder for one snapshot: create passes the id, name, message, timestamp and kind
 * straight to the private constructor, and each getter returns its field as stored. Arguments,
 * nulls included, are kept as given, and equality stays Object's identity.
 */
package std.datasource.abstractions.dao;

/**
 * A named, dated state of a data source, as a version control system keeps it.
 */
public final class Snapshot {
    public enum SnapshotKind {
        Commit,
        Tag,
        Branch
    }

    private final String mId;
    private final String mName;
    private final String mMessage;
    /**
     * A primitive long, so unlike the other fields it cannot be null.
     */
    private final long mTimestamp;
    private final SnapshotKind mKind;

    private Snapshot(String id, String name, String message, long timestamp, SnapshotKind kind) {
        mId = id;
        mName = name;
        mMessage = message;
        mTimestamp = timestamp;
        mKind = kind;
    }

    public static Snapshot create(String id, String name, String message, long timestamp, SnapshotKind kind) {
        return new Snapshot(id, name, message, timestamp, kind);
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getMessage() {
        return mMessage;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public SnapshotKind getKind() {
        return mKind;
    }
}
