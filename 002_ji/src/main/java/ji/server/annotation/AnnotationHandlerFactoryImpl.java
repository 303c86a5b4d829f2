/*
 * Adapts the redaction worker servlet to the AnnotationHandlerFactory interface: every request for
 * a handler is forwarded, with its type and extra parameters, to the servlet given at
 * construction.
 */
package ji.server.annotation;

import ji.streamer.servlet.StandaloneRedactionWorkerServlet;

/**
 * Implementation of {@link AnnotationHandlerFactory} that delegates to
 * {@link StandaloneRedactionWorkerServlet}.
 *
 */
public class AnnotationHandlerFactoryImpl implements AnnotationHandlerFactory {

	private final StandaloneRedactionWorkerServlet servlet;
	
	public AnnotationHandlerFactoryImpl(StandaloneRedactionWorkerServlet servlet) {
		this.servlet = servlet;
	}
	
	@Override
	public AnnotationHandler getAnnotationHandler(String type, String extraParams) {
		return servlet.getAnnotationHandler(type, extraParams);
	}

}
