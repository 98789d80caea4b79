/*
 * Tests the virtual file system against a small file system held in memory. The cases cover VFSURI
 * parsing and equality, navigation through wrapped data objects, the errors raised for leaves,
 * destroyed objects and failing listings, and the fetch-and-hash behaviour of stream files.
 * PathFileSystem answers every navigation question from a sorted set of path strings. Its listing
 * field lets a case make listing return null or throw. Item and StreamFile are the smallest
 * concrete objects it can wrap. fetch records every URI it is asked to open, so cases can count
 * how often data was fetched.
 */
package de.brilaro.vfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.brilaro.core.lang.Function;
import de.brilaro.core.io.UtilHash;
import de.brilaro.lib.io.vfs.FileSystemException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VFSTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void uriNormalizesSegmentsAndReadsItsOwnString() {
		// The trailing slash is dropped, so the path is "/a/b" with the two segments "a" and "b".
		VFSURI uri = new VFSURI("vfs://fs1/a/b/");
		assertEquals("fs1", uri.getUID());
		assertEquals("/a/b", uri.getPath());
		assertEquals(Arrays.asList("a", "b"), uri.getPathSegments());
		assertEquals("b", uri.getPathSegment(1));
		// An index past the last segment gives null rather than an exception.
		assertNull(uri.getPathSegment(2));
		assertEquals(uri, VFSURI.create("fs1", "/a", "b"));
		assertEquals(uri, new VFSURI(uri.getURI()));
		// The empty segment in "a//b" collapses, so both URIs hash the same as "/a/b".
		assertEquals(uri.hashCode(), new VFSURI("vfs://fs1/a//b").hashCode());
		// The same path under another UID is a different URI.
		assertFalse(uri.equals(VFSURI.create("fs2", "a", "b")));

		// A URI with no path is the root: its path is "/" and it has no segments.
		VFSURI root = new VFSURI("vfs://fs1");
		assertEquals("/", root.getPath());
		assertEquals(0, root.getPathSegmentCount());
		assertEquals(root, VFSURI.create("fs1", "/"));
		// Only the vfs scheme is accepted; any other scheme is rejected.
		try {
			new VFSURI("file:///a");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void navigationGoesThroughTheUrisOfTheFileSystem() {
		// "/a/" ends in a slash, so a is a container; "/a/x.jpg" lies inside it.
		PathFileSystem fs = new PathFileSystem("/a/", "/a/x.jpg", "/b.jpg");
		VirtualDataObject root = fs.getRoot();
		assertEquals("/", root.getId());
		assertNull(root.getParent());
		// The root's children are the paths whose parent is the root: "/a/" and "/b.jpg".
		// "/a/x.jpg" has parent /a, so it is left out. The TreeSet yields them in sorted order.
		assertEquals(Arrays.asList("a", "b.jpg"), ids(root.getChildren()));

		VirtualDataObject a = root.getChild("a");
		assertTrue(a.isContainer());
		assertSame(fs, a.getContext());
		assertEquals(VFSURI.create("test", "a", "x.jpg"), a.getChildren().get(0).getURI());
		assertEquals("a", a.getChild("x.jpg").getParent().getId());
		assertTrue(a.hasChild("x.jpg"));
		assertFalse(a.hasChild("y.jpg"));
		// the child uri can't be wrapped: a missing child, no error
		assertNull(a.getChild("y.jpg"));
	}

	@Test
	public void leavesDestroyedObjectsAndFailingListingsThrow() {
		PathFileSystem fs = new PathFileSystem("/a/", "/b.jpg");
		VirtualDataObject leaf = fs.getRoot().getChild("b.jpg");
		try {
			leaf.getChildren();
			fail();
		} catch (FileSystemException expected) {
		}
		try {
			leaf.getChild("c");
			fail();
		} catch (FileSystemException expected) {
		}

		VirtualDataObject a = fs.getRoot().getChild("a");
		// The URI is still readable before destroy, so the failures below come from destroy and
		// nothing else.
		a.getURI();
		((AbsDataObject) a).destroy();
		try {
			a.getURI();
			fail();
		} catch (IllegalStateException expected) {
		}
		try {
			a.getChildren();
			fail();
		} catch (IllegalStateException expected) {
		}

		// When the tree returns null for a listing, the data object turns that into
		// FileSystemException.
		fs.listing = null;
		try {
			fs.getRoot().getChildren();
			fail();
		} catch (FileSystemException expected) {
		}
		// An exception thrown by the tree is wrapped, with the original kept as its cause.
		fs.listing = new IOException("offline");
		try {
			fs.getRoot().getChildren();
			fail();
		} catch (FileSystemException expected) {
			assertSame(fs.listing, expected.getCause());
		}
	}

	@Test
	public void streamFileIsFetchedOnceAndCheckedAgainstItsHash() throws Exception {
		byte[] data = "image data".getBytes("UTF-8");
		// The expected hash is given as the upper-cased digest, and the file is still accepted.
		String hash = UtilHash.getMD5(data).toUpperCase();
		File folder = tmp.newFolder();
		List<VFSURI> fetched = new ArrayList<VFSURI>();
		PathFileSystem fs = new PathFileSystem("/x.jpg");
		VFSURI uri = VFSURI.create(fs.getUID(), "x.jpg");
		StreamFile file = new StreamFile(fs, folder, uri, hash, fetch(fetched, data));

		File local = file.getFile();
		assertTrue(local.getName().endsWith(".jpg"));
		assertArrayEquals(data, Files.readAllBytes(local.toPath()));
		// A second getFile returns the same local file and does not fetch again, as the count of 1
		// shows.
		assertEquals(local, file.getFile());
		assertEquals(1, fetched.size());
		assertEquals(uri, fetched.get(0));
		// reading a stream always fetches
		file.readStream().close();
		assertEquals(2, fetched.size());

		// The hash of "other" never matches the data, so every getFile fails. Each failing call
		// fetches again: 2 earlier fetches plus 2 here give 4, so a failed file is not kept.
		StreamFile wrong = new StreamFile(fs, tmp.newFolder(), VFSURI.create(fs.getUID(), "y.jpg"),
				UtilHash.getMD5("other"), fetch(fetched, data));
		for (int i = 0; i < 2; i++) {
			try {
				wrong.getFile();
				fail();
			} catch (IllegalStateException expected) {
			}
		}
		assertEquals(4, fetched.size());
	}

	@Test
	public void changedStreamFileIsCheckedAgainstItsNewHash() throws Exception {
		byte[] data = "new image data".getBytes("UTF-8");
		String newHash = UtilHash.getMD5(data);
		File folder = tmp.newFolder();
		List<VFSURI> fetched = new ArrayList<VFSURI>();
		PathFileSystem fs = new PathFileSystem("/changed.jpg");
		StreamFile file = new StreamFile(fs, folder, VFSURI.create(fs.getUID(), "changed.jpg"),
				UtilHash.getMD5("old image data"), fetch(fetched, "old image data".getBytes("UTF-8")));
		file.getFile();
		// a partial file of the new content, left by a failed download
		Files.write(new File(folder, UtilHash.getMD5(newHash + "changed.jpg") + ".jpg").toPath(), new byte[] { 1 });

		// The read function is swapped before the change is announced, so the new fetch returns
		// the new content.
		file.setReadFunction(fetch(fetched, data));
		file.notifyDataChanged(newHash);

		// The stale one-byte file under the new name is not handed back; the content returned is
		// the fresh data.
		assertArrayEquals(data, Files.readAllBytes(file.getFile().toPath()));
	}

	/**
	 * Returns a reader that records each URI it is asked for and serves the same bytes every time.
	 */
	private static Function<VFSURI, InputStream> fetch(final List<VFSURI> fetched, final byte[] data) {
		return new Function<VFSURI, InputStream>() {
			@Override
			public InputStream apply(VFSURI input) {
				fetched.add(input);
				return new ByteArrayInputStream(data);
			}
		};
	}

	private static List<String> ids(List<VirtualDataObject> vdos) {
		List<String> ids = new ArrayList<String>();
		for (VirtualDataObject vdo : vdos) {
			ids.add(vdo.getId());
		}
		return ids;
	}

	/**
	 * A file system over a set of paths; paths ending in '/' are containers. listing, when set,
	 * is what listing children gives instead: null, or an exception to throw.
	 */
	static class PathFileSystem extends AbsDataFileSystem {
		/**
		 * Kept sorted, so listings come back in path order.
		 */
		final Set<String> paths = new TreeSet<String>();
		/**
		 * The empty string is neither null nor an exception, so by default listing works normally.
		 */
		Object listing = "";

		PathFileSystem(String... paths) {
			this.paths.addAll(Arrays.asList(paths));
		}

		@Override
		protected NavigationTree<VFSURI> createNavigationURI() {
			return new NavigationTree<VFSURI>() {
				@Override
				public VFSURI getRoot() {
					return VFSURI.create(getUID(), "/");
				}

				@Override
				public VFSURI getParent(VFSURI node) {
					int n = node.getPathSegmentCount();
					// Drops the last segment: /a/x.jpg gives /a, /a gives the root, and the root
					// gives null.
					return n == 0 ? null : VFSURI.create(getUID(), node.getPathSegments().subList(0, n - 1).toArray(new String[0]));
				}

				@Override
				public List<VFSURI> getChildren(VFSURI node) throws Exception {
					if (listing instanceof Exception) {
						throw (Exception) listing;
					}
					if (listing == null) {
						return null;
					}
					List<VFSURI> children = new ArrayList<VFSURI>();
					for (String path : paths) {
						VFSURI child = new VFSURI("vfs://" + getUID() + path);
						if (getParent(child).equals(node)) {
							children.add(child);
						}
					}
					return children;
				}

				@Override
				public boolean isContainer(VFSURI node) {
					// The root is always a container; any other node is one only if its path was
					// given with a trailing slash.
					return node.getPathSegmentCount() == 0 || paths.contains(node.getPath() + "/");
				}

				@Override
				public boolean hasChild(VFSURI node, String id) {
					return exists(VFSURI.create(getUID(), node.getPath(), id));
				}

				@Override
				public VFSURI getChild(VFSURI node, String id) {
					// Builds the URI without checking that it exists; wrap does that check.
					return VFSURI.create(getUID(), node.getPath(), id);
				}
			};
		}

		boolean exists(VFSURI uri) {
			// A path counts as existing when it was listed either as a file or as a container.
			return paths.contains(uri.getPath()) || paths.contains(uri.getPath() + "/");
		}

		@Override
		public VirtualDataObject wrap(VFSURI uri) {
			if (uri == null) {
				return null;
			}
			boolean root = uri.getPathSegmentCount() == 0;
			// The root exists even though no path names it.
			if (!root && !exists(uri)) {
				throw new EntityNotFoundException(uri.toString());
			}
			// The id is the last segment, or "/" for the root.
			return new Item(this, uri, root ? "/" : uri.getPathSegment(uri.getPathSegmentCount() - 1),
					root || paths.contains(uri.getPath() + "/"));
		}

		@Override
		public String getUID() {
			return "test";
		}

		@Override
		public void destroy() {
		}

		@Override
		public boolean isDestroyed() {
			return false;
		}
	}

	static class Item extends AbsDataObject {
		Item(AbsDataFileSystem vfs, VFSURI uri, String id, boolean container) {
			super(vfs, uri, id, container);
		}

		@Override
		public <E> boolean hasAbstraction(Class<E> clazz) {
			return false;
		}

		@Override
		public <E> E getAbstraction(Class<E> clazz) {
			throw new UnkownAbstractionException(this, clazz);
		}
	}

	static class StreamFile extends AbsDataObjectStreamFile {
		StreamFile(AbsDataFileSystem vfs, File folder, VFSURI uri, String hash, Function<VFSURI, InputStream> open) {
			// The id is the first path segment, so these files sit directly below the root. The
			// MIME type is fixed to image/jpeg and the hash type to MD5.
			super(vfs, folder, uri, uri.getPathSegment(0), "image/jpeg", hash, HashType.MD5, open, false);
		}

		@Override
		public <E> boolean hasAbstraction(Class<E> clazz) {
			// Offers itself as any type it is an instance of, and casts to that type.
			return clazz.isInstance(this);
		}

		@Override
		public <E> E getAbstraction(Class<E> clazz) {
			return clazz.cast(this);
		}
	}
}
