/*
 * Implements the persistence service on Hibernate. A single instance builds one SessionFactory
 * from the mapping file and the JDBC settings of a DataService, then hands out HibernateSession
 * wrappers, each holding a freshly begun HibernateTransaction. Callers open a session, run save,
 * update, delete, load, get, refresh or a named Query through it, and finish with
 * disconnectSession, which commits. The static SESSION_POLICY decides whether sessions are cached
 * per ticket id and reconnected across calls, or opened and closed for each transaction. Most
 * operations that fail force-close their session, drop it from the cache and rethrow the error as
 * a PersistenceException.
 */
package org.zalbenia.core.persistence.hibernate;

import java.io.Serializable;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.ObjectDeletedException;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.cfg.Configuration;
import net.sf.hibernate.type.Type;

import org.zalbenia.core.entities.Ticket;
import org.zalbenia.core.logging.LogManager;
import org.zalbenia.core.logging.LoggingService;
import org.zalbenia.core.persistence.DataService;
import org.zalbenia.core.persistence.PersistenceException;
import org.zalbenia.core.persistence.PersistenceService;
import org.zalbenia.core.persistence.PersistenceSession;
import org.zalbenia.core.persistence.Query;
import org.zalbenia.core.repository.ObjectNotFoundException;
import org.zalbenia.core.util.ResourceLoader;

public class HibernatePersistenceService implements PersistenceService {

	/**
	 * Policy value under which one Hibernate session is kept per ticket id in sessions,
	 * disconnected after each commit and reconnected on the next openSession.
	 */
	public static final int SESSION_PER_USER = 1;

	/**
	 * Policy value under which each openSession opens a new, uncached session that
	 * disconnectSession clears and closes after committing.
	 */
	public static final int SESSION_PER_TRANSACTION = 2;

	/**
	 * Public and mutable. openSession and disconnectSession read it on every call, so a change
	 * applies to the next call, including for sessions opened under the other policy.
	 */
	public static int SESSION_POLICY = HibernatePersistenceService.SESSION_PER_TRANSACTION;

	/**
	 * Set once by getInstance; later calls return it unchanged.
	 */
	private static HibernatePersistenceService hps = null;

	/**
	 * Built once in the constructor; every session handed out is opened from it.
	 */
	private SessionFactory sessionFactory;

	private DataService dataService;

	/**
	 * Maps a ticket id to its cached HibernateSession and is filled only under SESSION_PER_USER.
	 * Single calls are synchronized, but iterating its views needs a lock on the map itself, as
	 * forceCloseSession takes.
	 */
	private Map sessions = Collections.synchronizedMap(new HashMap());

