package ji.ext;

import ji.document.jiDocument;
import ji.v1event.jiStatusListener;

/**
 * Loads an installable module (classes and native libraries) for a viewer.
 */
public interface jiNativeLoader {

	/**
	 * @param name the module's name
	 * @param source where the module comes from
	 * @param code the number of the module's message
	 * @param forceUnzip unpack the module again even when unpacked already
	 * @param externalResources resources the module needs besides its own
	 */
	void load(String name, String source, int code, jiDocument document, jiStatusListener listener, String id,
			boolean forceUnzip, Object[] externalResources) throws Exception;
}
