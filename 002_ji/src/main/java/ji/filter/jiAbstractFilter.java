package ji.filter;

import java.io.OutputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ji.annotate.jiAnnotationParseHelper;
import ji.annotate.jiAnnotations;
import ji.document.jiAbstractConfig;
import ji.document.jiAttachmentData;
import ji.document.jiDocument;
import ji.document.jiDocumentModel;
import ji.filter.search.jiSearchCallback;
import ji.filter.search.jiSearchCriteria;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.io.jiFileRead;
import ji.net.jiNetCache;
import ji.util.jiUtil;
import ji.v1event.jiStatusListener;

/**
 * Base for filters. loadImageHeader and fillDib run the subclass's loadImageHeaderInternal and
 * fillDibInternal under the filter lock (held for the whole call unless the filter allows several
 * threads), attach the filter to the header it produced and keep the abort state. Everything else
 * answers as a single-page image format without attachments, annotations, search or saving.
 */
public abstract class jiAbstractFilter implements jiFilter, jiAbort {

	protected String parentId;

	private final ReentrantLock lock = new ReentrantLock();
	private volatile boolean aborted = false;
	private int busyCount = 0;
	private int resolution = jiUtil.defaultResolution;
	private boolean autoLimitResolution = true;

	protected abstract jiImageHeader loadImageHeaderInternal(jiFilterHeader header) throws Exception;

	public abstract jiDIBWrite fillDibInternal(jiDIBWrite dib, jiFilterHeader header) throws Exception;

	public String getUserVisibleFilterName(String forImageFormat) {
		return getFilterName();
	}

	public String getDownloadableModuleName() {
		return null;
	}

	public jiAbstractConfig.Config[] getFilterConfigParams() {
		return null;
	}

	/**
	 * The lock that serialises decoding on this filter; child filters hand back their parent's.
	 */
	public Lock getLock() {
		return lock;
	}

	/**
	 * When false, header loading and rendering hold the filter lock for the whole call.
	 */
	protected boolean isAllowMultithreading() {
		return true;
	}

	/**
	 * True when the filter cannot run for this document on the current platform; the load then
	 * fails with getUnsupportedPlatformError.
	 */
	protected boolean isUnsupportedPlatform(jiDocument document) {
		return false;
	}

	public String getUnsupportedPlatformError() {
		return null;
	}

	public jiImageHeader loadImageHeader(jiFilterHeader header, boolean metadataOnly) throws Exception {
		if (header.parentId != null) {
			parentId = header.parentId;
		}
		if (header.parent instanceof jiDocument && isUnsupportedPlatform((jiDocument) header.parent)) {
			throw new Exception(getUnsupportedPlatformError());
		}
		Lock l = isAllowMultithreading() ? null : getLock();
		if (l != null) {
			l.lock();
		}
		enter();
		try {
			jiImageHeader imageHeader = loadImageHeaderInternal(header);
			if (imageHeader != null) {
				if (imageHeader.fileFilter == null) {
					imageHeader.fileFilter = this;
				}
				header.imageHeader = imageHeader;
			}
			return imageHeader;
		} finally {
			leave();
			if (l != null) {
				l.unlock();
			}
		}
	}

	public jiDIBWrite fillDib(jiDIBWrite dib, jiFilterHeader header) throws Exception {
		if (parentId == null) {
			parentId = header.parentId;
		}
		Lock l = isAllowMultithreading() ? null : getLock();
		if (l != null) {
			l.lock();
		}
		enter();
		try {
			return fillDibInternal(dib, header);
		} finally {
			leave();
			if (l != null) {
				l.unlock();
			}
		}
	}

	private synchronized void enter() {
		busyCount++;
	}

	private synchronized void leave() {
		busyCount--;
	}

	public synchronized boolean isBusy() {
		return busyCount > 0;
	}

	public void setParentId(String id) {
		parentId = id;
	}

	// aborting

	public void abort(jiImageHeader header) {
		abortInternal(header);
	}

	public void abortInternal(jiImageHeader header) {
		aborted = true;
	}

	public void clearAbort(jiImageHeader header, String forImageFormat) {
		clearAbortInternal(header, forImageFormat);
	}

