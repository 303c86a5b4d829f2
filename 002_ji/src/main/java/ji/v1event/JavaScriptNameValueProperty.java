package ji.v1event;

/**
 * This interface defines a means for retrieving a name/value pair.
 */
public interface JavaScriptNameValueProperty {
	/**
	 * Returns the name of the property
	 * @return name the name of the property
	 */
	public String getName();
	/**
	 * Returns the value of the property
	 * @return value the value of the property
	 */
	public String getValue();
}
