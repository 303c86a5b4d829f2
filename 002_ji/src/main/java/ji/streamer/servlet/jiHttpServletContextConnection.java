package ji.streamer.servlet;

import com.ibm.dv.server.ViewOnePlatformService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import ji.logging.jiLogger;
import ji.util.jiStringUtil;

import valritor.logging.jiLogManager;
import valritor.util.jiStringReplacer;

/**
 * This HttpURLConnection will use Servlet dispatchers to send a request
 * to draw streamed content from another servlet on the same context.
 * <p>
 * Request headers and attributes of the original servlet request are copied
 * into wrappers, and the target servlet is included with a redirected input
 * and output stream, so that the response body is written to the given stream.
 */
public class jiHttpServletContextConnection extends HttpURLConnection {

	jiRedirectedHttpServletResponse responseWrapper = null;
	jiRedirectedHttpServletRequest requestWrapper = null;
	private RequestDispatcher dispatcher = null;
    private jiLogger logger;	

	//---------------------------------------------------------------------------------------------
    // Constructors
	//---------------------------------------------------------------------------------------------

	/**
     * Sets up the request and response wrappers and the dispatcher for the
     * servlet addressed by the streamer request.
     * 
	 * @param streamerRequest the URL of the servlet to include
	 * @param requestPath the context path
	 * @param orig the original request URL
	 * @param req
	 * @param resp
	 * @param service
	 * @param logger
	 * @throws IOException if the URLs are not in the same context or no dispatcher is found
	 */
	public jiHttpServletContextConnection(URL streamerRequest, String requestPath, URL orig,
			HttpServletRequest req, HttpServletResponse resp, ViewOnePlatformService service, jiLogger logger)
			throws IOException {
		super(streamerRequest);
		this.logger = logger;
		ServletContext context;
		String servletPath, servletPathStd;

		// The order of these checks matters. Context and host/port are verified first, then a
		// dispatcher for the relative path, then the servlet path of the original URL, and each
		// failure throws. This means the wrappers are non-null after a successful construction,
		// which disconnect and streamContent depend on.
		if (sameContext(orig, requestPath, streamerRequest)) {
			log("Requested original document is same context as servlet");
			context = service.getServletContext();
            dispatcher = getRelativeDispatcher(requestPath, context, streamerRequest);
            if (dispatcher != null) {
			    // Here servletPathStd is the original URL's path below the context and servletPath
			    // is the streamer URL's. The request wrapper later swaps the first for the second
			    // in getServletPath and in the path-derived values. For example, with context
			    // "/app", an original "/app/view" and a streamer "/app/stream", "/view" becomes
			    // "/stream".
			    servletPathStd = getServletPath(requestPath, orig.getPath());
				if (servletPathStd != null) {
					servletPath = getServletPath(requestPath, streamerRequest.getPath());
    				responseWrapper = new jiRedirectedHttpServletResponse(resp, this);
	    			requestWrapper = new jiRedirectedHttpServletRequest(req, this,
		    				servletPathStd, servletPath);
			    } else {
				    log("Couldn't find servlet path");
						throw new IOException("Unable to obtain servlet URL");
    			}
			} else {
   				log("Unable to retrieve request dispatcher");
   				throw new IOException("Unable to retrieve dispatcher");
			}
		} else {
			log("Contexts do not match");
			throw new IOException("Contexts do not match");
		}
	}

	//---------------------------------------------------------------------------------------------
    // Overridden methods
	//---------------------------------------------------------------------------------------------

	@Override
	public void connect() throws IOException {
		// nothing connected
	}

	@Override
	public void disconnect() {
		// The wrappers are released before the fields are nulled. A second disconnect throws
		// NullPointerException, because the wrapper fields are null by then.
		responseWrapper.releaseResources();
		requestWrapper.releaseResources();
		releaseResources();
	}

	public void releaseResources() {
		headerFields.clear();
		requestProperties.clear();
		
		dispatcher = null;
		requestWrapper = null;
		responseWrapper = null;
	}
	
	@Override
	public boolean usingProxy() {
		return false;
	}

	//---------------------------------------------------------------------------------------------
    // Helpers
	//---------------------------------------------------------------------------------------------
	
