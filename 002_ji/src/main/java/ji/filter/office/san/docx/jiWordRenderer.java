package ji.filter.office.san.docx;

import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.util.api.StatusListener;

import ji.filter.ViewoneFontFinder;
import ji.filter.office.jiOfficeRenderer;
import ji.logging.jiLogger;

/**
 * Thin wrapper for the com.renririx.ooxml.api.WordRenderer class. The rest of
 * the functionality of the renderer is accessible through the generic renderer
 * interface.
 */
public class jiWordRenderer extends jiOfficeRenderer {
    /**
     * Renderer implementation named as a class string and handed to jiOfficeRenderer.
     */
    private final static String rendererClass = "com.renririx.ooxml.api.WordRenderer";
    private final static String rendererName = "Word renderer";
    private final static String logPrefix = "[MSWord] ";

    public jiWordRenderer(final String parentId,
            final MultiFormatImageDecoder imageDecoder,
            final jiLogger logContext, final StatusListener cProxy,
            final ViewoneFontFinder fif)
            throws Exception {
        super(rendererClass, rendererName, parentId, imageDecoder, logContext,
                logPrefix, cProxy, fif);
    }
}
