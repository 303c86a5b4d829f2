/*
 * Converts documents in the listed MIME types to PDF with an external export program, encrypts
 * that PDF into a cache file, and hands it to the inherited PDF filter, which produces the image
 * header and pages. loadImageHeader runs exportDocument at most once per instance and keeps the
 * PDF document source and its reader in fields. getPalette and close then use those fields, so
 * loadImageHeader must run before getPalette. The export also receives the view mode and the known
 * font directories as options.
 */
package ji.filter;

import com.ibm.dv.inso.ix.InsoExport;
import com.ibm.dv.inso.sdk.ExportStatusCode;
import com.ibm.dv.platform.PlatformInstallerFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import ji.annotate.jiAnnotationParseHelper;
import ji.annotate.jiAnnotations;
import ji.document.datasource.FileLocalDocumentSource;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocumentConfig;
import ji.fontfinder.FontFinderFactory;
import ji.image.jiImageHeader;
import ji.io.Entitlement;
import ji.io.jiFileFormatException;
import ji.io.jiFileImpl;
import ji.io.jiFileRead;
import ji.io.jiIOUtil;
import ji.secure.EncryptionFilterOutputStream;
import ji.util.jiSystemInfoUtil;
import ji.util.jiUtil;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.TraceLoggerImpl;
import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 *  The purpose of the inso filter is to convert documents from a number of formats 
 *  to PDF. Once in PDF, the inherited filter produces an image from the PDF.
 */
public class InsoFilter extends jiFilterTransformedFile {

	// the list of support MIME types including the backwards compatible MIME types
	private final static List<String> supportedTypeList = Arrays.asList(new String[] { 
		"image/cals",
		"image/dicom",
		"image/pcx",
		"image/x-pcx",
		"application/vnd.ibm.modcap",
		"image/x-dcx",
		"application/vnd.lotus-1-2-3",
		"application/x-lotus123",
		"application/vnd.lotus-freelance",
		"application/x-lotus-freelance",
		"application/vnd.lotus-wordpro",
		"application/x-lotus-wordpro",
		"application/vnd.oasis.opendocument.graphics",
		"application/vnd.oasis.opendocument.presentation",
		"application/vnd.oasis.opendocument.spreadsheet",
		"application/vnd.oasis.opendocument.text",
		"application/x-vnd.oasis.opendocument.graphics",
		"application/x-vnd.oasis.opendocument.presentation",
		"application/x-vnd.oasis.opendocument.spreadsheet",
		"application/x-vnd.oasis.opendocument.text",
		"application/rtf",
		"application/x-rtf",
		"text/richtext"
	});
	/**
	 * Lookup set built from the list; isMimeTypeSupported lowercases its argument first, so
	 * entries must stay lowercase.
	 */
	private static final HashSet<String> supportedMimeTypes = new HashSet<String>(supportedTypeList);

	/** the document source of the conversion engine output file */
	private LocalDocumentSource exportedDocumentSource;
	/**
	 * Reader on the encrypted PDF, opened in exportDocument, used by loadImageHeader and
	 * getPalette, and closed in close.
	 */
	private jiFileRead exportedDocumentRas;
	
	public InsoFilter(
		String name,
		String fullMimeType,
		String identificationString,
		String shortMimeType,
		String specificMimeTypes,
		jiWrappedFilter wrappedFilter,
		boolean supportsLocalDocumentSource) {
		
		// The identificationString argument is not passed on; the PDFRE module name takes its
		// place.
		super(
			name,
			fullMimeType,
			Entitlement.Module.PDFRE.getName(),
			shortMimeType,
			specificMimeTypes,
			wrappedFilter,
			supportsLocalDocumentSource);
	}
	
	/**
	 * Encrypt the PDF file into a new temporary cache file.
	 * @param in the unencrypted PDF file
	 * @return the encrypted file
	 * @throws Exception
	 */
	private File encodeOutputFile(File in) throws Exception {
		jiCacheFile exportedCache = jiCacheFile.getCacheFile(parentId);
		// The temp file comes from the cache tied to parentId, so it lives alongside that
		// document's other cached files.
		File out = new File(exportedCache.getTempFilename(true));
		
		FileInputStream fis = null;
		EncryptionFilterOutputStream fos = null;
		
		// Both streams are closed in finally even if the pipe fails; closing fos flushes the
		// buffered output, so the file is complete only after this block.
		try {
			fos = new EncryptionFilterOutputStream(
					new BufferedOutputStream(new FileOutputStream(out)));

			fis = new FileInputStream(in);
			jiIOUtil.pipe(fis, fos);
		} finally {
			jiIOUtil.closeQuietly(fis);
			jiIOUtil.closeQuietly(fos);
		}
		
		return out;
	}

