package org.zalbenia.core.persistence.hibernate;

import java.sql.Connection;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;

import org.zalbenia.core.persistence.PersistenceException;
import org.zalbenia.core.persistence.PersistenceSession;
import org.zalbenia.core.persistence.PersistenceTransaction;

/**
 * A persistence session
 */
public class HibernateSession implements PersistenceSession {

	/**
	 * Hibernate session wrapped by this object; set once in the constructor.
	 */
	private Session session;

	/**
	 * Replaced by every openSession call; it is the one disconnectSession commits.
	 */
	private HibernateTransaction transaction;

	/**
	 * @return Returns the transaction.
	 */
	public PersistenceTransaction getTransaction() {
		return transaction;
	}

	/**
	 * @param transaction
	 *            The transaction to set.
	 */
	public void setTransaction(HibernateTransaction transaction) {
		this.transaction = transaction;
	}

	/**
	 * Constructor
	 * 
	 * @param session
	 *            The Hibernate Session
	 */
	public HibernateSession(Session session) {
		this.session = session;
	}

	/**
	 * @return Returns the session.
	 */
	public Session getSession() {
		return session;
	}

	public Connection getConnection() throws PersistenceException {
		try {
			// The JDBC connection currently held by the Hibernate session; Hibernate errors are
			// wrapped.
			return session.connection();
		} catch (HibernateException he) {
			throw new PersistenceException(he);
		}
	}

}
