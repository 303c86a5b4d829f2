/*
 * Combines the annotations of several source documents into annotation files for a document built
 * from their pages. build() flattens the model into an ordered page list. For each source it
 * fetches editable, auto-redaction and pass-through annotations once and caches them by URI. It
 * then scales line widths to the page, renumbers each annotation to its position in the built
 * document, and collects everything into two Annotations sets. These are written to temporary
 * files as INI or FileNet XML. When any page is rotated, buildRotated re-parses those files,
 * rotates each rotated page's annotations and writes new files. The constructor sets up a private
 * viewer environment and config, which close() releases.
 */
package com.ibm.dv.server.docbuilder;

import com.ibm.dv.docbuilder.model.DocBuilderPage;
import com.ibm.dv.docbuilder.model.DocumentSource;
import com.ibm.dv.docbuilder.model.HasDocumentSource;
import com.ibm.dv.server.LicenseProvider;
import com.ibm.dv.server.docbuilder.exception.DocBuilderException;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;

import ji.annotate.AnnotateTranslatorFileNetFactory;
import ji.annotate.AnnotationTextFormat;
import ji.annotate.FileNetAnnotationDateProviderImpl;
import ji.annotate.api.jiAnnotationFilter;
import ji.annotate.api.jiAnnotationItem;
import ji.annotate.jiAbstractAnnotateTranslator;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotateTranslator;
import ji.annotate.jiAnnotationParseHelper;
import ji.annotate.jiAnnotations;
import ji.document.datasource.jiDefaultDocumentDataSource;
import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiDocumentConfig;
import ji.io.Entitlement;
import ji.io.jiFile;
import ji.io.jiFileRead;
import ji.io.jiFileUtils;
import ji.io.jiIOUtil;
import ji.io.jiMemoryPrefs;
import ji.io.jiOutputStreamWrapper;
import ji.io.jiTemporaryFileCreator;
import ji.logging.jiLogger;
import ji.server.annotation.Annotation;
import ji.server.annotation.AnnotationHandler;
import ji.server.annotation.AnnotationImageHeaderOverrideParseHelper;
import ji.server.annotation.AnnotationParseException;
import ji.server.annotation.AnnotationParseHelper;
import ji.server.annotation.AnnotationParser;
import ji.server.annotation.Annotations;
import ji.server.repository.AutoRedactionManager;
import ji.server.repository.RepositoryAnnotations;
import ji.server.repository.prototype.MultiplePrototypeRegexHandler;
import ji.server.util.jiURLRemapper;
import ji.streamer.cache.CacheAffectingPrototype;
import ji.streamer.client.DocumentRequest;
import ji.streamer.servlet.RenderInformation;
import ji.streamer.servlet.WorkerServlet;
import ji.streamer.servlet.jiPageInfo;
import ji.util.DocBuilderUtil;
import ji.util.ImageStampUtils;
import ji.util.ServiceException;
import ji.util.jiCommonUtil;
import ji.util.jiConnectionUtil;
import ji.util.jiURLUtils;
import ji.util.jiUtil;
import ji.util.jiViewerEnvironment;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 * Callers should close() the builder after build() to release the environment and config created
 * in the constructor. It also acts as the ImageStampSizeResolver that buildRotated passes to the
 * rotation handler.
 */
public class AnnotationsBuilder implements Closeable, ImageStampSizeResolver {

	/**
	 * Format assumed by getAnnotationHandler when the annotations string is empty, as no format
	 * can be detected from it.
	 */
	private static final String INI_FORMAT = "ini";
	/**
	 * Render information for each source document, used for page counts, page widths and page
	 * info. Every source reached through the model's pages must have an entry, because lookups
	 * dereference the result directly.
	 */
	private final Map<DocumentSource, RenderInformation> infoMap;
	private final DocBuilderViewInfo viewInfo;
	private final jiViewerEnvironment env;
	private final jiDocumentConfig config;
	/**
	 * Resolves editable-annotation URIs through the configured annotations URL prototype when
	 * readEditableAnnotations opens its proxied connection.
	 */
	private final MultiplePrototypeRegexHandler annotationsUrlPrototypeHandler;
	/**
	 * The servlet's parent id, used for temporary files, connection reads and the jiAnnotations
	 * created here.
	 */
	private final String parentId;
	/**
	 * A random id that scopes the private environment and document config, so releasing them in
	 * close() affects only this builder.
	 */
	private final String uuidParentId;
	private final WorkerServlet servlet;
	private final StandaloneDocBuilderRequest request;
	private final jiLogger logger;
	/**
	 * Reassigned every time a page's editable annotations are stored, and cleared in close().
	 */
	private AnnotationHandler handler;
	/**
	 * Pass-through annotations cached by the source's first document location. Only non-null
	 * results are stored, so a source with none is queried again for each of its pages.
	 */
	private final Map<URI, Annotations> passThroughAutoredactAnnotationsMap = new HashMap<>();
	/**
	 * Editable annotations cached by the source's annotation location, so each location is read
	 * and parsed only once per build.
	 */
	private final Map<URI, Annotations> editableAnnotationsMap = new HashMap<>();
	/**
	 * Auto-redaction annotations cached by first document location. As with the pass-through
	 * cache, null results are not stored.
	 */
	private final Map<URI, Annotations> autoredactAnnotationsMap = new HashMap<>();
	/**
	 * Collects editable and pass-through annotations from every page, each renumbered to its page
	 * in the built document.
	 */
	private final Annotations builtEditableAnnotations = new Annotations(null);
	/**
	 * Collects auto-redaction annotations separately, so they can be written to their own file.
	 */
	private final Annotations builtAutoRedactionAnnotations = new Annotations(null);

