/*
 * One-step callback: process turns a context into a result, and any exception it throws reaches
 * the caller.
 */
package de.brilaro.keyvalue;

public interface ICustomTransactionStage<Context, Type> {
	Type process(Context context) throws Exception;
}
