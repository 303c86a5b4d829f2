/*
 * Adapts the shared email filter to RFC822 messages. isFileType builds a jiEML over the reader and
 * keeps it in the inherited message field, and createEmailMessage builds a fresh jiEML from a
 * filter header's fields. The version and annotation-id methods read the inherited decoder field
 * and fall back to major 1, minor 0 and the name "Unknown" when no decoder is set.
 */
package ji.filter.email;

import lorvarix.filter.email.eml.jiEML;
import lorvarix.filter.email.jiEmailMessage;
import lorvarix.filter.email.jiFilterEmail;

import ji.document.datasource.LocalDocumentSource;
import ji.filter.jiFilterContext;
import ji.filter.jiFilterFactory;
import ji.filter.jiFilterHeader;
import ji.filter.jiFilterMessageProvider;
import ji.filter.jiWrappedFilter;
import ji.io.jiFileRead;
import ji.logging.jiLogger;
import ji.util.jiSystemInfoUtil;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

/* Create an EML filter - uses the base Email filter as the main code for this
 * is shared.
 */
public class jiFilterEML extends jiFilterEmail implements jiWrappedFilter {
    
    /**
     * Returned by getDefaultAnnotationsFilterVersion as the version that goes with the plain
     * FILTER_EML default id.
     */
    public static final String defaultAnnotationFilterVersion = "v1";
    
    public jiFilterEML(int filterId) {
        super("Internet Message - RFC822", filterId);
    }
    
    public boolean isDefinitelySupportedMimeType(String mimeType) {
        return "message/rfc822".equals(mimeType);
    }
    
    /**
     * Returns 1 when the jiEML built over the reader reports a valid file, otherwise 0. The built
     * message is stored even when it is not valid. Any exception, including one from a null
     * parent, is passed to jiLogManager and yields 0.
     */
    public int isFileType(jiFileRead ras, 
                          String origFile,
                          String mimeType,
                          jiFilterContext parent,
                          boolean isTempFile,
                          String sourcePath,
                          LocalDocumentSource src,
                          jiStatusListener statusListener,
                          boolean doConsumingScan) {
        int rc = 0;
        try {
            jiEML te = new jiEML(ras, parent, parent.getParentId(), statusListener,sourcePath);
            message = te;
            if (te.isValidFile()) {
                rc = 1;
                super.fileValidStatus = rc;
            }
        }
        catch(Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        return rc;
    }
    
    protected jiEmailMessage createEmailMessage(jiFilterHeader fh) throws Exception {
        return new jiEML(fh.ras, fh.parent, fh.parentId, fh.statusListener,fh.sourcePath);
    }
    
    public String getFilterName() {
        return "jiFilterEML";
    }
    
    protected String getFileExtension() {
        return "eml";
    }
    
    protected String getFullMimeType() {
        return "message/rfc822";
    }
    
    public String getAnnotationsFilterId() {
    	// Chooses the annotation filter id from the decoder name. "HTML" gives FILTER_EML_HTML and
    	// "RTF-CVT" gives FILTER_EML_RTF. Anything else gives FILTER_EML, including "Unknown" when
    	// no decoder is set.
    	return jiFilterFactory.getFilterId(getDecoderName().equals("HTML") ? jiFilterFactory.FILTER_EML_HTML :
    									   getDecoderName().equals("RTF-CVT") ? jiFilterFactory.FILTER_EML_RTF : jiFilterFactory.FILTER_EML, parentId);
    }
    
    public String getDefaultAnnotationsFilterVersion() {
        return defaultAnnotationFilterVersion;
    }
    
    public String getDefaultAnnotationsFilterId() {
    	return jiFilterFactory.getFilterId(jiFilterFactory.FILTER_EML, parentId);
    }
    
    public String getAnnotationsFilterVersion() {
        // With decoder major version 3, an external decoder yields "v3" and the built-in decoder
        // yields "v3:j" followed by the Java version, so the runtime version is also recorded.
        return isExternalEmailDecoder() ? ("v"+getMajorVersion())
                                        : ("v"+getMajorVersion()+":j"+jiSystemInfoUtil.getJavaVersion());
    }
    
    public String getUserVisibleVersion() {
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
      
	/**
	 * Both wrapped-filter hooks ignore their argument, so this filter keeps no provider or logger
	 * of its own.
	 */
	public void setMessageProvider(jiFilterMessageProvider provider) {
		// Currently do nothing here
	}

	public void setLogger(jiLogger logger) {
		// Do nothing
	}
}
