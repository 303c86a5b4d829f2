package ji.document;

import java.io.IOException;
import java.util.Map;

public interface IConfigFilter {
	
	/**
	 * Checks if the provided config is a valid config.
	 */
	public boolean isValidConfig(String config);

	/**
	 * Returns the subset or transformed form of the given configs that this filter accepts.
	 */
	public Map<String, String> getFilteredConfigs(Map<String, String> configs) throws IOException;
}
