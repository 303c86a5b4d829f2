/*
 * Conversion service request: after the base class parses the request XML, the conversion format
 * is read from the conversion delegate and kept as an OutputConversionFormat.
 */
package ji.server.conversion;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.streamer.servlet.ConversionRequestDelegate;
import ji.streamer.servlet.StandaloneAlternativeAnnotationWorkerRequest;
import ji.streamer.servlet.jiDocumentHandlingServlet;

public class StandaloneConversionWorkerRequest extends StandaloneAlternativeAnnotationWorkerRequest {

	private OutputConversionFormat format;

	public StandaloneConversionWorkerRequest (jiDocumentHandlingServlet servlet, HttpServletRequest request,
			HttpServletResponse response, jiLogger logger) throws Exception {
		super(request, response, logger, servlet);
	}

	@Override
	protected ConversionRequestDelegate getDelegate() {
		// The delegate is created on first use and stored in the inherited field, so later calls
		// return the same instance.
		if (delegate == null) {
			this.delegate = new ConversionRequestDelegate(this, this.logger);
		}
		return (ConversionRequestDelegate)this.delegate;
	}

	@Override
	protected void parseXML(jiDocumentHandlingServlet servlet) throws Exception {
		super.parseXML(servlet);

		final String conversionFormat = this.getDelegate().getConversionFormat();
		// Without a format in the request the field stays null, and the servlet then gives no
		// download name or content type.
		if (conversionFormat != null) {
			this.format = StandaloneConversionWorkerThread.parseFormat (conversionFormat);
		}
	}

	public OutputConversionFormat getFormat() {
		return this.format;
	}
}
