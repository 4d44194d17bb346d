package org.zalbenia.core.persistence.data;

import caramel.util.FileUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.hsqldb.Server;
import org.zalbenia.core.config.JLibraryProperties;
import org.zalbenia.core.logging.LogManager;
import org.zalbenia.core.logging.LoggingService;
import org.zalbenia.core.persistence.DataService;
import org.zalbenia.core.persistence.PersistenceException;
import org.zalbenia.core.repository.RepositoryException;
import org.zalbenia.core.util.ResourceLoader;

/**
 * Data service that connects over JDBC with settings read once from JLibraryProperties, can start
 * and stop an embedded HSQLDB server, and creates or upgrades the repository tables at start-up.
 */
public class DefaultDataServiceImpl implements DataService {

	private String userName;
	private String password;
	private String driverName;
	private String url;
	private String schema;
	private boolean autoStart = false;
	
	private static DefaultDataServiceImpl instance;
	
	/**
	 * Get the JLibrary Data source instance. 
	 */
	public static DataService getInstance() throws PersistenceException {
		// Only the first call reads the properties; later calls return the same object, so
		// property changes made afterwards are never seen.
		if (instance == null) {
			instance = new DefaultDataServiceImpl();
			instance.userName = JLibraryProperties.getProperty("jlibrary.driver.username");
			instance.password = JLibraryProperties.getProperty("jlibrary.driver.password");
			instance.driverName = JLibraryProperties.getProperty("jlibrary.driver.name");
			instance.url = JLibraryProperties.getProperty("jlibrary.driver.url");
			instance.schema = JLibraryProperties.getProperty("jlibrary.sql.schema");
			String start = JLibraryProperties.getProperty("jlibrary.autostart");
			// Only "true" in any letter case turns autostart on; "yes" or "1" leave it off.
			if (start != null && Boolean.valueOf(start).booleanValue()) {
				instance.autoStart = true;
			}
			else {
				instance.autoStart = false;
			}
		}
		return instance;
	}

	public String getDriverName() {
		return driverName;
	}

	public String getPassword() {
		return password;
	}

	public String getURL() {
		return url;
	}

	public String getUser() {
		return userName;
	}
	
	/**
	 * This method is reponsible for initializing database
	 * 
	 * @throws PersistenceException
	 */
	public void initDatabase() throws PersistenceException {
		try {
			LoggingService loggingService = LogManager.getLoggingService();
			loggingService.info("[DataService] Initializing database");
			Class.forName(getDriverName());
			Connection connection = 
				DriverManager.getConnection(url, userName, password);
			// Check if there are any repositories in database
			ResultSet rs = connection.getMetaData().getTables(null, null, "REPOSITORIES", new String[] { "TABLE" });
			// Table names are looked up in upper case first and then in lower case. Only when
			// neither form exists is the whole schema created.
			if (!rs.next()) {
				// repositories table does not exist, let's check for an older version
				rs = connection.getMetaData().getTables(null, null, "repositories", new String[] { "TABLE" });
				if (!rs.next()) {
					// there is no repositories table so the database needs to be initialized
					createDatabase();
				}
			}
			// Versions table
			checkVersionsTable(connection);
			// Locks table
			checkLocksTable(connection);
			// Nodes table
			checkNodesTable(connection);
			// Author table
			checkAuthorsTable(connection);
			// Docmeta table
			checkDocmetaTable(connection);
			rs.close();
			connection.close();		
		} catch (Exception e) {
			LoggingService loggingService = LogManager.getLoggingService();
			loggingService.error(e.getMessage(), e);
			throw new PersistenceException(e);
		}
	}
	
	private void checkVersionsTable(Connection connection) throws Exception {
		ResultSet rs;
		rs = connection.getMetaData().getTables(null, null, "VERSIONS", new String[] { "TABLE" });
		if (!rs.next()) {
			// versions table does not exist, let's check for an older version
			rs = connection.getMetaData().getTables(null, null, "versions", new String[] { "TABLE" });
			if (!rs.next()) {
				// there is no versions table so the database needs to be updated.
				createTable(connection, "VERSIONS");
			}
		}
	}
	
