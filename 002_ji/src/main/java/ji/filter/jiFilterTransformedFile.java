/*
 * Wraps another filter and passes almost every filter call straight through to it, while giving
 * the result this wrapper's own identity. Image headers from the delegate are stamped with this
 * wrapper's format, filter name and full mimetype. The licensed flag comes from the constructor,
 * and find support is always reported. The constructor installs an inner message provider and this
 * object as logger on the delegate. As a result, the delegate's progress text and log lines name
 * this wrapper's module or filter and use its parentId. Document access info comes from the
 * delegate when it can supply it, and otherwise is a new default object.
 */
package ji.filter;

import java.io.OutputStream;

import ji.annotate.jiAnnotationParseHelper;
import ji.annotate.jiAnnotations;
import ji.document.DocumentAccessInfo;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiAttachmentData;
import ji.filter.search.jiSearchCallback;
import ji.filter.search.jiSearchCriteria;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.io.jiFileRead;
import ji.logging.jiLogger;
import ji.net.jiNetCache;
import ji.res.jiMsg;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

public class jiFilterTransformedFile implements jiFilter, jiLogger, SecureDocumentDecoder {

	/**
	 * Receives every forwarded call; it must be non-null, because the constructor calls methods on
	 * it straight away.
	 */
	private jiWrappedFilter delegateFilter;

	private String filterName;
	private String moduleName;
	private String format;
	private String fullMimetype;
	/**
	 * Used for message lookups and log output; setParentId does not change it.
	 */
	protected String parentId;

	private boolean licensed = false;
	/**
	 * Fixed at construction as moduleName when that is non-null, otherwise filterName;
	 * getLogPrefix adds the separator.
	 */
	private String logPrefix;

	public jiFilterTransformedFile(String parentId, String filterName, String moduleName, 
			String format, String fullMimetype, jiWrappedFilter delegateFilter, boolean licensed) {
		this.filterName = filterName;
		this.moduleName = moduleName;
		this.delegateFilter = delegateFilter;
		this.format = format;
		this.fullMimetype = fullMimetype;
		this.parentId = parentId;
		this.licensed = licensed;

		if (moduleName != null) {
			logPrefix = moduleName;
		} else {
			logPrefix = filterName;
		}

		// The delegate then builds its user-visible progress text from this wrapper's module or
		// filter name and format, in place of its own.
		delegateFilter.setMessageProvider(new StreamedOfficeMessageProvider(parentId));
		// Text and exceptions the delegate logs through this logger get this wrapper's prefix and
		// parentId.
		delegateFilter.setLogger(this);
	}

	public String getFilterName() {
		return filterName;
	}

	/**
	 * The id argument is ignored; the display name is always the format given to the constructor.
	 */
	public String getUserVisibleFilterName(String id) {
		return format;
	}

	@Override
	public jiImageHeader loadImageHeader(jiFilterHeader header, boolean metadataOnly) throws Exception {
		// The delegate parses the header, and the original* fields are then overwritten so callers
		// see this wrapper's format, filter and mimetype; a null result is returned unchanged with
		// nothing stamped.
		jiImageHeader imageHeader = delegateFilter.loadImageHeader(header, metadataOnly);
		if (imageHeader != null) {
			imageHeader.originalFormat = format;
			imageHeader.originalFilter = filterName;
			imageHeader.originalMimetype = fullMimetype;
		}
		return imageHeader;
	}

	@Override
	public void abort(jiImageHeader header) {
		delegateFilter.abort(header);
	}

	@Override
	public boolean allowFilterValidityCheck(String parentId) {
		return delegateFilter.allowFilterValidityCheck(parentId);
	}

	@Override
	public boolean canSaveAnnotations() {
		return delegateFilter.canSaveAnnotations();
	}

	@Override
	public void clearAbort(jiImageHeader header, String parentId) {
		delegateFilter.clearAbort(header, parentId);
	}

	@Override
	public DelayedPageCountProvider getDelayedPageCountProvider() {
		return delegateFilter.getDelayedPageCountProvider();
	}

	@Override
	public void close(jiImageHeader header, jiFilterContext context) {
		delegateFilter.close(header, context);
	}

	@Override
	public jiDIBWrite fillDib(jiDIBWrite dib, jiFilterHeader header) throws Exception {
		return delegateFilter.fillDib(dib, header);
	}

	@Override
	public void find(jiSearchCriteria searchCriteria, jiFilterContext context, jiSearchCallback callback, jiImageHeader header, String format,
			int originalFilterTag) throws Exception {
		delegateFilter.find(searchCriteria, context, callback, header, format,
					originalFilterTag);
	}

