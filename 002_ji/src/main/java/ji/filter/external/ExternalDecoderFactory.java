package ji.filter.external;

import ji.filter.RenriRixHTMLDecoderDefinition;
import ji.filter.jiDecoder;
import ji.filter.jiDecoderEnvironment;
import ji.filter.jiFilterContext;
import ji.filter.jiFontUsageRecorder;
import ji.filter.pagination.PaginationModelListener;
import ji.fontfinder.FontFinderFactory;
import ji.fontfinder.jiFontFinder;
import ji.logging.jiLogger;
import ji.res.jiVersionUtils;
import ji.util.CommonUtil;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

/**
 * @remove-for-product
 *
 */
public class ExternalDecoderFactory implements jiLogger {

	/**
	 * Implements jiLogger by forwarding to this logger. A null logger discards all messages.
	 */
	private final jiLogger logger;

	public ExternalDecoderFactory(jiLogger logger) {
		this.logger = logger;
	}


	/**
	 * MIME type support is simple-sensed at the moment. But it could be extended
	 * to some other MIME types (e.g. XML) with other external decoders.
	 */
	public jiDecoderDefinition getDecoderDefinition(String mimeType, jiFilterContext parent) {
		// Any other MIME type gives null, and getDecoder then fails with an exception.
		if(!"text/html".equals(mimeType)) {
			// Only HTML MIME types are supported right now
			return null;
		}

		return new RenriRixHTMLDecoderDefinition(parent, parent.getParentId());
	}


	/**
	 * Creates the mechanism to decode the document. This will always be created. Conversion
	 * (e.g. TIFF or PDF) is optional.
	 */
	public synchronized jiDecoder getDecoder(jiDecoderDefinition ddef, jiDecoderEnvironment env, jiFilterContext parent, jiStatusListener statusListener, PaginationModelListener paginationListener) throws Exception {

		// The install result is not checked. If the libraries are missing, loading the class below
		// fails and is reported as an exception.
		log("Installing libraries");
		installDependentLibraries(ddef, statusListener, parent);

		log("Creating decoder");

		try {
			// We need to init the SC reference if this is CMN,
			// so we use the CMN-aware loader instead of creating the class directly
			Object decoderObj = jiUtil.loadExternalClass(ddef.getDecoderClass(), parent.getParentId());
			
			// A class that is not a jiDecoder is rejected with an exception rather than returned.
			if(decoderObj instanceof jiDecoder) {
				jiDecoder  decoder = (jiDecoder)decoderObj;

				jiFontUsageRecorder decoderRecorder = null;
				if(decoder instanceof jiFontUsageRecorder) {
					decoderRecorder = (jiFontUsageRecorder)decoder;
				}

				jiFontFinder finder = null;
				// The finder is only built when the definition asks for one; otherwise init
				// receives null.
				if(ddef.requiresFontFinder()) {
					// This is used by the native decoders - i.e. HTML, TXT and RTF
					// for the other decoders (i.e.RenriRix etc) then 
					// another finder is used. See FontFinder.getINSTANCE
					finder = FontFinderFactory.get(parent.getParentId(), decoderRecorder, statusListener);
				}

				decoder.init( env, ddef.getDecoderProperties(), finder, paginationListener);
				
				return decoder;
			} else {
				throw new IllegalArgumentException("DecoderDefinition doesn't describe a Decoder");
			}

		} catch(Throwable t) {
			log("Decoder creation failed", t);

			// Every failure, Errors included, is logged and then reaches the caller wrapped in a
			// checked Exception.
			throw new Exception(t);
		}
	}


	// ================================
    // Version stuff
	
    /**
     * Installs the jar file for this external decoder.
     */
    public boolean installDependentLibraries(jiDecoderDefinition ddef, jiStatusListener statusListener, jiFilterContext parent) {
		// At most three attempts. The loop stops early on success or when the user aborts the
		// download.
		int numTries = 3; // Try to install the jar file 3 times
		boolean upToDate = false;

		// If we've already decoded, don't do this. Otherwise:
		//
		// * If we download a bad jar the first time and it fails
		//   the 2nd time won't help because the base class will
		//   have already been resolved to the wrong one.
		// * If the user cancels the download, we don't want to
		//   try to download it again on the next file.

		while (!upToDate && numTries > 0 && ! jiUtil.isUserAbortedDownload()) {

		    numTries--;
		    try {
		    	// Used only to name the component in messages; "nojar" when the definition lists
		    	// no jars.
		    	String componentName = "nojar";

		    	// Get a name for the message. Will be the name of the first jar file
		    	// for the decoder library
		    	String ddefJarNames[] = ddef.getJarNames();
		    	if (ddefJarNames != null && ddefJarNames.length > 0) {
		    		componentName = ddefJarNames[0];
		    	}

		    	String errMsg = jiVersionUtils.isModuleClassVersionError(ddef.getVersionClass(), componentName, CommonUtil.isServer(), false,  parent.getParentId());
		    	if (errMsg != null) {
		    		// There was an error
		    		log(errMsg);
		    		// Try again as long as the user hasn't cancelled. If the user has cancelled, then
		    		// jiVersionUtils.isModuleClassVersionError will not return immeidatley but it will report
		    		// that the user has cancelled. At this point it is quitting, and we need to give upToDate
		    		// a real value, otherwise it will aways come back false
		    		upToDate = false;
		    	} else {
		    		// Success
			        upToDate = true;
		        }

		    } catch (Exception e) {
		        // An exception counts as a failed attempt and is logged without a message.
		        log(null, e);
		    }
		}

		// A user abort always returns false, even after a successful check. Before returning, it
		// clears the retrieval text and sends an empty status text, then status 13.
		if (jiUtil.isUserAbortedDownload()) {
			jiUtil2.setRetrievalText(null);
			if (statusListener != null) {
				// status 1 (stop), then status 13 (cancelled)
				statusListener.statusChanged(new jiStatusEvent(statusListener, jiStatusEvent.STATUS_TEXT, ""));
				statusListener.statusChanged(new jiStatusEvent(statusListener, 13, ""));
			}
			return false;
		}

		return upToDate;

	}

    /**
     * @element-for-product
     */
    public void log(String s) {
		// Messages are dropped when no logger was given.
		if(logger!=null) logger.log(s);
	}
    /**
     * @element-for-product
     */
    public void log(String s, Throwable t) {
		if(logger!=null) logger.log(s, t);		
	}
}
