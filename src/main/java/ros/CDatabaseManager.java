/*
 * Wraps one JDBC connection opened from the given URL and credentials, and runs schema.sql from
 * the classpath on it as a single statement while constructing; any failure there ends
 * construction with a RuntimeException. Every query goes through a synchronized method and through
 * prepare, which binds parameters by position. SQL errors are logged with the statement and become
 * an empty result or the caller's default instead of an exception.
 */
package ros;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * PostgreSQL over JDBC. One connection is shared by every thread, so each call holds the lock.
 * The schema (schema.sql beside the classes) is created when the manager opens.
 */
public class CDatabaseManager {
	private static final Logger log = Logger.getLogger("CDatabaseManager");
	private Connection connection;

	public CDatabaseManager(String url, String user, String password) {
		try {
			connection = DriverManager.getConnection(url, user, password);
			try (InputStream in = CDatabaseManager.class.getResourceAsStream("/schema.sql"); Statement st = connection.createStatement()) {
				// The whole script is sent in one execute at every start, so it has to succeed on
				// a database that already holds the schema.
				st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			throw new RuntimeException("Cannot open the database " + url, e);
		}
	}

	private PreparedStatement prepare(String sql, Object[] params) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		// A null params array binds nothing, which getVectorFromDBKW2 relies on.
		for (int i = 0; params != null && i < params.length; i++) {
			// BigInteger addresses go to numeric and bigint columns as numbers
			ps.setObject(i + 1, params[i] instanceof BigInteger ? new BigDecimal((BigInteger) params[i]) : params[i]);
		}
		return ps;
	}

	public synchronized void executePrepared(String sql, Object[] params) {
		try (PreparedStatement ps = prepare(sql, params)) {
			ps.execute();
		} catch (SQLException e) {
			log.warn(sql + " " + e.getMessage());
		}
	}

	public synchronized long getLongFromDB(String sql, Object[] params, long defaultValue) {
		try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
			// A first column that is SQL null returns defaultValue, just as no row or an error
			// does.
			if (rs.next() && rs.getObject(1) != null) {
				return rs.getLong(1);
			}
		} catch (SQLException e) {
			log.warn(sql + " " + e.getMessage());
		}
		return defaultValue;
	}

	public Vector<Object[]> getVectorFromDBKW2(String sql) {
		return getVectorFromDBprepared(sql, null);
	}

	public synchronized Vector<Object[]> getVectorFromDBprepared(String sql, Object[] params) {
		Vector<Object[]> v = new Vector<Object[]>();
		try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
			// Each row becomes an array of that many JDBC objects, so numeric columns arrive as
			// BigDecimal and integer columns as Integer, the types callers cast to.
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					row[i] = rs.getObject(i + 1);
				}
				v.add(row);
			}
		} catch (SQLException e) {
			// Rows read before an error are still returned, so a caller cannot tell a failed query
			// from a short one.
			log.warn(sql + " " + e.getMessage());
		}
		return v;
	}
}