	@Override
	public jiAnnotations getAnnotations(jiFileRead fileRead, jiAnnotations annotations, jiImageHeader header, jiStatusListener statusListener,
			jiAnnotationParseHelper jiAnnotationParseHelper, String forImageFormat, int panesFlagBits, boolean includeFreehandVectorData,
			int freehandVectorVersion) throws Exception {
		return delegateFilter.getAnnotations(fileRead, annotations, header,
				statusListener, jiAnnotationParseHelper, forImageFormat, panesFlagBits,
				includeFreehandVectorData, freehandVectorVersion);
	}

	@Override
	public jiAttachmentData[] getAttachmentData() throws Exception {
		return delegateFilter.getAttachmentData();
	}

	@Override
	public jiAttachmentData[] getAttachmentDataWithInlines() throws Exception {
		return delegateFilter.getAttachmentDataWithInlines();
	}

	@Override
	public int getPageEntity() {
		return delegateFilter.getPageEntity();
	}

	@Override
	public int[] getPalette(jiFileRead fileRead, jiImageHeader header, String forImageFormat) throws Exception {
		return delegateFilter.getPalette(fileRead, header, forImageFormat);
	}

	@Override
	public int getResolution() {
		return delegateFilter.getResolution();
	}

	@Override
	public void setResolution(int resolutionLimit) {
		delegateFilter.setResolution(resolutionLimit);
	}

	@Override
	public boolean getAutoLimitResolution() {
		return delegateFilter.getAutoLimitResolution();
	}

	@Override
	public void setAutoLimitResolution(boolean autoLimit) {
		delegateFilter.setAutoLimitResolution(autoLimit);
	}

	@Override
	public String getUnsupportedPlatformError() {
		return delegateFilter.getUnsupportedPlatformError();
	}

	@Override
	public boolean isAborted(jiImageHeader header, String forImageFormat) {
		return delegateFilter.isAborted(header, forImageFormat);
	}

	@Override
	public boolean isAttachmentAvailable() {
		return delegateFilter.isAttachmentAvailable();
	}

	@Override
	public boolean isSaveable() {
		return delegateFilter.isSaveable();
	}

	@Override
	public String getSaveFilename() {
		return delegateFilter.getSaveFilename();
	}

	@Override
	public String getMetaData() {
		return delegateFilter.getMetaData();
	}

	@Override
	public boolean isBusy() {
		return delegateFilter.isBusy();
	}

	@Override
	public boolean isDefinitelySupportedMimeType(String fullMimeType) {
		return delegateFilter.isDefinitelySupportedMimeType(fullMimeType);
	}

	@Override
	public boolean isEnabled(String parentId) {
		return delegateFilter.isEnabled(parentId);
	}

	@Override
	public int isFileType(jiFileRead fileRead, String mimeType, String format, jiFilterContext context,
			boolean allowLoadImageHeaderCalls, String fileName, LocalDocumentSource localDocumentSource,
			jiStatusListener statusListener, boolean allowMetadataCheck) {
		return delegateFilter.isFileType(fileRead, mimeType, format, context, allowLoadImageHeaderCalls,
				fileName, localDocumentSource, statusListener, allowMetadataCheck);
	}

	@Override
	public boolean isLicensed(String forImageFormat) {
		// Ignores forImageFormat and the delegate, and returns the flag fixed at construction;
		// isFallbackFilterLicensed, by contrast, is still answered by the delegate.
		return licensed;
	}

	@Override
	public boolean isSave() {
		return delegateFilter.isSave();
	}

	@Override
	public boolean releaseResources(String forImageFormat) {
		return delegateFilter.releaseResources(forImageFormat);
	}

	@Override
	public void saveAnnotations(jiAnnotations annotations, jiImageHeader header) {
		delegateFilter.saveAnnotations(annotations, header);
	}

	@Override
	public void setParentId(String id) {
		// Only the delegate gets the new id; this object's parentId field and the message
		// provider's copy keep the constructor value.
		delegateFilter.setParentId(id);
	}

	@Override
	public void streamAttachment(jiAttachmentData attachmentData, OutputStream outputStream) throws Exception {
		delegateFilter.streamAttachment(attachmentData, outputStream);
	}

	@Override
	public void saveAttachment(jiAttachmentData attachmentData, OutputStream outputStream, jiNetCache netCache) throws Exception {
		delegateFilter.saveAttachment(attachmentData, outputStream, netCache);
	}

	@Override
	public boolean supportsFind() {
		// Returns true whatever the delegate reports, while find itself is still carried out by
		// the delegate.
		return true;
	}

	@Override
	public boolean supportsResolutionChange() {
		return delegateFilter.supportsResolutionChange();
	}

