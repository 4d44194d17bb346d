/*
 * Eager singleton that looks entities up in a session the caller already holds, so the lookups
 * join that caller's transaction. It owns one FavoritesModule, shared by every caller of
 * getInstance.
 */
package org.zalbenia.core.repository;

import org.zalbenia.core.entities.Node;
import org.zalbenia.core.entities.Repository;
import org.zalbenia.core.persistence.DefaultPersistenceServiceImpl;
import org.zalbenia.core.persistence.PersistenceException;
import org.zalbenia.core.persistence.PersistenceSession;
import org.zalbenia.core.repository.def.FavoritesModule;

/**
 * Repository service: finds repositories and nodes inside a caller's session, and holds the
 * modules of the repository.
 */
public class DefaultRepositoryServiceImpl {

	private static DefaultRepositoryServiceImpl instance = new DefaultRepositoryServiceImpl();

	private FavoritesModule favoritesModule = new FavoritesModule();

	public static DefaultRepositoryServiceImpl getInstance() {
		return instance;
	}

	public FavoritesModule getFavoritesModule() {
		return favoritesModule;
	}

	/**
	 * @return The node, or null if there is none with that id
	 */
	public Node internalFindNode(PersistenceSession session, String id) throws RepositoryException {
		try {
			return (Node) DefaultPersistenceServiceImpl.getInstance().get(session, Node.class, id);
		} catch (PersistenceException e) {
			// Any persistence failure reaches the caller as a RepositoryException with the
			// original as its cause.
			throw new RepositoryException(e);
		}
	}

	/**
	 * @throws ObjectNotFoundException
	 *             If there is no repository with that id
	 */
	public Repository internalFindRepository(PersistenceSession session, String id)
			throws RepositoryException {
		try {
			// Uses load, which throws ObjectNotFoundException for an unknown id. That is a
			// RepositoryException rather than a PersistenceException, so it passes the catch below
			// unwrapped, as does a RepositoryException from getInstance.
			return (Repository) DefaultPersistenceServiceImpl.getInstance().load(session,
					Repository.class, id);
		} catch (PersistenceException e) {
			throw new RepositoryException(e);
		}
	}
}
