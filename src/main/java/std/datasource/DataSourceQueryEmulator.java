/*
 * Answers a data source query that the source can't run itself: it runs a broader
 * children-of-parent query and rebuilds the requested order and filter in memory. The constructor
 * checks the source's capabilities and picks at most one of the static emulations. queryEntireList
 * then asks that emulation for the fallback query, reads all of its results through iterFunction
 * (from the cache or from the source), and passes the list to applyEmulation. Each emulation is
 * one shared instance, and the mime-type ones keep the filter from createFallbackQuery for
 * applyEmulation, so both calls run together under a lock on the instance. destroy stops pending
 * reads and background refreshes.
 */
package std.datasource;

import io.IOErr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import std.Lang;
import std.Panic;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Progress;
import std.concurrent.Task;
import std.datasource.abstractions.dao.DTCreatedAt;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.QueryMaster;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeTypeSortLastModAsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeTypeSortLastModDsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortLastModAsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortLastModDsc;
import std.datasource.implementations.DataSourceCache;

public class DataSourceQueryEmulator {

  /**
   * Order matters: the constructor takes the first entry that can emulate the query and whose
   * fallback the source guarantees. Every emulator object shares these instances, which is why
   * calls on them are locked.
   */
  private static final AbsEmulatedQuery[] EMULATIONS = new AbsEmulatedQuery[]{
          new EmulatedQuery_QueryByFilterIdChildrenSortLastModAsc(),
          new EmulatedQuery_QueryByFilterIdChildrenSortLastModDsc(),
          new EmulatedQuery_QueryByFilterIdChildrenMimeTypeSortLastModDsc(),
          new EmulatedQuery_QueryByFilterIdChildrenMimeTypeSortLastModAsc(),
  };
  private Capabilities dataSoucreCapabilities;

  /**
   * Stays null when the source answers the query directly or when no emulation fits;
   * queryEntireList throws in that case, so check isQueryEmulated first.
   */
  private AbsEmulatedQuery mEmulatedQuery = null;
  /**
   * Starts as a settable task so the first quick update has something to interrupt; each quick
   * update replaces it under the emulator's lock.
   */
  private Task mQuickUpdateTask = Task.SettableTask.create();
  private DataSource dataSource;
  private DSQuery.Query query;
  /**
   * Set by destroy and read by iterFunction and by the background refresh, which may run on other
   * threads.
   */
  private AtomicBoolean destroyed;

  ///////////
  // Queries
  ///////////

