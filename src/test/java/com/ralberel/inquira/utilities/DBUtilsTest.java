/*
 * Checks that DBUtils.getIMConnection opens a live connection when a JDBC driver accepts the URL,
 * here H2 in memory, and gives null instead of throwing when no driver does.
 */
package com.ralberel.inquira.utilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.sql.Connection;

import org.junit.Test;

public class DBUtilsTest {

	@Test
	public void connectsWhereADriverTakesTheUrl() throws Exception {
		Connection connection = DBUtils.getIMConnection("jdbc:h2:mem:dbutils", "sa", "");
		assertFalse(connection.isClosed());
		DBUtils.close(connection);
		assertNull(DBUtils.getIMConnection("jdbc:nodriver:x", "sa", ""));
	}
}
