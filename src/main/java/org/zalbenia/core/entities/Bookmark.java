/*
 * Bookmark entity that carries only its id.
 */
package org.zalbenia.core.entities;

/**
 * A bookmark of the repository.
 */
public class Bookmark {

	private String id;
}
