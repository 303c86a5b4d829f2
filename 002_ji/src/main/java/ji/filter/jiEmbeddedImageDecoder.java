package ji.filter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.InputStream;

import ji.document.datasource.LocalDocumentSource;
import ji.io.jiFileRead;
import ji.logging.jiLogger;

/**
 * This interface allows <code>jiDecoder</code>s to make use of the Embedded
 * Image subsystem to decode image data that is embedded in documents.
 *
 * Embedded image decoders are obtained indirectly from
 * jiDecoderEnvironment.getEmbeddedImageDecoder.
 */
public interface jiEmbeddedImageDecoder extends jiLogger {

    /**
     * Saves raw image data as TIFF.
     * @param aImageData The raw image data.
     * @param iImageWidth The width of the image in pixels.
     * @param iImageHeight The height of the image in pixels.
     * @param iImageBitsPerComponent The number of bits per component
     * @param iSamplesPerPixel The number of samples per pixel
     * @param iPhotometric The photometric interpretation
     * @param dXResolution The horizontal resolution
     * @param dYResolution The vertical resolution
     * @param aColorMap The color-map associated with the image
     * @param bInvertWhiteBlack Indicates if images that use black for white should
     * be inverted in the generated output so that a white background prevails
     * @return output <code>jiFileRead</code>
     */
    public jiFileRead saveDataAsTiff(byte[] aImageData,
            int iImageWidth, int iImageHeight, int iImageBitsPerComponent, int iSamplesPerPixel,
            int iPhotometric, double dXResolution, double dYResolution, byte[] aColorMap,
            boolean bInvertWhiteBlack, int iOrientation, int iRowsPerStrip,
            boolean bReverseBits);


    /**
     * Saves image data as PNG.
     *
     * @param image image data
     * @param width width
     * @param height height
     * @param bitsPerComponent bits per color component
     * @param colorComponents color components
     * @param format image format
     * @param param control flags
     * @return output <code>jiFileRead</code>
     */
    public jiFileRead saveDataAsPNG(byte[] image, int width, int height,
            int bitsPerComponent,
            byte[] colorComponents, Enum format,
            int param);

    /**
     * Returns a offscreen (buffered) image that corresponds to the content
     * of the supplied input stream. This stream must be in the format described
     * by the input mime-type.
     *
     * @param iStream An open stream to a valid image.
     * @param iOffset The image number to retrieve from the encoded stream.
     * @param sMimeType A valid MIME type associated with the stream
     * @return An offscreen buffered image
     * throws Exception if something goes wrong
     */
    BufferedImage getBufferedImage(InputStream iStream, int iOffset,
            String sMimeType) throws Exception;

    /**
     * Returns a offscreen (buffered) image that corresponds to the content
     * of the supplied data. This data must be in the format described
     * by the input mime-type.
     *
     * @param bContentData The byte-array containing the data
     * @param iImageOffset The position within this byte-array that the
     *  image starts.
     * @param sMimeType A valid MIME type associated with the byte-array
     *  which provides a hint as to the decoder to use to handle the
     *  data.
     * @param rImageSize Provides an optional dimension that may be specified
     *  in the case where scaling should be applied to the image.
     * @return An offscreen buffered image
     * throws Exception if something goes wrong
     */
    BufferedImage getBufferedImage(byte[] bContentData, int iImageOffset,
            String sMimeType, Dimension rImageSize) throws Exception;


    /**
     * Returns a offscreen (buffered) image that corresponds to the content
     * of the supplied data. This data must be in the format described
     * by the input mime-type.
     *
     * @param bContentData The byte-array containing the data
     * @param iImageOffset The position within this byte-array that the
     *  image starts.
     * @param sMimeType A valid MIME type associated with the byte-array
     *  which provides a hint as to the decoder to use to handle the
     *  data.
     * @param rImageSize Provides an optional dimension that may be specified
     *  in the case where scaling should be applied to the image.
     * @param renderControl Hints for the rendering
     * @return An offscreen buffered image
     * throws Exception if something goes wrong
     */
    BufferedImage getBufferedImage(byte[] bContentData, int iImageOffset,
            String sMimeType, Dimension rImageSize, RenderControl renderControl) throws Exception;

