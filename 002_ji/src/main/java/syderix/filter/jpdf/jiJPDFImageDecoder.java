/*
 * Turns the PDF image objects that jPedal hands over into BufferedImages through
 * jiEmbeddedImageDecoder, and draws the images it has generated band by band. processImageData
 * reads the last Filter of an image. It either rewrites the decoded bytes as a TIFF or PNG file,
 * or passes data flagged as JPEG or JPX on directly with a colour transform callback. It then
 * caches the result in the object store under a key built from the object reference and any mask
 * size. The mask callbacks decode mask objects through the same path, sized to the base image, and
 * let the embedded decoder combine the two. drawImageOnscreen maps the band rectangle of the
 * graphics into image space and plots the image in slices, shrinking a slice after an
 * OutOfMemoryError, while one atomic abort flag, set by abort and cleared by clearAbort, stops
 * that loop and is reported to jPedal through the error tracker methods.
 */
package syderix.filter.jpdf;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import ji.filter.ColorTransformAdjuster;
import ji.filter.RenderControl;
import ji.filter.RenderingHintKey;
import ji.filter.jiEmbeddedImageDecoder;
import ji.io.jiFileRead;
import ji.logging.jiLogger;
import ji.util.PNGColorSpace;
import ji.util.jiCommonUtil;

import org.jpedal.color.ColorSpaces;
import org.jpedal.color.ColorspaceFactory;
import org.jpedal.color.GenericColorSpace;
import org.jpedal.external.ErrorTracker;
import org.jpedal.external.ImageDataHandler;
import org.jpedal.external.ImageHandler;
import org.jpedal.external.ImageMaskHandler;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.raw.PdfArrayIterator;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.objects.raw.PdfObject;

/**
 * jPedal image handler with customized rendering and image management
 * jPedal = JPDF
 */
public class jiJPDFImageDecoder implements ImageHandler, ImageDataHandler, ImageMaskHandler, ErrorTracker {

    /**
     * Receives the decoded bytes or written image files and does the actual image creation,
     * masking and plotting; abort, clearAbort and releaseResources are forwarded to it.
     */
    private final jiEmbeddedImageDecoder embeddedImageDecoder;
    /**
     * Cache of finished images, read at the start of processImageData and written after a
     * successful decode, so an object decoded again at the same target size is taken from here
     * instead.
     */
    private final jiJPDFDecoder.jiObjectStore objectStore;

    /**
     * set this to TRUE to force use of standard TIF/JPEG renderer and NOT use custom renderer
     */
    private final boolean useJAI;

    /**
     * Use custom renderer instead of standard.
     */
    private final boolean useCustomRenderer;

    /**
     * Whether to use jPedal's custom image decoder, or by pass it always (true/false)
     */
    private final boolean useCustomDecoder;

    /**
     * Receives the image id remapping, the format each rewritten image was saved in, and drawing
     * failures.
     */
    private final jiLogger logger;

    /**
     * Image logger & mapper
     */
    private ImageCallback imageCallback;

    /**
     * When true, drawImageOnscreen takes the banded path for every image, not only for images
     * carrying the generated property.
     */
    private final boolean alwaysUseCustomRenderer;

    /**
     * Allow jPedal to call the custom class <code>jiJPDFImageDecoder</code> with
     * images it is about to ignore - i.e. SMasks, clear ImageMasks etc.
     */
    private final boolean allowJpedalMaskHandling;

    /**
     * If calls to create clear Stencil Masks should be ignored
     */
    private boolean ignoreClearMasks = false;
    
    /**
     * Enable debug output
     */
    private final boolean debug =  false;

    
    /** may be set to true by abort() */
    private AtomicBoolean aborted = new AtomicBoolean();

    /** Render control that receives the colour transform adjuster */
    private RenderControl renderCallback;
    
    /**
     * Every setting is fixed here; renderCallback must not be null, since processImageData
     * registers a colour transform adjuster on it for every filtered image without a null check.
     */
    public jiJPDFImageDecoder(
            jiJPDFDecoder.jiObjectStore objectStore,
            jiEmbeddedImageDecoder embeddedImageDecoder,
            boolean useJAI,
            boolean useCustomRenderer,
            boolean alwaysUseCustomRenderer,
            boolean useCustomDecoder,
            boolean allowJpedalMaskHandling,
            boolean ignoreClearMasks,
            jiLogger logger,
            RenderControl renderCallback
    ) {
        this.embeddedImageDecoder = embeddedImageDecoder;
        this.objectStore = objectStore;
        this.useJAI = useJAI;
        this.useCustomRenderer = useCustomRenderer;
        this.alwaysUseCustomRenderer = alwaysUseCustomRenderer;
        this.logger = logger;
        this.useCustomDecoder = useCustomDecoder;
        this.renderCallback = renderCallback;
        this.allowJpedalMaskHandling = allowJpedalMaskHandling;
        this.ignoreClearMasks = ignoreClearMasks;
    }


    @Override
    public boolean alwaysIgnoreGenericHandler() {
        return false;
    }

