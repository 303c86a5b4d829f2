/*
 * Holds one document's metadata, copied from a repository document, and guards it with a local
 * ReentrantLock. It stores itself under the DOC_INFO metadata key of its resource handler. init
 * copies the fields under the lock and sets populated. needsPopulating stays true until populated
 * is set and the handler also has the DOCUMENT resource. The lock is transient, so a deserialized
 * object is passed through getCreator's second createDocInfo to reattach a handler and install a
 * fresh lock. Only init locks on its own; the other setters rely on callers, such as the
 * retrievers, holding the lock around them.
 */
package ji.streamer.servlet.documents;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ji.document.DocumentAccessInfo;
import ji.logging.jiLogger;
import ji.server.repository.DocumentModified;
import ji.server.repository.jiRepositoryDocument;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceKey;
import ji.streamer.cache.ResourceMetadataKey;
import ji.streamer.servlet.jiAttachmentInfo;
import ji.streamer.servlet.jiDocInfo;

import valritor.logging.jiLogManager;

/**
 * This class provides an implementation of the DocInfoInternal interface, with methods implemented for dealing
 * with when the values don't exist in a cache.  A local lock is maintained in order to ensure that calls to refresh
 * the information can be locked
 *
 *
 */
public class DocInfoImpl extends DocInfoInternal {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is not serialized. It stays unset after deserialization until setLock
	 * installs a new one.
	 */
	private transient Lock lock = new ReentrantLock();

	/**
	 * The only field set by the constructor. Every other field keeps its default until init or a
	 * setter runs.
	 */
	private final String docId;
	private DocumentAccessInfo accessInfo;
	private boolean userUploadedImage;
	private long contentLength;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private long lastModificationQueryTime;

	private URI originalDocURL;
	private boolean noCache;
	private String filename;
	private String contentType;
	/**
	 * Stays false until init receives a non-null document. hasMetadata returns it directly.
	 */
	private boolean populated;
	private DocumentModified modifiedObject;
	private jiAttachmentInfo[] attachments;
	private boolean multiFile;	
	
	public DocInfoImpl(String docId, ResourceHandler resourceHandler ) {
		super(resourceHandler);
		this.docId = docId;
	}

	/**
	 * Returns at once with false if another thread holds the lock, instead of waiting.
	 */
	@Override
	public boolean tryLock() {
		return lock.tryLock();
	}

	/**
	 * Must be called by the thread holding the lock; ReentrantLock throws
	 * IllegalMonitorStateException otherwise.
	 */
	@Override
	public void unlock() {
		lock.unlock();
	}

