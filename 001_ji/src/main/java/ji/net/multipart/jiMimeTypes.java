package ji.net.multipart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import valritor.util.jiExtensionUtil;

public class jiMimeTypes {

	/**
	 * indexes into the mimeTypes array. should match order as listed in the array
	 */
	protected static final int PRO_VIEWABLE = 0;
	protected static final int VIRTUAL_VIEWABLE = 1;
	protected static final int STREAMABLE = 2;
	protected static final int TRANSFORMABLE = 3;
	protected static final int REDACTABLE = 4;
	protected static final int BUILDABLE = 5;
	protected static final int MIME_TYPE_IDX = 6;
	protected static final int ICON_BASENAME = 8;
	protected static final int MIME_TYPE_EXT_STD = 9;

	private static final String ATT = "attachment";
	private static final String DOC = "document";
	private static final String SPR = "spreadsheet";
	private static final String PRE = "presentation";
	private static final String PRO = "project";
	private static final String IMG = "image";
	private static final String AUD = "audio";
	private static final String VID = "video";
	private static final String ZIP = "zip";
	protected static final String BIN = "binary";
	private static final String EML = "email";
	private static final String PDF = "acrobat";
	private static final String CAD = "design";
	private static final String TXT = "textdoc";
	private static final String XML = "xml";
	private static final String CSS = "css";
	private static final String JS = "js";
	private static final String WEB = "web";
	private static final String DB = "database";
	private static final String PUB = "dtpublisher";

	/**
	 * These full MIME Types should be used instead of strings in order to reduce typos and source changes.
	 */
	public static final String fullMimeTypeXlsNonStd = "application/msexcel";
	public static final String fullMimeTypeXls = "application/vnd.ms-excel";
	public static final String fullMimeTypeXlsx = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

	public static final String fullMimeTypePpt = "application/vnd.ms-powerpoint";
	public static final String fullMimeTypePptNonStd = "application/mspowerpoint";
	public static final String fullMimeTypePptx = "application/vnd.openxmlformats-officedocument.presentationml.presentation";

	public static final String fullMimeTypeDoc = "application/msword";
	public static final String fullMimeTypeDocx = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	public static final String fullMimeTypeEML = "message/rfc822";
	public static final String fullMimeTypeMsg = "application/vnd.ms-outlook";

	public static final String fullMimeTypeTiff = "image/tiff";
	public static final String fullMimeTypePdf = "application/pdf";

	public static final String fullMimeTypeAnt = "text/vnd.ibm.viewone-annotations+ant";
	public static final String fullMimeTypeP8Ant = "text/vnd.ibm.viewone-annotations-p8+ant";
	public static final String fullMimeTypeP8Xml = "text/vnd.ibm.viewone-annotations-p8+xml";

	public static final String fullMimeTypeImgCals = "image/cals";
	public static final String fullMimeTypeDicom = "image/dicom";
	public static final String fullMimeTypePCX = "image/pcx";
	public static final String fullMimeTypeXPCX = "image/x-pcx";
	public static final String fullMimeTypeXdcx = "image/x-dcx";

	public static final String fullMimeTypeModcap = "application/vnd.ibm.modcap";

	public static final String fullMimeTypeLotus123 = "application/vnd.lotus-1-2-3";
	public static final String fullMimeTypeXLotus123 = "application/x-lotus123";

	public static final String fullMimeTypeLotusFreelance = "application/vnd.lotus-freelance";
	public static final String fullMimeTypeXLotusFreelance = "application/x-lotus-freelance";

	public static final String fullMimeTypeLotusWordPro = "application/vnd.lotus-wordpro";
	public static final String fullMimeTypeXLotusWordPro = "application/x-lotus-wordpro";

	public static final String fullMimeTypeOasisGraphics = "application/vnd.oasis.opendocument.graphics";
	public static final String fullMimeTypeOasisPresent = "application/vnd.oasis.opendocument.presentation";
	public static final String fullMimeTypeOasisSpread = "application/vnd.oasis.opendocument.spreadsheet";
	public static final String fullMimeTypeOasisText = "application/vnd.oasis.opendocument.text";
	public static final String fullMimeTypeOasisXGraphics = "application/x-vnd.oasis.opendocument.graphics";
	public static final String fullMimeTypeOasisXPresent = "application/x-vnd.oasis.opendocument.presentation";
	public static final String fullMimeTypeOasisXSpread = "application/x-vnd.oasis.opendocument.spreadsheet";
	public static final String fullMimeTypeOasisXText = "application/x-vnd.oasis.opendocument.text";

