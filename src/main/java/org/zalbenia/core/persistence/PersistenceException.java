/*
 * Checked failure of the data or persistence service, built from a message or from a cause.
 */
package org.zalbenia.core.persistence;

/**
 * Failure of the data or persistence service.
 */
public class PersistenceException extends Exception {

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(Throwable cause) {
		super(cause);
	}
}
