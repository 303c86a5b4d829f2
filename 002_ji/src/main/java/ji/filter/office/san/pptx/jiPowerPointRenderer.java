/*
 * Supplies the PowerPoint renderer by passing its renderer class name, display name and the
 * filter's log prefix to the shared office renderer base, along with the image decoder, logger,
 * status listener and font finder.
 */
package ji.filter.office.san.pptx;

import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.util.api.StatusListener;

import ji.filter.ViewoneFontFinder;
import ji.filter.office.jiOfficeRenderer;
import ji.logging.jiLogger;

public class jiPowerPointRenderer extends jiOfficeRenderer {
	/**
	 * Passed by name to the base class; this file never loads the class directly.
	 */
	private static final String rendererClass = "com.renririx.ooxml.api.PowerPointRenderer";
	private static final String rendererName = "PowerPoint renderer";
	private static final String logPrefix = jiFilterPptX.logPrefix;
	
	public jiPowerPointRenderer(String parentId, MultiFormatImageDecoder fd, jiLogger log,
			StatusListener sl, ViewoneFontFinder fontFinder) throws Exception {
		super(rendererClass, rendererName, parentId, fd, log, logPrefix, sl, fontFinder);
	}
}
