/*
 * Entity pairing a node with the category it is a favorite in; its id is exposed only through a
 * getter.
 */
package org.zalbenia.core.entities;

/**
 * A node marked as favorite in a category.
 */
public class Favorite {

	private String id;

	private Node node;

	private Category category;

	public String getId() {
		return id;
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public void setCategory(Category category) {
		this.category = category;
	}
}
