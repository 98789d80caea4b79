/*
 * Exposes the local file system as a data source whose entries are built from java.io.File
 * objects. withEntries answers exactly two filter shapes: a single Is on the path, or a single Is
 * on the parent path. For either, it collects the matching File objects into a list and wraps the
 * list in an iterator that turns each current File into a DTO. That iterator is then passed to the
 * caller's consumer. Each DTO carries the id, path, parent path, entry type, last-modified time
 * and the File itself, and regular files also get a way to read their contents as a stream.
 */
package std.vfs.implementations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import std.Collections;
import std.ExceptionalFunction;
import std.Function;
import std.Optional;
import std.Result;
import std.vfs.DSErr;
import std.vfs.DTO;
import std.vfs.DataSource;
import std.vfs.Iterator;
import std.vfs.VFS;
import std.vfs.abstractions.dao.AbstractionEntryType;
import std.vfs.abstractions.dao.AbstractionId;
import std.vfs.abstractions.dao.AbstractionLastMod;
import std.vfs.abstractions.dao.AbstractionLocalFile;
import std.vfs.abstractions.dao.AbstractionParentPath;
import std.vfs.abstractions.dao.AbstractionPath;
import std.vfs.abstractions.dao.AbstractionStreamRead;
import std.vfs.abstractions.dao.Path;
import std.vfs.cts.Capabilities;
import std.vfs.cts.PrototypeFilteringExpression;
import std.vfs.cts.PrototypeSorting;

/**
 * Fields projected are:
 * <ul>
 *   <li>{@link AbstractionPath}<b>guaranteed</b></li>
 *   <li>{@link AbstractionParentPath}<b>guaranteed</b></li>
 *   <li>{@link AbstractionLastMod}<b>guaranteed</b></li>
 *   <li>{@link AbstractionEntryType}<b>guaranteed</b></li>
 * </ul>
 * <b>Capabilities Filtering.Is.AbstractionPath</b> results in a DTO-iterator with exactly one element (given it exists)
 * <b>Capabilities Filtering.Is.AbstractionParentPath</b> results in a DTO-iterator with listing the contents of the given parent path (given it exists and is a directory)
 *
 */
public class VFSUnix implements DataSource {
  /**
   * Created on the first getCapabilities call and then reused by all instances, since the object
   * it holds returns only constant sets.
   */
  private static Capabilities sCapabilities;

  @Override
  public String getId() {
    return "local-fs";
  }

  @Override
  public Capabilities getCapabilities() {
    if (sCapabilities == null) {
      sCapabilities = new Capabilities() {
        @Override public Set<Class<?>> getProjections(AvailabilityCategory category) {
          switch (category) {
            case Guaranteed:
              // FileAdapter puts each of these into every entry's map. Stream reading is optional
              // because only regular files get it.
              return Collections.unmodifiableSetOf(
                  AbstractionId.class,
                  AbstractionPath.class,
                  AbstractionParentPath.class,
                  AbstractionLastMod.class,
                  AbstractionEntryType.class);
            case Optional:
              return Collections.unmodifiableSetOf(AbstractionStreamRead.class);
            default: throw new InternalError("unkown "+category);
          }
        }
        @Override public Set<PrototypeSorting<?>> getSortings() {
          // Only the no-sorting prototype is offered, and the two supported filter branches of
          // withEntries do not look at the sorting argument.
          return Collections.unmodifiableSetOf(PrototypeSorting.none());
        }
        @Override public Set<PrototypeFilteringExpression> getFilterings() {
          // These two prototypes are the exact filters withEntries tests against, and any other
          // filter reaches its final branch.
          return Collections.unmodifiableSetOf(
              PrototypeFilteringExpression.fromExpression(DataSource.FilterComparator.Is, AbstractionPath.class),
              PrototypeFilteringExpression.fromExpression(DataSource.FilterComparator.Is, AbstractionParentPath.class));
        }
        @Override public Set<Class<?>> getDataSourceAbstractions(AvailabilityCategory category) { return Collections.unmodifiableSetOf();
        }
      };
    }
    return sCapabilities;
  }

