package ji.document;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotateUtils;
import ji.annotate.jiAnnotationException;
import ji.annotate.jiAnnotations;
import ji.annotate.jiSubstitution;
import ji.document.datasource.FileLocalDocumentSource;
import ji.document.datasource.LocalDocumentSource;
import ji.document.datasource.jiDocumentDS;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiUpdatePanel;
import ji.image.MergeScale;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileRead;
import ji.logging.jiLogger;
import ji.net.jiNetCache;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiCleanUp;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiSearchListener;
import ji.v1event.jiStatusListener;
import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

public class 
jiDocument extends jiPanel implements
ActionListener, jiPageListener, jiStatusListener, jiDisplayListener, jiClipListener, jiJavaScriptListener, 
jiCleanUp, ItemListener, jiDispatchListener, jiDocumentListener, jiUpdatePanel, jiJavaScriptFirer, jiSearchCallback,
jiSearchListener, jiDocumentDS, jiFilterContext, jiLogger {

protected final jiDocHandler      document;
	boolean       docIsNewWindow;

	private boolean         useCacheForAnnotations;
	private boolean         stopping;
	private boolean         closing;
	/**
	 * A new instance starts out closed. Annotation error logging also checks this flag.
	 */
	private boolean         closed = true;
	// wrapper around the annotation parser
	private jiAnnotate       annotationProcessor;
	private Map<String, jiSubstitution> templateSubstitutions;

	private Object           annotationsSource;
	private Object           annotationsTemplate;
	private Object           separatorAnnotationsSource;

	private Object           templateValuesFile;

	private Object           backgroundImage;
	private int              backPage = 1; // for background image only
	private Object[]         backgroundImages;

	String                  parentId;
	private boolean         docIsLocal;
	private boolean         userAdmin;
	private String          userId;

	/**
	 * Parses one template substitution line of the form <page> DELIM_1 <from> DELIM_3 <to> DELIM_2
	 * <from> DELIM_3 <to> ... . All three delimiters come from configuration per parentId. A line
	 * that does not split into exactly two parts is ignored.
	 */
	private void parseSubstitution(String line) {

		try {
			StringTokenizer st = new StringTokenizer(line, jiDocumentConfig.getStr(parentId, jiDocumentConfig.ANNOTATION_SUBSTITUTION_DELIM_1));
			if (st.countTokens() == 2) {
				String pageString = jiUtil.strTrim(st.nextToken());
				String orders   = jiUtil.strTrim(st.nextToken());
				// A whitespace-only page field becomes "-1" before parsing. StringTokenizer
				// collapses adjacent delimiters, so a truly empty field never reaches this point.
				if (jiUtil.isEmpty(pageString)) pageString = "-1";
				int pageNumber = jiUtil.parseInt(pageString, 1);
				st = new StringTokenizer(orders, jiDocumentConfig.getStr(parentId, jiDocumentConfig.ANNOTATION_SUBSTITUTION_DELIM_2));
				if (st != null && (st.countTokens() > 0)) {
					while (st.hasMoreTokens()) {
						String instruction = jiUtil.strTrim(st.nextToken());
						// Each instruction has its own try, so one malformed pair is logged and
						// the remaining pairs on the line still get added.
						try {
							StringTokenizer st2 = new StringTokenizer(instruction, jiDocumentConfig.getStr(parentId, jiDocumentConfig.ANNOTATION_SUBSTITUTION_DELIM_3));
							if (st2 != null && (st2.countTokens() == 2)) {
								String from = jiUtil.strTrim(st2.nextToken());
								String to   = jiUtil.strTrim(st2.nextToken());
								// A pair with a blank "from" is dropped. A blank "to" is kept, so
								// the term is replaced with an empty string.
								if (!jiUtil.isEmpty(from)) {
									addTemplateAutoSubstitution(pageNumber, from, to);
								}
							}
						}
						catch (Exception e3) {
							jiLogManager.handleException(parentId, e3);
						}
					}
				}
			}
		}
		catch (Exception e2) {
			jiLogManager.handleException(parentId, e2);
		}
	}

	Color overrideImageForeColor;
	Color [] overrideImageForeColors;
	/**
	 * The single override colour and the colour array exclude each other. Setting one clears the
	 * other.
	 */
	public final void setOverrideImageForeColor(Color foreColor) { 
		overrideImageForeColors = null;
		overrideImageForeColor = foreColor;
	}
	public final void setOverrideImageForeColors(Color[] foreColors) { 
		overrideImageForeColors = foreColors;
		overrideImageForeColor = null;
	}
    // scaling
    public final void setMergeOption(MergeScale mergeOption){
		try { document.setMergeOption(mergeOption); }
		catch (Exception e) { jiLogManager.handleException(parentId, e); }
	}
    public final MergeScale getMergeOption(){
		// The getter falls back to the default when document is null. The setter instead relies on
		// catching the failure.
		if (document == null) return MergeScale.SCALE_DEFAULT;
        return document.getMergeOption();
	}
	public final void setBackgroundImage(Object url, int page) {
		try {
			if (url != null && url instanceof String) {
				// A String is swapped for the URL only when the lookup returns a URL. Otherwise
				// the original String is kept. A failed lookup is logged and the original value is
				// still applied.
				Object locationURL = jiUtil.getURL(null, (String)url, parentId);
				if (locationURL != null && locationURL instanceof URL) {
					url = locationURL;
				}
			}
		}
		catch (Exception e) { 
			jiLogManager.handleException(parentId, e);
		}

		setBackgroundImageCommand(url, page);
	}
	final void setBackgroundImageCommand(Object url, int page) {
		// The single image and the image array exclude each other. Every setter clears the other
		// field, so at most one of them is non-null afterwards.
		backgroundImages = null;		
		if (url instanceof InputStream) {
			try {
				String streamFile = jiCacheFile.getCacheFile(parentId).getTempFilename();
				jiFile out = jiFileFactory.get().createInstance(streamFile, true, false, 0, false, parentId);
				InputStream in = (InputStream) url;
				// Copies only while available() reports pending bytes. A short read is trimmed
				// before writing: if available() says 100 and read() returns 60, only those 60
				// bytes are written.
				while (in.available() > 0) {
					byte[] chunk = new byte[in.available()];
					int count = in.read(chunk);
					if (count < 0) break;
					out.write(count == chunk.length ? chunk : Arrays.copyOf(chunk, count));
				}
				out.close();
				setBackgroundImageAction(streamFile, page);				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (url instanceof byte[] || url instanceof String || url instanceof URL) {
			setBackgroundImageAction(url, page);
		} else {
			backgroundImage = null;		
			backgroundImages = null;
			if (url != null) {
				jiLogManager.logText(parentId, docIsNewWindow+": Background image source must be instance "+
						"of (byte[]) - file data, (String) - filename, or (URL) - URL file");
			}
		}
	}
	private final void setBackgroundImageAction(Object url, int page) {
		backPage = page;
		if (url instanceof byte[] || url instanceof String || url instanceof URL) {
			backgroundImage = url;
		} else {
			backgroundImage = null;		
			if (url != null) {
				jiLogManager.logText(parentId, docIsNewWindow+": Background image source must be instance "+
						"of (byte[]) - file data, (String) - filename, or (URL) - URL file");
			}
		}
	}

	public final void setBackgroundImages(Object[] url, int page) {
		setBackgroundImagesCommand(url, page);
	}
    public boolean hasBackgroundImage(){
		if(document != null) return document.hasBackgroundImage();
        return false;
    }
	final void setBackgroundImagesCommand(Object[] url, int page) {
		// A null array clears both fields and leaves backPage unchanged. Only the Action methods
		// update backPage.
		backgroundImage = null;
		if (url != null) {
			setBackgroundImagesAction(url, page);
		}
		else {
			backgroundImage = null;		
			backgroundImages = null;
		}
	}
	private final void setBackgroundImagesAction(Object[] url, int page) {
		backPage = page;
		if (url != null) {
			backgroundImages = url;
		}
		else {
			backgroundImages = null;
		}
	}
	public final void setTemplateValuesFile(Object sourceURL) {
		templateValuesFile = sourceURL;
	}
	private final void loadAnnotationTemplateValuesFile(URL aURL) {
		jiNetCache net_file = null;
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
				jiLogManager.logText(parentId, 
						docIsNewWindow+": Loading template values file(URL) :  <"+aURL+">");
		}
		
		// The trace line above is written even for a null URL, which returns here without loading
		// anything.
		if (aURL == null) return;
		try {
			jiUtil2.setRetrievalText(false, null); //clear last message;
			jiUtil2.setRetrievalText(null);
			net_file = new jiNetCache(this.parentId);
			net_file.addjiStatusListener(this);

			LocalDocumentSource retrievedFile = net_file.getFile(4,
							aURL, true, useCacheForAnnotations, getPageDescription(),
							strRes(1096), strRes(1097), 
							false, this, this, this);
			// The retrieved copy is removed from the network cache once its substitutions are
			// parsed. The cache object itself is always released in the finally block.
			if(retrievedFile != null){
				loadAnnotationTemplateValuesFile(retrievedFile);
				net_file.removeFile(retrievedFile);
			}
		} catch (Exception e) {
			// Both branches log, so every failure here is logged exactly once.
			boolean handled = false;
			if (!isSuppressEmptyMessages() && !closing && !closed && !stopping && document != null) { 
				jiLogManager.handleException(parentId, e);
				handled = true;
			}
			if (!handled) {
				jiLogManager.handleException(parentId, e);
			}
		} finally {
			if (net_file != null) {
				net_file.releaseResources();
			}
		}
	}
	private final void loadAnnotationTemplateValuesFile(String sFileName) {
		LocalDocumentSource fileSource = new FileLocalDocumentSource(sFileName);
		loadAnnotationTemplateValuesFile(fileSource);
	}
	private final void loadAnnotationTemplateValuesFile(LocalDocumentSource aFile) {
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
			jiLogManager.logText(parentId, docIsNewWindow + ": Loading template values from file :  <" + aFile + ">");
		}
		jiFileRead inFile;

		try {
			if (aFile != null) {

				inFile = jiFileFactory.get().createInstance(aFile, false, false, 0, false, parentId);
				// The whole file is read at once into an array sized from its length, cast to int.
				byte[] data = new byte[(int) inFile.getLengthExcludingExtension()];

				inFile.read(data);
				inFile.close();

				String line = "";

				// Each byte becomes one char with no charset decoding. Both LF and CR end a line,
				// so "a\r\nb" yields "a", "", "b", and the empty middle line is skipped by the
				// check below.
				for (int i = 0; i < data.length; i++) {
					// a line ends at either a linefeed (10) or a carriage return (13)
					if ((data[i] != 10) && (data[i] != 13)) { // New Line
						line += (char) data[i];
					} else {
						if (!jiUtil.isEmpty(line)) {
							parseSubstitution(line);
						}
						line = "";
					}
				}

				// The last line is handled here when the data does not end with a line break.
				if (line.length() > 0) {
					parseSubstitution(line);
				}
				inFile = null;
			}
		} catch (Exception e) {
			boolean handled = false;
			if (!isSuppressEmptyMessages() && !closing && !closed && !stopping && document != null) { 
				jiLogManager.handleException(parentId, e);
				handled = true;
			}
			if (!handled) {
				jiLogManager.handleException(parentId, e);
			}
		}
	}
	public final void addTemplateAutoSubstitution(int page, String termToFind, String replacementTerm) {

		try {
			if (templateSubstitutions == null) templateSubstitutions = new HashMap<String, jiSubstitution>();
			// The key is the map size before insertion, giving "0", "1", "2", ... so repeated
			// terms are stored as separate entries. HashMap does not keep insertion order, and
			// this numeric key is the only record of that order.
			templateSubstitutions.put(""+templateSubstitutions.size(), new jiSubstitution(page, termToFind, replacementTerm));
		}
		catch (Exception e) { 
			jiLogManager.handleException(parentId, e);
		}
	}
	public final void setAnnotationsTemplate(Object url) {
		if (url instanceof InputStream) {
			try {
				String streamFile = jiCacheFile.getCacheFile(parentId).getTempFilename();
				jiFile out = jiFileFactory.get().createInstance(streamFile, true, false, 0, false, parentId);
				InputStream in = (InputStream) url;
				while (in.available() > 0) {
					byte[] chunk = new byte[in.available()];
					int count = in.read(chunk);
					if (count < 0) break;
					out.write(count == chunk.length ? chunk : Arrays.copyOf(chunk, count));
				}
				out.close();
				setAnnotationsTemplateAction(streamFile);				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (url instanceof byte[] || url instanceof String || url instanceof URL) {
			setAnnotationsTemplateAction(url);
		} else {
			annotationsTemplate = null;		
			if (url != null) {
				jiLogManager.logText(parentId, docIsNewWindow+": template source must be instance "+
						"of (byte[]) - file data, (String) - filename, or (URL) - URL file");
			}
		}
	}
	public final Object getAnnotationsSource() {
		return annotationsSource;
	}
	protected final void setAnnotationsSourceAction(Object url) {
		// Strings starting with "V!RF" are stored as given. Any other string is resolved against
		// the code base. If that resolution returns something that is neither String nor URL, the
		// source is cleared.
		if (url instanceof String && !((String)url).startsWith("V!RF")) {
			url = jiUtil.getURL(jiUtil2.getCodeBase(parentId), (String)url, parentId);
		}
		if (url instanceof byte[] || url instanceof String || url instanceof URL) {
			annotationsSource = url;
		} else {
			annotationsSource = null;		
			if (url != null) {
				jiLogManager.logText(parentId, docIsNewWindow+": source must be instance "+
						"of (byte[]) - file data, (String) - filename, or (URL) - URL file");
			}
		}
	}
	
	final void setAnnotationsTemplateAction(Object url) {
		if (url instanceof byte[] || url instanceof String || url instanceof URL) {
			annotationsTemplate = url;
		} else {
			annotationsTemplate = null;		
			if (url != null) {
				jiLogManager.logText(parentId, docIsNewWindow+": template source must be instance "+
						"of (byte[]) - file data, (String) - filename, or (URL) - URL file");
			}
		}
	}

	public final void setSeparatorAnnotationsSource(Object url) {
			if (url instanceof InputStream) {
				try {
					String streamFile = jiCacheFile.getCacheFile(parentId).getTempFilename();
					jiFile out = jiFileFactory.get().createInstance(streamFile, true, false, 0, false, parentId);
					InputStream in = (InputStream) url;
					while (in.available() > 0) {
						byte[] chunk = new byte[in.available()];
						int count = in.read(chunk);
						if (count < 0) break;
						out.write(count == chunk.length ? chunk : Arrays.copyOf(chunk, count));
					}
					out.close();
					setSeparatorAnnotationsSourceAction(streamFile);				
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (url instanceof byte[] || url instanceof String || url instanceof URL) {
				setSeparatorAnnotationsSourceAction(url);
			} else {
				separatorAnnotationsSource = null;		
				if (url != null) {
					jiLogManager.logText(parentId, docIsNewWindow+": source must be instance "+
							"of (byte[]) - file data, (String) - filename, or (URL) - URL file");
				}
			}
		}	
	final void setSeparatorAnnotationsSourceAction(Object url) {
		if (url instanceof byte[] || url instanceof String || url instanceof URL) {
			separatorAnnotationsSource = url;
		} else {
			separatorAnnotationsSource = null;		
			if (url != null) {
				jiLogManager.logText(parentId, docIsNewWindow+": source must be instance "+
						"of (byte[]) - file data, (String) - filename, or (URL) - URL file");
			}
		}
	}	
	private final boolean parseAnnotationFile(byte[] data, boolean errorOn, boolean reload, int searchLow,
	    boolean saverelease) throws Exception {
		boolean success = false;
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
				jiLogManager.logText(parentId, 
						docIsNewWindow+": Loading annotations file from byte data");
		}
			
		// Byte data is first written to a temp cache file and then parsed from there like any file
		// source. Null data returns false.
		if (data != null) {			
			String streamFile =  jiCacheFile.getCacheFile(parentId).getTempFilename();
			jiFile out = jiFileFactory.get().createInstance(streamFile, true, false, 0, false, parentId);
			out.write(data);
			out.close();
			return parseAnnotationFileAction(new FileLocalDocumentSource(streamFile), errorOn, 
				reload, saverelease);
		}
		return success;
	}
	public final void setUseAnnotationCache(boolean whether) {
		useCacheForAnnotations = whether;
	}
	private final boolean parseAnnotationFile(URL url, boolean errorOn, boolean reload, int searchLow,
		boolean saverelease) throws Exception {
			
		if (jiUtil2.isAnnotateAllowed(this.parentId)) {
			if (jiUtil2.isAnnotationStreamEnabled(parentId)) {
				// The stream path parses into a fresh store with globalUse set, so the parsed
				// annotations are applied to this document.
				return parseAnnotationStreamByURL(url, errorOn, reload, searchLow, saverelease, new jiAnnotations(parentId), true, false, true);
			}
			return parseAnnotationFileByURL(url, errorOn, reload, searchLow, saverelease, false);
		}
		else {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
				jiLogManager.logText(parentId, 
						docIsNewWindow+": Denying request to load annotation file because annotate not allowed");
			}
		}
		// Returns true when annotating is not allowed, so callers carry on as if loading had
		// succeeded.
		return true;
	}
	public final boolean parseAnnotationStreamByURL(URL url, boolean errorOn, boolean reload, int searchLow,
			boolean saverelease, jiAnnotations anote, boolean globalUse, boolean toImportXML, boolean doPersist) throws Exception {
		
		boolean success = true;
		try {			
			// Write mode 1 selects XML writing for the parser.
			boolean inWriteMode	= (jiUtil.getAnnotationWritingMode(docIsLocal, parentId) == 1);
			initAnnotationProcessor();
			
			success = jiAnnotateUtils.parseAnnotationFile(url,
				// General processing flags
				errorOn,
				reload,
				searchLow, 
				// Source control flags and params
				useCacheForAnnotations,
				getPageDescription(),
				// Misc flags
				saverelease,
				// Implementation callbacks
				this, // Annotation monitor
				this, // Image Listener
				// Parsing Engine
				parentId,
				annotationProcessor,
				// Application specific params
				getFileNETSystem(),
				userAdmin,
				userId,
				getAnnotationEncoding(),
				// Passing in the substitutions
				this.templateSubstitutions,
				// Setting the annotations store
				anote,
				// Passing in XML writing mode
				inWriteMode,
                docIsLocal,
				toImportXML,
				doPersist);	
			String aError = jiAnnotateUtils.getLastAnnotationError();
			if (globalUse) {
				// A parse counts as good only if it returns true and leaves no last error.
				// Otherwise the store is released instead of applied. With globalUse false the
				// caller keeps the store and decides what to do with it.
				if (!success || !jiUtil.isEmpty(aError)) {
					anote.releaseResources();
				} 
				else {											
					processParsedAnnotations(anote, errorOn, reload);
				}
			}
		} catch (Exception e) {
			// A suppressed error makes the method return true, and the document stays open.
			boolean handled = suppressAnnotationErrorMessage();
			if (!handled && !toImportXML && !closing && !closed && !stopping && document != null) {
				jiLogManager.handleException(parentId, e);					
			}		
			// When saverelease is set, an unsuppressed failure closes the document. For an XML
			// import it is then rethrown wrapped with the source URL. Without saverelease the
			// method only returns false.
			if (saverelease && !handled) {
				closeDocument(false);            				
				if (toImportXML) {
					throw new jiAnnotationException(parentId, e, url.toString());
				}
			} 
			
			if (handled) return true;		
			
			success = false;
			
		}
		
	    return success;
	}
	
	public final boolean parseAnnotationStreamByFile(LocalDocumentSource xmlFile, boolean errorOn, boolean reload, int searchLow,
			boolean saverelease, jiAnnotations anote, boolean globalUse, boolean toImportXML, boolean doPersist) throws Exception {
		
		boolean success = true;
		try {			
			boolean inWriteMode	= (jiUtil.getAnnotationWritingMode(docIsLocal, parentId) == 1);
			initAnnotationProcessor();
			
			success = jiAnnotateUtils.parseAnnotationFile(xmlFile,
				// General processing flags
				errorOn,
				reload,
				searchLow, 
				// Source control flags and params
				useCacheForAnnotations,
				getPageDescription(),
				// Misc flags
				saverelease,
				// Implementation callbacks
				this, // Annotation monitor
				this, // Image Listener
				// Parsing Engine
				parentId,
				annotationProcessor,
				// Application specific params
				getFileNETSystem(),
				userAdmin,
				userId,
				getAnnotationEncoding(),
				// Passing in the substitutions
				this.templateSubstitutions,
				// Setting the annotations store
				anote,
				// Passing in XML writing mode
				inWriteMode,
                docIsLocal,
				toImportXML,
				doPersist);	
			String aError = jiAnnotateUtils.getLastAnnotationError();
			if (globalUse) {
				if (!success || !jiUtil.isEmpty(aError)) {
					anote.releaseResources();
				} 
				else {											
					processParsedAnnotations(anote, errorOn, reload);
				}
			}
		} catch (Exception e) {
			boolean handled = suppressAnnotationErrorMessage();
			if (!handled && !toImportXML && !closing && !closed && !stopping && document != null) {
				jiLogManager.handleException(parentId, e);					
			}		
			// Same rules as the URL variant, except that the rethrown import error carries a
			// resource message instead of the source location.
			if (!handled && saverelease) {
				closeDocument(false);            				
				if (toImportXML) {
					throw new jiAnnotationException(strRes(526)+
					"\n("+e+")");
				}
			} 
			
			if (handled) return true;		
			
			success = false;
			
		}
		
	    return success;
	}
	public jiAnnotations parseAnnotationLines(String[] lines, 
	        int parseOptions,
			jiStatusListener feedback) throws Exception {
		initAnnotationProcessor();
		// Parse the lines with the annotation processor.
		jiAnnotations anote = annotationProcessor.parseAnnotationLines(this, feedback, lines, 
				true,
				true,
				false,
				true);
		
		// The processor is released after each call. The next parse starts from
		// initAnnotationProcessor again.
		releaseAnnotationProcessor();

		return anote;
	}
}
