package ji.streamer.servlet.documents;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ji.document.DocumentAccessInfo;
import ji.server.repository.jiRepositoryDocument;
import ji.streamer.cache.AnnotationHash;
import ji.streamer.cache.RenderHash;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceHandlerHash;
import ji.streamer.servlet.jiAttachmentInfo;
import ji.streamer.servlet.jiDocInfo;

/**
 * This class defines abstract methods for getting and setting properties of a document, and provides some of those methods.
 *
 *
 */
public abstract class DocInfoInternal implements jiDocInfo  {

	private static final long serialVersionUID = 1L;

	/**
	 * Concurrent maps, so that serialization and iteration can run alongside updates; creation of
	 * new entries is still guarded by the document lock.
	 */
	private final Map<RenderHash,RenderInformationImpl> alternativeRendering = new ConcurrentHashMap<RenderHash,RenderInformationImpl>();
	private final Map<AnnotationHash,DocInfoInternal> alternativeDocuments = new ConcurrentHashMap<AnnotationHash,DocInfoInternal>();
	/**
	 * Transient, so it must be restored with setResourceHandlerForDeserialization after the object
	 * is read from the cache.
	 */
	private transient ResourceHandler resourceHandler;
	
	/**
	 * Checks if the document information needs to be populated
	 * @see DocInfoImpl#needsPopulating()
	 * @return true if the document information should be refreshed
	 */
	public abstract boolean needsPopulating();
	
	/**
	 * Checks if the document metadata is available
	 * @see DocInfoImpl#hasMetadata()
	 * @return true if the document metadata is available
	 */
	public abstract boolean hasMetadata();
	
	/**
	 * @see DocInfoImpl#setRepositoryLastQueryTimeForModification
	 */
	public abstract void setRepositoryLastQueryTimeForModification(long lastModificationQueryTime);

	/**
	 * @see DocInfoImpl#isNoCache
	 */
	public abstract boolean isNoCache();
	/**
	 * @see DocInfoImpl#setNoCache
	 */
	public abstract void setNoCache(boolean noCache);
	/**
	 * @see DocInfoImpl#init
	 */
	public abstract void init(jiRepositoryDocument doc) throws IOException;
	/**
	 * Returns the time the system checked the repository for a modification in this object
	 * @see DocInfoImpl#repositoryLastQueryTimeForModification
	 */
	public abstract long repositoryLastQueryTimeForModification();

	/**
	 * @see DocInfoImpl#setDocumentAccessInfo
	 */
	public abstract void setDocumentAccessInfo(DocumentAccessInfo accessInfoClone);
	/**
	 * @see DocInfoImpl#setUserUploadedImage
	 */
	public abstract void setUserUploadedImage(boolean uploadedImage);
	/**
	 * @see DocInfoImpl#setAttachments
	 */
	public abstract void setAttachments(jiAttachmentInfo[] attachments);

	/**
	 * Returns true if the document is a multi file document.
	 * @return true if the document is a multi file document.
	 */
	public abstract boolean isMultiFile();

	/**
	 * Replaces the lock; used after deserialization, since the lock is not serialized.
	 */
	protected abstract void setLock(Lock lock);

	protected DocInfoInternal(ResourceHandler resourceHandler) {
		this.resourceHandler=resourceHandler;
	}

	/**
	 * This method sets the resource handler for the document information, and all of the child document information.
	 * This should only be used during deserialization.
	 *
	 * @param resourceHandler a {@link ResourceHandler} for this document information
	 */
	public void setResourceHandlerForDeserialization(ResourceHandler resourceHandler) {
		// A new lock is installed first because the transient lock does not survive serialization.
		setLock(new ReentrantLock());
		this.resourceHandler=resourceHandler;
        // Children get handlers derived from this handler and their own map key, rebuilding the
        // same handler tree that getChildDocInfo and getRenderInfo first created. The cast assumes
        // every key is also a ResourceHandlerHash.
        for (Map.Entry<AnnotationHash, DocInfoInternal> e:alternativeDocuments.entrySet()) {
        	DocInfoInternal value = e.getValue();
        	value.setResourceHandlerForDeserialization(resourceHandler.createChildResourceHandler((ResourceHandlerHash) e.getKey()));
        }

        for (Map.Entry<RenderHash, RenderInformationImpl> e:alternativeRendering.entrySet()) {
        	RenderInformationImpl value = e.getValue();
        	value.setResourceHandlerForDeserialization(resourceHandler.createChildResourceHandler((ResourceHandlerHash) e.getKey()));
        }
	}

	/**
	 * Returns the child document information for the provided annotation hash, creating one if necessary.
	 * This document information class is synchronized against the parent so that the resource handler gets updated
	 * information when the document information is flushed to the cache.
	 *
	 * @param annotationHash a unique hash representing the annotation state
	 * @return a document information with annotations applied
	 */
	public DocInfoInternal getChildDocInfo(AnnotationHash annotationHash) {
		// The check and insert happen under the lock so two concurrent requests with the same hash
		// end up with one shared child, not two.
		lock();
		try {
			DocInfoInternal docInfo = alternativeDocuments.get(annotationHash);
			if (docInfo == null) {
				// The child delegates its metadata to this object but has its own child resource
				// handler for the annotated content.
				docInfo=new DocInfoAltDocImpl(this,resourceHandler.createChildResourceHandler(annotationHash));
				alternativeDocuments.put(annotationHash, docInfo);
			}
			return docInfo;
		}
		finally {
			unlock();
		}
	}

	/**
	 * Returns the render information for the given rendering hash, creating one if necessary.
	 *
	 * @param renderingHash
	 * @return The {@link RenderInformationImpl} object for the given rendering hash is returned.
	 */
	public RenderInformationImpl getRenderInfo(RenderHash renderingHash) {
		// The lock makes the get-or-create step atomic, for the same reason as in getChildDocInfo.
		lock();
		try {
			RenderInformationImpl renderInfo = alternativeRendering.get(renderingHash);
			if (renderInfo == null) {
				renderInfo=new RenderInformationImpl(this,resourceHandler.createChildResourceHandler(renderingHash));
				alternativeRendering.put(renderingHash, renderInfo);
			}
			return renderInfo;
		}
		finally {
			unlock();
		}
	}
	
	/**
	 * Returns the resource handler for document information.
	 * @return the resource handler for document information.
	 */
	public ResourceHandler getResourceHandler() {
		return resourceHandler;
	}

}
