/*
 * Builds entries under the parent id local-fs/pics with entry and runs queries on them. An
 * in-memory source answers through DS.query; the Pictures source guarantees only the
 * children-of-an-id query, so other queries go through DataSourceQueryEmulator. The tests check
 * filter chaining, sorting, the emulator's cache with its fresh follow-up result, path parsing, a
 * zip round trip, an iterator error coming back from a query, and AsyncIterator events. A
 * temporary folder is set as the cache directory once, before any test, so every test in the class
 * shares that cache directory.
 */
package std.datasource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.Environment;
import std.Function;
import std.Optional;
import std.Result;
import std.concurrent.Progress;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTEntryType.EntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSQuery.FilterBuilder;
import std.datasource.abstractions.ds.DSQuery.ProjectionBuilder;
import std.datasource.abstractions.ds.DSQuery.Query;
import std.datasource.abstractions.ds.DSQuery.SortingBuilder;
import std.datasource.abstractions.ds.DSQuery.SortingDirection;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeTypeSortLastModAsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortLastModAsc;
import std.datasource.implementations.DSZipFileRead;
import std.datasource.implementations.DSZipFileWrite;

/**
 * The query rules of std.datasource: the in-memory data source, the query emulator with its cache,
 * and path parsing.
 */
public class DataSourceQueryTest {
    /**
     * A class rule, because the static BeforeClass method needs the folder before any instance
     * exists.
     */
    @ClassRule
    public static final TemporaryFolder CACHE = new TemporaryFolder();

    private static final Id PARENT = Id.create("local-fs", "pics");

    @BeforeClass
    public static void useTemporaryCache() {
        // Points the cache at the temporary folder before any test builds an emulator.
        Environment.setCacheDir(Optional.some(CACHE.getRoot()));
    }

    /**
     * Each entry gets a child id under PARENT, PARENT as its parent, the path of its id, its name
     * as display name, and the given type and last-modified value.
     */
    private static DTO entry(String name, EntryType type, long lastMod) {
        Id id = Id.createChild(PARENT, name);
        return DTOBuilder.define("local-fs")
                .put(DTId.class, new DTId(id))
                .put(DTParentId.class, new DTParentId(PARENT))
                .put(DTPath.class, new DTPath(id.toPath()))
                .put(DTDisplayName.class, new DTDisplayName(name))
                .put(DTEntryType.class, new DTEntryType(type))
                .put(DTLastMod.class, new DTLastMod(lastMod))
                .create();
    }

    /**
     * Returns a mutable list, so a test can add entries to it. Last-modified values: b.jpg 30,
     * Zeta 5, notes.txt 20, a.jpg 10, alpha 9.
     */
    private static List<DTO> pictures() {
        return new ArrayList<>(Arrays.asList(
                entry("b.jpg", EntryType.Regular, 30),
                entry("Zeta", EntryType.Directory, 5),
                entry("notes.txt", EntryType.Regular, 20),
                entry("a.jpg", EntryType.Regular, 10),
                entry("alpha", EntryType.Directory, 9)));
    }

    private static List<String> names(List<DTO> dtos) {
        List<String> rv = new ArrayList<>();
        for (DTO dto : dtos) {
            // For these entries the readable name is the display name, as the expected lists show.
            rv.add(DS.getReadableName(dto));
        }
        return rv;
    }

    private static List<String> query(DataSource ds, DSQuery.Filter filter, DSQuery.Sorting sorting) {
        // Projects all fields and unwraps the result with get.
        return names(DS.query(ds, Query.create(ProjectionBuilder.all(), filter, sorting)).get());
    }

