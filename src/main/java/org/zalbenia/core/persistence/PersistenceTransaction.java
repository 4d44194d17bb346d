/*
 * Transaction handle whose only operation is commit.
 */
package org.zalbenia.core.persistence;

/**
 * A transaction of a persistence session
 */
public interface PersistenceTransaction {

	public void commit() throws PersistenceException;
}
