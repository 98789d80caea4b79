/*
 * Checks that a VirtualFileSystem implementation keeps the shared contract, failing through Assert
 * or a thrown RuntimeException at the first broken rule. testURI checks VFSURI parsing on its own.
 * testVFS walks the root and its direct child containers without writing, handing each one to
 * applyChildTest; in extended mode that method also runs testFeatures and testMultithread on every
 * child. testVFSWrite needs a writeable root: it builds a uniquely named folder, fills it from
 * generateTestData on a GCD worker, then checks deletion, moving, renaming, shared handles and
 * data monitor callbacks before deleting the folder. Objects that were deleted or moved go to
 * assertIllegalState, which expects their accessors to throw IllegalStateException.
 */
package de.brilaro.vfs;

import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.core.io.NullOutputStream;
import de.brilaro.core.io.UtilIO;
import de.brilaro.core.lang.Assert;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestContract
{

    /**
     * Shared by all static checks, including the worker tasks, to log each visited child and read
     * size.
     */
    private static Logger logger = LoggerFactory
            .getLogger(TestContract.class);


    /**
     * Performs a unit test on the static helper utility to compile {@link de.brilaro.vfs.VFSURI} instances.
     *
     * @throws Exception
     */
    public static void testURI() throws Exception
    {


        VFSURI url = new VFSURI("vfs://bla/a/b");
        VFSURI url2 = new VFSURI("vfs://bla/a/b/");
        VFSURI url3 = new VFSURI("vfs://bla");
        VFSURI url4 = new VFSURI("vfs://bla/");

        Assert.assertEquals("bla", url.getUID());
        Assert.assertEquals("bla", url3.getUID());
        Assert.assertEquals("a", url.getPathSegment(0));
        Assert.assertEquals("a", url2.getPathSegment(0));
        Assert.assertEquals("b", url.getPathSegment(1));
        Assert.assertEquals("b", url2.getPathSegment(1));
        Assert.assertEquals(null, url.getPathSegment(2));
        Assert.assertEquals(null, url2.getPathSegment(2));

        Assert.assertEquals(null, url4.getPathSegment(0));
        Assert.assertEquals(null, url4.getPathSegment(0));

        // getPathBeyondSegment(n) returns the path after segment n joined by slashes: for a/b/c/d,
        // n=0 gives b/c/d, and n=3, the last index, gives the empty string.
        VFSURI url5 = new VFSURI("vfs://bla/a/b/c/d");
        Assert.assertEquals("b/c/d", url5.getPathBeyondSegment(0));
        Assert.assertEquals("c/d", url5.getPathBeyondSegment(1));
        Assert.assertEquals("d", url5.getPathBeyondSegment(2));
        Assert.assertEquals("", url5.getPathBeyondSegment(3));


        // The segment list must be empty when no path follows the UID, with or without a trailing
        // slash.
        Assert.assertTrue(url4.getPathSegments().size() == 0);
        Assert.assertTrue(url3.getPathSegments().size() == 0);
        Assert.assertTrue(url2.getPathSegments().size() == 2);
        Assert.assertTrue(url.getPathSegments().size() == 2);
        Assert.assertTrue(url5.getPathSegments().size() == 4);


    }

    /**
     * Walks vfs without writing: checks the root, then runs applyChildTest on the root and on each
     * direct child that is a container, so objects two levels below root are visited but none
     * deeper. With extended set, every visited child also gets feature and concurrency checks,
     * which read each readable stream in full.
     */
    public static void testVFS(VirtualFileSystem vfs, boolean extended)
            throws Exception
    {
        // test root
        VirtualDataObject root = vfs.getRoot();
        Assert.assertNotNull(root);
        Assert.assertNotNull(root.getURI());
        // The root's URI must carry the file system's own UID, its id must be "/" and it must have
        // no parent.
        Assert.assertEquals(root.getURI().getUID(), vfs.getUID());
        Assert.assertEquals("/", root.getId());
        Assert.assertTrue("parent of root must be null",
                root.getParent() == null);


        // Wrapping the root URI built from the UID and "/" must give an object equal in URI and id
        // to getRoot(), and wrapping null must give null rather than throw.
        VFSURI uri = VFSURI.create(vfs.getUID(), "/");
        VirtualDataObject rootDirect = vfs.wrap(uri);
        Assert.assertNotNull(rootDirect);
        Assert.assertNotNull(rootDirect.getURI());
        Assert.assertEquals(rootDirect.getURI().getUID(), vfs.getUID());
        Assert.assertEquals(uri, rootDirect.getURI());
        Assert.assertEquals(rootDirect.getURI(), root.getURI());

        Assert.assertEquals(rootDirect.getId(), root.getId());

        Assert.assertEquals("/", rootDirect.getId());

        Assert.assertEquals(null, vfs.wrap(null));

        // test root children
        List<VirtualDataObject> vdos = root.getChildren();
        Assert.assertNotNull(vdos);
        // An empty root fails here, so the checked file system needs at least one entry.
        Assert.assertTrue(vdos.size() > 0);

        // Ids and URI strings of root children must each be unique; a repeated one fails at its
        // first repeat.
        Set<String> ids = new HashSet<String>();
        Set<String> uris = new HashSet<String>();


        applyChildTest(root, extended);

        for (VirtualDataObject vdo : root.getChildren())
        {
            Assert.assertFalse("is not unique", ids.contains(vdo.getId()));
            ids.add(vdo.getId());

            Assert.assertFalse("uri not unique",
                    uris.contains(vdo.getURI().toString()));
            uris.add(vdo.getURI().toString());

            if (vdo.isContainer())
            {
                applyChildTest(vdo, extended);
            }
        }


    }

    /**
     * For each child of vdo, checks that ids and URIs are unique among siblings, that getChild and
     * hasChild find it by id and that its parent has vdo's id. A random UUID serves as an id that
     * must not exist: hasChild must answer false and wrapping a URI built from it must throw
     * FileSystemException. In extended mode the child then goes through testFeatures and
     * testMultithread.
     */
    private static void applyChildTest(VirtualDataObject vdo, boolean extended)
            throws Exception
    {
        List<VirtualDataObject> sub = vdo.getChildren();
        Set<String> subIds = new HashSet<String>();
        Set<String> subUris = new HashSet<String>();

        String nonExistingID = UUID.randomUUID().toString();
        // One 8 MiB buffer is allocated per call and reused as the copy buffer for every child's
        // stream read in testFeatures.
        byte[] dataBuffer = new byte[8 * 1024 * 1024];
        for (VirtualDataObject vdo2 : sub)
        {
            Assert.assertFalse("is not unique", subIds.contains(vdo2.getId()));
            subIds.add(vdo2.getId());

            Assert.assertFalse("uri not unique",
                    subUris.contains(vdo2.getURI().toString()));
            subUris.add(vdo2.getURI().toString());

            Assert.assertNotNull("child id must not be null " + vdo2.getURI(),
                    vdo2.getId());
            logger.info("child of " + vdo.getId() + " is " + vdo2.getId() +
                    " (" + vdo2.getURI() + ")");

            VirtualDataObject check = vdo.getChild(vdo2.getId());
            Assert.assertNotNull(check);
            Assert.assertEquals(vdo2.getId(), check.getId());
            Assert.assertEquals(vdo.getId(), vdo2.getParent().getId());

            Assert.assertTrue(vdo.hasChild(vdo2.getId()));
            Assert.assertFalse("random id must not exists",
                    vdo.hasChild(nonExistingID));
            // getChild on the unknown id is expected to return null; the catch below checks that.
            VirtualDataObject failCheck = vdo.getChild(nonExistingID);

            try
            {
                failCheck = vdo.getContext().wrap(
                        VFSURI.create(vdo.getContext().getUID(),
                                nonExistingID));
                // Reached only when wrap returned without throwing, which fails the check.
                throw new RuntimeException("expected to fail " +
                        "with fs exception when wrapping a random id," +
                        " but got " + failCheck);
            }
            catch (FileSystemException ex)
            {
                // wrap threw before failCheck could be reassigned, so it still holds the getChild
                // result, which must be null for an unknown id.
                Assert.assertTrue(failCheck == null);
            }

            if (extended)
            {
                testFeatures(vdo2, dataBuffer);
                testMultithread(vdo2);
            }


        }
    }


    /**
     * Runs two rounds of 20 parallel tasks over root's children: the first only lists them, the
     * second also reads each readable child to the end and compares the byte count with
     * OperationMeta's blob size. Each round waits on all its futures before the next starts, so
     * listing and reading tasks never overlap.
     */
    private static void testMultithread(final VirtualDataObject root)
            throws Exception
    {
        // test multithreaded access
        logger.info("testing concurrency 20");
        int NUM_THREADS = 20;
        List<Future<Void>> futures = new ArrayList<Future<Void>>();
        for (int i = 0; i < NUM_THREADS; i++)
        {
            futures.add(GCD.submit("test" + i, new Callable<Void>()
            {


                @Override
                public Void call() throws Exception
                {
                    for (VirtualDataObject chh : root.getChildren())
                    {
                        Assert.assertNotNull(chh);
                    }

                    return null;
                }
            }));
        }

        for (Future<Void> f : futures)
        {
            // get blocks until the task ends and rethrows a task's failure wrapped in
            // ExecutionException, so a failed assertion in any worker fails this method.
            f.get();
        }

        // Cleared so the second wait loop sees only the read tasks.
        futures.clear();

        // test multithreaded OperationStreamRead access
        for (int i = 0; i < NUM_THREADS; i++)
        {
            futures.add(GCD.submit("test" + i, new Callable<Void>()
            {


                @Override
                public Void call() throws Exception
                {
                    for (VirtualDataObject chh : root.getChildren())
                    {
                        if (chh.hasAbstraction(OperationStreamRead.class))
                        {
                            InputStream is =
                                    chh.getAbstraction(OperationStreamRead.class)
                                            .readStream();
                            Assert.assertNotNull(is);
                            // Serves only to count the transferred bytes, read back through
                            // getSize.
                            NullOutputStream nos = new NullOutputStream();
                            UtilIO.transfer(is, nos);
                            if (chh.hasAbstraction(OperationMeta.class))
                            {
                                // Only children that expose metadata get the size check; the
                                // others are just read through; both sizes are compared as int.
                                long metaSize = chh.getAbstraction(
                                        OperationMeta.class).getBlobSize();
                                Assert.assertEquals("meta data size does not fit", (int) nos.getSize(), (int)
                                        metaSize);
                            }


                            // Each task closes the stream it opened once its checks pass.
                            is.close();
                        }

                    }

                    return null;
                }
            }));
        }

        for (Future<Void> f : futures)
        {
            f.get();
        }


    }

    /**
     * Checks each abstraction the object claims: a local file must exist, image size must be given
     * both plain and rotated, and a readable stream must match the metadata blob size. If the
     * object offers both create and delete, a non-container child with a random UUID id is
     * created, found again through getChild and hasChild, then deleted.
     */
    private static void testFeatures(VirtualDataObject vdo2, byte[] dataBuffer)
            throws Exception
    {
        if (vdo2.hasAbstraction(OperationLocalFile.class))
        {
            Assert.assertTrue(vdo2.getAbstraction(OperationLocalFile.class)
                    .getFile().exists());
        }

        if (vdo2.hasAbstraction(OperationImageSize.class))
        {
            Assert.assertNotNull(vdo2.getAbstraction(OperationImageSize.class)
                    .getImageSize());
            Assert.assertNotNull(vdo2.getAbstraction(OperationImageSize.class)
                    .getImageSizeRotated());
        }

        if (vdo2.hasAbstraction(OperationStreamRead.class))
        {
            // ntuser files are skipped
            if (vdo2.getId().toLowerCase().startsWith("ntuser"))
            {
                // Returning here also skips the create and delete checks below for these objects.
                return;
            }
            InputStream is = vdo2.getAbstraction(OperationStreamRead.class)
                                 .readStream();
            Assert.assertNotNull(is);
            NullOutputStream nos = new NullOutputStream();
            // Copies through the caller's 8 MiB buffer instead of a fresh one per read.
            UtilIO.transfer(is, nos, dataBuffer);
            if (vdo2.hasAbstraction(OperationMeta.class))
            {
                long metaSize = vdo2.getAbstraction(
                        OperationMeta.class).getBlobSize();
                Assert.assertEquals("meta data size does not fit", (int) nos.getSize(), (int) metaSize);
            }
            logger.info("read check " + nos.getSize());
            is.close();

        }

        if (vdo2.hasAbstraction(OperationStreamWrite.class))
        {
        }

        if (vdo2.hasAbstraction(OperationCreate.class)
                &&
                vdo2.hasAbstraction(OperationDelete.class))
        {
            String uuid = UUID.randomUUID().toString();
            VirtualDataObject newChild =
                    vdo2.getAbstraction(OperationCreate.class)
                            .createChild(uuid, false);
            Assert.assertNotNull(newChild);
            VirtualDataObject check = vdo2.getChild(uuid);
            Assert.assertNotNull(check);
            Assert.assertEquals(uuid, check.getId());
            Assert.assertEquals(newChild.getId(), check.getId());
            Assert.assertTrue(vdo2.hasChild(uuid));

            // Deleting through the handle from getChild rather than newChild requires any handle
            // on the entry to be able to delete it; hasChild must then report false.
            check.getAbstraction(OperationDelete.class).delete();
            Assert.assertFalse(vdo2.hasChild(uuid));
        }
    }

    /**
     * dumps the specified vfs to a string
     *
     * @param vfs
     */
    public static String dumpVFS(VirtualFileSystem vfs)
    {
        StringBuilder sb = new StringBuilder();
        dumpVFS(sb, vfs.getRoot(), 0);
        // The dump is printed to standard out as well as returned.
        System.out.println(sb);

        return sb.toString();

    }

    /**
     * Appends one line per child, "+" then its id, indented by level spaces; a container then gets
     * either an "[empty]" line or a "|" line followed by its own children, both indented two more.
     * Example for root holding container a with file b, and empty container c: "+a\n  |\n
     * +b\n+c\n  [empty]\n".
     */
    private static void dumpVFS(StringBuilder sb, VirtualDataObject vdo,
                                int level)
    {
        List<VirtualDataObject> childs = vdo.getChildren();

        for (VirtualDataObject child : childs)
        {
            for (int i = 0; i < level; i++)
            {
                sb.append(' ');
            }

            sb.append('+');
            sb.append(child.getId());
            sb.append("\n");
            if (child.isContainer())
            {
                if (child.getChildren().size() == 0)
                {
                    for (int i = 0; i < level + 2; i++)
                    {
                        sb.append(' ');
                    }
                    sb.append("[empty]\n");
                    // Skips the recursion, which would have nothing to list.
                    continue;
                }


                for (int i = 0; i < level + 2; i++)
                {
                    sb.append(' ');
                }
                sb.append("|\n");

                dumpVFS(sb, child, level + 2);
            }
        }
    }

    /**
     * Performs a read/write test. Will only work on a writeable folder. Will work on a lot
     * of different test data
     *
     * @param vfs
     *
     * @throws Exception
     */
    public static void testVFSWrite(VirtualFileSystem vfs) throws Exception
    {
        // A random UUID in the name keeps the folder apart from existing entries and earlier runs;
        // the next assert fails if the name is already taken.
        String testFolderName =
                "vfswrite_unit_test_" + UUID.randomUUID().toString();

        Assert.assertTrue(vfs.getRoot()
                .hasAbstraction(OperationCreate.class));
        Assert.assertTrue("the child must not exist for testing " + testFolderName,
                vfs.getRoot().getChild(testFolderName) == null);

        // createChild with true makes a container; the checks below require it to be a creatable,
        // deletable container without stream access, reachable again through getChild with the
        // same id and URI.
        final VirtualDataObject root = vfs.getRoot()
                .getAbstraction(OperationCreate.class)
                .createChild(testFolderName, true);
        logger.info("testing " + root.getId());
        Assert.assertEquals(vfs.getRoot().getChild(testFolderName).getId(),
                testFolderName);
        Assert.assertEquals(root.getId(), testFolderName);
        Assert.assertEquals(vfs.getRoot().getChild(testFolderName).getURI(),
                root.getURI());
        Assert.assertTrue(root.hasAbstraction(OperationCreate.class));
        Assert.assertTrue(root.isContainer());
        Assert.assertFalse(root.hasAbstraction(OperationStreamRead.class));
        Assert.assertFalse(root.hasAbstraction(OperationStreamWrite.class));
        Assert.assertTrue(root.hasAbstraction(OperationDelete.class));

        Assert.assertEquals("/", vfs.getRoot().getId());
        Assert.assertTrue("root of parent must be null",
                vfs.getRoot().getParent() == null);


        List<Future<Void>> futures = new ArrayList<Future<Void>>();

        // generate test data
        final Map<String, byte[]> testset = generateTestData();
        // Only one task is submitted, so each test entry is created and written once, by a single
        // thread.
        int NUM_THREADS = 1;


        // test multithreaded OperationStreamWrite access
        for (int i = 0; i < NUM_THREADS; i++)
        {
            futures.add(GCD.submit("test" + i, new Callable<Void>()
            {


                @Override
                public Void call() throws Exception
                {
                    for (VirtualDataObject chh : root.getChildren())
                    {
                        Assert.assertNotNull(chh);
                    }

                    VirtualDataObject vdo1;

                    for (Map.Entry<String, byte[]> e : testset.entrySet())
                    {
                        logger.info("vfswrite checking " +
                                e.getKey() + "->" + e.getValue().length);

                        // An existing entry with that name is reused; otherwise it is created as a
                        // non-container, which must expose read, write, local file and delete but
                        // not create.
                        if (root.hasChild(e.getKey()))
                        {
                            vdo1 = root.getChild(e.getKey());

                        }
                        else
                        {

                            vdo1 = root.getAbstraction(
                                    OperationCreate.class).createChild(
                                    e.getKey(), false);
                        }

                        Assert.assertFalse(vdo1.hasAbstraction(OperationCreate.class));
                        Assert.assertFalse(vdo1.isContainer());
                        Assert.assertTrue(vdo1.hasAbstraction(OperationStreamRead.class));
                        Assert.assertTrue(vdo1.hasAbstraction(OperationStreamWrite.class));
                        Assert.assertTrue(vdo1.hasAbstraction(OperationLocalFile.class));
                        Assert.assertTrue(vdo1.hasAbstraction(OperationDelete.class));

                        // local file size and stream size must match
                        InputStream is = vdo1.getAbstraction(OperationStreamRead.class).readStream();
                        NullOutputStream nos = new NullOutputStream();
                        UtilIO.transfer(is, nos);
                        is.close();

                        Assert.assertEquals("local and stream data must be the same",
                                vdo1.getAbstraction(OperationLocalFile.class).getFile().length(),
                                nos.getSize());

                        // After close, a stream read must return exactly the written bytes and the
                        // local file length must match them, e.g. 990 bytes for entry "99".
                        OutputStream os = vdo1.getAbstraction(
                                OperationStreamWrite.class).writeStream();
                        os.write(e.getValue());
                        os.close();

                        // check must be equal to filesize written before
                        is = vdo1.getAbstraction(OperationStreamRead.class).readStream();
                        byte[] read = UtilIO.read(is);
                        Assert.assertArraysEquals("data must be same", e.getValue(), read);
                        is.close();

                        Assert.assertEquals("local and stream data must be the same",
                                vdo1.getAbstraction(OperationLocalFile.class).getFile().length(), read.length);

                        Assert.assertEquals("written data must be equal to testset size", read.length,
                                e.getValue().length);


                    }


                    return null;
                }
            }));
        }


        // wait for all threads
        for (Future<Void> f : futures)
        {
            f.get();
        }

        // generateTestData gives 101 entries, so the folder must hold 101 children here and 100
        // after the deletion below.
        Assert.assertEquals("expected children ", testset.size(),
                root.getChildren().size());

        // delete the first one
        VirtualDataObject toDelete = root.getChildren().get(0);
        String toDeleteId = toDelete.getId();
        // After delete, a fresh getChild must give null, and assertIllegalState checks that the
        // old handle is dead.
        toDelete.getAbstraction(OperationDelete.class).delete();
        Assert.assertTrue("child must not exist anymore " + toDeleteId,
                root.getChild(toDeleteId) == null);
        Assert.assertEquals("must be one child less",
                testset.size() - 1,
                root.getChildren().size());


        assertIllegalState(toDelete);

        // now test the higher abstractions

        VirtualDataObject subFolder =
                UtilVFS.ensureChildContainer(root,
                        "2348hdhsjd83h47_subfolder");
        // UtilVFS.moveChildren must move every other entry into the subfolder, leaving it as
        // root's only child.
        UtilVFS.moveChildren(root, subFolder);
        Assert.assertEquals("only the subfolder must exist",
                1,
                root.getChildren().size());

        // Renaming through OperationMove returns a new object for the new id; the old subFolder
        // handle must then be dead.
        VirtualDataObject subFolder2 =
                subFolder.getAbstraction(OperationMove.class)
                        .setId("ndsjkdssd823zdshj823hjsd0");

        assertIllegalState(subFolder);

        // the moved folder must be reachable by its new id
        root.getChild(subFolder2.getId()).getURI().equals(subFolder2.getURI());

        // ensure that we dont create duplicates
        VirtualDataObject tf1 =
                UtilVFS.ensureChild(root, "megasuperduper_83hddzajy73_test.bin");
        // ensureChild with a name that already exists must return that entry, so tf1 and tf2 are
        // two handles on one entry; writes through tf1 must then show up in tf2's data and
        // metadata.
        VirtualDataObject tf2 =
                UtilVFS.ensureChild(root, "megasuperduper_83hddzajy73_test.bin");

        // Each future is completed by one callback, letting the test wait with a time limit for a
        // change event on each handle.
        final SettableFuture<Boolean> futureDmVdo1 = SettableFuture.create();
        final SettableFuture<Boolean> futureDmVdo2 = SettableFuture.create();

        OperationDataMonitor.DataMonitorCallback callback1 = new OperationDataMonitor.DataMonitorCallback()
        {

            @Override
            public void onDataChanged(VirtualDataObject vdo)
            {
                futureDmVdo1.set(true);
                logger.info("got datachanged 1 " + vdo);
            }
        };
        OperationDataMonitor.DataMonitorCallback callback2 = new OperationDataMonitor.DataMonitorCallback()
        {

            @Override
            public void onDataChanged(VirtualDataObject vdo)
            {
                futureDmVdo2.set(true);
                logger.info("got datachanged 2 " + vdo);
            }
        };


        // Callbacks are registered only if tf1 offers data monitoring; tf2's monitor is then
        // fetched without its own check, since both handles name the same entry.
        if (tf1.hasAbstraction(OperationDataMonitor.class))
        {
            logger.info("testing datamonitor on " + tf1.getURI());
            tf1.getAbstraction(OperationDataMonitor.class)
                    .registerDataMonitorCallback(callback1);

            tf2.getAbstraction(OperationDataMonitor.class)
                    .registerDataMonitorCallback(callback2);
        }


        // read timestamp
        long lastm = tf1.getAbstraction(OperationMeta.class).getLastModified();
        // Size and last-modified time are read before the 1025 byte write so both can be compared
        // after it.
        long fsize = tf1.getAbstraction(OperationMeta.class).getBlobSize();


        // we wait 3 seconds so that the last modified timestamp must differ after a write
        Thread.sleep(3000);
        // writeTestShit returns the random bytes it wrote, which assertBlobData compares with a
        // full read of the entry.
        byte[] toWrite = writeTestShit(tf1, 1025);

        assertBlobData(toWrite, tf1);


        // lastm must have changed and fsize too
        Assert.assertTrue("lastmod must differ", lastm != tf1.getAbstraction(
                OperationMeta.class).getLastModified());

        // This check holds only if the entry's size before the write was not 1025 bytes.
        Assert.assertTrue("size must differ", fsize != tf1.getAbstraction(
                OperationMeta.class).getBlobSize());

        // now check tf2
        // must be equal to written data
        assertBlobData(toWrite, tf2);
        // Both handles must report the same metadata once the write through tf1 has finished.
        Assert.assertEquals("lastmod must be the same", tf1.getAbstraction(
                OperationMeta.class).getLastModified(), tf2.getAbstraction(
                OperationMeta.class).getLastModified());

        Assert.assertEquals("size must be the same", tf1.getAbstraction(
                OperationMeta.class).getBlobSize(), tf2.getAbstraction(
                OperationMeta.class).getBlobSize());

        //now we modified data, this should have fire the callbacks
        if (tf1.hasAbstraction(OperationDataMonitor.class))
        {


            logger.info("waiting for data changed event on " + tf1.getURI() + " and " + tf2.getURI());
            // Each wait is limited to 15 seconds, so a missing event fails the test instead of
            // blocking it.
            Boolean dm1 = futureDmVdo1.get(15L, TimeUnit.SECONDS);
            Boolean dm2 = futureDmVdo2.get(15L, TimeUnit.SECONDS);
            Assert.assertTrue(dm1);
            Assert.assertTrue(dm2);

            // Unregistered here, so only the callback registered next is attached to tf1 when it
            // is deleted.
            tf1.getAbstraction(
                    OperationDataMonitor.class).unregisterDataMonitorCallback(callback1);
            tf2.getAbstraction(
                    OperationDataMonitor.class).unregisterDataMonitorCallback(callback2);
            logger.info("success");
        }


        // test unknown abstraction
        try
        {
            // UnkownAbstraction has no implementation here, so the request must throw
            // UnkownAbstractionException; a normal return reaches the RuntimeException.
            root.getAbstraction(UnkownAbstraction.class);
            throw new RuntimeException(
                    "must fail with unkown abstractionexception");
        }
        catch (UnkownAbstractionException ex)
        {

        }

        final SettableFuture<Boolean> futureDelete = SettableFuture.create();

        if (tf1.hasAbstraction(OperationDataMonitor.class))
        {
            // On deletion the callback must receive null rather than an object; the test waits up
            // to 15 seconds for it.
            tf1.getAbstraction(OperationDataMonitor.class)
                    .registerDataMonitorCallback(new OperationDataMonitor.DataMonitorCallback()
                    {

                        @Override
                        public void onDataChanged(VirtualDataObject vdo)
                        {
                            Assert.assertTrue(vdo == null);
                            futureDelete.set(true);
                        }
                    });
            tf1.getAbstraction(OperationDelete.class).delete();

            Assert.assertTrue(futureDelete.get(15L, TimeUnit.SECONDS));

            tf1.destroy();
        }


        // wipe the whole folder recursively and finally
        root.getAbstraction(OperationDelete.class).delete();
        Assert.assertTrue("testfolder must be removed now",
                vfs.getRoot().getChild(testFolderName) == null);

        logger.info("vfswrite test success");


    }

    /**
     * Reads the whole entry into memory through UtilVFS.transfer and compares it byte for byte
     * with toWrite.
     */
    private static void assertBlobData(byte[] toWrite, VirtualDataObject tf2)
            throws UnkownAbstractionException, IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        UtilVFS.transfer(tf2, baos);
        Assert.assertArraysEquals("given data must be same like vdo data",
                toWrite, baos.toByteArray());
    }

    /**
     * Fills size bytes from an unseeded Random, so the content differs each run, writes them into
     * tf1 through UtilVFS.transfer and returns them for later comparison.
     */
    private static byte[] writeTestShit(VirtualDataObject tf1, int size)
            throws UnkownAbstractionException,
            IOException
    {
        byte[] data = new byte[size];
        Random x = new Random();
        x.nextBytes(data);

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        UtilVFS.transfer(bais, tf1);
        return data;
    }

    /**
     * Each of getParent, getId, getAbstraction, getChildren, getChild and getURI on a deleted or
     * moved object must throw IllegalStateException; a normal return reaches the RuntimeException,
     * and any other exception type passes out of this method.
     */
    private static void assertIllegalState(VirtualDataObject dead)
    {
        // now that the object is dead, everything should throw a illegalstateexception
        try
        {
            dead.getParent();
            throw new RuntimeException("must throw");
        }
        catch (IllegalStateException ex)
        {

        }
        try
        {
            dead.getId();
            throw new RuntimeException("must throw");
        }
        catch (IllegalStateException ex)
        {

        }
        try
        {
            dead.getAbstraction(OperationLocalFile.class);
            throw new RuntimeException("must throw");
        }
        catch (IllegalStateException ex)
        {

        }
        try
        {
            dead.getChildren();
            throw new RuntimeException("must throw");
        }
        catch (IllegalStateException ex)
        {

        }
        try
        {
            dead.getChild("yadda");
            throw new RuntimeException("must throw");
        }
        catch (IllegalStateException ex)
        {

        }
        try
        {
            dead.getURI();
            throw new RuntimeException("must throw");
        }
        catch (IllegalStateException ex)
        {

        }
    }

    /**
     * Builds 100 entries named "0" to "99" with i*10 random bytes each, so sizes run from 0 to 990
     * and include an empty one, plus "fatguy" at 30 MiB (31457280 bytes). The fixed seed gives the
     * same bytes on every run, while the HashMap sets no iteration order.
     */
    private static Map<String, byte[]> generateTestData()
    {
        Map<String, byte[]> ret = new HashMap<String, byte[]>();
        Random rand = new Random(23545);
        for (int i = 0; i < 100; i++)
        {
            byte[] testdata =
                    new byte[i * 10];
            rand.nextBytes(testdata);
            ret.put(i + "", testdata);
        }

        byte[] testdata =
                new byte[30 * 1024 * 1024];
        rand.nextBytes(testdata);
        ret.put("fatguy", testdata);

        return ret;
    }


    /**
     * Picks the last container among root's children, since the loop keeps overwriting subAc, and
     * rejects a file system where that container is missing or empty. The virtual file system
     * built on it must present the container as a root with id "/".
     */
    public static void testVFSVirtSubRoot(VirtualFileSystem vfs)
    {
        VirtualDataObject subAc = null;
        for (VirtualDataObject vdo : vfs.getRoot().getChildren())
        {
            if (vdo.isContainer())
            {
                subAc = vdo;
            }
        }

        if (subAc == null || subAc.getChildren().size() == 0)
        {
            throw new IllegalArgumentException(
                    "provide a vfs for test with a filled subcontainer " +
                            "under its root");
        }

        VirtualFileSystem vvfs = VirtualFileSystemVirtualizer.createVirtual(
                "virtualizedvfs", subAc);

        Assert.assertEquals(vvfs.getRoot().getId(), "/");
    }

    /**
     * Runs testURI, then testVFSWrite on two local file systems wrapped by
     * VirtualFileSystemVirtualizer: one rooted at the user's home folder and one at its Downloads
     * child. Each run creates a test folder there and deletes it at the end.
     */
    public static void main(String[] argv) throws Exception
    {

        TestContract.testURI();

        File tmpDir =
                new File(System.getProperty("user.home"));


        TestContract
                .testVFSWrite(
                        VirtualFileSystemVirtualizer.createVirtual(
                                "virt_test",
                                new TestLFS(tmpDir).getRoot()));

        // this should play also on a subfolder
        TestContract
                .testVFSWrite(
                        VirtualFileSystemVirtualizer.createVirtual(
                                "virt_test2",
                                new TestLFS(tmpDir)
                                        .getRoot()
                                        .getChild("Downloads")));

        System.out.println("ugly main test success");
    }

    /**
     * Has no implementation here; it is requested only to trigger UnkownAbstractionException.
     */
    private interface UnkownAbstraction
    {
    }

    /**
     * Local file system used by main; it reports the fixed UID "bla1234" and no abstractions at
     * file-system level, so every getAbstraction call on it throws.
     */
    private static class TestLFS extends AbsLocalFileSystem
    {

        public TestLFS()
        {
            super();
        }

        public TestLFS(File rootFile)
        {
            super(rootFile);
        }

        @Override
        public <E> E getAbstraction(Class<E> abstraction)
                throws UnkownAbstractionException, FileSystemException
        {
            throw new UnkownAbstractionException(this, abstraction);
        }

        @Override
        public String getUID()
        {
            return "bla1234";
        }

        @Override
        public <E> boolean hasAbstraction(Class<E> abstraction)
        {
            return false;
        }
    }
}
