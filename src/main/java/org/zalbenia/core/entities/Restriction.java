/*
 * Entity granting one member read and write access to one node; the member is held as an id
 * string.
 */
package org.zalbenia.core.entities;

/**
 * Links a node to a member who may read and write it.
 */
public class Restriction {

	private String id;

	private Node node;

	/**
	 * Id of the user or group
	 */
	private String member;

	public void setNode(Node node) {
		this.node = node;
	}

	public String getMember() {
		return member;
	}

	public void setMember(String member) {
		this.member = member;
	}
}
