package ji.filter;

import java.io.OutputStream;

import ji.annotate.jiAnnotationParseHelper;
import ji.annotate.jiAnnotations;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiAttachmentData;
import ji.document.jiAttachmentSource;
import ji.filter.search.jiSearchCallback;
import ji.filter.search.jiSearchCriteria;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.io.jiFileRead;
import ji.net.jiNetCache;
import ji.v1event.jiStatusListener;

/**
 * A document format filter: recognises a file, reads its page headers and fills image buffers
 * with the rendered pages. isFileType answers 0 for "not this format", 1 for a sure match,
 * 2 for a likely match and 6 when the format could not be tested.
 */
public interface jiFilter extends jiAttachmentSource {

	String getFilterName();

	String getUserVisibleFilterName(String forImageFormat);

	String getDownloadableModuleName();

	jiImageHeader loadImageHeader(jiFilterHeader header, boolean metadataOnly) throws Exception;

	jiDIBWrite fillDib(jiDIBWrite dib, jiFilterHeader header) throws Exception;

	void close(jiImageHeader header, jiFilterContext context);

	int[] getPalette(jiFileRead fileRead, jiImageHeader header, String forImageFormat) throws Exception;

	int isFileType(jiFileRead fileRead, String mimeType, String format, jiFilterContext context,
			boolean allowLoadImageHeaderCalls, String fileName, LocalDocumentSource localDocumentSource,
			jiStatusListener statusListener, boolean allowMetadataCheck);

	boolean isDefinitelySupportedMimeType(String fullMimeType);

	boolean isLicensed(String parentId);

	boolean isEnabled(String parentId);

	boolean allowFilterValidityCheck(String parentId);

	String getUnsupportedPlatformError();

	void setParentId(String id);

	// aborting

	void abort(jiImageHeader header);

	void clearAbort(jiImageHeader header, String parentId);

	boolean isAborted(jiImageHeader header, String forImageFormat);

	boolean isBusy();

	boolean releaseResources(String forImageFormat);

	// annotations

	boolean canSaveAnnotations();

	void saveAnnotations(jiAnnotations annotations, jiImageHeader header);

	jiAnnotations getAnnotations(jiFileRead fileRead, jiAnnotations annotations, jiImageHeader header,
			jiStatusListener statusListener, jiAnnotationParseHelper parseHelper, String forImageFormat,
			int panesFlagBits, boolean includeFreehandVectorData, int freehandVectorVersion) throws Exception;

	// attachments

	boolean isAttachmentAvailable();

	jiAttachmentData[] getAttachmentData() throws Exception;

	jiAttachmentData[] getAttachmentDataWithInlines() throws Exception;

	void streamAttachment(jiAttachmentData attachmentData, OutputStream outputStream) throws Exception;

	void saveAttachment(jiAttachmentData attachmentData, OutputStream outputStream, jiNetCache netCache) throws Exception;

	// saving

	boolean isSaveable();

	boolean isSave();

	String getSaveFilename();

	String getMetaData();

	// find and text

	boolean supportsFind();

	void find(jiSearchCriteria searchCriteria, jiFilterContext context, jiSearchCallback callback,
			jiImageHeader header, String format, int originalFilterTag) throws Exception;

	boolean supportsTextCopy();

	// resolution and colour

	boolean supportsResolutionChange();

	boolean supportsColorDepthChange();

	int getResolution();

	void setResolution(int resolution);

	boolean getAutoLimitResolution();

	void setAutoLimitResolution(boolean autoLimit);

	// pages

	DelayedPageCountProvider getDelayedPageCountProvider();

	int getPageEntity();

	String getFilterPageName(int page);

	boolean isFixedZoomFormat();

	void updateImageHeader(jiImageHeader curImgHeader, jiImageHeader newImgHeader);

	// fallback

	int getFallbackFilterIndex();

	boolean isFallbackFilterLicensed(String format);
}
