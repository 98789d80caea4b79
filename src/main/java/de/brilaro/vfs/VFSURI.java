package de.brilaro.vfs;

import de.brilaro.core.text.UtilText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Addresses an item of a {@link VirtualFileSystem}: "vfs://UID/a/b", where UID is the
 * {@link VirtualFileSystem#getUID()} and a, b are the ids on the way from the root. Empty
 * segments are dropped, so "vfs://x/a/b/" and "vfs://x/a//b" are the same as "vfs://x/a/b", and
 * "vfs://x" is the same as "vfs://x/", the root.
 */
public class VFSURI {
    private static final String SCHEME = "vfs://";

    private final String uid;
    private final List<String> segments;

    /**
     * @param uri a string as returned by {@link #getURI()}
     * @throws IllegalArgumentException if it does not start with "vfs://"
     */
    public VFSURI(String uri) {
        // Checked first, so a uri of another scheme is rejected rather than misread; a null uri
        // throws NullPointerException.
        if (!uri.startsWith(SCHEME)) {
            throw new IllegalArgumentException("not a vfs uri: " + uri);
        }
        String rest = uri.substring(SCHEME.length());
        int slash = rest.indexOf('/');
        uid = slash < 0 ? rest : rest.substring(0, slash);
        // Unmodifiable, so getPathSegments cannot change the address and equals and hashCode stay
        // stable.
        segments = Collections.unmodifiableList(toSegments(slash < 0 ? "" : rest.substring(slash)));
    }

    private VFSURI(String uid, List<String> segments) {
        this.uid = uid;
        this.segments = Collections.unmodifiableList(segments);
    }

    /**
     * Creates the uri of the given file system and path; the path parts are joined with '/', so
     * create("x", "/a", "b") is "vfs://x/a/b".
     */
    public static VFSURI create(String uid, String... path) {
        List<String> segments = new ArrayList<String>();
        for (String part : path) {
            // Each part is split itself, so a part holding slashes gives several segments and an
            // empty part adds none.
            segments.addAll(toSegments(part));
        }
        return new VFSURI(uid, segments);
    }

    private static List<String> toSegments(String path) {
        List<String> segments = new ArrayList<String>();
        for (String segment : UtilText.split(path, '/')) {
            // Dropping empty segments keeps paths with repeated or trailing slashes equal to their
            // plain form.
            if (segment.length() > 0) {
                segments.add(segment);
            }
        }
        return segments;
    }

    public String getUID() {
        return uid;
    }

    /**
     * @return the path with a leading slash, "/" for the root
     */
    public String getPath() {
        return "/" + UtilText.join(segments, "/");
    }

    public List<String> getPathSegments() {
        return segments;
    }

    public int getPathSegmentCount() {
        return segments.size();
    }

    /**
     * @return the segment at the index, null if the path is shorter
     */
    public String getPathSegment(int index) {
        return index < segments.size() ? segments.get(index) : null;
    }

    /**
     * @return the whole uri, which {@link #VFSURI(String)} reads back
     */
    public String getURI() {
        return SCHEME + uid + getPath();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VFSURI)) {
            return false;
        }
        VFSURI other = (VFSURI) o;
        // Compares the normalised segments, so uris that differ only in slashes are equal.
        return uid.equals(other.uid) && segments.equals(other.segments);
    }

    @Override
    public int hashCode() {
        // Uses the same fields equals compares, so equal uris have equal hashes.
        return 31 * uid.hashCode() + segments.hashCode();
    }

    @Override
    public String toString() {
        return getURI();
    }
}
