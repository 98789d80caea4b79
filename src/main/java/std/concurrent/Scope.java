package std.concurrent;

/**
 * A lifetime that tasks can be bound to: when it ends, its tasks are interrupted.
 */
public interface Scope {
	/**
	 * Registers the task; returns false when the scope has already ended.
	 */
	boolean attach(Task<?> task);
}
