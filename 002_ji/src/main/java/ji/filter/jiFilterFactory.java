package ji.filter;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ji.document.datasource.LocalDocumentSource;
import ji.filter.external.jiDecoderDefinition;
import ji.filter.png.jiFilterPng;
import ji.image.jiImageHeader;
import ji.io.Entitlement;
import ji.io.jiFileFormatException;
import ji.io.jiFileRead;
import ji.io.jiFilterUnlicensedException;
import ji.logging.jiLogManagerProxy;
import ji.logging.jiLogger;
import ji.util.jiUtil2;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 * Finds the filter for a document and loads its first header. Candidate filters are built fresh
 * for each document (filters keep per-document state), ordered so that those claiming the
 * document's MIME type come first, and asked isFileType: the first sure match (1) wins, else the
 * first likely one (2), else the first that could not test the file (6). A filter that fails to
 * load with a format error that allows other filters hands over to the next candidate.
 */
public final class jiFilterFactory {

	/** Filter index of the MS Outlook message filter. */
	public static final int FILTER_MSG = 10;
	/** Filter index of the RFC822 message filter. */
	public static final int FILTER_EML = 11;
	public static final int FILTER_DOCX = 13;
	public static final int FILTER_PPTX = 14;
	public static final int FILTER_XLSX = 15;
	public static final int FILTER_MSG_HTML = 18;
	public static final int FILTER_MSG_RTF = 19;
	public static final int FILTER_EML_HTML = 20;
	public static final int FILTER_EML_RTF = 21;
	/** The universal viewing conversion, from which office annotations migrate. */
	public static final int FILTER_UNIVERSAL = 23;

	/**
	 * Annotation filter ids by filter index; annotations are saved under these, so they never
	 * change. Indexes without an entry have no id of their own.
	 */
	private static final String[] FILTER_IDS = new String[24];
	static {
		// The array has 24 entries, ending at FILTER_UNIVERSAL; an index constant above 23 needs a
		// larger array.
		FILTER_IDS[0] = "TIFF";
		FILTER_IDS[1] = "JPEG";
		FILTER_IDS[2] = "PNG";
		FILTER_IDS[3] = "PDF";
		FILTER_IDS[4] = "HTML";
		FILTER_IDS[FILTER_MSG] = "MSG";
		FILTER_IDS[FILTER_EML] = "EML";
		FILTER_IDS[FILTER_DOCX] = "DOCX";
		FILTER_IDS[FILTER_PPTX] = "PPTX";
		FILTER_IDS[FILTER_XLSX] = "XLSX";
		FILTER_IDS[FILTER_MSG_HTML] = "MSG-HTML";
		FILTER_IDS[FILTER_MSG_RTF] = "MSG-RTF";
		FILTER_IDS[FILTER_EML_HTML] = "EML-HTML";
		FILTER_IDS[FILTER_EML_RTF] = "EML-RTF";
		FILTER_IDS[FILTER_UNIVERSAL] = "UV";
	}

	/**
	 * The isFileType result for a filter that could not test the file. Such filters are tried
	 * last, and their failures do not stop detection.
	 */
	private static final int NOT_TESTED = 6;

	private jiFilterFactory() {
	}

	/**
	 * The annotation filter id for a filter index, or null for an unknown index.
	 */
	public static String getFilterId(int filterIndex, String parentId) {
		if (filterIndex < 0 || filterIndex >= FILTER_IDS.length) {
			return null;
		}
		return FILTER_IDS[filterIndex];
	}

