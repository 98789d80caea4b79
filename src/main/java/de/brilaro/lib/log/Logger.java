/*
 * Debug-message and error logging calls, optionally tagged with a method name.
 */
package de.brilaro.lib.log;

public interface Logger {
	public void d(String message);
	public void d(String method, String message);
	public void e(String method, Throwable t);
	public void e(Throwable t);
}
