/*
 * dataService and ps are static and set once per test class, then shared by all its tests. A test
 * that stops the service or changes global settings must therefore restore them. unique() turns
 * System.nanoTime into hex, so 255 would become "ff". ticket() saves a new user named by that id
 * and returns a ticket that carries it.
 */
package org.zalbenia.core;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.zalbenia.core.entities.Ticket;
import org.zalbenia.core.entities.User;
import org.zalbenia.core.persistence.DataService;
import org.zalbenia.core.persistence.DefaultPersistenceServiceImpl;
import org.zalbenia.core.persistence.PersistenceService;
import org.zalbenia.core.persistence.PersistenceSession;
import org.zalbenia.core.persistence.data.DefaultDataServiceImpl;

/**
 * Starts the data service with the shipped settings, as the example does, and stops it after
 * the test class. The database outlives the runs, so every test stores its data under fresh ids.
 */
public abstract class ServiceTestCase {

	protected static DataService dataService;

	protected static PersistenceService ps;

	@BeforeClass
	public static void startDataService() throws Exception {
		dataService = DefaultDataServiceImpl.getInstance();
		// The data service is started before the persistence service is fetched.
		dataService.startService();
		ps = DefaultPersistenceServiceImpl.getInstance();
	}

	@AfterClass
	public static void stopDataService() throws Exception {
		dataService.stopService();
	}

	protected static String unique() {
		return Long.toHexString(System.nanoTime());
	}

	/**
	 * @return A ticket of a new user, stored with the given admin flag
	 */
	protected static Ticket ticket(boolean admin) throws Exception {
		Ticket ticket = new Ticket();
		ticket.setId(unique());
		User user = new User();
		user.setName(ticket.getId());
		user.setAdmin(admin);
		// The session is opened with the ticket before the ticket has a user. The saved user is
		// attached only afterwards.
		PersistenceSession session = ps.openSession(ticket);
		ps.save(session, user);
		ps.disconnectSession(session);
		ticket.setUser(user);
		return ticket;
	}
}