  static class EmulatedQuery_QueryByFilterIdChildrenSortLastModAsc extends
          AbsEmulatedQuery<QueryByFilterIdChildrenSortLastModAsc> {

    EmulatedQuery_QueryByFilterIdChildrenSortLastModAsc() {
      super(QueryByFilterIdChildrenSortLastModAsc.class);
    }

    /**
     * Keeps the projection but takes only the parent id from the matched query, so the fallback
     * lists all children unsorted. The get relies on the query matching this master, which the
     * constructor checked through canEmulate.
     */
    @Override DSQuery.Query createFallbackQuery(DSQuery.Query query) {
      return getFallbackMaster().create(query.getProjection(),
              master.apply(query).get().getParentId());
    }

    @Override List<DTO> applyEmulation(List<DTO> list) {
      final AtomicBoolean byTakenAt = new AtomicBoolean(true);
      final AtomicBoolean byCreatedAt = new AtomicBoolean(true);
      final AtomicBoolean byDisplayName = new AtomicBoolean(true);
      final AtomicBoolean byRevision = new AtomicBoolean(true);

      // A flag survives only if every entry's data source id equals the one tested, so a mixed
      // list falls through to last-modified order. On an empty list all flags stay true and the
      // sort has nothing to do.
      for (DTO dto : list) {
        if (!dto.get(DTId.class).get().getDataSourceId().equals("dropbox"))
          byDisplayName.set(false);
        if (!dto.get(DTId.class).get().getDataSourceId().equals("acd"))
          byTakenAt.set(false);
        byCreatedAt.set(false);
        if (!dto.get(DTId.class).get().getDataSourceId().equals("picasa"))
          byRevision.set(false);
      }

      // Ascending sort by the first key whose flag survived. Missing values count as 0 or the
      // empty string, so entries without the field sort first. Collections.sort is stable, so ties
      // keep their incoming order.
      Collections.sort(list, (aDto, bDto) -> {
        if (byTakenAt.get()) {
          final Long aTakenAt = aDto.get(DTTakenAt.class, 0L);
          final Long bTakenAt = bDto.get(DTTakenAt.class, 0L);
          return Lang.compare(aTakenAt, bTakenAt);
        } else if (byCreatedAt.get()) {
          final Long aCreatedAt = aDto.get(DTCreatedAt.class, 0L);
          final Long bCreatedAt = bDto.get(DTCreatedAt.class, 0L);
          return Lang.compare(aCreatedAt, bCreatedAt);
        } else if (byDisplayName.get()) {
          final String aDisplayName = aDto.get(DTDisplayName.class, "");
          final String bDisplayName = bDto.get(DTDisplayName.class, "");
          // Lower-casing both names makes this order case-insensitive.
          return aDisplayName.toLowerCase().compareTo(bDisplayName.toLowerCase());
        } else if (byRevision.get()) {
          final String aRev = aDto.get(DTRevision.class, "");
          final String bRev = bDto.get(DTRevision.class, "");
          return aRev.toLowerCase().compareTo(bRev.toLowerCase());
        }

        final Long aLastMod = aDto.get(DTLastMod.class, 0L);
        final Long bLastMod = bDto.get(DTLastMod.class, 0L);
        return Lang.compare(aLastMod, bLastMod);
      });

      return list;
    }

    @Override QueryByFilterIdChildren getFallbackMaster() {
      return Queries.getMaster(QueryByFilterIdChildren.class);
    }
  }

  static class EmulatedQuery_QueryByFilterIdChildrenSortLastModDsc extends
          AbsEmulatedQuery<QueryByFilterIdChildrenSortLastModDsc> {

    EmulatedQuery_QueryByFilterIdChildrenSortLastModDsc() {
      super(QueryByFilterIdChildrenSortLastModDsc.class);
    }

    @Override DSQuery.Query createFallbackQuery(DSQuery.Query query) {
      return getFallbackMaster().create(query.getProjection(),
              master.apply(query).get().getParentId());
    }

    @Override List<DTO> applyEmulation(List<DTO> list) {
      final AtomicBoolean byTakenAt = new AtomicBoolean(true);
      final AtomicBoolean byCreatedAt = new AtomicBoolean(true);
      final AtomicBoolean byDisplayName = new AtomicBoolean(true);
      final AtomicBoolean byRevision = new AtomicBoolean(true);

      // Same flag rule as the ascending variant, but taken-at order is kept for a wider set of
      // source ids.
      for (DTO dto : list) {
        if (!dto.get(DTId.class).get().getDataSourceId().equals("dropbox"))
          byDisplayName.set(false);
        if (!dto.get(DTId.class).get().getDataSourceId().equals("acd")
                && !dto.get(DTId.class).get().getDataSourceId().equals("local-fs")
                && !dto.get(DTId.class).get().getDataSourceId().equals("mediastore"))
          byTakenAt.set(false);
        byCreatedAt.set(false);
        if (!dto.get(DTId.class).get().getDataSourceId().equals("picasa"))
          byRevision.set(false);
      }

      // Negating compareDTO reverses both the field order and the id tie-break. For example,
      // taken-at 5 against 9 gives -1, negated to 1, so the later entry comes first. Display name
      // is the only key left ascending.
      Collections.sort(list, (aDto, bDto) -> {
        if (byTakenAt.get()) {
          return -compareDTO(DTTakenAt.class, aDto, bDto, 0L,
                  1
          );
        } else if (byCreatedAt.get()) {
          return -compareDTO(DTCreatedAt.class, aDto, bDto, 0L, 1);
        } else if (byDisplayName.get()) {
          return compareDTO(DTDisplayName.class, aDto, bDto, "", 1);
        } else if (byRevision.get()) {
          return -compareDTO(DTRevision.class, aDto, bDto, "", 1);
        }

        return -compareDTO(DTLastMod.class, aDto, bDto, 0L, 1);
      });

      return list;
    }

    @Override QueryByFilterIdChildren getFallbackMaster() {
      return Queries.getMaster(QueryByFilterIdChildren.class);
    }
  }