	public static final String fullMimeTypeRTF = "application/rtf";
	public static final String fullMimeTypeXRTF = "application/x-rtf";

	public static final String fullMimeTypeRichText = "text/richtext";

	/**
	 * hashtables for each type of lookup
	 */
	protected static Hashtable<String, Object> mimeToExtension = new Hashtable<String, Object>();
	protected static Hashtable<Object, String> extensionToMime = new Hashtable<Object, String>();
	protected static Hashtable<Object, Object> iconTable = new Hashtable<Object, Object>();
	protected static Set<String> notRedactableSet = new HashSet<String>();
	protected static HashSet<String> streamableSet = new HashSet<String>();
	protected static HashSet<String> transformableSet = new HashSet<String>();
	protected static HashSet<String> buildableSet = new HashSet<String>();

	public static final String defaultMimetype = "application/octet-stream";
	public static final String defaultFileExtension = "*";
	public static final String tiff_format = "tiff";
	public static final String tiff_extension = "tif";

	/**
	 * Each instance copies the static non-redactable set when it is constructed. Later calls to
	 * setRedactable do not reach instances that already exist, and instance changes never touch
	 * the static set.
	 */
	private Set<String> configNotRedactableSet = new HashSet<String>(notRedactableSet);

	/* extensions here will be filed by std mime type on reverse lookup
	*/
	protected static final Object[][] mimeTypes = {
			{"1", "1", "1", "1", "1", "0", "application/msword", "Microsoft Word", DOC, "doc", "dot"},
			{"1", "1", "0", "0", "1", "0", new String[]{"application/msexcel", "application/vnd.ms-excel"}, "Microsoft Excel", SPR, "xls", "xla", "xlc", "xlm", "xlt"},
			{"1", "1", "1", "1", "1", "0", new String[]{"application/vnd.ms-outlook", "application/x-filenet-filetype-msg"}, "Microsoft Outlook", EML, "msg"},
			{"1", "1", "1", "1", "1", "0", new String[]{"application/vnd.ms-powerpoint", "application/mspowerpoint"}, "Microsoft PowerPoint", PRE, "ppt", "pps", "pot"},
			{"1", "0", "0", "0", "1", "0", "application/vnd.ms-project", "Microsoft Project", PRO, "mpp"},
			{"1", "0", "0", "0", "1", "0", "application/vnd.ms-works", "Microsoft Works", DOC, "wcm", "wdb", "wks", "wps"},
			{"1", "1", "1", "1", "1", "0", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "Microsoft Word", DOC, "docx"},
			{"1", "1", "0", "0", "1", "0", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "Microsoft Excel", SPR, "xlsx"},
			{"1", "1", "1", "1", "1", "0", "application/vnd.openxmlformats-officedocument.presentationml.presentation", "Microsoft PowerPoint", PRE, "pptx"},

			{"1", "0", "0", "0", "1", "0", "application/vnd.sun.xml.writer", "OpenOffice Text", DOC, "sxw", "stw"},
			{"1", "0", "0", "0", "1", "0", "application/vnd.sun.xml.calc", "OpenOffice Spreadsheed", SPR, "sxc", "stc"},
			{"1", "0", "0", "0", "1", "0", "application/vnd.sun.xml.impress", "OpenOffice Presentation", PRE, "sxi", "sti"},

			{"1", "0", "0", "0", "0", "0", "application/vnd.filenet.im-cold", "FileNet COLD", IMG, "FOB"},
			{"1", "0", "0", "0", "0", "0", "application/x-cold", "FileNet Image", IMG, "FOB"},
			{"1", "0", "0", "0", "0", "0", "application/vnd.filenet.im-image", "FileNet Image", IMG, "FOB"},
			{"1", "0", "0", "0", "0", "0", "application/vnd.filenet.im-form", "FileNet Form", IMG, "FOB"},
			{"1", "0", "0", "0", "0", "0", "application/vnd.filenet.im-other", "FileNet Document", IMG, "FOB"},

			{"1", "0", "0", "0", "1", "0", "application/vnd.adobe.photoshop", "Photoshop", IMG, "psd"},
			{"1", "0", "1", "0", "1", "0", "application/x-filenet-filetype-msg", "Microsoft Outlook", EML, "msg"},
			{"1", "1", "1", "0", "1", "1", "application/pdf", "PDF", PDF, "pdf"},
			{"1", "1", "0", "0", "1", "0", "application/rtf", "RTF", DOC, "rtf"},
			{"0", "1", "0", "0", "1", "0", "text/richtext", "RichText", DOC, "rtx"},
			{"1", "0", "0", "0", "1", "0", "application/acad", "AutoCad (NCSA)", CAD, "dwg"},
			{"0", "0", "0", "0", "0", "0", "application/x-compress", "Compressed", ZIP, "z"},
			{"0", "0", "0", "0", "0", "0", "application/x-zip-compressed", "Compressed", ZIP, "zip"},
			{"0", "0", "0", "0", "0", "0", "application/x-compressed", "Compressed", ZIP, "tgz"},
			{"0", "0", "0", "0", "0", "0", "application/x-gzip", "GNU Zip", ZIP, "gz", "gzip"},
			{"0", "0", "0", "0", "0", "0", "application/x-javascript", "JavaScript", JS, "js"},
			{"0", "0", "0", "0", "0", "0", "application/x-msaccess", "Microsoft Access", DB, "mdb"},
			{"1", "0", "0", "0", "1", "0", "application/x-mspublisher", "Microsoft Publisher", PUB, "pub"},
			{"1", "0", "0", "0", "0", "0", "application/x-mswrite", "Microsoft Write", DOC, "wri"},
			{"0", "0", "0", "0", "0", "0", "application/zip", "ZIP", ZIP, "zip"},
			{"0", "0", "0", "0", "1", "0", "application/octet-stream", "Unknown", BIN, "*"},

			{"1", "0", "0", "0", "1", "0", "application/vnd.oasis.opendocument.chart", "Open Office Chart", SPR, "odc"},
			{"1", "0", "0", "0", "1", "0", "application/vnd.oasis.opendocument.chart-template", "Open Office Chart Template", SPR, "otc"},
			{"1", "1", "0", "0", "1", "0", "application/vnd.oasis.opendocument.presentation", "Open Office Presentation", PRE, "odp", "fodp"},
			{"1", "1", "0", "0", "1", "0", "application/vnd.oasis.opendocument.spreadsheet", "Open Office Spreadsheet", SPR, "ods", "fods"},
			{"1", "1", "0", "0", "1", "0", "application/vnd.oasis.opendocument.text", "Open Office Text Document", DOC, "odt", "fodt"},
			{"1", "0", "0", "0", "1", "0", "application/vnd.oasis.opendocument.text-web", "Open Office Web Document", DOC, "oth"},

			{"0", "1", "0", "0", "1", "0", "application/vnd.oasis.opendocument.graphics", "Open Office Graphics", IMG, "odg", "fodg"},
			{"0", "1", "0", "0", "1", "0", "application/vnd.lotus-1-2-3", "Lotus Spreadsheets", SPR, "123"},
			{"0", "1", "0", "0", "1", "0", "application/vnd.lotus-freelance", "Lotus Freelance", PUB, "pre"},
			{"0", "1", "0", "0", "1", "0", "application/vnd.lotus-wordpro", "Lotus WordPro", DOC, "lwp"},

			{"1", "1", "1", "1", "1", "0", "message/rfc822", "Standard Email", EML, "eml", "mht", "mhtml"},

			{"1", "0", "0", "0", "1", "0", "image/vnd.dwg", "AutoCad", CAD, "dwg"},
			{"1", "0", "0", "0", "1", "0", "image/vnd.dxf", "AutoCad", CAD, "dxf"},
			{"1", "1", "0", "0", "1", "0", "image/bmp", "Bitmap", IMG, "bmp", "dib"},
			{"1", "1", "0", "0", "1", "0", "image/gif", "GIF", IMG, "gif"},
			{"1", "1", "0", "0", "1", "0", new String[]{"image/jpeg", "image/jpg", "image/pjpeg"}, "JPEG", IMG, "jpg", "jpeg", "jpo"},
			{"1", "1", "0", "0", "1", "0", "image/jp2", "JPEG2000", IMG, "jp2"},
			{"1", "0", "0", "0", "1", "0", "image/svg+xml", "SVG", IMG, "svg"},
			{"1", "1", "1", "0", "1", "1", "image/tiff", "TIFF", IMG, "tif", "tiff"},
			{"1", "1", "0", "0", "1", "0", new String[]{"image/png", "image/x-png"}, "PNG", IMG, "png"},
			{"1", "0", "0", "0", "1", "0", "image/x-cmu-raster", "Raster", IMG, "ras"},
			{"1", "0", "0", "0", "1", "0", "image/x.djvu", "DjVu", IMG, "djv", "djvu"},
			{"0", "1", "0", "0", "1", "0", "image/pcx", "PiCture eXchange", IMG, "pcx"},
			{"0", "1", "0", "0", "1", "0", "image/x-pcx", "PiCture eXchange", IMG, "pcx"},
			{"0", "1", "0", "0", "1", "0", "image/x-dcx", "Document Picture Exchange", IMG, "dcx"},

			{"1", "1", "0", "0", "1", "0", "text/plain", "Plain Text", TXT, "txt", "properties"},
			{"0", "0", "0", "0", "1", "0", "text/html", "HTML", WEB, "html", "htm", "stm"},
			{"0", "0", "0", "0", "1", "0", new String[]{"text/xml", "application/xml"}, "XML", XML, "xml"},
			{"0", "0", "0", "0", "1", "0", "text/css", "CSS", CSS, "css"},
			{"0", "0", "0", "0", "0", "0", "text/javascript", "JavaScript", JS, "js"},
			{"0", "0", "0", "0", "0", "0", "audio/basic", "basic audio", AUD, "au", "snd"},
			{"0", "0", "0", "0", "0", "0", "audio/mid", "midi", AUD, "mid", "rmi"},
			{"0", "0", "0", "0", "0", "0", "audio/mpeg", "MPEG audio", AUD, "mp3"},
			{"0", "0", "0", "0", "0", "0", "audio/x-aiff", "AIFF audio", AUD, "aif", "aifc", "aiff"},
			{"0", "0", "0", "0", "0", "0", "audio/x-mpegurl", "MPEG URL audio", AUD, "m3u"},
			{"0", "0", "0", "0", "0", "0", "audio/x-pn-realaudio", "Real Audio", AUD, "ra", "ram"},
			{"0", "0", "0", "0", "0", "0", "audio/x-wav", "Wave Audio", AUD, "wav"},
			{"0", "0", "0", "0", "0", "0", "audio/x-ms-wma", "Microsoft Audio", AUD, "wma"},
			{"0", "0", "0", "0", "0", "0", "audio/x-ms-wmv", "Microsoft Audio", AUD, "wmv"},
			{"0", "0", "0", "0", "0", "0", "video/mpeg", "MPEG Video", VID, "mp2", "mpa", "mpe", "mpeg", "mpg", "mpv2"},
			{"0", "0", "0", "0", "0", "0", "video/quicktime", "Quicktime Movie", VID, "mov", "qt"},
			{"0", "0", "0", "0", "0", "0", "video/x-la-asf", "ASF Video", VID, "lsf", "lsx"},
			{"0", "0", "0", "0", "0", "0", "video/x-ms-asf", "ASF Video", VID, "asf", "asr", "asx"},
			{"0", "0", "0", "0", "0", "0", "video/x-msvideo", "AVI Video", VID, "avi"},
			{"0", "0", "0", "0", "0", "0", "video/x-sgi-movie", "Movie", VID, "movie"},

			{"1", "0", "0", "0", "0", "0", "application/postscript", "Postscript", DOC, "ps"},
			{"1", "0", "0", "0", "0", "0", "application/vnd.hp-HPGL", "HP Graphics Language", DOC, "hpgl"},

			{"0", "0", "0", "0", "0", "0", "text/vnd.ibm.viewone-annotations+ant", "ViewONE annotations", TXT, "ant"},
			{"0", "0", "0", "0", "0", "0", "text/vnd.ibm.viewone-annotations-p8+ant", "FILENET INI annotations", TXT, "ant"},
			{"0", "0", "0", "0", "0", "0", "text/vnd.ibm.viewone-annotations-p8+xml", "FILENET XML annotations", TXT, "xml"},
	};

