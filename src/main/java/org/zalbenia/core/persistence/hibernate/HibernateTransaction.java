/*
 * Wraps a Hibernate transaction so that callers commit or roll back through
 * PersistenceTransaction, with Hibernate errors rethrown as PersistenceException.
 */
package org.zalbenia.core.persistence.hibernate;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Transaction;

import org.zalbenia.core.persistence.PersistenceException;
import org.zalbenia.core.persistence.PersistenceTransaction;

/**
 * A transaction
 */
public class HibernateTransaction implements PersistenceTransaction {

	/**
	 * Must be set with setTransaction before commit or rollback is called; openSession sets it
	 * right after beginning the transaction.
	 */
	private Transaction transaction;

	public void commit() throws PersistenceException {
		try {
			transaction.commit();
		} catch (HibernateException e) {
			throw new PersistenceException(e);
		}
	}

	public void rollback() throws PersistenceException {
		try {
			transaction.rollback();
		} catch (HibernateException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * @return Returns the transaction.
	 */
	public Transaction getTransaction() {
		return transaction;
	}

	/**
	 * @param transaction
	 *            The transaction to set.
	 */
	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}

}
