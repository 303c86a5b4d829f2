/*
 * Parses a burn specification XML document through SAX-style callbacks, collecting annotation
 * data, document configuration parameters, document input parameters, the file URL and metadata.
 * startElement and endElement set mode flags such as processingConfig, processingInput and
 * inAnnot, which text() reads to route character data. Each callback first checks the tag against
 * a nesting stack. Annotations in the burnSpec1 format are built from element attributes, while
 * other formats arrive as a text body that a format-specific handler converts to INI and parses.
 * At endDocument the collected configuration is filtered and handed to the subclass through
 * setDocumentParameters.
 */
package ji.server.burner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import ji.document.ServerConfigFilter;
import ji.document.jiDocumentConfig;
import ji.logging.TraceLogger;
import ji.logging.jiLogger;
import ji.parser.xml.jiXMLDocHandler;
import ji.parser.xml.tag.jiEncValue;
import ji.parser.xml.tag.jiMessageNode;
import ji.server.annotation.AnnotationHandler;
import ji.server.annotation.AnnotationHandlerFactory;
import ji.server.annotation.AnnotationParser;
import ji.server.annotation.Annotations;
import ji.util.jiBase64;
import ji.util.jiParameterMap;
import ji.util.jiStringUtil;
import ji.util.jiUtil;

import valritor.logging.TraceLoggerImpl;
import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;
import valritor.util.jiBaseUtil;

public abstract class BurnSpecXMLDocHandler implements jiXMLDocHandler
{
	/**
	 * Attribute of the configuration root element carrying a URL-encoded codebase URL.
	 */
	private static final String codebaseTag = "codebase";

	/**
	 * When true, page-found and logText messages are written to pwLogger.
	 */
	final boolean boolLogProgress;

	protected TraceLogger pwLogger;

	/**
	 * Set once a redactionpolicy element starts; start and end callbacks then stop handling tags
	 * but still run nesting checks.
	 */
	boolean finished;

	/**
	 * True when the burnspec version compares below 1.2; burnSpec1 annotations are then also kept
	 * per annotation and emitted in reverse order.
	 */
	protected boolean invertedAnnotations;
	/**
	 * Annotation format from the annotations element, defaulting to burnSpec1 when absent or
	 * empty.
	 */
	private String format;
	private boolean inAnnot;
	private String annotationEncoding;
	/**
	 * Set when content-transfer-encoding is base64, so the text body is decoded before conversion.
	 */
	private boolean base64;
	/**
	 * One list of INI lines per annotation, filled only for inverted annotations.
	 */
	private ArrayList<ArrayList<String>> lines;
	/**
	 * INI-style annotation text, built from attributes for burnSpec1 or from the converted text
	 * body otherwise.
	 */
	protected String annotData;
	protected Annotations annotations;

	protected String filename;

	/**
	 * gotConfig marks that the first configuration block has ended, so later ones are ignored.
	 */
	boolean processingConfig, gotConfig;

	protected String conversionFormat;

	/**
	 * Holds configuration block parameters; replaced in place by the filtered set at endDocument.
	 */
	protected final Map<String, String> docConfig = new HashMap<String, String>();

	/**
	 * Collects documentParameter values, from parameter attributes or from name and value child
	 * elements.
	 */
	private final jiParameterMap docInput;
	private boolean processingInput, gotInput;
	/**
	 * Set by name and value elements so the next text() call is taken as the property name or
	 * value.
	 */
	private boolean expectName, expectValue;
	private String inputPropertyName;
	
	protected boolean autoRedactcheckAnnotInfoFilter = false;
	protected boolean autoRedactlimitSupportedTypes = false;

	protected final AnnotationHandlerFactory annotationHandlerFactory;

	protected URL codebase;

	/**
	 * Maps each checked tag to the only tag allowed to enclose it; a parameter may also sit in the
	 * documentParameter block. Tags missing from this map are neither checked nor pushed onto
	 * tagStack.
	 */
	private static HashMap<String, String> validParentMap = new HashMap<>();
	/**
	 * Sentinel parent of the root tag; it sits at the bottom of tagStack.
	 */
	private static final String EMPTY = "<empty>";  // just using this constant for clarity
	static  
	{
		validParentMap.put("burnspec", EMPTY);
		validParentMap.put("documentConfig", "burnspec");
		validParentMap.put("parameter", "documentConfig");
		validParentMap.put("filename", "burnspec");
		validParentMap.put("annotations", "burnspec");
	}

	/**
	 * Open checked tags, with the innermost one on top.
	 */
	private Stack<String> tagStack;
	
