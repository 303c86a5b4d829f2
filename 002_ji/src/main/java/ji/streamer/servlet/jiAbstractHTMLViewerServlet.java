/*
 * Serves HTML viewer requests. Each incoming request is wrapped as an annotation-resource or
 * streamer request, checked for a license, checked for its headers, given server headers, and
 * passed to the base streamer handling. processClientConfig runs a sync exchange in which a client
 * registers, uploads configuration XML and data-source XML, and has both stored in the shared
 * ajaxClientStore under its ids and hashes. Once both hashes are known, the request is filled from
 * the store; otherwise an XML <sync> reply or an error image tells the client what is still
 * required. connectToURL opens outgoing connections with remapping, forwarded cookies and headers,
 * and a bounded number of followed 302 redirects.
 */
package ji.streamer.servlet;

import com.ibm.dv.server.LicenseProvider;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiDocumentConfig;
import ji.io.Entitlement;
import ji.logging.jiLogger;
import ji.net.jiInvalidClientRequestException;
import ji.parser.xml.jiParser;
import ji.server.request.PayLoadSizeException;
import ji.server.util.InvalidPrototypeConfigurationException;
import ji.server.util.jiHttpRequestUtil;
import ji.server.util.jiPropertyUtil;
import ji.server.util.jiServerModuleException;
import ji.server.util.jiURLRemapper;
import ji.server.util.jiURLRequestUtil;
import ji.streamer.client.jiViewONERequest;
import ji.streamer.client.jiViewONEStreamerRequest;
import ji.streamer.splitter.HTMLViewerToolkitDefaults;
import ji.streamer.splitter.jiSplitPageGenerationException;
import ji.util.ErrorImageCodes;
import ji.util.ServiceException;
import ji.util.jiCaseInsensitivePropertyMap;
import ji.util.jiConnectionUtil;
import ji.util.jiURLUtils;

import valritor.logging.jiLogManager;
import valritor.logging.jiLogManager.TraceParameter;
import valritor.net.jiRemoteConnectionUtil;

