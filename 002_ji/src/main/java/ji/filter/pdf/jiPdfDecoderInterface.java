package ji.filter.pdf;

import java.awt.Component;

import ji.annotate.jiAnnotationParseHelper;
import ji.annotate.jiAnnotations;
import ji.document.jiDocument;
import ji.filter.jiFilterHeader;
import ji.filter.jiFilterMessageProvider;
import ji.filter.jiFontUsageRecorder;
import ji.filter.search.jiSearchCallback;
import ji.filter.search.jiSearchCriteria;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.io.jiFileRead;
import ji.logging.jiLogger;

/**
 * A PDF decoder loaded by class name by the PDF filter: it reads page headers, renders pages,
 * searches, reads native annotations and reports its module state.
 */
public interface jiPdfDecoderInterface {

	jiImageHeader processHeader(jiFilterHeader filterHeader, String parentId, double pdfLowWaterMark) throws Exception;

	/**
	 * Renders a page and returns the bitmap filled; dib is the bitmap offered for it.
	 */
	jiDIBWrite fillDib(jiDIBWrite dib, jiFilterHeader filterHeader, String filename) throws Exception;

	/**
	 * Reports each hit for criteria to callback. searchPageNumber picks the page searched.
	 */
	void find(jiSearchCriteria criteria, jiSearchCallback callback, jiImageHeader imageHeader, String filename,
			int searchPageNumber) throws Exception;

	/**
	 * Reads the native annotations of page requiredPage only.
	 */
	jiAnnotations getAnnotations(String parentId, jiImageHeader imageHeader, jiAnnotationParseHelper parseHelper,
			int requiredPage) throws Exception;

	int[] getPalette(jiFileRead fileRead, jiImageHeader imageHeader) throws Exception;

	void abort() throws Exception;

	void clearAbort();

	boolean isAborted();

	boolean isCancelled();

	void cleanUp() throws Exception;

	void closePDFL();

	void closePDFLDoc();

	boolean isPDFLOpen();

	/**
	 * getModuleError and getModuleErrorType report the state of the decoder module to the filter.
	 */
	String getModuleError();

	int getModuleErrorType();

	boolean isForceRemoval();

	boolean isInvalidPassword();

	void removeDecoder(Component comp, String parentId);

	void resetFlags();

	void setParent(String parentFilename, jiDocument doc);

	void setMessageProvider(jiFilterMessageProvider messageProvider);

	void setLogger(jiLogger logger);

	void setFontRecorder(jiFontUsageRecorder fontRecorder);
}
