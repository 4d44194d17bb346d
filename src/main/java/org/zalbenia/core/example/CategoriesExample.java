/*
 * Drives the category module end to end against the running data service. It stores a user, a
 * repository and its nodes in one session and commits them, then creates, links, lists, finds and
 * deletes categories, each module call taking only the ticket. The data is committed before the
 * module runs, because the module checks each step against the stored restrictions. The service
 * starts first and stops last, so every call in between has a database.
 */
package org.zalbenia.core.example;

import java.util.Iterator;
import java.util.List;

import org.zalbenia.core.entities.Category;
import org.zalbenia.core.entities.Directory;
import org.zalbenia.core.entities.Document;
import org.zalbenia.core.entities.Node;
import org.zalbenia.core.entities.Repository;
import org.zalbenia.core.entities.Restriction;
import org.zalbenia.core.entities.Ticket;
import org.zalbenia.core.entities.User;
import org.zalbenia.core.persistence.DataService;
import org.zalbenia.core.persistence.DefaultPersistenceServiceImpl;
import org.zalbenia.core.persistence.PersistenceService;
import org.zalbenia.core.persistence.PersistenceSession;
import org.zalbenia.core.persistence.data.DefaultDataServiceImpl;
import org.zalbenia.core.properties.CategoryProperties;
import org.zalbenia.core.repository.def.CategoriesModule;

/**
 * A caller's part: starts the data service, stores a user and a repository with its root folder
 * and two documents, runs the category jobs on them and stops the data service.
 */
public class CategoriesExample {

	public static void main(String[] args) throws Exception {
		DataService dataService = DefaultDataServiceImpl.getInstance();
		dataService.startService();
		System.out.println("data service started at " + dataService.getURL());

		PersistenceService ps = DefaultPersistenceServiceImpl.getInstance();
		Ticket ticket = new Ticket();
		// A time-based id keeps runs apart, since the user and repository names are copied from
		// it.
		ticket.setId("example-" + System.currentTimeMillis());
		PersistenceSession session = ps.openSession(ticket);
		User user = new User();
		user.setName(ticket.getId());
		// The user is saved first, so its generated id exists for the repository's creator and for
		// the restrictions.
		ps.save(session, user);
		ticket.setUser(user);
		Directory root = new Directory();
		// The root is saved before the repository that refers to it; its repository id is set only
		// once the repository's key is known.
		ps.save(session, root);
		Repository repository = new Repository();
		repository.setName(ticket.getId());
		repository.setCreator(user.getId());
		repository.setRoot(root);
		// save returns the generated key, cast to String because the entities keep string ids.
		String repositoryId = (String) ps.save(session, repository);
		root.setRepository(repositoryId);
		Document first = new Document();
		Document second = new Document();
		Node[] nodes = { root, first, second };
		// Each node, the root included, gets the repository id and a restriction for the user,
		// which is what lets the module's read and write checks pass for it.
		for (int i = 0; i < nodes.length; i++) {
			nodes[i].setRepository(repositoryId);
			ps.save(session, nodes[i]);
			Restriction restriction = new Restriction();
			restriction.setNode(nodes[i]);
			restriction.setMember(user.getId());
			ps.save(session, restriction);
		}
		// Commits the stored data before the module is used.
		ps.disconnectSession(session);
		System.out.println("stored user " + user.getId() + ", repository " + repositoryId
				+ ", documents " + first.getId() + " and " + second.getId());

		CategoriesModule categories = new CategoriesModule();
		// category_unknown goes first: nodes with no category are reported in it, and the
		// documents of deleted categories move to it.
		createCategory(categories, ticket, "category_unknown", repositoryId, null);
		Category reports = createCategory(categories, ticket, "Reports", repositoryId, null);
		// Monthly is created under Reports by passing the parent's id.
		Category monthly = createCategory(categories, ticket, "Monthly", repositoryId, reports.getId());

		CategoryProperties link = new CategoryProperties();
		link.addProperty("category.add.node", first);
		categories.updateCategory(ticket, reports.getId(), link);
		// Fresh properties are made for each update, since values added to a key accumulate and
		// would all be applied again.
		link = new CategoryProperties();
		link.addProperty("category.description", "reports of each month");
		link.addProperty("category.add.node", second);
		categories.updateCategory(ticket, monthly.getId(), link);
		System.out.println("linked the documents; " + monthly.getName() + " is now: "
				+ categories.findCategoryById(ticket, monthly.getId()).getDescription());

		// Only top-level categories come back, so this prints category_unknown and Reports, the
		// latter with one sub-category, Monthly.
		List roots = categories.findAllCategories(ticket, repositoryId);
		for (Iterator it = roots.iterator(); it.hasNext();) {
			Category category = (Category) it.next();
			System.out.println("root category " + category.getName() + " with "
					+ category.getCategories().size() + " sub-categories");
		}
		System.out.println("found by name: "
				+ categories.findCategoryByName(ticket, "Monthly", repositoryId).getId());
		System.out.println("nodes of Reports: "
				+ ids(categories.findNodesForCategory(ticket, reports.getId())));
		System.out.println("categories of the first document: "
				+ names(categories.findCategoriesForNode(ticket, first.getId())));

		// Deleting Reports removes Monthly with it, and both documents then list only
		// category_unknown.
		categories.deleteCategory(ticket, reports.getId());
		System.out.println("deleted Reports and Monthly; categories of the documents: "
				+ names(categories.findCategoriesForNode(ticket, first.getId())) + " and "
				+ names(categories.findCategoriesForNode(ticket, second.getId())));

		dataService.stopService();
		System.out.println("data service stopped");
	}

	private static Category createCategory(CategoriesModule categories, Ticket ticket,
			String name, String repositoryId, String parentId) throws Exception {
		CategoryProperties properties = new CategoryProperties();
		properties.addProperty("category.name", name);
		properties.addProperty("category.repository", repositoryId);
		properties.addProperty("category.parent", parentId);
		Category category = categories.createCategory(ticket, properties);
		System.out.println("created category " + name + ": " + category.getId());
		return category;
	}

	private static String ids(List nodes) {
		// Joins the node ids with single spaces; trim drops the trailing one, and an empty list
		// gives an empty string.
		StringBuffer text = new StringBuffer();
		for (Iterator it = nodes.iterator(); it.hasNext();) {
			text.append(((Node) it.next()).getId()).append(' ');
		}
		return text.toString().trim();
	}

	private static String names(List categories) {
		StringBuffer text = new StringBuffer();
		for (Iterator it = categories.iterator(); it.hasNext();) {
			text.append(((Category) it.next()).getName()).append(' ');
		}
		return text.toString().trim();
	}
}
