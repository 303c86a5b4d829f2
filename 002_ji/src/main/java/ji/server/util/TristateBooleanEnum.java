/*
 * A boolean with a third UNSET value besides TRUE and FALSE.
 */
package ji.server.util;

public enum TristateBooleanEnum {
	
	UNSET,
	TRUE,
	FALSE;

}
