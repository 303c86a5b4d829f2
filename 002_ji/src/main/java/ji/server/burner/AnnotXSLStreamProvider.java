/*
 * Declares the source of the annotation XSL stream, given a trace logger.
 */
package ji.server.burner;

import java.io.IOException;
import java.io.InputStream;

import ji.logging.TraceLogger;

public interface AnnotXSLStreamProvider
{
	public InputStream getAnnotXSLFileStream(TraceLogger p_logger) throws IOException;
}
