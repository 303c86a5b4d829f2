package ji.server.response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

import ji.logging.jiLogger;
import ji.net.multipart.MultipartHeaders;
import ji.util.jiQuotedPrintable;
import ji.util.jiStringUtil;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

/**
 *  This class uses feedback strategy.<br/><br/>
 *  Headers and content are normally streamed without
 *  conversion.  Messages are quoted-printable encoded,
 *  except if the headers are for the legacy protocol.
 */

public class jiDefaultResponseServer implements jiResponseServer {

	/**
	 *  Structure containing all output
	 */
    protected final OutputStream outStream;

    /**
     *  Provides logging and tracing
     */
    protected jiLogger logger;

    /**
     *  headers to be streamed to client
     */
    protected MultipartHeaders contentHeaders;

    /**
     *  legacy means client expects no quoted-printable encoding.
     */
    protected boolean legacyResponse;
    
	/**
	 *  flag used to decide whether to log on server, client or both.
	 */
    private boolean logToClient;

    /**
     * Proxy mode flag.
     */
    protected boolean proxy;

    /** message started */
    protected boolean responseStarted;

    /** response has been closed */
    protected boolean responseClosed;

    /**
     *  Constructor for server mode -- attaches messages
     *  to specified out stream
     *
     *  @param out  the stream to output to
     */
    public jiDefaultResponseServer(final OutputStream out) {
        outStream = out;
        logToClient = false;
        legacyResponse = false;
        proxy = false;
        responseStarted = false;
    }
    
    /**
     *  Define headers for this response
     * @param h  MultipartHeaderse object we want to use
     */
    public void setResponseHeader(final MultipartHeaders h) {
        // Whatever legacy value was set before is replaced here; headers that are not
        // quoted-printable also mean legacy mode.
        if (h != null) {
        	// override legacy flag with value derived from headers
            legacyResponse = !h.isQuotedPrintable();
        } else {
            // no headers implies legacy mode
            legacyResponse = true;
        }
    }

    public void sendMessage(final int messageClass, final int messageType, final String messageDetail) throws IOException {
        sendFeedback(messageClass, messageType, messageDetail);
    }

