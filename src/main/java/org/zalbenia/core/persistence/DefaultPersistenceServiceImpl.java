/*
 * Builds the persistence service by handing the default data service's settings to the Hibernate
 * service. A persistence failure becomes a RepositoryException with that failure as its cause.
 */
package org.zalbenia.core.persistence;

import org.zalbenia.core.persistence.data.DefaultDataServiceImpl;
import org.zalbenia.core.persistence.hibernate.HibernatePersistenceService;
import org.zalbenia.core.repository.RepositoryException;

/**
 * Gives the program's persistence service: Hibernate over the settings of the data service.
 */
public class DefaultPersistenceServiceImpl {

	public static PersistenceService getInstance() throws RepositoryException {
		try {
			return HibernatePersistenceService.getInstance(DefaultDataServiceImpl.getInstance());
		} catch (PersistenceException e) {
			throw new RepositoryException(e);
		}
	}
}
