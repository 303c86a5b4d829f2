package ji.image;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.annotate.jiAnnotations;
import ji.awt.jiDimension;
import ji.awt.jiRectangle;
import ji.awt.jiThread;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.jiFilter;
import ji.filter.output.ImageGetter;
import ji.io.RGBCacheExtraInfo;
import ji.io.jiCacheManagedFilenames;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileUtils;
import ji.render.jiImage;
import ji.render.jiRender;
import ji.render.jiRenderSettings;
import ji.util.jiUtil;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

/**
 * Renders and prints the current page of the parent document. Rendered pixels go into an RGB cache
 * that every instance shares.
 */
public class jiImageHandler extends jiPanel implements AdjustmentListener, jiStatusListener, ActionListener,
        jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter {

    /**
     * Shared by every handler, so keys from getRGBKey carry the file or page-object identity as
     * well as every render setting.
     */
    private static jiCacheManagedFilenames rgbManagedCache;

    private int rWidth;
    private int rHeight;

    private boolean fullPrint;
    private boolean docVisible;
    private jiFilter fileFilter;
    private jiImageHeader imageHeader;
    protected final Rectangle displayBounds = new Rectangle();

    private boolean printWithSettings;
    private int page;

    private boolean forceRenderFileCaching;

    private boolean clearImageArea = true;

    private boolean backgroundImageEnabled = true;

    private Rectangle displayArea;

    private final AtomicBoolean imageComplete = new AtomicBoolean(false);

    private boolean aborted;

    private final ImageWrapper tempImage = new ImageWrapper();

    private SingleImageWrapper renderImageWrapper = null;

    private String filename;

    private boolean generaterEnabled = true;

    private jiRender renderer;
    private final jiRenderSettings renderSettings = new jiRenderSettings();

    private jiDIBRead readOnlyDIB;

    private final jiDocument parent;
    private boolean printing;
    private jiRectangle printArea = new jiRectangle(0, 0, 0, 0);
    private long printWidth;
    private long printHeight;

    private boolean showStatusEnabled = true;

    private boolean imageWasCached;

    private boolean extendedStatus;

    private boolean generateEnabled = true;

    private boolean thumbnail;

    private jiPageHeader pageHeaders[];

    private boolean drawEnabled = true;

    private jiRectangle printClipBounds;

    private final jiDimension printingImageSize = new jiDimension(0, 0);

    private jiThread printingButtonThread;

    private String strCombinedKey;

    private boolean combineImages;

    private final boolean tempWorker;

    private int myEnhanceState = 0;

    private jiDimension pageSize;

    private int lastPercent;

    private jiAnnotations annotations;

    private boolean copyingImage;

    private boolean clipCopy;

    private Rectangle copyingArea;

    private boolean gettingRenderImage;

    private Color imageBackColor = Color.WHITE;

    private Color imageForeColor = Color.BLACK;

    private boolean printingSeparator;

    private boolean clearThumbnails = true;

    private final ClearImage clearImage = new ClearImage();

    private boolean renderAlpha = true;

    /**
     * Prints the current page onto the given Graphics in horizontal bands. Exceptions thrown while
     * banding are logged, not rethrown, and an abort stops the loop before the next band. The
     * finally block restores docVisible, status output and progress on every exit, even when there
     * is no header.
     */
    @Override
    public final void printDirect(Graphics jvtgraphics) {
        setPrinting(true);
        boolean oldDocVisible = docVisible;
        try {
            flushTempImage();
            setImageComplete(false);
            if (imageHeader != null) {
                if (printingSeparator) {
                    String sStatus = strRes(618) + "...";
                } else if (getNumPages() > 1) {
                    if (extendedStatus) {
                        showStatus(strRes(378) + " " + getPage() + strRes(380) + getNumPages() + "...");
                    } else {
                        showStatus(strRes(378) + " " + getPage() + "...");
                    }
                } else {
                    showStatus(strRes(378) + "...");
                }
                // Status output is off while generation is set up and is turned back on just
                // before banding starts.
                showStatusEnabled = false;

                initGeneration();
                String message = null;
                if (printingSeparator) {
                    message = strRes(618) + "...";
                } else if (getNumPages() > 1) {
                    if (extendedStatus) {
                        message = strRes(372) + " " + getPage() + strRes(380) + getNumPages() + "...";
                    } else {
                        message = strRes(372) + " " + getPage() + "...";
                    }
                } else {
                    message = strRes(376) + "...";
                }
                setIPHints();
                getDisplayParameters();
                setDisplayBounds(true);
                try {
                    generateEnabled = true;
                    generaterEnabled = true;
                    drawEnabled = true;
                    getDisplayParameters();
                    generate(false);
                    long fullWidth = displayArea.width;
                    long fullHeight = displayArea.height;
                    int roughRotation = getFullImageRotation();
                    int bandStartY = 0;
                    showStatusEnabled = true;
                    // Only when printing with settings does a quarter-turn rotation swap the
                    // printed width and height.
                    if (printWithSettings) {
                        if (roughRotation == 90 || roughRotation == 270) {
                            printingImageSize.width = fullHeight;
                            printingImageSize.height = fullWidth;
                        } else {
                            printingImageSize.width = fullWidth;
                            printingImageSize.height = fullHeight;
                        }
                    } else {
                        printingImageSize.width = fullWidth;
                        printingImageSize.height = fullHeight;
                    }
                    // rows per band, kept small enough that a band of deep pixels stays near 1 MB
                    long bandRows = 128;
                    // Example: printWidth 20000 gives 128 × 20000 = 2,560,000 > 1,048,576, so
                    // bandRows = 1,048,576 / 20000 = 52. A zero printWidth never reaches the
                    // division, because the product is then 0.
                    if (imageHeader.pixelDepth > 1) {
                        if (bandRows * printWidth > 1024 * 1024) {
                            bandRows = (1024 * 1024) / printWidth;
                        }
                    }
                    // Rows per band always end in 1..64, so the starting 128 never survives.
                    // bandCount stays at least 1, which keeps the divisions below clear of zero.
                    // Example: fullHeight 1000 with 52 rows gives 19 bands.
                    bandRows = Math.min(Math.max(bandRows, 1), 64);
                    long bandCount = 1;
                    if (fullHeight > bandRows) {
                        bandCount = (long) fullHeight / bandRows;
                    }
                    // Integer division drops a remainder here. The loop makes up for it by
                    // stretching the last band to the bottom.
                    long printBand = printHeight / bandCount;
                    long rowHeight = fullHeight / bandCount;
                    // fullPrint is only borrowed for the single-pass test and is restored straight
                    // after.
                    boolean oldFull = fullPrint;
                    // small images are printed in a single pass
                    if (imageHeader.pixelDepth > 8) {
                        if (fullWidth * fullHeight * 4 < 5 * 1024 * 1024) {
                            fullPrint = true;
                        }
                    } else if (imageHeader.pixelDepth > 1) {
                        if (printWidth * printHeight < 5 * 1024 * 1024) {
                            fullPrint = true;
                        }
                    }
                    // bandStartY is 0 throughout. The whole page becomes one band when rows per
                    // band come out as zero, when the image is under 100 rows, or when fullPrint
                    // holds.
                    if (((rowHeight <= 0 || fullHeight < 100) || (fullPrint)) && bandStartY == 0) {
                        bandCount = 1;
                        rowHeight = fullHeight;
                        printBand = printHeight;
                        bandCount = 1;
                    }
                    fullPrint = oldFull;
                    printArea.x = 0;
                    printArea.width = printWidth;
                    printArea.y = 0;
                    printArea.height = printBand;
                    // Image rows for the first band are scaled from printed rows: printBand ×
                    // fullHeight / printHeight. A zero printHeight throws here and ends in the
                    // catch below.
                    long bandHeight = (int) (printArea.height * fullHeight / printHeight);
                    jiRectangle thisArea = new jiRectangle(0, 0, fullWidth, bandHeight);
                    showPercent(0);
                    showStatus(message);
                    int cnt = 2;
                    // draw the image band by band down the printed page
                    while (((thisArea.y + thisArea.height) <= bandStartY + fullHeight) && !aborted) {
                        drawImageArea(jvtgraphics, new jiRectangle(thisArea.getRect()).getRect(), false);
                        printArea.y += printBand;
                        if ((thisArea.y + thisArea.height) >= (bandStartY + fullHeight)) {
                            break;
                        }
                        // Band edges are recomputed from printed positions rather than summed, so
                        // rounding does not drift. With fullHeight 1000 and printHeight 3000,
                        // printed row 1500 maps to image row 500.
                        thisArea.y = bandStartY + ((printArea.y * fullHeight) / printHeight);
                        thisArea.height = (bandStartY + ((printArea.y + printArea.height) * fullHeight / printHeight))
                                - thisArea.y;
                        // A band that would run past the image is shortened so its printed part
                        // ends exactly at printHeight.
                        if (bandStartY == 0 && ((thisArea.y + thisArea.height) > fullHeight)) {
                            printArea.height = printHeight - printArea.y;
                            thisArea.height = (((printArea.y + printArea.height) * fullHeight) / printHeight)
                                    - thisArea.y;
                        }
                        showPercent((int) (100 * thisArea.y / fullHeight));
                        // Without a button thread, status event 5 is fired on every second band.
                        if (--cnt == 0 && printingButtonThread == null) {
                            cnt = 2;
                            fireStatusChanged(new jiStatusEvent(this, 5, ""));
                        }
                        // Updated on every band, not only when printing ends.
                        jiUtil.lastOperation = System.currentTimeMillis();
                    }
                } catch (Exception e) {
                    jiLogManager.handleException(parentId, e);
                }
                // Completion event 6 is sent only for a print that was not aborted, had no clip
                // bounds and ran without a button thread.
                if (!aborted && printClipBounds == null && printingButtonThread == null) {
                    fireStatusChanged(new jiStatusEvent(this, 6, ""));
                }
                closeDIB();
                if (!aborted && !printingSeparator) {
                    fireJSEvent(3, "printpage: page " + getPage() + " of " + getNumPages());
                }
            }
        } finally {
            lastPercent = -1;
            showPercent(0);
            showStatusEnabled = true;
            docVisible = oldDocVisible;
            showPercent(0);
            showStatus("");
        }
    }

    @Override
    public final void setPageSize(jiDimension pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public final int getPrintAbortPicTime() {
        return 250;
    }

    private final String getRGBKey(int width, int height) {
        // orignalPixelDepth is filled from pixelDepth only while it is negative. Once set it is
        // not overwritten here, so keys keep the first depth recorded.
        if (imageHeader.orignalPixelDepth < 0) {
            imageHeader.orignalPixelDepth = imageHeader.pixelDepth;
        }
        return getRGBKey(width, height, page, strCombinedKey, imageHeader.orignalPixelDepth, imageHeader.getWidth(),
                imageHeader.getHeight());
    }

    /**
     * Builds the key for the shared RGB cache. Every input that changes the rendered pixels is
     * part of it. A setting left out would let a render made under another value of that setting
     * be served from cache.
     */
    private final String getRGBKey(int width, int height, int targetPage, String combineKey, int pixelDepth,
            int imageWidth, int imageHeight) {
        String currentCombineKey = combineKey;
        getDisplayParameters();
        Rectangle toUse = new Rectangle(displayArea);
        String pageString = "" + targetPage;
        // When combining outside thumbnails, the combine key takes the place of the page number.
        if (combineImages && !thumbnail && currentCombineKey != null && currentCombineKey.length() > 0) {
            pageString = currentCombineKey;
        }
        // Thumbnails always carry "thumb" as the combine part of the key.
        if (thumbnail) {
            currentCombineKey = "thumb";
        }
        Object pageObject = null;
        String fileIdentifier;
        if ((pageObject = getCurrentPageObject()) != null) {
            fileIdentifier = pageObject.toString();
        } else {
            fileIdentifier = filename;
        }
        // A failure while building the page or annotation part is logged, and the key is built
        // without that part.
        try {
            if (pageHeaders != null) {
                fileIdentifier += "*Page*" + getPage0base(0) + "/" + page + "**";
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        String annotationKey = "";
        try {
            jiAnnotations annots = getAnnotations();
            if (annots != null) {
                annotationKey += annots.getPageKey(page);
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        int runningRotation = getFullImageRotation();
        int runningFlip = getFullImageFlip();
        StringBuffer cacheFileIdentifierBuf = new StringBuffer(fileIdentifier + ":" + pageString);
        cacheFileIdentifierBuf.append(":" + pixelDepth);
        cacheFileIdentifierBuf.append(":" + (isImageGrayscale()));
        cacheFileIdentifierBuf.append("" + toUse.x + ":" + toUse.y);
        cacheFileIdentifierBuf.append(":" + width + ":" + height);
        // add image dimensions to key
        cacheFileIdentifierBuf.append(":" + imageWidth + ":" + imageHeight);
        // Enhancement enters the key only for depths of 1 or less.
        if (pixelDepth <= 1) {
            cacheFileIdentifierBuf.append(":" + isEnhance());
        }
        cacheFileIdentifierBuf.append(":" + isShowAnnots());
        cacheFileIdentifierBuf.append(":" + runningRotation + ":" + runningFlip + ":" + isInvert() + ":"
                + getBrightness() + ":" + getContrast() + ":" + getLuminance());
        cacheFileIdentifierBuf.append(":" + myEnhanceState);
        cacheFileIdentifierBuf.append(":" + parent.getEditMode());
        cacheFileIdentifierBuf.append(":" + currentCombineKey + ":" + annotationKey);
        // Colors enter only by hash code. A null color adds nothing.
        if (imageBackColor != null) cacheFileIdentifierBuf.append(":" + imageBackColor.hashCode());
        if (imageForeColor != null) cacheFileIdentifierBuf.append(":" + imageForeColor.hashCode());
        cacheFileIdentifierBuf.append(":" + backgroundImageEnabled);
        return cacheFileIdentifierBuf.toString();
    }

    @Override
    public final boolean isImageWasCached() {
        return imageWasCached;
    }

    @Override
    public final Dimension getRenderedSize() {
        return new Dimension(rWidth, rHeight);
    }

    @Override
    public final void clearFilterAbort() {
        if (fileFilter != null) {
            fileFilter.clearAbort(imageHeader, parentId);
        }
    }

    @Override
    public final boolean isFilterAborted() {
        if (fileFilter != null) {
            return fileFilter.isAborted(imageHeader, parentId);
        } else {
            return false;
        }
    }

    @Override
    public final void setClearThumbnailsOnNextOpen(boolean newValue) {
        clearThumbnails = newValue;
    }

    /**
     * Serialised on the page lock, so renders for a page never overlap.
     */
    @Override
    public final Image getRenderedImage(boolean keepDIB, boolean directImage, Rectangle toUse, boolean useCache,
            ColorInfo info) throws Exception {
        synchronized (getPageLock()) {
            return getRenderedImageSynch(keepDIB, directImage, toUse, useCache, info);
        }
    }

    /**
     * When directImage is false, the result is kept in the tempImage field: the field is flushed
     * first, and the image is marked complete at the end. When true, a separate image is returned.
     * The RGB cache is consulted only for non-direct, cacheable requests outside copying.
     * showStatusEnabled is restored on every exit.
     */
    private final Image getRenderedImageSynch(boolean keepDIB, boolean directImage, Rectangle toUse, boolean useCache,
            ColorInfo info) throws Exception {
        Image tempImage = null;
        long t1 = -1;
        if (thumbnail && (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager
                .isTrace(jiLogManager.TraceParameter.TRACE_DECOMP))) {
            t1 = System.currentTimeMillis();
        }
        boolean showStat = showStatusEnabled;
        try {
            gettingRenderImage = true;
            showStatusEnabled = false;
            imageWasCached = false;
            if (!directImage) {
                flushTempImage();
                if (renderImageWrapper != null) renderImageWrapper.flushTempImage(false);
                setImageComplete(false);
            }
            if (imageHeader != null) {
                getPageTransformations();
                initGeneration();
                getDisplayParameters();
                boolean cacheable = false;
                // Caching needs both the header and the caller to allow it.
                if (imageHeader.cacheable && useCache) cacheable = true;
                String cacheFilename = null;
                RGBCacheExtraInfo extraInfo = null;
                // A null area means the whole display area, starting at the origin.
                if (toUse == null) {
                    toUse = new Rectangle(0, 0, displayArea.width, displayArea.height);
                }
                if (!directImage && cacheable && !copyingImage) {
                    String cacheFileIdentifier = getRGBKey(toUse.width, toUse.height);
                    cacheFilename = rgbManagedCache.getFilename(cacheFileIdentifier, parentId);
                    if (cacheFilename != null) {
                        extraInfo = rgbManagedCache.getExtraInfo(cacheFileIdentifier);
                    }
                }
                try {
                    if (cacheFilename != null) {
                        // Depth falls back to 1 when no extra info was stored. This matches
                        // getExtraInfoForCache, which records any depth at or below 1 as 1.
                        int pd = 1;
                        if (extraInfo != null) {
                            pd = getPixelDepthFromExtraInfo(extraInfo);
                        }

                        MemoryImageSource memoryImage;
                        imageWasCached = true;
                        setIPHints();
                        ColorModel cm = getPaletteFromExtraInfo(extraInfo);
                        boolean deepPixels = false;
                        if (pd > 8) {
                            deepPixels = true;
                        }
                        // Depths up to 8 are read as bytes when not combining; everything else is
                        // read as ints.
                        if ((pd <= 8) && (!combineImages) && !deepPixels) {
                            byte[] bytePixs = null;
                            if (jiFileUtils.exists(cacheFilename)) {
                                jiFile cache = jiFileFactory.get().createInstance(cacheFilename, false, false, 0,
                                        parentId);
                                bytePixs = new byte[(int) cache.getLength(parentId)];
                                cache.read(bytePixs);
                                cache.close();
                            }
                            memoryImage = new MemoryImageSource(toUse.width, toUse.height, cm, bytePixs, 0, toUse.width);
                        } else {
                            int pixs[] = null;
                            if (jiFileUtils.exists(cacheFilename)) {
                                jiFile cache = jiFileFactory.get().createInstance(cacheFilename, false, false, 0,
                                        parentId);
                                pixs = new int[(int) cache.getLength(parentId)];
                                cache.read(pixs);
                                cache.close();
                            }
                            memoryImage = new MemoryImageSource(toUse.width, toUse.height, cm, pixs, 0, toUse.width);
                        }
                        tempImage = Toolkit.getDefaultToolkit().createImage(memoryImage);
                        if (!directImage) {
                            this.tempImage.setTempImage(tempImage);
                        }
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) {
                            jiLogManager.logText(parentId, thumbnail + ":GRI1 created " + this.tempImage.getTempImage());
                        }
                        rWidth = toUse.width;
                        rHeight = toUse.height;
                    }
                } catch (Throwable e) {
                    jiLogManager.handleException(parentId, e);
                    this.tempImage.clearTempImage();
                }
                // Rendering happens only when the field holds no image.
                if (this.tempImage.getTempImage() == null) {
                    generate(false);
                    if (readOnlyDIB != null) {
                        setIPHints();
                        Rectangle rotatedToUse = rotatedROI(toUse);
                        int totalRotation = getFullImageRotation();
                        long bandBytes = getBandBytesTrigger(printing, clipCopy, tempWorker);
                        if (imageHeader.pixelDepth <= 8 && (!combineImages)) {
                            jiRamLineBytes semiByteLines = null;
                            // For a quarter-turn, the width and height arguments of the line
                            // buffer are passed in swapped order.
                            if (totalRotation == 90 || totalRotation == 270) {
                                semiByteLines = new jiRamLineBytes(rotatedToUse.width, rotatedToUse.height, bandBytes,
                                        parentId, printing, imageHeader.pixelDepth, forceRenderFileCaching);
                            } else {
                                semiByteLines = new jiRamLineBytes(rotatedToUse.height, rotatedToUse.width, bandBytes,
                                        parentId, printing, imageHeader.pixelDepth, forceRenderFileCaching);
                            }
                            // Records the requested area while copying.
                            if (copyingImage && toUse != null) {
                                copyingArea = new Rectangle(toUse);
                            }
                            // The result is cached under a key built from toUse's size, the same
                            // way as in the lookup above.
                            if (renderImageNow(readOnlyDIB, rotatedROI(toUse), semiByteLines, renderer.getColorModel(isInvert(), readOnlyDIB.getPalette()), displayBounds, info)) {
                                if (!directImage) {
                                    createImage(renderImageWrapper.getImage(), semiByteLines, toUse, this.tempImage, info);
                                } else {
                                    tempImage = createImage(renderImageWrapper.getImage(), semiByteLines, toUse, null, info);
                                    renderImageWrapper.getImage().detachRenderFile();
                                }
                                rWidth = renderImageWrapper.getWidth();
                                rHeight = renderImageWrapper.getHeight();
                                if (cacheable) {
                                    jiImage.SaveData sd = renderImageWrapper.getImage().getFilename();
                                    if (sd != null) {
                                        String filename = sd.filename;
                                        int pixelDepth = sd.pixelDepth;
                                        String cacheFileIdentifier = getRGBKey(toUse.width, toUse.height);
                                        rgbManagedCache.addFile(filename, cacheFileIdentifier, getExtraInfoForCache(renderImageWrapper.getImage().getColorModel(),pixelDepth), parentId);
                                    }
                                }
                            }
                            // Release errors are logged and do not fail the request.
                            try {
                                semiByteLines.releaseResources(6);
                            } catch (Throwable error) {
                                jiLogManager.handleException(parentId, error);
                            }
                        } else {
                            jiRamLineInts lines = null;
                            if (totalRotation == 90 || totalRotation == 270) {
                                lines = new jiRamLineInts(rotatedToUse.width, rotatedToUse.height, bandBytes, parentId,
                                        printing, imageHeader.pixelDepth, forceRenderFileCaching);
                            } else {
                                lines = new jiRamLineInts(rotatedToUse.height, rotatedToUse.width, bandBytes, parentId,
                                        printing, imageHeader.pixelDepth, forceRenderFileCaching);
                            }
                            // Alpha is used only when enabled and the source is either deeper than
                            // 24 bits or marked transparent.
                            if (renderAlpha
                                    && (imageHeader.pixelDepth > 24 || imageHeader.imageIsTransparent)) {
                                renderSettings.setUseAlpha(true);
                            } else {
                                renderSettings.setUseAlpha(false);
                            }
                            renderSettings.setCombine(combineImages);
                            renderSettings.setBackColor(imageBackColor);
                            renderSettings.setForeColor(getImageForeColorForThisImage());
                            renderSettings.setGrayscale(isImageGrayscale());
                            renderer.setRenderSettings(renderSettings);
                            int[] colormap = readOnlyDIB.getPalette();
                            ColorModel colorModel = renderer.getColorModel(isInvert(), colormap);
                            if (copyingImage && toUse != null) {
                                copyingArea = new Rectangle(toUse);
                            }
                            boolean useColorModel=false;
                            // Fast path: an embedded image document with DIRECT_FROM_DIB set, an
                            // area exactly equal to the full render size, and a DIB depth other
                            // than 4. It returns straight from the DIB. Nothing is cached, the
                            // field is not set, the image is not marked complete and closeDIB
                            // below is not reached. The finally block still restores the status
                            // flags.
                            if (parent.isEmbeddedImageDocument()
                                    && parent.isSet(jiDocumentConfig.DIRECT_FROM_DIB)
                                    && rotatedToUse.equals(new Rectangle(getRenderWidth(), getRenderHeight())) && (readOnlyDIB.getPixelDepth()!=4)) {
                                useColorModel=true;
                            }
                            if(useColorModel){
                                return jiImage.createImage(parentId, readOnlyDIB, colorModel);
                            } else if (renderImageNow(readOnlyDIB, rotatedToUse, lines, colorModel, displayBounds, info)) {
                                if (!directImage) {
                                    createImage(renderImageWrapper.getImage(), lines, toUse, this.tempImage, info);
                                } else {
                                    tempImage = createImage(renderImageWrapper.getImage(), lines, toUse, null, info);
                                    renderImageWrapper.getImage().detachRenderFile();
                                }
                                rWidth = renderImageWrapper.getWidth();
                                rHeight = renderImageWrapper.getHeight();
                                if (cacheable) {
                                    jiImage.SaveData sd = renderImageWrapper.getImage().getFilename();
                                    if (sd != null) {
                                        String filename = sd.filename;
                                        int pixelDepth = sd.pixelDepth;
                                        String cacheFileIdentifier = getRGBKey(toUse.width, toUse.height);
                                        rgbManagedCache.addFile(filename, cacheFileIdentifier,
                                                getExtraInfoForCache(renderImageWrapper.getImage().getColorModel(),pixelDepth), parentId);
                                    }

                                }
                            } else {
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                                    jiLogManager.logText(parentId, "Render failed");
                                }
                            }
                            lines.releaseResources();
                        }
                    }
                }
                // The DIB stays open only when the caller asks for it.
                if (!keepDIB) {
                    closeDIB();
                }
            }
        } finally {
            gettingRenderImage = false;
            showStatusEnabled = showStat;
        }
        if (thumbnail && (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager
                .isTrace(jiLogManager.TraceParameter.TRACE_DECOMP))) {
            jiLogManager.logText(parentId, thumbnail + ": Thumbnail decompression and render "
                    + (System.currentTimeMillis() - t1) + " milliseconds");
        }
        // For non-direct calls, the field is returned and marked complete only when it holds an
        // image; otherwise null is returned.
        if (!directImage) {
            if (!isTempImageNull()) {
                setImageComplete(true);
                return this.tempImage.getTempImage();
            }
            return null;
        } else {
            return tempImage;
        }
    }

    /**
     * Depths of 1 or less, including zero and negative values, are stored as 1.
     */
    private RGBCacheExtraInfo getExtraInfoForCache(ColorModel cm,int pd) {
        RGBCacheExtraInfo extraInfo = new RGBCacheExtraInfo();
        if (pd <= 1) {
            pd = 1;
        }
        extraInfo.pixelDepth = pd;
        extraInfo.colorModel = cm;
        return extraInfo;
    }

    private int getPixelDepthFromExtraInfo(RGBCacheExtraInfo extraInfo) {
        return extraInfo.pixelDepth;
    }

    private ColorModel getPaletteFromExtraInfo(RGBCacheExtraInfo extraInfo) {
        return extraInfo.colorModel;
    }

    @Override
    public final boolean isGettingRenderedImage() {
        return gettingRenderImage;
    }

    private void clearImageAreaTimer(Graphics toDraw1) {
        if (clearImage != null) {
            clearImage.schedule(toDraw1);
        } else {
            clearImageArea(toDraw1);
        }
    }

    private void setImageComplete(boolean complete) {
        imageComplete.set(complete);
    }

    /**
     * Prepares the DIB for the current page without building an image. The temp image is flushed
     * and marked incomplete first. With no header, nothing is generated.
     */
    @Override
    public final void getDIBOnly(boolean useJIRenderWorker) throws Exception {
        flushTempImage();
        setImageComplete(false);
        if (imageHeader != null) {
            initGeneration();
            getDisplayParameters();
            generate(false);
        }
    }
}