    /**
     * Decides whether the custom TIFF or PNG rewriting may handle an image. It returns false when
     * the custom decoder is off, when Subtype is not Image, for two 1-bit predictor cases, or when
     * a colour space is named but neither it nor its alternate is supported. Example:
     * BitsPerComponent 1 with Predictor 15 returns false, while the same image with Predictor 12
     * goes on to the colour space check.
     */
    public boolean customDataDecode(PdfObject pdfObject, final PdfObjectReader currentPdfFile) {
        if (!useCustomDecoder)
            return false;

        int afcs = pdfObject.getParameterConstant(PdfDictionary.Subtype);

        if (afcs != PdfDictionary.Image) {
            return false;
        }

        //-- some 1 bit images with predictors are left to jPedal
        PdfObject decodeParms = pdfObject.getDictionary(PdfDictionary.DecodeParms);
        if (decodeParms != null) {
            int predictor = decodeParms.getInt(PdfDictionary.Predictor);
            if (predictor == 15 && pdfObject.getInt(PdfDictionary.BitsPerComponent) == 1)
                return false;
            // Predictor 2 is only left to jPedal when there is also a single colour per sample;
            // with Colors 3 the image still goes on.
            if (predictor == 2 && pdfObject.getInt(PdfDictionary.BitsPerComponent) == 1 && decodeParms.getInt(PdfDictionary.Colors) == 1)
                return false;
        }

        GenericColorSpace decodeColorData = null;

        PdfArrayIterator ColorSpacesValues = pdfObject
                .getMixedArray(PdfDictionary.ColorSpace);

        if (ColorSpacesValues.hasMoreTokens()) {
            decodeColorData = ColorspaceFactory.getColorSpaceInstance(
                    currentPdfFile, ColorSpacesValues);
        }

        // An image without a ColorSpace entry keeps decodeColorData null and is accepted.
        if (decodeColorData != null) {
            if (this.getSupportedColorSpace(decodeColorData) == -1) {

                return false;
            }
        }

        return true;
    }

    /**
     * Entry point for ordinary images: no forced mask size, not a mask or soft mask, and no object
     * reader, so colour spaces are looked up with a null reader.
     */
    @Override
    public BufferedImage processImageData(GraphicsState currentGraphicsState,
                                          PdfObject pdfObject) {

        return processImageData(currentGraphicsState, pdfObject, null, false, false, null);

    }

