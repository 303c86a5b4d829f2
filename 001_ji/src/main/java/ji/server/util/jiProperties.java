/*
 * Lets loading code fill either a Properties object or a jiCaseInsensitivePropertyMap through one
 * type. Each constructor keeps one store and nulls the other, and load and setProperty forward to
 * whichever is set.
 */
package ji.server.util;

import java.io.InputStream;
import java.util.Properties;

import ji.util.jiCaseInsensitivePropertyMap;

/**
 * Wraps either a Properties object or a jiCaseInsensitivePropertyMap
 */
public class jiProperties {

	private Properties properties;
	private jiCaseInsensitivePropertyMap propertyMap;

	public jiProperties(Properties newProps) {
		properties = newProps;
		propertyMap = null;
	}

	public jiProperties(jiCaseInsensitivePropertyMap newProps) {
		propertyMap = newProps;
		properties = null;
	}

	public void load(InputStream inputStream) throws Exception {

		// If the constructor was given null, both branches are skipped and the stream is not read.
		if (properties != null) {
			properties.load(inputStream);
		} else if (propertyMap != null) {
			propertyMap.load(inputStream);
		}
	}

	public void setProperty(String key, String value) {
		if (properties != null) {
			properties.setProperty(key, value);
		} else if (propertyMap != null) {
			propertyMap.setProperty(key, value);
		}
	}
}