	private void checkLocksTable(Connection connection) throws Exception {
		ResultSet rs;
		rs = connection.getMetaData().getTables(null, null, "LOCKS", new String[] { "TABLE" });
		if (!rs.next()) {
			// locks table does not exist, let's check for an older version
			rs = connection.getMetaData().getTables(null, null, "locks", new String[] { "TABLE" });
			if (!rs.next()) {
				// there is no locks table so the database needs to be updated.
				createTable(connection, "LOCKS");
			}
			else {
				// There is a locks table, however it is an old version so it needs
				// to be updated to the new style (with the addition of repository column)
				checkTableColumn(connection, "LOCKS", "repository", true);
			}
		}
		else {
			// The locks table is the new one. Check if it has the repository column.
			checkTableColumn(connection, "LOCKS", "REPOSITORY", true);
		}
	}
	
	private void checkAuthorsTable(Connection connection) throws Exception {
		ResultSet rs;
		rs = connection.getMetaData().getTables(null, null, "AUTHOR", new String[] { "TABLE" });
		if (!rs.next()) {
			// authors table does not exist, let's check for an older version
			rs = connection.getMetaData().getTables(null, null, "author", new String[] { "TABLE" });
			if (!rs.next()) {
				// there is no authors table so the database needs to be updated.
				createTable(connection, "AUTHOR");
			}
			else {
				// There is an author table, however it is an old version so it needs
				// to be updated to the new style
				checkTableColumn(connection, "AUTHOR", "repository", false);
				checkTableColumn(connection, "AUTHOR", "user", false);
			}
		}
		else {
			// The authors table is the new one. 
			checkTableColumn(connection, "AUTHOR", "REPOSITORY", false);
			checkTableColumn(connection, "AUTHOR", "USER", false);
		}
	}
	
	private void checkNodesTable(Connection connection) throws Exception {
		ResultSet rs;
		rs = connection.getMetaData().getTables(null, null, "NODES", new String[] { "TABLE" });
		if (!rs.next()) {
			// nodes table does not exist, let's check for an older version
			rs = connection.getMetaData().getTables(null, null, "nodes", new String[] { "TABLE" });
			if (!rs.next()) {
				// there is no nodes table so the database needs to be updated.
				createTable(connection, "NODES");
			}
			else {
				// There is a nodes table, however it is an old version so it needs
				// to be updated to the new style 
				checkTableColumn(connection, "NODES", "lockid", true);
				checkTableColumn(connection, "NODES", "docmeta", true);
			}
		}
		else {
			// The nodes table is the new one. 
			checkTableColumn(connection, "NODES", "LOCKID", true);
			checkTableColumn(connection, "NODES", "DOCMETA", true);
		}
	}
	
	private void checkDocmetaTable(Connection connection) throws Exception {
		ResultSet rs;
		rs = connection.getMetaData().getTables(null, null, "DOCMETA", new String[] { "TABLE" });
		if (!rs.next()) {
			// docmeta table does not exist, let's check for an older version
			rs = connection.getMetaData().getTables(null, null, "docmeta", new String[] { "TABLE" });
			if (!rs.next()) {
				// there is no docmeta table so the database needs to be updated.
				createTable(connection, "DOCMETA");
			}
			else {
				// There is a docmeta table, however it is an old version so it needs
				// to be updated to the new style 
				checkTableColumn(connection, "DOCMETA", "language", false);
			}
		}
		else {
			// The docmeta table is the new one. 
			checkTableColumn(connection, "DOCMETA", "LANGUAGE", false);
		}
	}

	/**
	 * Adds the column as VARCHAR(255), optionally NOT NULL with an empty default for the rows
	 * already there, only when the table does not already have it. Running it twice adds
	 * nothing more.
	 */
	private void checkTableColumn(Connection connection, String table, String column, boolean notNull) throws SQLException {
		ResultSet rs;
		// Check first if the column already exists in the table
		rs = connection.getMetaData().getColumns(null, null, table, column);
		boolean exist = false;
		// The column name given to getColumns is a pattern, so each returned name is compared
		// again, ignoring case.
		while (rs.next()) {
			// retrieve column name
			String columnName = rs.getString("COLUMN_NAME");
			if (columnName.equalsIgnoreCase(column)) {
				exist = true;
				break;
			}
		}
		if (!exist) {
			// we have to add column to table
			StringBuffer alter = new StringBuffer();
            alter.append("ALTER TABLE ");
            alter.append(table);
            alter.append(" ADD ");
            alter.append(column);
            alter.append(" VARCHAR(255)");
            if (notNull) {
            	alter.append(" DEFAULT '' NOT NULL");
            }
            PreparedStatement pstmt = connection.prepareStatement(alter.toString());
            pstmt.executeUpdate();
            pstmt.close();
		}
		rs.close();
	}
	
