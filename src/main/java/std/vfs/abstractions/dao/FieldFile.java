package std.vfs.abstractions.dao;

import java.io.File;

// TODO unclear if this abstraction is a chicken/egg problem
public interface FieldFile extends Field<File> {
}