	@Override
	public boolean supportsColorDepthChange() {
		return delegateFilter.supportsColorDepthChange();
	}

	@Override
	public boolean supportsTextCopy() {
		return delegateFilter.supportsTextCopy();
	}

	@Override
	public void updateImageHeader(jiImageHeader curImgHeader, jiImageHeader newImgHeader) {
		delegateFilter.updateImageHeader(curImgHeader, newImgHeader);
	}

	@Override
	public int getFallbackFilterIndex() {
		return delegateFilter.getFallbackFilterIndex();
	}

	@Override
	public boolean isFallbackFilterLicensed(String format) {
		return delegateFilter.isFallbackFilterLicensed(format);
	}

	@Override
	public boolean isFixedZoomFormat() {
		return delegateFilter.isFixedZoomFormat();
	}

	@Override
	public String getFilterPageName(int page) {
		return delegateFilter.getFilterPageName(page);
	}
	
	public void setMessageProvider(jiFilterMessageProvider messageProvider) {
		// Replaces the StreamedOfficeMessageProvider that the constructor installed on the
		// delegate.
		delegateFilter.setMessageProvider(messageProvider);
	}

	public String getDownloadableModuleName() {
		// A module name given to the constructor takes precedence; only when it is null is the
		// delegate asked.
		return moduleName != null ? moduleName : delegateFilter.getDownloadableModuleName();
	}

	/**
	 * Non-static inner class that reads the outer moduleName, filterName and format on each call,
	 * and keeps its own copy of parentId for resource lookups.
	 */
	class StreamedOfficeMessageProvider implements jiFilterMessageProvider {

		private String parentId;
		
		public StreamedOfficeMessageProvider(String parentId) {
			this.parentId = parentId;
		}
		
		@Override
		public String getMessage(int messageTag) {
			// Picks the same name as logPrefix: moduleName when set, otherwise filterName.
			String tempFilterName = null;
			if (moduleName != null) {
				tempFilterName = moduleName;
			}
			if (tempFilterName == null) {
				tempFilterName = filterName;
			}
			// The base "module" text is built first and then wrapped by tags 1 to 3; for example,
			// tag 2 yields the downloading resource with that module text as its argument.
			String message = jiMsg.strRes(jiMsgConstants.genericFilterModule, parentId, new Object[] {tempFilterName});
			switch (messageTag) {
				case 0:
					return message;
				case 1:
					return jiMsg.strRes(jiMsgConstants.genericFilterLoading, parentId, new Object[] {message});
				case 2:
					return jiMsg.strRes(jiMsgConstants.genericFilterDownloading, parentId, new Object[] {message});
				case 3:
					return jiMsg.strRes(jiMsgConstants.genericFilterCaching, parentId, new Object[] {message});

				case 4:
					// Tags 4 and 5 replace the base text with a document or page phrase built from
					// the format, then wrap it in the loading resource.
					message = jiMsg.strRes(jiMsgConstants.genericFilterDocument, parentId, new Object[] {format});
					return jiMsg.strRes(jiMsgConstants.genericFilterLoading, parentId, new Object[] {message});

				case 5:
					message = jiMsg.strRes(jiMsgConstants.genericFilterPage, parentId, new Object[] {format});
					return jiMsg.strRes(jiMsgConstants.genericFilterLoading, parentId, new Object[] {message});
			}
			// Any tag outside 0 to 5 yields null, so callers must handle a missing message.
			return null;
		}
		
		@Override
		public String getFilterName() {
			return filterName;
		}
	}

	// Logging

	protected String getLogPrefix() {
		// Appends a colon and space; with moduleName "X", log("started") writes "X: started".
		return logPrefix + ": ";
	}
	public void log(String msg) {
		jiLogManager.logText(parentId, getLogPrefix() + msg);
	}

	public void log(String msg, Throwable e) {
		// A null message skips the text line, but the exception is still passed to the log
		// manager.
		if (msg != null) {
			log(msg);
		}
		jiLogManager.handleException(parentId, e);
	}

	@Override
	public DocumentAccessInfo getDocumentAccessInfo() {
		// The delegate is asked only if it implements SecureDocumentDecoder and returns non-null;
		// in every other case a new default DocumentAccessInfo is returned, so this method never
		// returns null.
		if (delegateFilter instanceof SecureDocumentDecoder) {
			DocumentAccessInfo accessInfo = ((SecureDocumentDecoder)delegateFilter).getDocumentAccessInfo();
			if (accessInfo != null) {
				return accessInfo;
			}
		}
		
		return new DocumentAccessInfo();	
	}
}
