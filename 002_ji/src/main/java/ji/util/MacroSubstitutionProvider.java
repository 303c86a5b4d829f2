/*
 * Supplies name-to-value pairs that a macro expander adds to its table.
 */
package ji.util;

import java.util.Map;

public interface MacroSubstitutionProvider {
	Map<String, String> getSubstitions() ;
}