	/**
	 * All entries are lower case, and isEmail lowercases its argument before checking membership.
	 */
	private static final List<String> EMAIL_MIMETYPES_YES_I_KNOW_THIS_IS_AWFUL_CODE_I_AM_VERY_SORRY_BUT_THIS_CLASS_NEEDS_REWRITING_ANYWAY = Arrays.asList(fullMimeTypeMsg, "application/x-filenet-filetype-msg", fullMimeTypeEML);

	/*
	 * Fill the lookup tables and feature sets from the mimeTypes array.
	 */
	static {
		for (int i = 0; i < mimeTypes.length; i++) {
			Object[] entry = mimeTypes[i];
			String stdMimeType;
			String[] names;
			// Column MIME_TYPE_IDX holds either one String or a String[] of aliases. The first
			// alias is the standard type that extensions map back to.
			if (entry[MIME_TYPE_IDX] instanceof String) {
				stdMimeType = (String) entry[MIME_TYPE_IDX];
				names = new String[]{stdMimeType};
			} else {
				names = (String[]) entry[MIME_TYPE_IDX];
				stdMimeType = names[0];
			}
			for (int j = 0; j < names.length; j++) {
				if ("1".equals(entry[STREAMABLE]))
					streamableSet.add(names[j]);
				if ("1".equals(entry[TRANSFORMABLE]))
					transformableSet.add(names[j]);
				if ("1".equals(entry[BUILDABLE]))
					buildableSet.add(names[j]);
				if ("0".equals(entry[REDACTABLE]))
					notRedactableSet.add(names[j]);
				// Every alias gets the same feature flags and icon, so a lookup by any alias
				// behaves like the standard type.
				iconTable.put(names[j], entry[ICON_BASENAME]);
			}
			// This is a plain put, so a MIME type listed in more than one row keeps the standard
			// extension of the last such row. application/x-filenet-filetype-msg appears twice and
			// maps to "msg" either way.
			for (String name : names) {
				mimeToExtension.put(name, entry[MIME_TYPE_EXT_STD]);
			}
			// The icon table also holds keys made of MIME type plus standard extension, for
			// example "application/pdfpdf". These share one table with plain MIME types and bare
			// extensions.
			for (int j = 0; j < names.length; j++) {
				iconTable.put(names[j] + entry[MIME_TYPE_EXT_STD], entry[ICON_BASENAME]);
			}
			// Columns from MIME_TYPE_EXT_STD to the end are all extensions, and the first of them
			// is the standard one. Column 7, the display name, is never read here.
			for (int j = MIME_TYPE_EXT_STD; j < entry.length; j++) {
				String extKey = ((String) entry[j]).toLowerCase();
				iconTable.put(extKey, entry[ICON_BASENAME]);
				if (!extensionToMime.containsKey(extKey))
					extensionToMime.put(extKey, stdMimeType);
			}
		}
	}


