package ji.printer.annotations;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ji.annotate.api.jiAnnotationItem;
import ji.io.jiIOUtil;
import ji.util.ImageStampUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

import valritor.io.jiCacheFile;

/**
 * Abstraction to translate image stamps to the current target PDF output file.
 * <p>
 * The stamp image is copied to a temporary PNG file, loaded as a {@link PDImageXObject} and drawn
 * onto the page content stream.
 */
public class PdfNativeImageStamp {

    private final jiAnnotationItem annot;
    private final float[] scaleRatios;
    private final PDPageContentStream stream;
    private final PDDocument doc;
    private final PDPage page;
    private final AnnotationInputFormatHelper inputFormatHelper;
    private final ImageStampUrlResolver imageStampResolver;
    private final String parentId;

    public PdfNativeImageStamp(final jiAnnotationItem annot, final float[] scaleRatios,
            final PDPageContentStream stream, final PDDocument doc, final PDPage page,
            final AnnotationInputFormatHelper annotationPositionHelper, final ImageStampUrlResolver imageStampResolver,
            final String parentId) {
        this.annot = annot;
        this.scaleRatios = scaleRatios;
        this.stream = stream;
        this.doc = doc;
        this.page = page;
        this.inputFormatHelper = annotationPositionHelper;
        this.imageStampResolver = imageStampResolver;
        this.parentId = parentId;
    }

    /**
     * Returns the image stamp URL of the given annotation, cut off at a '&lt;' when it ends with '&gt;'.
     * @param image the image stamp annotation
     * @return the image URL, or null if none is found
     */
    public final String getImageFile(final jiAnnotationItem image) {
        // The text may carry a trailing <...> suffix. The loop scans from the end and cuts at each
        // '<' it finds, so the URL is left ending before the first '<'.
        String imageURL = ImageStampUtils.getImageStampURLFromResource(image.getText());
        if (imageURL != null && imageURL.endsWith(">")) {
            for (int i = imageURL.length() - 1; i >= 0; i--) {
                if (imageURL.charAt(i) == '<') {
                    imageURL = imageURL.substring(0, i);
                }
            }
        }
        return imageURL;
    }

    /**
     * Draws the stamp image onto the page content stream.
     * @throws IOException if the image cannot be read, written or drawn
     */
    public void embedImage() throws IOException {
        final String imageFile = getImageFile(annot);
        final File tempFile;
        // The image is copied to a cache temp file because createFromFileByContent works from a
        // file and picks the decoder by the file content.
        try (final InputStream is = imageStampResolver.getPngImage(imageFile)) {
            final jiCacheFile cache = jiCacheFile.getCacheFile(parentId);
            tempFile = new File(cache.getTempFilename("png"));
            try (final OutputStream out = new FileOutputStream(tempFile)) {
                // 100K buffer ...
                jiIOUtil.pipe(is, out, 1024 * 100);
            }
        }
        final PDImageXObject pdImage = PDImageXObject.createFromFileByContent(tempFile, doc);

        // The width and height are in image pixels, and the matrix maps them into page space.
        final Matrix pdMatrix = getImageMatrix(pdImage.getWidth(), pdImage.getHeight());
        stream.drawImage(pdImage, pdMatrix);
    }

    private Matrix getImageMatrix(final int pixels, final int panes) {
        final float sxa = scaleRatios[0];
        final float sya = scaleRatios[1];

        // For FileNet input, the position is not scaled, but the size below is still scaled by the
        // ratios.
        final float sx = inputFormatHelper.isFileNet() ? 1 : scaleRatios[0];
        final float sy = inputFormatHelper.isFileNet() ? 1 : scaleRatios[1];
        final double scaleFactor = annot.getScaleFactor();

        final float x = annot.getX();
        final float y = annot.getY();
        final int rotation = annot.getRotation();

        final double sw = pixels * scaleFactor * sxa;
        final double sh = panes * scaleFactor * sya;
        final double xx = x * sx;
        // The page y axis points up, so the top edge is flipped against the crop box height. The 0
        // case then subtracts sh so the image hangs below that point.
        final double yy = page.getCropBox().getHeight() - y * sy;

        final AffineTransform at = new AffineTransform();
        // Only 0, 90, 180 and 270 are handled. Any other rotation leaves the identity matrix,
        // which draws the image at 1x1 point at the page origin.
        switch (rotation) {
        case 0:
            at.setTransform(sw, 0, 0, sh, xx, yy - sh);
            break;
        case 90:
            // For 90 and 270, sw and sh swap roles, because the rotation turns the image's width
            // into height.
            at.setTransform(sh, 0, 0, sw, xx - sh, yy);
            // Rotate about the lower-left corner (x-,y-axes).
            at.rotate(Math.toRadians(270));
            break;
        case 180:
            at.setTransform(sw, 0, 0, sh, xx, yy + sh);
            at.rotate(Math.toRadians(180));
            break;
        case 270:
            at.setTransform(sh, 0, 0, sw, xx + sh, yy);
            at.rotate(Math.toRadians(90));
            break;
        default:
            break;
        }

        return new Matrix(at);
    }
}
