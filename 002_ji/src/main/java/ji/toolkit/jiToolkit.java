/*
 * Declares the toolkit operations that the front ends call, from opening a document and setting
 * page, zoom and display bounds to rendering, burning annotations, printing, saving and closing.
 * ToolkitApiInternal holds a jiToolkitImpl through this type and jiBurnerDocument extends that
 * implementation, so both depend on these signatures. Besides the annotation parsing inherited
 * from jiAnnotationParseHelper, it gathers document lifecycle, annotation, page-count and save
 * calls into one contract.
 */
package ji.toolkit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import ji.annotate.jiAnnotationParseHelper;
import ji.annotate.jiAnnotations;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiAbstractConfig;
import ji.document.jiAttachmentData;
import ji.document.jiDocument;
import ji.filter.jiFilter;
import ji.image.ImageOutputStreamGetter;
import ji.image.jiImageHeaderInterfaceExt;
import ji.image.jiPrintThread12;
import ji.v1event.jiClientBurnerListener;
import ji.v1event.jiDocumentListener;

/**
 * Essential toolkit API methods
 */
public interface jiToolkit extends jiAnnotationParseHelper
{
	String burnAnnotationsFromIni(LocalDocumentSource[] docSource, String resultPath, int resultType,
		boolean needWatermark, String watermarkPath, int jpegQuality, Properties props, boolean singlePage,
		jiClientBurnerListener burnListener, String strClientParameter) throws Exception;
	
	String getId();
	int getImageWidth();
	int getImageHeight();
	int getNumPages(boolean forTransformBurn);
	void setZoomAndScale(double zoom);
	Image getRenderedImage(boolean withAnnotations) throws Exception;
	void setPage(int pageNum) throws Exception;
	/**
	 * jiBurnerDocument.fullyClose calls this, then stop(true) and appletStoppedFinally, before
	 * releaseResources.
	 */
	void closeAlwaysNoQueue();
	void setUserId(String user);
	void setAnnotations(jiAnnotations serverAnnotations);
	void setInvert(boolean inv);
	boolean isInvert();
	void setAnnotationEncoding(String encoding);
	Object getAnnotationsSource();
	void setAnnotationsSource(Object oObj);
	/**
	 * ToolkitApiInternal.releaseResources calls this with null before closeAlways and ignores any
	 * exception it throws.
	 */
	void open(String strPath) throws Exception;
	void setBurning(boolean burning);
	void reloadAnnotations();
	void setAutoLimitPDFResolution(boolean b);
	void setPDFResolution(int pageSize);
	boolean setDisplayBounds(int w, int h);
	void setEnhanceStateAndMode(boolean текущее, int nMode);
	void setAjax(boolean b);
	void init(jiAbstractConfig.BooleanConfig booleanConfig, boolean automatedTesting);
	Rectangle getDisplayBounds();
	void saveAreaToImage(ImageOutputStreamGetter imageStreamGetter, Rectangle saveRect, Color background) throws Exception;
	int getPage();
	ji.annotate.api.jiAnnotations getAnnotations();
	/**
	 * ToolkitApiInternal shuts down by calling closeAlways and then releaseResources.
	 */
	void closeAlways();
	void releaseResources();
	/**
	 * ToolkitApiInternal exposes this map as getImageProperties.
	 */
	Map<String, String> getImageHeaderProperties();
	/**
	 * ToolkitApiInternal.getRenderedImageChecksum passes its argument straight through to this
	 * method.
	 */
	long getRenderedImageChecksum(double maxDisplayBuffer);
	void setShowAnnots(boolean showAnnots);
	void printUsingSuppliedPrinter(boolean usePrintDialog, boolean[] deselectedPages, boolean printImages, jiPrintThread12 pageRange);
	jiFilter getFullPageFileFilter();
	boolean grabImage(OutputStream os, String id, String title, double scale,
			Rectangle clip, int type);
	LocalDocumentSource getAttachmentFile(String strFileName, LocalDocumentSource docSource) throws Exception;
	jiAttachmentData[] loadAttachments();
	/**
	 * This open overload takes page locators instead of a single path.
	 */
	void open(jiDocument.PageLocator[] urls) throws Exception;
	void openLocal(LocalDocumentSource docSource, String strPassword, String strFileName, boolean deleteInput, jiDocumentListener dl) throws Exception;
	boolean isDocOpened();
	String getOpenError();
	jiImageHeaderInterfaceExt getImageHeader(int nPage, boolean bCheckThreadFlag);
	void stop(boolean forceStop);
	void appletStoppedFinally();
	long getLastPageCountUpdateTime();
	boolean isUpdatingPageCount();
	void setEncryptedLocalFiles(boolean encrypted);
	void setThumbnailSize(Dimension dim);
	boolean isText();
	Object getSaveError();
	boolean savePageAs(String fileName) throws Exception;
	boolean saveAllPagesAs(String fileName, Properties props) throws Exception;
	boolean saveThumbs(String destinationFile) throws Exception;

}