    /**
     * Called by overridden methods for any extra images.
     *
     * @param currentGraphicsState
     * @param pdfObject
     * @param maskSize             : Dimension
     * @param isMask               : boolean true=MASK, false=IMAGE
     * @param isSMask              : boolean true=SMASK
     * @return final image
     */
    private BufferedImage processImageData(GraphicsState currentGraphicsState,
                                           PdfObject pdfObject, Dimension maskSize, boolean isMask, boolean isSMask, final PdfObjectReader currentPdfFile) {
        // object is jpeg 2000
        boolean isJPX = false;

        // object is jpeg
        boolean isJPEG = false;

        //object is TIFF
        boolean isCCITT = false;

        //object is TIFF
        boolean isLZW = false;

        //object is TIFF
        boolean isRLE = false;

        //object is TIFF
        boolean isPacked = false;

        //object is TIFF
        boolean isRaw = false;

        //Object is uncompressed TIFF
        boolean isUnfiltered = false;

        // Holds the constant of the current filter name; only the last entry of the Filter array
        // decides the decoding path.
        int afcs = -1;

        boolean isFiltered = false;

        //pick up the last filter of the object
        PdfArrayIterator filters = pdfObject.getMixedArray(PdfDictionary.Filter);
        // A missing or empty Filter entry marks the data as unfiltered, which is later saved as an
        // uncompressed TIFF.
        if (filters != null && filters.hasMoreTokens()) {
            // Each value is read in turn, but the switch runs only once no token remains, so
            // earlier filters in a chain never set a flag.
            while (true) {
                afcs = filters.getNextValueAsConstant(true);
                if (!filters.hasMoreTokens()) {

                    // Each pair of constants sets one format flag together with isFiltered; a last
                    // filter matching none of them leaves isFiltered false, so the method skips
                    // the whole decode block and returns null.
                    switch (afcs) {
                        case -1815163937:
                        case 8732:
                            isLZW = isFiltered = true;
                            break;
                        case 5692:
                        case 2005566619:
                            isPacked = isFiltered = true;
                            break;
                        case 1250070:
                        case 2108391315:
                            isCCITT = isFiltered = true;
                            break;
                        case 1845799:
                        case 1566984326:
                            isRLE = isFiltered = true;
                            break;
                        case 1180911742:
                            isJPEG = isFiltered = true;
                            break;
                        case 1247500931:
                            isRaw = isFiltered = true;
                            break;
                        case 1399277700:
                            isJPX = isFiltered = true;
                            break;
                        default:
                            break;
                    }
                }

                // Since flags are only set on the last token, this exits either right after the
                // switch or when the array runs out.
                if (!filters.hasMoreTokens() || isFiltered) {
                    break;
                }
            }
        }else
            isUnfiltered = isFiltered = true;

        PdfObject decodeParms;

        //allow non-jpeg (or jpx) objects for jai and treat as jpeg
        if ((!useJAI) && (isFiltered)) {

            // A fresh callback is registered before any branch, so settings left on the render
            // control by the previous image are replaced by the defaults of null and -1.
            MyColorTransformCallback colTransformCallback = new MyColorTransformCallback();
            renderCallback.setColorTransformAdjuster(colTransformCallback);
           try {
                String format = null;

                // isFiltered is only true together with one of the flags, so format always gets a
                // value here; every flag other than JPX and JPEG is written as TIFF.
                if(isJPX)
                    format = "jp2";
                else if(isJPEG)
                    format = "jpg";
                else if(isCCITT){
                    format = "tif";
                }else if(isLZW){
                    format = "tif";
                }else if(isRLE){
                    format = "tif";
                }else if(isUnfiltered){
                    format = "tif";
                }else if(isPacked){
                    format = "tif";
                }else if(isRaw){
                    format = "tif";
                }
                
                // Combines the reference number and generation into one id; for example object 12
                // generation 1 gives 12 + 1 * 32768 = 32780. The image callback may then replace
                // it with its own numbering.
                int imgId = pdfObject.getObjectRefID()+pdfObject.getObjectRefGeneration()*32768;
                int imgNr = imgId;
                if(this.imageCallback!=null){
                    imgNr = this.imageCallback.getImageId(imgId);
                    this.logger.log("Image id changed to "+imgNr+" from "+imgId);
                }
                PdfObject smaskObj = pdfObject.getDictionary(PdfDictionary.Mask);
                PdfObject maskObj = pdfObject.getDictionary(PdfDictionary.SMask);
                int imageHeight = pdfObject.getInt(PdfDictionary.Height);
                int imageWidth = pdfObject.getInt(PdfDictionary.Width);

                //Get max sizes for mask and this object
                //If different size set to max values
                if(maskSize==null && (smaskObj!=null || maskObj!=null)){
                    // When the caller gave no mask size, the larger of the image and mask
                    // dimensions is used; the Mask dictionary is taken in preference to SMask when
                    // both exist.
                    int imageWidth2 = 0;
                    int imageHeight2 = 0;
                    if(smaskObj!=null){
                        imageWidth2 = smaskObj.getInt(PdfDictionary.Width);
                        imageHeight2 = smaskObj.getInt(PdfDictionary.Height);
                    }else{
                        imageWidth2 = maskObj.getInt(PdfDictionary.Width);
                        imageHeight2 = maskObj.getInt(PdfDictionary.Height);
                    }
                    int maskHeight = Math.max(imageHeight, imageHeight2);
                    int maskWidth = Math.max(imageWidth, imageWidth2);

                    // maskSize is only set when the mask is larger in some dimension. Example: a
                    // 100x50 image with a 200x50 mask gives maskSize 200x50, while a 50x50 mask
                    // leaves maskSize null and the image unscaled.
                    if(maskWidth!=imageWidth || maskHeight!=imageHeight)
                        maskSize = new Dimension(maskWidth,maskHeight);
                }

                //Do we have image saved to file we can re-use - going to scale it if needed
                String key = "galranix-"+imgNr+"-"+pdfObject.getObjectRefID()+"-"+pdfObject.getObjectRefGeneration();
                // The mask size is part of the key, so the same object needed at two target sizes
                // gets one cache entry per size.
                if(maskSize!=null) key += ("-"+maskSize.width+","+maskSize.height);
                BufferedImage storedImage = this.objectStore.loadCachedImage(key);
                // A cached image is only returned when no size is demanded or its dimensions match
                // the demanded size exactly; otherwise decoding goes on and the entry is written
                // again afterwards.
                if(storedImage!=null && (maskSize==null ||
                        (storedImage.getWidth()==maskSize.width && storedImage.getHeight()==maskSize.height))){
                    return storedImage;
                }

                //get decoded bytes
                byte[] data = pdfObject.getDecodedStream();

                // Without stream bytes nothing can be built, so no image and no cache entry
                // result.
                if (data == null)
                    return null;

                //set for encoding back to CCITT if needed
                byte[] indexedMap = null;
                int colorspaceID = 0;

                jiFileRead dataFile = null;

                // These formats are rewritten into a TIFF or PNG file before loading; JPEG and JPX
                // data take the else branch and are loaded from the bytes as they are.
                if( isCCITT || isLZW  || isRLE  || isUnfiltered || isPacked || isRaw){


                    // Applies the custom decoder switch, subtype, predictor and colour space rules
                    // again; any refusal returns null for the whole image.
                    if(!customDataDecode(pdfObject, currentPdfFile))
                    {
                        return null;
                    }

                    boolean invert=false;

                    boolean decodeArrayOnly=false;

                    int predictor=0;

                    if (isCCITT) {
                        //invert CCITT bitmap
                        invert=true;
                    }

                    // An ImageMask object is written as grey even when it is neither the mask nor
                    // the soft mask being decoded for another image.
                    boolean isImageMask = pdfObject.getBoolean(PdfDictionary.ImageMask);

                    //Handle colour data
                    GenericColorSpace decodeColorData = null;

                    PdfArrayIterator ColorSpacesValues = pdfObject.getMixedArray(PdfDictionary.ColorSpace);

                    if (ColorSpacesValues.hasMoreTokens()) {
                        decodeColorData = ColorspaceFactory.getColorSpaceInstance(currentPdfFile, ColorSpacesValues);
                    }

                    //allow for mask
                    if(isImageMask || isMask || isSMask){
                        // Masks of any kind are written as grey, whatever colour space the object
                        // names, and keep a null indexed map.
                        colorspaceID = ColorSpaces.DeviceGray;
                    }else{
                        if (decodeColorData != null) {


                            // The indexed table is cut to component count times (index size + 1)
                            // bytes; for an RGB palette with index size 15 that is 3 * 16 = 48, so
                            // a longer map is truncated to 48 bytes.
                            int depth = decodeColorData.getColorComponentCount() *
                                    (decodeColorData.getIndexSize() + 1);

                            //get data if there
                            indexedMap = decodeColorData.getIndexedMap();
                            if(indexedMap!=null && indexedMap.length>depth)
                                indexedMap = Arrays.copyOfRange(indexedMap, 0, depth);

                            colorspaceID = this.getSupportedColorSpace(decodeColorData);

                            // A named colour space that is not supported ends the decode with
                            // null, before any file is written.
                            if(colorspaceID==-1) return null;
                        }
                    }

                    pdfObject.getInt(PdfDictionary.BitsPerSample);
                    int BitsPerComponent = pdfObject.getInt(PdfDictionary.BitsPerComponent);

                    //a decode array of [1 0] on a grey image inverts it
                    if((!isJPX || (!isMask && isImageMask)) && colorspaceID==ColorSpaces.DeviceGray)
                    {
                        float[] decode = pdfObject.getFloatArray(PdfDictionary.Decode);
                        // Example: a grey CCITT image starts with invert true, and Decode [1 0]
                        // turns it back to false.
                        if(decode!=null && decode.length==2 && decode[0]>decode[1]){    //array is [0 1] for 0=black, 1=WHITE
                            invert=!invert;
                        }
                    }

                    decodeParms= pdfObject.getDictionary(PdfDictionary.DecodeParms);
                    if (decodeParms != null) {

                        //swop if needed (was set previously)
                        if (decodeParms.getBoolean(PdfDictionary.BlackIs1))
                            invert = !invert;

                        // The value read with key 27 chooses between the two CCITT compressions
                        // below: a negative value selects compression 4, zero or a positive value
                        // selects 3. EncodedByteAlign is passed on as decodeArrayOnly.
                        predictor = decodeParms.getInt(27);
                        decodeArrayOnly = decodeParms.getBoolean(PdfDictionary.EncodedByteAlign);
                    }else{
                        //if no decode array, check first value
                        Object[] decodeVals = pdfObject.getObjectArray(PdfDictionary.DecodeParms);

                        // When DecodeParms is an array rather than a dictionary, only its first
                        // entry is inspected, as raw bytes; containing the text "K -1" sets
                        // predictor to -1 and so selects compression 4.
                        if (decodeVals != null) {
                            byte[] aadByte = (byte[]) decodeVals[0];
                            if (aadByte != null
                                    && (new String(aadByte)).contains("K -1")) {
                                predictor = -1;

                            }
                        }

                    }

                    //save as TIFF

                    int tiffCompression,samplesPerPixel;

                    // Each format flag picks a TIFF compression code and a sample count; RLE,
                    // packed and unfiltered data take the count from the colour space and give up
                    // when it is -1.
                    if(isCCITT && predictor>=0){
                        //G3 encoded data
                        tiffCompression=3;
                        samplesPerPixel=1;
                    }else if(isCCITT && predictor<0){
                        //G4 encoded data
                        tiffCompression=4;
                        samplesPerPixel=1;
                    }else if(isLZW){
                        tiffCompression=32773;
                        samplesPerPixel=1;
                    }else if(isRLE){
                        samplesPerPixel=this.getSamplesPerPixel(indexedMap, colorspaceID);
                        if(samplesPerPixel==-1) return null;
                        tiffCompression=5;
                    }else if(isPacked){
                        samplesPerPixel=this.getSamplesPerPixel(indexedMap, colorspaceID);
                        if(samplesPerPixel==-1) return null;
                        tiffCompression=8;
                    }else if(isUnfiltered){
                        samplesPerPixel=this.getSamplesPerPixel(indexedMap, colorspaceID);
                        if(samplesPerPixel==-1) return null;
                        tiffCompression=1;
                    }else if(isRaw){
                        samplesPerPixel=1;
                        tiffCompression=1;
                    }else{
                        return null;
                    }

                    //allow for PNG data
                    int PDFFilter=0;
                    PdfObject dicDecode= pdfObject.getDictionary(PdfDictionary.DecodeParms);
                    if(dicDecode!=null)
                        PDFFilter=dicDecode.getInt(PdfDictionary.Predictor);

                    // Predictor 15 data is written as PNG, any value of 2 or less as TIFF, and
                    // every other predictor makes the method return null without caching anything.
                    if(PDFFilter==15){

                        PNGColorSpace pngColorSpace=null;

                        // Indexed data leaves pngColorSpace null, with the palette passed
                        // separately in indexedMap.
                        switch (colorspaceID) {
                            case ColorSpaces.DeviceCMYK:
                                pngColorSpace = PNGColorSpace.DeviceCMYK;
                                break;
                            case ColorSpaces.DeviceGray:
                                pngColorSpace = PNGColorSpace.DeviceGray;
                                break;
                            case ColorSpaces.DeviceRGB:
                                pngColorSpace = PNGColorSpace.DeviceRGB;
                                break;
                        }

                        dataFile = this.embeddedImageDecoder.saveDataAsPNG(
                                data,
                                imageWidth, 
                                imageHeight,
                                BitsPerComponent,
                                indexedMap,
                                pngColorSpace,
                                PDFFilter);
                        // The format is switched so the loader reads the written file as PNG
                        // rather than as TIFF.
                        format = "png";

                        logger.log("Raw Image saved as PNG with predictor " + PDFFilter);
                    }else if(PDFFilter<=2) {
                        // All values gathered above, including invert, colorspaceID and
                        // decodeArrayOnly, end up here; both resolution arguments are fixed at
                        // 1200.
                        dataFile = this.embeddedImageDecoder.saveDataAsTiff(
                                data,
                                tiffCompression,
                                imageWidth, 
                                imageHeight,
                                BitsPerComponent,
                                samplesPerPixel,
                                1200,
                                1200,
                                indexedMap,
                                invert,
                                colorspaceID,
                                PDFFilter,
                                decodeArrayOnly);

                        logger.log("Raw Image saved as TIF with predictor " + PDFFilter);
                    }else
                    {
                        logger.log("Raw Image has predictor "+ PDFFilter+ ". 3 - 14 - Not Handled");
                        return null;
                    }
                }else{
                    //data is passed on directly, only set up any colour transform
                    decodeParms = pdfObject.getDictionary(PdfDictionary.DecodeParms);
                    // Only the colour transform is set up here. An unsupported named colour space
                    // returns null, while a missing one passes, because getSupportedColorSpace
                    // gives -1 for null and the check also needs a non-null space.
                    PdfArrayIterator ColorSpacesValues = pdfObject.getMixedArray(PdfDictionary.ColorSpace);
                    GenericColorSpace decodeColorData = null;
                    if (ColorSpacesValues.getTokenCount() > 0) {
                        decodeColorData = ColorspaceFactory.getColorSpaceInstance(currentPdfFile, ColorSpacesValues);
                    }
                    int supportedColorSpace = this.getSupportedColorSpace(decodeColorData);
                    if (supportedColorSpace == -1 && decodeColorData != null)
                        return null;

                    // The ColorTransform value from DecodeParms reaches the render control only
                    // for JPEG data that is not grey.
                    if (decodeParms != null && isJPEG && supportedColorSpace != ColorSpaces.DeviceGray) {
                        colTransformCallback.setColorTransformFlag(decodeParms.getInt(PdfDictionary.ColorTransform));
                        renderCallback.setColorTransformAdjuster(colTransformCallback);
                    }

                    // For the DeviceCMYK colour space, a missing decode array falls back to six
                    // values of 0 to 1.
                    if (supportedColorSpace == ColorSpaces.DeviceCMYK) {
                        float[] decode = pdfObject.getFloatArray(PdfDictionary.Decode);
                        if (decode != null)
                            colTransformCallback.setColorTransform(decode);
                        else
                            colTransformCallback.setColorTransform(new float[]{0.0F, 1.0F, 0.0F, 1.0F, 0.0F, 1.0F});
                        // Registering again is harmless, since it is the same instance registered
                        // at the start of the block.
                        renderCallback.setColorTransformAdjuster(colTransformCallback);
                    }
                }

                //Use store dataFile if set or original data if not
                BufferedImage finalImage;
                // A written file is preferred; without one, the raw stream bytes are handed over
                // in the original format.
                if(dataFile==null)
                    finalImage = this.embeddedImageDecoder.getBufferedImage(data, imgNr, format, maskSize, this.renderCallback);
                else
                    finalImage = this.embeddedImageDecoder.getBufferedImage(dataFile.getDocumentSource(), imgNr, format, maskSize, this.renderCallback);
                
                // The image callback also receives a null result.
                if(this.imageCallback!=null)
                    this.imageCallback.logImage(finalImage);
                // Only non-null images are cached, so a failed decode is attempted again on the
                // next call.
                if(finalImage!=null)
                    objectStore.saveCachedImage(key, finalImage, true);
                return finalImage;
            } catch (Exception e) {
                // Any Exception is logged and turns into null; an OutOfMemoryError is an Error and
                // passes up to the caller.
                this.embeddedImageDecoder.log("Error", e);
            }
        }

        // Reached when JAI use is set, when the last filter was not recognised, or after a logged
        // exception.
        return null;
    }