  static class EmulatedQuery_QueryByFilterIdChildrenMimeTypeSortLastModDsc extends
          AbsEmulatedQuery<QueryByFilterIdChildrenMimeTypeSortLastModDsc> {

    /**
     * Written by createFallbackQuery and read by applyEmulation. The emulator calls them as a pair
     * under a lock on this shared instance, so one query's filter is not applied to another
     * query's list.
     */
    DSQuery.Filter mFilter;

    EmulatedQuery_QueryByFilterIdChildrenMimeTypeSortLastModDsc() {
      super(QueryByFilterIdChildrenMimeTypeSortLastModDsc.class);
    }

    @Override DSQuery.Query createFallbackQuery(DSQuery.Query query) {
      mFilter = query.getFilter();
      return getFallbackMaster().create(query.getProjection(),
              master.apply(query).get().getParentId());
    }

    @Override List<DTO> applyEmulation(List<DTO> list) {
      final List<DTO> dirs = new ArrayList<>();
      final List<DTO> removedNonDirs = new ArrayList<>();

      DTMimeType.MimeType mimeType = null;
      Id parentId = null;
      // Pulls the mime type and parent id out of the original filter; if a directive appears
      // twice, the last one wins.
      for (DSQuery.FilterDirective filterDirective : mFilter.getDirectives()) {
        if (filterDirective.getType() == DTMimeType.class)
          mimeType = (DTMimeType.MimeType) filterDirective.getValue();
        if (filterDirective.getType() == DTParentId.class)
          parentId = (Id) filterDirective.getValue();
      }

      // Without a parent id no entry can be matched, so the result is empty.
      if (parentId == null)
        return new ArrayList<>();

      final AtomicBoolean byTakenAt = new AtomicBoolean(true);
      final AtomicBoolean byCreatedAt = new AtomicBoolean(true);
      final AtomicBoolean emulatedByDisplayName = new AtomicBoolean(true);
      final AtomicBoolean byRevision = new AtomicBoolean(true);
      final AtomicBoolean emulatedByLastMod = new AtomicBoolean(true);

      for (DTO dto : list) {
        // Directories are collected before the filter check; they are later sorted on their own
        // and placed ahead of the other entries.
        if (dto.get(DTEntryType.class).isOk()
                && dto.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory)
          dirs.add(dto);

        // Only entries whose entry type is known can be dropped. An entry is dropped when its
        // stored or guessed mime type isn't covered by the filter's, or when its parent id is
        // missing or differs. Dropped entries don't affect the sort-key flags.
        if (dto.get(DTEntryType.class).isOk() && (
                !DTMimeType.MimeType.supports(mimeType, getMimeType(dto))
                        || !dto.get(DTParentId.class).isOk()
                        || !dto.get(DTParentId.class).get().equals(parentId))) {
          removedNonDirs.add(dto);
          continue;
        }
        if (!dto.get(DTId.class).get().getDataSourceId().equals("dropbox"))
          emulatedByDisplayName.set(false);
        if (!dto.get(DTId.class).get().getDataSourceId().equals("acd")
                && !dto.get(DTId.class).get().getDataSourceId().equals("cwcloud")
                && !dto.get(DTId.class).get().getDataSourceId().equals("local-fs")
                && !dto.get(DTId.class).get().getDataSourceId().equals("mediastore"))
          byTakenAt.set(false);
        byCreatedAt.set(false);
        // The same source-id test drives both revision order for files and last-modified order for
        // directories.
        if (!dto.get(DTId.class).get().getDataSourceId().equals("picasa")) {
          byRevision.set(false);
          emulatedByLastMod.set(false);
        }
      }
      // drop the entries that do not match the filter
      list.removeAll(removedNonDirs);

      Collections.sort(list, (aDto, bDto) -> {
        if (byTakenAt.get()) {
          return -compareDTO(DTTakenAt.class, aDto, bDto, 0L,
                  1
          );
        } else if (byCreatedAt.get()) {
          return -compareDTO(DTCreatedAt.class, aDto, bDto,
                  0L,
                  1
          );
        } else if (emulatedByDisplayName.get()) {
          return compareDTO(DTDisplayName.class, aDto, bDto, "", 1);
        } else if (byRevision.get()) {
          return -compareDTO(DTRevision.class, aDto, bDto, "", 1);
        }

        return -compareDTO(DTLastMod.class, aDto, bDto, 0L, 1);
      });

      // Directories get their own order: descending last modified when every kept entry came from
      // that source, otherwise by case-insensitive name.
      Collections.sort(dirs,
              EmulatedMimeTypeDscDirectoryComparator.create(emulatedByLastMod)
      );

      // directories go first
      list.addAll(0, dirs);
      return list;
    }

    /**
     * Shared with the separate comparator class. The flag is read on each comparison and is
     * settled before the sort begins.
     */
    static int compareDirectories(AtomicBoolean byLastMod, DTO aDto, DTO bDto) {
      if (byLastMod.get())
        return -compareDTO(DTLastMod.class, aDto, bDto, 0L, 1);
      final String aDisplayName = aDto.get(DTDisplayName.class, "");
      final String bDisplayName = bDto.get(DTDisplayName.class, "");
      return aDisplayName.toLowerCase().compareTo(bDisplayName.toLowerCase());
    }

    @Override QueryByFilterIdChildren getFallbackMaster() {
      return Queries.getMaster(QueryByFilterIdChildren.class);
    }

    //noinspection unchecked
    DTMimeType.MimeType getMimeType(DTO dto) {
      // A stored mime type wins; otherwise one is guessed from the display name, or from the id's
      // last segment when there is no name.
      final Result<DTMimeType.MimeType, ?> res = dto.get(DTMimeType.class);
      if (res.isOk())
        return res.get();
      final String guessableName = dto.get(DTDisplayName.class,
              dto.get(DTId.class).get().getLastSegment());
      return DTMimeType.MimeType.guess(guessableName);
    }
  }

