/*
 * Per-conversion processing state, adding the output format that the servlet reads to build the
 * download file name and content type.
 */
package ji.server.conversion;

import ji.streamer.cache.DocumentProcessingState;

public class ConversionState extends DocumentProcessingState {

	private static final long serialVersionUID = 1L;
	private OutputConversionFormat format;

	public final void setFormat(OutputConversionFormat format) {
		this.format = format;
	}

	public final OutputConversionFormat getFormat() {
		return this.format;
	}
}