    /**
     * Returns a offscreen (buffered) image that corresponds to the content
     * of the supplied data. This data must be in the format described
     * by the input mime-type.
     *
     * @param source The source object that maintains a mechanism for the
     *  acquisition of the image data.
     * @param iImageOffset The position within the data that the
     *  image starts.
     * @param sMimeType A valid MIME type associated with the data
     *  which provides a hint as to the decoder to use to handle the
     *  data.
     * @param rImageSize Provides an optional dimension that may be specified
     *  in the case where scaling should be applied to the image.
     * @return An offscreen buffered image
     * throws Exception if something goes wrong
     */
    BufferedImage getBufferedImage(LocalDocumentSource source, int iImageOffset,
            String sMimeType, Dimension rImageSize) throws Exception;


    /**
     * Returns a offscreen (buffered) image that corresponds to the content
     * of the supplied data. This data must be in the format described
     * by the input mime-type.
     *
     * @param source The source object that maintains a mechanism for the
     *  acquisition of the image data.
     * @param iImageOffset The position within the data that the
     *  image starts.
     * @param sMimeType A valid MIME type associated with the data
     *  which provides a hint as to the decoder to use to handle the
     *  data.
     * @param rImageSize Provides an optional dimension that may be specified
     *  in the case where scaling should be applied to the image.
     * @param renderControl Hints for the rendering
     * @return An offscreen buffered image
     * throws Exception if something goes wrong
     */
    BufferedImage getBufferedImage(LocalDocumentSource source, int iImageOffset,
            String sMimeType, Dimension rImageSize, RenderControl renderControl
    ) throws Exception;

    /**
     * Forces this embedded image decoder to clear its cached images
     * that it may have been holding.
     */
    void expire();

    /**
     * Used to explicitly release an image.
     *
     * @param aImage An image that might be backed by a cached image.
     */
    void releaseImage(BufferedImage aImage);

    /**
     * Returns the image with the soft mask applied.
     * @param image image
     * @param smaskImage SMask image
     */
    BufferedImage getSMaskedImage(final BufferedImage image, final BufferedImage smaskImage, float[] matte);

    /**
     * Returns the image with the mask applied.
     * @param image image
     * @param mask MASK image
     */
    BufferedImage getMaskedImage(final BufferedImage image, final BufferedImage mask, float[] matte);

    /**
     * Create and return a transparent image by applying the specified color mask
     * to the input image.
     *
     * @param image The input image.
     * @param mask  Transparent mask colors (if matched in input image)
     *
     * @return Processed image with mask applied
     */
    BufferedImage getMaskedImage(final BufferedImage image, final int[] mask);

    /**
     * The mask here is a byte array. The other overloads take a mask image (getMaskedImage,
     * getSMaskedImage) or an int array of colours (getMaskedImage). The matte array is passed the
     * same way as in the image-mask variants.
     */
    BufferedImage getStencilMaskedImage(final BufferedImage image, final byte[] mask, float[] matte);

    /**
     * Aborts the decoder's current job(s).
     */
    void abort();

    /**
     * Clears the abort flag, and allows other job(s) to be processed.
     */
    void clearAbort();

    /**
     * A member interface of an interface is implicitly public and static. Both methods keep the
     * parameter order of the matching java.awt.Graphics.drawImage overloads, with the target
     * Graphics2D moved to the front. They return boolean like those methods do.
     */
    interface OptimizedPlotter {
        /**
         * Destination corners (dx1,dy1)-(dx2,dy2) come first, then source corners
         * (sx1,sy1)-(sx2,sy2), as in Graphics.drawImage. Under those rules a source 0,0-100,50
         * drawn to 10,10-210,110 is scaled by 2 in each direction, and swapping a corner pair
         * mirrors the image along that axis.
         */
        boolean drawImage(Graphics2D g2D, BufferedImage image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2,
                int sy2, ImageObserver observer);

        /**
         * This form takes a destination size, not a second corner. For example, destX 10 with
         * destWidth 200 covers x from 10 to 210, and the whole image is scaled to fit.
         */
        boolean drawImage(Graphics2D g2D, BufferedImage image, int destX, int destY, int destWidth, int destHeight,
                ImageObserver observer);
    }

    /**
     * The plotter is requested for one Graphics2D, yet each drawImage call still takes a
     * Graphics2D. Nothing in this interface ties a plotter to the context it was obtained for.
     */
    OptimizedPlotter getOptimizedPlotter(Graphics2D g2D);
}