	/**
	 * Adjusts the instance's set of non-redactable mimetypes. Separate mimetypes with commas within a string.
	 *
	 * @param _removeTypes Mimetypes to allow redaction for.
	 * @param _addTypes    Mimetypes to disallow redaction for.
	 */
	public void initialise(String _removeTypes, String _addTypes) {
		StringTokenizer st = null;

		/** allow redaction of configured mime types
		 */
		if (_removeTypes != null) {
			// StringTokenizer skips empty tokens, so "a,,b" yields only "a" and "b".
			st = new StringTokenizer(_removeTypes, ",");
			while (st.hasMoreTokens())
				configNotRedactableSet.remove(st.nextToken().trim());
		}

		/** disallow redaction of configured mime types
		 */
		if (_addTypes != null) {
			st = new StringTokenizer(_addTypes, ",");
			while (st.hasMoreTokens())
				configNotRedactableSet.add(st.nextToken().trim());
		}
	}

	/**
	 * This method checks if mimeType is known in the object.
	 */
	public boolean isKnownMimeType(String mimeType) {
		// Exact, case-sensitive match against every alias in the table.
		return mimeToExtension.containsKey(mimeType);
	}

	/**
	 * This method allows mime types to be denied redaction at runtime, or subsequently allowed it.
	 *
	 * @param mimeType   Mime type to set properly.
	 * @param redactable This will allow redaction if true, this will disallow redaction if false.
	 */
	public void setRedactableMimeType(String[] mimeType, boolean redactable) {
		// A null array is ignored. Null elements are ignored by the single-value overload.
		if (mimeType == null) return;

		int idx;

		for (idx = 0; idx < mimeType.length; idx++) {
			setRedactableMimeType(mimeType[idx], redactable);
		}
	}