	/**
	 * Detects the filter of a document and loads the header of pageNumber.
	 *
	 * @param fullLoad          false loads the page metadata only
	 * @param timed             logs how long detection took
	 * @param isErrorPage       the document is an error page: a failed detection gives null
	 * @param preferredFilter   used without detection when given
	 * @param originalFilter    for a document transformed from another format, the filter, module,
	 *                          format and MIME type of the original; the header then reports these
	 */
	public static jiImageHeader detectFilter(Object sourcePath, jiFileRead ras, String filename,
			LocalDocumentSource localFilename, jiStatusListener statusListener, jiFilterContext parent,
			String mimeType, String fullMimeType, String parentId, boolean thumbnail, int thumbnailWidth,
			int thumbnailHeight, int pageNumber, boolean fullLoad, int viewMode, Dimension viewSize,
			boolean printing, boolean timed, boolean useFileCaching, Map<String, String> customParameters,
			boolean isBackgroundImage, boolean isAnnotationImageStamp, boolean isErrorPage,
			jiFilter preferredFilter, String originalFilter, String originalModule, String originalFormat,
			String originalMimeType) throws Exception {

		// The finally block logs the time even when detection throws.
		long start = System.currentTimeMillis();
		jiFilterHeader header = new jiFilterHeader(sourcePath, ras, filename, localFilename, statusListener,
				pageNumber, mimeType, fullMimeType, parent, thumbnail, thumbnailWidth, thumbnailHeight, parentId,
				viewMode, viewSize, printing, useFileCaching, true, customParameters, isBackgroundImage,
				isAnnotationImageStamp);
		try {
			List<jiFilter> candidates = new ArrayList<jiFilter>();
			// A preferred filter is the only candidate. detect takes it without a type test or
			// isEnabled check, and refuses the load if the filter is unlicensed.
			if (preferredFilter != null) {
				candidates.add(preferredFilter);
			} else {
				candidates = orderCandidates(createFilters(parent, parentId), mimeType, fullMimeType, filename);
			}
			jiImageHeader imageHeader = detect(candidates, header, !fullLoad, parentId, preferredFilter != null);
			// Only a wrapped filter is replaced by the transformed-file filter, which keeps the
			// wrapped filter's license state.
			if (imageHeader != null && originalFilter != null && imageHeader.fileFilter instanceof jiWrappedFilter) {
				jiFilter filter = imageHeader.fileFilter;
				jiFilterTransformedFile transformed = new jiFilterTransformedFile(parentId, originalFilter,
						originalModule, originalFormat, originalMimeType, (jiWrappedFilter) filter,
						filter.isLicensed(parentId));
				imageHeader.fileFilter = transformed;
				imageHeader.originalFormat = originalFormat;
				imageHeader.originalFilter = originalFilter;
				imageHeader.originalMimetype = originalMimeType;
			}
			return imageHeader;
		} catch (Exception e) {
			// For an error page the exception is logged and null returned; otherwise it goes to
			// the caller.
			if (isErrorPage) {
				jiLogManager.handleException(parentId, e);
				return null;
			}
			throw e;
		} finally {
			if (timed) {
				jiLogManager.logText(parentId, "Filter detection for " + filename + " took "
						+ (System.currentTimeMillis() - start) + " ms");
			}
		}
	}