    /**
     * Returns the supported colour space id of the colour space or its alternate, or -1.
     *
     * @param cs
     * @return
     */
    public int getSupportedColorSpace(GenericColorSpace cs){

        // A missing colour space counts as unsupported; callers only treat that as refusal when a
        // space was actually named.
        if(cs==null) return -1;

        int id = cs.getRawColorSpacePDFType();
        // The raw PDF type is tried first, through the int overload below.
        int colorspaceID = this.getSupportedColorSpace(id);

        // An indexed colour space whose base is DeviceCMYK is refused, since its table cannot be
        // used here.
        if(cs.getIndexedMap()!=null && cs.getIndexedMap().length>0 &&
                colorspaceID==ColorSpaces.DeviceCMYK){
            return -1;
        }

        // An unsupported raw type falls back to the alternate colour space; for example a space
        // whose raw type is none of the four accepted ids but whose alternate is DeviceRGB yields
        // DeviceRGB. The alternate is not itself checked for an indexed map.
        if(colorspaceID==-1){
            colorspaceID = this.getSupportedColorSpace(cs.getAlternateColorSpace());
        }

        return colorspaceID;

    }

    /**
     * Returns the id if it is a supported colour space, else -1.
     *
     * @param id
     * @return
     */
    private int getSupportedColorSpace(int id){
        // Only the Indexed, DeviceCMYK, DeviceGray and DeviceRGB ids pass unchanged; every other
        // id maps to -1.
        switch (id) {
            case ColorSpaces.Indexed:
            case ColorSpaces.DeviceCMYK:
            case ColorSpaces.DeviceGray:
            case ColorSpaces.DeviceRGB:
                return id;
            default:
                return -1;
        }
    }