  static class EmulatedQuery_QueryByFilterIdChildrenMimeTypeSortLastModAsc extends
          AbsEmulatedQuery<QueryByFilterIdChildrenMimeTypeSortLastModAsc> {

    DSQuery.Filter mFilter;

    EmulatedQuery_QueryByFilterIdChildrenMimeTypeSortLastModAsc() {
      super(QueryByFilterIdChildrenMimeTypeSortLastModAsc.class);
    }

    @Override DSQuery.Query createFallbackQuery(DSQuery.Query query) {
      // Records the filter for applyEmulation, as in the descending variant.
      mFilter = query.getFilter();
      return getFallbackMaster().create(query.getProjection(),
              master.apply(query).get().getParentId());
    }

    @Override List<DTO> applyEmulation(List<DTO> list) {
      final List<DTO> dirs = new ArrayList<>();
      final List<DTO> removedNonDirs = new ArrayList<>();

      DTMimeType.MimeType mimeType = null;
      Id parentId = null;
      for (DSQuery.FilterDirective filterDirective : mFilter.getDirectives()) {
        if (filterDirective.getType() == DTMimeType.class)
          mimeType = (DTMimeType.MimeType) filterDirective.getValue();
        if (filterDirective.getType() == DTParentId.class)
          parentId = (Id) filterDirective.getValue();
      }

      if (parentId == null)
        return new ArrayList<>();

      final AtomicBoolean byTakenAt = new AtomicBoolean(true);
      final AtomicBoolean byCreatedAt = new AtomicBoolean(true);
      final AtomicBoolean byDisplayName = new AtomicBoolean(true);
      final AtomicBoolean byRevision = new AtomicBoolean(true);
      final AtomicBoolean byLastMod = new AtomicBoolean(true);

      for (DTO dto : list) {
        if (dto.get(DTEntryType.class).isOk()
                && dto.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory)
          dirs.add(dto);

        if (dto.get(DTEntryType.class).isOk() && (
                !DTMimeType.MimeType.supports(mimeType, getMimeType(dto))
                        || !dto.get(DTParentId.class).isOk()
                        || !dto.get(DTParentId.class).get().equals(parentId))) {
          removedNonDirs.add(dto);
          continue;
        }
        if (!dto.get(DTId.class).get().getDataSourceId().equals("dropbox"))
          byDisplayName.set(false);
        // Here taken-at order is kept for fewer source ids than in the descending variant.
        if (!dto.get(DTId.class).get().getDataSourceId().equals("acd")
                && !dto.get(DTId.class).get().getDataSourceId().equals("cwcloud"))
          byTakenAt.set(false);
        byCreatedAt.set(false);
        if (!dto.get(DTId.class).get().getDataSourceId().equals("picasa")) {
          byRevision.set(false);
          byLastMod.set(false);
        }
      }
      // drop the entries that do not match the filter
      list.removeAll(removedNonDirs);

      Collections.sort(list, (aDto, bDto) -> {
        if (byTakenAt.get()) {
          final Long aTakenAt = aDto.get(DTTakenAt.class, 0L);
          final Long bTakenAt = bDto.get(DTTakenAt.class, 0L);
          return Lang.compare(aTakenAt, bTakenAt);
        } else if (byCreatedAt.get()) {
          final Long aCreatedAt = aDto.get(DTCreatedAt.class, 0L);
          final Long bCreatedAt = bDto.get(DTCreatedAt.class, 0L);
          return Lang.compare(aCreatedAt, bCreatedAt);
        } else if (byDisplayName.get()) {
          final String aDisplayName = aDto.get(DTDisplayName.class, "");
          final String bDisplayName = bDto.get(DTDisplayName.class, "");
          return aDisplayName.toLowerCase().compareTo(bDisplayName.toLowerCase());
        } else if (byRevision.get()) {
          final String aRev = aDto.get(DTRevision.class, "");
          final String bRev = bDto.get(DTRevision.class, "");
          return aRev.toLowerCase().compareTo(bRev.toLowerCase());
        }

        final Long aLastMod = aDto.get(DTLastMod.class, 0L);
        final Long bLastMod = bDto.get(DTLastMod.class, 0L);
        return Lang.compare(aLastMod, bLastMod);
      });

      // Directories ascend by last modified or by case-insensitive name, using the same flag rule
      // as the descending variant.
      Collections.sort(dirs, (DTO aDto, DTO bDto) -> {
        if (byLastMod.get()) {
          final Long aLastMod = aDto.get(DTLastMod.class, 0L);
          final Long bLastMod = bDto.get(DTLastMod.class, 0L);
          return Lang.compare(aLastMod, bLastMod);
        }
        final String aDisplayName = aDto.get(DTDisplayName.class, "");
        final String bDisplayName = bDto.get(DTDisplayName.class, "");
        return aDisplayName.toLowerCase().compareTo(bDisplayName.toLowerCase());
      });

      // directories go first
      list.addAll(0, dirs);
      return list;
    }

    @Override QueryByFilterIdChildren getFallbackMaster() {
      return Queries.getMaster(QueryByFilterIdChildren.class);
    }

    //noinspection unchecked
    DTMimeType.MimeType getMimeType(DTO dto) {
      final Result<DTMimeType.MimeType, ?> res = dto.get(DTMimeType.class);
      if (res.isOk())
        return res.get();
      final String guessableName = dto.get(DTDisplayName.class,
              dto.get(DTId.class).get().getLastSegment());
      return DTMimeType.MimeType.guess(guessableName);
    }
  }

