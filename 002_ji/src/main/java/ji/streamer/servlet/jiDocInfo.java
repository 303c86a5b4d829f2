/*
 * Declares the per-document metadata a streamer works with, on top of the cache's resource
 * metadata: content length and type, access info, attachments, origin URI, file name and
 * modification state. It also declares locking and a logged save step. DocInfoCreator builds
 * implementations either from a document id or as a copy of an existing instance, bound to a
 * resource handler.
 */
package ji.streamer.servlet;

import java.net.URI;

import ji.document.DocumentAccessInfo;
import ji.logging.jiLogger;
import ji.server.repository.DocumentModified;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceMetadata;

public interface jiDocInfo extends ResourceMetadata
{
    interface DocInfoCreator<T extends jiDocInfo>
    {
        public T createDocInfo(final jiDocInfo copy, final ResourceHandler resourceAdapter);
        public T createDocInfo(final String docId, final ResourceHandler resourceAdapter);
    }
    
    public boolean tryLock();
    
    @Override
    public void unlock();
    
    @Override
    public void lock();
    
    public long getContentLength();
    public String getContentType();
    public DocumentAccessInfo getDocumentAccessInfo();
    public boolean isUserUploadedImage();
    public jiAttachmentInfo[] getAttachments();
    public URI getOriginalDocURI();
    public String getFilename();
    public DocumentModified getModifiedObject();
    
    public String getDocumentId();
    public void setContentType(String contentType);
    public void save(jiLogger logger);
}
