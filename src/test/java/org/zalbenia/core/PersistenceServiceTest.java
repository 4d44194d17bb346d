/*
 * Exercises the shared persistence service in three ways: session reuse under the per-user policy,
 * the life cycle of entities across separate sessions, and named queries together with their
 * deletes. Each phase opens a session from a ticket, works in it and disconnects it. Objects
 * changed between phases are therefore detached and must be brought back with update or
 * saveOrUpdate. Because the database outlives the runs, data is keyed by unique() ids. Checks only
 * require that results contain this run's rows, never exact sizes.
 */
package org.zalbenia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;
import org.zalbenia.core.entities.Author;
import org.zalbenia.core.entities.Bookmark;
import org.zalbenia.core.entities.Category;
import org.zalbenia.core.entities.CategoryNode;
import org.zalbenia.core.entities.Directory;
import org.zalbenia.core.entities.Document;
import org.zalbenia.core.entities.Favorite;
import org.zalbenia.core.entities.Group;
import org.zalbenia.core.entities.Lock;
import org.zalbenia.core.entities.Note;
import org.zalbenia.core.entities.Repository;
import org.zalbenia.core.entities.Restriction;
import org.zalbenia.core.entities.Rol;
import org.zalbenia.core.entities.Ticket;
import org.zalbenia.core.entities.Tool;
import org.zalbenia.core.entities.User;
import org.zalbenia.core.persistence.PersistenceException;
import org.zalbenia.core.persistence.PersistenceSession;
import org.zalbenia.core.persistence.Query;
import org.zalbenia.core.persistence.hibernate.HibernatePersistenceService;
import org.zalbenia.core.repository.ObjectNotFoundException;

public class PersistenceServiceTest extends ServiceTestCase {

	@Test
	public void sessionPerUserIsKeptUntilClosedOrFailed() throws Exception {
		// SESSION_POLICY is a static global, so the finally restores SESSION_PER_TRANSACTION, the
		// value the other tests run with.
		HibernatePersistenceService.SESSION_POLICY = HibernatePersistenceService.SESSION_PER_USER;
		try {
			Ticket ticket = ticket(false);
			PersistenceSession first = ps.openSession(ticket);
			ps.disconnectSession(first);
			PersistenceSession again = ps.openSession(ticket);
			// Under this policy a disconnected session stays bound to the ticket, so reopening
			// gives the same object.
			assertSame(first, again);
			try {
				// A plain Object has no mapping, so save must throw PersistenceException. The next
				// open then returns a new session, showing the failed one was dropped.
				ps.save(again, new Object());
				fail("an unmapped object was saved");
			} catch (PersistenceException expected) {
			}
			PersistenceSession afterFailure = ps.openSession(ticket);
			assertNotSame(first, afterFailure);
			ps.disconnectSession(afterFailure);
			// closeSession by ticket ends the kept session, so the following open builds a new
			// one.
			ps.closeSession(ticket);
			PersistenceSession afterClose = ps.openSession(ticket);
			assertNotSame(afterFailure, afterClose);
			ps.disconnectSession(afterClose);
			ps.closeSession(ticket);
		} finally {
			HibernatePersistenceService.SESSION_POLICY = HibernatePersistenceService.SESSION_PER_TRANSACTION;
		}
	}