	/**
	 * Detects the filter of a container document (an email, an archive) whose attachments are
	 * to be read. The header is loaded as the document itself, without transformation overrides
	 * unless allowOverrides is set, in which case the custom parameters name the original format.
	 */
	public static jiImageHeader detectAttachmentFilter(Object sourcePath, jiFileRead ras, String filename,
			LocalDocumentSource localFilename, jiStatusListener statusListener, boolean renderAnnotations,
			jiFilterContext parent, String mimeType, String fullMimeType, String parentId, boolean thumbnail,
			int thumbnailWidth, int thumbnailHeight, int pageNumber, boolean fullLoad, int viewMode,
			Dimension viewSize, boolean printing, boolean timed, boolean useFileCaching,
			Map<String, String> customParameters, boolean returned, boolean allowOverrides, boolean isErrorPage)
			throws Exception {
		String originalFilter = null;
		String originalModule = null;
		String originalFormat = null;
		String originalMimeType = null;
		// Without allowOverrides no original is named, so no transformed-file filter is made.
		if (allowOverrides && customParameters != null) {
			originalFilter = customParameters.get("originalfilter");
			originalModule = customParameters.get("originalmodule");
			originalFormat = customParameters.get("originalformat");
			originalMimeType = customParameters.get("originalmimetype");
		}
		jiFilterHeader header = new jiFilterHeader(sourcePath, ras, filename, localFilename, statusListener,
				pageNumber, mimeType, fullMimeType, parent, thumbnail, thumbnailWidth, thumbnailHeight, parentId,
				viewMode, viewSize, printing, useFileCaching, renderAnnotations, customParameters, false, false);
		try {
			List<jiFilter> candidates = orderCandidates(createFilters(parent, parentId), mimeType, fullMimeType,
					filename);
			jiImageHeader imageHeader = detect(candidates, header, !fullLoad, parentId, false);
			if (imageHeader != null && originalFilter != null && imageHeader.fileFilter instanceof jiWrappedFilter) {
				jiFilter filter = imageHeader.fileFilter;
				imageHeader.fileFilter = new jiFilterTransformedFile(parentId, originalFilter, originalModule,
						originalFormat, originalMimeType, (jiWrappedFilter) filter, filter.isLicensed(parentId));
			}
			if (timed && imageHeader != null) {
				jiLogManager.logText(parentId, "Attachment container " + filename + " opened with "
						+ imageHeader.fileFilter.getFilterName() + (returned ? "" : " (internal)"));
			}
			return imageHeader;
		} catch (Exception e) {
			if (isErrorPage) {
				jiLogManager.handleException(parentId, e);
				return null;
			}
			throw e;
		}
	}

	/**
	 * Every filter the server holds, in default order: the raster image formats first, then
	 * email, office, PDF, RTF, the conversion engine's formats and HTML. Filters other than the
	 * raster ones are loaded by class name, so a filter whose module is not installed is left out.
	 */
	static List<jiFilter> createFilters(jiFilterContext parent, String parentId) {
		// This order is the tie-breaker in detect: among filters with the same test result, the
		// earlier one is tried first.
		List<jiFilter> filters = new ArrayList<jiFilter>();
		filters.add(new jiFilterTIFF(parentId, null));
		filters.add(new jiFilterJPGFast());
		filters.add(new jiFilterPng());
		filters.add(new jiFilterGIF(parentId));
		filters.add(new jiFilterBMP(parentId));
		Class<?>[] byId = {int.class};
		Class<?>[] byContext = {String.class, jiFilterContext.class};
		add(filters, parentId, "ji.filter.email.jiFilterMSG", byId, FILTER_MSG);
		add(filters, parentId, "ji.filter.email.jiFilterEML", byId, FILTER_EML);
		// The office filters and the external decoders need a context; without one they are left
		// out.
		if (parent != null) {
			add(filters, parentId, "ji.filter.office.san.docx.jiFilterDocX", byContext, parentId, parent);
			add(filters, parentId, "ji.filter.office.san.pptx.jiFilterPptX", byContext, parentId, parent);
			add(filters, parentId, "ji.filter.office.asp.xslx.jiFilterXlsX", byContext, parentId, parent);
			addExternalFilter(filters, parent, parentId, new jiJavaPDFDecoderDefinition(parent, parentId));
			addExternalFilter(filters, parent, parentId, new GalranixRTFDecoderDefinition(parent, parentId));
		}
		addInsoFilter(filters, parentId);
		add(filters, parentId, "ji.filter.pdf.jiFilterPDFJava", new Class<?>[0]);
		add(filters, parentId, "ji.filter.jiFilterHTML", new Class<?>[0]);
		filters.add(new jiFilterText());
		// Every filter gets the parent id, including those built without one.
		for (jiFilter filter : filters) {
			filter.setParentId(parentId);
		}
		return filters;
	}

