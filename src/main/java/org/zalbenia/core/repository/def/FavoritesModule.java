/*
 * Deletes favorites through the caller's session, so a deletion is committed only when that caller
 * ends its session.
 */
package org.zalbenia.core.repository.def;

import java.util.Iterator;

import org.zalbenia.core.persistence.DefaultPersistenceServiceImpl;
import org.zalbenia.core.persistence.PersistenceException;
import org.zalbenia.core.persistence.PersistenceService;
import org.zalbenia.core.persistence.PersistenceSession;
import org.zalbenia.core.persistence.Query;
import org.zalbenia.core.repository.RepositoryException;

/**
 * Favorite operations for a repository, inside the caller's session.
 */
public class FavoritesModule {

	/**
	 * Deletes the favorite with that id; an unknown id deletes nothing.
	 */
	public void deleteFavorite(PersistenceSession session, String favoriteId)
			throws RepositoryException {
		PersistenceService ps = DefaultPersistenceServiceImpl.getInstance();
		try {
			// The parameters go on the shared query right before the find. Each match is then
			// deleted in turn, so zero matches deletes nothing, and a failure midway leaves the
			// earlier deletions pending in the session.
			Query.FIND_BY_FAVORITE_ID.setParameters(new String[] { favoriteId });
			Iterator it = ps.find(session, Query.FIND_BY_FAVORITE_ID).iterator();
			while (it.hasNext()) {
				ps.delete(session, it.next());
			}
		} catch (PersistenceException e) {
			throw new RepositoryException(e);
		}
	}
}
