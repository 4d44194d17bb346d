/*
 * Manages the categories of a repository and the links that tie nodes to them: it creates,
 * updates, deletes and looks up categories, and adds or removes node links along with the
 * favorites that depend on them. Each public method that takes a Ticket opens its own persistence
 * session and disconnects it in a finally block. In between, it works through the session-taking
 * methods of this class or of the persistence service, so code that already holds a session should
 * call those overloads directly. Queries are static Query constants whose parameters are set
 * before the find or delete that runs them. A category tree lives both in the stored rows and in
 * the in-memory categories sets of parents and repositories, and create, update and delete adjust
 * both. Nodes left with no category are linked to their repository's category named
 * "category_unknown".
 */
package org.zalbenia.core.repository.def;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zalbenia.core.entities.Category;
import org.zalbenia.core.entities.CategoryNode;
import org.zalbenia.core.entities.Favorite;
import org.zalbenia.core.entities.Node;
import org.zalbenia.core.entities.Repository;
import org.zalbenia.core.entities.Ticket;
import org.zalbenia.core.entities.User;
import org.zalbenia.core.logging.LogManager;
import org.zalbenia.core.logging.LoggingService;
import org.zalbenia.core.persistence.DefaultPersistenceServiceImpl;
import org.zalbenia.core.persistence.PersistenceException;
import org.zalbenia.core.persistence.PersistenceService;
import org.zalbenia.core.persistence.PersistenceSession;
import org.zalbenia.core.persistence.Query;
import org.zalbenia.core.properties.CategoryProperties;
import org.zalbenia.core.properties.PropertyDef;
import org.zalbenia.core.repository.DefaultRepositoryServiceImpl;
import org.zalbenia.core.repository.RepositoryException;
import org.zalbenia.core.security.DefaultSecurityServiceImpl;
import org.zalbenia.core.security.FilterHelper;

/**
 * Declares no fields; every method fetches its services through the getInstance calls, so an
 * instance carries no state from one call to the next.
 */
public class CategoriesModule {