	/**
	 * This method allows mime types to be denied redaction at runtime, or subsequently allowed it.
	 *
	 * @param mimeType   Mime type to set properly.
	 * @param redactable This will allow redaction if true, this will disallow redaction if false.
	 */
	public void setRedactableMimeType(String mimeType, boolean redactable) {
		// Changes only this instance's set, and stores the value exactly as given, without
		// lowercasing.
		if (mimeType == null) return;

		if (redactable)
			configNotRedactableSet.remove(mimeType);
		else
			configNotRedactableSet.add(mimeType);
	}

	/**
	 * This method checks if mimeType is redactable from the object instance.
	 */
	public boolean isRedactableMimeType(String mimeType) {
		// The argument is lowercased with the English locale before the check. A null mimeType
		// throws NullPointerException.
		return (!configNotRedactableSet.contains(mimeType.toLowerCase(Locale.ENGLISH)));
	}

	/**
	 * This method returns true if mimeType = "application/octet-stream".
	 *
	 * @param mimeType String MIME type.
	 * @return boolean result.
	 */
	public static boolean isDefault(String mimeType) {
		return defaultMimetype.equals(mimeType);
	}

	/**
	 * Get all the MIME-Types which can be ProViewable.
	 *
	 * @return String[] Array of MIME-Type strings of definitely ProViewable MIME-Types.
	 */
	public static String[] getProViewableTypes() {
		return getTypesForViewer(PRO_VIEWABLE);
	}