    /**
     * Returns the samples per pixel for the colour space, or -1 if not supported.
     *
     * @param indexedMap
     * @param colorspaceID
     * @return
     */
    protected int getSamplesPerPixel(byte[] indexedMap, int colorspaceID) {
        // Any other id without a table, such as Indexed with a null map, yields -1, and the
        // callers then return null. Example: DeviceRGB with a palette gives 1, without one gives
        // 3.
        int samplesPerPixel;
        // Grey or any indexed data uses one sample per pixel; unindexed DeviceRGB uses 3 and
        // DeviceCMYK uses 4.
        if( colorspaceID!=ColorSpaces.DeviceGray && indexedMap==null )
        {
            if( colorspaceID==ColorSpaces.DeviceRGB && indexedMap==null )
            {

                samplesPerPixel=3;
            }else if( colorspaceID==ColorSpaces.DeviceCMYK && indexedMap==null )
            {

                samplesPerPixel=4;
            }else
                samplesPerPixel=-1;
        }else
            samplesPerPixel=1;

        return samplesPerPixel;
    }

    @Override
    public boolean imageHasBeenScaled() {
        return false;
    }

    /**
     * draw image and return true or return false so jpedal does own plotting
     */
    @Override
    public boolean drawImageOnscreen(BufferedImage jpedalImg,
                                     int optionsApplied, AffineTransform at,
                                     String colorSpaceStr, Graphics2D g2, boolean AAon,
                                     ObjectStore localObjectStore, boolean vertFlip) {
        // False is returned, leaving plotting to jPedal, when the custom path is not taken, when
        // no band rectangle is set, or when the transform cannot be inverted.
        Object autoGenerated = null;
        boolean imageDrawn = false;
        Object originalHint = null;
        try {
            //Save original render hint
            originalHint = g2.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
            // Mono images being printed are drawn with nearest-neighbour interpolation so pixel
            // edges stay hard; the earlier hint is put back in the outer finally, but only when
            // one was set.
            if(isMono(jpedalImg) && g2.getRenderingHint(RenderingHintKey.PRINTING)==Boolean.TRUE){
                //Nearest for MONO image better for when doing printing.
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            }

            int bandHeight = 1;
            // The generated property only has to be a Boolean, whatever its value, for the image
            // to qualify for the custom path.
            autoGenerated = jpedalImg.getProperty("galranixGenerated");
            //custom drawing for images generated here, or always if configured
            if(( useCustomRenderer && autoGenerated instanceof Boolean) || alwaysUseCustomRenderer){
                // The band rectangle in device space bounds what may be drawn in this call;
                // without it there is nothing to slice.
                Rectangle cliprec = (Rectangle) g2.getRenderingHint(RenderingHintKey.BAND_RECTANGLE);
                if (cliprec == null){
                    return false;
                }
                int imgFinishY = cliprec.y;
                AffineTransform defaultAf = g2.getTransform();
                try{
                    // After the image transform is applied, the inverse of the combined transform
                    // maps the band corners back into image pixel coordinates.
                    g2.transform(at);

                    AffineTransform invertAf;
                    try {
                        invertAf = g2.getTransform().createInverse();

                    } catch (NoninvertibleTransformException ex) {
                        logger.log("Could not invert graphics transform.",ex);
                        return false;
                    }
                    Point2D.Double rec1 = new Point2D.Double(cliprec.x, imgFinishY);
                    Point2D.Double rec2 = new Point2D.Double(cliprec.x+cliprec.width, imgFinishY);
                    Point2D.Double rec3 = new Point2D.Double(cliprec.x+cliprec.width, cliprec.y+cliprec.height);
                    Point2D.Double rec4 = new Point2D.Double(cliprec.x, cliprec.y+cliprec.height);

                    Point2D cliprec_mod1 = null, cliprec_mod2 = null, cliprec_mod3 = null, cliprec_mod4 = null;
                    int x1 = 0, y1 = 0, x2 = 0, y2 = 0, x3 = 0, y3 = 0, x4 = 0, y4 = 0;

                    cliprec_mod1 = invertAf.transform(rec1, null);
                    cliprec_mod3 = invertAf.transform(rec3, null);
                    cliprec_mod2 = invertAf.transform(rec2, null);
                    cliprec_mod4 = invertAf.transform(rec4, null);

                    // The smaller coordinate is floored and the larger ceiled so the rounded range
                    // covers the whole band; when the transform flips an axis the roles swap.
                    // Example: corners mapping to y 10.4 and 60.2 give 10 and 61, while 60.2 and
                    // 10.4 give 61 and 10.
                    if(cliprec_mod1.getY() <= cliprec_mod3.getY()){
                        y1 = (int) Math.floor(cliprec_mod1.getY());
                        y2 = (int) Math.ceil(cliprec_mod3.getY());
                        y3 = (int) Math.floor(cliprec_mod2.getY());
                        y4 = (int) Math.ceil(cliprec_mod4.getY());
                    }else{
                        y1 = (int) Math.ceil(cliprec_mod1.getY());
                        y2 = (int) Math.floor(cliprec_mod3.getY());
                        y3 = (int) Math.ceil(cliprec_mod2.getY());
                        y4 = (int) Math.floor(cliprec_mod4.getY());
                    }

                    if(cliprec_mod1.getX() <= cliprec_mod3.getX()){
                        x1 = (int) Math.floor(cliprec_mod1.getX());
                        x2 = (int) Math.ceil(cliprec_mod3.getX());
                        x3 = (int) Math.floor(cliprec_mod2.getX());
                        x4 = (int) Math.ceil(cliprec_mod4.getX());
                    }else{
                        x1 = (int) Math.ceil(cliprec_mod1.getX());
                        x2 = (int) Math.floor(cliprec_mod3.getX());
                        x3 = (int) Math.ceil(cliprec_mod2.getX());
                        x4 = (int) Math.floor(cliprec_mod4.getX());
                    }

                    int yStart = y1, yFinish = y2, xStart = x1, xFinish = x2;
                    // A band that starts above the image is clamped to row 0.
                    if (yStart<0) yStart=0;

                    //with shearing in the affine transform, use the bounds of all four corners
                    int yStartInnerMin=0, yFinishInnerMin=0, yStartInnerMax=0, yFinishInnerMax=0;
                    int xStartInnerMin=0, xFinishInnerMin=0, xStartInnerMax=0, xFinishInnerMax=0;
                    // Only when both shear terms are non-zero are all four corners used, taking
                    // the minimum and maximum on each axis so a rotated band is fully covered.
                    if(at.getShearY()!=0 && at.getShearX()!=0){
                        yStartInnerMin = (y1<y3)?y1:y3;
                        yFinishInnerMin = (y4<y2)?y4:y2;
                        yStart = (yStartInnerMin<yFinishInnerMin)?yStartInnerMin:yFinishInnerMin;
                        xStartInnerMin = (x1<x3)?x1:x3;
                        xFinishInnerMin = (x4<x2)?x4:x2;
                        xStart = (xStartInnerMin<xFinishInnerMin)?xStartInnerMin:xFinishInnerMin;

                        yStartInnerMax = (y1>y3)?y1:y3;
                        yFinishInnerMax = (y4>y2)?y4:y2;
                        yFinish = (yStartInnerMax>yFinishInnerMax)?yStartInnerMax:yFinishInnerMax;
                        xStartInnerMax = (x1>x3)?x1:x3;
                        xFinishInnerMax = (x4>x2)?x4:x2;
                        xFinish = (xStartInnerMax>xFinishInnerMax)?xStartInnerMax:xFinishInnerMax;
                    }

                    // +1 prevents toInteger to result in 0 bandHeight in the instance when
                    // the intField is 0><1
                    bandHeight = yFinish - yStart;
                    // The extra row follows the band's direction; for example yStart 10 and
                    // yFinish 61 give 52, while yStart 61 and yFinish 10 give -52.
                    bandHeight = bandHeight + ((bandHeight > 0) ? 1 : -1);

                    Integer imgFinishYInner=null;
                    int i=0;

                    try{
                        // Heap dumps are switched off during the loop, where an OutOfMemoryError
                        // is expected and recovered from, and are restored in the finally block.
                        final jiEmbeddedImageDecoder.OptimizedPlotter op = embeddedImageDecoder.getOptimizedPlotter(g2);
                        jiCommonUtil.disableHeapDumps();
                        // Example: rows 0 to 100 are first tried as one slice; if that runs out of
                        // memory the slice becomes 50 rows, 0 to 50 is drawn, the next slice 50 to
                        // 100 ends at y2, and the loop ends.
                        do{
                            // Marks the slice as attempted; an OutOfMemoryError resets it to null
                            // so the loop condition retries the slice.
                            imgFinishYInner = yFinish;
                            try{
                                // An empty slice on either axis counts as drawn without calling
                                // the plotter; source and destination use the same coordinates
                                // because the graphics already carry the image transform.
                                if(xStart==xFinish || yStart==yFinish || op.drawImage(g2, jpedalImg, xStart, yStart, xFinish, yFinish, xStart, yStart, xFinish, yFinish, null))
                                    imageDrawn=true;

                                // The next slice has the height of the one just drawn, capped at
                                // y2 in whichever direction the band runs.
                                int diff = yFinish - yStart;
                                yFinishInnerMax = yFinish + diff; //Add the same amount to it if need be
                                if (diff > 0 && yFinishInnerMax > y2) yFinishInnerMax = y2; //However check we do not go past final edge
                                if (diff < 0 && yFinishInnerMax < y2) yFinishInnerMax = y2; //However check we do not go past final edge

                                yStart = yFinish;
                                yFinish = yFinishInnerMax;
                                i++;
                            }catch(OutOfMemoryError eX){
                                logger.log("Using band size of "+bandHeight+".", eX);

                                // On an abort request the slice is left undrawn and the loop is
                                // left.
                                if(abortRequested()) break;

                                // The failed slice is shrunk: halved while larger than 3 rows,
                                // otherwise moved one row toward a single row, where the error is
                                // rethrown to the caller.
                                bandHeight = yFinish - yStart;

                                if(Math.abs(bandHeight)>1){
                                    if (Math.abs(bandHeight)>3) {
                                    	bandHeight /=2;
                                    } else if (bandHeight > 0)
                                    	bandHeight--;
                                    else
                                    	bandHeight++;
                                }else{
                                    logger.log("Band size ended up less than or equal to 1 line.", eX);
                                    throw eX;
                                }
                                i=Math.abs((y2-y1)/bandHeight);
                                if(Math.abs(i*bandHeight)<Math.abs(y2-y1)){
                                    ++i;
                                }
                                // Retries from the same yStart with the smaller slice.
                                yFinish = yStart + bandHeight;
                                imgFinishYInner=null;
                            }
                        } while(  !abortRequested() && null==imgFinishYInner
                                || (bandHeight > 0 && imgFinishYInner < y2)
                                || (bandHeight < 0 && imgFinishYInner > y2));
                    }finally{
                        jiCommonUtil.resetDumpOptions();
                    }
                }finally{
                    // The graphics transform is restored even when drawing throws or returns
                    // early.
                    g2.setTransform(defaultAf);
                }
            }
        }finally{
            if(originalHint!=null){
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, originalHint);
            }
            // Also logged when the custom path was never taken, since imageDrawn then stays false.
            if(!imageDrawn)
                logger.log("Unable to draw custom image");
        }

