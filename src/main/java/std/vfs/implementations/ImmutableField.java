/*
 * Wraps one value, fixed at construction, as a Field that callers can read but not replace. Each
 * nested subclass binds the value type and adds one abstraction marker interface. This lets the
 * local-file and sub-path data sources put these fields straight into a DTO's abstraction map,
 * keyed by that interface. None of the subclasses adds state or checks, and a null value is stored
 * and returned as is.
 */
package std.vfs.implementations;

import java.io.File;

import std.Optional;
import std.vfs.abstractions.dao.AbstractionDisplayName;
import std.vfs.abstractions.dao.AbstractionEntryType;
import std.vfs.abstractions.dao.AbstractionLastMod;
import std.vfs.abstractions.dao.AbstractionLocalFile;
import std.vfs.abstractions.dao.AbstractionParentPath;
import std.vfs.abstractions.dao.AbstractionPath;
import std.vfs.abstractions.dao.Field;
import std.vfs.abstractions.dao.Path;

public class ImmutableField<T> implements Field<T> {
  private final T mValue;

  public ImmutableField(T value) {
    mValue = value;
  }

  /**
   * Final, so no subclass can change what a stored value reads as.
   */
  @Override
  public final T getValue() {
    return mValue;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "("+mValue+")";
  }

  public static class FieldAbstractionDisplayName extends ImmutableField<String> implements AbstractionDisplayName {
    public FieldAbstractionDisplayName(String value) {
      super(value);
    }
  }

  public static class FieldAbstractionLastMod extends ImmutableField<Long> implements AbstractionLastMod {
    /**
     * Takes a primitive long, which is boxed to Long when passed up, so a null time cannot be
     * given here.
     */
    public FieldAbstractionLastMod(long value) {
      super(value);
    }
  }

  public static class FieldAbstractionEntryType extends ImmutableField<AbstractionEntryType.EntryType> implements AbstractionEntryType {
    public FieldAbstractionEntryType(AbstractionEntryType.EntryType value) {
      super(value);
    }
  }

  public static class FieldAbstractionLocalFile extends ImmutableField<File> implements AbstractionLocalFile {
    public FieldAbstractionLocalFile(File value) {
      super(value);
    }
  }

  public static class FieldAbstractionParentPath extends ImmutableField<Optional<Path>> implements AbstractionParentPath {
    public FieldAbstractionParentPath(Optional<Path> value) {
      super(value);
    }
  }

  public static class FieldAbstractionPath extends ImmutableField<Path> implements AbstractionPath {
    public FieldAbstractionPath(Path value) {
      super(value);
    }
  }
}
