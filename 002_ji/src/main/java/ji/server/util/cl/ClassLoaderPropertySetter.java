/*
 * Declares setters for a property map, a working path and a config directory context key.
 */
package ji.server.util.cl;

import java.util.Map;

public interface ClassLoaderPropertySetter {

	public void setProperties(Map<String, Object> properties);

	public void setWorkingPath(String path);
	
	public void setConfigDirContextKey(String key);
	
}
