/*
 * Lock entity that records only its id and the id string of its repository.
 */
package org.zalbenia.core.entities;

/**
 * A lock held in a repository.
 */
public class Lock {

	private String id;

	/**
	 * Id of the repository
	 */
	private String repository;

	public void setRepository(String repository) {
		this.repository = repository;
	}
}