	public static String[] getVirtualViewableTypes() {
		return getTypesForViewer(VIRTUAL_VIEWABLE);
	}

	/**
	 * Check if a document of the given MIME-Type can be buildable.
	 *
	 * @param mimeType The MIME-Type.
	 * @return boolean 'true' if the MIME-Type is buildable.
	 */
	public static boolean isBuildable(String mimeType) {
		// Case-sensitive lookup.
		return buildableSet.contains(mimeType);
	}

	/**
	 * Get all the MIME-Types which are viewable by the viewer at the given column.
	 *
	 * @return String[] Array of MIME-Type strings viewable by that viewer.
	 */
	private static String[] getTypesForViewer(int codeIndex) {
		int i, j;
		List<String> l = new ArrayList<String>();
		Object o = null;

		for (i = 0; i < mimeTypes.length; i++) {
			if ("1".equals(mimeTypes[i][codeIndex])) {
				o = mimeTypes[i][MIME_TYPE_IDX];
				if (o instanceof String[]) {
					String[] mt = (String[]) o;
					int num = mt.length;
					for (j = 0; j < num; j++) {
						l.add(mt[j]);
					}
				} else {
					l.add((String) o);
				}
			}
		}
		return l.toArray(new String[l.size()]);
	}


	/**
	 * Add a new entry or remove an entry from the 'notRedactable' set.
	 *
	 * @param mimeType   String of MIME type to change on.
	 * @param redactable boolean to state wanted result.
	 */
	public static void setRedactable(String mimeType, boolean redactable) {
		if (redactable) {
			notRedactableSet.remove(mimeType);
		} else {
			notRedactableSet.add(mimeType);
		}
	}


	/**
	 * Check for definite streamable MIME-Type.
	 *
	 * @param mimeType The MIME-Type to check for.
	 * @return Boolean 'true' if the MIME-Type is definitely streamable.
	 */
	public static boolean isStreamable(String mimeType) {
		// Case-sensitive lookup that covers every alias of rows flagged streamable.
		return streamableSet.contains(mimeType);
	}