	/**
	 * Taken from the metadata attribute of filename or pages; whichever comes last wins.
	 */
	protected String metaData;
	
	public BurnSpecXMLDocHandler(AnnotationHandlerFactory p_annotationHandlerFactory, jiLogger logger,
			boolean boolLogProgress)
	{
		annotationHandlerFactory = p_annotationHandlerFactory;
		docInput = new jiParameterMap();
		pwLogger = new TraceLoggerImpl(logger, "", jiLogManager.TraceParameter.TRACE_ANNOT);
		this.boolLogProgress = boolLogProgress;
		
		tagStack = new Stack<String>();
		// Seeding with EMPTY lets the root burnspec tag match its mapped parent.
		tagStack.push(EMPTY);
	}

	@Override
	public void startElement(String tagNameP, Map<String, String> attributes) throws Exception
	{
		// Runs before the finished test, so nesting is still enforced after a redactionpolicy
		// element.
		validateStartTagLocation(tagNameP);
		
		if (finished)
			return;
		if (tagNameP.equalsIgnoreCase("burnspec"))
		{
			if (jiBaseUtil.compare(attributes.get("version"), new int[] { 1, 2 }) < 0)
			{
				invertedAnnotations = true;
			}
		}
		else if (tagNameP.equalsIgnoreCase("annotations"))
		{
			format = attributes.get("format");
			if (jiStringUtil.isEmpty(format))
			{
				format = "burnSpec1";
			}
			inAnnot = true;
			annotationEncoding = attributes.get("encoding");
			if ("base64".equals(attributes.get("content-transfer-encoding")))
			{
				base64 = true;
			}
		}
		else if (tagNameP.equalsIgnoreCase("annotation"))
		{
			if ("burnSpec1".equals(format))
			{
				// Each burnSpec1 annotation extends annotData with the prior text, a blank line,
				// then a [type] line and key=value lines.
				StringBuffer annotLines = new StringBuffer();
				ArrayList<String> line = null;

				if (invertedAnnotations)
				{
					line = new ArrayList<String>();

					if (lines == null)
					{
						lines = new ArrayList<ArrayList<String>>();
					}

				}

				if (annotData != null) {
					annotLines.append(annotData).append("\n");
				}

				annotLines.append("\n");

				String type = "[" + attributes.get("type") + "]";

				annotLines.append(type);

				if (invertedAnnotations)
				{
					line.add(type);
				}

				// A newline is added for every key before the skips, so the type and
				// CRC32checksumFile keys leave empty lines; type=rect, page=1 gives [rect], an
				// empty line and page=1, in map order.
				for (String key : attributes.keySet())
				{
					annotLines.append("\n");
					if (!key.equals("type"))
					{
						if (key.equals("CRC32checksumFile"))
							continue;

						type = key + "=" + attributes.get(key);

						annotLines.append(type);

						if (invertedAnnotations)
						{
							line.add(type);
						}
					}
				}

				if (invertedAnnotations)
				{
					// This trailing empty entry ends each annotation with a blank line when
					// emitted.
					line.add("");
				}

				annotData = annotLines.toString();

				if (invertedAnnotations)
				{
					lines.add(line);
				}
			}

			// A missing or non-numeric page attribute makes parseInt throw, which aborts parsing.
			int page = Integer.parseInt(attributes.get("page"));
			if (boolLogProgress)
			{
				pwLogger.log("AnnBurner: Found redaction for page " + page + "...");
			}
		}
		else if (tagNameP.equalsIgnoreCase("filename"))
		{
			filename = jiUtil.unescape(attributes.get("url"));
			metaData = jiUtil.unescape(attributes.get("metadata"));
		}
		else if (tagNameP.equalsIgnoreCase("pages"))
		{
			metaData = jiUtil.unescape(attributes.get("metadata"));
		}
		else if (!gotConfig && tagNameP.equalsIgnoreCase(jiDocumentConfig.getRootNode()))
		{
			if (attributes.containsKey(codebaseTag))
			{
				final String codebaseAttrib = attributes.get(codebaseTag);
				// The codebase is URL-decoded as UTF-8 before parsing, so a malformed result
				// throws MalformedURLException.
				final String codebaseString = URLDecoder.decode(codebaseAttrib, "UTF-8");
				codebase = new URL(codebaseString);
			}
			processingConfig = true;
			// Drops anything stored before this block starts.
			docConfig.clear();
		}
		else if (!gotInput && tagNameP.equalsIgnoreCase("documentParameter"))
		{
			processingInput = true;
		}
		else if (tagNameP.equalsIgnoreCase("parameter"))
		{
			String name = attributes.get("name");
			String value = attributes.get("value");
			// Parameters outside both blocks are ignored; validateStartTagLocation rejects them
			// unless they sit in documentConfig or documentParameter.
			if (processingConfig)
			{
				if ((name != null) && (value != null)) {
					docConfig.put(name, value);
				}
				// These two parameters also set auto-redaction flags, true only for the exact
				// string true.
				if(name.equals(jiDocumentConfig.REDACTION_CHECK_ANNOTINFO_FILTER.getName()))
					autoRedactcheckAnnotInfoFilter = value.equals("true");
				
				if(name.equals(jiDocumentConfig.REDACTION_LIMIT_AUTOREDACTION_FILTERIDS.getName()))
					autoRedactlimitSupportedTypes = value.equals("true");
				
			}
			else if (processingInput)
			{
				if ((name != null) && (value != null)) {					
					docInput.put(name, value);
				}
			}
		}
		else if (processingInput && tagNameP.equalsIgnoreCase("name"))
		{
			expectName = true;
		}
		else if (processingInput && tagNameP.equalsIgnoreCase("value"))
		{
			expectValue = true;
		}
		else if (tagNameP.equalsIgnoreCase("redactionpolicy"))
		{
			finished = true;
		}
		else if (tagNameP.equalsIgnoreCase("conversionformat"))
		{
			conversionFormat = attributes.get("format");
		}
	}

