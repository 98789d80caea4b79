package de.brilaro.core.jdbc.queue;

import java.sql.SQLException;

/**
 * Work on a JDBC object that the {@link JDBCExecutor} runs on its thread.
 */
public interface JDBCFunction<Input, E> {

	/**
	 * Declares SQLException so implementations can pass JDBC failures on unwrapped.
	 */
	E apply(Input input) throws SQLException;
}
