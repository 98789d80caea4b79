package std.datasource.abstractions.dao;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

import org.slf4j.LoggerFactory;

import std.FeaturesLang;
import std.HashCalculator;
import std.Hashable;
import std.Optional;
import std.Panic;
import std.Strings;
import std.datasource.DataSource;

/**
 * An Id identifies a particular item in a particular datasource. It consists of the data source id, a list of segments and an
 * opaque fragment. The {@link #parse(CharSequence)} method also accepts the vfs://vfsid/el/em/en form, but only the json form
 * created by {@link #toJson()} is safe for serialization.
 * <p>
 * The segments can be turned into a {@link Path} with {@link #toPath()}. Two ids are equal only if data source id, segments
 * and fragment are equal, e.g. all of these are different:
 * <p><ul>
 * <li> a id://local-fs/foo/bar.txt#frag
 * <li> b id://local-fs/foo/bar.txt
 * <li> c id://remote-fs/foo/bar.txt
 * </ul></p>
 * </p>
 */
public final class Id implements Iterable<Id>, Comparable<Id>, Serializable, Hashable {
    private static final String[] EMPTY = new String[0];
    private final String mDataSourceId;
    private final String[] mElements;
    private final String mFragment;

    Id(String dataSourceId, String[] elements, String fragment) {
        // Throws NullPointerException for a null data source id before this check.
        if (dataSourceId.isEmpty()) {
            throw new RuntimeException("empty vfsid is reserved");
        }
        if (elements == null) {
            elements = EMPTY;
        }
        if (fragment == null) {
            fragment = "";
        }


        mDataSourceId = dataSourceId;
        // The array is stored without copying, so callers must not change it afterwards; create
        // copies its varargs for that reason.
        mElements = elements;
        mFragment = fragment;
        // Segment validation only runs in debug mode; otherwise segments with separators or nulls
        // are stored as given.
        if (FeaturesLang.Debug.isActive()){
            for (String e : elements) {
                if (e == null){
                    throw new IllegalArgumentException("the elements are invalid " + Arrays.toString(elements));
                }
                if (e.indexOf('/') != -1) {
                    throw new IllegalArgumentException("segments may not contain / " + e);
                }
                if (e.indexOf('\\') != -1) {
                    throw new IllegalArgumentException("segments may not contain \\ " + e);
                }

            }
        }
    }

    public static Id createEmpty(String dataSourceId) {
        return new Id(dataSourceId, EMPTY, "");
    }

    public static Id create(String dataSourceId, String... segments) {
        String[] elements = new String[segments.length];
        System.arraycopy(segments, 0, elements, 0, segments.length);
        return new Id(dataSourceId, elements, "");
    }

    public static Id create(DataSource d, String... segments) {
        return create(d.getId(), segments);
    }

    /**
     * This method wraps a {@link Path} into an Id, bound to the given data source.
     */
    public static Id create(String dataSourceId, Path path) {
        // Shares the path's internal array, relying on Path not changing it.
        return new Id(dataSourceId, path.getElementsInternal(), "");
    }

    /**
     * Merges the given ids into a single id in the given data source retaining only their elements. The fragment is discarded.
     */
    public static Id merge(String dataSourceId, Id... items) {
        // Sums all lengths first so the merged array is sized exactly, e.g. a/b and c give three
        // segments.
        int len = 0;
        for (Id i : items) {
            len += i.mElements.length;
        }
        String[] elements = new String[len];
        int i = 0;
        for (Id id : items) {
            for (String s : id.mElements) {
                elements[i] = s;
                i++;
            }
        }
        return new Id(dataSourceId, elements, "");
    }

    public String getDataSourceId() {
        return mDataSourceId;
    }

    public Path toPath() {
        return new Path(mElements);
    }

    /**
     * Creates a new child by appending the given segments to the segments of the root id.
     */
    public static Id createChild(Id rootId, String... postfix) {
        String[] elements = new String[rootId.mElements.length + postfix.length];
        System.arraycopy(rootId.mElements, 0, elements, 0, rootId.mElements.length);
        System.arraycopy(postfix, 0, elements, rootId.mElements.length, postfix.length);
        return new Id(rootId.mDataSourceId, elements, "");
    }

