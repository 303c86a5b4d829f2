/*
 * Serves documents from URL-addressed repositories, working out the content URIs for each request
 * through the auto-redaction manager. Each URI is rewritten by processDocURI and then wrapped in a
 * jiDefaultURLRepositoryDocument together with a title derived from the URI. getRepositoryDocument
 * takes the redacted path when the request carries visible redaction annotations and the source
 * path otherwise. The same URI pipeline is reused to check freshness by Last-Modified date or
 * ETag, to test authorization by opening a connection, to detect PDFs, and to build a per-user key
 * from configured session cookies. Settings are read once in the constructor into final fields,
 * and the auto-redaction manager is built last because it needs the modified-check handler. Nearly
 * all logging here is silent unless net tracing is on.
 */
package ji.server.repository;

import com.ibm.dv.server.ViewOnePlatformService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.security.AccessControlException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;

import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiDocumentConfig;
import ji.logging.jiLogger;
import ji.net.jiURLConnectionUtil;
import ji.server.repository.prototype.MultiplePrototypeRegexHandler;
import ji.server.repository.prototype.PrototypeSetupValidator;
import ji.server.util.DocIdUtil;
import ji.server.util.InvalidPrototypeConfigurationException;
import ji.server.util.jiPropertyUtil;
import ji.server.util.jiServerUtil;
import ji.server.util.jiURLRequestUtil;
import ji.streamer.cache.CacheAffectingPrototype;
import ji.streamer.client.DocumentRequest;
import ji.streamer.servlet.DocInfoManager;
import ji.streamer.servlet.TileStreamerServlet;
import ji.streamer.servlet.UnredactedDocRetrieverFilter;
import ji.streamer.servlet.documents.RepositoryAccessException;
import ji.streamer.servlet.jiServerModuleServlet;
import ji.util.AutoRedactionException;
import ji.util.CustomProtocolHandlerCache;
import ji.util.ServiceException;
import ji.util.jiCaseInsensitivePropertyMap;
import ji.util.jiStringUtil;
import ji.util.jiURLFragmentUtil;
import ji.util.jiURLParameterUtil;
import ji.util.jiURLUtils;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;
import valritor.net.jiRemoteConnectionUtil;

/**
 * Implements jiLogger itself so that processDocURI can pass this object as the logger when
 * DocIdUtil applies URL prototypes, keeping that output under the same trace gate.
 */
public class jiDefaultURLRepositoryDocumentManager extends jiRepositoryDocumentManager implements jiLogger {

	private static final boolean DEBUG = false;

	/**
	 * Setting key for an image file path. The constructor resolves it to a web path and stores
	 * that under the key on the next line in the same settings map.
	 */
	private static final String finalImagePath = "finalimagepath";
	private static final String finalImageWebPath = "finalimagewebpath";
	/**
	 * Read timeout in milliseconds (120000 ms = 2 minutes), applied to each ETag probe so a
	 * stalled repository cannot hold the validity check indefinitely.
	 */
	private static final int HTTP_READ_TIMEOUT = 120000;

	/**
	 * Comma-separated cookie names, each of which may carry a leading or trailing '*' wildcard
	 * (see findCookie). When empty, getUniqueUserHash returns null and isUserAuthorizedToView
	 * grants access without contacting the repository.
	 */
	private final String sessionCookieList;
	/**
	 * Selects how getDocTitle builds a title: "docId" uses the whole URI, "{fromPath}" (the
	 * default) uses the last path segment, and any other value is read as the name of a query
	 * parameter.
	 */
	private final String docTitleParameter;
	/**
	 * Reflective decodeLabel(String) method, invoked with a null receiver in decode. It is null
	 * when no decoder class is configured.
	 */
	private final Method titleDecoder;

	protected static final String DEFAULT_SESSIONCOOKIELIST = "JSESSIONID";
	protected static final String DEFAULT_DOCURLPROTOTYPE = "${originalDocURL}";
	protected static final String DEFAULT_MODIFIEDDOCUMENTCHECKMETHOD ="lastmodified";

	/**
	 * Resolves, per request, which modified-check method applies (unique id, last modified or
	 * ETag). It is shared with the auto-redaction manager and consulted by isDocumentStillValid
	 * and getDocumentModified.
	 */
	protected final MultiplePrototypeRegexHandler modifiedDocCheckMethodProtoHandler;
	private final AutoRedactionManager autoRedactionManager;
	private final CustomProtocolHandlerCache customProtocolHandlerCache;
	private final DocInfoManager docInfoManager;
	private final jiLogger logger;
	private final MultiplePrototypeRegexHandler docUrlMultiplePrototypeRegexHandler;