	public AnnotationsBuilder(DocBuilderViewInfo viewInfo, Map<DocumentSource, RenderInformation> infoMap, WorkerServlet servlet,
	                          jiTemporaryFileCreator tempFileCreator, StandaloneDocBuilderRequest request) throws IOException{
		// viewInfo is stored before it is checked. A null viewInfo or model still aborts
		// construction with an IOException.
		this.viewInfo = viewInfo;
		if(viewInfo == null){
			throw new IOException("DocBuilder view info cannot be null.");
		}
		if(viewInfo.getModel() == null){
			throw new IOException("DocBuilder Document model cannot be null.");
		}
		this.parentId = servlet.getParentId();
		this.infoMap = infoMap;
		// The WorkerServlet is also used as the logger.
		this.logger = servlet;
		this.request = request;
		this.servlet = servlet;
		try{
			// Failure to build the prototype handler is rethrown as an IOException, so
			// construction either fully succeeds or throws.
			this.annotationsUrlPrototypeHandler = new MultiplePrototypeRegexHandler(servlet.getConfigurationProperties(),
			                CacheAffectingPrototype.ANNOTATIONS_URL_PROTOTYPE.getKey(), null, this.logger);
		}
		catch (Exception e){
			throw new IOException("Failed to create MultiplePrototypeRegexHandler for annotation url prototype handler.", e);
		}
		this.uuidParentId = UUID.randomUUID().toString();
		// Creates an environment keyed by the random id, so that its resources can be released on
		// close.
		this.env = jiViewerEnvironment.initEnvironment(this.uuidParentId, false, false, true, false,
		                                               tempFileCreator, jiMemoryPrefs.FACTORY.createPrefs(), null);
		try {
			// A license is applied only when the servlet returns one. Any failure while getting it
			// is rethrown as an IOException.
			Entitlement license = servlet.getLicense(request);
			if(null != license)
				env.setLicense(license);
		} catch (Exception e) {
			throw new IOException(e);
		}
		// The config copies the request's settings. parseAnnotationsFromFile and
		// writeAnnotationsAsFileNetFormat read the web-write mode from this copy, while
		// getEncoding reads the request's config.
		this.config = jiDocumentConfig.getDocumentConfig(uuidParentId, true);
		this.config.copyFrom(request.getDocumentConfig());
	}