    public static Optional<Id> parse(JSONObject jsonObject) {
        try {
            String dsid = jsonObject.getString("i");
            JSONArray arr = jsonObject.getJSONArray("p");
            String frag = jsonObject.getString("f");
            String[] tmp = new String[arr.length()];
            for (int i = 0; i < tmp.length; i++) {
                tmp[i] = arr.getString(i);
            }
            return Optional.some(new Id(dsid, tmp, frag));
        } catch (JSONException e) {
            if (FeaturesLang.Debug.isActive()) {
                LoggerFactory.getLogger(Id.class).warn("cannot parse as a json Id: {} reason: {}", jsonObject, e);
            }
        }
        return Optional.none();
    }

    /**
     * Accepts a json object as created by {@link #toJson()}, the form vfs://vfsid/e1/e2/e3 (or id://vfsid/e1/e2/e3, which is a
     * usage error in debug mode) and absolute paths like /e1/e2, which are mapped to the local-fs data source.
     * <p>
     * <i>So be aware to serialize everything only through json!</i>
     */
    public static Optional<Id> parse(CharSequence rep) {
        if (rep == null) {
            return Optional.none();
        }
        String str = rep.toString();
        if (str.startsWith("{")) {
            try {
                return parse(new JSONObject(str));
            } catch (JSONException e) {
                if (FeaturesLang.Debug.isActive()) {
                    LoggerFactory.getLogger(Id.class).warn("cannot parse as a json Id: {} reason: {}", rep, e);
                }
            }
        } else {
            if (FeaturesLang.Debug.isActive() && str.startsWith("id://")) {
                throw new Panic("deserializing a string starting with id:// indicates a usage-error, use toJson() instead");
            }
            if (str.startsWith("vfs://") || str.startsWith("id://")) {
                String[] elements = Strings.split(str.substring(str.indexOf("//") + 2), '/');
                if (elements.length == 0) {
                    return Optional.none();
                }
                String dataSourceId = elements[0];
                String[] rest = new String[elements.length - 1];
                for (int i = 0; i < rest.length; i++) {
                    rest[i] = elements[i + 1];
                }

                return Optional.some(new Id(dataSourceId, rest, ""));
            } else if (str.startsWith("/")) {
                // The full string is split here, so whether a leading empty element appears
                // depends on Strings.split.
                String[] elements = Strings.split(str, '/');
                if (elements.length == 0) {
                    return Optional.none();
                }
                return Optional.some(new Id("local-fs", elements, ""));
            } else {
                if (FeaturesLang.Debug.isActive()) {
                    LoggerFactory.getLogger(Id.class).warn("cannot parse as a Id: {}", rep);
                }

                return Optional.none();
            }
        }
        return Optional.none();
    }

    /**
     * Returns a copy with another data source id, this instance is not affected.
     */
    public Id setDataSourceId(String dataSourceId) {
        return new Id(dataSourceId, mElements, mFragment);
    }

    public Id setFragment(String fragment) {
        return new Id(mDataSourceId, mElements, fragment);
    }

    public Id relativeTo(String dataSourceId, Id rootId) {
        int maxEqualElements = Math.min(mElements.length, rootId.mElements.length);
        int count = 0;
        // Counts the common leading segments; e.g. a/b/c relative to a/b keeps only c.
        for (int i = 0; i < maxEqualElements && mElements[i].equals(rootId.mElements[i]); i++) {
            count++;
        }

        // Without any shared prefix the segments and fragment are kept unchanged under the new
        // data source id.
        if (count == 0) {
            // if no overlap, replace datasource id only
            return setDataSourceId(dataSourceId);
        }
        String[] tmp = new String[mElements.length - count];
        for (int i = count; i < mElements.length; i++) {
            tmp[i - count] = mElements[i];
        }
        return new Id(dataSourceId, tmp, mFragment);
    }

    /**
     * Iterates the prefixes of this id in increasing length, e.g. a, a/b, a/b/c, ending with this id itself.
     */
    @Override
    public Iterator<Id> iterator() {
        return new Iterator<Id>() {
            int idx;

            @Override
            public boolean hasNext() {
                return idx < mElements.length;
            }

            public Id next() {
                // The last prefix is this id itself, so it keeps its fragment while shorter
                // prefixes get an empty one.
                if (idx == mElements.length - 1) { // avoid copy
                    idx++;
                    return Id.this;
                }
                idx++;
                String[] tmp = new String[idx];
                System.arraycopy(mElements, 0, tmp, 0, idx);
                return new Id(mDataSourceId, tmp, "");
            }
        };
    }