  ///////////////
  // Base
  ///////////////

  private static abstract class AbsEmulatedQuery<T extends QueryMaster> {

    /**
     * Resolved once per emulation from the query type. It recognises matching queries and is also
     * what getSupportedQueriesForEmulation reports.
     */
    final T master;

    AbsEmulatedQuery(Class<T> aQueryType) {
      master = Queries.getMaster(aQueryType);
    }

    /**
     * True when the master can parse the query, that is, when apply yields a value.
     */
    boolean canEmulate(DSQuery.Query query) {
      return master.apply(query).isPresent();
    }

    /**
     * The mime-type emulations also record the query's filter here for applyEmulation to use.
     */
    abstract DSQuery.Query createFallbackQuery(DSQuery.Query query);

    /**
     * Sorts, and may filter, the list in place and returns it, or returns a fresh empty list when
     * the filter has no parent id; callers must pass a mutable list.
     */
    abstract List<DTO> applyEmulation(List<DTO> list);

    /**
     * The plain children query that the data source must guarantee for this emulation to be
     * chosen.
     */
    abstract QueryMaster getFallbackMaster();
  }

  ///////////////
  // Creator
  ///////////////

  public DataSourceQueryEmulator(DataSource aDataSource, DSQuery.Query aQuery) {
    dataSource = aDataSource;
    query = aQuery;
    destroyed = new AtomicBoolean(false);
    // Capabilities are read once here, so the choice of emulation never changes afterwards.
    final Capabilities caps = DS.getCapabilities(aDataSource).get();

    boolean canPullStraight = false;
    // Any capability that parses the query directly means no emulation is needed, which leaves
    // mEmulatedQuery null.
    for (Capabilities.Cap<QueryMaster> cap : caps.getQueries()) {
      if (cap.get().apply(aQuery).isPresent()) {
        canPullStraight = true;
        break;
      }
    }

    // the data source answers the query itself, nothing to emulate
    if (canPullStraight)
      return;

    for (AbsEmulatedQuery emulatedQuery : EMULATIONS) {
      // An emulation is used only if its fallback is listed as a guaranteed capability. The first
      // match in EMULATIONS wins; if none fits, mEmulatedQuery stays null.
      if (emulatedQuery.canEmulate(aQuery) && caps.getQueries().contains(
              Capabilities.Cap.guaranteed(emulatedQuery.getFallbackMaster()))) {
        mEmulatedQuery = emulatedQuery;
        break;
      }
    }
  }

