/*
 * Decodes a JPEG with the TwelveMonkeys ImageIO reader into a 24-bit DIB, one horizontal band at a
 * time. decodeImage picks the reader and sizes a band buffer, or builds a temp-file-backed image
 * when the document config asks for it. It then reads source regions of up to maxBandSize rows,
 * converting four-sample CMYK or YCCK data, or YUV data, to RGB where needed. It hands each band
 * to jiPixelGrabberToDIB, which writes it into the output DIB. Abort is checked between bands and
 * also through a progress listener that stops a read already running. The other methods give fixed
 * answers to the filter interface.
 */
package ji.filter;

import com.twelvemonkeys.imageio.plugins.jpeg.JPEGImageReader;
import com.twelvemonkeys.imageio.plugins.jpeg.JPEGImageReaderSpi;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;

import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocumentConfig;
import ji.image.Compression;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.image.jiPixelGrabberToDIB;
import ji.io.jiFile;
import ji.io.jiFileRead;
import ji.io.jiFileReadImageInputStream;
import ji.io.jiFileUtils;
import ji.render.CustomRaster;
import ji.render.DataBufferIntFile;
import ji.util.ColorUtil;
import ji.util.jiUtil;
import ji.util.jiViewerEnvironment;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;
import valritor.logging.jiLogManager.TraceParameter;

/**
 * JPEG decoder based on the TwelveMonkeys ImageIO reader, decoding the image in bands into a DIB.
 */
public class JGTwelveMonkeysDecoder extends jiAbstractFilter implements JGDecoderInterface {

    protected String parentId;
    protected String[] jarNames = {"galranix-ext7.jar"};

    /**
     * parentId keys every per-document lookup in this class: config flags, the environment and its
     * temp files, logging and abort checks.
     */
    public JGTwelveMonkeysDecoder(final String parentId) {
        this.parentId = parentId;
    }

    /**
     * Fills out with the full image as 24-bit pixels, band by band. Any Exception from setup,
     * decoding or cleanup is printed and not rethrown, so the method returns normally and out may
     * hold only the bands grabbed before the failure.
     */
    @Override
    public void decodeImage(final jiFileRead psjf, final jiStatusListener statusListener, final Object extra,
                            final boolean grabPixels, final jiFilterHeader filterHeader, final jiDIBWrite out) throws Exception {
        final jiImageHeader imageHeader = filterHeader.imageHeader;

        // Four samples per pixel selects the CMYK/YCCK handling, both in the color-transform check
        // below and in the band loop.
        final int rawsoi = imageHeader.samplesPerPixel;
        final String id = imageHeader.fullMimeType;
        final long t0 = System.currentTimeMillis();
        try {
            DataBufferIntFile dataBufferFile = null;
            jiFile _srcfile = null;
            ImageReadParam param = null;
            jiFileReadImageInputStream iin = null;

            iin = new jiFileReadImageInputStream(psjf);
            // Registering the TwelveMonkeys SPI makes its reader available to the MIME lookup
            // below, whatever plugins ImageIO found on its own.
            IIORegistry
            .getDefaultInstance()
            .registerServiceProvider(new JPEGImageReaderSpi(), ImageReaderSpi.class);

            final Iterator i = ImageIO.getImageReadersByMIMEType("image/jpeg");
            ImageReader reader = null;

            // Stops at the first JPEGImageReader; if none is listed, reader ends up as the last
            // reader the iterator returned.
            while (i.hasNext()) {
                reader = (ImageReader) i.next();

                try {
                    if (reader instanceof JPEGImageReader) {

                        break;
                    }
                } catch (final NoClassDefFoundError pe) {
                    throw pe;
                }
            }

            // The reader needs its input set before the height and width of image 0 can be
            // queried.
            reader.setInput(iin);
            param = reader.getDefaultReadParam();

            final int y0 = 0;
            final int rawt = 0;
            final int rawheight = reader.getHeight(0);
            final int rawwidth = reader.getWidth(0);
            BufferedImage img = null;

            // An identity color transform clears the inverted flag for four-sample images.
            if ((rawsoi == 4) &&
                    (filterHeader.parent.getRenderControl() != null) &&
                    (filterHeader.parent.getRenderControl().getColorTransformAdjuster().getColorTransform() != null)) {
                final float[] ct = filterHeader.parent.getRenderControl().getColorTransformAdjuster().getColorTransform();

                // Only the exact array {0,1,0,1,0,1} matches; any other length or value leaves
                // isInverted as the header set it.
                if ((ct.length == 6) && (ct[0] == 0.0F) && (ct[1] == 1.0F) &&
                        (ct[2] == 0.0F) && (ct[3] == 1.0F) &&
                        (ct[4] == 0.0F) && (ct[5] == 1.0F)) {

                    imageHeader.isInverted = false;
                }
            }

            // On this path the image is backed by a temporary file.
            if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.RENDER_JPEG_VIA_DISK)) {
                // Builds a disk-backed image that the band loop below decodes into.
                final DirectColorModel dispColorModel =
                        new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF);

