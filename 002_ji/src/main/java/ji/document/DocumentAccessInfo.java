/*
 * Immutable, serializable set of four document permission flags. The no-arg constructor gives
 * permissive defaults: editable, printable and copyable, with no password required.
 */
package ji.document;

import java.io.Serializable;

public class DocumentAccessInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean editable;
	private final boolean passwordRequird;
	private final boolean printPermitted;
	private final boolean copyPermitted;
	
	public DocumentAccessInfo(boolean editable, boolean passwordRequired, boolean printPermitted, boolean copyPermitted) {
		this.editable = editable;
		this.passwordRequird = passwordRequired;
		this.printPermitted = printPermitted;
		this.copyPermitted = copyPermitted;
	}
	
	public DocumentAccessInfo() {
		this.editable = true;
		this.passwordRequird = false;
		this.printPermitted = true;
		this.copyPermitted = true;
	}
	
	public boolean isEditable() {
		return editable;
	}

	public boolean isPasswordRequired() {
		return passwordRequird;
	}

	public boolean isPrintPermitted() {
		return printPermitted;
	}

	public boolean isCopyPermitted() {
		return copyPermitted;
	}

}