  /**
   * Stops the read loop in iterFunction at its next step and keeps a pending background refresh
   * from delivering results; it does not interrupt the refresh task itself.
   */
  public void destroy() {
    destroyed.set(true);
  }

  //noinspection unchecked
  public static <T extends Comparable<T>> int compareDTO(
          Class<? extends Field<T>> field, DTO aDto, DTO bDto, T defaultVal, int negateForId) {
    // Missing values take defaultVal, so with 0L an entry without the field compares as zero.
    final T aVal = aDto.get(field, defaultVal);
    final T bVal = bDto.get(field, defaultVal);
    int res = aVal.compareTo(bVal);
    if (res != 0)
      return res;
    // Equal values fall back to the ids so the order is total. negateForId sets the tie-break's
    // direction, and callers that negate the whole result flip it as well.
    final Id aId = aDto.get(DTId.class).get();
    final Id bId = bDto.get(DTId.class).get();
    return negateForId * aId.compareTo(bId); // sign applied to the id tie-break
  }

  ///////////////
  // Exec
  ///////////////

  public boolean isQueryEmulated() {
    // True only when the constructor found no direct capability and chose an emulation.
    return mEmulatedQuery != null;
  }

  ///////////////
  // Helper
  ///////////////

  public Set<std.datasource.cts.QueryMaster> getSupportedQueriesForEmulation() {
    // Builds a new set on each call, holding the master of each of the four emulations.
    Set<std.datasource.cts.QueryMaster> res = new HashSet<>();
    for (AbsEmulatedQuery emulation : EMULATIONS)
      res.add(emulation.master);
    return res;
  }