	@Override
	public void endElement(String tagNameP) throws Exception
	{
		validateEndTagLocation(tagNameP);
		
		if (finished)
			return;
		if (!gotConfig && tagNameP.equalsIgnoreCase(jiDocumentConfig.getRootNode()))
		{
			processingConfig = false;
			gotConfig = true;
		}
		else if (!gotInput && tagNameP.equalsIgnoreCase("documentParameter"))
		{
			processingInput = false;
			gotInput = true;
		}
		else if (tagNameP.equalsIgnoreCase("annotations"))
		{
			try
			{
				if ((inAnnot) && (annotData == null) && (jiStringUtil.isEmpty(format)))
				{
					pwLogger.log("Unable to load annotation data because it is not in the expected format");
					throw new jiBurnManagerException(new jiMessageNode(jiMsgConstants.annLoadFailed));
				}

				if (invertedAnnotations)
				{
					if (lines != null)
					{
						StringBuffer data = new StringBuffer();
						// Walks lines from last to first, writing a newline before each annotation
						// and after each entry; annotations A then B come out as B's lines, then
						// A's.
						for (int i = lines.size() - 1; i >= 0; i--)
						{
							data.append("\n");
							ArrayList<String> line = lines.get(i);
							for (int j = 0; j < line.size(); j++)
							{
								data.append(line.get(j)).append("\n");
							}
						}
						annotData = data.toString();
					}
				}
			}
			finally
			{
				// Reset even on failure, so later text is not treated as annotation data.
				inAnnot = false;
			}
		}
	}

	@Override
	public void endDocument() throws Exception
	{
		// Filters the configuration and refills docConfig in place, so getParsedParameters also
		// sees the filtered set.
		ServerConfigFilter configFilter = new ServerConfigFilter();
		Map<String, String> map = configFilter.getFilteredConfigs(docConfig);

		docConfig.clear();
		docConfig.putAll(map);
		setDocumentParameters(codebase, docConfig);
	}

	protected void logText(String s)
	{
		if (boolLogProgress)
		{
			pwLogger.log(s);
		}
	}

