/*
 * Wraps an array of edit mode strings and tests whether a mode's parameter name is in it; the
 * array is stored and returned as given, without a copy.
 */
package ji.editmode;

import ji.util.ArrayUtil;

public class EditModes {

	private final String[] editModes;

	public EditModes(String[] editModes) {
		this.editModes = editModes;
	}

	public boolean isSet(EditMode mode) {
		return ArrayUtil.containsToLower(editModes, mode.getParamName());
	}

	public int getSize() {
		return editModes.length;
	}

	public String[] getEditModes() {
		return editModes;
	}

}