  /**
   * Drains the iterator into a list one step at a time, then caches the iterator unless it came
   * from the cache. Synchronized on the emulator, which the quick-update path already holds when
   * it calls in.
   */
  private synchronized Result<List<DTO>, DSErr> iterFunction(
          Iterator<DTO> aIter, Progress<AsyncIterator.DataSourceQueryEmulationEvent> aProgress,
          DSQuery.Query aQuery, boolean aFromCache) {
    final Result<Long, DSErr> sizeHintRes = aIter.getSizeHint();
    // A failed size hint aborts the read before anything is collected.
    if (!sizeHintRes.isOk()) {
      return Result.err(sizeHintRes.getErr());
    }
    final long sizeHint = sizeHintRes.get();
    long progress = -1L;
    final List<DTO> res = new ArrayList<>((int) sizeHint);
    // Stops on interruption, on destroy, on a failed move, or on a move of zero or fewer steps.
    // Entries whose read fails are skipped but still counted.
    while ((aProgress == null || !aProgress.isInterrupted()) && !destroyed.get()) {
      final Result<Long, DSErr> moveRes = aIter.move(1L);
      if (!moveRes.isOk() || moveRes.get() <= 0)
        break;
      final Result<DTO, DSErr> dtoRes = aIter.getCurrent();
      if (dtoRes.isOk())
        res.add(dtoRes.get());
      progress = progress + moveRes.get();
      if (aProgress != null) {
        float val = -1.0f;
        // Reading fills at most 90 percent of the bar, leaving the rest for the emulation step.
        // With a size hint of 200 and progress 99, val is 99/200*90/100 = 0.4455; once progress
        // reaches the hint, -1 is sent.
        if (sizeHint > progress)
          val = progress / (float) sizeHint * 90.0f / 100.0f;
        aProgress.publishProgress(
                new AsyncIterator.DataSourceQueryEmulationEvent(val, res.size()));
      }
    }
    // Iterators read from the source or revalidated are written back, so later calls can answer
    // from the cache.
    if (!aFromCache)
      DataSourceCache.putIterator(VFS.getCache(), dataSource, aQuery, aIter);
    return Result.ok(res);
  }

  /**
   * Callback for the quick-update mode of queryEntireList; it runs on the background task's
   * thread.
   */
  public interface QuickUpdateRunnable {

    /**
     * Receives the fallback result reloaded in the background, passed through applyEmulation like
     * the list that queryEntireList returns.
     */
    void redefine(Result<List<DTO>, DSErr> aFreshRes);
  }

  /**
   * Plain mode: no background refresh is started.
   */
  public Result<List<DTO>, DSErr> queryEntireList(final Progress<AsyncIterator.DataSourceQueryEmulationEvent> aProgress) {
    return queryEntireList(aProgress, null);
  }

