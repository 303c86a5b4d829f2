/*
 * Adapts a word-processing renderer to the shared office decoder: the superclass drives decoding,
 * and createRenderer supplies a renderer built from the document id, the inherited image decoder
 * and font finder, with this decoder passed in two argument positions. Unlike the spreadsheet
 * decoder it resolves no options and sets no memory budget.
 */
package ji.filter.office.san.docx;

import com.renririx.util.api.StatusListener;

import ji.filter.jiEmbeddedImageDecoder;
import ji.filter.jiFilterContext;
import ji.filter.office.jiOfficeDecoder;
import ji.filter.office.jiOfficeDecoderInterface;
import ji.filter.office.jiOfficeRenderer;
import ji.image.jiImageHeader;
import ji.logging.jiLogger;

/**
 * Band decoder to render a Word document using a Word renderer.
 */
public class jiDocxBandDecoder extends jiOfficeDecoder implements
        jiOfficeDecoderInterface {
    private static final String logPrefix = "[MSWord] ";

    public jiDocxBandDecoder(String parentId, jiFilterContext capi,
            jiFilterDocX filter, jiEmbeddedImageDecoder imageDecoder)
            throws Exception {
        super(parentId, capi, filter, imageDecoder);
    }

    @Override
    protected jiOfficeRenderer createRenderer(jiLogger logger,
            StatusListener statusListener) throws Exception {
        jiWordRenderer renderer = new jiWordRenderer(parentId,
                imageDecoder, this, this,
                fontFinder);
        return renderer;
    }

    /**
     * Final delegating overrides, so subclasses cannot change resource release or closing.
     */
    @Override
    public final void releaseResources() {
        super.releaseResources();
    }

    @Override
    public final void close(final jiImageHeader imageHeader) {
        super.close(imageHeader);
    }

    @Override
    public final String getLogPrefix() {
        return logPrefix;
    }
}