  @Override
  public <T> Result<T, DSErr> withEntries(
      Projection projection, Filter filter,
      Sorting sorting,
      Function<Result<T, DSErr>, Iterator<DTO>> consumer) {

    // The first directive's value is taken as a Path and joined with "/" into a local file name.
    // The list holds that one File whether or not it exists, so the consumer sees one entry in
    // both cases.
    if (PrototypeFilteringExpression.fromExpression(DataSource.FilterComparator.Is, AbstractionPath.class).isPrototypeOf(filter)) {
      Result<T, DSErr> result;
      Path exactMatch = (Path) filter.getDirectives().get(0).getValue();

      File f = new File(exactMatch.join("/"));

      ArrayList<File> res = new ArrayList<>(1);
      res.add(f);

      Iterator<DTO> it = wrap(VFS.iteratorFrom(res));
      // Any exception thrown by the consumer is caught and returned as a ConsumerError instead of
      // propagating.
      try {
        result = consumer.apply(it);
      } catch (Exception e) {
        result = Result.err(new DSErr(DSErr.DSErrType.ConsumerError, e));
      }
      return result;
    } else if (PrototypeFilteringExpression.fromExpression(DataSource.FilterComparator.Is, AbstractionParentPath.class).isPrototypeOf(filter)) {
      Result<T, DSErr> result;
      // An empty parent is listed as the root directory "/".
      Optional<Path> exactParent = (Optional<Path>) filter.getDirectives().get(0).getValue();

      String localPath;
      if (exactParent.isPresent()) {
        localPath = exactParent.get().join("/");
      } else {
        localPath = "/";
      }

      File f = new File(localPath);
      File[] children = f.listFiles();
      // listFiles gives null both when a directory cannot be read and when the path is missing or
      // not a directory. isDirectory tells the two cases apart, and only the first is reported as
      // an error.
      if (children == null) {
        if (f.isDirectory()) {// exists, but cannot be accessed
          result = Result.err(new DSErr(DSErr.DSErrType.AccessDenied, "cannot list children of " + f));
        } else { // does not exist or is not a directory
          // A missing path or a plain file gives the consumer an empty iterator rather than an
          // error.
          result = consumer.apply(wrap(VFS.iteratorFrom(new ArrayList<File>(0))));
        }
      } else {

        // The children are copied in whatever order listFiles returns them, which java.io.File
        // does not define, so the entries come unsorted.
        ArrayList<File> res = new ArrayList<>(children.length);
        for (File c : children) {
          res.add(c);
        }

        Iterator<DTO> it = wrap(VFS.iteratorFrom(res));
        try {
          result = consumer.apply(it);
        } catch (Exception e) {
          result = Result.err(new DSErr(DSErr.DSErrType.ConsumerError, e));
        }
      }
      return result;
    } else {
      // Any other filter is rejected with InternalError, and a sorting other than none changes
      // only the message.
      if (sorting != SortingBuilder.none()) {
        throw new InternalError("no sorting implemented");
      }
      throw new InternalError("query not implemented: " + projection + " -> " + filter + " sort by " + sorting);
    }
  }

  /**
   * Adapts a File iterator lazily: size hints and moves pass through, and each getCurrent call
   * builds a fresh FileAdapter. Reading the same position twice therefore yields two separate
   * DTOs.
   */
  private Iterator<DTO> wrap(Iterator<File> it) {
    return new Iterator<DTO>() {
      @Override public Result<Long, DSErr> getSizeHint() {
        return it.getSizeHint();
      }
      @Override public Result<DTO, DSErr> getCurrent() {
        return asDTO(it.getCurrent());
      }
      @Override public Result<Long, DSErr> move(long entries) {
        return it.move(entries);
      }
    };
  }

  /**
   * A good result is converted into its File's DTO, and an error from the underlying iterator is
   * passed on unchanged.
   */
  private Result<DTO, DSErr> asDTO(Result<File, DSErr> rFile) {
    return rFile.matchR(file -> Result.ok(new FileAdapter(file).getDTO()), err -> Result.err(err));
  }

  @Override
  public Result<DTO, DSErr> getAbstractions(Projection projection) {
    return null;
  }

  /**
   * Builds the whole abstraction map once in its constructor. Every value is wrapped in Result.ok,
   * so no per-field errors are produced here.
   */
  private class FileAdapter {
    private final DTO mDTO;

    public FileAdapter(File file) {
      // The path is derived from the File under this source's id "local-fs", and its parent feeds
      // the parent-path field.
      Path path = Path.createFromFile(getId(), file);

      Map<Class<?>, Result<?, DSErr>> abs = new HashMap<>();
      // The path is the entry's unique id, given in the json form that Path.parse reads.
      abs.put(AbstractionId.class, Result.ok((AbstractionId) path::toJson));
      abs.put(AbstractionPath.class, Result.ok(new ImmutableField.FieldAbstractionPath(path)));
      abs.put(AbstractionParentPath.class, Result.ok(new ImmutableField.FieldAbstractionParentPath(path.getParent())));
      abs.put(AbstractionLocalFile.class, Result.ok(new ImmutableField.FieldAbstractionLocalFile(file)));

      Class<AbstractionEntryType> c = AbstractionEntryType.class;
      AbstractionEntryType.EntryType type = AbstractionEntryType.EntryType.fromFile(file);
      abs.put(c, Result.ok(new ImmutableField.FieldAbstractionEntryType(type)));
      // For a file that does not exist, File.lastModified returns 0, and that 0 is stored as is.
      abs.put(AbstractionLastMod.class, Result.ok(new ImmutableField.FieldAbstractionLastMod(file.lastModified())));

      // Only regular files get a stream reader. Directories and other types leave it out of the
      // map, which is why it is listed as optional.
      if (type == AbstractionEntryType.EntryType.Regular) {
        abs.put(AbstractionStreamRead.class, Result.ok(new AbstractionStreamRead() {
          // Each call opens a new stream on the file, hands it to the consumer, and closes it in
          // finally once the consumer returns or throws. A FileNotFoundException, whether from
          // opening or from the consumer, becomes ResourceNotFound. Any other exception, including
          // one from close, becomes ConsumerError.
          @Override public <Res> Result<Res, DSErr> transfer(ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> streamConsumer) {
            Result<Res, DSErr> result;
            try {
              FileInputStream fin = new FileInputStream(file);
              try {
                result = streamConsumer.apply(fin);
              } finally {
                fin.close();
              }
            } catch (java.io.FileNotFoundException e) {
              result = Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, e));
            } catch (Exception e) {
              result = Result.err(new DSErr(DSErr.DSErrType.ConsumerError, e));
            }
            return result;
          }
        }));
      }
      // The DTO names the enclosing VFSUnix instance as its source.
      mDTO = new DTO(VFSUnix.this, abs);
    }

    DTO getDTO() {
      return mDTO;
    }
  }
}