	/**
	 * Check for definite transformable MIME-Type.
	 *
	 * @param mimeType The MIME-Type to check for.
	 * @return Boolean 'true' if the MIME-Type is definitely transformable.
	 */
	public static boolean isTransformable(String mimeType) {
		return transformableSet.contains(mimeType);
	}


	/**
	 * Read the current setting for a specific MIME on the redactable band.
	 *
	 * @param mimeType MIME type or extension to check.
	 */
	public static int getRedactable(String mimeType) {
		int ret = 1;

		// A direct hit on the MIME type, as given, decides the result at once.
		if (notRedactableSet.contains(mimeType)) {
			ret = 0;
		} else {
			if (iconTable.contains(mimeType)) {
				ret = notRedactableSet.contains(mimeType) ? 0 : 1;
			} else {
				// The value is treated as an extension and looked up case-insensitively.
				mimeType = getMimeType(mimeType);
				if (mimeType != null)
					ret = notRedactableSet.contains(mimeType) ? 0 : 1;
			}
		}
		return ret;
	}


	/**
	 * Read the current setting for a specific MIME on the redactable band.
	 *
	 * @param mimeType MIME type or extension to check.
	 */
	public static String getRedactableStr(String mimeType) {
		return Integer.toString(getRedactable(mimeType));
	}


	/**
	 * @param _extension MIME type extension.
	 * @param _default   Default.
	 * @return String MIME type key.
	 */
	public static final String getMimeType(String _extension, String _default) {
		String p = extensionToMime.get(_extension.toLowerCase());
		if (p == null)
			p = _default; // grasp at the staw...
		return p;
	}


	/**
	 * @param _extension MIME type extension.
	 * @return String MIME type key.
	 */
	public static final String getMimeType(String _extension) {
		// falls back to defaultMimetype when the extension has no mapping
		String p = null;
		if (_extension != null)
			p = extensionToMime.get(_extension.toLowerCase());
		if (p == null)
			p = defaultMimetype; // grasp at the staw...
		return p;
	}


	/**
	 * Get the file base name for an icon
	 *
	 * @param _mimeType MIME type key.
	 * @return String Return the icon base filename.
	 */
	public static final String getIconBase(String _mimeType) {
		String iconBase = null;

		if (_mimeType != null)
			iconBase = (String) iconTable.get(_mimeType.toLowerCase());

		return iconBase;
	}


	/**
	 * @param _filename MIME type key of filename.
	 * @param _default  Default.
	 * @return String MIME type key.
	 */
	public static final String getMimeTypeFromFilename(String _filename, String _default) {
		return getMimeType(jiExtensionUtil.getExtension(_filename), _default);
	}


	/**
	 * @param _filename Filename.
	 * @return String Mime Type.
	 */
	public static final String getMimeTypeFromFilename(String _filename) {
		return getMimeType(jiExtensionUtil.getExtension(_filename));
	}


	/**
	 * @param _mimeType Mime type.
	 * @return String File extension given the mime type.
	 */
	public static final String getFileExtension(String _mimeType) {

		if (_mimeType != null) {
			// Parameters after ';' are stripped. For example, "application/pdf; charset=x" becomes
			// "application/pdf", which maps to "pdf". Returns null for unknown types.
			int idx = _mimeType.indexOf(';');
			if (idx != -1 && idx > 1)
				_mimeType = _mimeType.substring(0, idx).trim();
			return (String) mimeToExtension.get(_mimeType.toLowerCase());
		} else {
			return null;
		}
	}

	/**
	 * @return The attachment file.
	 */
	public static final String getAttachmentFile() {
		return ATT;
	}

	/**
	 * Determine the MIME extension from a file extension.
	 *
	 * @param _ext String file extension.
	 * @return String MIME extension.
	 */
	public static final String getMimeExtensionFromExt(String _ext, String _fileType, String _mimeType) {
		String ext = "";

		// First prefer fileType.
		if (_fileType != null && _mimeType != null) {
			ext = _fileType.toLowerCase().trim();
		} else if (_ext != null && !_ext.isEmpty()) {
			ext = _ext.toLowerCase();
		}

		// Checking for unknown types (cases when sent type = unknown/unknown).
		if (ext != null && !ext.isEmpty() && ext.toLowerCase().startsWith("unknown")) {
			ext = (_ext != null) ? _ext.toLowerCase() : "";
		}

		// Any type mentioning pdf maps to the pdf extension
		if (ext != null && !ext.isEmpty() && ext.toLowerCase().indexOf("pdf") >= 0) {
			ext = "pdf";
		}
		return ext;
	}


