/*
 * Turns an input string into its macro-expanded form.
 */
package ji.util;

public interface MacroSubstitution {
	String parseInput(String input);
}