	/**
	 * The external filter running the decoder of a definition (the Java PDF decoder, the RTF
	 * decoder), with a decoder environment on the document's context.
	 */
	private static void addExternalFilter(List<jiFilter> filters, jiFilterContext parent, String parentId,
			jiDecoderDefinition definition) {
		// Building the decoder environment is inside the catch too. A missing DecoderEnv class or
		// a failing getEmbeddedImageDecoder therefore leaves the filter out instead of failing
		// detection.
		try {
			Object environment = Class.forName("ji.filter.external.DecoderEnv")
					.getConstructor(jiEmbeddedImageDecoder.class, jiLogger.class, jiFilterContext.class, String.class)
					.newInstance(parent.getEmbeddedImageDecoder(false, definition.getFilterName()),
							new jiLogManagerProxy(parentId, jiLogManager.TraceParameter.TRACE_FILTER), parent, parentId);
			add(filters, parentId, "ji.filter.external.jiFilterExternal",
					new Class<?>[] {jiDecoderDefinition.class, jiDecoderEnvironment.class}, definition, environment);
		} catch (Throwable t) {
			logMissingFilter(parentId, "ji.filter.external.jiFilterExternal", t);
		}
	}

	/**
	 * The conversion engine's formats: the engine converts the document to PDF, which the PDF
	 * filter then shows. Licensed by the PDF Rendition Engine module.
	 */
	private static void addInsoFilter(List<jiFilter> filters, String parentId) {
		try {
			// This PDF filter is its own instance, not the one added to the list. If its class is
			// missing, the conversion filter is left out too. The license check runs once, when
			// the list is built.
			jiWrappedFilter pdf = (jiWrappedFilter) Class.forName("ji.filter.pdf.jiFilterPDFJava").getConstructor()
					.newInstance();
			String name = Entitlement.Module.PDFRE.getName();
			add(filters, parentId, "ji.filter.InsoFilter", new Class<?>[] {String.class, String.class, String.class,
					String.class, String.class, jiWrappedFilter.class, boolean.class}, parentId, name, null, name,
					null, pdf, jiUtil2.isPDFRELicAvailable(parentId));
		} catch (Throwable t) {
			logMissingFilter(parentId, "ji.filter.InsoFilter", t);
		}
	}

	private static void add(List<jiFilter> filters, String parentId, String className, Class<?>[] types,
			Object... args) {
		try {
			// Catching Throwable also covers a NoClassDefFoundError from a module's missing
			// dependencies and a constructor that does not match types. The filter is then left
			// out, and logged only when filter tracing is on.
			filters.add((jiFilter) Class.forName(className).getConstructor(types).newInstance(args));
		} catch (Throwable t) {
			logMissingFilter(parentId, className, t);
		}
	}