        return imageDrawn;
    }


    /**
     * Check image if mono
     * @param img Image to check.
     * @return True if image has a mono color model (IndexColorModel) or is
     * set with a type of TYPE_BYTE_BINARY.
     */
    private boolean isMono(BufferedImage img){
        // A two-entry palette of another image type counts as mono as well.
        if(img.getType()==BufferedImage.TYPE_BYTE_BINARY){
            return true;
        }else{
            ColorModel cm = img.getColorModel();
            if(cm instanceof IndexColorModel){
                IndexColorModel icm = (IndexColorModel) cm;
                if(icm.getMapSize()==2)
                    return true;
            }
        }
        return false;
    }


    /**
     * called to allow caches etc to be freed to save memory
     */
    public void releaseResources() {
        // Lets the embedded decoder drop its caches; the object store cache is not touched here.
        if (embeddedImageDecoder != null) {
            embeddedImageDecoder.expire();
        }
    }


    /**
     * Set callback for image logging
     * @param ic Image callback object.
     */
    public void setImageLogger(ImageCallback ic){
        this.imageCallback=ic;
    }


    /**
     * Clear image callback object.
     */
    public void clearImageLogger(){
        this.imageCallback=null;
    }

    /**
     * Call to abort the current process
     */
    public void abort() {
        // The flag is atomic, so a request made from another thread is seen by the banding loop
        // and by the exit checks jPedal makes.
        aborted.set(true);
        if (embeddedImageDecoder != null) {
            embeddedImageDecoder.abort();
        }
    }

    /**
     * Clears a previous abort request
     */
    public void clearAbort() {
        // Needed before reusing this instance after an abort; otherwise the flag stays set and
        // every page reports failure.
        aborted.set(false);
        if (embeddedImageDecoder != null) {
            embeddedImageDecoder.clearAbort();
        }
    }

    /**
     * returns a customized BufferedImage and colour space
     *
     * @param cs		color space
     * @param buffer
     * @param width		width of image, [pixels]
     * @param height	height of image, [pixels]
     * @param isInverted
     */
    @Override
    public BufferedImage addSMaskObject(GenericColorSpace cs, byte[] buffer, int width, int height, PdfObject smaskObj,
                                        boolean isInverted, boolean isIndexed, BufferedImage bufferedImage, PdfObject errorTracker, PdfObject pdfSMaskObj,
                                        PdfObjectReader currentPdfFile, boolean differentWidths) {

        // The soft mask is decoded as an SMask at the size of the already decoded image so both
        // line up; the mask object's own Decode array is then applied by the embedded decoder.
        BufferedImage mask = processImageData(null, pdfSMaskObj, new Dimension(bufferedImage.getWidth(),  bufferedImage.getHeight()), false, true, currentPdfFile);

        if(mask==null) return null;

        float[] decode = pdfSMaskObj.getFloatArray(PdfDictionary.Decode);
        return this.embeddedImageDecoder.getSMaskedImage(bufferedImage, mask, decode);

    }

    /**
     * <p>return a customized BufferedImage and colour space
     */
    @Override
    public BufferedImage addMaskObject(GenericColorSpace cs, int newMaskWidth,
                                       boolean mask_isImageMask, boolean mask_isImage, BufferedImage image,
                                       int width, byte[] imageInBytes, PdfObject smaskObj, PdfObjectReader currentPdfFile,
                                       byte[] ditheredMaskedArray, int[] rgbArray) {

        // When rgbArray is given, the image is masked from those values directly and no mask
        // object is decoded.
        if(rgbArray!=null){
            return this.embeddedImageDecoder.getMaskedImage(image, rgbArray);
        }
        //decode in the main Stream
        currentPdfFile.readStream(smaskObj,
                true, true, false, false, false, smaskObj.getCacheName( currentPdfFile.getObjectReader()));

        // The mask stream is read into the main stream first and then decoded as a mask sized to
        // the image; a failed decode returns null.
        BufferedImage mask = processImageData(null, smaskObj, new Dimension(image.getWidth(), image.getHeight()),
                true, false, currentPdfFile);

        if(mask==null) return null;

        float[] decode = smaskObj.getFloatArray(PdfDictionary.Decode);
        return this.embeddedImageDecoder.getMaskedImage(image, mask, decode);
    }

	@Override
	public boolean allowJpedalMaskHandling() {
        return this.allowJpedalMaskHandling;
	}

    private boolean abortRequested() {
        return aborted.get();
    }

	@Override
	public void addPageFailureMessage(String pageFailureMessage) {
        // unused
	}

	@Override
	public String getPageFailureMessage() {
        // unused
		return null;
	}

	@Override
	public boolean ispageSuccessful() {
		// A page counts as successful unless an abort is pending.
		return !abortRequested();
	}

	@Override
	public boolean checkForExitRequest(int bytesReadSoFar, int totalFileSize) {
		// jPedal is asked to stop whenever an abort is pending, whatever the bytes read so far.
		return abortRequested();
	}

	@Override
	public void finishedPageDecoding(int pageFinished) {
        // unused
	}

	@Override
	public void startedPageDecoding(int page) {
        // unused
	}


	/**
	 * A null image gives null, and with ignoreClearMasks on, data whose first three bytes are zero
	 * and that has no decode array is dropped with null; anything else is combined by the embedded
	 * decoder.
	 */
	@Override
	public BufferedImage createStencilMask(BufferedImage image,
                                           PdfObject mask, byte[] buggyData, float[] decode) {
        //Stencil mask are handled by jPedal in some situations as do not need to write out
        //image but combine with current one.
        //Do check to prevent if set
        if (image!=null && !(
                    (buggyData!=null && ignoreClearMasks && buggyData.length>=3 && buggyData[0]==0 && buggyData[1]==0 && buggyData[2]==0 && decode==null)
                )) {

                // The Decode array is taken from the mask object rather than from the decode
                // parameter.
                float[] smaskDecode = mask.getFloatArray(PdfDictionary.Decode);

                return embeddedImageDecoder.getStencilMaskedImage(image, buggyData, smaskDecode);
        }
        return null;
    }
    /**
     * Call back to get colorTransformFlag for Multi-Plane Commands
     */
    public class MyColorTransformCallback implements ColorTransformAdjuster {
        /**
         * Start as null and -1 until processImageData sets them; the render control reads them
         * through the ColorTransformAdjuster interface.
         */
        float[] colorTransform = null;
        int colorTransformFlag = -1;

        @Override
        public float[] getColorTransform() {
            return colorTransform;
        }

        public void setColorTransform(float[] colorTransform) {
            this.colorTransform = colorTransform;
        }

        @Override
        public int getColorTransformFlag() {
            return colorTransformFlag;
        }

        public void setColorTransformFlag(int colorTransformFlag) {
            this.colorTransformFlag = colorTransformFlag;
        }
    }


    /**
     * Lets a caller renumber images and observe every decoded result; it is installed with
     * setImageLogger, removed with clearImageLogger, and only consulted by processImageData.
     */
    public static interface ImageCallback{
        /**Method called to log images
         *@param image to log
         */
        void logImage(BufferedImage image);

        /**Method called to override the imageNr/objID
         *@param imageNr is the original Image Number
         *@return the image id to use
         */
        int getImageId(int imageNr);
    }
    
}
