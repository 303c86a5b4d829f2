package ji.streamer.cache;

import java.util.Map;

import ji.logging.jiLogger;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;

/**
 * This class is used for obtaining configuration data from the environment variables
 * set by BlueMix at run-time.
 *
 */
public class BlueMixConfiguration {

	/**
	 * Returns the XtremeScale configuration found in the BlueMix-set VCAP_SERVICES
	 * environment variable, or null if there is none.
	 *
	 */
	public static XtremeScaleConfiguration getXtremeScaleConfigurationFromEnvironment(jiLogger logger) {
		Map<String, String> getenv = System.getenv();
		String vcap = getenv.get("VCAP_SERVICES"); //$NON-NLS-1$
		if (vcap == null) {
			return null;
		}
		
		return parseJsonXtremeScaleConfiguration(vcap, logger);
	}

	/**
	 * Returns the XtremeScale configuration parsed from a JSON object containing
	 * configuration information, or null if there is none.
	 *
	 */
	public static XtremeScaleConfiguration parseJsonXtremeScaleConfiguration(String vcap, jiLogger logger) {
		// Any parse failure or missing field ends in a null return, the same as no configuration.
		try {
			JSONObject json = new JSONObject(vcap);
			String[] names = JSONObject.getNames(json);
			if (names != null) {
				for (String name : names) {
					
					// Only the first service whose name starts with this prefix is used, and only
					// the first element of its array; entry order follows the JSON library's name
					// order.
					boolean isScaleCacheService = name.startsWith("DataCache"); //$NON-NLS-1$
					if (isScaleCacheService) {
						JSONArray serviceArray = json.getJSONArray(name);
						JSONObject service = serviceArray.getJSONObject(0);
						JSONObject credentials = service.getJSONObject("credentials"); //$NON-NLS-1$

						String username = credentials.getString("username"); //$NON-NLS-1$
						String password = credentials.getString("password"); //$NON-NLS-1$
						String endpoint = credentials.getString("catalogEndPoint"); //$NON-NLS-1$
						String gridname = credentials.getString("gridName"); //$NON-NLS-1$
						logger.log("Found configured username: " + username); //$NON-NLS-1$
						// The password is masked in the log; the other values are written as
						// found.
						logger.log("Found configured password: ****"); //$NON-NLS-1$
						logger.log("Found configured endpoint: " + endpoint); //$NON-NLS-1$
						logger.log("Found configured gridname: " + gridname); //$NON-NLS-1$
						return new XtremeScaleConfiguration(username, password, endpoint, gridname);
					}
				}
			}
		}
		catch (Exception e) {
			// an unusable configuration counts as no configuration
		}

		return null;
	}

	/**
	 * Returns the SQL configuration found in the BlueMix-set VCAP_SERVICES
	 * environment variable, or null if there is none.
	 *
	 */
	public static SQLConfiguration getSQLConfigurationFromEnvironment(jiLogger logger) {
		Map<String, String> getenv = System.getenv();
		String vcap = getenv.get("VCAP_SERVICES"); //$NON-NLS-1$
		if (vcap == null) {
			return null;
		}
		
		return parseJsonSQLConfiguration(vcap, logger);
	}

	/**
	 * Returns the SQL configuration parsed from a JSON object containing
	 * configuration information, or null if there is none.
	 *
	 */
	public static SQLConfiguration parseJsonSQLConfiguration(String vcap, jiLogger logger) {
		try {
			JSONObject json = new JSONObject(vcap);
			String[] names = JSONObject.getNames(json);
			if (names != null) {
				for (String name : names) {

					// Only the first service whose name starts with this prefix is used, and only
					// the first element of its array.
					boolean isSqlService = name.startsWith("sqldb"); //$NON-NLS-1$
					if (isSqlService) {
						JSONArray serviceArray = json.getJSONArray(name);
						JSONObject service = serviceArray.getJSONObject(0);
						JSONObject credentials = service.getJSONObject("credentials"); //$NON-NLS-1$

						String username = credentials.getString("username"); //$NON-NLS-1$
						String password = credentials.getString("password"); //$NON-NLS-1$
						String host = credentials.getString("host"); //$NON-NLS-1$
						// The port must be numeric; a value that cannot be read as an int leads to
						// a null configuration.
						int port = credentials.getInt("port"); //$NON-NLS-1$
						String dbName = credentials.getString("db"); //$NON-NLS-1$
						String jdbcurl = credentials.getString("jdbcurl"); //$NON-NLS-1$

						logger.log("Found configured username: " + username); //$NON-NLS-1$
						logger.log("Found configured password: ****"); //$NON-NLS-1$
						logger.log("Found configured host: " + host); //$NON-NLS-1$
						logger.log("Found configured port: " + port); //$NON-NLS-1$
						logger.log("Found configured db: " + dbName); //$NON-NLS-1$

						return new SQLConfiguration(username, password, host, port, dbName, jdbcurl);
					}
				}
			}
		} catch (Exception e) {
			// an unusable configuration counts as no configuration
		}

		return null;
	}

}
