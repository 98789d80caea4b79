package de.brilaro.lib.io.vfs;

/**
 * These are operations which can be issued against the receiver object.
 */
public interface ObjectOperation
{

}
