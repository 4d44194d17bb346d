/*
 * Member subtype that adds only an admin flag, with its getter and setter.
 */
package org.zalbenia.core.entities;

/**
 * A user; administrators see every node of a category.
 */
public class User extends Member {

	private boolean admin;

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}
}
