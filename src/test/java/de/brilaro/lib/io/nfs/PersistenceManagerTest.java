/*
 * Exercises connections from PersistenceManager, configured by a Properties object with a type
 * and, for the file system type, a db folder. Each case creates a partition before opening a
 * located view on it. The cases cover storing and deleting through a serializable view, and
 * reopening a folder. They also cover a ring-buffer quota for bitmaps, refused settings, both
 * memory-mapped IOManager variants, and the asynchronous wrapper. The wrapper cases run over
 * dynamic proxies that record or fail calls, so only the wrapper's ordering and error passing are
 * under test.
 */
package de.brilaro.lib.io.nfs;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import android.graphics.Bitmap;
import android.graphics.Color;

import de.brilaro.lib.io.ifs.IOManager;
import de.brilaro.lib.io.ifs.MMAPBuffer;
import de.brilaro.lib.io.ifs.MMAPBufferCRW;
import de.brilaro.lib.io.nfs.impl.AsyncPersistenceConnectionWrapper;
import de.brilaro.lib.io.nfs.impl.QuotaFactory;
import de.brilaro.lib.view.AsyncTaskCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The connections as the app opens them: a "ram" one for transient state and an "fs" one in a
 * folder for what must survive a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class PersistenceManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The db entry is left out when db is null, as for the ram type, which needs no folder.
     */
    private static Properties config(String type, File db) {
        Properties config = new Properties();
        config.setProperty("type", type);
        if (db != null) {
            config.setProperty("db", db.getAbsolutePath());
        }
        return config;
    }

    @Test
    public void ramConnectionStoresReadsAndDeletes() throws IOException {
        // A located view can only be made for a partition that exists; for a missing one it throws
        // IOException, as the last refusal case shows.
        PersistenceConnection con = PersistenceManager.getConnection(RuntimeEnvironment.getApplication(), config("ram", null));
        con.partitionCreate("uis", null);
        SynchronousLocatedPersistenceView<Object> view = PersistenceManager.getSerializableLocatedConnection(con, "uis");
        Key key = new KString("lastState");

        assertNull(view.read(key, null));
        view.write(key, "UIS_AlbumsPhotos");
        assertEquals("UIS_AlbumsPhotos", view.read(key, null));

        view.delete(key);
        assertFalse(view.exists(key));
    }

    @Test
    public void fsConnectionKeepsValuesAfterReopening() throws IOException {
        File db = new File(tmp.getRoot(), "db");
        // assertEquals compares lists by their elements, so the list read back after reopening
        // matches even though it is a different object.
        ArrayList<Integer> value = new ArrayList<Integer>(Arrays.asList(2048, 1536));

        PersistenceConnection con = PersistenceManager.getConnection(RuntimeEnvironment.getApplication(), config("fs", db));
        con.partitionCreate("statecontrol", null);
        PersistenceManager.getSerializableLocatedConnection(con, "statecontrol").write(new KString("size"), value);
        // Closing before opening the same folder again makes the second connection depend on what
        // was persisted, not on state held in memory.
        con.close();

        con = PersistenceManager.getConnection(RuntimeEnvironment.getApplication(), config("fs", db));
        assertTrue(con.partitionExists("statecontrol"));
        SynchronousLocatedPersistenceView<Object> view = PersistenceManager.getSerializableLocatedConnection(con, "statecontrol");
        assertEquals(value, view.read(new KString("size"), null));
        // listEntries gives an iterator; hasNext shows the reopened partition lists at least the
        // one entry written.
        assertTrue(con.listEntries("statecontrol").hasNext());
        con.close();
    }

    private static Bitmap bitmap(int color) {
        // Each bitmap is filled with one color, so any single pixel read back tells which key's
        // bitmap came out.
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** The editor's thumbnail cache: a partition that purges its least read entry when full. */
    @Test
    public void ringBufferPartitionPurgesTheLeastReadBitmap() throws IOException {
        PersistenceConnection con = PersistenceManager.getConnection(RuntimeEnvironment.getApplication(),
                config("fs", new File(tmp.getRoot(), "db")));
        PartitionOptions options = new PartitionOptions();
        // A 1000-byte quota holds two 412-byte bitmaps (824 bytes) but not a third (1236 bytes),
        // so the third write must purge one entry.
        options.quota = QuotaFactory.getInstance().createRingBuffer(1000, QuotaFactory.RingBufferRule.PURGE_LEAST_USED);
        con.partitionCreate("thumbs", options);
        SynchronousLocatedPersistenceView<Bitmap> view = PersistenceManager.getBitmapLocatedConnection(con, "thumbs");

        // each 10x10 bitmap takes 412 bytes, so the third one does not fit
        view.write(new KString("1"), bitmap(Color.RED));
        view.write(new KString("2"), bitmap(Color.GREEN));
        // Reading key 1 here leaves key 2 as the least read entry, so the write of key 3 purges 2
        // rather than the older 1.
        assertEquals(Color.RED, view.read(new KString("1"), null).getPixel(3, 3));
        view.write(new KString("3"), bitmap(Color.BLUE));

        assertTrue(view.exists(new KString("1")));
        assertFalse(view.exists(new KString("2")));
        assertEquals(Color.BLUE, view.read(new KString("3"), null).getPixel(3, 3));
        con.close();
    }

    @Test
    public void unknownTypeAndMissingPartitionAreRefused() throws IOException {
        try {
            // An unknown type is refused with IllegalArgumentException when the connection is
            // requested.
            PersistenceManager.getConnection(RuntimeEnvironment.getApplication(), config("sql", null));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        PersistenceConnection con = PersistenceManager.getConnection(RuntimeEnvironment.getApplication(), config("ram", null));
        try {
            // No partition named missing was created on this ram connection, so the view cannot be
            // made.
            PersistenceManager.getSerializableLocatedConnection(con, "missing");
            fail();
        } catch (IOException expected) {
        }
    }

    /** A volume's memory-mapped file loads a record as a buffer that starts with the record. */
    @Test
    public void mappedVolumeFileLoadsARecordFromIndexZero() throws IOException {
        File f = tmp.newFile("volume.ifs");
        // Each of the eight bytes equals its offset in the file, so a loaded byte shows where in
        // the file it came from.
        Files.write(f.toPath(), new byte[] {0, 1, 2, 3, 4, 5, 6, 7});
        for (IOManager io : new IOManager[] {new MMAPBuffer(), new MMAPBufferCRW()}) {
            RandomAccessFile rf = new RandomAccessFile(f, "rw");
            io.init(rf, rf.getChannel());
            // Absolute get(0) and get(1) returning 4 and 5 show the loaded buffer starts at offset
            // 4, the record's start, and not at the file's start.
            ByteBuffer bb = io.load(4, 2);
            assertEquals(4, bb.get(0));
            assertEquals(5, bb.get(1));
            io.close();
        }
    }

    /** With several threads, the asynchronous wrapper still runs a slow write before the later delete of its key. */
    @Test
    public void asyncWrapperRunsTheCallsInTheOrderMade() throws Exception {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        // The proxy records each method name and delays write by 200 ms. If the wrapper let calls
        // overtake each other on its threads, delete would be recorded before write.
        PersistenceConnection recorder = (PersistenceConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PersistenceConnection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("write")) {
                        Thread.sleep(200);
                    }
                    calls.add(method.getName());
                    return null;
                });
        PersistenceConnection async = new AsyncPersistenceConnectionWrapper(recorder, 4);
        async.write("p", new KString("k"), null);
        async.delete("p", new KString("k"));
        async.close();
        // Polls up to 200 times with a 10 ms pause, about two seconds, for close to appear, since
        // the calls are recorded asynchronously.
        for (int i = 0; i < 200 && !calls.contains("close"); i++) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("write", "delete", "close"), calls);
    }

    /** An IOException from the wrapped connection reaches the callback form of exists as a failure. */
    @Test
    public void asyncExistsReportsAFailureToItsCallback() throws Exception {
        PersistenceConnection failing = (PersistenceConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PersistenceConnection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("exists")) {
                        // Only exists fails, and its message is what the callback has to pass on.
                        throw new IOException("device gone");
                    }
                    return null;
                });
        // The future takes either the result or the Throwable. A Boolean arriving instead would
        // fail the IOException cast below.
        final CompletableFuture<Object> outcome = new CompletableFuture<Object>();
        AsyncPersistenceConnectionWrapper async = new AsyncPersistenceConnectionWrapper(failing, 1);
        async.exists("p", new KString("k"), new AsyncTaskCallback<Boolean>() {
            public void onStart() {}
            public void onProgress(float progress) {}
            public void onResult(Boolean result) { outcome.complete(result); }
            public void onFail(Throwable t) { outcome.complete(t); }
        });
        // get waits at most 5 seconds, so a callback that never runs fails with a TimeoutException
        // instead of hanging the test.
        assertEquals("device gone", ((IOException) outcome.get(5, TimeUnit.SECONDS)).getMessage());
        async.close();
    }
}