	@Test
	public void entitiesAreSavedChangedLoadedAndDeleted() throws Exception {
		Ticket ticket = ticket(false);
		PersistenceSession session = ps.openSession(ticket);
		User user = new User();
		user.setName("first");
		Object id = ps.save(session, user);
		// save returns the generated identifier, and it is the same one set on the user.
		assertEquals(user.getId(), id);
		Group group = new Group();
		String groupKey = unique();
		// The group is stored under an explicitly given key. Its later update and get use that
		// same key.
		ps.save(session, group, groupKey);
		ps.disconnectSession(session);

		user.setName("second");
		group.setName("named");
		User other = new User();
		session = ps.openSession(ticket);
		// user and group were changed after their session was disconnected, so update reattaches
		// them. other was never saved, so saveOrUpdate inserts it and gives it the id checked
		// below.
		ps.update(session, user);
		ps.update(session, group, groupKey);
		ps.saveOrUpdate(session, other);
		ps.disconnectSession(session);

		session = ps.openSession(ticket);
		User loaded = (User) ps.load(session, User.class, user.getId());
		assertEquals("second", loaded.getName());
		assertEquals("named", ((Group) ps.get(session, Group.class, groupKey)).getName());
		assertTrue(ps.get(session, User.class, other.getId()) instanceof User);
		loaded.setName("changed in memory");
		// refresh rereads the row and overwrites the unsaved in-memory name, so "second" comes
		// back.
		ps.refresh(session, loaded);
		assertEquals("second", loaded.getName());
		ps.clear(session);
		// After clear the session no longer holds loaded, so load returns a new instance.
		assertNotSame(loaded, ps.load(session, User.class, user.getId()));
		ps.delete(session, group);
		// A second delete of the same group in one session must not throw.
		ps.delete(session, group);
		ps.disconnectSession(session);

		session = ps.openSession(ticket);
		// For a missing row, get returns null while load throws ObjectNotFoundException.
		assertNull(ps.get(session, Group.class, groupKey));
		try {
			ps.load(session, Group.class, groupKey);
			fail("a deleted group was loaded");
		} catch (ObjectNotFoundException expected) {
		}
		ps.disconnectSession(session);
	}

