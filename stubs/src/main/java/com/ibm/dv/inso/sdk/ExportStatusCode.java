// Stand-in for the status codes of the outside document conversion engine (Inso export SDK),
// which is not available here. Only the success code and an "engine absent" code exist.
package com.ibm.dv.inso.sdk;

public enum ExportStatusCode {

	SCCERR_OK(0, "OK"),
	SCCERR_ENGINE_NOT_AVAILABLE(-1, "Conversion engine not available");

	private final int code;
	private final String codeText;

	ExportStatusCode(int code, String codeText) {
		this.code = code;
		this.codeText = codeText;
	}

	public int getCode() {
		return code;
	}

	public String getCodeText() {
		return codeText;
	}
}
