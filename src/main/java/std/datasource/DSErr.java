package std.datasource;

import io.Files;
import io.IOErr;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import std.Err;
import std.Lang;
import std.Optional;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;

/**
 * An error during some DataSource activity.<br>
 *
 */
public class DSErr extends Err<DSErr.DSErrType> {


    private String mDataSourceId;
    private Id mId;
    private Path mPath;

    public DSErr(DSErrType type, Err<?> err) {
        super(type, err);
    }

    public DSErr(DSErrType type, Throwable cause) {
        super(type, cause);
    }

    public DSErr(DSErrType type, String message, boolean trace) {
        super(type, message, trace);
    }

    public DSErr(DSErrType type) {
        super(type);
    }

    public DSErr(DSErrType type, String message) {
        // Messages passed without a trace flag are always created with tracing enabled.
        this(type, message, true);
    }

    public DSErr(DSErrType type, String message, Err<?> err) {
        super(type, message, err);
    }

    public DSErr(DSErrType type, String message, Throwable cause) {
        super(type, message, cause);
    }


    /**
     * Setting an id also copies its data source id, so getDataSourceId() agrees with getId(). A
     * null id clears the id but leaves any earlier data source id as it was.
     */
    public void setId(@Nullable Id id) {
        mId = id;
        if (mId != null) {
            mDataSourceId = mId.getDataSourceId();
        }
    }

    public void setDataSourceId(@Nullable String dataSourceId) {
        mDataSourceId = dataSourceId;
    }

    public void setPath(@Nullable Path path) {
        mPath = path;
    }

    public Optional<Id> getId() {
        return Optional.some(mId);
    }

    public Optional<String> getDataSourceId() {
        return Optional.some(mDataSourceId);
    }

    public Optional<Path> getPath() {
        return Optional.some(mPath);
    }

    /**
     * Unlike setId, this setter does not update the data source id.
     */
    @Deprecated
    public DSErr setFailedId(Id failedId) {
        mId = failedId;
        return this;
    }

    @Deprecated
    public DSErr setFailedDataSourceId(String failedDataSourceId) {
        mDataSourceId = failedDataSourceId;
        return this;
    }

    @Deprecated
    public DSErr setFailedPath(Path failedPath) {
        mPath = failedPath;
        return this;
    }

    /**
     * @param reason a reason why the DS is not online anymore
     * @return an error of type ServiceUnavailable
     */
    public static DSErr downErr(String reason) {
        // Both downErr overloads produce TemporarilyUnavailable with an unknown retry time. Use
        // the overload that takes retryIn to give callers a concrete retry delay.
        return new DSErr(DSErrType.ServiceUnavailable, DSDownErr.createUnspecificDown(reason));
    }

    /**
     * @param reason an unexpected throwable with an unspecific cause for an invalid DS
     * @return an error of type ServiceUnavailable
     */
    public static DSErr downErr(Throwable reason) {
        return new DSErr(DSErrType.ServiceUnavailable, DSDownErr.createUnspecificDown(reason));
    }

    /**
     * @param reason a reason why the DS throttles requests
     * @return an error of type ServiceUnavailable
     */
    public static DSErr throttleErr(String reason) {
        // A retry time of -1 is the "unknown" marker: the resulting DSDownErr reports
        // isDowntimeUnspecified() as true while still having type Throttle.
        return new DSErr(DSErrType.ServiceUnavailable, DSDownErr.createThrottle(reason, -1, TimeUnit.MILLISECONDS));
    }

    public static DSErr throttleErr(String reason, long retryIn, TimeUnit unit) {
        return new DSErr(DSErrType.ServiceUnavailable, DSDownErr.createThrottle(reason, retryIn, unit));
    }


    public static DSErr downErr(String reason, long retryIn, TimeUnit unit) {
        // Same top-level type as throttleErr; only the DSDownErrType differs, which separates
        // downtime from throttling.
        return new DSErr(DSErrType.ServiceUnavailable, DSDownErr.createTemporaryDown(reason, retryIn, unit));
    }

