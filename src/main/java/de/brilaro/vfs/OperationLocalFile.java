package de.brilaro.vfs;

/**
 * The local file behind an item: the same operation as the first generation's
 * {@link de.brilaro.lib.io.vfs.ops.OperationLocalFile}, under the name this package uses.
 */
public interface OperationLocalFile extends de.brilaro.lib.io.vfs.ops.OperationLocalFile {
}
