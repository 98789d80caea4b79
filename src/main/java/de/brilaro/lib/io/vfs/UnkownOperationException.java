/*
 * Unchecked exception that names the requested operation class and the receiver's class that lacks
 * it.
 */
package de.brilaro.lib.io.vfs;

public class UnkownOperationException extends RuntimeException
{

    public UnkownOperationException(Object parent, Class<?> c)
    {
        super("Operation " + c.getName() + " is unkown to " + parent.getClass().getName());

    }

}