	private static void logMissingFilter(String parentId, String className, Throwable t) {
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
			jiLogManager.logText(parentId, "Filter " + className + " not available: " + t);
		}
	}

	/**
	 * Puts filters that claim the MIME type first, keeping the default order otherwise.
	 */
	private static List<jiFilter> orderCandidates(List<jiFilter> filters, String mimeType, String fullMimeType,
			String filename) {
		// This is a stable split that keeps the default order within each group. A claim on either
		// MIME type is enough.
		List<jiFilter> first = new ArrayList<jiFilter>();
		List<jiFilter> rest = new ArrayList<jiFilter>();
		for (jiFilter filter : filters) {
			boolean claims = (fullMimeType != null && filter.isDefinitelySupportedMimeType(fullMimeType))
					|| (mimeType != null && filter.isDefinitelySupportedMimeType(mimeType));
			if (claims) {
				first.add(filter);
			} else {
				rest.add(filter);
			}
		}
		first.addAll(rest);
		return first;
	}

	private static jiImageHeader detect(List<jiFilter> candidates, jiFilterHeader header, boolean metadataOnly,
			String parentId, boolean forced) throws Exception {
		boolean trace = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER);
		List<jiFilter> sure = new ArrayList<jiFilter>();
		List<jiFilter> likely = new ArrayList<jiFilter>();
		List<jiFilter> untested = new ArrayList<jiFilter>();
		String format = getExtension(header.filename, header.mimeType);
		for (jiFilter filter : candidates) {
			// A forced filter counts as a sure match without being tested or checked for being
			// enabled.
			if (forced) {
				sure.add(filter);
				break;
			}
			if (!filter.isEnabled(parentId)) {
				continue;
			}
			int result;
			try {
				// Each test starts at the beginning of the file, whatever the previous filter
				// left.
				header.ras.seek(0);
				result = filter.isFileType(header.ras, header.fullMimeType, format, header.parent, true,
						header.filename, header.localFilename, header.statusListener, true);
			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
				// A test that throws counts as no match. Results other than 1, 2 and 6 drop the
				// filter.
				result = 0;
			}
			if (trace) {
				jiLogManager.logText(parentId, "Filter " + filter.getFilterName() + " file type test: " + result);
			}
			if (result == 1) {
				sure.add(filter);
			} else if (result == 2) {
				likely.add(filter);
			} else if (result == NOT_TESTED) {
				untested.add(filter);
			}
		}
		List<jiFilter> ordered = new ArrayList<jiFilter>(sure);
		ordered.addAll(likely);
		ordered.addAll(untested);

		Exception lastError = null;
		for (jiFilter filter : ordered) {
			// An unlicensed filter that only likely matched is skipped, but its error is kept. It
			// is reported when no other filter loads the file.
			if (!filter.isLicensed(parentId)) {
				lastError = new jiFilterUnlicensedException(jiMsgConstants.filterNotLicensed,
						new String[] {filter.getUserVisibleFilterName(format)}, null);
				if (sure.contains(filter)) {
					// the document is of this filter's format: it is refused, not shown by another
					throw lastError;
				}
				continue;
			}
			try {
				header.ras.seek(0);
				jiImageHeader imageHeader = filter.loadImageHeader(header, metadataOnly);
				// A null header passes on to the next filter without recording an error.
				if (imageHeader != null) {
					// A filter may name another filter as the file's filter, and that choice is
					// kept.
					if (imageHeader.fileFilter == null) {
						imageHeader.fileFilter = filter;
					}
					if (imageHeader.filename == null) {
						imageHeader.filename = header.filename;
					}
					if (imageHeader.localFilename == null) {
						imageHeader.localFilename = header.localFilename;
					}
					return imageHeader;
				}
			} catch (jiFileFormatException e) {
				lastError = e;
				// The failed filter is closed before the next one reads the same file.
				filter.close(null, header.parent);
				if (!e.canTryOtherFilters()) {
					throw e;
				}
			} catch (Exception e) {
				// a filter that could not test the file may fail on it; a filter that
				// recognised the file reports its own failure
				if (!untested.contains(filter)) {
					throw e;
				}
				lastError = e;
				filter.close(null, header.parent);
			}
		}
		if (lastError != null) {
			throw lastError;
		}
		// Reached when no filter gave a header and none failed, as when no candidate matched at
		// all.
		throw new jiFileFormatException(header.filename);
	}

	/**
	 * The short format of the document: the MIME type when it is already short, else the file
	 * name extension in lower case.
	 */
	private static String getExtension(String filename, String mimeType) {
		// Examples: mimeType "pdf" gives "pdf", and "application/pdf" with "a.PDF" gives "pdf". A
		// name without an extension gives mimeType back, which may be a full type or null.
		if (mimeType != null && mimeType.indexOf('/') < 0) {
			return mimeType.toLowerCase(Locale.ENGLISH);
		}
		if (filename != null) {
			int dot = filename.lastIndexOf('.');
			if (dot >= 0 && dot < filename.length() - 1) {
				return filename.substring(dot + 1).toLowerCase(Locale.ENGLISH);
			}
		}
		return mimeType;
	}
}
