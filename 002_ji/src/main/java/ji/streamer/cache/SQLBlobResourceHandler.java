/*
 * Stores each cached resource and metadata entry as a row of one SQL table, named by the helper,
 * with docId, resourceName, resourceType, mimeType and a binary file column. The constructor
 * creates the table at most once per class load and picks a dialect from the helper. Each
 * operation opens its own connection and runs its statements. In finally it closes the statements,
 * then commits and closes the connection, and it rethrows SQLException as IOException. get, put
 * and remove find one row by docId, name and type; removeAll deletes every row for the handler's
 * document id.
 */
package ji.streamer.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

import ji.logging.jiLogger;
import ji.util.jiPropertyMap;

public class SQLBlobResourceHandler extends AbstractResourceHandler{
	
	public static final String IDENTIFIER = "SQLBlob";
	public static final String EMBEDDED_IDENTIFIER = "EmbeddedSQLServer";
	
	private static final String CREATE_TABLE_START = "CREATE TABLE ";
	
	/**
	 * The three CREATE_TABLE endings differ only in the id column definition and the file column
	 * type.
	 */
	private static final String CREATE_TABLE_DB2_END = 
				" ( id INTEGER GENERATED ALWAYS AS IDENTITY, "
				+ "docId varchar(255), "
				+ "resourceName varchar(255), "
				+ "resourceType varchar(255), "
				+ "mimeType varchar(255), "
				+ "file blob(2G))";

	private static final String CREATE_TABLE_POSTGRESQL_END = 
				" ( id serial primary key, "
				+ "docId varchar(255), "
				+ "resourceName varchar(255), "
				+ "resourceType varchar(255), "
				+ "mimeType varchar(255), "
				+ "file bytea)";

	private static final String CREATE_TABLE_END = 
				" ( id int not null auto_increment primary key, "
				+ "docId varchar(255), "
				+ "resourceName varchar(255), "
				+ "resourceType varchar(255), "
				+ "mimeType varchar(255), "
				+ "file blob(2G))";
	
	/**
	 * Static flag shared by all handlers and set before creation is attempted, so the CREATE runs
	 * once per class load even if it fails.
	 */
	private static final AtomicBoolean tableKnownToExist = new AtomicBoolean();
	
	private static final String DELETE_DOCID_START = "DELETE FROM ";
	private static final String DELETE_DOCID_END = " WHERE docId = ?";
	
	private static final String DELETE_ITEM_START = "DELETE FROM ";
	private static final String SELECT_START = "SELECT * FROM ";
	
	
	/**
	 * Shared WHERE clause for select, delete and update; it binds docId, name and type in that
	 * order.
	 */
	private static final String SINGLE_ITEM_END = 
				" WHERE docId = ? AND resourceName = ? AND resourceType = ?";
	
	private static final String INSERT_START = "INSERT INTO ";

	private static final String INSERT_END = 
				" (docId, resourceName, resourceType, mimeType, file) "
				+ "VALUES (?, ?, ?, ?, ?)";
	
	private static final String UPDATE_START = "UPDATE ";
	
	/**
	 * Its two parameters come before those of SINGLE_ITEM_END, so in put the WHERE values bind at
	 * positions 3 to 5.
	 */
	private static final String UPDATE_MIDDLE = 
				" SET mimeType = ?, file = ? ";
	
	private final SQLHelper helper;

