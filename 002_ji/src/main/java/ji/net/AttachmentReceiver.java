package ji.net;

import ji.document.jiAttachmentData;
import ji.document.jiAttachmentSource;

/**
 * Interface that may be implemented by a document in order to look up and
 * cache attachments.
 *
 */
public interface AttachmentReceiver {

    /**
     * Returns the cached file name for the given attachment path, or null when it is not cached
     * yet.
     */
    public String getCachedFileStringNew(String filename, boolean encrypted) throws Exception;

    public jiExtendedFileData getExtendedData(String filename, String cacheId);

    /**
     * Caches one attachment extracted from its parent filter and returns the cache file name, or
     * null if nothing was cached.
     */
    public String cacheAttachment(String cacheId, jiAttachmentData attachment,
            jiAttachmentSource fileFilter, boolean encrypted) throws Exception;
}
