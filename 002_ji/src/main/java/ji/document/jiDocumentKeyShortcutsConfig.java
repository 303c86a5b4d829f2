/*
 * Builds a table that maps key-combination strings to action command names, from a document
 * configuration and the caller's permission flags. All entries are added first, with a few chosen
 * by UX_UI and KEEPSCROLL. Whole groups are then removed according to viewKeysAllowed,
 * fullFunctionality and printAllowed. An untrusted caller gets an empty table whatever the other
 * flags are.
 */
package ji.document;

import java.util.Hashtable;

public class jiDocumentKeyShortcutsConfig {

	final public Hashtable<String, String> getKeyShortcuts(jiDocumentConfig documentConfig, boolean trusted, boolean fullFunctionality, boolean viewKeysAllowed, boolean printAllowed) {

		// Returns a new empty table without reading any of the configuration.
		if (!trusted) {
			return new Hashtable<String, String>();
		}

		Hashtable<String, String> ret = new Hashtable<String, String>();

		// actions
		ret.put("P", "printpage");
		ret.put("C-DOWN", "1015");
		ret.put("C-UP", "1014");
		ret.put("C-RIGHT", "1013");
		ret.put("C-LEFT", "1012");
		ret.put("C-A", "selectall");
		// F1 is put twice, the second entry replaces the first
		ret.put("F1", "about");
		ret.put("F1", "helpurl");

		ret.put("F2", "page");
		ret.put("F3", "thumbs");
		ret.put("F4", "twopage");
		ret.put("F5", "thumbsleft");
		ret.put("F7", "thumbsright");
		// When UX_UI is set, F6 and F8 are never added, so the later view-key removal finds
		// nothing to remove for them.
		if (!documentConfig.isSet(jiDocumentConfig.UX_UI)) {
			ret.put("F6", "thumbsbottom");
			ret.put("F8", "thumbstop");
		}
		
		ret.put("F9", "ftow");
		ret.put("F10", "ftoh");
		ret.put("F11", "best");
		ret.put("F12", "thumbsswitch");
		ret.put("Z", "zoom100");
		ret.put("S-P", "printdocument");
		ret.put("E", "enhance");
		ret.put("DOWN", "scrollnorth");
		ret.put("C-S", "clearselect");
		ret.put("O", "openfile");
		ret.put("S-T", "processedparameters");

		ret.put("C-P", "printrange");
		ret.put("I", "invert");
		ret.put("C-C", "clipcopy");
		ret.put("C-V", "pasteDocContent");
		ret.put("C-X", "cutDocContent");

		ret.put("S-C-P", "printselected");

		// Several keys share one action, such as M and S-M here, and MUL and S-0 below.
		ret.put("M", "magnify");
		ret.put("S-M", "magnify");

		ret.put("MUL", "zoominmag");
		ret.put("DIV", "zoomoutmag");
		
		ret.put("S-0", "zoominmag");
		ret.put("S-9", "zoomoutmag");

		// KEEPSCROLL swaps paging for the relative commands; the same test below picks the goto
		// command for G.
		if (documentConfig.isSet(jiDocumentConfig.KEEPSCROLL)) {
			ret.put("PAGEDOWN", "relpagedown");
			ret.put("PAGEUP", "relpageup");
		} else {
			ret.put("PAGEDOWN", "pagenext");
			ret.put("PAGEUP", "pageprev");
		}
		
		ret.put("UP", "scrollsouth");
		ret.put("ADD", "zoomin");
		ret.put("SUB", "zoomout");
		
		ret.put("S-ADD", "zoomindoc");
		ret.put("S-SUB", "zoomoutdoc");
		ret.put("S-EQUALS", "zoomin");
		ret.put("S-DASH", "zoomout");
		ret.put("S-F2", "savemode");
		
		ret.put("S-O", "openurl");

		ret.put("S", "pageselect");
		ret.put("C-F", "search");
		ret.put("W", "newwin");
		ret.put("C", "close");
		
		ret.put("RIGHT", "scrollwest");
		ret.put("END", "pagelast");
		ret.put("S-F3", "burnmode");
		ret.put("R", "rotr");
		
		ret.put("S-I", "info");
		ret.put("A", "zoomarea");

		if (documentConfig.isSet(jiDocumentConfig.KEEPSCROLL)) {
			ret.put("G", "relpagegoto");
		} else {
			ret.put("G", "pagegoto");
		}			
		ret.put("HOME", "pagefirst");
		ret.put("LEFT", "scrolleast");
		ret.put("L", "rotl");
		ret.put("F", "savedocument");
		ret.put("S-UP", "magincreaseheight");
		ret.put("S-DOWN", "magdecreaseheight");
		ret.put("S-RIGHT", "magincreasewidth");
		ret.put("S-LEFT", "magdecreasewidth");

		ret.put("S-C-T", "tracedialog");

		ret.put("ESCAPE", "escape");
		// scroll controls ***********************************************
		ret.put("C-HOME", "reltopofscroll");
		ret.put("C-END", "relbottomofscroll");
		ret.put("S-C-HOME", "relmidofscroll");
		ret.put("S-HOME", "leftofhscroll");
		ret.put("S-END", "rightofhscroll");
		ret.put("S-C-END", "midofhscroll");

		// end actions **********************************************

		if (!viewKeysAllowed) {
			ret.remove("F2");
			ret.remove("F3");
			ret.remove("F4");
			ret.remove("F5");
			ret.remove("F6");
			ret.remove("F7");
			ret.remove("F8");
		}
		if (!fullFunctionality) {
			ret.remove("C");
			ret.remove("W");
			ret.remove("O");
			ret.remove("S-O");
			ret.remove("F");
		}
		if (!printAllowed) {
			ret.remove("P");
			ret.remove("S-P");
			ret.remove("C-P");
			ret.remove("S-C-P");
		}
		// A new table is built on each call, so changes a caller makes do not affect later calls.
		return ret;

	} // end getKeyShortcuts

}