    /**
     *  Return a response message
     *
     *  @param responseClass  use one of the CLASS_ constants to identify the contents of this response
     *  @param responseType  basically defines the above
     *  @param responseDetail  contains the actual content
     */
    protected void sendFeedback(final int responseClass, final int responseType, final String responseDetail) throws IOException {
    	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SERVER)) {
    		System.out.println(getClass().getName() + ".sendFeedback(): messageClass=" + responseClass + "; messageType=" + responseType + "; message=" + responseDetail);
    	}

    	boolean sendToClient = false;
    	String type = null; 
    	String content = null;

    	// determine sendToClient from message information
    	switch (responseClass) {
    	//	store the class properties
    	case jiResponseServer.CLASS_COMPLETION :
    		type = jiResponseServer.COMPLETE;
    		sendToClient = true;
    		break;
    	case jiResponseServer.CLASS_STATUS :
    		type = jiResponseServer.STATUS;
    		sendToClient = true;
    		break;
    	case jiResponseServer.CLASS_LOG :
    		type = jiResponseServer.LOG;
    		break;
    	case jiResponseServer.CLASS_DATA :
    		type = jiResponseServer.DATA;
    		sendToClient = true;
    		break;
    	default :
    		// not supported type
    		type = jiResponseServer.STATUS;
    		sendToClient = true;
    		break;
    	}

    	// Trace and logging types force server-only output even when the class would send to the
    	// client.
    	switch (responseType) {
    	//	store the type properties
    	case jiResponseServer.TYPE_SUCCESS :
    		content = jiResponseServer.OK;
    		break;
    	case jiResponseServer.TYPE_FAILED :
    		content = jiResponseServer.FAILED;
    		break;
    	case jiResponseServer.TYPE_URL :
    		content = jiResponseServer.URL;
    		break;
    	case jiResponseServer.TYPE_REDACTION_ID :
    		content = jiResponseServer.REDACTION_ID;
    		break;
    	case jiResponseServer.TYPE_TERMINAL :
    		content = jiResponseServer.TERMINAL;
    		break;
    	case jiResponseServer.TYPE_TRACE :
    		content = jiResponseServer.TRACE;
    		sendToClient = false;
    		break;
    	case jiResponseServer.TYPE_LOGGING :
    		content = jiResponseServer.LOG;
    		sendToClient = false;
    		break;
    	default :
    		// A status class with a numeric type from 0 to 100 sends the number itself, for
    		// example type 42 gives "Status:42:detail".
    		if ((0 <= responseType) && (100 >= responseType) && responseClass == jiResponseServer.CLASS_STATUS) {
    			// is this a status message ?
    			content = "" + responseType;
    			sendToClient = true;
    		} else {
    			// not a status message
    			// use a default content
    			content = jiResponseServer.LOG;
    			sendToClient = false;
    		}
    		break;
    	}

    	String s = null;
    	// The line has the form type:content:detail. In legacy mode the detail is URL-escaped and
    	// the rest is left as is.
    	if (legacyResponse) {
    		// we have to be able to dealt with legacy feedback syntax
    		if (jiStringUtil.isEmpty(responseDetail)) {
    			s = type + ":" + content + ":";
    		} else {
    			s = type + ":" + content + ":" + jiUtil.encodeURLEscape(responseDetail);
    		}
    	} else {
    		// With no detail, both modes send the bare "type:content:" with no encoding.
    		if (jiStringUtil.isEmpty(responseDetail)) {
				s = type + ":" + content + ":";
    		} else {
    			// quoted printable makes packet readable by client
    			// client then can process line to obtain actual response detail
    			s = jiQuotedPrintable.encodeString(type + ":" + content + ":" + responseDetail);
    		}
    	}

    	// Lines sent to the client are also logged when server tracing is on; the rest go to the
    	// log, and also to the client when logging to client is on.
    	if (sendToClient) {
    		// if tracing used send message to server response in parallel
    		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SERVER)) {
    			this.log(s);
    		}
    		// write the message
    		this.out(s);
    		this.newLine();
    	} else {
    		// only log with server response server
    		if (logger != null) {
    			logger.log(s);
    		}
    		if (logToClient) {
    			this.out(s);
    			this.newLine();
    		}
    	}

    }

    /**
     *  Writes the text to the output stream; null is ignored.
     */
    protected void out (final String text) throws IOException {
        if (text == null) {
            return;
        }
        // Uses the platform default charset.
        outStream.write(text.getBytes ());
    }
    
    /**
     *  Always LF, regardless of platform.
     */
    protected void newLine () throws IOException {
        outStream.write("\n".getBytes());
    }

    /**
     *  Set logging to client on or off.
     *
     *  @param flag  boolean indicates on/off
     */
    public void setLoggingToClient(final boolean flag) {
        logToClient = flag;
    }

    /**
     *  Defines the logger
     *
     *  @param log  jiLogger to use
     */
    public void setLogger(final jiLogger log) {
    	this.logger = log;
    }

  
    /**
     * Logs to the logger and, if enabled, to the client.
     */
    public void log(final String msg) {
    	if(logger != null) {
    		logger.log(msg);
    	}
    	try {
	        // With logToClient set, this calls sendFeedback, which writes server-only lines to the
	        // logger and the client, so with a non-null logger every line is written to the logger twice.
	        if (logToClient) {
	            sendFeedback(jiResponseServer.CLASS_LOG, jiResponseServer.TYPE_LOGGING, jiUtil.encodeURLEscape(msg));
	        }
    	} catch (IOException e) {
    		if(logger != null) {
    			logger.log("Unable to send feedback to client", e);
    		}
    	}
    }
    
    /**
     * Logs to the logger and sends the stack trace to the client line by line.
     */
    public void log(final String msg, final Throwable t) {
    	if (logger != null) {
    		logger.log(msg, t);
    	}
    	try {
    		// send information to client
    		ByteArrayOutputStream exceptionBuffer = new ByteArrayOutputStream();
    		t.printStackTrace(new PrintStream(exceptionBuffer));
    		exceptionBuffer.flush();
       		// Each stack trace line goes out as its own feedback line; splitting on CR and LF also
       		// drops blank lines.
       		StringTokenizer st = new StringTokenizer(exceptionBuffer.toString(), "\r\n");
    		exceptionBuffer.close();
    		
    		while (st.hasMoreTokens()) {
    				sendFeedback(jiResponseServer.CLASS_LOG, jiResponseServer.TYPE_LOGGING, jiUtil.encodeURLEscape(st.nextToken()));
    		}
    	} catch (IOException e) {
    		if(logger != null) {
    			logger.log("Unable to send feedback to client", e);
    		}
    	}	
    }

	@Override
	public String createBoundary() {
		return null;
	}

	@Override
	public void endResponse() throws IOException {
		
	}

	@Override
	public void setMessageHeaders(MultipartHeaders h) {
		
	}

	@Override
	public void startResponse() throws IOException {
        // Calling it again writes nothing.
        if (responseStarted) {
            return;
        }

        // start the response
        responseStarted = true;

        // stream headers back to user
        if (contentHeaders != null) {
        	contentHeaders.stream (outStream);
        }
	}

	@Override
	public void streamContent(MultipartHeaders h, InputStream strm) throws IOException {

	}
	
	/**
	 * In proxy mode the MIME subclass writes no part boundary or message headers before feedback
	 * lines.
	 */
	public void setProxy(boolean flag) {
		proxy = flag;
	}
	public void write(byte[] buffer, int offset, int length) throws IOException {
		outStream.write(buffer, offset, length);
	}


}
