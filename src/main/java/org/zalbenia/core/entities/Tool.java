/*
 * Tool entity that carries only its id.
 */
package org.zalbenia.core.entities;

/**
 * A tool of the repository.
 */
public class Tool {

	private String id;
}
