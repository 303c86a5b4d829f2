/*
 * Declares how a content handler is obtained for a multipart part and its boundary.
 */
package ji.net.multipart;

import java.io.IOException;

public interface jiContentHandlerFactory {

	public abstract jiContentHandler addHandler(Multipart multipart, String boundary) throws IOException;
	
}
