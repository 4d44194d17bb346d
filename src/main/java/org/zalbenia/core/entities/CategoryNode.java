/*
 * Join entity between a Node and a Category, so a node may sit in several categories and a
 * category may hold several nodes.
 */
package org.zalbenia.core.entities;

/**
 * Links a node to a category.
 */
public class CategoryNode {

	private String id;

	private Node node;

	private Category category;

	public void setId(String id) {
		this.id = id;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}
}
