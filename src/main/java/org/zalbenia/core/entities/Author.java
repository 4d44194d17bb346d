/*
 * Plain entity for an author, tying a name to a repository id and to a user id, both held as
 * strings rather than as references.
 */
package org.zalbenia.core.entities;

/**
 * An author of documents, of one repository or of none.
 */
public class Author {

	private String id;

	private String name;

	/**
	 * Id of the repository
	 */
	private String repository;

	/**
	 * Id of the user
	 */
	private String user;

	public void setName(String name) {
		this.name = name;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