    /**
     * @param t the error to translate
     * @return an error of type ChannelError for {@link DSChannelErr}
     */
    public static DSErr channelIoErr(Err<?> t) {
        // An IOErr or IOException keeps its IO detail. Anything else is first wrapped as an IOErr
        // of type Other and passed back through this method once, where it matches the IOErr case,
        // so the recursion stops after one step.
        return Lang.matchTrace(t, Lang.unmatched(v -> {
            return channelIoErr(new IOErr(IOErr.IOErrType.Other, t));
        }), Lang.is(IOErr.class, v -> {
            return new DSErr(DSErrType.ChannelError, DSChannelErr.createFromIO(v));
        }), Lang.is(IOException.class, v -> {
            return new DSErr(DSErrType.ChannelError, DSChannelErr.createFromIO(IOErr.fromException(v)));
        }));
    }

    /**
     * @param t the throwable to translate
     * @return an error of type ChannelError for {@link IOException} and other common cases like AccessDeniedException
     */
    public static DSErr auto(Throwable t) {


        // Sorts a throwable into a DSErrType. Anything no case matches is wrapped as an IOErr of
        // type Other and routed through channelIoErr(Err), so the result is always a DSErr, never
        // null and never rethrown. For example, an IllegalStateException becomes ChannelError,
        // with an Io channel detail wrapping that IOErr.
        return Lang.matchTrace(t, Lang.unmatched(v -> {
            return channelIoErr(new IOErr(IOErr.IOErrType.Other, t));
        }), Lang.is("java.nio.file.AccessDeniedException", v -> {
            return new DSErr(DSErrType.PermissionDenied, (Throwable) v);
        }), Lang.is(Files.AccessDeniedException.class, v -> {
            return new DSErr(DSErrType.PermissionDenied, v);
        }), Lang.is(NoRouteToHostException.class, v -> {
            return new DSErr(DSErrType.ServiceUnavailable, v);
        }), Lang.is(PortUnreachableException.class, v -> {
            return new DSErr(DSErrType.ServiceUnavailable, v);
        }), Lang.is(TimeoutException.class, v -> {
            return new DSErr(DSErrType.ServiceUnavailable, v);

        }), Lang.is(UnknownHostException.class, v -> {
            return new DSErr(DSErrType.ServiceUnavailable, v);
        }), Lang.is(BindException.class, v -> {
            return new DSErr(DSErrType.ServiceUnavailable, v);
        }), Lang.is(ConnectException.class, v -> {
            return new DSErr(DSErrType.ServiceUnavailable, v);
        }), Lang.is("com.brilaro.wiz.exception.NodeNotFoundException", v -> {
            return new DSErr(DSErrType.ProtocolError, (Exception) v);
        }), Lang.is("com.brilaro.wiz.exception.RepositoryLockedException", v -> {
            return new DSErr(DSErrType.ResourceLocked, (Exception) v);
        }), Lang.is(FileNotFoundException.class, v -> {
            return new DSErr(DSErrType.ResourceNotFound, v);
        }), Lang.is(IOException.class, v -> {
            return new DSErr(DSErrType.ChannelError, DSChannelErr.createFromIO(IOErr.fromException(v)));
        }));
    }

    public static DSErr channelIoErrOther(String message) {
        return channelIoErrOther(message, null, null);
    }

    /**
     * @param message the error message
     * @return an error of type ChannelError for {@link DSChannelErr}
     */
    public static DSErr channelIoErrOther(String message, String failedDataSourceId, Path failedPath) {
        // The IOErr passed here always matches the IOErr case in channelIoErr(Err), so the detail
        // type is Io even though the IOErr itself is of type Other.
        DSErr err = channelIoErr(new IOErr(IOErr.IOErrType.Other, message));
        // Null arguments leave the fields unset, so the getters return an empty Optional instead
        // of storing an explicit null.
        if (failedDataSourceId != null) {
            err.setDataSourceId(failedDataSourceId);
        }
        if (failedPath != null) {
            err.setPath(failedPath);
        }
        return err;
    }

    /**
     * @param message the error message
     * @return an error of type OfflineMode for {@link DSChannelErr}
     */
    public static DSErr offlineModeErr(String message) {
        // OfflineMode shares the ChannelError top-level type with IO failures. Callers have to
        // inspect the DSChannelErr detail to tell them apart.
        return new DSErr(DSErrType.ChannelError, new DSChannelErr(DSChannelErrType.OfflineMode, message));
    }