    /**
     * update Category
     * 
     * @param ticket
     * @param categoryId
     * @param categoryProperties
     * @throws RepositoryException
     * @throws SecurityException
     */
    public void updateCategory(Ticket ticket, String categoryId, CategoryProperties categoryProperties)
            throws RepositoryException, org.zalbenia.core.security.SecurityException {

        // Flow: load the category, remember its current parent, check write permissions, apply
        // each property that is present (an absent property leaves its value unchanged), sync the
        // node links, persist, then detach the category from the parent set it left. Any Exception
        // raised inside the try, including the one caused by a null category from an unknown id,
        // is rethrown as RepositoryException.
        LoggingService loggingService = LogManager.getLoggingService();

        PersistenceService ps = DefaultPersistenceServiceImpl.getInstance();
        DefaultRepositoryServiceImpl rs = DefaultRepositoryServiceImpl.getInstance();
        PersistenceSession session = null;
        try {
            session = ps.openSession(ticket);
            Category category = findCategory(session, categoryId);
            // The parent is captured before any change, so the block after ps.update can tell
            // whether the category moved and which collection must drop it.
            Category oldParent = category.getParent();

            DefaultSecurityServiceImpl ss = DefaultSecurityServiceImpl.getInstance();
            // The repository is resolved from the category's current repository id, so during a
            // move to another repository this is still the source repository, and the null-parent
            // branch below adds the category to its set.
            Repository repository = rs.internalFindRepository(session, category.getRepository());
            // Write permission is checked on the repository root, and on the root of the repository
            // the category moves to, before any property is applied.
            ss.checkWritePermissions(repository.getRoot(), ticket.getUser().getId());
            PropertyDef propRepository = categoryProperties.getProperty("category.repository");
            if (propRepository != null) {
                Repository target = rs.internalFindRepository(session, (String) propRepository.getValue());
                ss.checkWritePermissions(target.getRoot(), ticket.getUser().getId());
            }

            PropertyDef propName = categoryProperties.getProperty("category.name");
            if (propName != null) {
                String name = (String) propName.getValue();
                category.setName(name);
            }
            PropertyDef propDescription = categoryProperties.getProperty("category.description");
            if (propDescription != null) {
                String description = (String) propDescription.getValue();
                category.setDescription(description);
            }
            PropertyDef propParent = categoryProperties.getProperty("category.parent");
            // A present "category.parent" property with a null value moves the category to the
            // repository's top level; an absent property leaves the parent as it is.
            if (propParent != null) {
                String parentId = (String) propParent.getValue();
                if (parentId != null) {
                    Category parent = findCategory(session, parentId);
                    category.setParent(parent);
                    // The category joins the new parent's set now, but the old parent's set is
                    // trimmed only after ps.update, below.
                    parent.getCategories().add(category);
                } else {
                    category.setParent(null);
                    repository.getCategories().add(category);
                }
            }
            if (propRepository != null) {
                String strRepository = (String) propRepository.getValue();
                category.setRepository(strRepository);
            }
            // Each "category.add.node" entry carries a Node whose id is used to load the stored
            // node; a link that the query already finds is skipped, and an id with no stored node
            // is ignored.
            PropertyDef[] nodes = categoryProperties.getPropertyList("category.add.node");
            if (nodes != null) {
                for (int i = 0; i < nodes.length; i++) {
                    Node node = (Node) nodes[i].getValue();

                    if (!existCategoryNode(session, category, node)) {
                        Node realNode = rs.internalFindNode(session, node.getId());
                        if (realNode != null) {
                            createCategoryNode(session, realNode, category);
                        }
                    }
                }
            }
            // Removal does not first check that a link exists; deleteCategoryNode runs its delete
            // query, then cleans up favorites and the node's in-memory links for this category.
            nodes = categoryProperties.getPropertyList("category.remove.node");
            if (nodes != null) {
                for (int i = 0; i < nodes.length; i++) {
                    Node node = (Node) nodes[i].getValue();

                    Node realNode = rs.internalFindNode(session, node.getId());
                    deleteCategoryNode(session, ticket, realNode, category);
                }
            }
            ps.update(session, category);

            // Trace of the cleanup. Old parent A and new parent B removes the category from A. No
            // old parent and new parent B removes it from the repository's top-level set. Old
            // parent A and a null new parent removes it from A after the category was added to the
            // repository set above. The same parent, or no parent on either side, leaves the sets
            // as they are.
            if (category.getParent() != null) {
                if (oldParent == null)
                    repository.getCategories().remove(category);
                else if (!oldParent.equals(category.getParent()))
                    oldParent.getCategories().remove(category);
            } else if (oldParent != null)
                oldParent.getCategories().remove(category);

        } catch (Exception e) {
            throw new RepositoryException(e);
        } finally {
            // disconnectSession runs on success and on failure; a RepositoryException thrown from
            // this finally replaces any exception already leaving the try.
            try {
                ps.disconnectSession(session);
            } catch (PersistenceException e) {
                loggingService.error(e.getMessage(), e);
                throw new RepositoryException(e);
            }
        }
    }

    /**
     * Find Category.
     * 
     * @param session
     * @param id
     * @return
     * @throws RepositoryException
     */
    public Category findCategory(PersistenceSession session, final String id) throws RepositoryException {
        // Returns the first row that matches the id, or null when none does; a
        // PersistenceException is logged and wrapped.
        LoggingService loggingService = LogManager.getLoggingService();

        PersistenceService ps = DefaultPersistenceServiceImpl.getInstance();
        try {
            Query.FIND_BY_CATEGORY_ID.setParameters(new String[] { id });
            List list = ps.find(session, Query.FIND_BY_CATEGORY_ID);
            if (list.isEmpty()) {
                return null;
            } else {
                return (Category) list.get(0);
            }
        } catch (PersistenceException e) {
            loggingService.error(e.getMessage(), e);
            throw new RepositoryException(e);
        }
    }

