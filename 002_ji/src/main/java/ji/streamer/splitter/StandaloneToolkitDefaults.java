package ji.streamer.splitter;

import java.util.Map;

import ji.io.Entitlement;
import ji.io.jiTemporaryFileCreator;

/**
 * Default values for jiSplittableDocuments generated via the 
 * jiToolkit standalone toolkit. 
 */
public class StandaloneToolkitDefaults extends HTMLViewerToolkitDefaults {

	public StandaloneToolkitDefaults(final String id, Map<String,String> options, final String expires, final long downloadMaxSize, final int poolMaxSize,
			final boolean downloadOption, final jiTemporaryFileCreator tempFileCreator) {
		super(id, options, expires, downloadMaxSize, poolMaxSize,downloadOption, tempFileCreator);
	}

	/**
	 * This version differs from the super class version in that the 
	 * checkLicense() method is overidden so that no exception is thrown.
	 */
	@Override
	public void checkLicense(Entitlement entitlement) throws Exception {
	}
}
