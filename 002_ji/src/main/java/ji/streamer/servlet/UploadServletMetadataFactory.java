/*
 * Builds upload metadata with no original or annotation mimetype, so the annotation type takes its
 * default and the document counts as valid for auto-redaction.
 */
package ji.streamer.servlet;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

public class UploadServletMetadataFactory{

	public static UploadServletMetadata createUploadMetadata(String id, String filename, String documentMimetype, URI uriOfFile, Map<String,String> rawConfig) throws IOException {
		return new UploadServletMetadata(id, filename, documentMimetype, uriOfFile, null, null, rawConfig);
	}
}
