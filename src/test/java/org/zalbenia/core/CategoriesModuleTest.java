/*
 * Tests the category module against stored data. Before each test, a repository with a root and
 * three documents is saved and committed, with restrictions that give the ticket's user every node
 * except hidden, and category_unknown is created. Each test then drives the module only through
 * the ticket and checks the results by comparing ids.
 */
package org.zalbenia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.zalbenia.core.entities.Category;
import org.zalbenia.core.entities.Directory;
import org.zalbenia.core.entities.Document;
import org.zalbenia.core.entities.Favorite;
import org.zalbenia.core.entities.Node;
import org.zalbenia.core.entities.Repository;
import org.zalbenia.core.entities.Restriction;
import org.zalbenia.core.entities.Ticket;
import org.zalbenia.core.persistence.PersistenceSession;
import org.zalbenia.core.persistence.Query;
import org.zalbenia.core.properties.CategoryProperties;
import org.zalbenia.core.repository.RepositoryException;
import org.zalbenia.core.repository.def.CategoriesModule;
import org.zalbenia.core.security.SecurityException;

public class CategoriesModuleTest extends ServiceTestCase {

	private CategoriesModule module = new CategoriesModule();

	private Ticket ticket;

	private String repositoryId;

	/**
	 * Documents the ticket's user may read, and one it may not
	 */
	private Document first, second, hidden;

	private Category unknown;

	@Before
	public void storeRepository() throws Exception {
		ticket = ticket(false);
		PersistenceSession session = ps.openSession(ticket);
		Directory root = new Directory();
		first = new Document();
		second = new Document();
		hidden = new Document();
		// Nodes are saved before the repository so that its root already has a key; hidden gets no
		// restriction, which the filtering and refusal tests rely on.
		Node[] nodes = { root, first, second, hidden };
		for (int i = 0; i < nodes.length; i++) {
			ps.save(session, nodes[i]);
		}
		Repository repository = new Repository();
		repository.setRoot(root);
		repositoryId = (String) ps.save(session, repository);
		for (int i = 0; i < nodes.length; i++) {
			nodes[i].setRepository(repositoryId);
			if (nodes[i] != hidden) {
				Restriction restriction = new Restriction();
				restriction.setNode(nodes[i]);
				restriction.setMember(ticket.getUser().getId());
				ps.save(session, restriction);
			}
		}
		// Commits the stored data before category_unknown is created through the module.
		ps.disconnectSession(session);
		// category_unknown exists in every test, so it always shows up among the top-level
		// categories.
		unknown = create("category_unknown", null);
	}

	private Category create(String name, String parentId) throws Exception {
		CategoryProperties properties = new CategoryProperties();
		properties.addProperty("category.name", name);
		properties.addProperty("category.repository", repositoryId);
		properties.addProperty("category.parent", parentId);
		return module.createCategory(ticket, properties);
	}

	private void link(Category category, Node node) throws Exception {
		CategoryProperties properties = new CategoryProperties();
		properties.addProperty("category.add.node", node);
		module.updateCategory(ticket, category.getId(), properties);
	}

	/**
	 * Maps each entity to its id, treating anything that is not a Node as a Category.
	 */
	private static List ids(List entities) {
		List ids = new ArrayList();
		for (Iterator it = entities.iterator(); it.hasNext();) {
			Object entity = it.next();
			ids.add(entity instanceof Node ? ((Node) entity).getId() : ((Category) entity).getId());
		}
		return ids;
	}

	@Test
	public void createStoresATopLevelCategoryOrASubCategory() throws Exception {
		Category parent = create("parent", null);
		Category child = create("child", parent.getId());
		// A category created with no parent reads back with a null parent, and a child reads back
		// with its parent's id.
		assertNull(module.findCategoryById(ticket, parent.getId()).getParent());
		assertEquals(parent.getId(), module.findCategoryById(ticket, child.getId()).getParent().getId());
	}

	@Test
	public void aUserWithNoRestrictionIsRefused() throws Exception {
		Ticket stranger = ticket(false);
		CategoryProperties properties = new CategoryProperties();
		properties.addProperty("category.repository", repositoryId);
		// createCategory lets SecurityException out as it is, while the read and the update below
		// wrap it as the cause of a RepositoryException.
		try {
			module.createCategory(stranger, properties);
			fail("created without a restriction");
		} catch (SecurityException expected) {
		}
		// hidden has no restriction, so reading its categories is refused even for the ticket's
		// user.
		try {
			module.findCategoriesForNode(ticket, hidden.getId());
			fail("read without a restriction");
		} catch (RepositoryException expected) {
			assertTrue(expected.getCause() instanceof SecurityException);
		}
		// A second repository whose root has no restriction for the user, used as the target of a
		// move.
		PersistenceSession session = ps.openSession(ticket);
		Repository other = new Repository();
		other.setRoot(new Directory());
		ps.save(session, other.getRoot());
		String otherId = (String) ps.save(session, other);
		ps.disconnectSession(session);
		Category category = create("kept", null);
		properties = new CategoryProperties();
		properties.addProperty("category.name", "moved");
		properties.addProperty("category.repository", otherId);
		try {
			module.updateCategory(ticket, category.getId(), properties);
			fail("moved to a repository without a restriction");
		} catch (RepositoryException expected) {
			assertTrue(expected.getCause() instanceof SecurityException);
		}
		// The refused move also drops the rename in the same properties, so the category keeps
		// both its name and its repository.
		Category kept = module.findCategoryById(ticket, category.getId());
		assertEquals("kept", kept.getName());
		assertEquals(repositoryId, kept.getRepository());
	}

