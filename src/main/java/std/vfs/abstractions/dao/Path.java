/*
 * Virtual path made of a vfs id, a list of non-empty name segments and a fragment string. The
 * static factories build paths from segments, from other paths, from a java.io.File or from a
 * parent plus children, and each of them goes through the private constructor, which rejects an
 * empty id and null or empty segments. The fields are final and no method writes into a segment
 * array, so new paths such as a parent, a relative path or the iterated prefixes are derived as
 * fresh instances. equals, hashCode and compareTo all take the id, the segments and the fragment
 * into account.
 */
package std.vfs.abstractions.dao;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

import std.Err;
import std.Lang;
import std.Optional;
import std.Result;

public final class Path implements Iterable<Path>, Comparable<Path>, Serializable {
	/**
	 * One empty array serves every root path, because no method writes into a segment array.
	 */
	private static final String[] EMPTY = new String[0];
	private final String mId;
	private final String[] mElements;
	private final String mFragment;
	/**
	 * Creates the root path of a vfsid.
	 *
	 * @param vfsId
	 */
	public static Path createRoot(String vfsId) {
		return new Path(vfsId, EMPTY, "");
	}

	public static Path create(String vfsId, String... segments) {
		String[] defensiveCopy = new String[segments.length];
		// Copied so that later writes to the caller's array cannot change this path.
		System.arraycopy(segments, 0, defensiveCopy, 0, segments.length);
		return new Path(vfsId, defensiveCopy, "");
	}

	/**
	 * Concatenates the segments of all the given paths in order and drops their ids and fragments,
	 * e.g. [a,b] and [c] give [a,b,c] under vfsId.
	 */
	public static Path create(String vfsId, Path... segments) {
		int total = 0;
		for (Path p : segments) {
			total += p.mElements.length;
		}

		String[] elements = new String[total];
		int idx = 0;
		for (Path p : segments) {
			for (String e : p.mElements) {
				elements[idx++] = e;
			}
		}

		return new Path(vfsId, elements, "");

	}

	public static Path createFromFile(String vfsId, File file) {
		LinkedList<String> segments = new LinkedList<>();
		File root = file;
		// Walks up to the file system root, skipping empty names such as that of "/", so /home/x
		// yields [home, x].
		for (; root != null; root = root.getParentFile()) {
			if (root.getName().length() > 0) {
				segments.addFirst(root.getName());
			}
		}

		Path path;
		// A file with no named parts maps to the root path.
		if (segments.size() == 0) {
			path = createRoot(vfsId);
		} else {
			String[] tmp = new String[segments.size()];
			for (int i = 0; i < segments.size(); i++) {
				tmp[i] = segments.get(i);
			}
			path = new Path(vfsId, tmp, "");
		}
		return path;
	}

	/**
	 * Creates a new path based on the given parent path with the additional given directories
	 *
	 * @param parent
	 * @param children
	 */
	public static Path create(Path parent, String... children) {
		// Parent segments come first, then the children; the parent's fragment is not kept.
		String[] segments = new String[parent.mElements.length + children.length];
		System.arraycopy(parent.mElements, 0, segments, 0, parent.mElements.length);
		System.arraycopy(children, 0, segments, parent.mElements.length, children.length);
		return new Path(parent.mId, segments, "");
	}

	/**
	 * Creates a path representing the parent but with an associated fragment.
	 *
	 * @param parent
	 */
	public static Path createFragment(Path parent, String fragment) {
		// Shares the parent's segment array rather than copying it.
		return new Path(parent.mId, parent.mElements, fragment);
	}

	public static Result<Path, Err<?>> parse(CharSequence json) {
		return Result.err(new Err("not implemented"));
	}

	private Path(String id, String[] elements, String fragment) {
		// An empty id is rejected here, and a null id fails on the isEmpty call.
		if (id.isEmpty()) {
			throw new RuntimeException("empty vfsid is reserved");
		}
		if (elements == null) {
			elements = EMPTY;
		}
		if (fragment == null) {
			fragment = "";
		}
		mId = id;
		mElements = elements;
		mFragment = fragment;

		// Every segment must be non-null and non-empty, e.g. [a, ""] throws
		// IllegalArgumentException.
		for (String e : elements) {
			if (e == null || e.length() == 0) {
				throw new IllegalArgumentException("the elements are invalid " + Arrays.toString(elements));
			}
		}
	}

