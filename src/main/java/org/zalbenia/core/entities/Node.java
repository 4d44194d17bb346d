/*
 * Base entity of the repository tree's nodes, holding its repository id and two raw sets of link
 * entities: category links and restrictions.
 */
package org.zalbenia.core.entities;

import java.util.Set;

/**
 * A node of a repository's tree.
 */
public class Node {

	private String id;

	/**
	 * Id of the repository
	 */
	private String repository;

	private Set categoryNodes;

	/**
	 * Must be non-null when permissions are checked, since the security service iterates it
	 * directly.
	 */
	private Set restrictions;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRepository() {
		return repository;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	public Set getCategoryNodes() {
		return categoryNodes;
	}

	public void setCategoryNodes(Set categoryNodes) {
		this.categoryNodes = categoryNodes;
	}

	public Set getRestrictions() {
		return restrictions;
	}
}