    @Test
    public void inMemoryDataSourceCombinesFiltersLeftToRightAndFindsEntries() {
        // Worked: Regular with lastMod > 7 keeps b.jpg 30, notes.txt 20 and a.jpg 10, in
        // descending order. The Or query keeps a.jpg 10 and Zeta 5, and ascending order puts Zeta
        // first.
        DataSource mem = DS.asDataSource("local-fs", pictures());

        // alpha is newer than 7 but no regular file: And needs both
        assertEquals(Arrays.asList("b.jpg", "notes.txt", "a.jpg"), query(mem,
                FilterBuilder.declare().where(DTEntryType.class).is(EntryType.Regular).and().where(DTLastMod.class).isLargerThan(7L).finish(),
                SortingBuilder.declare().sortBy(DTLastMod.class, SortingDirection.Descending).finish()));
        // an early match of an Or chain holds, whatever the later terms
        assertEquals(Arrays.asList("Zeta", "a.jpg"), query(mem,
                FilterBuilder.declare().where(DTDisplayName.class).is("a.jpg").or().where(DTDisplayName.class).is("Zeta")
                        .or().where(DTDisplayName.class).is("none").finish(),
                SortingBuilder.declare().sortBy(DTLastMod.class, SortingDirection.Ascending).finish()));
        // The three Regular entries are b.jpg, notes.txt and a.jpg; andNot removes notes.txt, and
        // with no sorting the input order stays.
        assertEquals(Arrays.asList("b.jpg", "a.jpg"), query(mem,
                FilterBuilder.declare().where(DTEntryType.class).is(EntryType.Regular).andNot().where(DTDisplayName.class).is("notes.txt").finish(),
                SortingBuilder.none()));

        assertEquals("a.jpg", DS.getReadableName(DS.get(mem, Id.createChild(PARENT, "a.jpg")).get()));
        // A missing id yields an error of type ResourceNotFound, not an empty result.
        assertEquals(DSErr.DSErrType.ResourceNotFound, DS.get(mem, Id.createChild(PARENT, "c.jpg")).getErr().getType());
        // Exists looks entries up by path, which matches id.toPath() from entry.
        assertTrue(DS.exists(mem, Path.create("pics", "alpha")).get());
        assertFalse(DS.exists(mem, Path.create("pics", "c.jpg")).get());
    }

    /**
     * Answers the children of an id from a list that a test may change; anything more is left to
     * the query emulator.
     */
    private static class Pictures implements DataSource {
        /**
         * Volatile because the test swaps the list while a later query may read it from another
         * thread.
         */
        volatile List<DTO> mContent = pictures();

        @Override
        public String getId() {
            return "local-fs";
        }