    /**
     * findCategoryByName
     * 
     * @param ticket
     * @param name
     * @param repositoryId
     * @return
     * @throws RepositoryException
     */
    public Category findCategoryByName(Ticket ticket, final String name, String repositoryId)
            throws RepositoryException {

        // Overload for callers without a session: it opens one, runs the session lookup and always
        // disconnects it.
        LoggingService loggingService = LogManager.getLoggingService();

        PersistenceService ps = DefaultPersistenceServiceImpl.getInstance();
        PersistenceSession session = null;
        try {
            session = ps.openSession(ticket);
            return findCategoryByName(session, name, repositoryId);
        } catch (PersistenceException e) {
            loggingService.error(e.getMessage(), e);
            throw new RepositoryException(e);
        } finally {
            try {
                ps.disconnectSession(session);
            } catch (PersistenceException e) {
                loggingService.error(e.getMessage(), e);
                throw new RepositoryException(e);
            }
        }
    }

    /**
     * findCategoryByName
     * 
     * @param name
     * @param session
     * @param repositoryId
     * @return
     * @throws RepositoryException
     */
    public Category findCategoryByName(PersistenceSession session, final String name, String repositoryId)
            throws RepositoryException {

        LoggingService loggingService = LogManager.getLoggingService();

        PersistenceService ps = DefaultPersistenceServiceImpl.getInstance();
        try {

            // The repository id scopes the name, which is how this class finds the
            // "category_unknown" category of a node's own repository; the first match is returned,
            // or null when there is none.
            Query.FIND_BY_CATEGORY.setParameters(new String[] { name, repositoryId });
            List list = ps.find(session, Query.FIND_BY_CATEGORY);
            if (list.isEmpty()) {
                return null;
            } else {
                return (Category) list.get(0);
            }
        } catch (PersistenceException e) {
            loggingService.error(e.getMessage(), e);
            throw new RepositoryException(e);
        }
    }

    /**
     * existCategoryNode
     * 
     * @param session
     * @param category
     * @param node
     * @return
     * @throws RepositoryException
     */
    private boolean existCategoryNode(PersistenceSession session, Category category, Node node)
            throws RepositoryException {

        // True when at least one CategoryNode row links this category and node; updateCategory
        // uses it to avoid saving a second link for the same pair.
        LoggingService loggingService = LogManager.getLoggingService();
        try {
            PersistenceService ps = DefaultPersistenceServiceImpl.getInstance();
            Query.FIND_CATEGORY_NODE.setParameters(new String[] { category.getId(), node.getId() });
            List list = ps.find(session, Query.FIND_CATEGORY_NODE);
            return !list.isEmpty();
        } catch (PersistenceException e) {
            loggingService.error(e.getMessage(), e);
            throw new RepositoryException(e);
        }
    }

    /**
     * Create a Category Node.
     * 
     * @param session
     * @param node
     * @param category
     * @return
     * @throws RepositoryException
     */
    public CategoryNode createCategoryNode(PersistenceSession session, Node node, Category category)
            throws RepositoryException {
        // The link is added to the node's in-memory categoryNodes set, created as a HashSet when
        // null, before it is saved, so later reads of node.getCategoryNodes() in the same call see
        // it. The key returned by save becomes the link's id, and any Exception is logged and
        // rethrown as RepositoryException.
        LoggingService loggingService = LogManager.getLoggingService();
        try {
            CategoryNode relationship = new CategoryNode();
            relationship.setNode(node);
            relationship.setCategory(category);
            if (node.getCategoryNodes() == null) {
                node.setCategoryNodes(new HashSet());
            }
            node.getCategoryNodes().add(relationship);

            PersistenceService ps = DefaultPersistenceServiceImpl.getInstance();
            String key = (String) ps.save(session, relationship);
            relationship.setId(key);

            return relationship;
        } catch (Exception e) {
            loggingService.error(e.getMessage(), e);
            throw new RepositoryException(e);
        }
    }