	public Path newId(String newId) {
		return new Path(newId, mElements, mFragment);
	}

	public Path relativeTo(String newId, Path parent) {
		// offset counts the leading segments shared with parent, e.g. [a,b,c] relative to [a,x]
		// gives offset 1 and the result [b,c] under newId.
		int min = Math.min(mElements.length, parent.mElements.length);
		int offset = 0;
		for (int i = 0; i < min; i++) {
			String currentElement = mElements[i];
			String other = parent.mElements[i];

			if (!currentElement.equals(other)) {
				break;
			}

			offset++;
		}
		Path path;
		// With no shared prefix, all segments and the fragment are kept and only the id changes.
		if (offset == 0) {
			path = newId(newId);
		} else {
			String[] elems = new String[mElements.length - offset];
			for (int i = offset; i < mElements.length; i++) {
				elems[i - offset] = mElements[i];
			}
			path = new Path(newId, elems, mFragment);
		}
		return path;
	}

	@Override
	public Iterator<Path> iterator() {
		return new Iterator<Path>() {
			int idx;

			@Override
			public boolean hasNext() {
				return idx < mElements.length;
			}

			@Override
			public Path next() {
				Path path;
				// Yields each prefix, shortest first, e.g. [a,b,c] gives [a], then [a,b], then
				// this path itself; only that last one keeps the fragment.
				if (idx == mElements.length - 1) {
					path = Path.this;
				} else {
					String[] subPath = new String[idx + 1];
					System.arraycopy(mElements, 0, subPath, 0, idx + 1);
					path = new Path(mId, subPath, "");
				}
				idx++;
				return path;
			}
		};
	}

	public String join(String separator) {

		StringBuilder sb = new StringBuilder();
		// The separator goes before each segment, so [a,b] with "/" gives "/a/b"; an empty path
		// gives "/" whatever the separator.
		for (String s : mElements) {
			sb.append(separator);
			sb.append(s);
		}
		if (sb.length() == 0) {
			sb.append("/");
		}
		return sb.toString();
	}

	public Optional<Path> getParent() {
		Optional<Path> parent;
		// A root has no parent; otherwise the last segment is dropped and the fragment is not
		// carried over.
		if (mElements.length == 0) {
			parent = Optional.none();
		} else {
			String[] subPath = new String[mElements.length - 1];
			System.arraycopy(mElements, 0, subPath, 0, mElements.length - 1);
			parent = Optional.some(new Path(mId, subPath, ""));
		}
		return parent;
	}

	public String getFragment() {
		return mFragment;
	}

	public String getName() {
		return mElements.length == 0 ? "" : mElements[mElements.length - 1];
	}

	public String toJson() {
		JSONObject json = new JSONObject();
		// Keys i, p and f hold the id, the segment array and the fragment.
		json.put("i", mId);
		json.put("p", new JSONArray(mElements));
		json.put("f", mFragment);
		return json.toString();
	}

	@Override
	public String toString() {
		return "path://" + mId + join("/");
	}

	@Override
	public int compareTo(Path o) {
		// Each step uses o as the receiver, so the order runs by id, then segment count, then
		// segments pairwise, then fragment, each reversed from natural order.
		int a = o.mId.compareTo(mId);
		if (a == 0) {
			a = Lang.compare(o.mElements.length, mElements.length);

			if (a == 0) {
				for (int i = 0; i < mElements.length; i++) {
					a = o.mElements[i].compareTo(mElements[i]);
					if (a != 0) {
						return a;
					}
				}

				a = o.mFragment.compareTo(mFragment);
				return a;
			}
		}

		return a;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) { return true; }
		if (object == null || getClass() != object.getClass()) { return false; }
		Path path = (Path) object;
		// Segments are compared by content, which matches the Arrays.hashCode used in hashCode.
		return mId.equals(path.mId) && Arrays.equals(mElements, path.mElements) && mFragment.equals(path.mFragment);
	}

	@Override
	public int hashCode() {
		int result = mId.hashCode();
		result = 31 * result + Arrays.hashCode(mElements);
		result = 31 * result + mFragment.hashCode();
		return result;
	}
}