	/**
	 * Private so that instances come only through getInstance.
	 */
	private HibernatePersistenceService(DataService dataService)
			throws PersistenceException {
		this.dataService = dataService;
		try {
			// The mapping file is located through ResourceLoader; if it cannot be found or parsed,
			// the exception is wrapped by the catch below.
			URL url = ResourceLoader
					.getResourceAsURL("mappings.hbm.xml");
			Configuration cfg = new Configuration().addURL(url);
			Properties properties = new Properties();

			properties.put("hibernate.connection.driver_class", dataService
					.getDriverName());
			properties.put("hibernate.connection.username", dataService
					.getUser());
			properties.put("hibernate.connection.password", dataService
					.getPassword());
			properties.put("hibernate.connection.url", dataService.getURL());
			// The dialect is picked from the driver class name: the HSQLDB, MySQL and PostgreSQL
			// drivers named here each get their dialect, while any other driver leaves
			// hibernate.dialect unset.
			if (dataService.getDriverName().equals("org.hsqldb.jdbcDriver"))
				properties.put("hibernate.dialect",
						"net.sf.hibernate.dialect.HSQLDialect");
			else if (dataService.getDriverName().equals(
					"org.gjt.mm.mysql.Driver"))
				properties.put("hibernate.dialect",
						"net.sf.hibernate.dialect.MySQLDialect");
			else if (dataService.getDriverName()
					.equals("org.postgresql.Driver"))
				properties.put("hibernate.dialect",
						"net.sf.hibernate.dialect.PostgreSQLDialect");
			cfg.addProperties(properties);
			// A failure while building the factory, like one in the steps above, reaches the
			// caller of getInstance as a PersistenceException.
			sessionFactory = cfg.buildSessionFactory();
		} catch (Exception e) {
			throw new PersistenceException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.zalbenia.core.persistence.PersistenceService#disconnectSession(org.zalbenia.core.persistence.PersistenceSession)
	 */
	public void disconnectSession(PersistenceSession session)
			throws PersistenceException {
		// Only sessions made by this class's openSession are accepted; any other
		// PersistenceSession is rejected with its class name.
		if (!(session instanceof HibernateSession)) {
			throw new PersistenceException("Invalid session : "
					+ session.getClass());
		} else {
			// A session already closed, for instance by forceCloseSession after a failed
			// operation, is only logged, so no commit is attempted on it.
			if (!((HibernateSession) session).getSession().isOpen()) {
				LogManager
						.getLoggingService()
						.debug(
								"[HibernatePersistenceService] The session was already closed");
				return;
			}
			// The transaction is committed before the session is disconnected or closed, since
			// after either step it can no longer reach the database through that session.
			try {
				((HibernateSession) session).getTransaction().commit();
				// Under SESSION_PER_USER the session stays in sessions, only disconnected, so that
				// openSession can reconnect it; otherwise it is emptied and closed, because it was
				// never cached.
				if (SESSION_POLICY == HibernatePersistenceService.SESSION_PER_USER) {
					((HibernateSession) session).getSession().disconnect();
				} else {
					((HibernateSession) session).getSession().clear();
					((HibernateSession) session).getSession().close();
				}
			} catch (Exception e) {
				// A failed commit, disconnect or close force-closes the session and removes it
				// from the cache, so the next openSession for that ticket id opens a new session
				// instead of reusing this one.
				forceCloseSession(session);
				LoggingService loggingService = LogManager.getLoggingService();
				loggingService.error(e.getMessage(), e);
				throw new PersistenceException(e);
			}
		}
	}

	/**
	 * Releases a session after a failure. It removes every cache entry holding this exact
	 * instance, compared by identity, and then closes it. Close errors are only logged, so the
	 * caller can still throw the original exception.
	 */
	private void forceCloseSession(PersistenceSession session) {
		// Remove session from the cache
		synchronized (sessions) {
			// The map's value view must be iterated while holding the map's lock; otherwise a
			// concurrent put or remove can break the iteration.
			Iterator it = sessions.values().iterator();
			while (it.hasNext()) {
				if (it.next() == session)
					it.remove();
			}
		}
		try {
			closeSession(session);
		} catch (PersistenceException e) {
			LoggingService loggingService = LogManager.getLoggingService();
			loggingService.error(e.getMessage(), e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.zalbenia.core.persistence.PersistenceService#closeSession(org.zalbenia.core.persistence.PersistenceSession)
	 */
	public void closeSession(PersistenceSession session)
			throws PersistenceException {
		// Closes the underlying Hibernate session without committing and without touching the
		// sessions cache. Callers that cache a session remove it first, as closeSession(Ticket)
		// and forceCloseSession do.
		if (!(session instanceof HibernateSession)) {
			throw new PersistenceException("Invalid session : "
					+ session.getClass());
		} else {
			try {
				((HibernateSession) session).getSession().close();
			} catch (HibernateException e) {
				LoggingService loggingService = LogManager.getLoggingService();
				loggingService.error(e.getMessage(), e);
				throw new PersistenceException(e);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.zalbenia.core.persistence.PersistenceService#closeSession(org.zalbenia.core.entities.Ticket)
	 */
	public void closeSession(Ticket ticket) throws PersistenceException {
		// A ticket with no cached session, which covers every ticket under
		// SESSION_PER_TRANSACTION, makes this a no-op.
		HibernateSession session = (HibernateSession) sessions.get(ticket
				.getId());
		if (session == null)
			return;
		// The entry is removed before closing, so even if closing fails the ticket id no longer
		// maps to this session.
		sessions.remove(ticket.getId());
		closeSession(session);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.zalbenia.core.persistence.PersistenceService#openSession(org.zalbenia.core.entities.Ticket)
	 */
	public PersistenceSession openSession(Ticket ticket)
			throws PersistenceException {
		// Declared outside the try so that the catch can tell whether a session was obtained
		// before the failure.
		HibernateSession hibernateSession = null;
		try {
			hibernateSession = (HibernateSession) sessions
					.get(ticket
							.getId());

			// Under SESSION_PER_USER the first call for a ticket id opens and caches a session.
			// Later calls reuse it, reconnecting it if disconnectSession had disconnected it.
			if (SESSION_POLICY == HibernatePersistenceService.SESSION_PER_USER) {
				if (hibernateSession == null) {
					Session session = sessionFactory.openSession();
					hibernateSession = new HibernateSession(session);
					sessions.put(ticket.getId(), hibernateSession);
				} else {
					if (!hibernateSession.getSession().isConnected()) {
						hibernateSession.getSession().reconnect();
					}
				}
			} else {
				// Under SESSION_PER_TRANSACTION every call opens a new session that is never
				// cached; the caller ends it with disconnectSession or closeSession.
				Session session = sessionFactory.openSession();
				hibernateSession = new HibernateSession(session);
			}
			// A new transaction is begun on every open, including on a reused session, and it
			// replaces the one the wrapper held before; disconnectSession later commits it.
			HibernateTransaction transaction = new HibernateTransaction();
			transaction.setTransaction(hibernateSession.getSession()
					.beginTransaction());
			hibernateSession.setTransaction(transaction);
			return hibernateSession;
		} catch (Throwable e) {
			// Only an uncached per-transaction session is force-closed here; a cached per-user
			// session stays in the map for later calls. Throwable is caught, so errors as well as
			// exceptions come back as PersistenceException.
			if (hibernateSession != null && SESSION_POLICY != HibernatePersistenceService.SESSION_PER_USER) {
				forceCloseSession(hibernateSession);
			}
			LoggingService loggingService = LogManager.getLoggingService();
			loggingService.error(e.getMessage(), e);
			throw new PersistenceException(e);
		}
	}

	/**
	 * Gets the instance of the persistence engine
	 * 
	 * @param ds
	 *            The data service configuration
	 * @return An instance of the persistence engine
	 * @throws PersistenceException
	 */
	public static synchronized PersistenceService getInstance(DataService ds)
			throws PersistenceException {
		// Synchronized so that concurrent first calls build a single factory. Only the first
		// DataService is used, and later arguments are ignored. If the constructor throws, hps
		// stays null and the next call tries again.
		if (hps == null) {
			hps = new HibernatePersistenceService(ds);
		}
		return hps;
	}

	/**
	 * Clears a Session
	 * 
	 * @param persistenceSession
	 *            The Persistence Session.
	 * @throws PersistenceException
	 */
	public void clear(PersistenceSession persistenceSession)
			throws PersistenceException {
		// Drops every loaded object and pending change from the session, while its transaction
		// stays open.
		if (!(persistenceSession instanceof HibernateSession)) {
			throw new PersistenceException("Invalid session : "
					+ persistenceSession.getClass());
		} else
			try {
				Session session = ((HibernateSession) persistenceSession)
						.getSession();
				session.clear();
			} catch (Exception e) {
				// Here and in the operations below, a failure closes the session and removes it
				// from the cache, so the session must not be used after the exception.
				forceCloseSession(persistenceSession);
				throw new PersistenceException(e);
			}
	}

	/**
	 * Saves an entity to the Persistence Session
	 * 
	 * @param persistenceSession
	 *            The Persistence Session
	 * @param entity
	 *            The entity to be saved
	 * @return A key that identifies the object
	 * @throws PersistenceException
	 */
	public Object save(PersistenceSession persistenceSession, Object entity)
			throws PersistenceException {
		if (!(persistenceSession instanceof HibernateSession)) {
			throw new PersistenceException("Invalid session : "
					+ persistenceSession.getClass());
		} else
			try {
				Session session = ((HibernateSession) persistenceSession)
						.getSession();
				// The identifier assigned by save is returned in string form; for example, a Long
				// key 42 becomes "42".
				return session.save(entity).toString();
			} catch (Exception e) {
				forceCloseSession(persistenceSession);
				throw new PersistenceException(e);
			}
	}

	/**
	 * Saves or updates an entity in the Persistence Session
	 * 
	 * @param persistenceSession
	 *            The Persistence Session
	 * @param entity
	 *            The entity to be saved or updated
	 * @throws PersistenceException
	 */
	public void saveOrUpdate(PersistenceSession persistenceSession,
			Object entity) throws PersistenceException {
		if (!(persistenceSession instanceof HibernateSession)) {
			throw new PersistenceException("Invalid session : "
					+ persistenceSession.getClass());
		} else
			try {
				Session session = ((HibernateSession) persistenceSession)
						.getSession();
				// Hibernate chooses between insert and update from the entity's identifier and
				// mapping.
				session.saveOrUpdate(entity);
			} catch (Exception e) {
				forceCloseSession(persistenceSession);
				throw new PersistenceException(e);
			}
	}

	/**
	 * Updates an entity in the Persistence Session
	 * 
	 * @param persistenceSession
	 *            The Persistence Session
	 * @param entity
	 *            The entity to be updated
	 * @throws PersistenceException
	 */
	public void update(PersistenceSession persistenceSession,
			Object entity) throws PersistenceException {
		if (!(persistenceSession instanceof HibernateSession)) {
			throw new PersistenceException("Invalid session : "
					+ persistenceSession.getClass());
		} else
			try {
				Session session = ((HibernateSession) persistenceSession)
						.getSession();
				// Attaches the detached entity to this session, so its state is written on flush
				// or commit.
				session.update(entity);
			} catch (Exception e) {
				forceCloseSession(persistenceSession);
				throw new PersistenceException(e);
			}
	}

	/**
	 * Removes the entity from persistent storage in the database
	 * 
	 * @param persistenceSession
	 *            The Persistence Session
	 * @param entity
	 *            The entity to be deleted
	 * @throws PersistenceException
	 */
	public void delete(PersistenceSession persistenceSession,
			Object entity) throws PersistenceException {
		if (!(persistenceSession instanceof HibernateSession)) {
			throw new PersistenceException("Invalid session : "
					+ persistenceSession.getClass());
		} else
			try {
				Session session = ((HibernateSession) persistenceSession)
						.getSession();
				// An ObjectDeletedException is swallowed below and, unlike other failures, leaves
				// the session open and cached.
				session.delete(entity);
			} catch (ObjectDeletedException ode) {
				// The object was already deleted
				// There is no need to log this
				return;
			} catch (Exception e) {
				forceCloseSession(persistenceSession);
				throw new PersistenceException(e);
			}
	}

	/**
	 * Deletes the entities matched by a query
	 * 
	 * @param persistenceSession
	 * @param query
	 * @throws PersistenceException
	 */
	public void delete(PersistenceSession persistenceSession, Query query)
			throws PersistenceException {
		if (!(persistenceSession instanceof HibernateSession)) {
			throw new PersistenceException("Invalid session : "
					+ persistenceSession.getClass());
		} else
			try {
				Session session = ((HibernateSession) persistenceSession)
						.getSession();
				// Queries are matched by identity against the Query constants. Any other Query
				// deletes nothing and returns normally.
				if (query == Query.DELETE_FROM_CATEGORIES_NODES) {
					// Deletes the CategoryNode links between one node and one category: parameter
					// 0 binds the node and parameter 1 the category, both as strings.
					session
							.delete("from categoriesNodes " +
									"in class org.zalbenia.core.entities.CategoryNode " +
									"where categoriesNodes.node = ?"
									+ " and categoriesNodes.category = ?",
									new Object[] {
										parameter(Query.DELETE_FROM_CATEGORIES_NODES, 0),
										parameter(Query.DELETE_FROM_CATEGORIES_NODES, 1) },
									stringTypes(2));
				} else if (query == Query.DELETE_FROM_CN_CATEGORIES) {
					// Deletes every CategoryNode link of the single category given by parameter 0.
					session
							.delete("from categoriesNodes " +
									"in class org.zalbenia.core.entities.CategoryNode " +
									"where categoriesNodes.category = ?",
									new Object[] {
										parameter(Query.DELETE_FROM_CN_CATEGORIES, 0) },
									stringTypes(1));
				}
			} catch (ObjectDeletedException ode) {
				// The object was already deleted
				// There is no need to log this
				return;
			} catch (Exception e) {
				forceCloseSession(persistenceSession);
				throw new PersistenceException(e);
			}
	}

	/**
	 * Saves an entity with the given key
	 * 
	 * @param persistenceSession
	 *            The Persistence Session
	 * @param entity
	 *            The entity to be saved
	 * @param key
	 *            The key of the entity
	 * @throws PersistenceException
	 */
	public void save(PersistenceSession persistenceSession, Object entity,
			Serializable key) throws PersistenceException {
		if (!(persistenceSession instanceof HibernateSession)) {
			throw new PersistenceException("Invalid session : "
					+ persistenceSession.getClass());
		} else
			try {
				Session session = ((HibernateSession) persistenceSession)
						.getSession();
				// Saves under an identifier chosen by the caller instead of a generated one.
				session.save(entity, key);
			} catch (Exception e) {
				forceCloseSession(persistenceSession);
				throw new PersistenceException(e);
			}
	}

	/**
	 * Updates an entity with the given key
	 * 
	 * @param persistenceSession
	 *            The Persistence Session
	 * @param entity
	 *            The entity to be updated
	 * @param key
	 *            The key of the entity
	 * @throws PersistenceException
	 */
	public void update(PersistenceSession persistenceSession, Object entity,
			Serializable key) throws PersistenceException {
		if (!(persistenceSession instanceof HibernateSession)) {
			throw new PersistenceException("Invalid session : "
					+ persistenceSession.getClass());
		} else
			try {
				Session session = ((HibernateSession) persistenceSession)
						.getSession();
				// Uses the given key as the identifier of the detached entity instead of reading
				// it from the entity.
				session.update(entity, key);
			} catch (Exception e) {
				forceCloseSession(persistenceSession);
				throw new PersistenceException(e);
			}
	}

	/**
	 * Return the persistent instance of the given entity class with the given
	 * identifier, assuming that the instance exists.
	 * 
	 * @param persistenceSession
	 * @param clazz
	 * @param key
	 * @return The corresponding instance (an object graph)
	 * @throws PersistenceException
	 * @throws ObjectNotFoundException
	 *             If the instance does not exist
	 */
	public Object load(PersistenceSession persistenceSession, Class clazz,
			Serializable key) throws PersistenceException,
			ObjectNotFoundException {
		if (!(persistenceSession instanceof HibernateSession)) {
			throw new PersistenceException("Invalid session : "
					+ persistenceSession.getClass());
		} else
			try {
				Session session = ((HibernateSession) persistenceSession)
						.getSession();
				// load may return an uninitialized proxy, so a missing row can show up only when
				// the object is first used.
				return session.load(clazz, key);
			} catch (net.sf.hibernate.ObjectNotFoundException onfe) {
				// A missing instance is reported as the repository ObjectNotFoundException and,
				// unlike other failures, leaves the session open.
				throw new ObjectNotFoundException(onfe);
			} catch (Exception e) {
				forceCloseSession(persistenceSession);
				throw new PersistenceException(e);
			}
	}

	/**
	 * Returns the persistent instance of the given entity class with the given
	 * identifier, or null if there is none.
	 * 
	 * @throws PersistenceException
	 */
	public Object get(PersistenceSession persistenceSession, Class clazz,
			Serializable key) throws PersistenceException {
		if (!(persistenceSession instanceof HibernateSession)) {
			throw new PersistenceException("Invalid session : "
					+ persistenceSession.getClass());
		} else
			try {
				Session session = ((HibernateSession) persistenceSession)
						.getSession();
				// Returns null for a missing row instead of throwing; that is its difference from
				// load.
				return session.get(clazz, key);
			} catch (Exception e) {
				forceCloseSession(persistenceSession);
				throw new PersistenceException(e);
			}
	}

	/**
	 * Find object corresponding at Query query
	 * 
	 * @param persistenceSession
	 *            The Persistence Session
	 * @return A List-list object that contains all Objects for criteria
	 */
	public List find(PersistenceSession persistenceSession, Query query)
			throws PersistenceException {

		// Each named Query, compared by identity, maps to one fixed HQL string whose question
		// marks are filled in order from the query's parameter list. A Query must therefore carry
		// at least that many parameters. Any unmatched query yields the immutable
		// Collections.EMPTY_LIST.
		if (query == Query.FIND_ALL_GROUPS) {

			return find(persistenceSession,
					"from groups in class org.zalbenia.core.entities.Group");
		} else if (query == Query.FIND_ALL_ROLES) {
			// Roles are limited to the one repository given by parameter 0.
			return find(persistenceSession,
					"from roles " + "in class org.zalbenia.core.entities.Rol " +
							"where roles.repository = ?",
					new Object[] { parameter(Query.FIND_ALL_ROLES, 0) });
		} else if (query == Query.FIND_ALL_TOOLS) {
			return find(persistenceSession,
					"from tools in class org.zalbenia.core.entities.Tool");
		} else if (query == Query.FIND_ALL_REPOSITORIES) {
			return find(
					persistenceSession,
					"from repositories in class org.zalbenia.core.entities.Repository order by name");
		} else if (query == Query.FIND_ALL_USERS) {
			return find(persistenceSession,
					"from users in class org.zalbenia.core.entities.User order by name");
		} else if (query == Query.FIND_USERS_BY_NAME) {
			return find(persistenceSession,
					"from members in class org.zalbenia.core.entities.User where members.name = ?",
					new Object[] { parameter(Query.FIND_USERS_BY_NAME, 0) });
		} else if (query == Query.FIND_ALL_AUTHORS) {
			// Returns the authors of one repository together with those that have no repository,
			// sorted by name.
			return find(persistenceSession, "from author " +
					"in class org.zalbenia.core.entities.Author " +
					"where author.repository = ?"
					+ " or author.repository is null order by name",
					new Object[] { parameter(Query.FIND_ALL_AUTHORS, 0) });
		} else if (query == Query.FIND_BY_AUTHOR) {
			return find(persistenceSession, "from author " +
					"in class org.zalbenia.core.entities.Author " +
					"where author.name = ?",
					new Object[] { parameter(Query.FIND_BY_AUTHOR, 0) });
		} else if (query == Query.FIND_BY_AUTHOR_ID) {
			return find(persistenceSession, "from author " +
					"in class org.zalbenia.core.entities.Author " +
					"where author.id = ?",
					new Object[] { parameter(Query.FIND_BY_AUTHOR_ID, 0) });
		} else if (query == Query.FIND_ALL_CATEGORIES) {
			// Returns only the top-level categories, those with no parent, of the repository given
			// by parameter 0.
			return find(persistenceSession, "from categories " +
					"in class org.zalbenia.core.entities.Category " +
					"where categories.parent IS null " +
					"and categories.repository = ?",
					new Object[] { parameter(Query.FIND_ALL_CATEGORIES, 0) });
		} else if (query == Query.FIND_BY_CATEGORY_ID) {
			return find(persistenceSession, "from categories " +
					"in class org.zalbenia.core.entities.Category " +
					"where categories.id = ?",
					new Object[] { parameter(Query.FIND_BY_CATEGORY_ID, 0) });
		} else if (query == Query.FIND_BY_CATEGORY) {
			// Parameter 0 is the category name and parameter 1 the repository.
			return find(persistenceSession, "from category " +
					"in class org.zalbenia.core.entities.Category " +
					"where category.name = ?"
					+ " and category.repository = ?",
					new Object[] { parameter(Query.FIND_BY_CATEGORY, 0),
							parameter(Query.FIND_BY_CATEGORY, 1) });
		} else if (query == Query.FIND_BY_NOTE) {
			return find(persistenceSession, "from notes " +
					"in class org.zalbenia.core.entities.Note " +
					"where notes.id = ?",
					new Object[] { parameter(Query.FIND_BY_NOTE, 0) });
		} else if (query == Query.FIND_BY_FAVORITE_ID) {
			return find(persistenceSession, "from favorites " +
					"in class org.zalbenia.core.entities.Favorite " +
					"where favorites.id = ?",
					new Object[] { parameter(Query.FIND_BY_FAVORITE_ID, 0) });
		} else if (query == Query.FIND_BY_BOOKMARK_ID) {
			return find(persistenceSession, "from bookmarks " +
					"in class org.zalbenia.core.entities.Bookmark " +
					"where bookmarks.id = ?",
					new Object[] { parameter(Query.FIND_BY_BOOKMARK_ID, 0) });
		} else if (query == Query.FIND_BY_REPOSITORY_NAME) {
			return find(persistenceSession, "from repositories " +
					"in class org.zalbenia.core.entities.Repository " +
					"where repositories.name = ?",
					new Object[] { parameter(Query.FIND_BY_REPOSITORY_NAME, 0) });
		} else if (query == Query.FIND_BY_ROLE_NAME) {
			return find(persistenceSession,
					"from roles in class org.zalbenia.core.entities.Rol " +
							"where roles.name = ?",
					new Object[] { parameter(Query.FIND_BY_ROLE_NAME, 0) });
		} else if (query == Query.FIND_BY_GROUP_NAME) {
			return find(persistenceSession,
					"from groups in class org.zalbenia.core.entities.Group " +
							"where groups.name = ?",
					new Object[] { parameter(Query.FIND_BY_GROUP_NAME, 0) });
		} else if (query == Query.FIND_REPOSITORIES_OWNED) {
			return find(persistenceSession, "from repositories " +
					"in class org.zalbenia.core.entities.Repository " +
					"where repositories.creator = ?",
					new Object[] { parameter(Query.FIND_REPOSITORIES_OWNED, 0) });
		} else if (query == Query.FIND_CATEGORIES_BY_NODE) {
			// Returns the categories linked to a node through CategoryNode, not the CategoryNode
			// rows themselves.
			return find(persistenceSession, "select " +
					"categoriesNodes.category from " +
					"categoriesNodes " +
					"in class org.zalbenia.core.entities.CategoryNode " +
					"where categoriesNodes.node = ?",
					new Object[] { parameter(Query.FIND_CATEGORIES_BY_NODE, 0) });
		} else if (query == Query.FIND_NODES_BY_CATEGORY) {
			return find(persistenceSession, "select " +
					"categoriesNodes.node from " +
					"categoriesNodes in class org.zalbenia.core.entities.CategoryNode " +
					"where categoriesNodes.category = ?",
					new Object[] { parameter(Query.FIND_NODES_BY_CATEGORY, 0) });
		} else if (query == Query.FIND_CATEGORY_NODE) {
			// Parameter 0 binds the category and parameter 1 the node, the reverse of
			// DELETE_FROM_CATEGORIES_NODES. A non-empty result means that the link exists.
			return find(persistenceSession, "select " +
					"categoriesNodes.node from " +
					"categoriesNodes in class org.zalbenia.core.entities.CategoryNode " +
					"where categoriesNodes.category = ?"
					+ " and categoriesNodes.node = ?",
					new Object[] { parameter(Query.FIND_CATEGORY_NODE, 0),
							parameter(Query.FIND_CATEGORY_NODE, 1) });
		} else if (query == Query.FIND_RESTRICTIONS_FOR_USER) {
			// Returns the restricted nodes, not the Restriction rows, for the member given by
			// parameter 0.
			return find(persistenceSession, "select " +
					"restrictions.node from " +
					"restrictions " +
					"in class org.zalbenia.core.entities.Restriction " +
					"where restrictions.member = ?",
					new Object[] { parameter(Query.FIND_RESTRICTIONS_FOR_USER, 0) });
		} else if (query == Query.FIND_LOCKS_FOR_REPOSITORY) {
			return find(persistenceSession, "from locks " +
					"in class org.zalbenia.core.entities.Lock " +
					"where locks.repository = ?",
					new Object[] { parameter(Query.FIND_LOCKS_FOR_REPOSITORY, 0) });
		} else if (query == Query.FIND_USER_ID_BY_NAME) {
			// Queries Member rather than User and returns only the ids.
			return find(persistenceSession, "select " +
					"members.id from " +
					"members in class org.zalbenia.core.entities.Member " +
					"where members.name = ?",
					new Object[] { parameter(Query.FIND_USER_ID_BY_NAME, 0) });
		} else if (query == Query.FIND_NODE_BY_ID) {
			return find(persistenceSession, "from nodes " +
					"in class org.zalbenia.core.entities.Node " +
					"where nodes.id = ?",
					new Object[] { parameter(Query.FIND_NODE_BY_ID, 0) });

		} else if (query == Query.FIND_DIRECTORY_BY_ID) {
			return find(persistenceSession, "from directories " +
					"in class org.zalbenia.core.entities.Directory " +
					"where directories.id = ?",
					new Object[] { parameter(Query.FIND_DIRECTORY_BY_ID, 0) });
		} else if (query == Query.FIND_DOCUMENT_BY_ID) {
			return find(persistenceSession, "from documents " +
					"in class org.zalbenia.core.entities.Document " +
					"where documents.id = ?",
					new Object[] { parameter(Query.FIND_DOCUMENT_BY_ID, 0) });
		} else if (query == Query.FIND_USER_AUTHORS) {
			return find(persistenceSession, "from author " +
					"in class org.zalbenia.core.entities.Author " +
					"where author.user = ?",
					new Object[] { parameter(Query.FIND_USER_AUTHORS, 0) });
		}

		// Default empty query
		return Collections.EMPTY_LIST;

	}

	/**
	 * Reloads the entity's state from the database, overwriting in-memory changes not yet flushed.
	 */
	public void refresh(PersistenceSession persistenceSession, Object entity)
			throws PersistenceException {
		if (!(persistenceSession instanceof HibernateSession)) {
			throw new PersistenceException("Invalid session : "
					+ persistenceSession.getClass());
		} else
			try {
				Session session = ((HibernateSession) persistenceSession)
						.getSession();
				session.refresh(entity);
			} catch (Exception e) {
				forceCloseSession(persistenceSession);
				throw new PersistenceException(e);
			}
	}

	/**
	 * Runs an HQL string that has no parameters.
	 */
	private List find(PersistenceSession persistenceSession, String query)
			throws PersistenceException {
		if (!(persistenceSession instanceof HibernateSession)) {
			throw new PersistenceException("Invalid session : "
					+ persistenceSession.getClass());
		} else
			try {
				Session session = ((HibernateSession) persistenceSession)
						.getSession();
				return session.find(query);
			} catch (Exception e) {
				forceCloseSession(persistenceSession);
				throw new PersistenceException(e);
			}
	}

	/**
	 * Binds the values by position, each as a Hibernate string type. stringTypes is sized from
	 * values, so both arrays always have equal length.
	 */
	private List find(PersistenceSession persistenceSession, String query,
			Object[] values) throws PersistenceException {
		if (!(persistenceSession instanceof HibernateSession)) {
			throw new PersistenceException("Invalid session : "
					+ persistenceSession.getClass());
		} else
			try {
				Session session = ((HibernateSession) persistenceSession)
						.getSession();
				return session.find(query, values,
						stringTypes(values.length));
			} catch (Exception e) {
				forceCloseSession(persistenceSession);
				throw new PersistenceException(e);
			}
	}

	/**
	 * Converts the parameter at index with String.valueOf. A null parameter becomes the text
	 * "null", and a number becomes its decimal form; for example, 7 becomes "7".
	 */
	private static String parameter(Query query, int index) {
		return String.valueOf(query.getParameters().get(index));
	}

	/**
	 * Builds an array of count entries, all set to Hibernate.STRING. For example, stringTypes(2)
	 * gives two STRING types for a two-parameter query, and a count of 0 gives an empty array.
	 */
	private static Type[] stringTypes(int count) {
		Type[] types = new Type[count];
		Arrays.fill(types, Hibernate.STRING);
		return types;
	}

}
