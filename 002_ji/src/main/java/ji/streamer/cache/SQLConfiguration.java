package ji.streamer.cache;

/**
 * Connection settings of an SQL database that holds the resource cache, as read from the
 * environment.
 */
public class SQLConfiguration
{
	public final String username;
	public final String password;
	public final String host;
	public final int port;
	public final String dbName;
	/**
	 * The JDBC URL of the database.
	 */
	public final String url;

	public SQLConfiguration(String username, String password, String host, int port, String dbName, String jdbcUrl)
	{
		this.username = username;
		this.password = password;
		this.host = host;
		this.port = port;
		this.dbName = dbName;
		this.url = jdbcUrl;
	}

	@Override
	public String toString()
	{
		// Leaves out the password and the JDBC URL; only the user, host, port and database name
		// appear.
		return "SQLConfiguration[" + username + "@" + host + ":" + port + "/" + dbName + "]";
	}
}
