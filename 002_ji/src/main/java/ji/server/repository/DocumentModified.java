package ji.server.repository;

import java.io.Serializable;

/**
 * Abstraction to allow for the use of either modified time or E-Tag based document details throughout the VQW core.
 */

public interface DocumentModified extends Serializable {

	/**
	 * Returns true when the document should be treated as changed compared with the supplied
	 * value.
	 */
	public boolean isModified(DocumentModified modified);

}
