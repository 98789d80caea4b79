package de.brilaro.lib.io.vfs;

import de.brilaro.lib.utils.StringUtils;

/**
 * Addresses an object of a {@link VirtualFileSystem}: a type, whose meaning the file system
 * defines, and a path of segments, written "/a/b".
 */
public class VFSURI
{
    private final int mType;
    private final String mPath;

    /**
     * The segments are joined with '/'; slashes at their ends are dropped, so (1, "/a", "b") and
     * (1, "/a/b/") give the path "/a/b".
     */
    public VFSURI(int type, String... segments)
    {
        mType = type;
        StringBuilder sb = new StringBuilder();
        for (String s : segments)
        {
            for (String part : StringUtils.split(s, '/'))
            {
                sb.append('/').append(part);
            }
        }
        // With no parts the path is the root "/", so it is never empty.
        mPath = sb.length() == 0 ? "/" : sb.toString();
    }

    public int getType()
    {
        return mType;
    }

    public String getPath()
    {
        return mPath;
    }

    /**
     * @return the path without its leading slash, "a/b" for "/a/b"
     */
    public String getPathStripSlashes()
    {
        // For the root "/" this gives the empty string.
        return mPath.substring(1);
    }

    /**
     * @return the segment at the given index, or null if the path has fewer segments
     */
    public String getPathSegment(int index)
    {
        // The path is split again on every call; a negative index throws
        // ArrayIndexOutOfBoundsException.
        String[] segments = StringUtils.split(mPath, '/');
        return index < segments.length ? segments[index] : null;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof VFSURI))
            return false;
        VFSURI other = (VFSURI) o;
        return mType == other.mType && mPath.equals(other.mPath);
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so equal uris hash alike.
        return 31 * mType + mPath.hashCode();
    }

    @Override
    public String toString()
    {
        // Type 3 with path "/a/b" gives "vfs3:/a/b".
        return "vfs" + mType + ":" + mPath;
    }
}
