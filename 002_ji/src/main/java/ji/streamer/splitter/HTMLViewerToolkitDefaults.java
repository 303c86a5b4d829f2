/*
 * Pool defaults whose items are TileStreamerToolkitPoolItem instances, each built from these
 * defaults. Use is gated by a licence check for the HTML viewer module.
 */
package ji.streamer.splitter;

import java.util.Map;

import ji.io.Entitlement;
import ji.io.jiTemporaryFileCreator;
import ji.pool.jiPoolItem;

/**
 * Default values for jiSplittableDocuments generated via the 
 * jiToolkit stream toolkit. 
 */
public class HTMLViewerToolkitDefaults extends jiSplittableDocumentDefaults {

	public HTMLViewerToolkitDefaults(final String id, Map<String,String> options, final String expires, final long downloadMaxSize,final int poolMaxSize,final boolean downloadOption, final jiTemporaryFileCreator tempFileCreator) {
		// The parameters are passed to the superclass in a different order from the one in which
		// they are received.
		super(expires, id, poolMaxSize, downloadOption, downloadMaxSize, options, tempFileCreator);
	}
	
	public synchronized jiPoolItem createItem() throws Exception {
		return new TileStreamerToolkitPoolItem(this);
	}

	@Override
	public void checkLicense(Entitlement entitlement) throws Exception {
		// A null entitlement fails in the same way as one that lacks the HTML viewer module
		// licence.
		if(entitlement == null || !entitlement.isModuleLicenseAvailable(Entitlement.Module.HTMLVIEWER)){
			throw new Exception("HTML Viewer option not available");
		}		
	}
	

}
