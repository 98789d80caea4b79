/*
 * Commit-or-rollback handle returned by Session.beginTransaction.
 */
package de.brilaro.jkvc;

public interface Transaction {
	void commit() throws KVCException;
	void rollback() throws KVCException;
}
