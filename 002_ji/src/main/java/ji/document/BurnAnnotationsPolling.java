/*
 * Polling worker that sends the annotation stream from its encoder to a server URL to burn
 * annotations into the document. getDataToSend supplies the request body and addRequestProperties
 * adds burn-format headers. On success, unless the document is set to receive the burnt document,
 * each annotation the burn filter accepts is marked burnt and an update is fired. After that, JS
 * event 48 with "annotationburn: ok" is raised. The encoder is fixed at construction and returned
 * by getAnnotationEncoder.
 */
package ji.document;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import ji.annotate.api.jiAnnotations;
import ji.annotate.filter.jiAnnotationBurnFilter;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiWrappedXMLAnnotationEncoder;
import ji.awt.jiKeyEnumeration;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiIOUtil;
import ji.io.jiOutputStreamWrapper;
import ji.v1event.jiStatusListener;
import ji.worker.CompleteWorkerStatus;

import valritor.logging.jiLogManager;

public class BurnAnnotationsPolling extends jiPollingWorkerClient
{

	private final jiWrappedXMLAnnotationEncoder tr;

	public BurnAnnotationsPolling(jiDocument parent, URL urlToCallOnServer, jiWrappedXMLAnnotationEncoder tr) {
		super(parent, urlToCallOnServer);
		this.tr = tr;
	}

	protected InputStream getDataToSend() throws Exception {
		InputStream ret = getAnnotationEncoder().getAnnotationStream();
		if (ret == null)
		{
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN)) {
				jiLogManager.logText(parentId, "Annotation Burn: No annotation data to send to server from burn translator.");
			}
			// A missing stream ends the worker through this silent exception instead of sending an
			// empty request.
			throw new SilentPollingWorkerException();
		}
		return ret;
	}

	protected void addRequestProperties(URLConnection theConn) {
		// When the encoder's stream already carries the configuration, no headers are added.
		// Otherwise the PDF flag is always sent, and the DOCX and PPTX flags only when
		// office-to-PDF redaction is enabled.
		if (!getAnnotationEncoder().includesConfiguration()) {
			theConn.setRequestProperty("X-Client-BurnPDFToPDF", String.valueOf(jiDocumentConfig.isSet(parentId, jiDocumentConfig.ANNOTATION_BURN_PDF_TO_PDF)));
			if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.ENABLE_OFFICE_TO_PDF_REDACTION)) {
				theConn.setRequestProperty("X-Client-BurnDOCXToPDF", String.valueOf(jiDocumentConfig.isSet(parentId, jiDocumentConfig.ANNOTATION_BURN_DOCX_TO_PDF)));
				theConn.setRequestProperty("X-Client-BurnPPTXToPDF", String.valueOf(jiDocumentConfig.isSet(parentId, jiDocumentConfig.ANNOTATION_BURN_PPTX_TO_PDF)));
			}
		}
	}
	
	/**
     * This is called on success only.
     */
    protected void success(CompleteWorkerStatus status) throws Exception {
    	if (!myParent.isSet(jiDocumentConfig.RECEIVE_BURNT_DOC)) {
    		// Look at the annotations and set the ones that were rendered as burnt.
    		jiAnnotations annotations = myParent.getAnnotations();
    		jiKeyEnumeration keys = annotations.getKeys();
    		boolean burningToPDf = myParent.isBurningToPDF();
    		// The filter depends on both whether the output is PDF and whether all annotations are
    		// to be burnt, so the same annotation may be accepted in one mode and not in another.
    		jiAnnotationBurnFilter filter = new jiAnnotationBurnFilter(burningToPDf, myParent.isSet(jiDocumentConfig.BURN_ALL_ANNOTS));

    		while (keys.hasMoreElements()) {
    			jiAnnotationItem ai = (jiAnnotationItem)annotations.getAnnotation(keys.nextElement());
    			if (filter.accept(ai)) {
    				ai.setBurnt(true);
    				// Listeners are told of each accepted annotation individually, once per item,
    				// as it is marked.
    				myParent.document.fireAnnotationUpdated(ai);
    			}
    		}
    	}
    	myParent.fireJSEvent(this, 48, "annotationburn: ok", -1, -1, 0, 0);
    }

    private boolean validConnection(URLConnection currentConnection, String parentId) throws IOException {
    	// Only HTTP connections are checked; for any other kind of connection, the result is true.
    	if (currentConnection instanceof HttpURLConnection) {
    	    HttpURLConnection httpConnection = (HttpURLConnection) currentConnection;
    	    // getResponseCode sends the request if it has not been sent yet, so this check
    	    // performs the network call.
    	    int code = httpConnection.getResponseCode();
    	    if (code == HttpURLConnection.HTTP_OK)
    	    	return true;
    	    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN)) {
    	    	jiLogManager.logText(parentId, "Annotation Burn: Trying to validate the URL to save the redacted document but could not establish an http connection to it. Connection type is " + currentConnection.toString());
    	    }
    	    return false;
    	}
		return true;
	}

	/**
	 * Copies originalFile into a new jiFile at newFileOld's path, returning true only when the
	 * copy, flush and close all finish. A missing source file is logged and gives false; other
	 * failures propagate after cleanup.
	 */
	private boolean saveFile(File newFileOld, File originalFile, Component c, final jiStatusListener listener, final String parentId) throws Exception {
        boolean saved = false;
        jiFile newFile = null;
        // Now copy the contents of the current document to the file
        OutputStream newStream = null;
        try {
            FileInputStream sIn = new FileInputStream(originalFile);

            try {
                newFile = jiFileFactory.get().createInstance(newFileOld.getAbsolutePath(), true, true, 256, true,
                        parentId, false);
                newStream = new jiOutputStreamWrapper(newFile);

                // The source is piped in 100 KB chunks.
                int bytesPerClick    = 100 * 1024; // 100K
                jiIOUtil.pipe(sIn, newStream, bytesPerClick);

                newStream.flush();
                newStream.close();
                // Nulling both references after a successful close tells the finally block there
                // is nothing left to close.
                newStream = null;
                newFile = null;
                saved = true;
            } finally {
                jiIOUtil.closeQuietly(sIn);
            }
        } catch (FileNotFoundException e) {
        	jiLogManager.handleException(parentId, e);
        } finally {
            // Reached with non-null references only when the copy failed part-way. The stream is
            // closed before the file, and errors here are logged against the field parentId, not
            // the parameter.
            try {
                if (newStream != null) {
                    newStream.flush();
                    newStream.close();
                }

                if (newFile != null) {
                    newFile.close();
                }
            } catch (Exception e) {
            	jiLogManager.handleException(this.parentId, e);
            }
        }

        return (saved);
    }

	@Override
	protected jiWrappedXMLAnnotationEncoder getAnnotationEncoder() {
		return tr;
	}

}
