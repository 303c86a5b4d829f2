/*
 * Holds the sticky-note annotation markup for a conversion request: parseXML runs the XML through
 * a QuickParser and keeps what that parser collected, which getAnnotationData then returns.
 */
package ji.server.annotation.conversion.servlet;

import java.io.StringReader;

import ji.logging.jiLogger;
import ji.parser.xml.jiParser;
import ji.server.annotation.AnnotationHandlerFactory;
import ji.streamer.servlet.QuickParser;
import ji.streamer.servlet.WorkerRequestDelegate;
import ji.util.jiConfig;

public class AnnotConversionRequestDelegate extends WorkerRequestDelegate {

	/**
	 * Null until parseXML sees non-empty input; a later non-empty call replaces it.
	 */
	private String annotationData;
	
	public AnnotConversionRequestDelegate(String parentId, jiLogger logger) {
        super(parentId, logger);
    }
	
	public AnnotConversionRequestDelegate(StandaloneAnnotConversionWorkerRequest conversionWorkerRequest, jiLogger parentLogger) {
	    this(conversionWorkerRequest.getParentId(), parentLogger);
	}
	
	@Override
	public void parseXML(AnnotationHandlerFactory aHF, String annot) throws Exception {
		if (annot != null && annot.length() > 0) {
			QuickParser p = new QuickParser(this, aHF, logger, false);
			try {
				jiParser.parse(p, new StringReader(annot));
			} catch (Exception ex) {
				logger.log("Error parsing XML", ex);
			}
			annotationData = p.getAnnotData();
		}
		
	}

	@Override
	public String getAnnotationData() {
		return annotationData;
	}

	@Override
	public jiConfig getConfig() {
		return super.getConfig();
	}

	
}