	/**
	 *  Exports the document to PDF and returns the data source for the encrypted
	 *  PDF document. IO failures are reported as a jiFileFormatException.
	 *  <p>
	 *  Called from loadImageHeader.
	 */
	private LocalDocumentSource exportDocument(jiFilterHeader header) throws Exception {
		LocalDocumentSource tempDocumentSource = null;

		// get the export program ready
		try {
			File program = PlatformInstallerFactory.installProgram(
				new TraceLoggerImpl(this, getLogPrefix(),
					jiLogManager.TraceParameter.TRACE_FILTER,
					jiLogManager.TraceParameter.TRACE),
				parentId);

			// get temp files ready for PDFRE
			File in = new File(jiCacheFile.getCacheFile(parentId).getTempFilename(true));
			// The export program works on file paths, so the source is copied to a temp file
			// first; the original reader is then closed because only the copy is read from here
			// on.
			header.ras.getDocumentSource().copyToFilesystem(in.getCanonicalPath(), parentId, false);
			header.ras.close();
			File out = new File(jiCacheFile.getCacheFile(parentId).getTempFilename()).getCanonicalFile();

			// run the export
			InsoExport export = new InsoExport(in, out, 0, program, 0);
			Map<String, String> options = new HashMap<String, String>();
			// The ssfittopage option takes its value from the PDFRE_VIEW_MODE setting for this
			// document.
			options.put("ssfittopage", jiDocumentConfig.getStr(header.parentId, jiDocumentConfig.PDFRE_VIEW_MODE));
			
			// set font paths
			options = setFontDirectories(options);

			ExportStatusCode result = export.export(options);
			// Any status other than SCCERR_OK becomes a jiFileFormatException with code 322,
			// carrying the numeric code, its text and the source file name.
			if (result.getCode() != ExportStatusCode.SCCERR_OK.getCode()) {
				File sourceFile = new File(header.ras.getDocumentSource().getOriginalSource());
				throw new jiFileFormatException(
						322,
						header.fullMimeType,
						"PDF Rendition Engine export of file failed with exit code ("
								+ result.getCode()
								+ ") "
								+ result.getCodeText()
								+ " for "
								+ sourceFile.getName(),
						null,
						false);
			}

			// encode it
			File pdfFile = encodeOutputFile(out);

			// The finally block deletes the unencrypted export output whether or not opening the
			// reader succeeds; pdfFile is kept because it backs the returned document source.
			try {
				exportedDocumentRas = new jiFileImpl(
						pdfFile.getCanonicalPath(),
						false,
						false,
						0,
						parentId,
						true,
						true,
						false);
			} finally {
				if (out != null) {
					// the unencrypted export output is no longer needed
					out.delete();
				}
			}

			// ship it...
			tempDocumentSource = new FileLocalDocumentSource(pdfFile, "application/pdf", true);
		} catch (IOException e) {
			// Only IOExceptions are turned into a fhFileNotRec error here; other exceptions,
			// including the export failure above, propagate unchanged.
			throw new jiFileFormatException(jiMsgConstants.fhFileNotRec, header.fullMimeType, 
					"PDF Rendition Engine export failed for " + header.filename, e, false);
		}

		return tempDocumentSource;
	}
	
	public int isFileType(jiFileRead ras, String fullMimeType, String shortMimeType, jiFilterContext filterContext, boolean isTransformedFile, String originalMimeType, LocalDocumentSource documentSource, jiStatusListener statusListener, boolean isEncrypted) {
		int retVal = 0;
		// The decision rests on the MIME type alone; the file content in ras is not examined, and
		// 1 means supported, 0 not.
		if (InsoFilter.isMimeTypeSupported(fullMimeType)) {
			retVal = 1;
		}

		return retVal;
	}

	public String getFilterName() {
		return Entitlement.Module.PDFRE.getName();
	}

