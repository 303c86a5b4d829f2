/*
 * Wraps a decorated filter through jiFilterTransformedFile. Its annotation id, annotation version
 * and user-visible version are the strings fixed at construction. Attachment listing, streaming
 * and saving all go to the AttachmentProvider passed in. Loading an image header also forces the
 * attachment list to be read. Annotation migration is declined: there are no default ids, versions
 * are -1, and both migration checks answer false.
 */
package ji.filter.email;

import java.io.OutputStream;

import ji.annotate.jiAnnotations;
import ji.document.AttachmentProvider;
import ji.document.jiAttachmentData;
import ji.filter.jiAttachmentProviderFilter;
import ji.filter.jiFilterAnnotationsMigrateable;
import ji.filter.jiFilterHeader;
import ji.filter.jiFilterTransformedFile;
import ji.filter.jiStreamedDocument;
import ji.filter.jiWrappedFilter;
import ji.image.jiImageHeader;
import ji.net.jiNetCache;

public class jiFilterStreamedEmail extends jiFilterTransformedFile implements jiStreamedDocument,
                                                                              jiAttachmentProviderFilter,
                                                                              jiFilterAnnotationsMigrateable {

    /**
     * Returned unchanged by the annotation and version getters rather than derived from a decoder.
     */
    private final String filterId;
    private final String filterVersion;
    private final String filterUserVisibleVersion;
    /**
     * Every attachment method forwards here. A null provider makes those calls throw
     * NullPointerException.
     */
    private AttachmentProvider attachmentDelegate;
    
    public jiFilterStreamedEmail(String name, String filterId, String filterVersion, String filterUserVisibleVersion,
    							 String defExt, String defMime, String defKey, String mimes, jiWrappedFilter decorated,
                                 boolean fullLoad, AttachmentProvider attachmentProvider) {
    	super(name, defExt, defMime, defKey, mimes, decorated, fullLoad);
    	this.filterId = filterId;
        this.filterVersion = filterVersion;
        this.filterUserVisibleVersion = filterUserVisibleVersion;
        this.attachmentDelegate = attachmentProvider;
    }
    
    public jiAttachmentData[] getAttachmentDataWithInlines() throws Exception {
        return attachmentDelegate.getAttachmentDataWithInlines();
    }
    
    public jiAttachmentData[] getAttachmentData() throws Exception {
        return attachmentDelegate.getAttachmentData();
    }
    
    public void streamAttachment(jiAttachmentData attachment, OutputStream outputStream) throws Exception {
        attachmentDelegate.streamAttachment(attachment, outputStream);
    }
    
    public void saveAttachment(jiAttachmentData attachment, OutputStream outputStream, jiNetCache cache) throws Exception {
        attachmentDelegate.saveAttachment(attachment, outputStream, cache);
    }
    
    public boolean isAttachmentAvailable() {
        return attachmentDelegate.isAttachmentAvailable();
    }
    
    /**
     * Attachment image headers are not provided by this filter.
     */
    public jiImageHeader loadImageHeaderAttachment(jiFilterHeader fh) throws Exception {
        return null;
    }
    
    /**
     * loads image header physical version 
     */
    public jiImageHeader loadImageHeader(jiFilterHeader fh, boolean loadHeader) throws Exception {
        // Loads the header through the superclass, then enumerates the attachments so they are
        // known once the header is returned. The returned list itself is discarded.
        jiImageHeader imageHeader = super.loadImageHeader(fh, loadHeader);
        // force the attachments to be known
        attachmentDelegate.getAttachmentData();
        return imageHeader;
     }
    
    public String getUserVisibleVersion() {
        return filterUserVisibleVersion;
    }
    
    public int getMajorVersion() {
        // Minor version is also -1, since no numeric decoder version applies.
        // getUserVisibleVersion returns the string passed in instead.
        return -1;
    }
    
    public int getMinorVersion() {
        return -1;
    }
    
    public String getAnnotationsFilterId() {
        return filterId;
    }
    
    public String getAnnotationsFilterVersion() {
        return filterVersion;
    }
    
    public String getDefaultAnnotationsFilterId() {
        // With no default annotation id or version, and both annotation checks returning false,
        // existing annotations are neither flagged as out of bounds nor migrated.
        return null;
    }
    
    public String getDefaultAnnotationsFilterVersion() {
        return null;
    }
    
    public boolean annotationsOutOfBounds(jiAnnotations annotations, jiImageHeader images[], boolean checkXOOB, int thisDocPage) {
        return false;
    }
    
    public boolean migrateAnnotations(jiAnnotations annotations, jiImageHeader images[], String version, String forVersion,
    								  boolean checkXOOB, Object options, boolean keepMoved, int lastPg) {
        return false;
    }
    
}
