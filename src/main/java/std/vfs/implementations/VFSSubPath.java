/*
 * Presents a delegate data source as if a subtree under a fixed root path were the whole tree.
 * Callers query with paths relative to that root. withEntries rebuilds the caller's filter with
 * every path value converted into a delegate path and runs the query on the delegate. It then
 * hands the consumer an iterator whose entries have their path and parent path turned back into
 * root-relative form. Capabilities come straight from the delegate, and the id given at
 * construction names this view.
 */
package std.vfs.implementations;

import java.util.HashMap;
import java.util.Map;

import std.Function;
import std.Optional;
import std.Result;
import std.vfs.DSErr;
import std.vfs.DTO;
import std.vfs.DataSource;
import std.vfs.Iterator;
import std.vfs.abstractions.dao.AbstractionParentPath;
import std.vfs.abstractions.dao.AbstractionPath;
import std.vfs.abstractions.dao.Path;
import std.vfs.cts.Capabilities;

public class VFSSubPath implements DataSource {
  private final String mId;
  private final DataSource mDelegate;
  private final Path mRoot;

  /**
   * Rejects any delegate that does not guarantee both path and parent-path projections, since
   * those are the values this view converts in each direction.
   */
  public VFSSubPath(String id, DataSource delegate, Path relativeRoot) {

    if (
        !delegate.getCapabilities().getProjections(Capabilities.AvailabilityCategory.Guaranteed).contains(AbstractionPath.class)
    ||  !delegate.getCapabilities().getProjections(Capabilities.AvailabilityCategory.Guaranteed).contains(AbstractionParentPath.class)) {
      throw new IllegalArgumentException("the given datasource does not support path or parentPath: "+delegate);
    }
    mId = id;
    mDelegate = delegate;
    mRoot = relativeRoot;
  }

  @Override
  public String getId() {
    return mId;
  }

  @Override
  public Capabilities getCapabilities() {
    return mDelegate.getCapabilities();
  }

  @Override
  public <T> Result<T, DSErr> withEntries(
      Projection projection, Filter filter,
      Sorting sorting, Function<Result<T,DSErr>, Iterator<DTO>> consumer) {

    // The filter cannot be passed on as is, so it is replayed directive by directive through a
    // fresh builder. Each directive keeps its type, comparator and connector, and only its value
    // is swapped. A directive with an unknown comparator stops the query with InternalError.
    FilterBuilder.WhereClause whereClause = FilterBuilder.declare();
    Filter unmaskedFilter = null;
    for (FilterDirective<?> filterDirective : filter.getDirectives()) {
      FilterBuilder.IsClause IsClause = whereClause.where(filterDirective.getType());
      Object unmasked = unmask(filterDirective.getValue());
      FilterBuilder.BoolConnector connector;
      switch (filterDirective.getComparator()){
        case Is: connector = IsClause.is(unmasked);break;
        case IsNot: connector = IsClause.isNot(unmasked);break;
        case IsLargerThan: connector = IsClause.isLargerThan(unmasked);break;
        case IsSmallerThan: connector = IsClause.isSmallerThan(unmasked);break;
        default: throw new InternalError();
      }
      switch (filterDirective.getConnector()) {
        case And: whereClause = connector.and(); break;
        case Or: whereClause = connector.or(); break;
        case AndNot: whereClause = connector.andNot(); break;
        // Only the Finish connector yields a Filter, so a directive list that never reaches Finish
        // leaves unmaskedFilter null and fails just below.
        case Finish: unmaskedFilter = connector.finish(); break;
      }
    }
    if (unmaskedFilter == null) throw new InternalError();
    // Projection and sorting go through unchanged, and the consumer's result is returned as the
    // delegate returns it.
    return mDelegate.withEntries(projection, unmaskedFilter, sorting,
        it -> consumer.apply(mask(it)));
  }

  /**
   * Turns a root-relative Path, or a present Optional holding one, into a path built by
   * Path.create from the delegate's id, the root and the given path. Any other value, including an
   * empty Optional, is returned unchanged.
   */
  private Object unmask(Object obj) {
    if (obj instanceof Path) {
      obj = Path.create(mDelegate.getId(), mRoot, (Path) obj);
    } else if (obj instanceof Optional<?> ) {
      Optional<?> opt = (Optional<?>)obj;
      if (opt.isPresent() && opt.get() instanceof Path) {
        obj = Optional.some(Path.create(mDelegate.getId(), mRoot, (Path) opt.get()));
      }
    }
    return obj;
  }

  /**
   * Wraps the delegate's iterator so that size hints and moves pass straight through, while each
   * getCurrent call builds a new DTO.
   */
  private Iterator<DTO> mask(Iterator<DTO> delegate) {
    return new Iterator<DTO>() {
      @Override
      public Result<Long, DSErr> getSizeHint() {
        return delegate.getSizeHint();
      }

      @Override
      public Result<DTO, DSErr> getCurrent() {
        Result<DTO, DSErr> current = delegate.getCurrent();
        // An error from the delegate is returned untouched. For a good entry, every abstraction is
        // copied into a fresh map. Only the path and a present parent path are replaced, by their
        // form relative to this view's id and root, and the new DTO names this view as its source.
        if (current.isOk()) {
          DTO original = current.get();
          HashMap<Class<?>, Result<?, DSErr>> newDTO = new HashMap<>();
          for (Map.Entry<Class<?>, ?> entry : original.getAbstractions()) {
            if (entry.getKey() == AbstractionPath.class) {
              Path path = ((AbstractionPath) entry.getValue()).getValue();
              newDTO.put(entry.getKey(), Result.ok(new ImmutableField.FieldAbstractionPath(path.relativeTo(mId, mRoot))));
            } else {
              if (entry.getKey() == AbstractionParentPath.class) {
                Optional<Path> path = ((AbstractionParentPath) entry.getValue()).getValue();
                if (path.isPresent()) {
                  newDTO.put(entry.getKey(), Result.ok(new ImmutableField.FieldAbstractionParentPath(Optional.some(path.get().relativeTo(mId, mRoot)))));
                } else {
                  newDTO.put(entry.getKey(), Result.ok(entry.getValue()));
                }
              } else {
                newDTO.put(entry.getKey(), Result.ok(entry.getValue()));
              }
            }
          }
          current = Result.ok(new DTO(VFSSubPath.this, newDTO));
        }
        return current;
      }

      @Override
      public Result<Long, DSErr> move(long entries) {
        return delegate.move(entries);
      }
    };
  }

  @Override
  public Result<DTO, DSErr> getAbstractions(Projection projection) {
    Result<DTO, DSErr> rRes = mDelegate.getAbstractions(projection);
    // TODO relativise
    return rRes;
  }
}
