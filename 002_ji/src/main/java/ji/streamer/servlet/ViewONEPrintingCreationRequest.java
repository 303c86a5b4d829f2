/*
 * Extends the render request with what printing reads: print settings, enhance mode, invert and
 * annotation flags, document config, annotation data, user id and admin status.
 */
package ji.streamer.servlet;

import ji.document.jiDocumentConfig;
import ji.printer.jiPrintSettings;

public interface ViewONEPrintingCreationRequest extends ViewONERenderCreationRequest
{
	public jiPrintSettings getPrintSettings();
	public int getEnhanceMode();
	public boolean isUserAdmin();
	public boolean isShowAnnotationsOnPrint();
	public boolean getInvert();
	public jiDocumentConfig getDocumentConfig();
	public String getAnnotationData();
	public String getUserId();
}
