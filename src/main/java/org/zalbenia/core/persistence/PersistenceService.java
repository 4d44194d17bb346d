/*
 * Contract the modules and the example use for every database access. A caller opens a session for
 * a ticket, runs saves, loads and named queries through it, then ends it. Every operation takes
 * the session explicitly, so several calls share one transaction until disconnectSession commits
 * it.
 */
package org.zalbenia.core.persistence;

import java.io.Serializable;
import java.util.List;

import org.zalbenia.core.entities.Ticket;
import org.zalbenia.core.repository.ObjectNotFoundException;

/**
 * Sessions, entity operations and named queries over the repository database.
 */
public interface PersistenceService {

	/**
	 * Opens a session for the ticket and begins its transaction.
	 */
	public PersistenceSession openSession(Ticket ticket) throws PersistenceException;

	/**
	 * Commits the session's transaction and releases the session.
	 */
	public void disconnectSession(PersistenceSession session) throws PersistenceException;

	/**
	 * Closes the given session; closeSession(Ticket) reaches a session through its ticket instead,
	 * since sessions are kept per ticket.
	 */
	public void closeSession(PersistenceSession session) throws PersistenceException;

	/**
	 * Closes the session kept for the ticket, if any.
	 */
	public void closeSession(Ticket ticket) throws PersistenceException;

	public void clear(PersistenceSession session) throws PersistenceException;

	/**
	 * @return The generated key of the entity
	 */
	public Object save(PersistenceSession session, Object entity) throws PersistenceException;

	public void save(PersistenceSession session, Object entity, Serializable key)
			throws PersistenceException;

	public void saveOrUpdate(PersistenceSession session, Object entity) throws PersistenceException;

	public void update(PersistenceSession session, Object entity) throws PersistenceException;

	public void update(PersistenceSession session, Object entity, Serializable key)
			throws PersistenceException;

	/**
	 * Deletes one entity; the favorites module passes each result of a find here, one at a time.
	 */
	public void delete(PersistenceSession session, Object entity) throws PersistenceException;

	/**
	 * Deletes the entities matched by one of the Query.DELETE_* queries.
	 */
	public void delete(PersistenceSession session, Query query) throws PersistenceException;

	/**
	 * @throws ObjectNotFoundException
	 *             If there is no entity with that key
	 */
	public Object load(PersistenceSession session, Class clazz, Serializable key)
			throws PersistenceException, ObjectNotFoundException;

	/**
	 * @return The entity, or null if there is none with that key
	 */
	public Object get(PersistenceSession session, Class clazz, Serializable key)
			throws PersistenceException;

	/**
	 * Runs one of the Query.FIND_* queries with the parameters set on it.
	 */
	public List find(PersistenceSession session, Query query) throws PersistenceException;

	public void refresh(PersistenceSession session, Object entity) throws PersistenceException;
}