	@Override
	public void lock() {
		// Under performance tracing, only the wait to acquire is measured. Example: if another
		// thread holds the lock for 40ms, "40ms" is logged.
		boolean timeDebug = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PERFORMANCE);
		long start = 0;
		if (timeDebug) {
			start = System.currentTimeMillis();
		}
		lock.lock();
		if (timeDebug) {
			jiLogManager.logText("", "Time taken to lock Doc Information: "+(System.currentTimeMillis()-start)+"ms");
		}
	}

	@Override
	public long getContentLength() {
		return this.contentLength;
	}

	@Override
	public String getContentType() {
		return this.contentType;
	}

	@Override
	public DocumentAccessInfo getDocumentAccessInfo() {
		return accessInfo;
	}

	@Override
	public boolean isNoCache() {
		return noCache;
	}

	@Override
	public boolean isUserUploadedImage() {
		return userUploadedImage;
	}

	/**
	 * Returns the stored array itself, so changes a caller makes to its elements show up here.
	 */
	@Override
	public jiAttachmentInfo[] getAttachments() {
		return attachments;
	}

	@Override
	public URI getOriginalDocURI() {
		return originalDocURL;
	}

	@Override
	public String getFilename() {
		return filename;
	}

	@Override
	public DocumentModified getModifiedObject() {
		return modifiedObject;
	}

	@Override
	public String getDocumentId() {
		return docId;
	}

	/**
	 * The first method builds fresh info from an id. The second reuses an already deserialized
	 * object and reconnects it to the handler.
	 */
	public static DocInfoCreator<DocInfoImpl> getCreator() {
		return new DocInfoCreator<DocInfoImpl>() {
			
			@Override
			public DocInfoImpl createDocInfo(String docId,
					ResourceHandler resourceHandler) {
				return new DocInfoImpl(docId,resourceHandler);
			}

			// Casts without a check, so any jiDocInfo other than a DocInfoImpl throws
			// ClassCastException. The call also replaces the lock and rebinds child infos to child
			// handlers.
			@Override
			public DocInfoImpl createDocInfo(jiDocInfo info,
					ResourceHandler resourceHandler) {
				((DocInfoImpl)info).setResourceHandlerForDeserialization(resourceHandler);

				return (DocInfoImpl)info;
			}
		};
	}
	
	/**
	 * Example: populated but DOCUMENT evicted from the handler gives true, so the document is
	 * fetched again.
	 */
	@Override
	public boolean needsPopulating() {
		return !populated || !this.getResourceHandler().hasResourceAvailable(ResourceKey.DOCUMENT);
	}
	
	@Override
	public boolean hasMetadata() {
		return populated;
	}

	@Override
	public long repositoryLastQueryTimeForModification() {
		return lastModificationQueryTime;
	}

	@Override
	public void setRepositoryLastQueryTimeForModification(long lastModificationQueryTime) {
		this.lastModificationQueryTime = lastModificationQueryTime;
	}

	//Initialize all the information from the document
	@Override
	public void init(jiRepositoryDocument doc) throws IOException {
		// Taken so that a reader holding the lock never sees only part of the copied fields.
		lock();
		try {
			// A null document changes nothing and leaves populated false, so needsPopulating keeps
			// returning true.
			if (doc != null) {
				this.contentLength = doc.getContentLength();
				this.contentType = doc.getContentType();
				modifiedObject = doc.getModifiedObject();
				multiFile = doc.isMultiFileDocument();
				filename = doc.getFilename();
				originalDocURL = doc.getRemoteUri();
				// The cacheability flag is stored inverted.
				noCache = !doc.isCacheable();

				// Replaces any access info set earlier through setDocumentAccessInfo with a new
				// default instance.
				accessInfo = new DocumentAccessInfo();
				populated = true;
			}
		}
		finally {
			// Released in finally, so an exception from any document getter still frees the lock.
			unlock();
		}
	}

	@Override
	public void setNoCache(boolean noCache) {
		this.noCache = noCache;
	}

	@Override
	public void setAttachments(jiAttachmentInfo[] attachments) {
		this.attachments = attachments;
	}

	@Override
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public void setDocumentAccessInfo(DocumentAccessInfo accessInfo) {
		this.accessInfo = accessInfo;
	}

	@Override
	public void save(jiLogger logger) {
		ResourceHandler handler = getResourceHandler();
		// Without a handler, such as after deserialization before the handler is reattached,
		// nothing is stored and no error is raised.
		if (handler == null) {
			return;
		}
		// Stores this whole object, including the child maps held by the superclass, as DOC_INFO
		// metadata.
		handler.putMetaData(ResourceMetadataKey.DOC_INFO, this, logger);
	}

	@Override
	public void setUserUploadedImage(boolean uploadedImage) {
		userUploadedImage = uploadedImage;
	}
	
	@Override
	public boolean isMultiFile() {
		return multiFile;
	}


	/**
	 * Called from setResourceHandlerForDeserialization to replace the transient lock.
	 */
	@Override
	protected void setLock(Lock lock) {
		this.lock = lock;
	}

	/**
	 * Only the id, URI, filename, content type and access info are printed. The hash code tells
	 * instances with equal values apart.
	 */
	@Override
	public String toString() {
		return "DocInfoImpl @" + Integer.toHexString(this.hashCode()) + " [docId=" + docId + ", originalDocURL="
				+ originalDocURL + ", filename=" + filename + ", contentType=" + contentType + ", accessInfo="
				+ accessInfo + ", ]";
	}
}
