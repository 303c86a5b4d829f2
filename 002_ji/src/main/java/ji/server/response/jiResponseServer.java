package ji.server.response;

import java.io.IOException;
import java.io.InputStream;

import ji.io.jiDataReceiver;
import ji.logging.jiLogger;
import ji.net.multipart.MultipartHeaders;

/**
 * Contract for streaming feedback lines and content back to the client, with the numeric codes and
 * their text labels.
 */
public interface jiResponseServer extends jiLogger, jiDataReceiver {
    /**
     * Output mode values; the MIME server uses them to know whether a message part is already
     * open.
     */
    public static final int HEADER_MODE  = 1;
    public static final int MESSAGE_MODE = 2;
    public static final int CONTENT_MODE = 3;

    /**
     * Message classes pick the type label: the first field of a feedback line.
     */
    public final static int CLASS_COMPLETION = 10;
    public final static int CLASS_STATUS = 11;
    public final static int CLASS_LOG = 12;
    public final static int CLASS_DATA = 13;

    /**
     * Message types pick the content label: the second field. In the default server, status types
     * from 0 to 100 that match none of these constants are sent as the number itself.
     */
    public final static int TYPE_SUCCESS = 200;
    public final static int TYPE_FAILED = -100;
    public final static int TYPE_URL = -101;
    public final static int TYPE_REDACTION_ID = -102;
    public final static int TYPE_INPUT = -103;
    public final static int TYPE_PAGECOUNT = -104;
    public final static int TYPE_PAGECOUNT_COMPLETE = -105;
    public final static int TYPE_TERMINAL = -200;
    public final static int TYPE_TRACE = -998;
    public final static int TYPE_LOGGING = 999;

    /**
     * These labels are written verbatim into the feedback lines, so changing one changes the
     * output.
     */
    public final static String LOG = "LOG";
    public final static String STATUS = "Status";
    public final static String COMPLETE = "Completion";
    public final static String DATA = "data";
    public final static String URL = "URL";
    public final static String REDACTION_ID = "redactionId";
    public final static String INPUT = "input";
    public final static String PAGECOUNT = "pageCount";
    public final static String PAGECOUNT_COMPLETE = "pageCountComplete";
    public final static String FAILED = "FAILED";
    public final static String TERMINAL = "TERMINAL";
    public final static String OK = "OK";
    public final static String TRACE = "Trace";
    
	/**
	 *  Creates private boundary for MIME multi-part methods used by responseServer.  Returns null as
	 * default.
	 *  @return  String value of boundary
	 */
	public String createBoundary();


    /**
     *  Define headers for this response
     * @param h  MultipartHeaders object we want to use
     */
    public void setResponseHeader(final MultipartHeaders h);

    /**
     *  Start the response
     */
    public void startResponse() throws IOException;

    /**
     *  Define headers for each part of the multi-part body
     * @param h  MultipartHeaders object to be used
     */
    public void setMessageHeaders(final MultipartHeaders h);


    /**
     *  Return a response message
     *
     *  @param responseClass  use one of the CLASS_ constants to identify the contents of this response
     *  @param responseType  basically defines the above
     *  @param responseDetail  contains the actual content
     */
    public void sendMessage(final int responseClass, final int responseType, final String responseDetail) throws IOException;

 
    /**
     *  Stream the content with the provided headers
     */
    public void streamContent(final MultipartHeaders h, final InputStream strm) throws IOException;

    
    /**
     *  End the response.
     *  Complete the response by streaming the end marker
     */
    public void endResponse() throws IOException;

    /**
     *  This allows the application to set its own logger.
     *  @param log jiLogger to be used by application
     */
    public void setLogger(final jiLogger log);

    /**
     *  Set logging to client on or off.
     *
     *  @param flag  boolean indicates on/off
     */
    public void setLoggingToClient(final boolean flag);

}
