/*
 * Gives a child document info the parent's metadata, locking and persistence, while keeping its
 * own resource handler. getChildDocInfo creates one of these for each annotation hash. Every
 * getter and setter forwards to the parent. needsPopulating is the one exception: it joins the
 * parent's metadata flag with this wrapper's handler, so a child can need populating while its
 * parent does not. Locking also goes through the parent, so setLock does nothing here.
 */
package ji.streamer.servlet.documents;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.locks.Lock;

import ji.document.DocumentAccessInfo;
import ji.logging.jiLogger;
import ji.server.repository.DocumentModified;
import ji.server.repository.jiRepositoryDocument;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceKey;
import ji.streamer.servlet.jiAttachmentInfo;

/**
 * This class creates a wrapper around another DocInfoInternal implementation.  It holds all
 * methods other than those related to populating the document information.
 *
 */
public class DocInfoAltDocImpl extends DocInfoInternal {

	private static final long serialVersionUID = 1L;

	/**
	 * All state and locking are delegated to this object. It is final, so the child stays bound to
	 * the same parent for its lifetime.
	 */
	private final DocInfoInternal parent; 
	
	/**
	 * The handler goes to the superclass and is the only state this wrapper owns. getChildDocInfo
	 * passes a child handler keyed by the annotation hash.
	 */
	public DocInfoAltDocImpl(DocInfoInternal parent, ResourceHandler resourceHandler) {
		super(resourceHandler);
		this.parent = parent;
	}

	/**
	 * The parent's lock is used, so locking a child blocks its parent and every sibling sharing
	 * that parent.
	 */
	@Override
	public boolean tryLock() {
		return parent.tryLock();
	}
	
	@Override
	public void unlock() {
		parent.unlock();
	}
	
	@Override
	public void lock() {
		parent.lock();
	}

	@Override
	public long getContentLength() {
		return parent.getContentLength();
	}

	@Override
	public String getContentType() {
		return parent.getContentType();
	}

	@Override
	public DocumentAccessInfo getDocumentAccessInfo() {
		return parent.getDocumentAccessInfo();
	}

	@Override
	public boolean isNoCache() {
		return parent.isNoCache();
	}

	@Override
	public boolean isUserUploadedImage() {
		return parent.isUserUploadedImage();
	}

	@Override
	public jiAttachmentInfo[] getAttachments() {
		return parent.getAttachments();
	}

	@Override
	public URI getOriginalDocURI() {
		return parent.getOriginalDocURI();
	}

	@Override
	public String getFilename() {
		return parent.getFilename();
	}

	@Override
	public DocumentModified getModifiedObject() {
		return parent.getModifiedObject();
	}

	@Override
	public String getDocumentId() {
		return parent.getDocumentId();
	}

	/**
	 * Metadata comes from the parent, but the DOCUMENT resource is checked on this wrapper's own
	 * handler. Example: parent populated, child handler without DOCUMENT gives true.
	 */
	@Override
	public boolean needsPopulating() {
		return !parent.hasMetadata() || !this.getResourceHandler().hasResourceAvailable(ResourceKey.DOCUMENT);
	}
	
	@Override
	public boolean hasMetadata() {		
		return parent.hasMetadata();
	}

	@Override
	public long repositoryLastQueryTimeForModification() {
		return parent.repositoryLastQueryTimeForModification();
	}

	@Override
	public void setRepositoryLastQueryTimeForModification(long lastModificationQueryTime) {
		parent.setRepositoryLastQueryTimeForModification(lastModificationQueryTime);
	}

	/**
	 * Populating through a child writes the parent's fields, so every child of that parent sees
	 * the new values.
	 */
	@Override
	public void init(jiRepositoryDocument doc) throws IOException {
		parent.init(doc);
	}

	@Override
	public void setNoCache(boolean noCache) {
		parent.setNoCache(noCache);
	}

	@Override
	public void setAttachments(jiAttachmentInfo[] attachments) {
		parent.setAttachments(attachments);
	}

	@Override
	public void setContentType(String contentType) {
		parent.setContentType(contentType);
	}

	@Override
	public void setDocumentAccessInfo(DocumentAccessInfo accessInfoClone) {
		parent.setDocumentAccessInfo(accessInfoClone);
	}

	/**
	 * Whatever is stored is the parent's state, saved through whatever handler the parent uses.
	 */
	@Override
	public void save(jiLogger logger) {
		parent.save(logger);
	}

	@Override
	public void setUserUploadedImage(boolean uploadedImage) {
		parent.setUserUploadedImage(uploadedImage);		
	}
	
	@Override
	public boolean isMultiFile() {
		return parent.isMultiFile();
	}

	/**
	 * setResourceHandlerForDeserialization calls this on children too. The new lock is discarded
	 * because the parent's lock is the one in use.
	 */
	@Override
	protected void setLock(Lock lock) {
	}
}
