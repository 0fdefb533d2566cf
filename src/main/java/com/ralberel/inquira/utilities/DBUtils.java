package com.ralberel.inquira.utilities;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBUtils {

	public static Log m_log = LogFactory.getLog(DBUtils.class);
	/**
	* Closes the given connection, logging any failure.
	* 
	* @param connection may be null
	*/
	public static void close(Connection connection) {
		m_log.debug("Request to close connection: " + connection);
		
		// Null is accepted so callers can close in finally even when getting the connection
		// failed.
		if (connection != null) {
			try {
				m_log.debug("Closing " + connection + "...");
				connection.close();
				m_log.debug("Connection closed.");
			} catch (SQLException e) {
				// Close failures are swallowed, and the caller gets no signal of them.
				m_log.debug(e.getMessage(), e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gets a connection from apache commons pool
	 * 
	 * @return Connection
	 */
	
	public static Connection getIMConnection() {
		Connection connection = null;
		try {
			// Null on failure, logged at error. Callers must check before use.
			connection = DriverManager.getConnection("jdbc:apache:commons:dbcp:impool");
			m_log.debug("Got Connection " + connection);
		} catch (SQLException e) {
			m_log.error("Connecting to database:", e);
		}
		return connection;
	}

	/**
	 * takes the credentials and returns a Connection 
	 * 
	 * @param DB_URL, user, password
	 * @return Connection
	 */
	public static Connection getIMConnection(String DB_URL, String user, String password) {
		Connection connection = null;
		try {
			//Load the Oracle driver (note that the Oracle jar file has to be added to the application!)
			Class.forName("oracle.jdbc.OracleDriver");
			
			// Get the connection
			
			connection = DriverManager.getConnection(DB_URL, user , password);

			m_log.debug("Got Connection " + connection+" for "+ user );
			
		} catch(ClassNotFoundException e){ 
			m_log.error("Unable to load the Oracle Driver", e);
		} 		
		catch (SQLException e) {
			m_log.error(e.getMessage(), e);
			e.printStackTrace();
		}
		// Null if the driver class is missing or the connection is refused. Both are logged at
		// error.
		return connection;
	}
}
