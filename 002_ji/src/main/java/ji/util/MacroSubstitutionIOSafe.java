/*
 * Expands ${name} macros with a character-by-character state machine. start1found and start2found
 * record a pending "$" and an open "${". theMacro collects the name and theString collects the
 * output. Names come from providers registered through addSubstitutionHandler, and unknown names
 * are copied back unchanged. All of this state lives in fields and persists across calls, so one
 * instance follows one parse at a time.
 */
package ji.util;

import java.util.HashMap;
import java.util.Map;

public class MacroSubstitutionIOSafe implements MacroSubstitution {
	private final char MACRO_START_1 = '$';
	private final char MACRO_START_2 = '{';
	private final char MACRO_END = '}';
	private boolean start1found = false;
	private boolean start2found = false;
	private StringBuffer theMacro = new StringBuffer();
	private StringBuffer theString = new StringBuffer();
	private Map<String, String> macros = new HashMap<String, String>();
		
	
	public String parseInput(String macro) {
		// A null input returns the text gathered so far without clearing it.
		if (macro==null)
			return theString.toString();
		for (int i=0;i<macro.length();i++) {
			switch (macro.charAt(i)) {
			// A second "$" right after a pending "$" is written out at once, while the pending one
			// stays pending.
			case MACRO_START_1:
				if (start2found)
					theMacro.append(MACRO_START_1);
				else {
					if (start1found)
						theString.append(MACRO_START_1);
					else
						start1found = true;
				}
				break;
			// "{" opens a macro only right after "$"; inside a macro it becomes part of the name.
			case MACRO_START_2:
				if (start2found) {
					theMacro.append(MACRO_START_2);
				} else {				
					if (start1found)
						start2found = true;
					else
						theString.append(MACRO_START_2);
				}
				break;
			case MACRO_END:
				if (start2found) {
					// With a mapped to "1", "x${a}y" gives "x1y"; an unmapped "${b}" comes out as
					// "${b}".
					String matchedString = macros.get(theMacro.toString());
					if (matchedString != null)
						theString.append(matchedString);
					else 
						theString.append(MACRO_START_1).append(MACRO_START_2).append(theMacro).append(MACRO_END);
					theMacro = new StringBuffer();
					start1found = false;
					start2found = false;
				} else {
					// "$}" outside a macro is written through unchanged.
					if (start1found) {
						start1found = false;
						theString.append(MACRO_START_1).append(MACRO_END);
					} else {
						theString.append(MACRO_END);
					}
				}
				break;
			default:
				if (start2found)
					theMacro.append(macro.charAt(i));
				else {
					if (start1found) {
						start1found = false;
						theString.append(MACRO_START_1).append(macro.charAt(i));
					} else {
						theString.append(macro.charAt(i));
					}
				}
			}
		}
		// The fields are left untouched here, so a later call continues the open macro with its
		// own input.
		if (start2found) {
			// a macro was opened but not closed
			return null;
		}
		String ret = new String(theString);
		// The output buffer is emptied only after a complete parse, so the next call starts fresh.
		theString = new StringBuffer();
		return ret;
	}
	
	public void addSubstitutionHandler(MacroSubstitutionProvider handler) {
		addMacrosToTable(handler.getSubstitions());
	}
	
	private void addMacrosToTable(Map<String, String> toAdd) {
		// A later provider overwrites an earlier one for the same macro name.
		macros.putAll(toAdd);
	}
}