	/**
	 * Are the two URLs in the same context?
	 * 
	 * @param url
	 * @param requestPath the context path
	 * @param orig
	 * @return true if both paths start with the context path and the hosts and ports
	 * 		of the two URLs point to the same server and port
	 */
	private boolean sameContext(URL url, String requestPath, URL orig) {
		String origPath, currentPath, streamerPath;
		String originalHost, streamerHost;
		int originalPort, streamerPort;
		
		boolean result = false;

		if ((url != null) && (requestPath != null) && (orig != null)) {
			origPath = orig.getPath();
			currentPath = requestPath;
			
			log("Current context: " + currentPath);
			log("Original doc URL: " + orig);
			log("Request URL: " + url);
			
			streamerPath = url.getPath();
			// Both paths are compared by plain prefix. With context "/app", the path
			// "/application/x" also matches, because there is no check for a following "/" at the
			// boundary.
			if ((origPath != null) && (origPath.startsWith(currentPath)) 
					&& (streamerPath != null) && (streamerPath.startsWith(currentPath))) {
				streamerHost = url.getHost();
				streamerPort = url.getPort();
				originalHost = orig.getHost();
				originalPort = orig.getPort();
				// Only host (ignoring case) and port are compared, not the protocol. URL.getPort
				// returns -1 when no port is given, so "host" and "host:80" do not count as the
				// same.
				if ((streamerHost.equalsIgnoreCase(originalHost)) 
						&& (streamerPort == originalPort)) {
					result = true;
				}
			}
			else {
	    		log("Context of original document URL does not match ");
			}
		}
		else {
    		log("Unable to determine context");
		}
		
		return result;
	}

	/**
	 * Get the dispatcher, which will send the request and receive the content.
	 * 
	 * @param requestPath
	 * @param context
	 * @param streamerRequest
	 * @return null if the request is not below the context path
	 */
	private RequestDispatcher getRelativeDispatcher(String requestPath, ServletContext context, URL streamerRequest) {
  		String relative; 
  		RequestDispatcher dispatcher = null;
  		String streamerRequestPath = streamerRequest.getPath();

  		// The getServletPath result and the startsWith test check the same prefix. The null test
  		// alone already makes sure there is a relative path.
  		if ((getServletPath(requestPath, streamerRequestPath) != null)
    			&& (streamerRequestPath.startsWith(requestPath))) { 		
    		relative = streamerRequestPath.substring(requestPath.length(),
    				streamerRequestPath.length());
    		String query = streamerRequest.getQuery();
      		// The query is appended so the included servlet sees the streamer URL's parameters.
      		// The path is resolved relative to the context root as
      		// ServletContext.getRequestDispatcher requires, so it has to start with "/".
      		dispatcher = context.getRequestDispatcher(query != null ? relative + "?" + query : relative);	
  		}
  		
  		return dispatcher;
	}
	
	/**
	 * Get the path to the servlet, given the request and the 
	 * path to the request (the context path).
	 * 
	 * @param requestPath
	 * @param requestURI
	 * @return null if no match
	 */
	private String getServletPath(String requestPath, String requestURI) {
    	String servletPath = null;
		
		if (requestURI.startsWith(requestPath)) {
    		servletPath = requestURI.substring(requestPath.length(), requestURI.length());
		}

		return servletPath;
	}

	/**
	 * Include the request to the servlet so that it can read it, and copy its reply
	 * to the output stream.
	 * 
	 * @param input
	 * @param out
	 * @return the content length
	 */
	public long streamContent(InputStream input, OutputStream out) throws IOException{
		long contentLength = 0;
		// A dispatcher is non-null only before disconnect, and the constructor throws rather than
		// leave it null. After disconnect this logs and returns 0 instead of failing.
		if (dispatcher != null) {
			try {
				requestWrapper.setRedirectedInputStream(input);
				responseWrapper.setRedirectedOutputStream(out);
				dispatcher.include(requestWrapper, responseWrapper);
			} catch (ServletException e) {
				// A ServletException from the include is passed on as an IOException, like an
				// IOException from the include.
				throw new IOException("Included servlet failed", e);
			}
			contentLength = responseWrapper.getContentLength();
			// Unknown length is reported as 0, so callers cannot tell an empty body from one of
			// unknown size.
			if (contentLength == -1) {
				log("Length of streamed content is not known");
				contentLength = 0;
			}
		}
		else {
    		log("Unable to create request dispatcher");			
		}

		return contentLength;
	}
	
