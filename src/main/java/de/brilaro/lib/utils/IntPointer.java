/*
 * Mutable int holder, starting at 0 by default; set returns the same object.
 */
package de.brilaro.lib.utils;

public class IntPointer
{
  public int val;

  public IntPointer(int val)
  {
	this.val = val;
  }

  public IntPointer()
  {
	this.val = 0;
  }

  public final IntPointer set(int v)
  {
	this.val = v;
	return this;
  }
}