                final int[] bandMasks = jiUtil.getBandMasks(parentId, dispColorModel);
                final SinglePixelPackedSampleModel dispModel =
                        new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, rawwidth, rawheight,
                                bandMasks);

                // Three bytes per pixel, so a 1000 by 800 image needs a 2,400,000-byte temporary
                // file.
                final int tempFileSize = rawwidth * rawheight * 3;// convert to bytes
                final jiFile tempFile =
                        jiViewerEnvironment.getEnvironment(parentId).getTempFileCreator().getTemporaryFile(parentId,
                                "jpgtmp", tempFileSize, true);

                dataBufferFile = new DataBufferIntFile(tempFile, rawwidth, rawheight, 3, true, parentId);
                final Hashtable props = new Hashtable();
                props.put("galranixGenerated", true);

                final CustomRaster disp =
                        new CustomRaster(dispModel, dataBufferFile, new Point(0, 0));

                // Because img is set here, the in-memory image built further down is skipped and
                // this disk-backed image becomes the read destination.
                img = new BufferedImage(dispColorModel, disp, false, props);
            }

            // bufferSize covers the whole image at three bytes per pixel, and maxlen is the size
            // of one row; both go to allocateByteBuffer.
            final int bufferSize = rawwidth * rawheight * 3;// convert to bytes
            final int maxlen = rawwidth * 3;
            final byte[] jpegData =
                    jiFileUtils.allocateByteBuffer(bufferSize, maxlen, 3, parentId);

            if (jiLogManager.isTrace(TraceParameter.TRACE_TIME) ||
                    jiLogManager.isTrace(TraceParameter.TRACE_FILTER)) {
                jiLogManager.logText(parentId, "Allocated " + jpegData.length +
                        " bytes for JPEG decompression");
            }

            // Rows per band is the number of whole rows that fit in the allocated buffer, capped
            // at the image height; width 1000 gives 3000 bytes a row, so a 3,000,000-byte buffer
            // yields 1000 rows.
            final int maxBandSize =
                    Math.min(jpegData.length/maxlen, rawheight);

            final DataBufferByte dataBuffer = new DataBufferByte(jpegData, 1);
            boolean hasAlpha = false;

            final int bands = 3;
            final ColorSpace dispColorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
            final int[] nBits = {8, 8, 8};
            final int[] bandOffset = {0, 1, 2};
            final ComponentColorModel dispColorModel =
                    new ComponentColorModel(dispColorSpace,
                            nBits,
                            hasAlpha,
                            false,
                            java.awt.Transparency.OPAQUE,
                            DataBuffer.TYPE_BYTE);

            // Pixel stride 3, scanline stride 3 times width and offsets 0, 1, 2 place the R, G and
            // B of each pixel in consecutive bytes of jpegData.
            final WritableRaster disp =
                    Raster.createInterleavedRaster(dataBuffer,
                            rawwidth,
                            rawheight,
                            bands*rawwidth,
                            bands,
                            bandOffset,
                            null);

            // The in-memory image is used only when the disk path did not already create one.
            if (img == null) {
                img = new BufferedImage(dispColorModel, disp, false, null);
            }

            // The destination offset stays at its default of (0,0), so each band is decoded into
            // the top rows of img; this is why the grabber below always starts at row 0.
            param.setDestination(img);

            // Only imageProgress acts: on abort it calls source.abort(), so a read stops partway
            // through a band instead of running to its end.
            reader.addIIOReadProgressListener(new javax.imageio.event.IIOReadProgressListener() {
                public void thumbnailStarted(final javax.imageio.ImageReader source,
                                             final int imageIndex,
                                             final int thumbnailIndex) {
                }

                public void thumbnailProgress(final javax.imageio.ImageReader source,
                                              final float percentageDone) {
                }

                public void thumbnailComplete(final javax.imageio.ImageReader source) {
                }

                public void sequenceStarted(final javax.imageio.ImageReader source,
                                            final int minIndex) {
                }

                public void sequenceComplete(final javax.imageio.ImageReader source) {
                }

                public void readAborted(final javax.imageio.ImageReader source) {
                }

                public void imageStarted(final javax.imageio.ImageReader source, final int imageIndex) {
                }

                public void imageProgress(final javax.imageio.ImageReader source,
                                          final float percentageDone) {
                    if (isAborted(null, parentId)) {
                        source.abort();
                    }
                }

                public void imageComplete(final javax.imageio.ImageReader source) {
                }
            });

            int offset = 0;
            // out is sized to the full image and set to 24-bit before any band is grabbed into it.
            out.setSize(rawwidth, rawheight);
            out.setCompressionFromPixelGrabber(Compression.C_24BIT, false);

            // The region spans the full header width; its height and y are reset for every band.
            final Rectangle rect = new Rectangle(0, y0, imageHeader.getWidth(), maxBandSize);

            int br_t = rawt;
            final long startDecode = System.currentTimeMillis();

            // br_t counts the rows already handled. With height 4500 and bands of 1000, the bands
            // start at 0, 1000, 2000, 3000 and 4000, and the last one is clipped to 500 rows.
            while (br_t < imageHeader.getHeight() && !isAborted(imageHeader, parentId)) {
                if (br_t + maxBandSize > imageHeader.getHeight()) {
                    rect.height = imageHeader.getHeight() - br_t;
                } else {
                    rect.height = maxBandSize;
                }

                // offset and br_t start at 0 and advance together, so the source region walks down
                // the image.
                rect.y = offset;
                param.setSourceRegion(rect);
                // For four-sample data, readRaster returns the samples without color conversion,
                // and ColorUtil writes RGB into img's raster. YCCK or CMYK is chosen from the
                // header, and isInverted is passed through.
                if (rawsoi == 4) {
                    final WritableRaster raster = ((WritableRaster) reader.readRaster(0, param));
                    final WritableRaster output = img.getRaster();
                    if (imageHeader.isYCCK) {
                        if (imageHeader.isInverted) {

                            ColorUtil.convertYCCKtoRGBBand(raster, output, rawwidth, rect.height, true, parentId);
                        } else {
                            ColorUtil.convertYCCKtoRGBBand(raster, output, rawwidth, rect.height, false, parentId);
                        }
                    } else {
                        ColorUtil.convertCMYKtoRGBBand(raster, output, rawwidth, rect.height, imageHeader.isInverted, parentId);
                    }
                } else {
                    // A color transform flag of 1 routes the band through a raw read and a
                    // YUV-to-RGB conversion into img.
                    if ((filterHeader.parent.getRenderControl() != null) &&
                            (filterHeader.parent.getRenderControl().getColorTransformAdjuster() != null) &&
                            (filterHeader.parent.getRenderControl().getColorTransformAdjuster().getColorTransformFlag() == 1)) {

                        final WritableRaster raster = (WritableRaster) reader.readRaster(0, param);
                        final WritableRaster converted = img.getRaster();

                        ColorUtil.convertYUVtoRGB(raster, converted, rawwidth, rect.height, parentId);
                    } else {
                        final long si81 = System.currentTimeMillis();

                        // Otherwise the reader converts the colors itself, and img becomes
                        // whatever read returns, which the grabber then reads.
                        img = reader.read(0, param);

                        if (jiLogManager.isTrace(TraceParameter.TRACE_TIME) ||
                                jiLogManager.isTrace(TraceParameter.TRACE_FILTER)) {
                            jiLogManager.logText(parentId,
                                    "Read took " + (System.currentTimeMillis() - si81) + " ms");
                        }
                    }
                }

                if (dataBufferFile != null) {
                    dataBufferFile.setWriteOnly(false);
                }

                // Checked again after the read, so a band decoded during an abort is not grabbed.
                if (isAborted(imageHeader, parentId)) {
                    break;
                }

                final long e = System.currentTimeMillis();

                // A new grabber for each band copies rows 0 to rect.height of img into out.
                final jiPixelGrabberToDIB pg =
                        new jiPixelGrabberToDIB(parentId,
                                imageHeader,
                                null,
                                img,
                                0,
                                0,
                                rawwidth,
                                rect.height,
                                0,
                                out,
                                1);

                // advance to the next band
                br_t += maxBandSize;
                // Both counters advance by the full band size even after a clipped last band,
                // which pushes br_t past the height and ends the loop.
                offset += maxBandSize;

                final boolean grab_ok = pg.grabPixels(0, true);

                if (jiLogManager.isTrace(TraceParameter.TRACE_TIME) ||
                        jiLogManager.isTrace(TraceParameter.TRACE_FILTER)) {
                    jiLogManager.logText(parentId, "Grab took " + (System.currentTimeMillis() - e) + " ms");
                }

                if (grab_ok) {
                    if ((pg.getStatus() | 0x40) == 0x40) {
                        int status = 0;
                    } else if ((pg.getStatus() | 0x80) == 0x80) {
                        int status = 0;
                    }

                }

                pg.translate(0, maxBandSize);

            } // End While

            // The overall timing is logged only when time or filter tracing is on.
            if (jiLogManager.isTrace(TraceParameter.TRACE_TIME) ||
                    jiLogManager.isTrace(TraceParameter.TRACE_FILTER)) {
                if (!isAborted(imageHeader, id)) {
                    jiLogManager.logText(parentId,
                            "Complete read and grab took " +
                                    (System.currentTimeMillis() - startDecode) +
                                    " ms");
                } else {
                    jiLogManager.logText(parentId, "Read and grab aborted");
                }
            }

            if (_srcfile != null) {
                _srcfile.close();
                _srcfile.delete(parentId);
            }
            // Releases the temporary file's use count, closing and deleting it.
            if (dataBufferFile != null) {
                dataBufferFile.releaseResources();
            }

            if (reader != null) {
                // Disposing the reader releases what it holds from the input stream and decoding.
                reader.dispose();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public int isFileType(final jiFileRead file, final String fullMimeType,
                          final String uri, final jiFilterContext parent,
                          final boolean tryLoad, final String forcedMimeType,
                          final LocalDocumentSource mgr, final jiStatusListener statusListener,
                          final boolean stop) {
        // Returns the same value for every call and ignores all of its arguments.
        return 2;
    }


    @Override
    public String getFilterName() {
        // Fixed name under which this filter is reported.
        return "jiFilterJG";
    }

    @Override
    protected jiImageHeader loadImageHeaderInternal(final jiFilterHeader filterHeader) throws Exception {
        // N/A
        return null;
    }

    @Override
    public jiDIBWrite fillDibInternal(final jiDIBWrite out, final jiFilterHeader filterHeader) throws Exception {
        // Returns out unchanged; pixels reach a DIB only through decodeImage.
        return out;
    }

    @Override
    public void close(final jiImageHeader imageHeader, final jiFilterContext filterContext) {
        // N/A
        return;
    }

    @Override
    public int[] getPalette(final jiFileRead psjf, final jiImageHeader imageHeader, final String id) throws Exception {
        // N/A
        return null;
    }

}
