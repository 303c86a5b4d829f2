package ji.server.response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import ji.io.jiIOUtil;
import ji.net.multipart.MultipartHeaders;
import ji.util.jiQuotedPrintable;
import ji.util.jiUtil;

/**
 *  This class provides similar functionality to jiDefaultResponseServer.
 * However, it implements feedback in the style of a MIME multipart message.
 */

public class jiMimeStyleResponseServer extends jiDefaultResponseServer {

    /** constant indicates what we are currently sending */
    private int outputMode;

    /** boundary that differentiates different slices of the MIME multipart */
    private String boundary;
    
    /** headers for the each part (in the case this is a MIME multipart */
    private MultipartHeaders messageHeaders;
    
    /**
     *  Constructor for server mode -- attaches messages
     *  to specified out stream
     *
     *  @param out  the stream to output to
     */
    public jiMimeStyleResponseServer(final OutputStream out) {
    	super(out);
    }
    
    /**
     *  Define headers for this response
     * @param h  MultipartHeaders object we want to use
     */
    public void setResponseHeader(final MultipartHeaders h) {
    	// Unlike the parent, this stores the headers and does not change the legacy flag; the
    	// boundary comes from these headers.
    	contentHeaders = h;
    }

    @Override
	public String createBoundary() {
        // The boundary includes the current time in hex, so it differs from one call to the next.
        return "--_NextPart_001_" + Long.toHexString(new Date().getTime());
	}


    /**
     *  Start the response
     */
    public void startResponse() throws IOException {
        if (responseStarted) {
            return;
        }
        if (contentHeaders != null) {
        	boundary = contentHeaders.getAttribute("Content-Type", "boundary");
        }
        
        // Without a boundary no part could be delimited, so the response will not start. This also
        // rejects null content headers before they are streamed.
        if (boundary == null) {
        	throw new java.lang.IllegalArgumentException("Invalid content headers:  no boundary specified");
        }
        
        // start the response
        responseStarted = true;

        // stream headers back to user
        contentHeaders.stream (outStream);

        // tell the world we start a message part
        this.newLine();

        outStream.flush ();
    }

    /**
     *  End the response
     */
    public void endResponse() throws IOException {
        // End marker "--boundary--" is written at most once.
        if (responseClosed) {
            return;
        }
        responseClosed = true;
        // tell the world we end the message part
        this.newLine();
        this.out ("--");
        this.out (boundary);
        this.out ("--");
        this.newLine();
    }
    
    /**
     *  Define headers for each part of the MIME multi-part body
     * @param h  MultipartHeaders
     */
    public void setMessageHeaders(final MultipartHeaders h) {
    	messageHeaders = h;
    }

    /**
     *  Stream the content with the provided headers
     */
    public void streamContent(final MultipartHeaders h, final InputStream strm) throws IOException {
        this.newLine();
        // Switching to content mode makes the next feedback message open a new part with message
        // headers again.
        outputMode = jiResponseServer.CONTENT_MODE;
        this.startResponsePart();
        h.stream (outStream);
        this.newLine();
        // Copies the content in 2048-byte chunks; the stream passed in is not closed here.
        jiIOUtil.pipe (strm, outStream, 2048);
        this.newLine();
        outStream.flush();
    }
    
    /**
     *  Start a new response part
     */
    private void startResponsePart() throws IOException {
        this.out ("--");
        this.out (boundary);
        this.newLine();
    }


    /**
     *  Return a response message.<br/>
     *  This method implements the feedback strategy.<br/>
     *  Uses the MIME standard way to separate the data parts.
     *
     *  @param responseClass  use one of the CLASS_ constants to identify the contents of this response
     *  @param responseType  basically defines the above
     *  @param responseDetail  contains the actual content
     */
    protected void sendFeedback (final int responseClass, final int responseType, final String responseDetail) throws IOException {
        // send headders before we send anything
        if (proxy == false && outputMode != jiResponseServer.MESSAGE_MODE) {
            // Only the first message after content, or the very first message, opens a part; later
            // messages share it until content is streamed.
            this.startResponsePart();
            // send the headers
            messageHeaders.stream (outStream);
            this.newLine();
            outputMode = jiResponseServer.MESSAGE_MODE;
        }

        String type = null;
        String content = null;
        // store the class properties
        switch (responseClass) {
            case jiResponseServer.CLASS_COMPLETION :
                type = jiResponseServer.COMPLETE;
                break;
            case jiResponseServer.CLASS_STATUS :
                type = jiResponseServer.STATUS;
                break;
            case jiResponseServer.CLASS_LOG :
                type = jiResponseServer.LOG;
                break;
            case jiResponseServer.CLASS_DATA :
                type = jiResponseServer.DATA;
                break;
            default :
                // not supported type
                type = jiResponseServer.STATUS;
                break;
        }

        // store the type properties
        switch (responseType) {
            case jiResponseServer.TYPE_SUCCESS :
                content = jiResponseServer.OK;
                break;
            case jiResponseServer.TYPE_FAILED :
                content = jiResponseServer.FAILED;
                break;
            case jiResponseServer.TYPE_REDACTION_ID :
                content = jiResponseServer.REDACTION_ID;
                break;
            case jiResponseServer.TYPE_INPUT:
                content = jiResponseServer.INPUT;
                break;
            case jiResponseServer.TYPE_TERMINAL :
                content = jiResponseServer.TERMINAL;
                break;
            case jiResponseServer.TYPE_PAGECOUNT:
            	content = jiResponseServer.PAGECOUNT;
            	break;
            case jiResponseServer.TYPE_PAGECOUNT_COMPLETE:
            	content = jiResponseServer.PAGECOUNT_COMPLETE;
            	break;
            case jiResponseServer.TYPE_TRACE :
            	content = jiResponseServer.TRACE;
            	break;
            case jiResponseServer.TYPE_LOGGING :
            	content = jiResponseServer.LOG;
            	break;
            default :
                // Unknown types that are not a status number are relabelled LOG for both type and
                // content, but unlike the parent they are still written to the client.
                if ((0 <= responseType) && (100 >= responseType) && responseClass == jiResponseServer.CLASS_STATUS) {
                	// is this a status message ?
                	content = "" + responseType;
                } else {
                	// not a status message
                	// use a default content
                	type = jiResponseServer.LOG;
                	content = jiResponseServer.LOG;
                }
                break;
        }


        // if encoding = quoted-printable then encode stream
        if (messageHeaders.isQuotedPrintable() || contentHeaders.isQuotedPrintable()) {
            // quoted printable makes packet readable by client
            // client then can process line to obtain actual response detail
            String message = jiQuotedPrintable.encodeString(type + ":" + content + ":" + responseDetail + "\r\n");
            this.out (message);
        } else {
	        this.out (type);
	        this.out (":");
	        this.out (content);
	        this.out (":");
            this.out (jiUtil.encodeURLEscape (responseDetail));
            this.newLine ();
        }
        outStream.flush();
    }

    /**
     *  Always CRLF over a message implementing MIME protocol.
     */
    protected void newLine () throws IOException {
        outStream.write("\r\n".getBytes ());
    }

    
    
}
