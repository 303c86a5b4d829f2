/*
 * Resolves image references from an email body to local files holding the message's attachments.
 * init binds the message, session id and a net cache, and shares embeddedImageIdSet with the
 * message. It must run before getImagePath, which uses those fields. getImagePath sanitizes a
 * reference and records it in that set. It then finds the attachment whose internal id or stored
 * file name matches, caches it locally, and returns a URL string for the cached file. getImageFile
 * turns that string into a FileLocalDocumentSource.
 */
package lorvarix.filter.email;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;

import ji.document.datasource.FileLocalDocumentSource;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiAttachmentData;
import ji.document.jiDocumentConfig;
import ji.net.jiNetCache;

import valritor.logging.jiLogManager;

public class jiEmailImageHandlerImpl {

    private static final boolean DEBUG = false;

    private jiEmailMessage message;
    private Object parent;
    private String parentId;

    private jiNetCache netCache;


    /**
     * The same set instance is handed to the message in init and again after each lookup. The
     * message therefore sees every sanitized name requested, including names that matched no
     * attachment.
     */
    private HashSet<String> embeddedImageIdSet = new HashSet<String>();


    public void init(jiEmailMessage message, Object parent, String parentId) {

        this.message = message;
        this.parent = parent;
        this.parentId = parentId;
        this.netCache = new jiNetCache(parentId);

        message.setEmbeddedImageIdSet(embeddedImageIdSet);
    }


    public String getImagePath(String pathName) {

        String jiFilePathName = null;

        try {

            // A null reference returns before anything is recorded in the set.
            if(pathName == null)
                return null;

            /* Retrieve the attachment info */
            int attFound=0;
            jiAttachmentData[] atts = message.getAttachmentData(false);
            jiAttachmentData att = null;

            // The reference is sanitized before it is recorded or matched, so "cid:img1" is stored
            // and compared as "img1".
            pathName = sanitize(pathName);

            embeddedImageIdSet.add(pathName);
            /* Look for an attachment whose internal id or stored file name
             * matches the requested name.
             */
            for(int i=0; atts != null && i<atts.length; i++)
                {
                    //first test internal ID
                    if(pathName.equalsIgnoreCase(atts[i].getInternalId()))
                        {
                            attFound=1;
                            att = atts[i];
                            /*
                             * Assign an external index when attachment annotations
                             * or logical indices are in use.
                             */
                            if(jiDocumentConfig.isSet(parentId, jiDocumentConfig.ATTACHMENT_ANNOTATIONS, 1)
                               || jiDocumentConfig.isSet(parentId, jiDocumentConfig.ATTACHMENT_LOGICAL_INDEX))
                                {
                                    if (att.isExternalIdUnitialised())
                                        {
                                            // The external index is the negated array position, so
                                            // the attachment at position 3 gets -3 and position 0
                                            // gets 0. It is only set while still uninitialised, so
                                            // the first assignment sticks.
                                            att.setExternalIndex(-i);
                                        }
                                }
                            break;
                        }

                    if(pathName.equalsIgnoreCase(atts[i].getStoredFilename()))
                        {
                            attFound=1;
                            att = atts[i];
                            /*
                             * Assign an external index when attachment annotations
                             * or logical indices are in use.
                             */
                            if(jiDocumentConfig.isSet(parentId, jiDocumentConfig.ATTACHMENT_ANNOTATIONS, 1)
                               || jiDocumentConfig.isSet(parentId, jiDocumentConfig.ATTACHMENT_LOGICAL_INDEX))
                                {
                                    if (att.isExternalIdUnitialised())
                                        {
                                            att.setExternalIndex(-i);
                                        }
                                }
                            break;
                        }
                }


            if(attFound!=0)
                {
                    // The attachment is cached before its local file name is read to build the
                    // returned URL.
                    netCache.cacheAttachment(parentId, att, message, true);
                    if( jiDocumentConfig.isSet(parentId, jiDocumentConfig.CUSTOM_EMAIL_IMG_RENDER) ) {
                        //Use a tri-slash file url when the local path is not absolute.
                        if (att.getLocalFilename().startsWith("/"))
                            jiFilePathName = "file://" + att.getLocalFilename();
                        else
                            jiFilePathName = "file:///" + att.getLocalFilename();
                    }else
                        jiFilePathName = "jifile:///" + att.getLocalFilename();

                }
            message.setEmbeddedImageIdSet(embeddedImageIdSet);

        }

        catch(Exception e)
            {
                // Exceptions are logged rather than thrown, so the caller receives null if the
                // failure came before the path was built.
                jiLogManager.handleException(parentId, e);
            }

        return jiFilePathName;

    }

    public static String
    sanitize(String str) throws UnsupportedEncodingException {
        String result = str;
        // "cid:img1" becomes "img1", while a bare "cid:" is returned unchanged. For a file:
        // reference, the last path segment is URL-decoded, so "file:/dir/My%20Pic.png" gives "My
        // Pic.png". A file: reference ending in '/' and any other form are returned as given.
        if( str.startsWith("cid:") && str.length() > 4 ) {
            result = str.substring(4);
        }else if( str.startsWith("file:") ) {
            int index = str.lastIndexOf('/');
            if( index != -1 && index+1 < str.length() ) {
                str = str.substring(str.lastIndexOf('/') + 1);
                result = URLDecoder.decode( str, "UTF-8");
            }
        }
        return result;
    }

    public LocalDocumentSource
    getImageFile(String str) throws IOException {
        String path = getImagePath(str);
        if( path == null )
            return null;
        if( path.startsWith("jifile://") ) {
            path = path.substring("jifile://".length());
            return new FileLocalDocumentSource(path);
        }
        if( path.startsWith("file://") ) {
            path = path.substring("file://".length());
            return new FileLocalDocumentSource(path);
        }
        return new FileLocalDocumentSource(path);
    }

    public void close() {
    }
}
