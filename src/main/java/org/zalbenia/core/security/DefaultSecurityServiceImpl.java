/*
 * Grants access by restriction only. Read and write checks both ask hasRestriction, so a member
 * who may read a node may also write it, and the admin flag plays no part here. Its
 * SecurityException is this package's checked type, not java.lang.SecurityException.
 */
package org.zalbenia.core.security;

import java.util.Iterator;

import org.zalbenia.core.entities.Node;
import org.zalbenia.core.entities.Restriction;
import org.zalbenia.core.entities.User;
import org.zalbenia.core.persistence.DefaultPersistenceServiceImpl;
import org.zalbenia.core.persistence.PersistenceException;
import org.zalbenia.core.persistence.PersistenceSession;
import org.zalbenia.core.repository.RepositoryException;

/**
 * Security service. A member may read and write a node when one of the node's restrictions
 * links it to that member's id.
 */
public class DefaultSecurityServiceImpl {

	private static DefaultSecurityServiceImpl instance = new DefaultSecurityServiceImpl();

	public static DefaultSecurityServiceImpl getInstance() {
		return instance;
	}

	/**
	 * @throws ObjectNotFoundException
	 *             If there is no user with that id
	 */
	public User internalFindUser(PersistenceSession session, String userId) throws RepositoryException {
		try {
			// load throws ObjectNotFoundException for an unknown id; being a RepositoryException,
			// it passes the catch unwrapped.
			return (User) DefaultPersistenceServiceImpl.getInstance().load(session, User.class, userId);
		} catch (PersistenceException e) {
			throw new RepositoryException(e);
		}
	}

	public void checkReadPermissions(Node node, String userId) throws SecurityException {
		if (!hasRestriction(node, userId)) {
			throw new SecurityException("[DefaultSecurityServiceImpl] User " + userId
					+ " can not read node " + node.getId());
		}
	}

	public void checkWritePermissions(Node node, String userId) throws SecurityException {
		if (!hasRestriction(node, userId)) {
			throw new SecurityException("[DefaultSecurityServiceImpl] User " + userId
					+ " can not write node " + node.getId());
		}
	}

	/**
	 * @return Whether a restriction links the node to the member
	 */
	static boolean hasRestriction(Node node, String memberId) {
		// Scans the node's restrictions in turn and stops at the first whose member id equals
		// memberId. Only that exact id matches, so a user's groups are not consulted: restrictions
		// for u1 and g2 give true for u1 and false for u3.
		Iterator it = node.getRestrictions().iterator();
		while (it.hasNext()) {
			if (((Restriction) it.next()).getMember().equals(memberId)) {
				return true;
			}
		}
		return false;
	}
}
