/*
 * Entity for a repository: the root node of its tree, the creator's user id and the raw set of its
 * top-level categories.
 */
package org.zalbenia.core.entities;

import java.util.Set;

/**
 * A repository: a tree of nodes under its root, and its categories.
 */
public class Repository {

	private String id;

	private String name;

	/**
	 * Id of the user who created it
	 */
	private String creator;

	/**
	 * The example saves this root node before it saves the repository that refers to it.
	 */
	private Node root;

	/**
	 * The categories with no parent
	 */
	private Set categories;

	public String getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Node getRoot() {
		return root;
	}

	public void setRoot(Node root) {
		this.root = root;
	}

	public Set getCategories() {
		return categories;
	}

	public void setCategories(Set categories) {
		this.categories = categories;
	}
}