	public jiImageHeader loadImageHeader(jiFilterHeader header, boolean validationOnly)
			throws Exception {
		
		// The export runs only on the first call; later calls, such as for other pages, reuse the
		// stored PDF source.
		if (exportedDocumentSource == null) {
			exportedDocumentSource = exportDocument(header);
		}

		jiImageHeader imageHeader = null;
		
		if (exportedDocumentSource != null) {
			// The new header points the inherited filter at the PDF source and reader while
			// copying the page, view and thumbnail settings from the caller's header.
			jiFilterHeader filterHeader = new jiFilterHeader(
					exportedDocumentSource, // local document source
					exportedDocumentRas,
					exportedDocumentRas.getUniqueIdentifier(),
					exportedDocumentSource,
					header.statusListener,
					header.pageNumber,
					header.mimeType,
					header.fullMimeType,
					header.parent,
					header.thumbnail,
					header.thumbnailWidth,
					header.thumbnailHeight,
					header.parentId,
					header.viewMode,
					header.viewSize,
					header.printing,
					header.useFileCaching,
					header.renderAnnotations,
					header.customParameters,
					header.isBackgroundImage, 
					header.isAnnotationImageStamp);
			imageHeader = super.loadImageHeader(
					filterHeader,
					validationOnly);
			if (imageHeader != null) {
				// The original MIME types are restored so callers see the source format rather
				// than PDF, and the filter identity is reported as PDFRE version v1.
				imageHeader.fullMimeType = header.fullMimeType;
				imageHeader.mimeType = header.mimeType;

				imageHeader.filterId = Entitlement.Module.PDFRE.getCode();
				imageHeader.moduleName = Entitlement.Module.PDFRE.getName();
				imageHeader.filterVersion = "v1";
			}
		} else {
			throw new jiFileFormatException(jiMsgConstants.fhFileNotRec, header.fullMimeType, 
					"PDF Rendition Engine exported document was not created for " + header.filename, null, false);
		}
		
		return imageHeader;
	}
	
	public void close(jiImageHeader imageHeader, jiFilterContext filterContext) {
		// The parent's resources are released first; an IOException on closing the PDF reader is
		// logged for parentId rather than thrown.
		super.close(imageHeader, filterContext);

		try {
			if (exportedDocumentRas != null) {
				exportedDocumentRas.close();
			}
		}
		catch (IOException e) {
			jiLogManager.handleException(parentId,  e);
		}
	}

	/**
	 * The ras argument is not used; the palette is read from the exported PDF reader.
	 */
	public int[] getPalette(jiFileRead ras, jiImageHeader imageHeader, 
			String customParameters) throws Exception {
		// get the palette of the correct image
		return super.getPalette(exportedDocumentRas,
				imageHeader, customParameters);
	}

	public static boolean isMimeTypeSupported(String mimeType) {
		// Lowercasing makes the match case-insensitive, so "Application/RTF" matches
		// "application/rtf".
		mimeType = jiUtil.toLowerCase(mimeType);
		return supportedMimeTypes.contains(mimeType);
	}
	
	/**
	 * Return false. Annotations cannot be saved by this filter.
	 */
	public boolean canSaveAnnotations() {
		return false;
	}

	/**
	 * Returns null for every input.
	 */
	public jiAnnotations getAnnotations(
			jiFileRead ras,
			jiAnnotations annotations,
			jiImageHeader imageHeader,
			jiStatusListener statusListener,
			jiAnnotationParseHelper helper,
			String imagePath,
			int startPageNum,
			boolean getOnlyHiddenAnnots,
			int annotApiVersion)
			throws Exception {
		// we do not support PDF annotations
		return null;
	}
	
	/**
	 * Set the fontdirectory option for the export
	 */
	private Map<String, String> setFontDirectories(Map<String, String> options) {
		
		String fonts = "";
		List<String> resultDirs = FontFinderFactory.get(parentId, null, null).getFontDirs();

		// Directories are joined with the platform path separator; on Windows ["C:/fonts",
		// "D:/more"] becomes "C:\fonts;D:\more".
		if (resultDirs != null && resultDirs.size() > 0) {
			fonts = replaceSeparators(resultDirs.get(0));
			for (int i=1; i<resultDirs.size(); i++) {
				fonts+= java.io.File.pathSeparator + replaceSeparators(resultDirs.get(i));
			}
			
			// The option is added only when the joined string is not empty, leaving the export's
			// default font lookup otherwise.
			if (!jiUtil.isEmpty(fonts)) {
				options.put("fontdirectory", fonts);
			}
		}
		
		return options;
	}
	
	/**
	 * Replace the path separators with the OS value 
	 */
	private String replaceSeparators(String str) {
		try {
			// The pattern is a regex, so "\\\\" matches one backslash; Windows turns forward
			// slashes into backslashes and other systems do the reverse, with quoteReplacement
			// keeping a backslash literal in the replacement.
			String reg = (jiSystemInfoUtil.isWindows()) ? "/" : "\\\\";
			return str.replaceAll(reg, Matcher.quoteReplacement(File.separator));
		}
		catch (Exception e) {}
		
		// Reached only when the replacement throws, returning the path unchanged.
		return str;
	}
	
}
