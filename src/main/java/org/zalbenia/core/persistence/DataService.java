/*
 * Exposes the JDBC driver, URL, user and password of the database, along with its start, set-up
 * and stop; the example starts it before any session and stops it last.
 */
package org.zalbenia.core.persistence;

/**
 * JDBC settings of the repository database, and the start, stop and set-up of that database.
 */
public interface DataService {

	public String getDriverName();

	public String getPassword();

	public String getURL();

	public String getUser();

	public void initDatabase() throws PersistenceException;

	public void startService() throws PersistenceException;

	public void stopService() throws PersistenceException;
}