	public void clearAbortInternal(jiImageHeader header, String forImageFormat) {
		aborted = false;
	}

	public boolean isAborted(jiImageHeader header, String forImageFormat) {
		return aborted || isAbortedInternal(header, forImageFormat);
	}

	/**
	 * Lets a filter report an abort held by its decoder.
	 */
	public boolean isAbortedInternal(jiImageHeader header, String forImageFormat) {
		return false;
	}

	public boolean releaseResources(String forImageFormat) {
		return false;
	}

	// identity and licensing

	public boolean isDefinitelySupportedMimeType(String fullMimeType) {
		return false;
	}

	/**
	 * Base formats need no module licence of their own; filters of licensed modules override this
	 * with their module's check.
	 */
	public boolean isLicensed(String parentId) {
		return true;
	}

	public boolean isEnabled(String parentId) {
		return true;
	}

	public boolean allowFilterValidityCheck(String parentId) {
		return true;
	}

	// annotations: none held in the document itself

	public boolean canSaveAnnotations() {
		return false;
	}

	public void saveAnnotations(jiAnnotations annotations, jiImageHeader header) {
		throw new UnsupportedOperationException(getFilterName() + " cannot save annotations");
	}

	public jiAnnotations getAnnotations(jiFileRead fileRead, jiAnnotations annotations, jiImageHeader header,
			jiStatusListener statusListener, jiAnnotationParseHelper parseHelper, String forImageFormat,
			int panesFlagBits, boolean includeFreehandVectorData, int freehandVectorVersion) throws Exception {
		return annotations;
	}

	// attachments: none

	public boolean isAttachmentAvailable() {
		return false;
	}

	public jiAttachmentData[] getAttachmentData() throws Exception {
		return new jiAttachmentData[0];
	}

	public jiAttachmentData[] getAttachmentDataWithInlines() throws Exception {
		return getAttachmentData();
	}

	public void streamAttachment(jiAttachmentData attachmentData, OutputStream outputStream) throws Exception {
		throw new Exception(getFilterName() + " holds no attachments");
	}

	public void saveAttachment(jiAttachmentData attachmentData, OutputStream outputStream, jiNetCache netCache) throws Exception {
		streamAttachment(attachmentData, outputStream);
	}

	// saving

	public boolean isSaveable() {
		return false;
	}

	public boolean isSave() {
		return false;
	}

	public String getSaveFilename() {
		return null;
	}

	public String getMetaData() {
		return null;
	}

	// find and text

	public boolean supportsFind() {
		return false;
	}

	public void find(jiSearchCriteria searchCriteria, jiFilterContext context, jiSearchCallback callback,
			jiImageHeader header, String format, int originalFilterTag) throws Exception {
		throw new UnsupportedOperationException(getFilterName() + " does not support find");
	}

	public boolean supportsTextCopy() {
		return false;
	}

	// resolution and colour

	public boolean supportsResolutionChange() {
		return false;
	}

	public boolean supportsColorDepthChange() {
		return false;
	}

	public int getResolution() {
		return resolution;
	}

	public void setResolution(int resolution) {
		if (supportsResolutionChange()) {
			this.resolution = resolution;
		}
	}

	public boolean getAutoLimitResolution() {
		return autoLimitResolution;
	}

	public void setAutoLimitResolution(boolean autoLimit) {
		autoLimitResolution = autoLimit;
	}

	// pages

	public DelayedPageCountProvider getDelayedPageCountProvider() {
		return null;
	}

	public int getPageEntity() {
		return jiDocumentModel.PAGEENTITY_TYPE_PAGE;
	}

	public String getFilterPageName(int page) {
		return null;
	}

	public boolean isFixedZoomFormat() {
		return false;
	}

	/**
	 * Filters render into a copy of the header; those that change it while rendering copy their
	 * results back here. The base filter changes nothing.
	 */
	public void updateImageHeader(jiImageHeader curImgHeader, jiImageHeader newImgHeader) {
	}

	// fallback

	public int getFallbackFilterIndex() {
		return -1;
	}

	public boolean isFallbackFilterLicensed(String format) {
		return false;
	}
}
