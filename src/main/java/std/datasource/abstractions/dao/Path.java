package std.datasource.abstractions.dao;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;

import std.Optional;
import std.Strings;

/**
 * An immutable path of a data source: its elements, without a data source id; no element is
 * null, empty or contains a slash. {@link Id} is the same with a data source id.
 */
public final class Path implements Comparable<Path>, Serializable {
    /**
     * A shared zero-length array, also the sizing hint for toArray.
     */
    private static final String[] EMPTY = new String[0];
    private static final Path ROOT = new Path(EMPTY);
    private final String[] mElements;

    /**
     * No copy is made; callers pass an array nobody else changes, which create ensures by cloning.
     */
    Path(String[] elements) {
        for (String e : elements) {
            if (e == null || e.isEmpty() || e.indexOf('/') != -1) {
                throw new IllegalArgumentException("the elements are invalid " + Arrays.toString(elements));
            }
        }
        mElements = elements;
    }

    public static Path getRoot() {
        return ROOT;
    }

    public static Path create(String... segments) {
        return new Path(segments.clone());
    }

    public static Path createChild(Path parent, String... children) {
        // The parent's elements come first, then the children in argument order.
        String[] elements = new String[parent.mElements.length + children.length];
        System.arraycopy(parent.mElements, 0, elements, 0, parent.mElements.length);
        System.arraycopy(children, 0, elements, parent.mElements.length, children.length);
        return new Path(elements);
    }

    /**
     * Appends the elements of each path in turn.
     */
    public static Path merge(Path... paths) {
        LinkedList<String> elements = new LinkedList<>();
        for (Path p : paths) {
            elements.addAll(Arrays.asList(p.mElements));
        }
        // With no paths, or only roots, the result equals the root.
        return new Path(elements.toArray(EMPTY));
    }

    public static Path fromFile(File file) {
        LinkedList<String> segments = new LinkedList<>();
        // Walks up from the absolute file; the file system root has an empty name and is skipped.
        for (File f = file.getAbsoluteFile(); f != null; f = f.getParentFile()) {
            if (f.getName().length() > 0) {
                segments.addFirst(f.getName());
            }
        }
        return new Path(segments.toArray(EMPTY));
    }

    /**
     * Reads a json object as written by {@link #toJson()}.
     */
    public static Optional<Path> parse(JSONObject json) {
        try {
            JSONArray arr = json.getJSONArray("p");
            String[] elements = new String[arr.length()];
            for (int i = 0; i < elements.length; i++) {
                elements[i] = arr.getString(i);
            }
            return Optional.some(new Path(elements));
        } catch (JSONException | IllegalArgumentException e) {
            // An element rejected by the constructor gives none, like malformed json.
            return Optional.none();
        }
    }

    /**
     * Reads a json object, or a slash-separated path such as "a/b" or "/a/b/".
     */
    public static Optional<Path> parse(CharSequence rep) {
        if (rep == null) {
            return Optional.none();
        }
        String str = rep.toString();
        // Text starting with a brace is read only as json; a failure gives none, not a slash
        // parse.
        if (str.startsWith("{")) {
            try {
                return parse(new JSONObject(str));
            } catch (JSONException e) {
                return Optional.none();
            }
        }
        return Optional.some(new Path(Strings.split(str, '/')));
    }

    /**
     * Hands out the internal array; changing it would change this path and its hash.
     */
    String[] getElementsInternal() {
        return mElements;
    }

    public Id toId(String dataSourceId) {
        return Id.create(dataSourceId, this);
    }

    public int getSegmentCount() {
        return mElements.length;
    }

    public String getSegment(int idx) throws IndexOutOfBoundsException {
        return mElements[idx];
    }

    /**
     * The last element; the root's name is empty.
     */
    public String getName() {
        return mElements.length == 0 ? "" : mElements[mElements.length - 1];
    }

    public Optional<Path> getParent() {
        if (mElements.length == 0) {
            return Optional.none();
        }
        return Optional.some(new Path(Arrays.copyOf(mElements, mElements.length - 1)));
    }


    /**
     * Strips the leading elements shared with parent: /a/b/c relative to /a/b is /c.
     */
    public Path relativeTo(Path parent) {
        int count = 0;
        int max = Math.min(mElements.length, parent.mElements.length);
        // Only the shared leading part is dropped: /a/x relative to /a/b is /x.
        while (count < max && mElements[count].equals(parent.mElements[count])) {
            count++;
        }
        return new Path(Arrays.copyOfRange(mElements, count, mElements.length));
    }

    /**
     * A separator before each element: [a, b] with "/" is "/a/b"; the root is the separator alone.
     */
    public String join(String separator) {
        StringBuilder sb = new StringBuilder();
        for (String e : mElements) {
            sb.append(separator).append(e);
        }
        // Without this the root would join to an empty string.
        if (mElements.length == 0) {
            sb.append(separator);
        }
        return sb.toString();
    }

    public String toJson() {
        JSONObject o = new JSONObject();
        toJson(o);
        return o.toString();
    }

    public void toJson(JSONObject o) {
        // The key p must match the one parse reads.
        o.put("p", new JSONArray(mElements));
    }

    @Override
    public String toString() {
        return join("/");
    }

    /**
     * Element by element, then the shorter first.
     */
    @Override
    public int compareTo(Path o) {
        int min = Math.min(mElements.length, o.mElements.length);
        for (int i = 0; i < min; i++) {
            int cmp = mElements[i].compareTo(o.mElements[i]);
            if (cmp != 0) {
                return cmp;
            }
        }
        // Lengths are never negative, so the difference cannot overflow; /a sorts before /a/b.
        return mElements.length - o.mElements.length;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Path && Arrays.equals(mElements, ((Path) o).mElements));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mElements);
    }
}