    public static DSErr channelIoErr(String message, IOException cause) {
        return channelIoErr(message, cause, null, null);
    }

    /**
     * @param cause the io exception
     * @param message the error message
     * @return an error of type ChannelError for {@link DSChannelErr}
     */
    public static DSErr channelIoErr(String message, IOException cause, String failedDataSourceId, Path failedPath) {
        IOErr err = IOErr.fromException(cause);
        DSErr dsErr = new DSErr(DSErrType.ChannelError, message, DSChannelErr.createFromIO(err));
        // Same rule as in channelIoErrOther: null ids and paths are skipped rather than set.
        if (failedDataSourceId != null) {
            dsErr.setDataSourceId(failedDataSourceId);
        }
        if (failedPath != null) {
            dsErr.setPath(failedPath);
        }
        return dsErr;
    }

    /**
     * @param cause the io error
     * @param message the error message
     * @return an error of type ChannelError for {@link DSChannelErr}
     */
    public static DSErr channelIoErr(String message, IOErr cause) {
        return new DSErr(DSErrType.ChannelError, message, DSChannelErr.createFromIO(cause));
    }

    /**
     * @param cause the io error, whose description becomes the message
     * @return an error of type ChannelError for {@link DSChannelErr}
     */
    public static DSErr channelIoErr(IOErr cause) {
        // If the IOErr has no description, the message falls back to the default passed to get.
        String s = cause.getDescription().get("");
        return new DSErr(DSErrType.ChannelError, s, DSChannelErr.createFromIO(cause));
    }

    /**
     * @return an error of type AbstractionNotAvailable
     */
    public static DSErr invalidAbstraction(Class<?> type) {
        // A null type still yields an error, with its own message, instead of printing "type:
        // null".
        if (type == null) {
            return new DSErr(DSErrType.AbstractionNotAvailable, "type is null");
        }
        return new DSErr(DSErrType.AbstractionNotAvailable, "type: " + type);
    }

    /**
     * @return an error of type QueryNotSupported for {@link DSQuery.Filter}
     */
    public static DSErr invalidFilter(DSQuery.Filter filter) {
        return new DSErr(DSErrType.QueryNotSupported, "invalid filter: " + filter);
    }

    /**
     * @return an error of type QueryNotSupported for {@link DSQuery.Sorting}
     */
    public static DSErr invalidSorting(DSQuery.Sorting sorting) {
        return new DSErr(DSErrType.QueryNotSupported, "invalid sorting: " + sorting);
    }

    /**
     * @return an error of type QueryNotSupported for {@link DSQuery.Query}
     */
    public static DSErr invalidQuery(DSQuery.Query query) {
        return new DSErr(DSErrType.QueryNotSupported, "invalid query: " + query);
    }

    /**
     * @return an error of type {@link DSErrType#UnsupportedIsolationLevel}
     */
    public static DSErr invalidIsolationLevel(DataSource.IsolationLevel isolationLevel) {
        return new DSErr(DSErrType.UnsupportedIsolationLevel, "invalid level: " + isolationLevel);
    }

    /**
     * The tag error type for direct usage
     */
    public static enum DSErrType {
        ResourceLocked,
        ResourceNotFound,
        ChannelError,
        PermissionDenied,
        AuthenticationDenied,
        NoSpaceLeft,
        IteratorInvalidated,
        AbstractionNotAvailable,
        NoData,
        QueryNotSupported,
        NotUnique,
        UnsupportedIsolationLevel,
        UnsupportedProtocolVersion,
        ServiceUnavailable,
        ProtocolError,
        AccountExpired
    }

    public enum DSDownErrType {
        /**
         * The service is temporarily down.
         */
        TemporarilyUnavailable,
        /**
         * Throttle down in case of too many requests...
         */
        Throttle
    }


    /**
     * An error from downtime, with a specified or unspecified recover timeout.
     */
    public static class DSDownErr extends Err<DSDownErrType> {
        private final String mUserMsg;
        private final long mRetryIn;
        private final TimeUnit mTimeUnit;

