/*
 * Adapts the shared email filter to Outlook message files. isFileType opens a jiMSG over the
 * reader, keeps it in the inherited message field and grades the file by its root CLSID.
 * createEmailMessage builds a fresh jiMSG from a header's reader. The annotation-id and version
 * methods read the inherited decoder field and fall back to major 1, minor 0 and the name
 * "Unknown" when no decoder is set.
 */
package ji.filter.email;

import lorvarix.filter.email.jiEmailMessage;
import lorvarix.filter.email.jiFilterEmail;
import lorvarix.filter.email.msg.jiMSG;

import ji.document.datasource.LocalDocumentSource;
import ji.filter.jiFilterContext;
import ji.filter.jiFilterFactory;
import ji.filter.jiFilterHeader;
import ji.io.jiFileRead;
import ji.util.jiSystemInfoUtil;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

public class jiFilterMSG extends jiFilterEmail {
    private static final boolean DEBUG = false;
    
    /**
     * Returned by getDefaultAnnotationsFilterVersion together with the plain FILTER_MSG default
     * id.
     */
    public static final String defaultAnnotationFilterVersion = "v1";
    
    public jiFilterMSG(int filterId) {
        super("MS Outlook", filterId);
    }
    
    public boolean isDefinitelySupportedMimeType(String mimeType) {
        return "application/vnd.ms-outlook".equals(mimeType);
    }
    
    /**
     * Returns 1 for the first CLSID constant, 2 for the second and 0 otherwise. fileValidStatus is
     * reset first, so a result from an earlier check never carries over.
     */
    public int isFileType(jiFileRead ras, 
                          String origFile,
                          String mimeType,
                          jiFilterContext parent,
                          boolean isTempFile,
                          String sourcePath,
                          LocalDocumentSource src, /*not needed*/
                          jiStatusListener statusListener,
                          boolean doConsumingScan) {
        
        fileValidStatus = 0;
        try {
            jiMSG te = new jiMSG(ras, parentId);
            message = te;
            if ("0B0D0200-0000-0000-C000-000000000046".equals(te.getRootCLSID())) {
                fileValidStatus = 1;
            }
            else if (("00000000-0000-0000-0000-000000000000".equals(te.getRootCLSID()))) {
                // Sometimes the clsid is not set. This means the file is either
                // empty. An empty file is allowed by the product, so return
                // this value. If the file is invalid, the decoder will
                // throw an exception.
                fileValidStatus = 2;
            }
        }
        catch(Exception e) {
            // not really an error, some files are just not messages
            // can be an empty file
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER))
                jiLogManager.logText(parentId, "Invalid MSG file: "+e.getMessage());
        }
        
        // A failure inside jiMSG leaves the status at 0. It is logged only when filter tracing is
        // on, because non-message inputs are expected during type detection.
        return fileValidStatus;
    }
    
    protected jiEmailMessage createEmailMessage(jiFilterHeader fh) throws Exception {
        // Builds the message from the header's reader together with this filter's own parentId.
        return new jiMSG(fh.ras, parentId);
    }
    
    public String getFilterName() {
        return "jiFilterMSG";
    }
    
    protected String getFileExtension() {
        return "msg";
    }
    
    protected String getFullMimeType() {
        return "application/vnd.ms-outlook";
    }
    
    public String getAnnotationsFilterId() {
    	// Maps the decoder name to an annotation filter id. "HTML" gives FILTER_MSG_HTML and
    	// "RTF-CVT" gives FILTER_MSG_RTF. Every other name, including "Unknown" when no decoder
    	// exists, gives FILTER_MSG.
    	return jiFilterFactory.getFilterId(getDecoderName().equals("HTML") ? jiFilterFactory.FILTER_MSG_HTML :
    									   getDecoderName().equals("RTF-CVT") ? jiFilterFactory.FILTER_MSG_RTF : jiFilterFactory.FILTER_MSG, parentId);
    }
    
    public String getDefaultAnnotationsFilterVersion() {
        return defaultAnnotationFilterVersion;
    }
    
    public String getDefaultAnnotationsFilterId() {
    	return jiFilterFactory.getFilterId(jiFilterFactory.FILTER_MSG, parentId);
    }
    
    public String getAnnotationsFilterVersion() {
        // For example, decoder major 2 gives "v2" for an external decoder and "v2:j" plus the Java
        // version for the built-in one.
        return isExternalEmailDecoder() ? ("v"+getMajorVersion())
                                        : ("v"+getMajorVersion()+":j"+jiSystemInfoUtil.getJavaVersion());
    }
    
    public String getUserVisibleVersion() {
        // Only external decoders prefix their name, e.g. "HTML v2". Otherwise just "v2" is shown.
        return isExternalEmailDecoder() ? (getDecoderName() + " v" + getMajorVersion())
                                        : ("v"+getMajorVersion());
    }
    
    public int getMajorVersion() {
        return (decoder != null) ? decoder.getMajorVersion()
                                 : 1;
    }
    
    public int getMinorVersion() {
        return (decoder != null) ? decoder.getMinorVersion()
                                 : 0;
    }
    
    private String getDecoderName() {
    	return (decoder != null) ? decoder.getName()
    			                 : "Unknown";
    }
    
}