    /**
     * Delete a Category Node.
     * 
     * @param session
     * @param ticket
     * @param node
     * @param category
     * @throws RepositoryException
     */
    public void deleteCategoryNode(PersistenceSession session, Ticket ticket, Node node, Category category)
            throws RepositoryException {
        try {
            DefaultRepositoryServiceImpl rs = DefaultRepositoryServiceImpl.getInstance();
            PersistenceService ps = DefaultPersistenceServiceImpl.getInstance();

            // The bulk delete removes the stored links for this node and category pair; the two
            // in-memory collections below are then pruned by hand so that the loaded objects agree
            // with the stored rows.
            Query.DELETE_FROM_CATEGORIES_NODES.setParameters(new String[] { node.getId(), category.getId() });
            ps.delete(session, Query.DELETE_FROM_CATEGORIES_NODES);

            // Delete favorites
            if (category.getFavorites() != null) {
                // The iterator's own remove lets the favorites set shrink while it is being walked
                // without a ConcurrentModificationException; each matching favorite is also
                // deleted through the favorites module in the same session.
                Iterator it = category.getFavorites().iterator();
                while (it.hasNext()) {
                    Favorite favorite = (Favorite) it.next();
                    // Favorites are matched with Node.equals, while the link pruning below
                    // compares category ids.
                    if (favorite.getNode().equals(node)) {
                        it.remove();
                        rs.getFavoritesModule().deleteFavorite(session, favorite.getId());
                    }
                }
            }
            // Get rid of it
            if (node.getCategoryNodes() != null) {
                // Drops every link in the node's set whose category has this category's id, again
                // through iterator removal.
                Iterator it = node.getCategoryNodes().iterator();
                while (it.hasNext()) {
                    CategoryNode cn = (CategoryNode) it.next();
                    if (cn.getCategory().getId().equals(category.getId())) {
                        it.remove();
                    }
                }
            }
        } catch (Exception e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Delete Category.
     * 
     * @param session
     * @param category
     * @param updateNodes
     * @throws SecurityException
     * @throws RepositoryException
     */
    @SuppressWarnings("unchecked")
    public void deleteCategory(PersistenceSession session, Category category, boolean updateNodes)
            throws RepositoryException, org.zalbenia.core.security.SecurityException {

        // Removes the category from its parent's set, strips the node links from it and from all
        // its descendants, then deletes the category row. With updateNodes true, nodes that would
        // be left without any category are given a "category_unknown" link.
        PersistenceService ps = DefaultPersistenceServiceImpl.getInstance();
        try {
            // Get rid of category first

            if (category.getParent() != null) {
                // The parent is reloaded by id in this session, and the category is removed from
                // that loaded parent's children set.
                Category parent = findCategory(session, category.getParent().getId());
                parent.getCategories().remove(category);
            }
            // Manage nodes and map of default categories
            HashMap defaultCategories = new HashMap();
            // The whole recursive walk shares this map, so each repository's "category_unknown" is
            // cached by repository id; the map is cleared once the walk ends.
            deleteCategoryNodes(session, category, defaultCategories, updateNodes);
            defaultCategories.clear();
            // The node links go first: the walk flushes the session, and a link still pointing
            // at a category row deleted by that flush could no longer be loaded.
            ps.delete(session, category);
        } catch (PersistenceException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Delete the node relationships of a Category and its sub-categories. If
     * updateNodes==true, nodes left without category get a 'category_unknown'
     * category.
     */
    @SuppressWarnings("unchecked")
    public void deleteCategoryNodes(PersistenceSession session, Category category, Map defaultCategories, boolean updateNodes)
            throws RepositoryException {

        // For each node linked to this category, a node with exactly one link gets a
        // "category_unknown" link before the bulk delete removes this category's links. The same
        // then runs for each child category, depth first, with the same map and flag.
        LoggingService loggingService = LogManager.getLoggingService();

        PersistenceService ps = DefaultPersistenceServiceImpl.getInstance();

        // The parameters are set here, ahead of the lookups, but the delete that uses them runs
        // only after the node loop; the loop's own queries use other Query constants.
        Query.DELETE_FROM_CN_CATEGORIES.setParameters(new String[] { category.getId() });

        try {
            // Get nodes for category
            List nodes = findNodesForCategory(session, category.getId());

            for (Iterator it = nodes.iterator(); it.hasNext();) {
                Node node = (Node) it.next();

                // Update node associated only to the deleted category, assign
                // it a 'category_unknown'
                if (updateNodes && (node.getCategoryNodes().size() == 1)) {
                	
                    // Example: two nodes of repository R, each linked only to this category. The
                    // first does the name lookup and caches R's "category_unknown"; the second
                    // reads it from the map. A node linked to this and one other category has a
                    // set of size 2, so it gets no new link. A null lookup result is stored too,
                    // but it reads back as null and is looked up again.
                    Category defaultCategory = (Category) defaultCategories.get(node.getRepository());
                    if (defaultCategory == null) {
                        defaultCategory = findCategoryByName(session, "category_unknown",
                                node.getRepository());
                        defaultCategories.put(node.getRepository(), defaultCategory);
                    }
                    // The size is counted before this call, because createCategoryNode adds the
                    // new link to that same set.
                    createCategoryNode(session, node, defaultCategory);
                }
            }

            ps.delete(session, Query.DELETE_FROM_CN_CATEGORIES);

            // Delete children
            if (category.getCategories() != null) {
                // Children are handled after the parent's links are deleted, and their own
                // children follow through the same recursion.
                Iterator it = category.getCategories().iterator();
                while (it.hasNext()) {
                    Category child = (Category) it.next();
                    deleteCategoryNodes(session, child, defaultCategories, updateNodes);
                }
            }

        } catch (PersistenceException e) {
            loggingService.error(e.getMessage(), e);
            throw new RepositoryException(e);
        }
    }

    /**
     * Find all nodes with a Category assigned.
     * 
     * @param session
     * @param categoryId
     * @return
     * @throws RepositoryException
     */
    public List findNodesForCategory(PersistenceSession session, String categoryId) throws RepositoryException {

        // Runs the node query for the category id and returns its rows unchanged; any failure
        // becomes a RepositoryException, and only persistence failures are logged.
        LoggingService loggingService = LogManager.getLoggingService();

        PersistenceService ps = DefaultPersistenceServiceImpl.getInstance();

        try {
            Query.FIND_NODES_BY_CATEGORY.setParameters(new String[] { categoryId });
            return ps.find(session, Query.FIND_NODES_BY_CATEGORY);
        } catch (PersistenceException e) {
            loggingService.error(e.getMessage(), e);
            throw new RepositoryException(e);
        } catch (Exception e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Find all nodes with a Category assigned.
     * 
     * @param ticket
     * @param categoryId
     * @return
     * @throws RepositoryException
     */
    public List findNodesForCategory(Ticket ticket, String categoryId) throws RepositoryException {

        // Filters results by the caller's rights: administrators get every node, and other users
        // get the list returned by FilterHelper.filter for their user. The user is loaded by the
        // ticket's user id in the same session as the query.
        LoggingService loggingService = LogManager.getLoggingService();

        PersistenceService ps = DefaultPersistenceServiceImpl.getInstance();

        PersistenceSession session = null;
        try {
            session = ps.openSession(ticket);
            ps.clear(session);

            List list = findNodesForCategory(session, categoryId);

            // Filter list
            User user = DefaultSecurityServiceImpl.getInstance().internalFindUser(session, ticket.getUser().getId());
            if (user.isAdmin()) {
                return list;
            }
            FilterHelper filterHelper = new FilterHelper();
            return filterHelper.filter(list, user);
        } catch (PersistenceException e) {
            loggingService.error(e.getMessage(), e);
            throw new RepositoryException(e);
        } catch (Exception e) {
            throw new RepositoryException(e);
        } finally {
            try {
                ps.disconnectSession(session);
            } catch (PersistenceException e) {
                loggingService.error(e.getMessage(), e);
                throw new RepositoryException(e);
            }
        }
    }

    /**
     * find all categories of a node.
     * 
     * @param ticket
     * @param nodeId
     * @return
     * @throws RepositoryException
     * @throws SecurityException
     */
    public List findCategoriesForNode(Ticket ticket, String nodeId) throws RepositoryException,
            org.zalbenia.core.security.SecurityException {

        // Read permission on the node is checked before its categories are listed; any Exception
        // from the lookup, the check or the listing is logged and rethrown as RepositoryException.
        LoggingService loggingService = LogManager.getLoggingService();

        PersistenceService ps = DefaultPersistenceServiceImpl.getInstance();
        DefaultRepositoryServiceImpl rs = DefaultRepositoryServiceImpl.getInstance();
        PersistenceSession session = null;
        try {
            session = ps.openSession(ticket);
            DefaultSecurityServiceImpl ss = DefaultSecurityServiceImpl.getInstance();
            Node node = rs.internalFindNode(session, nodeId);
            ss.checkReadPermissions(node, ticket.getUser().getId());

            return findCategoriesForNode(session, nodeId);

        } catch (Exception e) {
            loggingService.error(e.getMessage(), e);
            throw new RepositoryException(e);
        } finally {
            try {
                ps.disconnectSession(session);
            } catch (PersistenceException e) {
                loggingService.error(e.getMessage(), e);
                throw new RepositoryException(e);
            }
        }
    }

    /**
     * Find categories for node.
     * 
     * @param session
     * @param nodeId
     * @return
     * @throws RepositoryException
     */
    public List findCategoriesForNode(PersistenceSession session, String nodeId) throws RepositoryException {

        // Never returns an empty list. A node with no categories is linked to its repository's
        // "category_unknown", and that category is returned alone, so this read writes a link as a
        // side effect.
        LoggingService loggingService = LogManager.getLoggingService();

        try {
            PersistenceService ps = DefaultPersistenceServiceImpl.getInstance();
            DefaultRepositoryServiceImpl rs = DefaultRepositoryServiceImpl.getInstance();
            Query.FIND_CATEGORIES_BY_NODE.setParameters(new String[] { nodeId });
            List list = ps.find(session, Query.FIND_CATEGORIES_BY_NODE);

            if (list.isEmpty()) {
                Node node = rs.internalFindNode(session, nodeId);

                Category unknown = findCategoryByName(session, "category_unknown", node.getRepository());
                createCategoryNode(session, node, unknown);
                // The list returned by find is itself appended to, so the persistence layer's
                // result must accept additions.
                list.add(unknown);
            }
            return list;

        } catch (Exception e) {
            loggingService.error(e.getMessage(), e);
            throw new RepositoryException(e);
        }
    }

    /**
     * find all categories in repository.
     * 
     * @param ticket
     * @param repositoryId
     * @return
     * @throws RepositoryException
     */
    public List findAllCategories(Ticket ticket, String repositoryId) throws RepositoryException {

        // Opens a session, runs the repository-scoped query and disconnects, logging and wrapping
        // persistence failures.
        LoggingService loggingService = LogManager.getLoggingService();

        PersistenceService ps = DefaultPersistenceServiceImpl.getInstance();

        PersistenceSession session = null;
        try {
            session = ps.openSession(ticket);

            // Returns the repository's root categories; each one carries its sub-categories.
            Query.FIND_ALL_CATEGORIES.setParameters(new String[] { repositoryId });
            return ps.find(session, Query.FIND_ALL_CATEGORIES);

        } catch (PersistenceException e) {
            loggingService.error(e.getMessage(), e);
            throw new RepositoryException(e);
        } finally {
            try {
                ps.disconnectSession(session);
            } catch (PersistenceException e) {
                loggingService.error(e.getMessage(), e);
                throw new RepositoryException(e);
            }
        }
    }

    /**
     * create Category
     * 
     * @param ticket
     * @param categoryProperties
     * @return
     * @throws RepositoryException
     * @throws SecurityException
     */
    public Category createCategory(Ticket ticket, CategoryProperties categoryProperties) throws RepositoryException,
            org.zalbenia.core.security.SecurityException {

        // Builds the category from the properties, checks write permission on the target
        // repository's root, saves it, then attaches it to its parent's or repository's in-memory
        // set. Only PersistenceException is wrapped here, other exceptions leave as they are, and
        // the session is disconnected either way.
        LoggingService loggingService = LogManager.getLoggingService();

        Category category = new Category();
        PersistenceService ps = DefaultPersistenceServiceImpl.getInstance();
        DefaultRepositoryServiceImpl rs = DefaultRepositoryServiceImpl.getInstance();
        PersistenceSession session = null;
        try {
            session = ps.openSession(ticket);
            // Stays null unless a non-null "category.parent" id is given; further down it decides
            // whether the new category goes under that parent or at the repository's top level.
            Category parent = null;
            // set name if exists
            PropertyDef propName = categoryProperties.getProperty("category.name");
            if (propName != null) {
                String name = (String) propName.getValue();
                category.setName(name);
            }
            // set description if exists
            PropertyDef propDescription = categoryProperties.getProperty("category.description");
            if (propDescription != null) {
                String description = (String) propDescription.getValue();
                category.setDescription(description);
            }
            // get parent if exists
            PropertyDef propParent = categoryProperties.getProperty("category.parent");
            if (propParent != null) {
                String parentId = (String) propParent.getValue();
                if (parentId != null) {
                    parent = findCategory(session, parentId);
                    category.setParent(parent);
                } else {
                    category.setParent(null);
                }
            }
            // set date
            category.setDate(new Date());

            // The repository id comes only from this property, and the permission lookup below
            // resolves the repository from it.
            PropertyDef propRepository = categoryProperties.getProperty("category.repository");
            if (propRepository != null) {
                String repository = (String) propRepository.getValue();
                category.setRepository(repository);
            }

            DefaultSecurityServiceImpl ss = DefaultSecurityServiceImpl.getInstance();
            Repository repository = rs.internalFindRepository(session, category.getRepository());
            // The check comes after the in-memory build but before save, so a denied request
            // persists nothing.
            ss.checkWritePermissions(repository.getRoot(), ticket.getUser().getId());

            // save returns the generated key, which is cast to String and set as the id before the
            // category is added to any set.
            String key = (String) ps.save(session, category);
            category.setId(key);

            if (parent != null) {
                // Sets are created as a HashSet when null, so the first child of a parent, or the
                // first top-level category of a repository, still has a set to join.
                if (parent.getCategories() == null)
                    parent.setCategories(new HashSet());
                parent.getCategories().add(category);
            } else {
                if (repository.getCategories() == null)
                    repository.setCategories(new HashSet());
                repository.getCategories().add(category);
            }

        } catch (PersistenceException e) {
            throw new RepositoryException(e);
        } finally {
            try {
                ps.disconnectSession(session);
            } catch (PersistenceException e) {
                loggingService.error(e.getMessage(), e);
                throw new RepositoryException(e);
            }
        }

        return category;
    }

    /**
     * FindCategoryById.
     * 
     * @param ticket
     * @param id
     * @return
     * @throws RepositoryException
     */
    public Category findCategoryById(Ticket ticket, String id) throws RepositoryException {

        // Returns the category with this id, or null when none exists.
        LoggingService loggingService = LogManager.getLoggingService();

        PersistenceService ps = DefaultPersistenceServiceImpl.getInstance();
        PersistenceSession session = null;
        try {
            session = ps.openSession(ticket);
            return findCategory(session, id);

        } catch (PersistenceException e) {
            loggingService.error(e.getMessage(), e);
            throw new RepositoryException(e);
        } finally {
            try {
                ps.disconnectSession(session);
            } catch (PersistenceException e) {
                loggingService.error(e.getMessage(), e);
                throw new RepositoryException(e);
            }
        }
    }

    /**
     * delete Category
     * 
     * @param ticket
     * @param categoryId
     * @throws RepositoryException
     * @throws SecurityException
     */
    @SuppressWarnings("unchecked")
    public void deleteCategory(Ticket ticket, String categoryId) throws RepositoryException,
            org.zalbenia.core.security.SecurityException {
        // Loads the category and requires write permission on its repository's root. It then
        // deletes the category with updateNodes true, so each node whose only link was to this
        // category or to one of its descendants gets a "category_unknown" link.
        LoggingService loggingService = LogManager.getLoggingService();

        PersistenceService ps = DefaultPersistenceServiceImpl.getInstance();
        DefaultRepositoryServiceImpl rs = DefaultRepositoryServiceImpl.getInstance();
        PersistenceSession session = null;
        try {
            session = ps.openSession(ticket);
            Category category = findCategory(session, categoryId);

            DefaultSecurityServiceImpl ss = DefaultSecurityServiceImpl.getInstance();
            Repository repository = rs.internalFindRepository(session, category.getRepository());
            ss.checkWritePermissions(repository.getRoot(), ticket.getUser().getId());

            // Passes this method's session along, so the parent update, the link cleanup and the
            // row delete all run in that one session.
            deleteCategory(session, category, true);

        } catch (PersistenceException e) {
            throw new RepositoryException(e);
        } finally {
            try {
                ps.disconnectSession(session);
            } catch (PersistenceException e) {
                loggingService.error(e.getMessage(), e);
                throw new RepositoryException(e);
            }
        }
    }
}
