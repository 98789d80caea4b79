/*
 * Declares an interface with no members.
 */
package de.brilaro.jkvc.unbreakable;

public interface Store
{

}
