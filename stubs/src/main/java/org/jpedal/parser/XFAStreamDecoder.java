// Stand-in for JPedal's XFAStreamDecoder (org.jpedal.parser), which OpenViewerFX 7.12.28 does
// not hold: the content stream decoder of OpenViewerFX, which the XFA layout uses to resolve
// fonts, tied to the XFA form renderer.
package org.jpedal.parser;

import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.acroforms.AcroRendererXFA;
import org.jpedal.objects.layers.PdfLayerList;

public class XFAStreamDecoder extends PdfStreamDecoder {

    private final AcroRendererXFA formRenderer;

    public XFAStreamDecoder(final PdfObjectReader currentPdfFile, final PdfLayerList layers, final AcroRendererXFA formRenderer) {
        super(currentPdfFile, layers);
        this.formRenderer = formRenderer;
    }

    public AcroRendererXFA getFormRenderer() {
        return formRenderer;
    }
}