	public jiDefaultURLRepositoryDocumentManager(String logicalServerName, jiCaseInsensitivePropertyMap settings, ViewOnePlatformService service, DocInfoManager docInfoManager, MultiplePrototypeRegexHandler docUrlMultiplePrototypeRegexHandler,
				jiLogger logger, CustomProtocolHandlerCache customProtocolHandlerCache) throws Exception {
		// Construction fails with an exception when the decoder class cannot be loaded, lacks
		// decodeLabel(String), or that method does not return String.
		super(logicalServerName);

		this.logger = logger;
		this.docUrlMultiplePrototypeRegexHandler = docUrlMultiplePrototypeRegexHandler;

		if(this.docUrlMultiplePrototypeRegexHandler.isExternalPrototypeExists()){
			log("Base repository URL configured as one of " + this.docUrlMultiplePrototypeRegexHandler.getPrototypesAsString());
		}

		String warning = null;
		// The deprecated parameter only triggers a warning here; the check method itself comes
		// from the modifiedDocumentCheckMethod handler built below.
		if(jiPropertyUtil.getString(settings, "modifiedDocumentsUniquelyIdentified", null) != null){
			warning = "The modifiedDocumentsUniquelyIdentified parameter is deprecated and may be removed in future versions. Please set modifiedDocumentCheckMethod=uniqueid instead.";
		}

		if(warning != null){
			log("WARNING: " + warning);
		}

		modifiedDocCheckMethodProtoHandler = new MultiplePrototypeRegexHandler(settings, "modifiedDocumentCheckMethod",
				jiServerUtil.getDefaultModifiedCheckTypePrototype(service), null, logger);

		this.customProtocolHandlerCache=customProtocolHandlerCache;

		sessionCookieList = jiPropertyUtil.getString(settings, "sessionCookieList", DEFAULT_SESSIONCOOKIELIST);
		if(jiLogManager.isServerInitTracing()){
			if(jiStringUtil.isEmpty(sessionCookieList)){
				log("No cookies configured for session authentication (no HTTP authentication against the repository will be performed)");
			} else if(sessionCookieList == DEFAULT_SESSIONCOOKIELIST){
				log("No sessionCookieList specified, using default: " + DEFAULT_SESSIONCOOKIELIST);
			} else {
				log("Session cookie list (sessionCookieList): " + sessionCookieList);
			}
		}
		docTitleParameter = jiPropertyUtil.getString(settings, "docTitleParam","{fromPath}");
		String decoderClass = jiPropertyUtil.getString(settings, "docTitleDecoder", null);
		if (decoderClass != null) {
			Method decoder = Class.forName(decoderClass).getMethod("decodeLabel", String.class);
			// Checking the return type up front keeps the String cast in decode from failing on
			// every title.
			if (String.class.equals(decoder.getReturnType())) {
				titleDecoder = decoder;
			} else {
				throw new Exception("Invalid document title decoder class specified. Class must have 'public String decodeLabel(String)' method.");
			}
		} else {
			titleDecoder = null;
		}

		String finalImageFile = jiPropertyUtil.getString(settings, finalImagePath, null);
		// The resolved web path is written back into settings before that map is handed to
		// AutoRedactionManager below, so the manager sees it.
		if (finalImageFile != null) {
			settings.put(finalImageWebPath, jiServerModuleServlet.getWebPath(service.getServletContext(), finalImageFile));
		}
		this.docInfoManager=docInfoManager;

		// Initialise the auto-redaction manager with handlers for the internal auto-redact prototypes
		List autoRedactPrototypes = PrototypeSetupValidator.createInternalPrototypeEntries(CacheAffectingPrototype.AUTO_REDACT_PROTOTYPE);
		// Each handler is seeded with the internal entries for its prototype key, in addition to
		// whatever the settings configure under that key.
		MultiplePrototypeRegexHandler autoRedactPrototypeHandler = new MultiplePrototypeRegexHandler(settings, CacheAffectingPrototype.AUTO_REDACT_PROTOTYPE.getKey(),
				autoRedactPrototypes, logger);
		List passthroughAutoRedactPrototypes = PrototypeSetupValidator.createInternalPrototypeEntries(CacheAffectingPrototype.PASSTHROUGH_AUTO_REDACT_PROTOTYPE);
		MultiplePrototypeRegexHandler passthroughAutoRedactPrototypeHandler = new MultiplePrototypeRegexHandler(settings, CacheAffectingPrototype.PASSTHROUGH_AUTO_REDACT_PROTOTYPE.getKey(),
				passthroughAutoRedactPrototypes, logger);
		// Built last because it takes the modified-check handler created above. Every later
		// content lookup and connection in this class goes through it.
		autoRedactionManager = new AutoRedactionManager(parentId, service, settings, docInfoManager, autoRedactPrototypeHandler, passthroughAutoRedactPrototypeHandler,
				getModifiedDocumentCheckMethodHandler(), logger, customProtocolHandlerCache);
	}

