/*
 * Session key entity: the caller sets its id, and it carries the user it stands for.
 */
package org.zalbenia.core.entities;

/**
 * A user's pass to the repository; the persistence service keys its sessions by the ticket id.
 */
public class Ticket {

	private String id;

	private User user;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
