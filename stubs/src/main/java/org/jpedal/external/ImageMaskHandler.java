// Stand-in for the JPedal image mask callback (org.jpedal.external.ImageMaskHandler), which
// OpenViewerFX does not hold: lets a host build the masked images of a PDF itself.
package org.jpedal.external;

import java.awt.image.BufferedImage;

import org.jpedal.color.GenericColorSpace;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.PdfObject;

public interface ImageMaskHandler {

	/** The image with its soft mask applied, or null to leave it to the decoder. */
	BufferedImage addSMaskObject(GenericColorSpace cs, byte[] buffer, int width, int height, PdfObject smaskObj,
			boolean isInverted, boolean isIndexed, BufferedImage bufferedImage, PdfObject errorTracker,
			PdfObject pdfSMaskObj, PdfObjectReader currentPdfFile, boolean differentWidths);

	/** The image with its mask applied, or null to leave it to the decoder. */
	BufferedImage addMaskObject(GenericColorSpace cs, int newMaskWidth, boolean maskIsImageMask,
			boolean maskIsImage, BufferedImage image, int width, byte[] imageInBytes, PdfObject smaskObj,
			PdfObjectReader currentPdfFile, byte[] ditheredMaskedArray, int[] rgbArray);

	/** True when the decoder applies masks it is not given back. */
	boolean allowJpedalMaskHandling();

	/** The image masked through a stencil mask. */
	BufferedImage createStencilMask(BufferedImage image, PdfObject mask, byte[] maskData, float[] decode);
}
