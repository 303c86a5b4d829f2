/*
 * Connection settings for a grid resource handler, built either from four explicit values or by
 * parsing one parameter string. The parser skips everything up to the first colon and then reads
 * comma-separated key=value pairs. Endpoint is the only required setting.
 */
package ji.streamer.cache;

import ji.util.jiUtil;

public class XtremeScaleConfiguration {
	public static final String IDENTIFIER = "XtremeScaleResourceHandler:"; //$NON-NLS-1$
		
	private final String username;
	private final String password;
	private final String endpoint;
	private final String gridName;
	
	public XtremeScaleConfiguration(String username, String password, String endpoint, String gridName) {
		this.username = username;
		this.password = password;
		this.endpoint = endpoint;
		this.gridName = gridName;
	}
	
	public XtremeScaleConfiguration(String params) {
		if (params == null || params.isEmpty()) {
			throw new IllegalArgumentException(params);
		}
		// With no colon, indexOf returns -1 and the whole string is parsed. Example:
		// P:endpoint=h:1,gridName=g gives endpoint h:1 and grid name g.
		int colonPos = params.indexOf(':');
		String[] parts = params.substring(colonPos + 1).split(","); //$NON-NLS-1$
		String tmpUsername = null;
		String tmpPassword = null;
		String tmpEndpoint = null;
		String tmpGridname = null;
		for (String part : parts) {
			String[] kv = part.split("="); //$NON-NLS-1$
			// Entries that do not split into exactly two parts are skipped, so values containing =
			// are dropped. Unknown keys are ignored, and a repeated key keeps its last value.
			if (kv.length == 2) {
				// Keys match case-insensitively; values keep their case.
				kv[0] = jiUtil.toLowerCase(kv[0]);
				if ("username".equals(kv[0])) { //$NON-NLS-1$
					tmpUsername = kv[1];
				} else if ("password".equals(kv[0])) { //$NON-NLS-1$
					tmpPassword = kv[1];
				} else if ("endpoint".equals(kv[0])) { //$NON-NLS-1$
					tmpEndpoint = kv[1];	
				} else if ("gridname".equals(kv[0])) { //$NON-NLS-1$
					tmpGridname = kv[1];	
				}
			}
		}
		// A missing or empty endpoint rejects the whole string; username, password and grid name
		// may stay null.
		if (tmpEndpoint == null || tmpEndpoint.isEmpty()) {
			throw new IllegalArgumentException(params);
		}
		
		this.username = tmpUsername;
		this.password = tmpPassword;
		this.endpoint = tmpEndpoint;
		this.gridName = tmpGridname;
	}

	public final String getUsername() {
		return username;
	}

	public final String getPassword() {
		return password;
	}

	public final String getEndpoint() {
		return endpoint;
	}
	
	public final String getGridName() {
		return gridName;
	}
}