	public SQLBlobResourceHandler(String docId, String baseDirectory, jiPropertyMap props, jiLogger errorLog) {
		super(docId, errorLog);
		helper = new SQLHelper(props,errorLog);
		checkTableExistance();
	}
	private void checkTableExistance() {
		// Only the first caller wins the compare-and-set; concurrent and later constructors skip
		// the creation step.
		if (tableKnownToExist.compareAndSet(false, true)) {
			Connection c = null;
			PreparedStatement ps = null;
			try {
				c = helper.getConnection();
				if (helper.isDb2()) {
					// Only this branch lacks IF NOT EXISTS, so when the table already exists the
					// statement itself fails.
					ps = c.prepareStatement(CREATE_TABLE_START + helper.tableName + CREATE_TABLE_DB2_END);
				} else if (helper.isPostgreSQL()) {
					ps = c.prepareStatement("CREATE TABLE IF NOT EXISTS " + helper.tableName + CREATE_TABLE_POSTGRESQL_END);
				} else {
					ps = c.prepareStatement("CREATE TABLE IF NOT EXISTS " + helper.tableName + CREATE_TABLE_END);
				}
				ps.execute();
			} catch (SQLException e) {
				String msg = e.getMessage();
				// A failure is ignored only when its message contains SQLCODE=-601; any other
				// failure aborts construction with a RuntimeException.
				if (msg != null && msg.contains("SQLCODE=-601")) {
					//expected
				} else {
					throw new RuntimeException(e);
				}
			} finally {
				try {
					if (ps != null) {
						ps.close();
					}
					if (c != null) {
						// Runs even after a failed statement, committing before the close.
						c.commit();
						c.close();
					}
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	@Override
	public void removeAll() throws IOException {
		Connection c = null;
		PreparedStatement ps = null;
		try {
			try {
				c = helper.getConnection();
				ps = c.prepareStatement(DELETE_DOCID_START + helper.tableName + DELETE_DOCID_END);
				// Binds the handler's own document id, not one taken from a key as get, put and
				// remove do.
				ps.setString(1, docId);
				ps.executeUpdate();
			} finally {
				if (ps != null) {
					ps.close();
				}
				if (c != null) {
					c.commit();
					c.close();
				}
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	protected Value get(Key key) throws IOException {
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			try {
				c = helper.getConnection();
				ps = c.prepareStatement(SELECT_START + helper.tableName + SINGLE_ITEM_END);
				ps.setString(1, key.getDocId());
				ps.setString(2, getResourceName(key));
				ps.setString(3, getResourceType(key));
				rs = ps.executeQuery();
				// Only the first matching row is read; a missing row gives null rather than an
				// exception.
				if (rs.next()) {
					// getBytes reads blob and bytea columns alike.
					byte[] bytes = rs.getBytes("file");
					return new Value(bytes, rs.getString("mimeType"));
				} else {
					return null;
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
				if (c != null) {
					c.commit();
					c.close();
				}
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Upsert: runs an UPDATE on the matching row first; if it changes no rows, INSERTs the row.
	 */
	@Override
	protected void put(Key key, Value value) throws IOException {
		Connection c = null;
		PreparedStatement insertStmnt = null;
		PreparedStatement updateStmnt = null;
		try {
			try {
				c = helper.getConnection();
				updateStmnt = c.prepareStatement(
				new StringBuilder(UPDATE_START).append(helper.tableName)
						.append(UPDATE_MIDDLE).append(SINGLE_ITEM_END).toString());
				updateStmnt.setString(1, value.mimeType);
				// The byte array is bound as a stream with its length passed explicitly.
				updateStmnt.setBinaryStream(2, new ByteArrayInputStream(value.bytes), value.bytes.length);
				updateStmnt.setString(3, key.getDocId());
				updateStmnt.setString(4, getResourceName(key));
				updateStmnt.setString(5, getResourceType(key));
				int numRows = updateStmnt.executeUpdate();
				// For example, the first put for a key updates 0 rows and inserts one; a later put
				// updates that row and skips the insert.
				if (numRows < 1) {
					insertStmnt = c.prepareStatement(INSERT_START + helper.tableName + INSERT_END);
					insertStmnt.setString(1, key.getDocId());
					insertStmnt.setString(2, getResourceName(key));
					insertStmnt.setString(3, getResourceType(key));
					insertStmnt.setString(4, value.mimeType);
					insertStmnt.setBinaryStream(5, new ByteArrayInputStream(value.bytes), value.bytes.length);
					insertStmnt.executeUpdate();
				}
			} finally {
				if (insertStmnt != null) {
					insertStmnt.close();
				}
				if (updateStmnt != null) {
					updateStmnt.close();
				}
				if (c != null) {
					c.commit();
					c.close();
				}
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}
	@Override
	protected void remove(Key key) throws IOException {
		Connection c = null;
		PreparedStatement ps = null;
		try {
			try {
				c = helper.getConnection();
				// Uses the same three-column WHERE clause as get.
				ps = c.prepareStatement(DELETE_ITEM_START + helper.tableName + SINGLE_ITEM_END);
				ps.setString(1, key.getDocId());
				ps.setString(2, getResourceName(key));
				ps.setString(3, getResourceType(key));
				ps.executeUpdate();
			} finally {
				if (ps != null) {
					ps.close();
				}
				if (c != null) {
					c.commit();
					c.close();
				}
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The stored name of the key: the safe string of its resource or metadata key.
	 */
	private static String getResourceName(Key key) {
		// For example, PageKey(3, false) gives page3.raw and DOC_INFO gives META-DATA.
		return key.getResKey() != null ? key.getResKey().getSafeStringKey() : key.getMetaKey().getSafeStringKey();
	}

	/**
	 * Tells resources and metadata of the same name apart.
	 */
	private static String getResourceType(Key key) {
		return key.getResKey() != null ? "resource" : "metadata";
	}
}
