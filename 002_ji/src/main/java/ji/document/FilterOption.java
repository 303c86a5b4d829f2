/*
 * Three filter modes, each mapped by getName to its lowercase name string.
 */
package ji.document;

public enum FilterOption {

	OVERRIDABLE,
	OVERRIDDEN,
	IGNORE;
	
	public String getName() {
		switch (this) {
		case OVERRIDABLE: return "overridable";
		case IGNORE: return "ignore";
		case OVERRIDDEN: return "overridden";
		}
		return null;
	}
}
