/*
 * Note entity that carries only its id.
 */
package org.zalbenia.core.entities;

/**
 * A note of the repository.
 */
public class Note {

	private String id;
}