	/**
	 * Reads the annotations form the editable annotations prototype.
	 * Assumes the passed in URI is for a valid editable annotation prototype.
	 * @param annotationsURI the editable annotations URI.
	 * @return the parsed editable annotations.
	 * @throws IOException
	 * @throws AnnotationParseException
	 */
	private Annotations readEditableAnnotations(URI annotationsURI) throws IOException, AnnotationParseException {
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)){
			logger.log("Reading Editable Annotations from URI: " + annotationsURI.toString());
		}
		URLConnection connection;
		try {
			// The URI goes through the prototype handler and the request, so the connection may
			// reach a different URL than the one given. That URL is logged next.
			connection = servlet.getProxiedConnection(annotationsURI.toASCIIString(), annotationsUrlPrototypeHandler, request);
		} catch (Exception e) {
			throw new IOException("Unable to connect to the annotations URI", e);
		}
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)){
			logger.log("Retrieving Editable Annotations from URL: " + connection.getURL().toString());
		}

		// A null result means nothing could be read. It becomes an IOException, which stops the
		// whole build.
		byte[] annotations = jiConnectionUtil.readFromConnection(connection, null, null, parentId, true);
		if(annotations == null){
			throw new IOException("Failed to retrieve editable annotations.");
		}
		// The raw bytes are decoded with the configured encoding from getEncoding(), which the
		// parse uses as well.
		String strAnnotations = new String(annotations, getEncoding());
		// Data that decodes to an empty string is rejected here, so getAnnotationHandler never
		// takes its empty-data INI default on this path.
		if(jiUtil.isEmpty(strAnnotations)){
			throw new IOException("Invalid annotations data was retrieved. The retrieved annotations data for the document cannot be null or a zero length string.");
		}
		// The handler is chosen from the content itself. Its format and declared encoding may
		// therefore differ from source to source.
		handler = getAnnotationHandler(strAnnotations);
		return AnnotationParser.getAnnotations(strAnnotations, handler, getEncoding());
	}

	/**
	 * Get the appropriate annotation handler (defaults to ini) for the specified document annotations.
	 * @param annotationsStr a string containing the whole set of document annotations to get the handler for.
	 * @return The annotations handler for the specified annotations data.
	 * @throws IOException if the annotations are of an unknown format.
	 */
	private AnnotationHandler getAnnotationHandler(String annotationsStr) throws IOException{
		// Empty data keeps the INI default and leaves no declared encoding, so the configured
		// encoding is used.
		String format = INI_FORMAT;
		String unknownEncoding = null;
		if(!jiUtil.isEmpty(annotationsStr)){
			// Detects the format from the content. An "unknown" result aborts with an IOException
			// rather than guessing a parser.
			format = DocBuilderUtil.getAnnotationsFormat(annotationsStr);
			if("unknown".equals(format)){
				throw new IOException("Unknown annotation format.");
			}
			// The encoding declared inside the data, if any, takes precedence below.
			unknownEncoding = DocBuilderUtil.getAnnotationsEncoding(annotationsStr);
		}
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)){
			logger.log(format + " formatted annotations found.");
		}
		//Fall back to the configured annotation encoding when the annotations data does not declare one.
		String encoding = unknownEncoding == null ? request.getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_ENCODING) : unknownEncoding;
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)){
			logger.log("Annotations encoded using: " + encoding);
		}
		// The servlet provides the handler matching the detected format and chosen encoding.
		return servlet.getAnnotationHandler(format, encoding);
	}

	/**
	 * Reads the AutoRedaction annotations from the prototype.
	 *
	 * @param autoredactURI the autoredactions URL as an URI to obtain the annotations.
	 *
	 * @return the AutoRedaction annotations for the current document, or null if none are available.
	 * @throws IOException
	 * @throws ServiceException
	 */
	private Annotations readAutoRedactionAnnotations(URI autoredactURI) throws IOException, ServiceException{
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)){
			logger.log("Reading AutoRedactions from URI: " + autoredactURI.toString());
		}
		URL ourURL;
		// The manager comes from the servlet's repository document manager and decides whether
		// auto-redaction is configured.
		AutoRedactionManager autoRedactManager = servlet.getDocInfos().getRepositoryDocumentManager().getAutoRedactionManager();
		// Without an auto-redaction prototype the method returns null, which leaves the source out
		// of the auto-redaction cache.
		if(autoRedactManager.isAutoRedactionPrototypeSet()){
			// The URL is built from the session map and the document URI, then read from by the
			// manager.
			ourURL = autoRedactManager.createAutoRedactionURL(request.getSessionMap(), autoredactURI, logger);

			// A null repository result means the source has no auto-redactions and yields null.
			RepositoryAnnotations repoAnnotations = autoRedactManager.readAutoRedactAnnotationsFromURL(ourURL);
			if(repoAnnotations != null){
				return repoAnnotations.getAnnotations();
			}
		}
		return null;
	}

	/**
	 * Reads the pass-through AutoRedaction annotations from the prototype.
	 *
	 * @param autoredactURI the autoredactions URL as an URI to obtain the annotations.
	 *
	 * @return the pass-through AutoRedaction annotations for the current document, or null if none are available.
	 * @throws IOException
	 * @throws ServiceException
	 */
	private Annotations readPassThroughAutoRedactionAnnotations(URI autoredactURI) throws IOException, ServiceException {
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
			logger.log("Reading pass-through AutoRedactions from URI: " + autoredactURI.toString());
		}
		URL ourURL;
		AutoRedactionManager autoRedactManager = servlet.getDocInfos().getRepositoryDocumentManager().getAutoRedactionManager();
		// If no auto-redaction prototype is configured, pass-through lookup is skipped and null is
		// returned.
		if (autoRedactManager.isAutoRedactionPrototypeSet()) {
			// An auto-redaction prototype without a pass-through prototype is an error. It is
			// raised as an IOException wrapping a ServiceException, which stops the whole build.
			if (!autoRedactManager.isPassThroughAutoRedactionPrototypeSet()) {
				throw new IOException(new ServiceException(jiMsgConstants.autoGenAnnotFailed,
				  null,
				  "Unable to read non-editable pass-through annotations as the pass-through prototype was not configured.",
				  null));
			}
			// The pass-through URL is built separately, but is read through the same manager call
			// as ordinary auto-redactions.
			ourURL = autoRedactManager.createPassThroughAutoRedactionURL(request.getSessionMap(), autoredactURI, logger);

			RepositoryAnnotations repoAnnotations = autoRedactManager.readAutoRedactAnnotationsFromURL(ourURL);
			if (repoAnnotations != null) {
				return repoAnnotations.getAnnotations();
			}
		}
		return null;
	}


	/**
	 * Compares each model page's first document location to the first page's, ignoring case. It is
	 * true only when all match and there is more than one page. For example, a single page gives
	 * false, and three pages from one location give true.
	 */
	private boolean isAllPagesFromSingleSource(){
		Iterator<HasDocumentSource> it = viewInfo.getModel().iterator();
		boolean notHomogeneous = false;
		String firstSource = null;
		int numPages = 0;
		while(it.hasNext()){
			numPages++;
			DocBuilderPage nextPage = (DocBuilderPage) it.next();
			if(firstSource == null){
				// The first page sets the reference location that the other pages are compared
				// against.
				firstSource = nextPage.getOriginalSource().getDocumentLocations().get(0).toASCIIString();
			}
			else if(!firstSource.equalsIgnoreCase(nextPage.getOriginalSource().getDocumentLocations().get(0).toASCIIString())){
				// The first mismatch ends the scan, because the answer can no longer be true.
				notHomogeneous = true;
				break;
			}
		}
		return !notHomogeneous && numPages > 1;
	}

	/**
	 * Walks the pages, and constructs the editable and autoredaction annotation files for the constructed document.
	 * Pass-through annotations are added to the editable annotations.
	 * @return DocBuilderAnnotationFiles
	 * @throws DocBuilderException
	 * @throws IOException
	 * @throws AnnotationParseException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public DocBuilderAnnotationFiles build() throws DocBuilderException, IOException, AnnotationParseException, ServiceException{
		// Records whether any page needs the rotation pass after the unrotated files are written.
		boolean somePagesRotated = false;
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)){
			logger.log("Beginning building of annotations.");
		}
		DocBuilderPage nextPage;
		DocumentSource originalDoc = viewInfo.getModel().getOriginalSource();
		// A model without an original source skips the page-count update. When one is present, its
		// render info must be in infoMap.
		if(originalDoc != null){
			RenderInformation ri = infoMap.get(originalDoc);
			int numPagesInOriginal = ri.getNumPages();
			viewInfo.getModel().setNumberOfPagesInOriginalDocument(numPagesInOriginal);
		}
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)){
			logger.log("Retrieving pages from model.");
		}
		List<HasDocumentSource> pages = new ArrayList<HasDocumentSource>();
		// Fills pages with the model's pages in built-document order, using the render info to
		// expand them.
		PDFDocBuilder.flattenDocumentPages(viewInfo.getModel(), infoMap, pages);
		// 1-based position in the built document, given to every annotation added for the current
		// page.
		int dbPageNum = 0;

		for(HasDocumentSource page : pages){
			dbPageNum++;
			nextPage = (DocBuilderPage)page;
			if(nextPage.getRotation() != null){
				somePagesRotated = true;
			}
			//Determine if this authorable page has any annotations in its original document source.
			storeEditableAnnotationsForPage(nextPage);
			// These lookups use the page's first document location, whereas the editable cache is
			// keyed by annotation location.
			storeAutoRedactAnnotationsForPage(nextPage);
			storePassThroughAutoRedactAnnotationsForPage(nextPage);
			// Null means the page uses its source's editable annotations. An empty string means
			// the page gets none. Any other text replaces them with its own parsed annotations.
			String overAnnots = nextPage.getOverriddenAnnotations();
			if(overAnnots == null){
				// Null when the source has no annotation location, since nothing is then cached
				// for it.
				Annotations allPageAnnots = this.editableAnnotationsMap.get(nextPage.getOriginalSource().getAnnotationLocation());
				if(allPageAnnots != null){
					// Scales every annotation of the source document with this page's factor, then
					// keeps only those on the page's original page number. A source used by
					// several pages is rescaled for each of them.
					Annotations newLineAnnotations = lineWidthScaling(allPageAnnots, dbPageNum,
					                                                  pageScaling(nextPage));
					List<Annotation> allAnnotsForPage = newLineAnnotations.getAnnotations(nextPage.getOriginalPageNumber());
					if(allAnnotsForPage != null){
						if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)){
							logger.log("Add editable annotations to document.");
						}
						// Annotations on original page 4 that land at built position 2 are
						// renumbered to page 2.
						addAnnotationsToDocument(builtEditableAnnotations, allAnnotsForPage, dbPageNum );
					}
				}
			}
			else if(overAnnots.length() == 0){
				if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)){
					logger.log("Overridden annotations is empty, remove all annotations from the page.");
				}
			}
			else{
				try {
					if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)){
						logger.log("Overridden annotations exist, adding annotations to document.");
					}
					// Override text gets its own handler, detected from its own content, without
					// replacing the stored handler field.
					Annotations initAnnots =
					  AnnotationParser.getAnnotations(overAnnots, getAnnotationHandler(overAnnots), getEncoding());
					if(initAnnots != null){
						int newPageNumber = dbPageNum;
						// Override annotations are not filtered by page number. All of them are
						// scaled and moved onto this built page.
						List<Annotation> annotsForPage = lineWidthScaling(initAnnots, dbPageNum, pageScaling(nextPage)).getAnnotationList();
						addAnnotationsToDocument(builtEditableAnnotations, annotsForPage, newPageNumber);
					}
				} catch (Exception e) {
					// Any parse or scaling failure in an override is rethrown as an IOException.
					throw new IOException(e);
				}
			}
			// Pass-through annotations are looked up by the first document location, matching how
			// storePassThroughAutoRedactAnnotationsForPage keys them.
			URI rbrURI = nextPage.getOriginalSource().getDocumentLocations().get(0);
			Annotations pageAnnotations = this.passThroughAutoredactAnnotationsMap.get(rbrURI);
			if(pageAnnotations != null){
				List<Annotation> annotsForPage = pageAnnotations.getAnnotations(nextPage.getOriginalPageNumber());
				if(annotsForPage != null){
					if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)){
						logger.log("Add pass-through RBR annotations to document.");
					}
					// Pass-through annotations join the editable set, so they end up in the
					// editable file.
					addAnnotationsToDocument(builtEditableAnnotations, annotsForPage, dbPageNum);
				}
			}
			URI redactURI = nextPage.getOriginalSource().getDocumentLocations().get(0);
			pageAnnotations = this.autoredactAnnotationsMap.get(redactURI);
			if(pageAnnotations != null){
				List<Annotation> annotsForPage = pageAnnotations.getAnnotations(nextPage.getOriginalPageNumber());
				if(annotsForPage != null){
					if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)){
						logger.log("Add auto redactions to document.");
					}
					// Auto-redactions stay in their own set and go to a separate file.
					addAnnotationsToDocument(builtAutoRedactionAnnotations, annotsForPage, dbPageNum );
				}
			}
		}
		DocBuilderAnnotationFiles returnVal = null;
		jiFile editableFile = null;
		jiFile autoredactFile = null;
		try {
			if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)){
				logger.log("Storing built annotations.");
			}
			String encoding = getEncoding();
			if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)){
				logger.log("Writing autoredactions to temporary file.");
			}
			// The auto-redaction file is always written with saveAnnotations, the same path the
			// INI branch uses, whatever the requested MIME type.
			autoredactFile = jiFileUtils.createTemporaryFile(parentId, "autoredactannot_scratch", 10240, false);
			builtAutoRedactionAnnotations.saveAnnotations(new jiOutputStreamWrapper(autoredactFile), encoding, encoding, logger);

			editableFile = jiFileUtils.createTemporaryFile(parentId, "editableannot_scratch", 10240, false);
			// FileNet XML is written directly only when no page is rotated. With rotation, INI is
			// written first, and buildRotated produces FileNet output from it.
			if(!somePagesRotated && "text/vnd.ibm.viewone-annotations-p8+xml".equalsIgnoreCase(viewInfo.getMimeType())){
				if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)){
					logger.log("Writing editable annotations in FILENET format to temporary file.");
				}
				// The built annotations are serialized to text here and then re-parsed into
				// FileNet form.
				writeAnnotationsAsFileNetFormat(builtEditableAnnotations.getWritableAnnotationsString(builtEditableAnnotations.getAnnotationList(), false),
				                                editableFile);
			}
			else{
				if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)){
					logger.log("Writing editable annotations in INI format to temporary file.");
				}
				builtEditableAnnotations.saveAnnotations(new jiOutputStreamWrapper(editableFile), encoding, encoding, logger);
			}
			// Both files are closed in the finally block below, but the returned object still
			// refers to them. They are later read back or deleted through it.
			returnVal = new DocBuilderAnnotationFiles(editableFile, autoredactFile);
		}
		catch (Exception e) {
			throw new IOException(e);
		}
		finally{
			jiIOUtil.closeQuietly(editableFile);
			jiIOUtil.closeQuietly(autoredactFile);
		}

		if(somePagesRotated){
			//The unrotated files are deleted once the rotated files have been built.
			DocBuilderAnnotationFiles unrotatedFiles = returnVal;
			try {
				// The rotation pass reads the unrotated files and returns new ones.
				returnVal = buildRotated(returnVal);
			} finally {
				// Runs even if rotation fails, so the unrotated temporary files are not left
				// behind.
				unrotatedFiles.deleteAnnotationFiles(parentId);
			}
		}
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)){
			logger.log("Annotations built.");
		}
		return returnVal;
	}

	/**
	 * Finds the width recorded after "originalPageWidth=" in the page's text form, up to the next
	 * "]". It divides the source page width by that value. For example, a source width of 2000 and
	 * a recorded width of 1000 give a scale of 2.0.
	 */
	private double pageScaling(DocBuilderPage page){
		double scale = 1.0D;
		String pageString = page.toString();
		String[] ws = pageString.split("originalPageWidth=");
		// Without the marker the scale stays 1.0 and annotations keep their widths.
		if(ws != null && ws.length > 1){
			int baseWidth = 0;
			DocumentSource originalDoc = page.getOriginalSource();
			RenderInformation ri = infoMap.get(originalDoc);
			jiPageInfo pageInfo = ri.getPageInfo(page.getOriginalPageNumber());
			// A missing page info leaves baseWidth at 0, which keeps the scale at 1.0.
			if(pageInfo != null){
				baseWidth = pageInfo.getWidth();
			}
			if(baseWidth > 0){
				double docwidth = baseWidth;
				// The recorded width must be an integer directly followed by "]", or parseInt
				// throws.
				int pagewidth = Integer.parseInt(ws[1].substring(0, ws[1].indexOf("]")));
				if(pagewidth > 0 && docwidth > 0){
					scale = docwidth / pagewidth;
				}
			}
		}
		return scale;
	}

	/**
	 * Returns a new Annotations holding every input annotation, with shape line widths and
	 * arrowhead sizes scaled. For example, LINEWIDTH 3 at scale 1.5 becomes Math.round(4.5), which
	 * is 5.
	 */
	private Annotations lineWidthScaling(Annotations annotations, int pageNumber, double scale) throws IOException, AnnotationParseException{
		int lw = 0;
		int as = 0;
		Annotations newAnnotations = new Annotations(null);
		Annotation annotation;
		List<Annotation> allAnnotsForPage = annotations.getAnnotationList();
		int size = allAnnotsForPage.size();
		Map<String, String> modifiedAttributes = new HashMap<String, String>();
		for(int i = 0; i < size; i++){
			annotation = allAnnotsForPage.get(i);
			switch(annotation.getType()){
				// The shape cases have no break. After scaling they fall through to default, so
				// every annotation, scaled or not, is appended exactly once.
				case jiAnnotationItem.RECTANGLE : case jiAnnotationItem.OVAL : case jiAnnotationItem.POLYGON :
				case jiAnnotationItem.LINE : case jiAnnotationItem.ARROW : case jiAnnotationItem.OPEN_POLYGON :
				case jiAnnotationItem.FREEHAND : {
					String lineWidth = annotation.get("LINEWIDTH");
					// Each shape annotation must carry an integer LINEWIDTH. A width of 0 or less
					// is left unscaled.
					lw = Integer.parseInt(lineWidth);
					if( lw > 0 ){
						modifiedAttributes.put("LINEWIDTH", Integer.toString((int) Math.round(lw * scale)));
					}
					// Only arrows that carry an ARROWHEADSIZE get their head scaled as well.
					if(annotation.getType() == jiAnnotationItem.ARROW && annotation.get("ARROWHEADSIZE") != null){
						String an = annotation.get("ARROWHEADSIZE");
						as = Integer.parseInt(an);
						if( as > 0 ){
							modifiedAttributes.put("ARROWHEADSIZE", Integer.toString((int) Math.round(as * scale)));
						}
					}
					// A copy with the new attributes replaces the annotation. The shared map is
					// cleared so the next annotation does not inherit these values.
					if( modifiedAttributes.size() > 0 ){
						annotation = annotation.copyAnnotationModifiedAttributes(modifiedAttributes);
						modifiedAttributes.clear();
					}
				}
				default : {
					newAnnotations.append(annotation);
				}
			}
		}
		return newAnnotations;
	}

	/**
	 * <p>This helper method invokes the corresponding AnnotationRotationHandler method
	 * for each annotation set: editable and autoredact.
	 * After this method executes successfully, we write those files out and that's it.
	 * @param originalAnnotationFiles the unrotated editable and autoredaction annotation files.
	 * @return the editable and autoredact files of rotated annotations data.
	 * @throws IOException if the annotations cannot be parsed, rotated or written.
	 */
	private DocBuilderAnnotationFiles buildRotated(DocBuilderAnnotationFiles originalAnnotationFiles) throws IOException{
		jiFile editableAnnotationFile = null;
		jiFile autoredactAnnotationFile = null;
		int dbPageNumber = 0;
		DocBuilderPage nextPage;
		// The loop numbers pages by the model's own iteration and getPage. This numbering must
		// match the page numbers written into the unrotated files.
		Iterator<HasDocumentSource> it = viewInfo.getModel().iterator();
		try{
			/*
			 * Retrieves the correct annotation handler and handler information.
			 */
			int filenetSource = this.request.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM);
			String filenetUserId = this.request.getUserId();
			boolean isAdmin = this.request.isUserAdmin();
			AnnotationParseHelper helper = new AnnotationParseHelper(uuidParentId, this.request.getDocumentConfig(), filenetUserId, isAdmin, this.logger);
			/*
			 * Parse the temporarily created, build annotations into the crystall format.
			 */
			jiAnnotations editableAnnotations = parseAnnotationsFromFile(originalAnnotationFiles.getEditableAnnotationsFile(), helper,
			                                                             filenetSource, filenetUserId, isAdmin);
			if(editableAnnotations != null){
				// Each item must be finished against its source page before rotation, so its
				// geometry is resolved.
				finishParseAnnotationItemForRotation(editableAnnotations, filenetUserId, isAdmin);
			}
			jiAnnotations autoredactAnnotations = parseAnnotationsFromFile(originalAnnotationFiles.getAutoredactAnnotationsFile(), helper,
			                                                               filenetSource, filenetUserId, isAdmin);
			if(autoredactAnnotations != null){
				finishParseAnnotationItemForRotation(autoredactAnnotations, filenetUserId, isAdmin);
			}

			/*
			 * Create the rotation handler.
			 */
			AnnotationRotationHandler rotationHandler = new AnnotationRotationHandler();
			jiAbstractAnnotateTranslator editableTranslator = null;
			// The FileNet translator is chosen for the P8 XML MIME type, and the same translator
			// writes both files.
			if ("text/vnd.ibm.viewone-annotations-p8+xml".equalsIgnoreCase(viewInfo.getMimeType())) {
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
					logger.log("Writing editable annotations in FILENET format to temporary file.");
				}
				FileNetAnnotationDateProviderImpl fileNetDateProvider = new FileNetAnnotationDateProviderImpl();
				editableTranslator = AnnotateTranslatorFileNetFactory.get(uuidParentId, helper, filenetSource, fileNetDateProvider,
				  AnnotationTextFormat.UNICODE_XML_ESCAPED, true);
			}
			else {
				editableTranslator = new jiAnnotateTranslator(helper, parentId);
			}
			while(it.hasNext()){
				dbPageNumber++;
				nextPage = (DocBuilderPage) it.next();
				RenderInformation rInfo = infoMap.get(viewInfo.getModel().getPage(dbPageNumber).getOriginalSource());
				jiPageInfo pageInfo = rInfo.getPageInfo(nextPage.getOriginalPageNumber());
				// Only rotated pages with available page info are transformed. The others keep
				// their annotations as parsed.
				if(nextPage.getRotation() != null){
					if(pageInfo != null){
						if(editableAnnotations != null){
							/*
							 * Rotate the editable annotations on this page.
							 */
							editableAnnotations = rotationHandler.transformAnnotation(editableAnnotations, nextPage.getRotation(), helper, pageInfo, dbPageNumber, this);
						}
						if(autoredactAnnotations != null){
							/*
							 * Rotate the autoredaction annotations on this page.
							 */
							autoredactAnnotations = rotationHandler.transformAnnotation(autoredactAnnotations, nextPage.getRotation(), helper, pageInfo, dbPageNumber, this);
						}
					}
				}
			}

			// A missing set becomes an empty one, so an editable file is still produced.
			if(editableAnnotations == null){
				editableAnnotations = new jiAnnotations(parentId);
			}
			editableAnnotationFile = jiFileUtils.createTemporaryFile(parentId, "editableannot_scratch", 10240, false);
			/*
			 * Translate the annotation into the real file.
			 */
			translateAndSaveAnnotsToFile(editableTranslator, editableAnnotationFile, editableAnnotations, helper, filenetUserId, isAdmin, filenetSource);
			// Likewise, a missing auto-redaction set still results in a file.
			if(autoredactAnnotations == null){
				autoredactAnnotations = new jiAnnotations(parentId);
			}
			autoredactAnnotationFile = jiFileUtils.createTemporaryFile(parentId, "autoredactannot_scratch", 10240, false);
			/*
			 * Translate the annotation into the real file.
			 */
			translateAndSaveAnnotsToFile(editableTranslator, autoredactAnnotationFile, autoredactAnnotations, helper, filenetUserId, isAdmin, filenetSource);
			return new DocBuilderAnnotationFiles(editableAnnotationFile, autoredactAnnotationFile);
		}
		catch (Exception e) {
			throw new IOException(e);
		}
		finally{
			// The files are closed after writing. The returned DocBuilderAnnotationFiles keeps
			// references to them.
			jiIOUtil.closeQuietly(editableAnnotationFile);
			jiIOUtil.closeQuietly(autoredactAnnotationFile);
		}
	}


	/**
	 * For each item, looks up the built-document page for its page number and that page's original
	 * page number. It then finishes parsing with a helper carrying the source's render info, so
	 * image headers come from the source page. A page number of 0 or less throws
	 * IllegalAccessException, which buildRotated rethrows as an IOException.
	 */
	private void finishParseAnnotationItemForRotation(jiAnnotations annotations, String filenetUserId, boolean isAdmin) throws IllegalAccessException {
		for(int i = 0; i < annotations.size(); i++){
			jiAnnotationItem item = annotations.getAnnotationAt(i);
			int pageNumber = item.getPageNumber(-1);
			if( pageNumber > 0 ) {
				RenderInformation rInfo = infoMap.get(viewInfo.getModel().getPage(pageNumber).getOriginalSource());
				DocBuilderPage dbPage = (DocBuilderPage) viewInfo.getModel().getPage(pageNumber);
				int originalPageNumber = dbPage.getOriginalPageNumber();

				item.finishParse(new AnnotationImageHeaderOverrideParseHelper(uuidParentId, this.request.getDocumentConfig(), filenetUserId, isAdmin, rInfo, originalPageNumber, this.logger),
				                 null, pageNumber, filenetUserId);
			} else {
				throw new IllegalAccessException("Unable to finish parsing the annotation item during document build. The page number of an annotation must be greater than 0."); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Parses a built annotation file with the configured encoding and web-write mode. It may
	 * return null, which callers treat as no annotations.
	 */
	private jiAnnotations parseAnnotationsFromFile(jiFileRead annotationFile, jiAnnotationParseHelper helper, int filenetSource, String filenetUserId, boolean isAdmin) throws Exception {
		boolean editableList = false;
		// find out if the annotations should be written in web format
		boolean writeAsWebAnnotationFile = config.getInt(jiDocumentConfig.WEB_ANNOTATION_WRITE_MODE) == 1;
		jiAnnotate annotater = new jiAnnotate(uuidParentId, filenetSource, isAdmin, filenetUserId, editableList);
		jiAnnotations annotsInPrototypeCrystallizationFormat = annotater.parseAnnotationFile(annotationFile.getDocumentSource(),
		                                                                      helper, null, getEncoding(), writeAsWebAnnotationFile, false, true, false);
		return annotsInPrototypeCrystallizationFormat;
	}

	/**
	 * Converts INI-format text into FileNet XML. It splits the text into lines, parses them into
	 * jiAnnotations, then translates the result with a FileNet translator into the given file.
	 */
	private void writeAnnotationsAsFileNetFormat(StringBuffer sbAnnotations, jiFile annotationFileToWriteTo) throws Exception {
		int filenetSource = this.request.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM);
		String filenetUserId = this.request.getUserId();
		boolean isAdmin = this.request.isUserAdmin();
		AnnotationParseHelper helper = new AnnotationParseHelper(uuidParentId, this.request.getDocumentConfig(), filenetUserId, isAdmin, this.logger);
		jiAnnotations editableAnnotsInCrystal = null;
		// A null buffer produces an empty set, so the file still receives a FileNet translation of
		// no annotations.
		if(sbAnnotations != null){
			String[] annotationLines = jiUtil.convertToLines(sbAnnotations.toString());
			if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)){
				logger.log("Creating jiAnnotations from lines of annotations in INI format so we can parse them into FILENET string.");
			}
			boolean writeAsWebAnnotationFile = config.getInt(jiDocumentConfig.WEB_ANNOTATION_WRITE_MODE) == 1;
			boolean editable = false;
			// Text rubberband handling follows the request config flag and is passed on to the
			// line parser.
			boolean allowTextRubberband = request.getDocumentConfig().isSet(jiDocumentConfig.ALLOW_TEXT_RUBBERBAND);
			jiAnnotate annotater = new jiAnnotate(uuidParentId, filenetSource, isAdmin, filenetUserId, editable);
			editableAnnotsInCrystal = annotater.parseAnnotationLines(helper, null, annotationLines, editable, allowTextRubberband, writeAsWebAnnotationFile, false);
		}
		else{
			editableAnnotsInCrystal = new jiAnnotations(uuidParentId);
		}
		// A null parse result means nothing is written to the file.
		if(editableAnnotsInCrystal != null){
			FileNetAnnotationDateProviderImpl fileNetDateProvider = new FileNetAnnotationDateProviderImpl();
			jiAbstractAnnotateTranslator editableAnnotationTranslator = AnnotateTranslatorFileNetFactory.get(uuidParentId, helper,
			  filenetSource, fileNetDateProvider, AnnotationTextFormat.UNICODE_XML_ESCAPED, true);
			translateAndSaveAnnotsToFile(editableAnnotationTranslator, annotationFileToWriteTo, editableAnnotsInCrystal,
			                             helper, filenetUserId, isAdmin, filenetSource);
		}
	}

	/**
	 * Finishes parsing every item, then translates the set with a filter that accepts each item.
	 * The resulting bytes are piped into the target file.
	 */
	private void translateAndSaveAnnotsToFile(ji.annotate.api.jiAnnotateTranslator translator, jiFile annotationFileToWriteTo,
			jiAnnotations annotationsInCrystal, jiAnnotationParseHelper crystalHelper,
			String username, boolean isAdmin, int filenetSource) throws Exception {
		finishParseAnnotationItem(crystalHelper, annotationsInCrystal, username, isAdmin);
		// The filter accepts every item and gives each the same override status, 2. It excludes
		// unchanged-status items in the FileNet translator.
		jiAnnotationFilter overrideAllFilter = new jiAnnotationFilter() {
			@Override
			public int getOverrideStatus(jiAnnotationItem item) {
				return 2;
			}
			@Override
			public int acceptEx(jiAnnotationItem item) {
				return 1;
			}
			@Override
			public boolean accept(jiAnnotationItem item) {
				return true;
			}
			@Override
			public boolean isIncludeStatusUnchangedInFileNetTranslator() {
				return false;
			}
		};
		// Tells the translator whether all model pages come from one source.
		boolean singleDocument = isAllPagesFromSingleSource();
		// The translation is built entirely in memory before anything is written to the file.
		byte[] result = translator.getTranslation(annotationsInCrystal, crystalHelper, false, null, getEncoding(), singleDocument, isAdmin, null, false, overrideAllFilter, true);
		ByteArrayInputStream bais = new ByteArrayInputStream(result);
		jiOutputStreamWrapper wrapper = new jiOutputStreamWrapper(annotationFileToWriteTo);
		try {
			jiIOUtil.pipe(bais, wrapper);
		} finally {
			// Both streams are closed even when piping fails.
			jiIOUtil.closeQuietly(wrapper);
			jiIOUtil.closeQuietly(bais);
		}
	}


	/**
	 * Adds the annotations to the document, resetting them to the given page number.
	 */
	private void addAnnotationsToDocument(Annotations annotations, List<Annotation> annots, int pageNum){
		// A null list is a no-op, so callers may pass lookup results unchecked.
		if(annots != null){
			for(Annotation annot : annots){
				// Each annotation is moved to pageNum with resetToPage, and that result is what
				// gets appended.
				annotations.append(annot.resetToPage(pageNum));
			}
		}
	}

	/**
	 * Stores the editable annotations mapped against their annotation URI.
	 *
	 * @param page the page whose original source may have an editable annotation prototype
	 * @throws AnnotationParseException
	 * @throws IOException
	 */
	private void storeEditableAnnotationsForPage(final DocBuilderPage page) throws IOException, AnnotationParseException{
		//Get the annotation prototype from the document.
		URI uri = page.getOriginalSource().getAnnotationLocation();
		// Each annotation location is read and parsed once, then reused for later pages from the
		// same source.
		if (uri != null && !this.editableAnnotationsMap.containsKey(uri)) {
			Annotations documentAnnotations = readEditableAnnotations(uri);
			this.editableAnnotationsMap.put(uri, documentAnnotations);
		}
		else {
			// This branch runs both when the source has no annotation location and when its URI is
			// already cached. It resets the handler by detecting the format of the literal marker
			// string.
			handler = getAnnotationHandler("[EMPTY]"); //$NON-NLS-1$
		}
	}

	/**
	 * Stores the autoredaction annotations mapped against their document URI.
	 *
	 * @param page the page whose original document is checked for autoredactions
	 * @throws IOException
	 * @throws ServiceException
	 */
	private void storeAutoRedactAnnotationsForPage(final DocBuilderPage page) throws IOException, ServiceException{
		//Get the document location of the page's original source.
		URI uri = page.getOriginalSource().getDocumentLocations().get(0);
		// Only sources not yet cached are looked up. A null result is not stored, so the lookup
		// repeats for the source's next page.
		if(!this.autoredactAnnotationsMap.containsKey(uri)){
			Annotations autoredactionAnnotations = readAutoRedactionAnnotations(uri);
			if(autoredactionAnnotations != null){
				this.autoredactAnnotationsMap.put(uri, autoredactionAnnotations);
			}
		}
	}

	/**
	 * Stores the pass-through, non-editable, annotations mapped against their document URI.
	 *
	 * @param page the page whose original document is checked for pass-through, non-editable, annotations.
	 * @throws IOException
	 * @throws AnnotationParseException
	 * @throws ServiceException
	 */
	private void storePassThroughAutoRedactAnnotationsForPage(final DocBuilderPage page) throws IOException, AnnotationParseException, ServiceException{
		URI uri = page.getOriginalSource().getDocumentLocations().get(0);
		// Same caching rule as for auto-redactions. The lookup may throw when pass-through is not
		// configured.
		if(!this.passThroughAutoredactAnnotationsMap.containsKey(uri)){
			Annotations autoredactionAnnotations = readPassThroughAutoRedactionAnnotations(uri);
			if(autoredactionAnnotations != null){
				this.passThroughAutoredactAnnotationsMap.put(uri, autoredactionAnnotations);
			}
		}
	}

	/**
	 * The configured annotation encoding, or UTF-8 when it is empty. It is used to decode, parse,
	 * save and translate annotations.
	 */
	private String getEncoding(){
		String returnVal = request.getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_ENCODING);
		if(jiUtil.isEmpty(returnVal)){
			returnVal = "UTF-8";
		}
		return returnVal;
	}

	@Override
	public void close() throws IOException {
		// Releases the private environment and config that the constructor created under the
		// random id.
		if(this.env != null){
			this.env.releaseResources();
		}
		if(this.config != null){
			this.config.releaseResources();
		}
		this.handler = null;
	}

	/**
	 * Returns a remapped URL for image stamp resources and null for any other stamp text.
	 */
	private String getStampUrl(jiAnnotationItem item){
		String stampUrl = null;
		String stampText = item.getText();
		if(ImageStampUtils.isImageStampResource(stampText)){
			String sourceString = ImageStampUtils.getImageStampURLFromResource(stampText);
			URL context = jiCommonUtil.getCodeBase();
			// A URL resolved from the config is preferred. Otherwise the stamp source is appended
			// to the code base URL.
			String newURLString = ImageStampUtils.getContextImageStampUrl(sourceString, this.request.getDocumentConfig(), env, true);
			if(newURLString == null){
				newURLString = context + sourceString;
			}
			// The final URL is remapped through the servlet's URL remapper before use.
			stampUrl = jiURLRemapper.createNew(this.servlet.getParentId(), this.servlet.getConfigurationProperties()).remapExternalURL(newURLString);
		}
		return stampUrl;
	}

	@Override
	public Rectangle getImageSize(jiAnnotationItem item) throws Exception {
		String stampFileUrl = getStampUrl(item);
		Rectangle imageSize = item.getRectangle(true).getRect();
		double scalingFactor = item.getScaleFactor();
		final URI theURI;
		// The stamp URL is validated before any URI is created or any document is requested.
		jiURLUtils.validateNotUnredactPrototypes(stampFileUrl);
		theURI = jiURLUtils.createURI(stampFileUrl, servlet);
		final jiDefaultDocumentDataSource source = new jiDefaultDocumentDataSource(null, theURI);
		// A minimal request for the stamp image. It has the PRO_SERVER license type, the request's
		// document config, and mostly null or default values.
		DocumentRequest builtRequest = new DocumentRequest() {
			@Override
			public Map<String, Serializable> getSessionMap() {                  return null;                                           }
			@Override
			public LicenseProvider.LicenseType getLicenseType() {               return LicenseProvider.BuiltinLicenseType.PRO_SERVER;  }
			@Override
			public String getLoggingPrefix() {                                  return null;                                           }
			// Every call returns a new random id, so each request is identified separately.
			@Override
			public String getDocumentId() {                                     return "uuid://" + UUID.randomUUID().toString();      }
			@Override
			public jiDocumentDataSource getDocumentDataSource() {               return null == source ? null : source;                 }
			@Override
			public String getRenderHash() {                                     return null;                                           }
			@Override
			public int getRenderXResolution() {                                 return -1;                                             }
			@Override
			public String getLanguage() {                                       return null;                                           }
			@Override
			public jiDocumentConfig getDocumentConfig() {                       return request.getDocumentConfig();                    }
			@Override
			public Cookie[] getCookies() {                                      return null;                                           }
			@Override
			public Map<String, List<String>> getHeaders() {                     return null;                                           }
			@Override
			public Map<String, String> getRawConfig() {                         return null;                                           }
		};
		// Render info for the stamp is fetched through the servlet, and page info for its first
		// page is generated from it.
		RenderInformation ri = this.servlet.getDocInfos().getRenderInfo(builtRequest, null);
		jiPageInfo pInfo = this.servlet.generatePageInfo(ri, ri.getPageInfo(1), builtRequest, 1);
		// setSize changes only width and height. The location taken from the item's rectangle is
		// kept.
		imageSize.setSize((int) (pInfo.getWidth() * scalingFactor), (int) (pInfo.getHeight() * scalingFactor));
		return imageSize;
	}

	/**
	 * Finishes parsing each item with the given helper and its own page number. Any page number of
	 * 0 or less throws IllegalAccessException before the set is translated.
	 */
	private void finishParseAnnotationItem(jiAnnotationParseHelper helper, jiAnnotations annotations, String filenetUserId, boolean isAdmin) throws IllegalAccessException {
		for(int i = 0; i < annotations.size(); i++){
			jiAnnotationItem item = annotations.getAnnotationAt(i);
			int pageNumber = item.getPageNumber(-1);
			if( pageNumber > 0 ) {
				item.finishParse(helper, null, pageNumber, filenetUserId);
			} else {
				throw new IllegalAccessException("Unable to finish parsing the annotation item during document build. The page number of an annotation must be greater than 0."); //$NON-NLS-1$
			}
		}
	}
}
