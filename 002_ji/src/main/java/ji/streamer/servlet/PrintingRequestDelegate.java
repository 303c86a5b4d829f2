/*
 * Worker request delegate for printing, which parses the request's XML with a QuickParser and
 * keeps the annotation data found there.
 */
package ji.streamer.servlet;

import java.io.StringReader;

import ji.logging.jiLogger;
import ji.parser.xml.jiParser;
import ji.server.annotation.AnnotationHandlerFactory;
import ji.streamer.client.jiViewONERequest;

public class PrintingRequestDelegate extends WorkerRequestDelegate {
	
	private String annotationData;
	
	@Override
	public void parseXML(AnnotationHandlerFactory annotationHandlerFactory, String xml) throws Exception {
		// With null or empty XML, nothing is parsed and getAnnotationData keeps returning null.
		if ((xml != null) && (xml.length() > 0)) {
			final QuickParser qp = new QuickParser(this, annotationHandlerFactory, logger, false);
			jiParser.parse(qp, new StringReader(xml));
			this.annotationData = qp.getAnnotData();
		}
	}
	
	@Override
	public String getAnnotationData() {
		return this.annotationData;
	}
	
	public PrintingRequestDelegate(jiViewONERequest request, jiLogger logger) {
		super( request.getParentId(), logger);
	}

}
