// Stand-in for the outside document conversion engine (Inso export), which is not available here.
// It converts nothing: export always reports the engine as absent, so callers fail with their own
// format error instead of producing output.
package com.ibm.dv.inso.ix;

import java.io.File;
import java.util.Map;

import com.ibm.dv.inso.sdk.ExportStatusCode;

public class InsoExport {

	public InsoExport(File input, File output, int outputFormat, File program, int timeout) {
	}

	public ExportStatusCode export(Map<String, String> options) {
		return ExportStatusCode.SCCERR_ENGINE_NOT_AVAILABLE;
	}
}