	@Override
	public void text(String textP) throws Exception
	{
		validateTextLocation(textP);

		// burnSpec1 annotations come from attributes, so any body text is only traced.
		if ((inAnnot) && ("burnSpec1".equals(format)))
		{
			if (!jiStringUtil.isEmpty(textP))
			{ // This method gets called a whole bunch
				// of times with an empty string, so avoid
				// logging for each invocation.
				pwLogger.traceLog(()->"unused annotation data: " + textP);
			}
		}
		else if ((inAnnot) && (annotData == null) && (!jiStringUtil.isEmpty(format)))
		{
			// Only the first text chunk is converted, since annotData is no longer null
			// afterwards.
			String localEncoding = "utf8";
			if (base64)
			{
				// Bytes come from the platform default charset and are read back as UTF-8.
				annotData = new String(jiBase64.decode(textP.getBytes(), 0, textP.getBytes().length, 0), localEncoding);
			}
			else
			{
				annotData = new String(textP.getBytes(), localEncoding);
			}
			// A null handler throws here, outside the try, so that failure is not wrapped.
			AnnotationHandler annotationHandler = annotationHandlerFactory.getAnnotationHandler(format, annotationEncoding);
			if (annotationHandler == null)
				throw new jiBurnFailedException("Unable to obtain valid annotation handler");
			log("Using annotation handler to convert to INI");
			ByteArrayOutputStream iniInputStream = new ByteArrayOutputStream();
			try
			{
				log("Retrieved data from client:\n" + annotData);
				String encoding = annotationEncoding;
				// An empty encoding falls back to the parser default, used for both input and
				// output.
				if (jiUtil.isEmpty(encoding))
					encoding = AnnotationParser.getDefaultEncoding();
				// Converts the decoded text to INI, which then replaces annotData and is parsed
				// into annotations.
				annotationHandler.saveAnnotations(false, 
						new ByteArrayInputStream(annotData.getBytes(encoding)), 
						iniInputStream, encoding, encoding, false);

				annotData  = new String(iniInputStream.toByteArray(), encoding); 
				annotations = AnnotationParser.getAnnotations(annotData.getBytes(encoding), encoding, null);
				
				log("Annot data converted to:\n" + annotData);
			}
			catch (Exception e)
			{
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
				{
					log("Unable to retrieve annotation data", e);
				}
				// Any conversion or parse failure is rethrown as jiBurnFailedException carrying
				// the cause.
				throw new jiBurnFailedException("Unable to retrieve annotation data", e);
			}
		}
		else
		{
			// Other text is used only right after a name or value element inside
			// documentParameter.
			if (expectName)
			{
				inputPropertyName = textP;

				expectName = false;
			}
			else if (expectValue)
			{
				if ((inputPropertyName != null) && (textP != null))
				{
					jiEncValue value = new jiEncValue();
					value.handleText(textP);
					docInput.addParameter(inputPropertyName, value.getText());
				}
				// Cleared even when no name was seen, so each value element consumes one text
				// call.
				expectValue = false;
			}
		}
	}

	private void log(String string)
	{
		// Logs when pwLogger is set and burn tracing is on, or whenever print tracing is on.
		if ((this.pwLogger != null) && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRINT))
		{
			pwLogger.log(string);
		}
	}

	private void log(String string, Throwable throwable)
	{
		if ((this.pwLogger != null) && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRINT))
		{
			pwLogger.log(string, throwable);
		}
	}
	
	/**
	 * Receives the codebase, null if none was given, and the filtered configuration at
	 * endDocument.
	 */
	abstract public void setDocumentParameters(URL codebase, Map<String, String> map);

	public Map<String, String> getParsedParameters()
	{
		// Returns the live map; before endDocument it holds unfiltered values.
		return docConfig;
	}
	
	/**
	 * Throws when a checked tag appears under any parent other than its mapped one, save a
	 * parameter of the documentParameter block.
	 */
	protected void validateStartTagLocation(String tagName) {
		if (validParentMap.containsKey(tagName)) {
			// documentConfig passes with burnspec on top, while filename inside documentConfig
			// throws; parameter also passes during documentParameter.
			if (!tagStack.peek().equals(validParentMap.get(tagName)) && !(processingInput && tagName.equals("parameter"))) {
				throw new IllegalStateException("Invalid XML:  " + tagName + " is not permitted within " + tagStack.peek());
			} 
			// Only checked tags are pushed, so unchecked tags such as annotation leave the parent
			// check to the nearest checked ancestor.
			tagStack.push(tagName);
		}
	}
	
	protected void validateEndTagLocation(String tagName) {
		if (validParentMap.containsKey(tagName)) {
			if (tagStack.isEmpty()) {
				throw new IllegalStateException("Invalid XML: end tag found, but no start tag present - " + tagName);
			} else if (!tagStack.peek().equals(tagName)) {
				throw new IllegalStateException("Invalid XML: mismatched start/end tags - " + tagStack.peek() + "/" + tagName);
			} else {
				tagStack.pop();				
			}
		}
	}
	
	/**
	 * Non-blank text passes only once a checked tag such as burnspec is open; blank text passes
	 * anywhere.
	 */
	protected void validateTextLocation(String text) {
		// Empty text outside of a tag is OK
		if (jiUtil.isEmpty(text.trim())) {
			return;
		}
		
		// Characters inside a recognised tag are OK
		if (!tagStack.isEmpty() && !tagStack.peek().equals(EMPTY)) {
			return;
		}
		
		// Characters outside a recognised tag are NOT OK
		throw new IllegalStateException("Invalid XML: content found outside of tag.");
	}
}