	private void createTable(Connection connection, String table) throws RepositoryException {
		LoggingService loggingService = LogManager.getLoggingService();
		try {
			// The schema resource is split on newlines, so every statement must sit whole on one
			// line.
			String text = FileUtils.getInputStreamAsString(ResourceLoader.getResourceAsStream(schema));
			String[] queries = text.split("\n");
			for (int i=0; i<queries.length; i++) {
				if (queries[i].toUpperCase().startsWith("CREATE TABLE " + table + " ")) {
					Statement stmt = connection.createStatement();
					loggingService.debug(queries[i]);
					stmt.executeUpdate(queries[i]);
					stmt.close();
				}
			}
		}
		catch (Exception e) {
			loggingService.error("[DefaultDataServiceImpl] Error loading schema: " + schema);
			throw new RepositoryException(e);
		}
	}
	
	/**
	 * Runs every line of the schema resource as its own statement, on a connection separate from
	 * the caller's.
	 */
	private void createDatabase() throws RepositoryException {
		LoggingService loggingService = LogManager.getLoggingService();
		String text = "";
		String[] queries;
		try {
			text = FileUtils.getInputStreamAsString(ResourceLoader.getResourceAsStream(schema));
			queries = text.split("\n");
			Connection connection = 
				DriverManager.getConnection(url, userName, password);
			Statement stmt = connection.createStatement();
			for (int i=0; i<queries.length; i++) {
				loggingService.debug(queries[i]);
				stmt.executeUpdate(queries[i]);
			}
			stmt.close();
			connection.close();
		}
		catch (Exception e) {
			loggingService.error("[DefaultDataServerImpl] Error loading schema: " + schema);
			throw new RepositoryException(e);
		}
	}

	public void startService() throws PersistenceException {
		// The embedded server is only started for the HSQLDB driver. It must be up before
		// initDatabase tries to connect through the configured URL.
		if (autoStart && driverName.equals("org.hsqldb.jdbcDriver")) {
			LoggingService loggingService = LogManager.getLoggingService();
			loggingService.info("[DefaultDataServerImpl] Starting hypersonic SQL database");
			startServiceHypersonicSQL();
		}
		initDatabase();
	}

	/**
	 * Mirrors startService: the server is stopped only when this class started it.
	 */
	public void stopService() throws PersistenceException {
		if (autoStart && driverName.equals("org.hsqldb.jdbcDriver")) {
			stopServiceHypersonicSQL();
		}
	}
	
	private void startServiceHypersonicSQL() {
		// Server.main does not return while the server runs, so it is started on its own thread.
		Thread t = new Thread() {
			public void run() {
				String[] args = { "-database", "jlibrary" };
				Server.main(args);
			}
		};
		t.start();
		// give it 4 seconds...
		try {
			// There is no readiness check, so initDatabase relies on the server being up within
			// these 4 seconds. An interrupt is only logged, and start-up carries on.
			Thread.sleep(4000);
		} catch (InterruptedException e) {
			LoggingService loggingService = LogManager.getLoggingService();
			loggingService.error(e.getMessage(), e);
		}
	}
	
	private void stopServiceHypersonicSQL() {
		try {
			Class.forName(getDriverName());
			Connection connection = 
				DriverManager.getConnection(url, userName, password);
			// The HSQLDB SHUTDOWN statement closes the database and stops the server started by
			// startServiceHypersonicSQL.
			PreparedStatement pstmt = connection.prepareStatement("shutdown");
			pstmt.executeUpdate();
		} catch (Exception e) {
			LoggingService loggingService = LogManager.getLoggingService();
			loggingService.error(e.getMessage(), e);
		}
	}
	
	
}
