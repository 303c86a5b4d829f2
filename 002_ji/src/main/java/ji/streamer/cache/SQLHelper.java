/*
 * Reads database settings from a property map once, at construction, and then opens JDBC
 * connections from them. Each setting is looked up under a camel-case key first and an underscore
 * key second, and user and password each have two more aliases. After an optional attempt to load
 * a driver class, the constructor fixes a single connection source: a URL if one is configured,
 * otherwise a DataSource looked up by the jdbcJdni name through InitialContext. getConnection and
 * both vendor checks branch on that same source, so they always agree about which database is in
 * use.
 */
package ji.streamer.cache;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Locale;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import ji.logging.jiLogger;
import ji.server.util.cl.jiPropertyBaseUtil;
import ji.util.jiPropertyMap;

public class SQLHelper {

	/**
	 * Table name used when neither jdbcTableName nor jdbc_table_name is set.
	 */
	private static final String DEFAULT_TABLE_NAME = "IBM_Galranix_ViewONE_ResourceHandler"; //$NON-NLS-1$

	/**
	 * After construction exactly one of ds and url is non-null: url when a URL was configured, ds
	 * otherwise. Every method branches on ds alone.
	 */
	protected final DataSource ds;
	protected final String url;
	protected final String user;
	/**
	 * User and pass are only used as a pair; if either is null, connections are opened without
	 * credentials.
	 */
	protected final String pass;
	protected final String tableName;

	public SQLHelper(jiPropertyMap config, jiLogger logger) {
		// Each fallback is nested as the default of the outer lookup, so jdbcUrl wins over
		// jdbc_url, and null means neither key is present.
		String jdbcUrl = jiPropertyBaseUtil.getString(config, "jdbcUrl", jiPropertyBaseUtil.getString(config, "jdbc_url", null)); //$NON-NLS-1$ //$NON-NLS-2$
		String jdbcDriver = jiPropertyBaseUtil.getString(config, "jdbcDriver", jiPropertyBaseUtil.getString(config, "jdbc_driver", null)); //$NON-NLS-1$ //$NON-NLS-2$
		String jdbcJdni = jiPropertyBaseUtil.getString(config, "jdbcJdni", jiPropertyBaseUtil.getString(config, "jdbc_jdni", null)); //$NON-NLS-1$ //$NON-NLS-2$
		// Keys are tried in this order: jdbcUser, jdbc_user, jdbcUsername, jdbc_username; the
		// password keys follow the same pattern.
		user = jiPropertyBaseUtil.getString(config, "jdbcUser", jiPropertyBaseUtil.getString(config, "jdbc_user", jiPropertyBaseUtil.getString(config, "jdbcUsername", jiPropertyBaseUtil.getString(config, "jdbc_username", null)))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		pass = jiPropertyBaseUtil.getString(config, "jdbcPass", jiPropertyBaseUtil.getString(config, "jdbc_pass", jiPropertyBaseUtil.getString(config, "jdbcPassword", jiPropertyBaseUtil.getString(config, "jdbc_password", null)))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		tableName = jiPropertyBaseUtil.getString(config, "jdbcTableName", jiPropertyBaseUtil.getString(config, "jdbc_table_name", DEFAULT_TABLE_NAME)); //$NON-NLS-1$ //$NON-NLS-2$

		// The driver class is tried with up to three class loaders in turn. Each failure is only
		// logged, so construction goes on even if the class cannot be found.
		if (jdbcDriver != null) {
			boolean driverLoaded = false;
			try {
				Class.forName(jdbcDriver);
				driverLoaded = true;
			} catch (Throwable t) {
				logger.log("Error loading JDBC Driver. Trying another classloader.", t); //$NON-NLS-1$
			}
			if (!driverLoaded) {
				try {
					getClass().getClassLoader().loadClass(jdbcDriver);
					driverLoaded = true;
				} catch (Throwable t) {
					logger.log("Error loading JDBC Driver. Trying another classloader.", t); //$NON-NLS-1$
				}
			}
			if (!driverLoaded) {
				try {
					String.class.getClassLoader().loadClass(jdbcDriver);
				} catch (Throwable t) {
					logger.log("Error loading JDBC Driver. Giving up. The connection could still succeed if the class was loaded previously.", t); //$NON-NLS-1$
				}
			}
		}
		// A URL takes precedence: if both a URL and a jdbcJdni name are set, the name is ignored.
		// If neither is set, construction fails.
		if (jdbcUrl != null) {
			ds = null;
			url = jdbcUrl;
		} else if (jdbcJdni != null) {
			try {
				url = null;
				final InitialContext ctx = new InitialContext();
				// Lookups that find no DataSource, and lookups that throw NamingException, are all
				// reported as IllegalArgumentException, so callers handle one failure type.
				if (!(ctx.lookup(jdbcJdni) instanceof DataSource)) {
					throw new IllegalArgumentException("JDBC JDNI source " + jdbcJdni + " not found."); //$NON-NLS-1$ //$NON-NLS-2$
				}
				DataSource obj = (DataSource) ctx.lookup(jdbcJdni);
				if (obj != null) {
					ds = obj;
				} else {
					throw new IllegalArgumentException("JDBC JDNI source " + jdbcJdni + " not found."); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} catch (NamingException e) {
				throw new IllegalArgumentException("JDBC JDNI source " + jdbcJdni + " not found.", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {
			throw new IllegalArgumentException("You must specify either a JDBC_URL or a JDBC_JDNI source to use the SQL Resource Handlers."); //$NON-NLS-1$
		}
	}

	/**
	 * Opens a new connection on every call from the source chosen in the constructor. Credentials
	 * are passed only when both user and pass are set. The connection is not closed here.
	 */
	public Connection getConnection() throws SQLException {
		Connection c;
		if (ds != null) {
			if (user != null && pass != null) {
				c = ds.getConnection(user, pass);
			} else {
				c = ds.getConnection();
			}
		} else if (user != null && pass != null) {
			c = DriverManager.getConnection(url, user, pass);
		} else {
			c = DriverManager.getConnection(url);
		}
		// Callers end each use with commit(), which drivers refuse in autocommit mode.
		c.setAutoCommit(false);
		return c;
	}

	/**
	 * Detection is a case-insensitive match for PostgreSQL on the DataSource class name or on the
	 * JDBC URL.
	 */
	public boolean isPostgreSQL() {
		if (ds != null) {
			return ds.getClass().getCanonicalName().toLowerCase(Locale.ENGLISH).contains("postgresql"); //$NON-NLS-1$
		} else {
			return url.toLowerCase(Locale.ENGLISH).startsWith("jdbc:postgresql:"); //$NON-NLS-1$
		}
	}

	/**
	 * Uses the same source-based test as isPostgreSQL, except that the URL branch matches the
	 * marker anywhere in the URL, not only as its scheme prefix.
	 */
	public boolean isDb2() {
		if (ds != null) {
			return ds.getClass().getCanonicalName().toLowerCase(Locale.ENGLISH).contains("db2"); //$NON-NLS-1$
		} else {
			return url.toLowerCase(Locale.ENGLISH).contains("db2"); //$NON-NLS-1$
		}
	}
}
