/*
 * Builds a new list of the nodes that carry a restriction for the user's own id, keeping their
 * order and leaving the input list unchanged.
 */
package org.zalbenia.core.security;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.zalbenia.core.entities.Node;
import org.zalbenia.core.entities.User;

/**
 * Keeps, of a list of nodes, those that a user may read.
 */
public class FilterHelper {

	public List filter(List nodes, User user) {
		List filtered = new ArrayList();
		Iterator it = nodes.iterator();
		while (it.hasNext()) {
			Node node = (Node) it.next();
			if (DefaultSecurityServiceImpl.hasRestriction(node, user.getId())) {
				filtered.add(node);
			}
		}
		return filtered;
	}
}