public abstract class jiAbstractHTMLViewerServlet extends jiInternalDefaultStreamerServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Static, so the counter is shared by every servlet instance; it only advances while net or
     * performance tracing is on, so numbers are sequential among traced requests only.
     */
    private static final AtomicLong requestId = new AtomicLong();
    
	/**
	 * Stays true unless init finds "nosession" in clientConfigMgt; registerClientInfo reads it to
	 * decide whether new client ids are recorded in a session-bound monitor.
	 */
	private boolean sessionMonitorForClientConfig = true;
		
	/**
	 * Only jiViewONEStreamerRequest instances reach super.handleRequest; any other request type
	 * returns here without anything being written.
	 */
	protected void handleRequestInternal(
			HttpServletRequest httpRequest,
			HttpServletResponse httpResponse, jiViewONERequest request)
			throws jiInvalidClientRequestException, ServletException,
			ServiceException, IOException,
			InvalidPrototypeConfigurationException {
		if (request instanceof jiViewONEStreamerRequest) {
			if (jiLogManager.isTrace(TraceParameter.TRACE_NET)){
				log("Request is a normal Streamer request");
			}
			super.handleRequest(httpRequest, httpResponse, request);
		} 
	}
	

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Lower-casing with Locale.ENGLISH keeps locale case rules out of the match, and the
		// substring test means "NoSession" or "keep,nosession" both disable monitoring, while the
		// "notSet" default leaves it on.
		String clientConfMgt = getConfigurationProperties().getProperty("clientConfigMgt", "notSet").toLowerCase(Locale.ENGLISH);
		if (clientConfMgt.indexOf("nosession") == -1){
			sessionMonitorForClientConfig = true;
		} else {
			sessionMonitorForClientConfig = false;
			jiLogManager.logText(parentId, "Client configuration cleanup on session timeout has been DISABLED by parameter 'clientConfigMgt'.");
		}
	}

	@Override
	protected void handleRequest(HttpServletRequest httpRequest,
			HttpServletResponse httpResponse, jiViewONERequest request)
    throws jiInvalidClientRequestException, ServletException, jiSplitPageGenerationException, IOException,
			InvalidPrototypeConfigurationException, jiServerModuleException {

		// Both stay 0 unless tracing is on, in which case the finally block reuses them for the
		// duration log.
		long requestNum = 0;
		long startTime = 0;
        
		if (jiLogManager.isTrace(TraceParameter.TRACE_NET) || jiLogManager.isTrace(TraceParameter.TRACE_PERFORMANCE)) {
			requestNum = requestId.incrementAndGet();
	        startTime = System.currentTimeMillis();
			log("Start handling request " + requestNum + " in " + getClass().getName() + "...");
			log("Request is: " + jiURLUtils.truncate(httpRequest.getRequestURI() + "?" + httpRequest.getQueryString()));
		}
		
		try {
			try {
				// A server license failure is only logged and the request is still served; a
				// client request failure ends it, either through this class's handleException,
				// which returns true when it has written the response itself, or through the base
				// handler.
				validateLicenseForRequest(getLicense(request), getLicenseType(request), request);
			} catch (jiInvalidServerLicenseException ile){
				log(ile.getMessage());  // just log a reminder that we are not licensed, but keep going
			} catch (jiInvalidClientRequestException ile){
				log(ile.getMessage());
				if (handleException(httpResponse, request, ile))
					return;  // AJAX - Response processing done, finish
				else
					super.handleException(httpResponse, request, ile);
				return;
			}
		    
		    // Runs before any server header is added; a rejected Accept header surfaces as
		    // jiInvalidClientRequestException, which the catch below logs and rethrows.
		    checkRequestHeaders(httpRequest);
		    
		    addServerHeaders(httpRequest, httpResponse);

			handleRequestInternal(httpRequest, httpResponse, request);
			
		} catch (ServiceException e) {
			// A ServiceException becomes an error response instead of propagating to the
			// container.
			sendError(httpRequest, httpResponse, e);
		} catch (jiInvalidClientRequestException e) {
			log("Invalid client request: " + e.getMessage());
			log("Request URI: " + httpRequest.getRequestURI() + "?" + httpRequest.getQueryString());
			throw e;
		} finally {
            
            // Runs on every exit path, including the early returns in the license branch and
            // rethrown exceptions, so each traced request gets its "Finished" line.
            if (jiLogManager.isTrace(TraceParameter.TRACE_NET) || jiLogManager.isTrace(TraceParameter.TRACE_PERFORMANCE)){
		        long endTime = System.currentTimeMillis();
		        long duration = endTime - startTime;
		        log("Finished - Handling request " + requestNum + " took " + duration + "ms");
            }
        }
		
	}
    
    @Override
    protected void addServerHeaders(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
    {
    	super.addServerHeaders(httpRequest, httpResponse, true);
    }
	
	@Override
	protected jiViewONERequest getViewONERequest(
			HttpServletRequest httpRequest, HttpServletResponse httpResponse)
			throws jiInvalidClientRequestException, PayLoadSizeException {

		jiViewONERequest request = null;
		try {
			 
            AbstractHTMLViewerStreamerRequest htmlRequest = null;
			
			// Only the exact, case-sensitive value "true" selects the annotation resource request;
			// any other value, or no parameter, gives an ordinary streamer request.
			if ("true".equals(httpRequest.getParameter("annotres"))){
				htmlRequest = new HTMLViewerAnnotationResourceRequest(
						httpRequest, httpResponse,
						this, this);
			}
			else {
				htmlRequest = new HTMLViewerStreamerRequest(
						httpRequest, httpResponse,
						this, this);
			}

            htmlRequest.setTraceModule(isTraceModule());
            
			request = htmlRequest; 
		} catch (jiInvalidClientRequestException e) {
			log("Invalid client request: " + e.getMessage());
			log("Request URI: " + httpRequest.getRequestURI() + "?" + httpRequest.getQueryString());
			throw e;
		} catch (ParseException e){
			log("Invalid client request: " + e.getMessage());
			log("Request URI: " + httpRequest.getRequestURI() + "?" + httpRequest.getQueryString());
			throw new jiInvalidClientRequestException("Invalid client request");
		} catch (InvalidPrototypeConfigurationException e){
			log("Invalid client request: " + e.getMessage());
			log("Request URI: " + httpRequest.getRequestURI() + "?" + httpRequest.getQueryString());
			throw new jiInvalidClientRequestException("Invalid client request");
		}
		return request;
	}

	@Override
	protected void initPoolItemDefaults(
			String instanceName, String installDir, Map<String, String> configurationProperties) {
		
		// Defaults are built once; later calls neither rebuild them nor touch
		// configurationProperties, while the first call writes LOW_MEM_SUPPORT=true into the
		// caller's map before passing it on.
		if (defaults == null) {
			
			configurationProperties.put(jiDocumentConfig.LOW_MEM_SUPPORT.getName(), "true");
											
			defaults = new HTMLViewerToolkitDefaults(installDir,
					configurationProperties, instanceName, tokenParsingTimeout, thumbSize, true, getTempFileCreator(configurationProperties));
									
		}
	}

	/**
	 * Returns true when it has already written the whole response (an XML sync reply or an error
	 * image) and false when everything was known and the request now carries its data source,
	 * document id, config and codebase for normal handling.
	 */
	protected boolean processClientConfig(HttpServletRequest httpRequest,
			HttpServletResponse httpResponse,
			AbstractHTMLViewerStreamerRequest request)
					throws ServletException, IOException {
		
		boolean imgRequest = request.isImgRequest();
		
		// getSession(true) creates a session when none exists, so this only throws if the
		// container returns no session at all.
		if (httpRequest.getSession(true) == null){
			throw new NullPointerException("Sessions are required for ViewONE Virtual to function.");
		}
			
		String clientId = request.getLocalClientId();
		// Without a local client id nothing can be looked up, so the request is answered with an
		// error or an error image and ends here.
		if (clientId == null) {
			if (!imgRequest)
				sendError(ErrorImageCodes.ERROR_UNRECOGNISED_CLIENT, httpRequest, httpResponse, new ServiceException("Unrecognised client"));
			else
				sendErrorImage(ErrorImageCodes.ERROR_UNRECOGNISED_CLIENT, httpResponse);
			return true;
		}
		
		boolean writeReponse = false;
		ErrorImageCodes errImg = ErrorImageCodes.NOT_AN_ERROR;
		StringBuffer content = new StringBuffer();
		
		// Prefixing the session id keeps equal local ids in different sessions apart, for example
		// session "A1B2" and local id "7" give "A1B2:7".
		clientId = httpRequest.getSession(true).getId() + ":" + clientId;
		String clientLocalId = clientId;
		
		// On registration the id generated by the store replaces the composite id, is set as the
		// thread's client id, and is sent back in the <reg> element; otherwise the registered id
		// the client sends is used.
		if (request.isRequestingRegistration()) {
			// register client and use registered client id from here on
			clientId = registerClientInfo(request.getHttpRequest().getSession(true), clientId);
			jiLogManager.setClientIdForThread(clientId);
			content.append("<reg status=\"success\" id=\"" + escapeXmlAttribute(clientId) + "\"/>");
		}
		else {
			clientId = request.getClientId();
		}
																								
		// Looked up by registered id and composite id; a null result means the client is unknown,
		// so registration, configuration and data source are all reported as required.
		AjaxClientInfo clientInfo = ajaxClientStore.getAjaxClientInfo(clientId, clientLocalId);
		if (clientInfo == null) {
			if (!imgRequest){
				content.append("<reg status=\"required\"/>");
				content.append("<cfg status=\"required\"/>");
				content.append("<ds status=\"required\"/>");
			}
			else {
				errImg = ErrorImageCodes.ERROR_REGISTRATION_REQUIRED;
			}

			writeReponse = true;
		} else {
			
			// Records that a <cfg> element was already emitted, so the later "required" check does
			// not add a second one.
			boolean writtenConf = false;
			
			// client exists
			// check for and process new config
			if (request.isRequestingConfig()) {
				
				
				ConfigHandler handler  = new ConfigHandler();
			
				if (!parseConfig(httpRequest, request, handler)) {
					content.append("<cfg status=\"fail\"/>");
					if (jiLogManager.isTrace(TraceParameter.TRACE_NET))
						jiLogManager.logText(parentId, "Unable to parse client config request");
					writtenConf = true;
					writeReponse = true;					
				} else {
					Map<String,String> config = handler.getDocumentConfig();					
					// A fresh config is built from the parsed parameters and codebase, with
					// low-memory support forced on as in initPoolItemDefaults, and is stored both
					// parsed and raw under the request's config hash so later requests with that
					// hash reuse it.
					jiDocumentConfig latestConfig = jiDocumentConfig.createNew(null, false);
 					URL codebase = handler.getCodebase();
					latestConfig.setCodebase(codebase);
					
					latestConfig.setProperties(config);
					boolean redoLM = true;
					latestConfig.setBoolean(jiDocumentConfig.LOW_MEM_SUPPORT, redoLM);
					
					clientInfo.setConfig(request.getClientConfigHash(), latestConfig);
					clientInfo.setRawConfig(request.getClientConfigHash(), config);
					clientInfo.setCodebase(codebase);
					
					// We take our config from the client parameters
					writtenConf = true;
					content.append("<cfg status=\"success\"/>");
					writeReponse = true;
				}
				
			} 
			
			
			
			boolean writtenDataSource = false;
			if (request.isRequestingDataSource()) {
				DataSourceHandlerDataURI handler = new DataSourceHandlerDataURI();
				boolean ok = parseConfig(httpRequest, request, handler);

				
				// A missing document hash adds an X-Error header and fails the data source even
				// when the XML parsed.
				String clientDocumentHash = request.getClientDocumentHash();
				if (clientDocumentHash == null){
					if (jiLogManager.isTrace(TraceParameter.TRACE_NET))
						jiLogManager.logText(parentId, "Unable to parse client data source request: missing document hash");
					
					httpResponse.addHeader("X-Error", "Missing document hash.");
				}
				
				if (!ok || clientDocumentHash == null) {
					if (jiLogManager.isTrace(TraceParameter.TRACE_NET))
						jiLogManager.logText(parentId, "Unable to parse client data source request");					
					content.append("<ds status=\"fail\"/>");
					writeReponse = true;					
					writtenDataSource = true;
				} else {
					
					try {
						// The config is processed earlier in this method, so a config sent in the
						// same request is already stored under its hash when this lookup runs; the
						// logger argument is only passed under net tracing.
						jiDocumentDataSource ds = handler.getDocumentDataSource(
								jiLogManager.isTrace(TraceParameter.TRACE_NET)? this : null, 
								this, 
								
								clientInfo.getConfig(request.getClientConfigHash()), 
								clientInfo.getRawConfig(request.getClientConfigHash()), 
								
								request, 
								
								httpRequest, 
								getDocInfos(),
								createDocRetrievalFilter(request.getDocumentDataSource()));
						
						if (ds == null)
							throw new NullPointerException("Unable to retrieve data source information");
						
						
						
						// These ServletExceptions, like the NullPointerException above, are caught
						// by the catch(Exception) below and reported as a failed <ds> element.
						try	{
							clientInfo.setDataSource(clientDocumentHash, ds, this);
						} catch (ParseException e){
							throw new ServletException("Incorrect docIdPrototype setting for current URL " + ds.toString());
						} catch (InvalidPrototypeConfigurationException e){
							throw new ServletException("Incorrect docIdPrototype setting for current URL " + ds.toString());
						}
						
						boolean noImages = false;
						// only "uuid" sources get the filename update element
						URI fileURI = ds.getDocumentSource().get(0);
						if (!(fileURI.getScheme().equals("uuid"))) {
							noImages = true;
						}
						
						
						content.append("<ds status=\"success\" hash=\""+escapeXmlAttribute(clientDocumentHash)+"\" ");
						if (noImages){
							content.append("/>");																

						}else {
							content.append(">");			
							content.append("<update>");
							content.append("<param name=\"filename\" value=\""+escapeXmlAttribute(String.valueOf(fileURI))+"\" />");
							content.append("</update>");
							content.append("</ds>");
						}
						
						writeReponse = true;					
						writtenDataSource = true;
					} catch (Exception e) {
						jiLogManager.handleException(parentId, e);
						content.append("<ds status=\"fail\" info=\""+escapeXmlAttribute(e.getMessage())+"\"/>");
						writeReponse = true;					
						writtenDataSource = true;
						
					}
				}
			}
			
			// Hashes are read again after processing, so a config or data source registered
			// earlier in this call is also found here.
			String configHash = request.getClientConfigHash();
			String dataSourceHash = request.getClientDocumentHash();
			
			// A config is required when no <cfg> element was written and the hash is absent, has
			// no stored config, or is not recorded for this client.
			if (!writtenConf && (configHash == null || clientInfo.getConfig(configHash) == null || !clientInfo.hasConfigHash(configHash))) {
				if (!imgRequest)
					content.append("<cfg status=\"required\"/>");
				else {
					// errImg only changes from NOT_AN_ERROR, so the first missing item decides the
					// image, with registration ahead of configuration and configuration ahead of
					// data source.
					if (errImg == ErrorImageCodes.NOT_AN_ERROR)
						errImg = ErrorImageCodes.ERROR_CONFIGURATION_REQUIRED;
				}
				writeReponse = true;
			}
			
			if (!writtenDataSource) {
				if (dataSourceHash == null || !clientInfo.hasDataSourceHash(dataSourceHash)) {
					if (!imgRequest)
						content.append("<ds status=\"required\"/>");
					else {
						if (errImg == ErrorImageCodes.NOT_AN_ERROR)
							errImg = ErrorImageCodes.ERROR_DATASOURCE_REQUIRED;
					}
					writeReponse = true;
				}
			}
			
		}
		
		// if all up to date, stash the config document and data source
		// in the request for resolution
		if (!writeReponse) {
			// clientInfo cannot be null here, because the unknown-client branch always sets
			// writeReponse.
			String dataSourceHash = request.getClientDocumentHash();

			jiDocumentDataSource ds = clientInfo.getDataSource(dataSourceHash);
			request.setDocumentId(clientInfo.getDocumentId(dataSourceHash));
			request.setDataSource(ds);
			request.setDocumentConfig(clientInfo.getConfig(request.getClientConfigHash()), clientInfo.getRawConfig(request.getClientConfigHash()));
			request.setCodebase(clientInfo.getCodebase());			
		} 
		
		if (writeReponse) {
			if (!imgRequest){
				httpResponse.addHeader("Cache-Control", "no-cache no-store");
				httpResponse.addHeader("Expires", "0");
				

				httpResponse.setContentType("text/xml; charset=UTF-8");
				
				// Example reply for a new config with an unknown data source: <?xml version="1.0"
				// encoding="utf-8"?><sync><cfg status="success"/><ds status="required"/></sync>.
				PrintWriter out =  new PrintWriter(new OutputStreamWriter(httpResponse.getOutputStream(), "UTF-8"),true);
				out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				out.print("<sync>");
				out.print(content);
				out.println("</sync>");				
			} else {
				sendErrorImage(errImg, httpResponse);
			}
		} 
				
		if( jiLogManager.isTrace(TraceParameter.TRACE_PERFORMANCE) )
			log( "Processed Client Config" ); 
		return writeReponse;
	}

	/**
	 * Replaces the five XML special characters so client-supplied text cannot break the attribute;
	 * for example a"b&c becomes a&quot;b&amp;c, and null becomes the text "null".
	 */
	private static String escapeXmlAttribute(String value) {
		if (value == null)
			return "null";
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Creates the store entry and returns its generated id; when monitoring is on, synchronizing
	 * on the session keeps concurrent requests of one session from binding two monitors, and an
	 * existing monitor is pointed at the current store before the id is added.
	 */
	private String registerClientInfo(HttpSession session, String clientId) {
		AjaxClientInfo info = ajaxClientStore.createNewClientInfo(clientId);
		String id = info.getId();
		
		if (sessionMonitorForClientConfig){
			synchronized (session)
			{
				AjaxClientInfoMonitor monitor = null;
				Object oBound = session.getAttribute(AjaxClientInfoMonitor.class.getName());
				if (oBound != null && (oBound instanceof AjaxClientInfoMonitor))
				{
					monitor = (AjaxClientInfoMonitor)oBound;
					monitor.updateClientInfoStore(ajaxClientStore);
				}
				else
				{
					monitor = new AjaxClientInfoMonitor(parentId, ajaxClientStore);
					session.setAttribute(AjaxClientInfoMonitor.class.getName(), monitor);
				}
				monitor.addId(id);
			}
		}
		return id;
	}
	
	/**
	 * Returns false for absent or empty XML and for any parser exception, which is logged;
	 * otherwise the handler's gotConfig flag decides.
	 */
	private boolean parseConfig( HttpServletRequest httpReq,
			AbstractHTMLViewerStreamerRequest request,  ParamHandler handler) {

		String xmlData = request.getXmlData();
		if (xmlData != null && xmlData.length() > 0) {
			try {
	                jiParser.parse(handler, new StringReader(xmlData));
					return handler.gotConfig;
			} catch (Exception e) {
				log(null, e);
			}
		}
		return false;
	}
	
	@Override
	protected String getServerLicenseName(){
		return "ViewONE Virtual Server";
	}
	
	@Override
	protected boolean isLicensed(Entitlement e) {
		return e.getLicensedModuleInfo(Entitlement.Module.HTMLVIEWER).isLicensed();
	}
	
	/**
	 * After the base checks, a VIRTUAL license needs the HTMLVIEWER module, a PRO_SERVER license
	 * needs the PRO module, and any other type is rejected; handleRequest only logs these
	 * failures.
	 */
	@Override
	protected void validateLicenseForRequest(Entitlement entitlement, LicenseProvider.LicenseType type,
			LicensedClientRequest requestCtx) throws jiInvalidServerLicenseException, jiInvalidClientRequestException{
		super.validateLicenseForRequest(entitlement, type, requestCtx);
		if (type ==  LicenseProvider.BuiltinLicenseType.VIRTUAL){
			if (!entitlement.getLicensedModuleInfo(Entitlement.Module.HTMLVIEWER).isLicensed())
				throw new jiInvalidServerLicenseException("HTML Viewer is not licensed");
		} else if (type == LicenseProvider.BuiltinLicenseType.PRO_SERVER){
			if (!entitlement.getLicensedModuleInfo(Entitlement.Module.PRO).isLicensed())
				throw new jiInvalidServerLicenseException("Pro Viewer is not licensed");
		} else {
			throw new jiInvalidServerLicenseException("Unrecognised Viewer is not licensed");
		}
	}
	
	protected void checkRequestHeaders( HttpServletRequest httpRequest ) throws jiInvalidClientRequestException
	{
		String acceptHeader = httpRequest.getHeader("Accept");
		if (acceptHeader != null){
			if (jiLogManager.isTrace(TraceParameter.TRACE_NET) && isTraceModule()){
				jiLogManager.logText(parentId, "Client Accept: " + acceptHeader);
			}
		}

		// Consulted even when the Accept header is null, so an override must handle a null
		// argument.
		if( invalidAcceptType( acceptHeader) ) {
			throw new jiInvalidClientRequestException( getServletName()
					+ " cannot provide requested content type:  " + acceptHeader );
		}
	}
	
	/**
	 * Returning false accepts every Accept header value, including none.
	 */
	protected boolean invalidAcceptType(String contentType)
	{
	    return false;
	}
	
	/**
	 * Copies the original request's cookies onto the outgoing connection, then forwards either all
	 * client headers or only those listed in forwardClientHeadersList, which defaults to none; the
	 * logger is only used under net tracing.
	 */
	protected static void setConnectionHeaders( jiDefaultStreamerRequest request, URLConnection connection,
			jiCaseInsensitivePropertyMap config,
			boolean all, jiLogger logger )
	{
		// Put in cookies from original request
		jiLogger loggerToUse = jiLogManager.isTrace(TraceParameter.TRACE_NET) ? logger : null;
		
		jiHttpRequestUtil.addCookiesFromRequest(connection, request.getCookies(), loggerToUse);
		
 		Object userAgent = null;
 
		// Forward headers from client to service
		String forwardHeadersList = all? "ALL" : jiPropertyUtil.getString(config, "forwardClientHeadersList", "");
		
		jiURLRequestUtil.forwardHeaders(request.getHeaders(), connection, forwardHeadersList, loggerToUse);
	}
    
    public static URLConnection connectToURL(
    		String caller, 
    		URL context,
            jiDefaultStreamerRequest request1,
		    jiURLRemapper remapper,
		    jiCaseInsensitivePropertyMap configurationProperties,
            jiLogger logger,
			int redirectNum) throws IOException {
		
		URLConnection cUrl = null;
		URL remappedContext = context;
		boolean traceServer = jiLogManager.isTrace(TraceParameter.TRACE_NET);
		
		// Only http and https URLs are remapped; other protocols are opened unchanged.
		if (remapper != null && ("http".equals(context.getProtocol()) || "https".equals(context.getProtocol()))) { 
			remappedContext = new URL (remapper.remapExternalURL(context.toString()));
		}
		
		if (traceServer){
			String message = "Send URL Requesting " + jiURLUtils.truncate(remappedContext);
			logger.log(message);
			message = "Redirect count: " + redirectNum;
			logger.log(message);
		}	

		cUrl = remappedContext.openConnection();
		
		jiConnectionUtil.handleBasicAuthentication(cUrl, logger);
		
		setConnectionHeaders( request1, cUrl, configurationProperties, false, logger );

		// For HTTP connections, reading the response code below sends the request, so the headers
		// and authentication must be set before this point.
		cUrl.connect();
		int responseCode = 0;
		if (cUrl instanceof HttpURLConnection) {
			responseCode = ((HttpURLConnection)cUrl).getResponseCode();

			if (traceServer){
				logger.log("ResponseCode (" + responseCode + " for " + jiURLUtils.truncate(remappedContext));
			}

			
			
			// A 302 with a Location is followed by resolving the Location against the remapped URL
			// and recursing with redirectNum+1; starting from 0, calls 0 to 9 recurse, so up to
			// ten redirects are followed and call 10 returns the 302 connection itself.
			if (jiRemoteConnectionUtil.hasResponseCode(302, cUrl)) {
				String location = cUrl.getHeaderField("Location");
				
				if (traceServer)
					logger.log("Location response from protocol handler: " + jiURLUtils.truncate(location));
					
				if (location != null) {
					if (redirectNum < 10)
						return connectToURL(caller, new URL(remappedContext, location), request1, remapper, configurationProperties, logger, redirectNum+1);
					else
						return cUrl;
				} else {
					// A 302 with no Location has nowhere to go, so the connection is closed before
					// the IOException is thrown.
					jiRemoteConnectionUtil.close(cUrl);
					throw new IOException("302 (Found) response code without a Location header");
				}
			}

		}
		
		// Non-HTTP connections and any response other than 302 are returned connected, leaving the
		// caller to read or close them.
		return cUrl;
    }
    

}
