/*
 * RepositoryException subtype for a key that matches no entity, thrown by load.
 */
package org.zalbenia.core.repository;

/**
 * No entity has the key that was asked for.
 */
public class ObjectNotFoundException extends RepositoryException {

	public ObjectNotFoundException(Throwable cause) {
		super(cause);
	}
}
