/*
 * Role entity naming a role within one repository, which it refers to by id string.
 */
package org.zalbenia.core.entities;

/**
 * A role within a repository.
 */
public class Rol {

	private String id;

	private String name;

	/**
	 * Id of the repository
	 */
	private String repository;

	public void setName(String name) {
		this.name = name;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}
}
