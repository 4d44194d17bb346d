/*
 * Entity for a category: a tree node with an optional parent reference, a raw set of
 * sub-categories, a repository id string, a date and a set of favorites.
 */
package org.zalbenia.core.entities;

import java.util.Date;
import java.util.Set;

/**
 * A category of a repository, top-level or under a parent category.
 */
public class Category {

	private String id;

	private String name;

	private String description;

	/**
	 * Null for a top-level category; the tests read a category created with no parent back with a
	 * null parent.
	 */
	private Category parent;

	/**
	 * Id of the repository
	 */
	private String repository;

	private Date date;

	/**
	 * The sub-categories
	 */
	private Set categories;

	private Set favorites;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Category getParent() {
		return parent;
	}

	public void setParent(Category parent) {
		this.parent = parent;
	}

	public String getRepository() {
		return repository;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Set getCategories() {
		return categories;
	}

	public void setCategories(Set categories) {
		this.categories = categories;
	}

	public Set getFavorites() {
		return favorites;
	}
}
