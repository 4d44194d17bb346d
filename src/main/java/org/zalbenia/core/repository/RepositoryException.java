/*
 * Checked failure of a repository operation, always built around a cause.
 */
package org.zalbenia.core.repository;

/**
 * Failure of a repository operation.
 */
public class RepositoryException extends Exception {

	public RepositoryException(Throwable cause) {
		super(cause);
	}
}
