/*
 * Abstract base of User and Group holding the id and the name; the id has no setter here.
 */
package org.zalbenia.core.entities;

/**
 * A user or a group of the repository.
 */
public abstract class Member {

	private String id;

	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
