/*
 * Log message converter that renders any Throwable as its stack trace text through
 * GlobalExceptionHandler.
 */
package de.brilaro.lib.utils.logconverter;

import de.brilaro.lib.utils.GlobalExceptionHandler;
import de.brilaro.lib.utils.LogFactory;

public class ThrowableConverter implements LogFactory.MessageObjectConverter<Throwable> {

	@Override
	public String convert(Throwable obj) {
		return GlobalExceptionHandler.getStackTrace(obj);
	}

	@Override
	public boolean isConvertible(Object o) {
		// instanceof is false for null, so a null object is never convertible.
		return (o instanceof Throwable);
	}

}