	/**
	 * Determine the MIME extension from a filename or extension.
	 */
	public static final String getMimeExtension(String _filename, String _fileType, String _mimeType) {
		// The extension is taken from the filename. Whether fileType or the extension wins follows
		// the rules of getMimeExtensionFromExt.
		String extension = jiExtensionUtil.getExtension(_filename);
		return getMimeExtensionFromExt(extension, _fileType, _mimeType);
	}


	/**
	 * Check if the given file extension is for a TIFF image.
	 *
	 * @param _extension The file extension.
	 * @return true, if it is for a TIFF image.
	 */
	public static final boolean isTIFFExtension(String _extension) {

		if (_extension == null)
			return false;

		// The English locale keeps lowercasing independent of the platform's default locale.
		String l_Extension = _extension.toLowerCase(Locale.ENGLISH);
		return (l_Extension.equals("tif") || l_Extension.equals("tiff"));
	}

	/**
	 * determine if this mimetype is email, and therefore needs different handling
	 */
	public static final boolean isEmail(String _mimeType) {

		if (_mimeType == null)
			return false;
		return EMAIL_MIMETYPES_YES_I_KNOW_THIS_IS_AWFUL_CODE_I_AM_VERY_SORRY_BUT_THIS_CLASS_NEEDS_REWRITING_ANYWAY.contains(_mimeType.toLowerCase(Locale.ENGLISH));
	}


	/**
	 * Determine if the MIME Type is an Excel Spreadsheet
	 */
	public static final boolean isExcel(String _mimeType) {
		if (_mimeType == null) return false;
		// The comparison covers the four spreadsheet spellings listed here, matched after
		// lowercasing with the default locale.
		return fullMimeTypeXls.equals(_mimeType.toLowerCase()) ||
				fullMimeTypeXlsx.equals(_mimeType.toLowerCase()) ||
				fullMimeTypeXlsNonStd.equals(_mimeType.toLowerCase()) ||
				fullMimeTypeOasisXSpread.equals(_mimeType.toLowerCase());
	}


	/**
	 * Determine a list of MIME-Types that supports redaction.
	 *
	 * @return String[] MIME-Types supporting redaction band.
	 */
	public static String[] getRedactableTypes() {
		return getTypesSupported(REDACTABLE);
	}


	/**
	 * Determine a list of MIME-Types that can be streamed.
	 *
	 * @return String[] Streamable MIME-Types.
	 */
	public static String[] getStreamableTypes() {
		return getTypesSupported(STREAMABLE);
	}

	/*
	* Generic-ish method for collating Mime Types
	* supporting a certain feature.
	*/
	private static String[] getTypesSupported(int pos) {
		int i, j;
		List<String> l = new ArrayList<String>();
		Object o = null;

		for (i = 0; i < mimeTypes.length; i++) {
			if ("1".equals(mimeTypes[i][pos])) {
				o = mimeTypes[i][MIME_TYPE_IDX];
				if (o instanceof String[]) {
					String[] mt = (String[]) o;
					int num = mt.length;
					for (j = 0; j < num; j++) {
						l.add(mt[j]);
					}
				} else {
					l.add((String) o);
				}
			}
		}
		return l.toArray(new String[l.size()]);

	}

	/**
	 * Get all the MIME-Types which represent Office documents
	 *
	 * @return String[] Array of Office MIME-Type strings.
	 */
	public static String[] getOfficeTypes() {

		// A new array is built on every call, so callers can modify it without affecting other
		// callers.
		String[] staticArray = {fullMimeTypeXlsNonStd, fullMimeTypeXls,
				fullMimeTypeXlsx, fullMimeTypePpt, fullMimeTypePptNonStd, fullMimeTypePptx,
				fullMimeTypeDoc, fullMimeTypeDocx,
				fullMimeTypeMsg, fullMimeTypeEML};

		return staticArray;
	}
}