    /**
     * Returns a representation of the segments of this Id, each preceded by the given separator.
     */
    public String join(String sep) {
        StringBuilder sb = new StringBuilder();
        for (String el : mElements) {
            sb.append(sep);
            sb.append(el);
        }
        // An id without segments is rendered as the bare separator, e.g. "/".
        if (mElements.length == 0) {
            sb.append(sep);
        }else{
            // a single char separator at the very end is dropped
            if (sep.length() == 1 &&  sb.charAt(sb.length()-1) == sep.charAt(0)) {
                sb.setLength(sb.length()-1);
            }
        }
        return sb.toString();
    }

    /**
     * This is only a pure component wise comparison and cannot verify if the item exists or is reachable.
     */
    public boolean startsWith(Id otherId) {
        if (otherId.mElements.length > mElements.length) {
            return false;
        }
        for (int i = 0; i < otherId.mElements.length; i++) {
            if (!otherId.mElements[i].equals(mElements[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the id without its last segment. The fragment is discarded.
     *
     * @deprecated use {@link #getStructuralParent()}
     */
    @Deprecated
    public Optional<Id> getParent() {
        return getStructuralParent();
    }

    /**
     * Returns the id without its last segment, or none if there are no segments. The fragment is discarded.
     * The parent can also be a virtual element which might not exist in the data source.
     */
    public Optional<Id> getStructuralParent() {
        if (mElements.length == 0) {
            return Optional.none();
        }
        String[] tmp = new String[mElements.length - 1];
        System.arraycopy(mElements, 0, tmp, 0, mElements.length - 1);
        return Optional.some(new Id(mDataSourceId, tmp, ""));
    }

    public String getFragment() {
        return mFragment;
    }

    public String getLastSegment() {
        if (mElements.length == 0) {
            return "";
        }
        return mElements[mElements.length - 1];
    }

    public String toJson() {
        JSONObject o = new JSONObject();
        toJson(o);
        return o.toString();
    }

    public void toJson(JSONObject aO) {
        aO.put("i", mDataSourceId);
        aO.put("p", new JSONArray(mElements));
        aO.put("f", mFragment);
    }

    public int getSegmentCount() {
        return mElements.length;
    }

    public String getSegment(int idx) throws IndexOutOfBoundsException {
        return mElements[idx];
    }

    /**
     * In fact, this is the same as {@link #toJson()}.
     *
     * @return a plain json object. Use {@link #toDebug()} to generate a representation like id://vfsid/el/em/en#fragment,
     * which does not escape any special chars.
     */
    @Override
    public String toString() {
        return toJson();
    }

    public String toDebug() {
        StringBuilder sb = new StringBuilder();
        sb.append("id://");
        sb.append(mDataSourceId);
        sb.append(join("/"));
        if (mFragment.length() > 0) {
            sb.append("#");
            sb.append(mFragment);
        }
        return sb.toString();
    }

    /**
     * Only segments are compared, not data source id or fragment, so ids unequal under equals can
     * compare as 0.
     */
    @Override
    public int compareTo(Id aId) {
        int l = mElements.length;
        int o = aId.mElements.length;
        int min = Math.min(l, o);
        String[] e1 = mElements;
        String[] e2 = aId.mElements;
        for (int i = 0; i < min; i++) {
            int cmp = e1[i].compareTo(e2[i]);
            if (cmp != 0) {
                return cmp;
            }
        }

        // On a shared prefix the shorter id sorts first; e.g. a/b before a/b/c gives -1.
        return l - o;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Id id = (Id) o;

        if (!mDataSourceId.equals(id.mDataSourceId)) return false;

        if (!Arrays.equals(mElements, id.mElements)) return false;
        return mFragment.equals(id.mFragment);

    }

    @Override
    public int hashCode() {
        int result = mDataSourceId.hashCode();
        result = 31 * result + Arrays.hashCode(mElements);
        result = 31 * result + mFragment.hashCode();
        return result;
    }

    /**
     * Segment boundaries are not encoded, so hashing depends on how HashCalculator separates
     * successive updates.
     */
    @Override public void hash(HashCalculator calc) {
        calc.update(mDataSourceId);
        for (String el : mElements) {
            calc.update(el);
        }
        calc.update(mFragment);
    }
}
