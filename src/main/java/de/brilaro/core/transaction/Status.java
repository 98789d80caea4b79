/*
 * Declares ten integer transaction status codes, numbered consecutively from 0 to 9, so a status
 * can be held and compared as a plain int.
 */
package de.brilaro.core.transaction;

/**
 * Interface fields are implicitly public, static and final, so each code is a compile-time
 * constant copied into any class that reads it.
 */
public interface Status
{

	/**
	 * ACTIVE
	 */
	public final static int STATUS_ACTIVE = 0;

	/**
	 * MARKED_ROLLBACK
	 */
	public final static int STATUS_MARKED_ROLLBACK = 1;

	/**
	 * PREPARED
	 */
	public final static int STATUS_PREPARED = 2;

	/**
	 * COMMITTED
	 */
	public final static int STATUS_COMMITTED = 3;

	/**
	 * ROLLEDBACK
	 */
	public final static int STATUS_ROLLEDBACK = 4;

	/**
	 * UNKNOWN
	 */
	public final static int STATUS_UNKNOWN = 5;

	/**
	 * NO_TRANSACTION
	 */
	public final static int STATUS_NO_TRANSACTION = 6;

	/**
	 * PREPARING
	 */
	public final static int STATUS_PREPARING = 7;

	/**
	 * COMMITTING
	 */
	public final static int STATUS_COMMITTING = 8;

	/**
	 * ROLLING_BACK
	 */
	public final static int STATUS_ROLLING_BACK = 9;
}