	@Test
	public void updateRenamesAndMovesACategory() throws Exception {
		Category parent = create("parent", null);
		Category category = create("name", null);
		CategoryProperties properties = new CategoryProperties();
		properties.addProperty("category.name", "renamed");
		properties.addProperty("category.description", "described");
		properties.addProperty("category.parent", parent.getId());
		module.updateCategory(ticket, category.getId(), properties);
		Category updated = module.findCategoryById(ticket, category.getId());
		assertEquals("renamed", updated.getName());
		assertEquals("described", updated.getDescription());
		assertEquals(parent.getId(), updated.getParent().getId());

		// A parent key holding null moves the category back to the top level.
		properties = new CategoryProperties();
		properties.addProperty("category.parent", null);
		module.updateCategory(ticket, category.getId(), properties);
		assertTrue(ids(module.findAllCategories(ticket, repositoryId)).contains(category.getId()));
	}

	@Test
	public void updateLinksAndUnlinksNodes() throws Exception {
		Category category = create("linked", null);
		// missing has an id but was never stored; linking it is skipped without error.
		Document missing = new Document();
		missing.setId(unique());
		CategoryProperties properties = new CategoryProperties();
		properties.addProperty("category.add.node", first);
		properties.addProperty("category.add.node", missing);
		module.updateCategory(ticket, category.getId(), properties);
		// Linking first again adds no second link, so the count stays at two.
		link(category, first);
		link(category, second);
		assertEquals(2, module.findNodesForCategory(ticket, category.getId()).size());

		// A favorite of first in this category, which removing first from the category must
		// delete.
		PersistenceSession session = ps.openSession(ticket);
		Favorite favorite = new Favorite();
		favorite.setNode(first);
		favorite.setCategory(category);
		String favoriteId = (String) ps.save(session, favorite);
		ps.disconnectSession(session);
		properties = new CategoryProperties();
		properties.addProperty("category.remove.node", first);
		module.updateCategory(ticket, category.getId(), properties);
		// Only second remains linked once first is removed.
		assertEquals(ids(List.of(second)), ids(module.findNodesForCategory(ticket, category.getId())));
		session = ps.openSession(ticket);
		Query.FIND_BY_FAVORITE_ID.setParameters(new String[] { favoriteId });
		assertTrue(ps.find(session, Query.FIND_BY_FAVORITE_ID).isEmpty());
		ps.disconnectSession(session);
	}

	@Test
	public void findsACategoryByIdAndByName() throws Exception {
		Category category = create("named", null);
		assertEquals("named", module.findCategoryById(ticket, category.getId()).getName());
		assertEquals(category.getId(), module.findCategoryByName(ticket, "named", repositoryId).getId());
		// Lookups that match nothing give null rather than an exception.
		assertNull(module.findCategoryByName(ticket, "named", unique()));
		assertNull(module.findCategoryById(ticket, unique()));
	}

	@Test
	public void listsTheRootCategoriesWithTheirChildren() throws Exception {
		Category parent = create("parent", null);
		Category child = create("child", parent.getId());
		List roots = module.findAllCategories(ticket, repositoryId);
		// Compared as sets, so the test does not rely on the order of the roots; child is absent
		// because only top-level categories are listed.
		assertEquals(new HashSet(ids(List.of(unknown, parent))), new HashSet(ids(roots)));
		// Picks parent out of the roots by the position of its id.
		Category found = (Category) roots.get(ids(roots).indexOf(parent.getId()));
		assertEquals(ids(List.of(child)), ids(new ArrayList(found.getCategories())));
	}

	@Test
	public void listsTheNodesOfACategoryThatTheUserMayRead() throws Exception {
		Category category = create("filtered", null);
		link(category, first);
		link(category, hidden);
		// The ticket's user sees only first, while the ticket(true) call sees both nodes, hidden
		// included.
		assertEquals(ids(List.of(first)), ids(module.findNodesForCategory(ticket, category.getId())));
		assertEquals(2, module.findNodesForCategory(ticket(true), category.getId()).size());
	}

	@Test
	public void aNodeWithNoCategoryIsGivenCategoryUnknownOnRead() throws Exception {
		// second has no link, so both directions report it under category_unknown.
		assertEquals(ids(List.of(unknown)), ids(module.findCategoriesForNode(ticket, second.getId())));
		assertEquals(ids(List.of(second)), ids(module.findNodesForCategory(ticket, unknown.getId())));
	}

	@Test
	public void deleteRemovesTheSubtreeAndMovesOrphansToCategoryUnknown() throws Exception {
		Category parent = create("parent", null);
		Category child = create("child", parent.getId());
		link(parent, first);
		link(child, second);
		// Deleting parent takes child with it, leaves category_unknown as the only root and moves
		// first and second there.
		module.deleteCategory(ticket, parent.getId());
		assertNull(module.findCategoryById(ticket, parent.getId()));
		assertNull(module.findCategoryById(ticket, child.getId()));
		assertEquals(ids(List.of(unknown)), ids(module.findAllCategories(ticket, repositoryId)));
		List moved = ids(module.findNodesForCategory(ticket, unknown.getId()));
		assertTrue(moved.contains(first.getId()) && moved.contains(second.getId()));
	}
}
