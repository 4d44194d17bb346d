/*
 * Named query handles: each constant is a distinct instance that carries no query text, so the
 * constants differ only by identity. Each one holds a list of parameter values that the caller
 * sets.
 */
package org.zalbenia.core.persistence;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A named query of the persistence service. The constants are shared, so a caller sets the
 * parameters right before it runs the query.
 */
public class Query {

	public static final Query DELETE_FROM_CATEGORIES_NODES = new Query();
	public static final Query DELETE_FROM_CN_CATEGORIES = new Query();
	public static final Query FIND_ALL_AUTHORS = new Query();
	public static final Query FIND_ALL_CATEGORIES = new Query();
	public static final Query FIND_ALL_GROUPS = new Query();
	public static final Query FIND_ALL_REPOSITORIES = new Query();
	public static final Query FIND_ALL_ROLES = new Query();
	public static final Query FIND_ALL_TOOLS = new Query();
	public static final Query FIND_ALL_USERS = new Query();
	public static final Query FIND_BY_AUTHOR = new Query();
	public static final Query FIND_BY_AUTHOR_ID = new Query();
	public static final Query FIND_BY_BOOKMARK_ID = new Query();
	public static final Query FIND_BY_CATEGORY = new Query();
	public static final Query FIND_BY_CATEGORY_ID = new Query();
	public static final Query FIND_BY_FAVORITE_ID = new Query();
	public static final Query FIND_BY_GROUP_NAME = new Query();
	public static final Query FIND_BY_NOTE = new Query();
	public static final Query FIND_BY_REPOSITORY_NAME = new Query();
	public static final Query FIND_BY_ROLE_NAME = new Query();
	public static final Query FIND_CATEGORIES_BY_NODE = new Query();
	public static final Query FIND_CATEGORY_NODE = new Query();
	public static final Query FIND_DIRECTORY_BY_ID = new Query();
	public static final Query FIND_DOCUMENT_BY_ID = new Query();
	public static final Query FIND_LOCKS_FOR_REPOSITORY = new Query();
	public static final Query FIND_NODES_BY_CATEGORY = new Query();
	public static final Query FIND_NODE_BY_ID = new Query();
	public static final Query FIND_REPOSITORIES_OWNED = new Query();
	public static final Query FIND_RESTRICTIONS_FOR_USER = new Query();
	public static final Query FIND_USERS_BY_NAME = new Query();
	public static final Query FIND_USER_AUTHORS = new Query();
	public static final Query FIND_USER_ID_BY_NAME = new Query();

	/**
	 * Starts as the empty list, so a query run before any setParameters has no values. The values
	 * from one call stay in place for every later run until they are replaced.
	 */
	private List parameters = Collections.EMPTY_LIST;

	/**
	 * @param parameters
	 *            The values of the query's placeholders, in their order
	 */
	public void setParameters(Object[] parameters) {
		// Arrays.asList wraps the given array instead of copying it, so the list is fixed-size and
		// later writes to the array show through; a null array throws NullPointerException. For
		// example, setParameters(new String[] { id }) gives a one-element list holding id.
		this.parameters = Arrays.asList(parameters);
	}

	/**
	 * Returns the stored list itself; before any set, that is Collections.EMPTY_LIST, which
	 * rejects changes.
	 */
	public List getParameters() {
		return parameters;
	}
}
