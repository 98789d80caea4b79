package std;

/**
 * Flags read through Features; all start off until setActive turns them on.
 */
public enum FeaturesLang implements Features.Feature {
    /**
     * Enables debugging aids, e.g. traces captured by {@link std.Err}.
     */
    Debug,

    AssertResultErrConsumption,

    LogPrintCallOrigin,

    /**
     * {@link std.Err} will print long trace if this feature is used.
     */
    ErrLongTrace,

    SyncAnnotations,

    DisableThreadLocalLeakProtection;

    @Override
    public boolean isActive() {
        return Features.isActive(this);
    }
}