        @Override
        public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> txUse) {
            DSQuery query = new DSQuery() {
                @Override
                public Result<Capabilities, DSErr> getCapabilities() {
                    // Only the children-of-an-id query is declared guaranteed, so any other query
                    // must be emulated.
                    return Result.ok(Capabilities.CapabilitiesBuilder.declare()
                            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class))).create());
                }

                @Override
                public <R> Result<R, DSErr> withEntries(Query q, Function<Result<R, DSErr>, Iterator<DTO>> iteratorUse) {
                    // Each call builds a new in-memory source from the current list, so a swapped
                    // list is seen by the next query.
                    return DS.asDataSource(getId(), mContent).getAbstraction(DSQuery.class).get().withEntries(q, iteratorUse);
                }
            };
            return txUse.apply(new DataSourceTransaction() {
                @Override
                @SuppressWarnings("unchecked")
                public <A> Result<A, DSErr> getAbstraction(Class<A> clazz) {
                    // Only DSQuery is offered; any other class yields an invalidAbstraction error.
                    return clazz == DSQuery.class ? Result.ok((A) query) : Result.err(DSErr.invalidAbstraction(clazz));
                }
            });
        }
    }

    @Test
    public void emulatorSortsAndFiltersTheFallbackAndAnswersFromTheCacheFirst() throws InterruptedException {
        Pictures pictures = new Pictures();
        // Children of PARENT with the image MIME type, sorted by last modified ascending; this
        // goes beyond the declared capability.
        Query images = Queries.getMaster(QueryByFilterIdChildrenMimeTypeSortLastModAsc.class)
                .create(ProjectionBuilder.all(), PARENT, DTMimeType.MimeType.Image);
        List<Float> progress = new ArrayList<>();
        Progress<AsyncIterator.DataSourceQueryEmulationEvent> listener = new Progress<AsyncIterator.DataSourceQueryEmulationEvent>() {
            @Override
            public void publishProgress(AsyncIterator.DataSourceQueryEmulationEvent p) {
                progress.add(p.getProgress());
            }

            @Override
            public boolean isInterrupted() {
                return false;
            }
        };

        // The plain children query matches the declared capability, so it is not emulated.
        assertFalse(new DataSourceQueryEmulator(pictures, Queries.getMaster(QueryByFilterIdChildren.class)
                .create(ProjectionBuilder.all(), PARENT)).isQueryEmulated());
        DataSourceQueryEmulator emulator = new DataSourceQueryEmulator(pictures, images);
        assertTrue(emulator.isQueryEmulated());
        // directories first by name, then the images by age; the text file is dropped
        assertEquals(Arrays.asList("alpha", "Zeta", "a.jpg", "b.jpg"), names(emulator.queryEntireList(listener).get()));
        // The last progress value reported is 1.0.
        assertEquals(1.0f, progress.get(progress.size() - 1), 0f);

        // the fallback result is cached: a quick update answers from it, the fresh one follows,
        // filtered and sorted the same way
        List<DTO> changed = pictures();
        // c.jpg at 40 is newer than every other entry, so the fresh result must put it last.
        changed.add(entry("c.jpg", EntryType.Regular, 40));
        pictures.mContent = changed;
        // A queue of capacity one receives the fresh result from the callback.
        BlockingQueue<Result<List<DTO>, DSErr>> fresh = new ArrayBlockingQueue<>(1);
        // The answer comes at once from the cache and so lacks c.jpg.
        assertEquals(Arrays.asList("alpha", "Zeta", "a.jpg", "b.jpg"),
                names(new DataSourceQueryEmulator(pictures, images).queryEntireList(listener, fresh::add).get()));
        // Waits up to 10 s for the fresh result, which is filtered and sorted like the first.
        assertEquals(Arrays.asList("alpha", "Zeta", "a.jpg", "b.jpg", "c.jpg"),
                names(fresh.poll(10, TimeUnit.SECONDS).get()));
    }

    @Test
    public void emulatorSortsChildrenOfAnyOtherSourceByLastModified() {
        // Children of PARENT sorted by last modified ascending, with no MIME filter.
        Query byAge = Queries.getMaster(QueryByFilterIdChildrenSortLastModAsc.class).create(ProjectionBuilder.all(), PARENT);
        Progress<AsyncIterator.DataSourceQueryEmulationEvent> quiet = new Progress<AsyncIterator.DataSourceQueryEmulationEvent>() {
            @Override
            public void publishProgress(AsyncIterator.DataSourceQueryEmulationEvent p) {
            }

            @Override
            public boolean isInterrupted() {
                return false;
            }
        };

        // Worked: Zeta 5, alpha 9, a.jpg 10, notes.txt 20, b.jpg 30. Directories and files mix
        // here, ordered by age alone.
        assertEquals(Arrays.asList("Zeta", "alpha", "a.jpg", "notes.txt", "b.jpg"),
                names(new DataSourceQueryEmulator(new Pictures(), byAge).queryEntireList(quiet).get()));
    }

    @Test
    public void pathsParseFromSlashesAndJson() {
        Path ab = Path.create("a", "b");
        // Leading, trailing and doubled slashes are ignored; toString gives one leading slash and
        // no trailing one.
        assertEquals(ab, Path.parse("/a/b/").get());
        assertEquals(ab, Path.parse("a//b").get());
        assertEquals("/a/b", ab.toString());
        assertEquals(Path.getRoot(), Path.parse("/").get());
        // A path survives a round trip through its JSON form.
        assertEquals(ab, Path.parse(ab.toJson()).get());
        // JSON of another shape, broken JSON and null all give an empty result.
        assertFalse(Path.parse("{\"q\":[\"a\"]}").isPresent());
        assertFalse(Path.parse("{broken").isPresent());
        assertFalse(Path.parse((CharSequence) null).isPresent());
        // relativeTo strips the shared prefix a/b from a/b/c.
        assertEquals(Path.create("c"), Path.create("a", "b", "c").relativeTo(ab));
        assertFalse(Path.getRoot().getParent().isPresent());
    }

    @Test
    public void zipArchiveKeepsNestedPathsThatShareTheirLastSegment() throws IOException {
        // The archive lies in the shared temporary cache folder.
        File file = new File(CACHE.getRoot(), "nested.zip");
        DSZipFileWrite writer = new DSZipFileWrite("zip", file);
        // a/x and b/x share their last segment x; one is written by path and the other by id.
        assertTrue(DS.writeBytes(writer, Path.create("a", "x"), new byte[]{1}).isOk());
        assertTrue(DS.writeBytes(writer, Id.create("zip", "b", "x"), new byte[]{2}).isOk());
        // The writer is closed before the file is opened for reading.
        writer.close();
        DSZipFileRead reader = new DSZipFileRead("zip", file);
        try {
            // Each entry reads back its own byte, so neither x replaced the other.
            assertArrayEquals(new byte[]{1}, DS.readBytes(reader, Path.create("a", "x")).get());
            assertArrayEquals(new byte[]{2}, DS.readBytes(reader, Id.create("zip", "b", "x")).get());
        } finally {
            // The reader is destroyed even if an assertion fails.
            reader.destroy();
        }
    }

    @Test
    public void queryReturnsAFailedMoveInsteadOfAShortList() {
        DSQuery breaksOff = new DSQuery() {
            @Override
            public Result<Capabilities, DSErr> getCapabilities() {
                return Result.err(new DSErr(DSErr.DSErrType.QueryNotSupported));
            }

            @Override
            public <R> Result<R, DSErr> withEntries(Query q, Function<Result<R, DSErr>, Iterator<DTO>> iteratorUse) {
                // the second move fails, e.g. on a lost connection
                return iteratorUse.apply(new DS.ListIterator<DTO>(pictures()) {
                    @Override
                    public Result<Long, DSErr> move(long val) {
                        // While mIndex is below 0, which is the state before the first entry, the
                        // move passes to the list; any later move fails with ChannelError.
                        return mIndex < 0 ? super.move(val) : Result.err(new DSErr(DSErr.DSErrType.ChannelError));
                    }
                });
            }
        };
        // Returns breaksOff for every abstraction class asked for.
        DataSource failing = new Pictures() {
            @Override
            public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> txUse) {
                return txUse.apply(new DataSourceTransaction() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <A> Result<A, DSErr> getAbstraction(Class<A> clazz) {
                        return Result.ok((A) breaksOff);
                    }
                });
            }
        };

        // The query yields ChannelError and not the one entry that was read before the failure.
        assertEquals(DSErr.DSErrType.ChannelError, DS.query(failing, Query.create(ProjectionBuilder.all(),
                FilterBuilder.declare().where(DTParentId.class).is(PARENT).finish(), SortingBuilder.none())).getErr().getType());
    }

    @Test
    public void emulatedAsyncIteratorKeepsTakingRequestsAfterAQuickRefresh() throws InterruptedException {
        Query images = Queries.getMaster(QueryByFilterIdChildrenMimeTypeSortLastModAsc.class)
                .create(ProjectionBuilder.all(), PARENT, DTMimeType.MimeType.Image);
        // An unbounded queue collects every data-set-changed event.
        BlockingQueue<AsyncIterator.DataSetChangedEvent> events = new LinkedBlockingQueue<>();
        // Runnable::run as the executor runs handed-over work in the calling thread.
        AsyncIterator it = AsyncIterator.withEntries(Runnable::run, new Pictures(), images);
        it.registerDataSetObserver(events::add);
        try {
            it.update(); // the full query, which fills the cache
            // The first update yields one event.
            assertNotNull(events.poll(10, TimeUnit.SECONDS));
            it.setDoQuickReturns(true);
            it.update(); // the cached answer at once, the fresh one as a quick refresh
            assertNotNull(events.poll(10, TimeUnit.SECONDS));
            // With quick returns on, one update yields two events, the cached answer and the fresh
            // one.
            assertNotNull(events.poll(10, TimeUnit.SECONDS));
            it.update();
            // A further update still yields an event, so the iterator still takes requests after
            // the quick refresh.
            assertNotNull(events.poll(10, TimeUnit.SECONDS));
        } finally {
            // The iterator is destroyed even when an assertion fails.
            it.destroy();
        }
    }
}
