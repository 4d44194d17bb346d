/*
 * Checks the data service against the database it serves. Starting it must recreate every table
 * named in the schema resource after they are dropped, and initDatabase must restore dropped
 * tables and add a missing REPOSITORY column to LOCKS without adding anything on a second run.
 * Stopping it must make new connections fail. The helpers open plain JDBC connections with the
 * service's own URL, user and password and read database metadata. All tests share the static
 * dataService, so a test that stops it must start it again.
 */
package org.zalbenia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

import caramel.util.FileUtils;

import org.zalbenia.core.config.JLibraryProperties;
import org.zalbenia.core.util.ResourceLoader;

public class DataServiceTest extends ServiceTestCase {

	private static Connection connect() throws SQLException {
		return DriverManager.getConnection(dataService.getURL(), dataService.getUser(),
				dataService.getPassword());
	}

	/**
	 * Takes the third space-separated word of each schema line as a table name: a line "CREATE
	 * TABLE AUTHOR (...)" splits into CREATE, TABLE, AUTHOR and yields AUTHOR. A line with fewer
	 * than three words throws ArrayIndexOutOfBoundsException.
	 */
	private static String[] schemaTables() throws Exception {
		String[] lines = FileUtils.getInputStreamAsString(ResourceLoader.getResourceAsStream(
				JLibraryProperties.getProperty("jlibrary.sql.schema"))).split("\n");
		for (int i = 0; i < lines.length; i++) {
			lines[i] = lines[i].split(" ")[2];
		}
		return lines;
	}

	private static boolean hasTable(Connection connection, String table) throws SQLException {
		// The name is a metadata pattern searched in every catalog and schema, so it must match
		// the case the database stores names in.
		return connection.getMetaData().getTables(null, null, table, null).next();
	}

	private static int columnCount(Connection connection) throws SQLException {
		// Null patterns count the columns of every table the metadata shows, so a column added to
		// any table changes the total.
		ResultSet rs = connection.getMetaData().getColumns(null, null, null, null);
		int count = 0;
		while (rs.next()) {
			count++;
		}
		return count;
	}

	@Test
	public void startCreatesEveryTableOfAnEmptyDatabase() throws Exception {
		Connection connection = connect();
		String[] tables = schemaTables();
		for (int i = 0; i < tables.length; i++) {
			// IF EXISTS lets the loop pass tables that are already gone.
			connection.createStatement().execute("DROP TABLE " + tables[i] + " IF EXISTS");
		}
		connection.close();
		// The restart makes startService run against the emptied database, which is the path under
		// test.
		dataService.stopService();
		dataService.startService();
		connection = connect();
		for (int i = 0; i < tables.length; i++) {
			assertTrue(tables[i], hasTable(connection, tables[i]));
		}
		connection.close();
	}

	@Test
	public void initDatabaseAddsMissingTablesAndColumnsOnce() throws Exception {
		Connection connection = connect();
		Statement statement = connection.createStatement();
		// These plain DROPs fail if the tables are absent. LOCKS is then rebuilt with only ID and
		// one row, so initDatabase must add REPOSITORY to a non-empty table instead of creating
		// it.
		statement.execute("DROP TABLE AUTHOR");
		statement.execute("DROP TABLE DOCMETA");
		statement.execute("DROP TABLE LOCKS");
		statement.execute("CREATE TABLE LOCKS (ID VARCHAR(255) NOT NULL PRIMARY KEY)");
		statement.execute("INSERT INTO LOCKS (ID) VALUES ('" + unique() + "')");
		dataService.initDatabase();
		assertTrue(hasTable(connection, "AUTHOR"));
		assertTrue(hasTable(connection, "DOCMETA"));
		assertTrue(connection.getMetaData().getColumns(null, null, "LOCKS", "REPOSITORY").next());
		// Comparing the total column count before and after a second run shows that a repeat run
		// adds no columns.
		int columns = columnCount(connection);
		dataService.initDatabase();
		assertEquals(columns, columnCount(connection));
		connection.close();
	}

	@Test
	public void stopShutsTheServerDownAndLeavesTheCallerRunning() throws Exception {
		dataService.stopService();
		try {
			connect().close();
			fail("the server still answers");
		} catch (SQLException expected) {
		} finally {
			// Restarting in finally keeps the service running for later tests and for
			// stopDataService.
			dataService.startService();
		}
	}
}
