/*
 * Holds one step of a filter prototype: the comparator, the field type and the connector to the
 * next step, with no value. Prototype expressions are built from these steps, and
 * CompatibilityTestSuite.subsetOf matches them through equality, so these three fields decide
 * whether a required filtering is found.
 */
package std.vfs.cts;

import std.vfs.DataSource.FilterComparator;
import std.vfs.DataSource.FilterConnector;
import std.vfs.abstractions.dao.Field;

/**
 * A prototype is basically an expression, which has all values set except the field and value expressed.
 */
public class PrototypeFiltering<T extends Field<?>> {
    private final FilterComparator mComparator;
    private final Class<T> mType;
    private final FilterConnector mConnector;

    public PrototypeFiltering(final FilterComparator comparator, final Class<T> type, final FilterConnector connector) {

        mComparator = comparator;
        mType = type;
        mConnector = connector;
    }

    public FilterComparator getComparator() {
        return mComparator;
    }

    public FilterConnector getConnector() {
        return mConnector;
    }



    public Class<T> getType() {
        return mType;
    }


    /**
     * The getClass check keeps subclasses from ever equalling a plain instance; a null field
     * matches only a null field, and type is compared with equals while both enums use identity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PrototypeFiltering<?> that = (PrototypeFiltering<?>) o;

        return (mType != null ? mType.equals(that.mType) : that.mType == null) && mComparator == that.mComparator && mConnector == that.mConnector;
    }

    /**
     * Folds the type, comparator and connector hashes with factor 31, null giving 0, so objects
     * equal under equals hash alike.
     */
    @Override
    public int hashCode() {
        int result = (mType != null ? mType.hashCode() : 0);
        result = 31 * result + (mComparator != null ? mComparator.hashCode() : 0);
        result = 31 * result + (mConnector != null ? mConnector.hashCode() : 0);
        return result;
    }
}
