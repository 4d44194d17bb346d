package org.zalbenia.core.persistence;

/**
 * A session of the persistence service, opened by PersistenceService.openSession
 */
public interface PersistenceSession {
}