  public Result<List<DTO>, DSErr> queryEntireList(
          final Progress<AsyncIterator.DataSourceQueryEmulationEvent> aProgress,
          final QuickUpdateRunnable aRunnable) {
    // Needs a non-null progress, which is checked for interruption first and updated at the end.
    if (aProgress.isInterrupted())
      return interrupted();
    // Only valid for emulated queries; see isQueryEmulated.
    if (mEmulatedQuery == null)
      throw new Panic("nothing to emulate");
    final DSQuery.Query fallbackQuery;
    // Locked because the emulation instance is shared and createFallbackQuery may record state in
    // it.
    synchronized (mEmulatedQuery) {
      fallbackQuery = mEmulatedQuery.createFallbackQuery(query);
    }

    // fetch the whole fallback result, then emulate the original query on it
    final Result<List<DTO>, DSErr> res = DS.executeTransaction(dataSource, DataSource.IsolationLevel.Default, (aLocalDs) -> {
      // A cache hit takes one of two paths. With a callback, it answers from the cache now.
      // Without one, it revalidates first and, if that fails, falls through to the source.
      final Result<Iterator<DTO>, DSErr> cachedRes = DataSourceCache
              .getIterator(VFS.getCache(), dataSource, fallbackQuery);
      if (cachedRes.isOk()) {
        if (aRunnable != null) {
          // quick update: answer from the cache now, refresh in the background
          synchronized (this) {
            // Any earlier refresh is interrupted so only the newest one delivers a result.
            mQuickUpdateTask.interrupt();
            mQuickUpdateTask = Task.create(
                    Exec.inLimitedBackground(),
                    () -> {
                      final Result<Iterator<DTO>, DSErr> iterRes2 = DataSourceCache
                              .getIterator(VFS.getCache(), dataSource, fallbackQuery);
                      final Result<Iterator<DTO>, DSErr> revidateCache2 = iterRes2
                              .get().revalidate();
                      // The result is delivered unless the thread was interrupted, the emulator
                      // was destroyed, or revalidation failed because of an interruption; other
                      // failures still reach redefine as an error.
                      if (!Thread.currentThread().isInterrupted()
                              && !destroyed.get()
                              && (!revidateCache2.hasErr() || !Lang.traceContains(
                              revidateCache2.getErr(),
                              InterruptedException.class))) {
                        // Fresh data is read with fromCache false so the cache is rewritten, then
                        // emulated under the same lock as the main path.
                        final Result<List<DTO>, DSErr> freshRes = revidateCache2.ifOk(
                                fresh -> iterFunction(fresh, null, fallbackQuery, false)
                        ).ifOk(fresh -> {
                          synchronized (mEmulatedQuery) {
                            mEmulatedQuery.createFallbackQuery(query);
                            return Result.ok(mEmulatedQuery.applyEmulation(fresh));
                          }
                        });
                        aRunnable.redefine(freshRes);
                      } else
                        return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
                      return Result.none();
                    }
            );
            // The cached iterator is returned without revalidation and is not written back.
            return iterFunction(cachedRes.get(), aProgress, fallbackQuery, true);
          }
        } else {
          final Result<Iterator<DTO>, DSErr> revidateCache = cachedRes.get().revalidate();
          if (revidateCache.isOk())
            return iterFunction(revidateCache.get(), aProgress, fallbackQuery, false);
        }
      }

      // no usable cache, query the data source
      return DS.query(aLocalDs, fallbackQuery, (iter) -> iterFunction(
              iter, aProgress, fallbackQuery, false
      ));
    });

    // The filter is recorded again right before applyEmulation so the shared instance uses this
    // query's filter. Errors skip emulation and the final progress event, which reports 1.0 and
    // the list size after filtering.
    if (res.isOk()) {
      final List<DTO> modifiedList;
      synchronized (mEmulatedQuery) {
        mEmulatedQuery.createFallbackQuery(query);
        modifiedList = mEmulatedQuery.applyEmulation(res.get());
      }
      aProgress.publishProgress(new AsyncIterator.DataSourceQueryEmulationEvent(
              1.0f, modifiedList.size()
      ));
      return Result.ok(modifiedList);
    }
    return res;
  }

  ////////////
  // Lang
  ////////////

  private Result<List<DTO>, DSErr> interrupted() {
    // Reports interruption as an I/O interrupt on the data source channel.
    return Result.err(
            new DSErr(
                    DSErr.DSErrType.ChannelError,
                    new DSErr.DSChannelErr(
                            DSErr.DSChannelErrType.Io,
                            new IOErr(
                                    IOErr.IOErrType.Interrupt)
                    )
            )
    );
  }
}
