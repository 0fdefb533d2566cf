/*
 * Stand-in for the InfoManager Oracle database and for the host's "impool" pool: H2 in memory,
 * Oracle mode, loaded once from stubs/imdb.sql, pooled by commons-dbcp2 under "impool". H2 cannot
 * parse Oracle's (+) outer join, so each "a.COL(+) = b.COL" predicate becomes a LEFT JOIN of a's
 * table before H2 sees the statement.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDriver;
import org.apache.commons.pool2.impl.GenericObjectPool;

public class OracleDatabase {
	private static final String URL = "jdbc:h2:mem:imdb;MODE=Oracle;DB_CLOSE_DELAY=-1";
	private static final Pattern OUTER_JOIN = Pattern.compile("(\\w+)\\.(\\w+)\\(\\+\\)\\s*=\\s*(\\w+)\\.(\\w+)");
	private static boolean started;

	/** Loads the database and registers the pool "impool" with dbcp2's PoolingDriver. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		DriverManager.getConnection(URL + ";INIT=RUNSCRIPT FROM 'stubs/imdb.sql'").close();
		PoolableConnectionFactory factory = new PoolableConnectionFactory(() -> oracle(DriverManager.getConnection(URL)), null);
		GenericObjectPool<PoolableConnection> pool = new GenericObjectPool<PoolableConnection>(factory);
		factory.setPool(pool);
		Class.forName(PoolingDriver.class.getName());
		((PoolingDriver) DriverManager.getDriver("jdbc:apache:commons:dbcp:")).registerPool("impool", pool);
		started = true;
	}

	private static Connection oracle(final Connection h2) {
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					if (method.getName().equals("prepareStatement") && args[0] instanceof String) {
						args[0] = leftJoins((String) args[0]);
					}
					try {
						return method.invoke(h2, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	/** Turns "FROM x b, y a WHERE ... a.C(+) = b.D" into "FROM x b LEFT JOIN y a ON a.C = b.D WHERE ... 1=1". */
	private static String leftJoins(String sql) {
		Matcher m;
		while ((m = OUTER_JOIN.matcher(sql)).find()) {
			String outer = m.group(1), inner = m.group(3);
			sql = sql.substring(0, m.start()) + "1=1" + sql.substring(m.end());
			Matcher table = fromEntry(sql, outer);
			String join = " LEFT JOIN " + table.group(2) + " " + outer + " ON " + outer + "." + m.group(2) + " = " + inner + "." + m.group(4);
			sql = sql.substring(0, table.start()) + sql.substring(table.end());
			Matcher to = fromEntry(sql, inner);
			sql = sql.substring(0, to.end()) + join + sql.substring(to.end());
		}
		return sql;
	}

	private static Matcher fromEntry(String sql, String alias) {
		Matcher m = Pattern.compile("(?i)(,|FROM)\\s*(\\w+)\\s+" + alias + "(?=\\s*(,|WHERE\\b))").matcher(sql);
		if (!m.find()) {
			throw new IllegalArgumentException("no table for alias " + alias + " in " + sql);
		}
		return m;
	}
}
