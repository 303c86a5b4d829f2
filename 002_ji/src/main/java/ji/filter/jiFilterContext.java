/*
 * Lists what a filter can ask of its host while decoding: licence, prefs, document id, lifecycle
 * and mode flags, render control and embedded image decoders, plus status, annotation parsing and
 * pagination callbacks.
 */
package ji.filter;

import ji.annotate.jiAnnotationParseHelper;
import ji.filter.pagination.PaginationModelListener;
import ji.io.Entitlement;
import ji.io.jiPrefs;
import ji.v1event.jiStatusListener;

public interface jiFilterContext extends jiStatusListener, jiAnnotationParseHelper, PaginationModelListener {
	boolean isEncryptedParameters();

	Entitlement getLicense();

	Object getDocumentId();

	boolean isAllowPageCountInSeparateThread();

	boolean isShuttingDown();

	boolean isClosing();

	boolean isAjax();

	boolean isStreaming();

	jiEmbeddedImageDecoder getEmbeddedImageDecoder(boolean pPrintingUsed, String pDocumentType);

	RenderControl getRenderControl();

	jiPrefs getPrefs();
}