	/**
	 * Include the request to the servlet so that it can read it, and copy its reply
	 * to the output stream.
	 * 
	 * Can be used to build GET requests
	 * 
	 * @param out
	 * @return the content length
	 */
	public long streamContent(OutputStream out) throws IOException{
		long contentLength = 0;
		if (dispatcher != null) {
			try {
				// The request body stream is not replaced here. The included servlet reads the
				// original request's input stream unless a redirected one was set by an earlier
				// call.
				responseWrapper.setRedirectedOutputStream(out);
				dispatcher.include(requestWrapper, responseWrapper);
			} catch (ServletException e) {
				throw new IOException("Included servlet failed", e);
			}
			contentLength = responseWrapper.getContentLength();
			if (contentLength == -1) {
				log("Length of streamed content is not known");
				contentLength = 0;
			}
		}
		else {
    		log("Unable to create request dispatcher");			
		}

		return contentLength;
	}
    
    /**
     * Logging messages
     *
     * @param message
     */
    public void log(String message){
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) && logger!=null) {
            logger.log(message);
        }
    }
    
    /**
     * Log this message (i.e. message & stack trace)
     *
     * @param message
     */
    public void log(String message, Throwable z){
        if (logger!=null) { logger.log(message, z); }
    }

    private class jiRedirectedHttpServletRequest extends HttpServletRequestWrapper {

    	// backs-in to the client connection, which is invoked by the servlet making this request
    	private jiHttpServletContextConnection conn; 
    	private String streamerPath, forwardedPath;

		// need to keep our own list, because we include a request that has not been
		// fully initialized
    	private HashMap attributes = new HashMap();

		private ServletBinaryInputStream redirectedInputStream = null;

    	public jiRedirectedHttpServletRequest(HttpServletRequest request, 
    			jiHttpServletContextConnection conn, String streamerPath, String forwardedPath) {
    		super(request);
			this.conn = conn;
    		// Headers are copied into the connection's requestProperties first, and getHeader
    		// reads them back from there. A later setRequestProperty on the connection changes
    		// what the included servlet sees. The method is copied only when the header
    		// enumeration is non-null.
    		initHeaders(request, conn);
    		initAttributes(request, conn);
    		this.streamerPath = streamerPath;
    		this.forwardedPath = forwardedPath;
    	}

    	public void releaseResources() {
    		if (redirectedInputStream != null) {
            	try {
					redirectedInputStream.close();
				} catch (IOException e) { }
    			redirectedInputStream = null;
    		}
    		conn = null;
    		if (attributes != null) {
    			attributes.clear();
    		}
    	}
    	
    	public void setRedirectedInputStream(InputStream input) {
			redirectedInputStream = new ServletBinaryInputStream(input);
    	}
    	
    	/**
    	 * Initialize the list of headers for the HTTPURLConnection to use
    	 *
    	 * @param request
    	 * @param conn
    	 */
    	private void initHeaders(HttpServletRequest request, jiHttpServletContextConnection conn){ 
    		String name;
    		Enumeration e;
    		
    		if(request!=null){
    			e = request.getHeaderNames();
    			if (e!=null){
    				while(e.hasMoreElements()){
    					name = (String)e.nextElement();
    					conn.setRequestProperty(name, request.getHeader(name));
    				}
    				try {
						conn.setRequestMethod(request.getMethod());
					} catch (ProtocolException e1) {
						log("Couldn't set request method", e1);
					}
    			}
    		}
    	}

    	/**
    	 * Initialize the list of request attributes from the original request.
    	 *
    	 * @param original
    	 * @param conn
    	 */
    	private void initAttributes(HttpServletRequest original, jiHttpServletContextConnection conn){
    		String name;
    		Enumeration e;
    		
    		if(original != null){
    			e = original.getAttributeNames();
    			if (e!=null){
    				while(e.hasMoreElements()){
    					name = (String)e.nextElement();
    					this.setAttribute(name, original.getAttribute(name));
    				}
    			}
    		}
    	}

    	public Object getAttribute(String name) {
    		return attributes.get(name);
    	}

    	public Enumeration getAttributeNames() {
    		return Collections.enumeration(attributes.keySet());
    	}

    	public void removeAttribute(String name) {
    		attributes.remove(name);
    	}

    	public void setAttribute(String name, Object obj) {
    		attributes.put(name, obj);
    	}

    	public ServletRequest getRequest() {
    		return super.getRequest();
    	}

    	public String getAuthType() {
    		return super.getAuthType();
    	}

    	public String getContextPath() {
    		return super.getContextPath();
    	}

    	public Cookie[] getCookies() {
    		return super.getCookies();
    	}
    	
    	public long getDateHeader(String name) {
    		long time = -1;
    		String header = conn.getHeaderField(name);
    		if (!jiStringUtil.isEmpty(header)) {
    			try {
					// The header is read from the response headerFields of the connection, not
					// from the request properties used by getHeader. The shared SimpleDateFormat
					// is not thread-safe. Input that cannot be parsed is turned into
					// IllegalArgumentException, as the servlet API asks for.
					time = format.parse(header).getTime();
				} catch (ParseException e) {
					throw new IllegalArgumentException("Unable to convert date header " 
							+ name +  " with value " + header + " to a date.");
				}
    		}
    		return time;
    	}
    	
    	public String getHeader(String name) { return conn.getRequestProperty(name); }
    	
    	public Enumeration getHeaderNames() { return Collections.enumeration(conn.getRequestProperties().keySet()); }
    	
    	/**
    	 * This returns at most one value, and it holds null when the header is absent instead of
    	 * being empty.
    	 */
    	public Enumeration getHeaders(String name) {
    		LinkedHashMap map = new LinkedHashMap();
    		map.put(name, getHeader(name));
    		return Collections.enumeration(map.values());
    	}
    	
    	public int getIntHeader(String name) { return super.getIntHeader(name); }
    	
    	public String getMethod() { return conn.getRequestMethod(); }
    	
    	public String getPathInfo() { return super.getPathInfo(); }
    	
    	public String getQueryString() { return conn.getURL().getQuery(); }
    	
    	public String getRemoteUser() { return super.getRemoteUser(); }
    	
    	public String getRequestURI() {
    		String uriString = null;
    		URI uri;
			try {
				// On a path that is not a valid URI this returns null, because the exception is
				// swallowed.
				uri = new URI(conn.getURL().getPath());
				uriString = uri.toString();
			} catch (URISyntaxException e) {}
			return uriString;
		}

    	public StringBuffer getRequestURL() { return new StringBuffer(conn.getURL().toString()); }
    	
    	public String getRequestedSessionId() { return super.getRequestedSessionId(); }
    	
    	public String getServletPath() { 
    		String path = super.getServletPath();
    		// A null streamerPath cannot come from the constructor, which checks for it, so in
    		// practice only the replacement branch runs.
    		if (streamerPath != null) {
    			path = jiStringReplacer.replace(path, streamerPath, forwardedPath);
    		} else {
    			path = forwardedPath;
    		}
    		return path;
    	}
    	
    	public String getRealPath(String path) { 
    		String pathRet = super.getRealPath(path);
    		if (streamerPath != null) {
    			pathRet = jiStringReplacer.replace(pathRet, streamerPath, forwardedPath);
    		} else {
    			pathRet = forwardedPath;
    		}
    		return pathRet;
    	}
    	
    	public String getPathTranslated() { 
    		String pathRet = super.getPathTranslated();
    		if (streamerPath != null) {
    			pathRet = jiStringReplacer.replace(pathRet, streamerPath, forwardedPath);
    		} else {
    			pathRet = forwardedPath;
    		}
    		return pathRet;
    	}

    	public int getContentLength() { return super.getContentLength(); }
    	
    	public String getContentType() { return super.getContentType(); }
    	
    	public ServletInputStream getInputStream() throws IOException {
    		ServletInputStream sis;
    		if (redirectedInputStream != null) {
    			sis = redirectedInputStream;
    		} else {
    			sis = super.getInputStream();
    		}
    		return sis;
    	}
    	
    	public String getLocalAddr() { return super.getLocalAddr(); }
    	
    	public String getLocalName() { return super.getLocalName(); }
    	
    	public int getLocalPort() { return super.getLocalPort(); }
    	
    	public Locale getLocale() { return super.getLocale(); }
    	
    	public Enumeration getLocales() { return super.getLocales(); }

    	public String getProtocol() { return super.getProtocol(); }

    	public BufferedReader getReader() throws IOException { return super.getReader(); }

    	public String getRemoteAddr() { return super.getRemoteAddr(); }

    	public String getRemoteHost() { return super.getRemoteHost(); }
    	
    	public int getRemotePort() { return super.getRemotePort(); }
    	
    	public RequestDispatcher getRequestDispatcher(String path) { return super.getRequestDispatcher(path); }
    	
    	public String getScheme() { return super.getScheme(); }
     	
        public String getServerName() { return super.getServerName(); }

    	public int getServerPort() { return super.getServerPort(); }
    	
    	public boolean isSecure() { return super.isSecure(); }
    	
    	public void setRequest(ServletRequest request) { super.setRequest(request); }
    	
    	
		/**
		 * Used to build a servlet input stream from an input stream.
		 *
		 */
		public class ServletBinaryInputStream extends ServletInputStream {
			
	    	private InputStream is;		

			public ServletBinaryInputStream(InputStream input) { is = input; }

			/**
			 * Read a byte from the underlying stream.
			 * @return the byte that was read, or -1 at the end of the stream
			 */
   			public int read() throws IOException { return is.read(); }
			
			public int read(byte[] b) throws IOException { return is.read(b); }
			
			public int read(byte[]b, int off, int len) throws IOException { return is.read(b, off, len); }
			
			public long skip(long n) throws IOException { return is.skip(n); }
			
			public int available() throws IOException { return is.available(); }
			
			public void close() throws IOException { is.close(); }
			
			synchronized public void mark(int readlimit) { is.mark(readlimit); }
			
			synchronized public void reset() throws IOException { is.reset(); }

			public boolean markSupported() { return is.markSupported(); }

			/** Without buffered bytes the stream counts as read to the end. */
			public boolean isFinished()
			{
				try
				{
					return is.available() <= 0;
				}
				catch (IOException e)
				{
					return true;
				}
			}

			/** Reads block, so the stream is always ready. */
			public boolean isReady()
			{
				return true;
			}

			/** Only blocking reads are supported. */
			public void setReadListener(javax.servlet.ReadListener readListener)
			{
				throw new IllegalStateException("Non-blocking reads are not supported");
			}
		}

    }

    private class jiRedirectedHttpServletResponse extends HttpServletResponseWrapper {
        
    	private ServletBinaryOutputStream fos;
    	private PrintWriter writer;
        /**
         * This records which of getWriter or getOutputStream was requested last. The value is 0
         * when neither has been called.
         */
        private int mode;	// 1 = PrintWriter, 2 = OutputStream
    	jiHttpServletContextConnection conn;

    	public jiRedirectedHttpServletResponse(HttpServletResponse orig, 
    			jiHttpServletContextConnection conn) {
    		super(orig);
    		this.conn = conn;
    	}

    	public void releaseResources() {
    		if (fos != null) {
            	try {
					fos.close();
				} catch (IOException e) { }
    			fos = null;
    		}
    		conn = null;
    	}
    	
    	public void setRedirectedOutputStream(OutputStream os) {
    		fos = new ServletBinaryOutputStream(os);
    		writer = null;
    	}

    	private void setMode(int mode) {this.mode = mode;}
    	
    	public PrintWriter getWriter() throws IOException {
    		setMode(1);
    		// Writer output is encoded in UTF-8 into the redirected stream, so it is counted like
    		// binary output; getContentLength flushes it after the include.
    		if (writer == null) writer = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
    		return writer;
    	}
          	
    	public ServletOutputStream getOutputStream() throws IOException {
    		setMode(2);
    		// This is null until setRedirectedOutputStream has been called, which streamContent
    		// does before every include.
    		return fos;
    	}

    	public void setContentType(String asset) {conn.setHeader("content-type", asset);}

    	public String getContentType() {return conn.getContentType();}

    	// the HTTPURLConnection's content length will not have been set
    	public long getContentLength(){
    		if (writer != null) writer.flush();
    		// The content-length header set by the included servlet wins over the bytes actually
    		// written. Only when it is absent (-1) is the count of written bytes used.
    		long length = conn.getContentLength();
    		if (length == -1) {
    			log("Unknown content length from connection, using result from written");
    			if (fos != null) {
    				length = fos.getBytesWrittenCount();
    			}
    		}
    		return length;
    	}
    	
    	public void setContentLength(int length){
    		conn.setHeader("content-length", Integer.toString(length));
    	}
    	
    	public int getMode(){return mode;}
    	
    	public void addCookie(Cookie cookie){
    		conn.addHeader("Set-Cookie", cookie.getName() + "=" + cookie.getValue()
    				+ (cookie.getPath() != null ? "; Path=" + cookie.getPath() : "")
    				+ (cookie.getDomain() != null ? "; Domain=" + cookie.getDomain() : "")
    				+ (cookie.getMaxAge() >= 0 ? "; Max-Age=" + cookie.getMaxAge() : "")
    				+ (cookie.getSecure() ? "; Secure" : "") + (cookie.isHttpOnly() ? "; HttpOnly" : ""));
    	}

    	public void addDateHeader(String name, long date){
    		conn.addHeader(name, format.format(new Date(date)));
    	}
    	
    	public void addHeader(String name, String value){conn.addHeader(name, value);}
    	
    	public void addIntHeader(String name, int value){conn.addHeader(name, Integer.toString(value));}
    	
    	public boolean containsHeader(String name){ 
    		boolean has = false;
			has = conn.containsHeader(name);
    		return has;
    	}
    	
    	public void sendError(int sc, String msg) throws IOException{
    		// Whatever status is passed, it is recorded as 500.
    		conn.setResponseCodeAndMessage(500, msg);
    	}
    	
    	public void sendError(int sc) throws IOException{
    		conn.setResponseCode(500);
    	}
    	
    	public void sendRedirect(String location) throws IOException{
    		conn.setResponseCode(302);
    		conn.setHeader("location", location);
    	}
    	
    	public void setDateHeader(String name, long date){
    		conn.setHeader(name, format.format(new Date(date)));
    	}

    	public void setHeader(String name, String value){conn.setHeader(name, value);}
    	
    	public void setIntHeader(String name, int value){conn.setHeader(name, Integer.toString(value));}
    	
    	public void setStatus(int sc, String sm){conn.setResponseCodeAndMessage(sc, sm);}

    	public void setStatus(int sc){conn.setResponseCode(sc);}
    	
    	public ServletResponse getResponse(){return super.getResponse();}
    	
    	
    	/**
    	 * Used to build a servlet output stream from an output stream.
    	 */
    	public class ServletBinaryOutputStream extends ServletOutputStream {
    		
        	private OutputStream os;

        	/**
        	 * The counter is an int and would overflow beyond about 2 GB written. It is reset only
        	 * when a new stream is created per include.
        	 */
        	private int byteCounter = 0;	

    		/**
    		 * Creates a ServletOutputStream from an OutputStream
    		 * 
    		 * @param os
    		 */
    		public ServletBinaryOutputStream(OutputStream os) {
    			this.os = os;
    			byteCounter = 0;
    		}    		

			/** Writes block, so the stream is always ready. */
			public boolean isReady()
			{
				return true;
			}

			/** Only blocking writes are supported. */
			public void setWriteListener(javax.servlet.WriteListener writeListener)
			{
				throw new IllegalStateException("Non-blocking writes are not supported");
			}

			public void write(int b) throws IOException {
				os.write(b);
				byteCounter++;
			}

			public void write(byte[] b) throws IOException {
				os.write(b);
				byteCounter+=b.length;
			}

			public void write(byte[] b, int off, int len) throws IOException {
				os.write(b, off, len);
				byteCounter+=len;
			}
			
			/**
			 * Strings passed to print are written and counted like any other output.
			 */
			public void print(String s) throws IOException {
				super.print(s);
			}

			/**
			 * Get a counter on the number of bytes written to the stream.
			 * @return the number of bytes written
			 */
			public int getBytesWrittenCount() {
				return byteCounter;
			}
		}

	}

    //---------------------------------------------------------------------------------------------
    // Header fields, streams and request properties
    //---------------------------------------------------------------------------------------------

    public String getHeaderFieldKey(int n){
    	int count = 0;
    	Iterator i = headerFields.keySet().iterator();
    	String value = null;
    	// The post-increment makes the loop take n + 1 keys, so index n yields the (n+1)th
    	// inserted key, in LinkedHashMap insertion order. When n is past the end, null is
    	// returned, and for n = 0 the first key is returned. Headers are stored under lowercase
    	// names by addHeader and setHeader.
    	while(i.hasNext() && (count++)<=n){
    		value = (String)i.next();
    	}
    	return count > n ? value : null;
    }

    public String getHeaderField(int n){
    	int count = 0;
    	Iterator i = headerFields.keySet().iterator();
    	String value = null;
    	// This walks the keys the same way getHeaderFieldKey does, so the value at index n matches
    	// the key at index n. Like getHeaderFieldKey, it returns null when n is past the end.
    	while(i.hasNext() && (count++)<=n){
    		value = (String)headerFields.get(i.next());
    	}
    	return count > n ? value : null;
    }
    
    public void setInstanceFollowRedirects(boolean followRedirects){super.setInstanceFollowRedirects(followRedirects);}
    
    public boolean getInstanceFollowRedirects(){return super.getInstanceFollowRedirects();}
    
    public InputStream getErrorStream(){return super.getErrorStream();}
     
    
	/**
	 * Keys are stored in lowercase, so lookup is case-insensitive. A null key throws
	 * NullPointerException here.
	 */
	public String getHeaderField(String key) {return (String)headerFields.get(key.toLowerCase());}

	/**
	 * Each value is given as a one-element list, as URLConnection's contract asks.
	 */
	public Map getHeaderFields() {
		Map fields = new LinkedHashMap();
		for (Object e : headerFields.entrySet()) {
			fields.put(((Map.Entry)e).getKey(), Collections.singletonList(((Map.Entry)e).getValue()));
		}
		return Collections.unmodifiableMap(fields);
	}

	/**
	 * Streams the data written to the output stream through the servlet and
	 * returns its reply.
	 */
	public InputStream getInputStream() throws IOException {
		if(dataToSend!=null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        streamContent(new ByteArrayInputStream(dataToSend), bos);
	        return new ByteArrayInputStream(bos.toByteArray());
		} else {
		    throw new IOException("Can't call getInputStream()");						
		}
	}

	public OutputStream getOutputStream() throws IOException { 
	    // A fresh buffer is returned on every call. Only the last one closed decides the body,
	    // since each close overwrites dataToSend.
	    return new ByteArrayOutputStream(){
	        @Override
	        public void close() throws IOException {
	            super.close();
	            // The captured bytes become visible only on close. A caller that writes and never
	            // closes the stream will find getInputStream throwing, because dataToSend is still
	            // null.
	            dataToSend = toByteArray();
	        }
	    };
	}

	public String toString(){return super.toString();}

	public void setDoInput(boolean doInput){super.setDoInput(doInput);}

	public boolean getDoInput(){return super.getDoInput();}
	
	public void setIfModifiedSince(long ifModifiedSince){super.setIfModifiedSince(ifModifiedSince);}

	public long getIfModifiedSince(){return super.getIfModifiedSince();}

	/**
	 * Set a request property
	 */
	public void setRequestProperty(String key, String data){requestProperties.put(key.toLowerCase(), data);}
	
	public void addRequestProperty(String key, String data){
		// Any repeat of a name, whatever its case, is rejected with IllegalStateException instead
		// of being appended. This is unlike setRequestProperty, which overwrites.
		if (requestProperties.containsKey(key.toLowerCase())) {
			throw new IllegalStateException();
		}
		else {
			requestProperties.put(key.toLowerCase(), data);
		}
	}

	public String getRequestProperty(String key){return (String)requestProperties.get(key.toLowerCase());}
        
	/**
	 * @return an unmodifiable view of the request properties
	 */
	public Map getRequestProperties(){return Collections.unmodifiableMap(requestProperties);}

    //---------------------------------------------------------------------------------------------
    // Internal fields used for convenience.
    //---------------------------------------------------------------------------------------------

    LinkedHashMap headerFields = new LinkedHashMap(), 
    	requestProperties = new LinkedHashMap();

    /**
     * The English locale keeps day and month names parseable, for example "Tue, 15 Nov 1994
     * 08:12:31 GMT", whatever the default locale. The one instance is shared by both wrappers and
     * is not synchronized.
     */
    private final SimpleDateFormat format = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH );

    //---------------------------------------------------------------------------------------------
    // Add header methods and delegating methods to modify outgoing headers        
    //---------------------------------------------------------------------------------------------

    private void addHeader(String key, String value){
    	// This behaves the same as setHeader. A repeated name replaces the earlier value instead
    	// of adding a second one, so of several Set-Cookie headers only the last one survives.
    	headerFields.put(key.toLowerCase(), value);
    }

    public boolean containsHeader(String name){
    	return headerFields.containsKey(name.toLowerCase());
    }

    public void setHeader(String name, String value){
    	headerFields.put(name.toLowerCase(), value);
    }

    public void setResponseCodeAndMessage(int sc, String sm) {
        setResponseCode(sc);
        responseMessage = sm;
    }

    public void setResponseCode(int rc) {
        responseCode = rc;
    }

    /**
     * This is null until a stream from getOutputStream is closed. While it is null, getInputStream
     * throws.
     */
    public byte[] dataToSend;
}
