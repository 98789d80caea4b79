/*
 * Unchecked exception whose message names the requested abstraction type and the class of the
 * object that lacks it.
 */
package de.brilaro.vfs;

/**
 * Thrown if an Abstraction is unkown
 */
public class UnkownAbstractionException
        extends RuntimeException
{

    private static final long serialVersionUID = 7909899229619776531L;

    public UnkownAbstractionException(Object source, Class<?> abstraction)
    {
        super("Operation " + abstraction.getName() +
                " is unkown to " + source.getClass().getName());
    }
}