        /**
         * retryIn and timeUnit are stored as given, with no range check. The value is interpreted
         * only together with its unit. For example, 30 with SECONDS means retry after 30 seconds.
         */
        DSDownErr(DSDownErrType type, String userMsg, long retryIn, TimeUnit timeUnit, @Nullable Throwable cause) {
            super(type, cause);
            mUserMsg = userMsg;
            mRetryIn = retryIn;
            mTimeUnit = timeUnit;
        }

        public static DSDownErr createUnspecificDown(String userMessage) {
            // MILLISECONDS is only a placeholder unit here; with a retry time of -1 it carries no
            // meaning.
            return new DSDownErr(DSDownErrType.TemporarilyUnavailable, userMessage, -1, TimeUnit.MILLISECONDS, null);
        }

        public static DSDownErr createUnspecificDown(Throwable cause) {
            // The user message is taken from the cause, so it can be null when the throwable has
            // no message. getUserMessage() then reflects that through Optional.
            return new DSDownErr(DSDownErrType.TemporarilyUnavailable, cause.getMessage(), -1, TimeUnit.MILLISECONDS,
                    cause);
        }

        public static DSDownErr createTemporaryDown(String userMessage, long retryIn, TimeUnit timeUnit) {
            return new DSDownErr(DSDownErrType.TemporarilyUnavailable, userMessage, retryIn, timeUnit, null);
        }

        public static DSDownErr createThrottle(String userMessage, long retryIn, TimeUnit timeUnit) {
            return new DSDownErr(DSDownErrType.Throttle, userMessage, retryIn, timeUnit, null);
        }

        public static DSDownErr createThrottle(String userMessage, long retryIn, TimeUnit timeUnit, Throwable cause) {
            return new DSDownErr(DSDownErrType.Throttle, userMessage, retryIn, timeUnit, cause);
        }

        /**
         * @return true, if no retry time is known
         */
        public boolean isDowntimeUnspecified() {
            // Only exactly -1 counts as unspecified. Other negative values, or a zero, are
            // returned by getRetryIn() unchanged.
            return mRetryIn == -1;
        }

        /**
         * @return the expected time to retry. The value is in the {@link TimeUnit} returned by {@link #getRetryTimeUnit()}.
         */
        public long getRetryIn() {
            return mRetryIn;
        }

        public TimeUnit getRetryTimeUnit() {
            return mTimeUnit;
        }

        public Optional<String> getUserMessage() {
            return Optional.some(mUserMsg);
        }
    }

    public enum DSChannelErrType {
        /**
         * @see DSErr#channelIoErr(IOErr)
         */
        Io,
        /**
         * @see DSErr#offlineModeErr(String)
         */
        OfflineMode,

        /**
         * @see DSErr#channelIoErrOther(String)
         */
        Other
    }

    /**
     * The ChannelError {@link Err} detail type
     */
    public static class DSChannelErr extends Err<DSChannelErrType> {
        /**
         * This constructor is package-private; other callers use the public constructors or the
         * create methods.
         */
        DSChannelErr(DSChannelErrType type) {
            super(type);
        }

        public DSChannelErr(DSChannelErrType type, Err<?> err) {
            super(type, err);
        }

        public DSChannelErr(DSChannelErrType type, Throwable cause) {
            super(type, cause);
        }

        public DSChannelErr(DSChannelErrType type, String message) {
            super(type, message);
        }

        public DSChannelErr(DSChannelErrType type, String message, Err<?> err) {
            super(type, message, err);
        }

        public DSChannelErr(DSChannelErrType type, String message, Throwable cause) {
            super(type, message, cause);
        }

        /**
         * IO-originated channel errors always get type Io, while the createFromOther variants
         * always use Other.
         */
        public static DSChannelErr createFromIO(IOErr err) {
            return new DSChannelErr(DSChannelErrType.Io, err);
        }

        public static DSChannelErr createFromOther(Throwable cause) {
            return new DSChannelErr(DSChannelErrType.Other, cause);
        }

        public static DSChannelErr createFromOther(Err<?> cause) {
            return new DSChannelErr(DSChannelErrType.Other, cause);
        }

        public static DSChannelErr createFromOther(String message, Throwable cause) {
            return new DSChannelErr(DSChannelErrType.Other, message, cause);
        }
    }


}