	@Test
	public void namedQueriesFindAndDeleteWhatTheySelect() throws Exception {
		PersistenceSession session = ps.openSession(ticket(false));
		String key = unique();
		User user = new User();
		user.setName(key);
		// The user is saved apart from the entities array. Its id serves as the repository
		// creator, the user author's user and a query parameter.
		String userId = (String) ps.save(session, user);
		Group group = new Group();
		group.setName(key);
		Rol rol = new Rol();
		rol.setName(key);
		rol.setRepository(key);
		Directory directory = new Directory();
		Document document = new Document();
		Repository repository = new Repository();
		repository.setName(key);
		repository.setCreator(userId);
		repository.setRoot(directory);
		Category category = new Category();
		category.setName(key);
		category.setRepository(key);
		Author author = new Author();
		author.setName(key);
		author.setRepository(key);
		Author userAuthor = new Author();
		userAuthor.setUser(userId);
		Lock lock = new Lock();
		lock.setRepository(key);
		CategoryNode link = new CategoryNode();
		link.setNode(document);
		link.setCategory(category);
		Restriction restriction = new Restriction();
		restriction.setNode(document);
		restriction.setMember(key);
		Object[] entities = { group, rol, directory, document, repository, category, author,
				userAuthor, lock, link, restriction, new Tool(), new Note(), new Bookmark(),
				new Favorite() };
		// The order of entities fixes the indices used below: ids[2] directory, ids[3] document,
		// ids[5] category, ids[6] author, ids[12] note, ids[13] bookmark, ids[14] favorite, and
		// entities[11] is the Tool. Moving an entry shifts all of them.
		String[] ids = new String[entities.length];
		for (int i = 0; i < entities.length; i++) {
			ids[i] = (String) ps.save(session, entities[i]);
		}

		// Each case holds a query, its parameters and one value the result must contain.
		// FIND_USER_ID_BY_NAME expects the id string, not an entity, and FIND_BY_CATEGORY takes
		// the key twice.
		Object[][] cases = {
				{ Query.FIND_ALL_GROUPS, new String[0], group },
				{ Query.FIND_ALL_ROLES, new String[] { key }, rol },
				{ Query.FIND_ALL_TOOLS, new String[0], entities[11] },
				{ Query.FIND_ALL_REPOSITORIES, new String[0], repository },
				{ Query.FIND_ALL_USERS, new String[0], user },
				{ Query.FIND_USERS_BY_NAME, new String[] { key }, user },
				{ Query.FIND_ALL_AUTHORS, new String[] { key }, author },
				{ Query.FIND_ALL_AUTHORS, new String[] { key }, userAuthor },
				{ Query.FIND_BY_AUTHOR, new String[] { key }, author },
				{ Query.FIND_BY_AUTHOR_ID, new String[] { ids[6] }, author },
				{ Query.FIND_ALL_CATEGORIES, new String[] { key }, category },
				{ Query.FIND_BY_CATEGORY_ID, new String[] { ids[5] }, category },
				{ Query.FIND_BY_CATEGORY, new String[] { key, key }, category },
				{ Query.FIND_BY_NOTE, new String[] { ids[12] }, entities[12] },
				{ Query.FIND_BY_FAVORITE_ID, new String[] { ids[14] }, entities[14] },
				{ Query.FIND_BY_BOOKMARK_ID, new String[] { ids[13] }, entities[13] },
				{ Query.FIND_BY_REPOSITORY_NAME, new String[] { key }, repository },
				{ Query.FIND_BY_ROLE_NAME, new String[] { key }, rol },
				{ Query.FIND_BY_GROUP_NAME, new String[] { key }, group },
				{ Query.FIND_REPOSITORIES_OWNED, new String[] { userId }, repository },
				{ Query.FIND_CATEGORIES_BY_NODE, new String[] { ids[3] }, category },
				{ Query.FIND_NODES_BY_CATEGORY, new String[] { ids[5] }, document },
				{ Query.FIND_CATEGORY_NODE, new String[] { ids[5], ids[3] }, document },
				{ Query.FIND_RESTRICTIONS_FOR_USER, new String[] { key }, document },
				{ Query.FIND_LOCKS_FOR_REPOSITORY, new String[] { key }, lock },
				{ Query.FIND_USER_ID_BY_NAME, new String[] { key }, userId },
				{ Query.FIND_NODE_BY_ID, new String[] { ids[3] }, document },
				{ Query.FIND_DIRECTORY_BY_ID, new String[] { ids[2] }, directory },
				{ Query.FIND_DOCUMENT_BY_ID, new String[] { ids[3] }, document },
				{ Query.FIND_USER_AUTHORS, new String[] { userId }, userAuthor } };
		for (int i = 0; i < cases.length; i++) {
			Query query = (Query) cases[i][0];
			// The Query constants are shared static objects, and setParameters changes them for
			// every later use. Each case therefore sets its parameters right before find.
			query.setParameters((Object[]) cases[i][1]);
			assertTrue("case " + i, ps.find(session, query).contains(cases[i][2]));
		}
		// A Query built with the default constructor finds nothing.
		assertTrue(ps.find(session, new Query()).isEmpty());

		// Removes the link by document id and category id, so no nodes remain for the category.
		Query.DELETE_FROM_CATEGORIES_NODES.setParameters(new String[] { ids[3], ids[5] });
		ps.delete(session, Query.DELETE_FROM_CATEGORIES_NODES);
		Query.FIND_NODES_BY_CATEGORY.setParameters(new String[] { ids[5] });
		assertTrue(ps.find(session, Query.FIND_NODES_BY_CATEGORY).isEmpty());
		// A fresh link gives the second delete form, which uses the category id alone, a row to
		// remove.
		link = new CategoryNode();
		link.setNode(document);
		link.setCategory(category);
		ps.save(session, link);
		Query.DELETE_FROM_CN_CATEGORIES.setParameters(new String[] { ids[5] });
		ps.delete(session, Query.DELETE_FROM_CN_CATEGORIES);
		// FIND_NODES_BY_CATEGORY still holds ids[5] from the earlier setParameters, so it is
		// reused unchanged.
		assertTrue(ps.find(session, Query.FIND_NODES_BY_CATEGORY).isEmpty());
		ps.disconnectSession(session);
	}
}
