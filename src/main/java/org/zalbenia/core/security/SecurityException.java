/*
 * Checked exception for a refused node access, built from a message.
 */
package org.zalbenia.core.security;

/**
 * A member may not do what was asked on a node.
 */
public class SecurityException extends Exception {

	public SecurityException(String message) {
		super(message);
	}
}