	/**
	 * Accepts only a data source of document granularity with exactly one source URI; anything
	 * else, such as two URIs or a null source, ends in IOException "Could not determine URL".
	 */
	private jiRepositoryDocument getRedactedRepositoryDocument(DocumentRequest request, RepositoryAnnotations redactionAnnotations) throws IOException {
		boolean isTraceOn = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET);
		if(isTraceOn)
			log(request, "Getting a redacted document via the redact protocol hander");

		// Get the auto-redacted document
		jiDocumentDataSource contentURIs = autoRedactionManager.getContentURLs(request);
		if (contentURIs != null
				&& contentURIs.getCompositeGranularity() == jiDocumentDataSource.Granularity.DOCUMENT && contentURIs.getDocumentSource() != null
				&& contentURIs.getDocumentSource().size() == 1) {
			try {
				URI docURI = contentURIs.getDocumentSource().get(0);
				// The title comes from the processed address. The returned document is created
				// with AutoRedactionManager.GALRANIX_REDACTION_URI, while the connection carries
				// the actual content.
				URI address = processDocURI(docURI);
				String docTitle = getDocTitle(address);
				URLConnection conn = autoRedactionManager.getURLConnection(request, address, true);
				return createRepositoryDocument(request, AutoRedactionManager.GALRANIX_REDACTION_URI, conn, this, docTitle);
			} catch (Exception e) {
				if(isTraceOn)
					log(request, "Failed to get the redacted document from the redaction protocol handler.");
				// Any failure in opening or wrapping the connection surfaces as IOException, with
				// the original exception kept as its cause.
				throw new IOException("Failed to get the redacted document from the redaction protocol handler.", e);
			}
		} else {
			if(isTraceOn)
				log(request, "Could not determine URL");

			throw new IOException("Could not determine URL");
		}
	}

	/**
	 * Processes every source URI, but opens a connection only for the first one. The title is
	 * taken from the raw first source when granularity is DOCUMENT and is "document" otherwise.
	 */
	private jiRepositoryDocument getSourceRepositoryDocument(DocumentRequest request) throws IOException, AccessControlException, URISyntaxException, InvalidPrototypeConfigurationException {
		try {
			List docURIs = processDocumentURIs(request);
			try {
				jiDocumentDataSource contentURIs = autoRedactionManager.getContentURLs(request);
				String docTitle = contentURIs.getCompositeGranularity() == jiDocumentDataSource.Granularity.DOCUMENT?getDocTitle(contentURIs.getDocumentSource().get(0)):"document";
				URI docURI = (URI)docURIs.get(0);
				URLConnection conn = null;
				// URIs beginning with "uuid" carry inlined content, so conn stays null and the
				// document is built from the URI list alone.
				if(!docURI.toString().startsWith("uuid")) // Do not create a connection for inlined documents
					conn = autoRedactionManager.getURLConnection(request, docURI, false);
				return createRepositoryDocument(request, docURIs, conn, this, docTitle);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException("Failed to get the source document", e);
			}
		} catch (IOException e) {
			log(request, "Unable to retrieve document from repository: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Returns a copy of the content URIs with each one replaced in place by its processDocURI
	 * form. Copying leaves the data source's own list untouched.
	 */
	private List<URI> processDocumentURIs(DocumentRequest request) throws IOException, InvalidPrototypeConfigurationException {
		List uris = null;

		jiDocumentDataSource contentURIs = autoRedactionManager.getContentURLs(request);
		if (contentURIs == null || contentURIs.getDocumentSource() == null) {
			log(request, "Could not determine URL");
			throw new IOException("Could not determine URL");
		}

		// A null data source or null source list was already rejected above, so this list exists.
		// It may still be empty, in which case an empty list is returned.
		uris = new ArrayList(contentURIs.getDocumentSource());

		log (request, "About to retrieve document from repository using URLs:");
		for (int i = 0; uris != null && i < uris.size(); ++i) {
			try {
				URI uri = (URI)uris.get(i);
				URI address = processDocURI(uri);
				uris.set(i, address);
				log (request, "Converted "+jiURLUtils.truncate(uri.toString())+" to "+jiURLUtils.truncate(address.toString()));
			} catch (ParseException e) {
				throw new IOException(e);
			}
		}
		return uris;
	}

	@Override
	public jiRepositoryDocument getRepositoryDocument(DocumentRequest request) throws Exception {
		jiRepositoryDocument doc = null;

		// Only visible redaction annotations switch to the redacted path. A null result, or
		// annotations that are all invisible, serve the un-redacted source.
		RepositoryAnnotations redactionAnnotations = autoRedactionManager.getAutoRedactionAnnotations(request);
		if (redactionAnnotations != null && redactionAnnotations.hasVisibleRedactionAnnotations()) {
			// Get a redacted document
			log(request, "Getting a redacted document");
			doc = getRedactedRepositoryDocument(request, redactionAnnotations);
		} else {
			log(request, "Getting the un-redacted document");
			doc = getSourceRepositoryDocument(request);
		}

		return doc;
	}

	protected jiRepositoryDocument createRepositoryDocument(DocumentRequest request, URI uri, URLConnection conn,
			jiDefaultURLRepositoryDocumentManager repositoryDocumentManager,
			String docTitle)
			throws IOException, AccessControlException, InvalidPrototypeConfigurationException, ServiceException {
		// Single-URI form, used by the redacted path. The manager argument is not used; this
		// instance is passed instead.
		return new jiDefaultURLRepositoryDocument(parentId, conn, request, uri, this, docTitle);
	}

	protected jiRepositoryDocument createRepositoryDocument(DocumentRequest request, List<URI> uris, URLConnection conn,
			jiDefaultURLRepositoryDocumentManager repositoryDocumentManager,
			String docTitle)
			throws IOException, AccessControlException, InvalidPrototypeConfigurationException, ServiceException {
		// List form, used by the source path; it receives the processed URI list together with the
		// connection to the first URI.
		return new jiDefaultURLRepositoryDocument(parentId, conn, request, uris, this, docTitle);
	}

	private String getDocTitle(URI url) {
		String title = "document";
		// Upload URIs return their ticket parameter directly, bypassing both docTitleParameter and
		// the decoder.
		if ("upload".equals(jiURLUtils.getProtocol(url)))
			return jiURLParameterUtil.getParameter(url.toString(), "ticket");
		if (docTitleParameter == null)
			return title;
		if ("docId".equals(docTitleParameter)) {
			title = url.toString();
		}else if("{fromPath}".equals(docTitleParameter)){
			// If building the URL fails, the stack trace is printed and the title stays
			// "document", which then passes through the same trimming.
			try {
				title = jiURLRequestUtil.createURLByProtocol(url,
														null,
														jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)?logger:null,
														customProtocolHandlerCache,
														docInfoManager).getPath();
			} catch (IOException e) {
				e.printStackTrace();
			}
			int index = title.lastIndexOf('/');
			if (index != -1 && title.length() > index) {
				title = title.substring(index+1);
				index = title.lastIndexOf('.');
				if(index != -1)
					title = title.substring(0, index);
			}
			// A path ending in getContent names the retrieval endpoint rather than the file, so
			// the generic title is used instead.
			if ("getContent".equals(title)) {
				title = "document";
			}
		} else {
			title = jiURLParameterUtil.getParameter(url.toString(), docTitleParameter);
		}
		return decode(title);
	}

	private String decode(String title) {
		if (titleDecoder == null)
			return title;
		try {
			// A null receiver works only for a static decodeLabel. Any Throwable, whether from
			// reflection or from the decoder, is logged and the undecoded title is returned.
			return (String)titleDecoder.invoke(null, title);
		} catch (Throwable x) {
			logger.log("Unable to decode title.", x);
			return title;
		}
	}

	@Override
	public boolean isDocumentStillValid(DocumentModified modified, DocumentRequest request) throws IOException, AccessControlException, URISyntaxException, InvalidPrototypeConfigurationException, ServiceException {
		// With the uniqueid method the check returns true without touching the repository, even
		// when modified is null.
		ModifiedCheckType docModifiedCheckType = ModifiedCheckType.getModifiedDocumentCheckMethod(request, getModifiedDocumentCheckMethodHandler());
		if(docModifiedCheckType.isUniquelyIdentified()){
			log(request, "Documents are uniquely identified");
			// Don't need to carry out modified check
			return true;
		}

		if(modified == null){
			log(request, "Modified object is not set, assuming document has been modified (fallback)");
			return false;
		}else {
			log(request, "Checking with respository whether document has been modified since: " + modified);
		}

		boolean stillValid = false;
		// Last-modified mode fetches the newest current date across all source URIs and compares
		// it with the stored value. The stored object must be a DocumentModifiedDate, otherwise
		// IOException is thrown after the fetch.
		if(docModifiedCheckType.isLastModified()){
			DocumentModified modified2 = getDocumentModified(request);
			if(modified instanceof DocumentModifiedDate){
				stillValid = !modified2.isModified(modified);
			} else {
				log(request, "Modified date object incorrectly specified");
				throw new IOException("Modified date object incorrectly specified");
			}
		} else if(docModifiedCheckType.isEtag()){
			jiDocumentDataSource contentURIs = autoRedactionManager.getContentURLs(request);
			List docURIs = contentURIs.getDocumentSource();
			if (docURIs == null) {
				log(request, "Unable to retrieve document information");
				throw new IOException ("Unable to retrieve document information");
			}
			Iterator i = docURIs.iterator();
			while(i.hasNext()){
				URI docURI = (URI)i.next();
				if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)){
					log(request, "querying server for using Etag");
				}

				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection)jiURLRequestUtil.createURLByProtocol(processDocURI(docURI),
																					request.getSessionMap(),
																					jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)?logger:null,
																					customProtocolHandlerCache,
																					docInfoManager)
																	.openConnection();
					conn.setReadTimeout(HTTP_READ_TIMEOUT);
					conn.setRequestProperty("Method", "HEAD");
					// The stored ETag's string form is sent as If-None-Match, so an unchanged
					// resource answers 304 Not Modified.
					conn.setRequestProperty("If-None-Match", modified.toString());

					conn.connect();

					if(conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED){
						stillValid = true;
					} else {
						// Any modified document invalidates the whole set
						return false;
					}
				} catch (Exception e) {
					return false;
				} finally {
					// Runs before each early return as well, so every probe connection is closed.
					jiRemoteConnectionUtil.close(conn);
				}
			}
		} else {
			log(request, "Unknown method for checking whether a document has been modified.");
			throw new IOException("Unknown method for checking whether a document has been modified.");
		}

		return stillValid;
	}

	/**
	 *  Returns the most recent modified time from the supplied URIs
	 *
	 * @return The <CODE>DocumentModified</CODE>
	 * @exception IOException
	 * @exception AccessControlException
	 */
	private DocumentModified getDocumentModified(DocumentRequest request) throws IOException, AccessControlException, URISyntaxException, ServiceException {
		DocumentModified modified = null;

		jiDocumentDataSource contentURIs = autoRedactionManager.getContentURLs(request);
		List docURIs = contentURIs.getDocumentSource();
		if (docURIs == null) {
			log(request, "Unable to retrieve document information");
			throw new IOException ("Unable to retrieve document information");
		}

		// Each URI gets its own connection, closed in finally. For last-modified the latest date
		// wins: with t1 before t2 the result is t2. For ETag each URI overwrites the previous
		// value, so the last URI's tag is returned.
		Iterator i = docURIs.iterator();
		while(i.hasNext()){
			URI docURI = (URI)i.next();
			if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)){
				log(request, "querying server for modification date");
			}

			URLConnection conn = null;
			try {
				ModifiedCheckType docModifiedCheckType = ModifiedCheckType.getModifiedDocumentCheckMethod(request, getModifiedDocumentCheckMethodHandler());
				URI address = processDocURI(docURI);

				conn = autoRedactionManager.getURLConnection(request, address, true);
				if(docModifiedCheckType.isLastModified()){
					// getModifiedDate throws IOException when the header is missing, which aborts
					// the loop and the whole lookup.
					DocumentModifiedDate modifiedDate = getModifiedDate(conn, logger);
					if(modifiedDate != null){
						if(modified == null || !(modified instanceof DocumentModifiedDate)){
							modified = modifiedDate;
						} else {
							DocumentModifiedDate globalModifiedDate = (DocumentModifiedDate)modified;
							if(modifiedDate.getDate().after(globalModifiedDate.getDate())) modified = modifiedDate;
						}
					}
				} else if(docModifiedCheckType.isEtag()){
					modified = getETag(conn, logger);
				} else {
					log(request, "Unsupported modified check method: " + docModifiedCheckType.getValue());
					throw new IOException("Unsupported modified check method: " + docModifiedCheckType.getValue());
				}
			} catch (ParseException e) {
				throw new IOException(e);
			} catch (InvalidPrototypeConfigurationException e) {
				throw new IOException(e);
			} finally {
				jiRemoteConnectionUtil.close(conn);
			}
		}
		return modified;
	}

	static DocumentModified getETag(URLConnection conn, jiLogger logger) throws IOException {
		String eTag = null;
		DocumentETag modified = null;

		try {
			// A missing header or a failed DocumentETag construction is swallowed, so null can be
			// returned. The exception is logged only when some tracing is enabled.
			eTag = conn.getHeaderField("ETag");
			modified = new DocumentETag(eTag);
		} catch (Exception e) {
			if(logger != null && jiLogManager.hasAnyTraceParametersSet()) logger.log("", e);
		}

		if(logger != null && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
			logger.log("From document repository, ETag: " + (modified == null?"(null)":modified.toString()));

		return modified;
	}

	static DocumentModifiedDate getModifiedDate(URLConnection conn, jiLogger logger) throws IOException {
		long lastModified = 0;
		DocumentModifiedDate modified = null;

		try {
			// URLConnection.getLastModified returns 0 when the header is absent or cannot be
			// parsed, which the check below treats as failure.
			lastModified = conn.getLastModified();
		} catch (Exception e) {
			if(logger != null && jiLogManager.hasAnyTraceParametersSet()) logger.log("", e);
		}

		// Only a positive timestamp counts. Zero or a caught exception leads to IOException rather
		// than a null result.
		if(lastModified > 0){
			modified = new DocumentModifiedDate(lastModified);
			if(logger != null && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
				logger.log("From document repository, last modified: " + lastModified + " - " + modified.toString());
		} else {
			if(logger != null && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
				logger.log("Last-Modified HTTP header appears to be null");
			throw new IOException("Unable to retrieve document modified date using Last-Modified HTTP header");
		}

		return modified;
	}

	@Override
	public String getUniqueUserHash(DocumentRequest request) {

		try {
			if(request == null){
				String message = "Empty client request object";
				if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)){
					// With a null request getLogPrefix fails inside log, and that failure is
					// swallowed there, so this call writes nothing.
					log(request, message);
				}
				return null;
			}
			if(jiStringUtil.isEmpty(sessionCookieList)){
				// No session cookie list specified so return null
				return null;
			}
			Cookie[] cookies = request.getCookies();
			if(cookies == null || cookies.length <= 0){
				String errMsg = "Couldn't find any cookies on the request from the client (required by sessionCookieList configuration)";
				log(request, "WARNING: " + errMsg);
				return null;
			}
			StringBuffer hash = new StringBuffer();
			StringTokenizer st = new StringTokenizer(sessionCookieList, ",");
			boolean allRequiredCookiesNotSent = false;
			while(st.hasMoreTokens()){
				// Tokens are trimmed, so spaces after commas in the setting do not affect
				// matching.
				String token = st.nextToken().trim();
				Cookie cookie = findCookie(cookies, token);
				if(cookie != null){
					if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)){
						log(request, "Found required cookie " + token + " on the request from the client");
					}
					// Even if the cookie value is empty, still add it to the unique id
					if(!jiStringUtil.isEmpty(cookie.getValue())){
						hash.append(cookie.getValue());
					} else {
						hash.append(cookie.getValue());
						String errMsg = "Cookie value for " + token + " is empty.";
						log(request, "WARNING: " + errMsg);
					}
				} else {
					String errMsg = "Couldn't find cookie " + token + " on the request from the client (required by sessionCookieList configuration)";
					log(request, "WARNING: " + errMsg);
				}
			}
			if(hash.length() > 0 && !allRequiredCookiesNotSent) return hash.toString();
			else {
				String errMsg = "The generated unique user hash is invalid";
				log(request, "ERROR: " + errMsg);
				return null;
			}
		} catch (Exception e) {
			log("Failed to retrieve unique user hash", e);
		}
		return null;
	}

	/**
	 * The first cookie in array order that matches wins. An exact name is checked first, then
	 * "abc*" matches by prefix and "*abc" by suffix. A lone "*" has an empty prefix and so matches
	 * any named cookie.
	 */
	private Cookie findCookie(Cookie cookies[], String name) {
		if (cookies == null || cookies.length <= 0)
			return null;
		for (int i = 0; i < cookies.length; i++) {
			Cookie c = cookies[i];
			if (c != null) {
				String cookieName = c.getName();
				if (cookieName != null) {
					if (cookieName.equals(name))
						return c;
					if (name.endsWith("*")) {
						if (cookieName.startsWith(name.substring(0, name.length() - 1)))
							return c;
					} else if (name.startsWith("*") && cookieName.endsWith(name.substring(1, name.length()))) {
						return c;
					}
				}
			}
		}
		return null;
	}

	@Override
	public boolean isUserAuthorizedToView(DocumentRequest request) throws IOException {
		boolean ret = false;

		// With no session cookies configured, authorization is not checked against the repository.
		if (jiStringUtil.isEmpty(sessionCookieList))
			return true;

		jiDocumentDataSource contentURIs = autoRedactionManager.getContentURLs(request);
		List docURIs = contentURIs.getDocumentSource();
		if (docURIs == null) {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
				log(request, "Unable to retrieve document information");
			}
			throw new IOException ("Unable to retrieve document information");
		}

		// Succeeding in opening a connection through the auto-redaction manager is treated as
		// proof of access. An empty URI list leaves ret false.
		Iterator i = docURIs.iterator();
		while (i.hasNext()) {
			URI docURI = (URI)i.next();
			// Inlined uuid content has no repository to ask, so the first such URI grants access
			// for the whole set.
			if(docURI.getScheme().equals("uuid") || docURI.getScheme().equals("unredacted+uuid")){
				log(request, "autentication check not required for base64 loaded document");
				return true;
			}
			URLConnection conn = null;
			try {
				if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)){
					log(request, "querying server for authentication");
				}

				URI address = processDocURI(docURI);
				conn = autoRedactionManager.getURLConnection(request, address, true);
				// When the PROCESS_NO_CACHE_HEADER option is on, a no-cache response denies
				// viewing even though the connection succeeded.
				if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.PROCESS_NO_CACHE_HEADER) && jiURLConnectionUtil.isNoCacheDetected(conn)){
					if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)){
						log(request, "detected no-cache header");
					}
					return false;
				}
				if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)){
					log(request, "is authorised");
				}
				ret = true;
			} catch (RepositoryAccessException rae) {
				// An authorization error denies access and stops checking the remaining URIs.
				// Other repository errors are reported through jiLogManager and rethrown.
				if (rae.isAuthorisationError()) {
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
						log(request, "is not authorised: " + rae.getMessage());
					}
					ret = false;
					break;
				} else {
					jiLogManager.handleException(parentId, rae);
					throw rae;
				}
			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
				throw new IOException (e);
			} finally {
				jiRemoteConnectionUtil.close(conn);
			}
		}
		return ret;
	}

	@Override
	public AutoRedactionManager getAutoRedactionManager() {
		return autoRedactionManager;
	}

	/**
	 * Parses the URI after DocIdUtil removes the unredaction prefix. The configured document URL
	 * prototype is applied only when the scheme is neither data nor uuid and an external prototype
	 * exists; otherwise the re-parsed URI is returned as is.
	 */
	public URI processDocURI(URI uri) throws AutoRedactionException, ParseException, InvalidPrototypeConfigurationException {
		URI address = jiURLUtils.createURI(DocIdUtil.getRemovedUnredactionProtocolPrefixURI(uri.toString()), logger);
		if(uriSchemeCanBeSubstituted(address) && docUrlMultiplePrototypeRegexHandler.isExternalPrototypeExists()) {
			address = jiURLUtils.createURI(
					DocIdUtil.getAddressWithAppliedPrototype(parentId, address.toASCIIString(), true, docUrlMultiplePrototypeRegexHandler, this), logger);
		}
		return address;
	}

	// ================= Implementation of jilogger interface =================

	@Override
	public void log(String msg, Throwable t){
		// Both jiLogger overloads write only when net tracing is on and a logger was supplied, so
		// every log call in this class shares that gate.
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) && logger != null) logger.log(msg, t);
	}

	@Override
	public void log(String msg){
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) && logger != null) logger.log(msg);
	}

	/**
	 * Request-prefixed form; it checks the trace flag first and swallows any failure in building
	 * the prefix or writing.
	 */
	public void log(DocumentRequest request, String message){
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)){
			try {
				log(getLogPrefix(request) + message);
			} catch (Exception e) {
				// Swallow
			}
		}
	}

	/**
	 * Has no trace check of its own; the gate is applied by log(String, Throwable).
	 */
	public void log(DocumentRequest request, String message, Throwable t){
		try {
			log(getLogPrefix(request) + message, t);
		} catch (Exception e) {
			// Swallow
		}
	}

	private String getLogPrefix(DocumentRequest request){
		return request.getLoggingPrefix() + " ";
	}

	// ================= END: Implementation of jilogger interface =================

	public static boolean uriSchemeCanBeSubstituted(URI uri){
		// Data and uuid URIs carry their content inline, so URL prototypes must not rewrite them.
		// A URI without a scheme makes getScheme return null, and this call then fails.
		return !uri.getScheme().equals("data") && !uri.getScheme().equals("uuid");
	}

	@Override
	public MultiplePrototypeRegexHandler getModifiedDocumentCheckMethodHandler(){
		return modifiedDocCheckMethodProtoHandler;
	}

	/**
	 * Examines only the first processed URI. With an "attach" fragment the content type comes from
	 * DocInfoManager; otherwise a first connection's content type is compared exactly, then a
	 * second connection is tried, and finally up to 1 KB of content is sniffed.
	 */
	public boolean isPDFDocument(DocumentRequest request) throws IOException, InvalidPrototypeConfigurationException {
		boolean isPdf = false;
		URLConnection conn = null;

		List docURIs = processDocumentURIs(request);
		try {
			URI fileURL = (URI)docURIs.get(0);
			String fragment = jiURLFragmentUtil.getFragment(fileURL.toString(), "attach");
			if(fragment == null){
				// First do a HEAD request
				conn = autoRedactionManager.getURLConnection(request, fileURL, true);
				if(conn != null){
					String mimeType = conn.getContentType();
					log("[Clientside Rendering] The HEAD request to get the mime type of the document returned: ("+mimeType+")");
					if(!jiUtil.isEmpty(mimeType)){
						// The comparison ignores case but is exact, so a value carrying
						// parameters, such as "application/pdf;name=x", does not count as PDF at
						// this step.
						isPdf = "application/pdf".equalsIgnoreCase(mimeType);
					}

					// HTTP connections are disconnected and cleared here, so neither the close
					// before the GET nor the finally acts on them again.
					if(conn instanceof HttpURLConnection){
						((HttpURLConnection)conn).disconnect();
						conn = null;
					}
				}
				if(!isPdf){
					jiRemoteConnectionUtil.close(conn);
					// Issue a GET request if the HEAD request didn't identify a PDF
					conn = autoRedactionManager.getURLConnection(request, fileURL, false);
					if(conn != null){
						String mimeType = conn.getContentType();
						log("[Clientside Rendering] The GET request to get the mime type of the document returned: ("+mimeType+")");
						if(!jiUtil.isEmpty(mimeType)){
							isPdf = "application/pdf".equalsIgnoreCase(mimeType);
						}else{
							// If the repository server doesn't return a mime type then we can try to determine
							// it by reading in the document content and seeing if it contains %PDF in the content.
							// If it does, then it's likely that it is a PDF
							log("[Clientside Rendering] Determining the mimetype by reading the document content");
							int contentLength = conn.getContentLength();
							InputStream is = conn.getInputStream();
							byte[] bytes = new byte[1024];
							// A single read may return fewer than 1024 bytes. The whole buffer is
							// decoded with the platform charset, and "%pdf" is searched for in any
							// case, anywhere in that chunk.
							int readLength = is.read(bytes);
							if(readLength > 0){
								String content = new String(bytes);
								isPdf = !jiUtil.isEmpty(content) && jiUtil.toLowerCase(content).contains("%pdf");
							}
							log("[Clientside Rendering] Is the document a PDF after reading 1k of content? " + isPdf);

							// Skip to end of the stream
							if(jiDocumentConfig.isSet(parentId, jiDocumentConfig.SKIP_STREAM_IN_THREAD)){
								SkipToEndRunnable skipRunnable = new SkipToEndRunnable(is, contentLength, logger);
								Thread skipThread = new Thread(skipRunnable, "SkipThread");
								try {
									skipThread.start();
								} catch (IllegalThreadStateException e) {
									// Swallow
								}
								// The skip thread now owns the stream
								conn = null;
							}else{
								try (InputStream ins = is) {
									ins.skip(contentLength);
								} catch (Exception e) {
									// Ignore any failure to skip to the end of the stream
								}
							}
						}
					}
				}
			}else {
				// Get the content type from the DocInfo Manager
				String mimeType = docInfoManager.getRenderInfo(request, new UnredactedDocRetrieverFilter(TileStreamerServlet.class)).getDocInfo().getContentType();
				// A contains check is used here, so a content type with parameters still counts as
				// PDF.
				isPdf = !jiUtil.isEmpty(mimeType) && jiUtil.toLowerCase(mimeType).contains("application/pdf");
			}
		} catch (Exception e) {
			// Every failure, including those from the DocInfoManager lookup, is reported as
			// IOException with its cause kept.
			throw new IOException("Failed to determine the document type", e);
		} finally {
			jiRemoteConnectionUtil.close(conn);
		}

		return isPdf;
	}
}
