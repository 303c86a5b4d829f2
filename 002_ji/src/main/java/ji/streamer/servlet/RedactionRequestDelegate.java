/*
 * Worker request delegate for redaction, which parses the request XML with a parser that skips
 * annotation end-tag and text handling and keeps the parsed document parameters for later lookups
 * such as the email renderer.
 */
package ji.streamer.servlet;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import ji.document.jiDocumentConfig;
import ji.logging.jiLogger;
import ji.parser.xml.jiParser;
import ji.server.annotation.AnnotationHandlerFactory;
import ji.streamer.client.jiViewONEBurnerRequest;

/**
 * Requests to redact specified image or document are only different that
 * they do not need to process annotation data at render stage  
 */
public class RedactionRequestDelegate extends WorkerRequestDelegate {

	/**
	 * Replaced by the parser's parameters in parseXML; starts empty, so lookups before parsing use
	 * defaults.
	 */
	private Map<String, String> docParameters = new HashMap<String, String>();
	private AnnotationHandlerFactory annotationHandlerFactory;
	
	public RedactionRequestDelegate(jiDocumentHandlingServlet servlet, jiViewONEBurnerRequest request, jiLogger logger) {
		super( request.getParentId(), logger );
		// The servlet serves as the annotation handler factory for parsing; parseXML uses this one
		// and not its argument.
		annotationHandlerFactory = servlet;
	}

	public void configRequestType(HttpServletRequest httpRequest) {
	}

	/**
	 * A configured value wins, then the config default, then the Java HTML editor kit renderer; a
	 * non-numeric value throws NumberFormatException.
	 */
	public int getEmailRenderer() {
		if ( docParameters != null ) {
			String emailRenderer = jiDocumentConfig.EMAIL_RENDERER.getName();
			if ( docParameters.containsKey(emailRenderer)) {
				String val = docParameters.get(emailRenderer);
				if( val != null ) {
					return Integer.valueOf( val );
				}
			}
		}
		String val = jiDocumentConfig.EMAIL_RENDERER.getDefault();
		if( val != null ) {
			return Integer.valueOf( val );
		} else {
			return jiDocumentConfig.EMAIL_RENDERER_JAVA_HTML_EDITORKIT;
		}
	}

	@Override
	public void parseXML(AnnotationHandlerFactory af, String xml) throws Exception {
		// Unlike the printing delegate, this does not check for null or empty XML before parsing.
		QuickParser qp = new RedactionQuickParser( this.annotationHandlerFactory, parentId, logger, false);
		jiParser.parse(qp, new StringReader(xml));
		docParameters = qp.getParsedParameters();
		
	}

	/**
	 * Redaction needs no annotation data at render time, so this is always null.
	 */
	@Override
	public String getAnnotationData() {
		return null;
	}
	
	/**
	 * Doesn't handle events for annotation data tags
	 *
	 */
	private class RedactionQuickParser extends QuickParser {
		
		public RedactionQuickParser(AnnotationHandlerFactory annotationHandlerFactory, String parentID, jiLogger logger, boolean condensed) {
			super(RedactionRequestDelegate.this, annotationHandlerFactory, logger, condensed);
		}

		/**
		 * Only checks where the end tag sits; the base class's end-tag handling is skipped.
		 */
		@Override
		public void endElement(String elementName) throws Exception {
			validateEndTagLocation(elementName);
		}

		@Override 
		public void text(String textLine) throws Exception {
			validateTextLocation(textLine);
		}

	}
}
