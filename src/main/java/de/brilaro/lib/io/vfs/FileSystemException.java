/*
 * Unchecked exception for virtual file system failures, so interface methods can declare it
 * without forcing callers to catch it.
 */
package de.brilaro.lib.io.vfs;

public class FileSystemException extends RuntimeException
{
    public FileSystemException()
    {

    }

    public FileSystemException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }

    public FileSystemException(String detailMessage)
    {
        super(detailMessage);
    }

    public FileSystemException(Throwable throwable)
    {
        super(throwable);
    }
}
