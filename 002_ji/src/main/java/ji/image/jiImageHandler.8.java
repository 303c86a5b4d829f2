package ji.image;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import ji.annotate.jiAnnotations;
import ji.awt.jiDimension;
import ji.awt.jiRectangle;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.filter.jiFilter;
import ji.filter.output.ImageGetter;
import ji.graphic.jiBorder;
import ji.io.jiFileRead;
import ji.net.jiNetCache;
import ji.res.jiMsg;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

/**
 * <p>
 * Title: Image Handler
 * </p>
 * <p>
 * Description: A versatile class for handling image
 * </p>
 */
public class jiImageHandler extends jiPanel implements AdjustmentListener, jiStatusListener,
        ActionListener, jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler,
        ImageGetter {
    /**
     * This is the largest size in bytes, at 4 bytes per pixel, of a full-page clipboard image
     * before it is rendered at half size.
     */
    private static final long MAX_CLIPBOARD_SIZE = 50 * 1024 * 1024; // 50MB
    private boolean docVisible;
    private jiFileRead ras;
    private jiFilter fileFilter;
    private jiImageHeader imageHeader;
    protected final Rectangle displayBounds = new Rectangle();
    private boolean printWithSettings;
    private final jiBorder imageBorder = new jiBorder();
    private int scrollbarWidth = 18;
    private jiStatusListener statusListener;
    private boolean doClipAreaCopy;
    private boolean doClipTextAreaCopy;
    private boolean doClipTextLinesCopy;
    private boolean oldZoomArea;
    protected Rectangle visRect;
    private boolean aborted;
    private final ImageWrapper tempImage = new ImageWrapper();
    private Rectangle areaHighlight;
    private String filename;
    private boolean spooled;
    private boolean clipCopied;
    private LocalDocumentSource localFilename;
    private final jiDocument parent;
    private double printerImageRatio = 1.0D;
    private boolean allowZeroPercent = true;
    private long printWidth;
    private long printHeight;
    private boolean extendedStatus;
    private boolean generateEnabled = true;

    private Object[] currentPages;
    private Object[] fullPages;
    private Object fullFilename;

    private jiNetCache netCache; // Cache which we are using, if any
    private boolean thumbnail; // Is this a thumbnail or not?
    private int extraRender; // Are we rendering a single page whilst already in

    // a call to render? If so, this is how deep we are!
    private boolean showRenderProgress = true;

    private int browserPrint; // Are we being printed by an auto-printing browser?

    private jiRectangle printClipBounds;
    private jiRectangle printingSize = new jiRectangle(0, 0, 0, 0);
    private final jiDimension printingImageSize = new jiDimension(0, 0);

    private String spoolMessage;

    private boolean docIsLocal;

    private boolean printVisibleOnly;
    private boolean firePrintPage;

    protected boolean closing;

    /**
     * This holds per-page transformations keyed by page index. It is passed as is to helper
     * handlers, which get the same map.
     */
    private final Map<Integer, jiTransformation> pageTransformations = new ConcurrentHashMap<>();
    private jiAnnotations annotations;

    private int customPageCount;

    private jiStatusListener docListener;
    private Color imageBackColor = Color.WHITE;
    private boolean showPrintStatusText = true;
    private boolean printTransformed;

    private boolean printingSeparator;
    private Object annotationsSource;

    private Object document;

    public final void copyImageToClipboardAction(jiDocument doc) {

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
            jiLogManager.logText(parentId, thumbnail + ": Clipboard copy...");
        }

        if (doc.isClipLibraryOptions()) {
            jiImageHandler jih = null;
            try {
                // Without a current image, the page is rendered and awaited first, unless the
                // handler is closing.
                if ((isTempImageNull()) && (!closing)) {
                    renderPage();
                    waitForRendering();
                }

                clipCopied = true;

                // A separate handler renders the copy, so this handler's own display, bounds and
                // render state stay as they are. It shares imageHeader, ras and netCache with this
                // one.
                jih = new jiImageHandler(
                        doc,
                        docListener,
                        parentId, false, true, false);

                jih.setBorderStyle(6);
                jih.setDocumentVisible(getDocumentVisible());
                jih.addjiStatusListener(statusListener);
                jih.setScrollbars(false);
                jih.setInvert(isInvert());
                jih.setEnhance(false);
                jih.setImageBackColor(imageBackColor);
                jih.setImageForeColor(getImageForeColorForThisImage());
                jih.setSecureBlankout(isSecureBlankout());
                jih.setNewWindow(isNewWindow());
                jih.setShowAnnots(isShowAnnots());
                jih.setRotation(getUserRotation(getPage()), false);
                jih.setFlip(getUserFlip(getPage()), false);
                int renderWidth = imageHeader.renderWidth;
                int renderHeight = imageHeader.renderHeight;
                int userRotation = getFullImageRotation();

                // At 90 or 270 degrees the rendered image is turned on its side, so its width and
                // height are swapped before any sizing.
                if ((userRotation == 90) || (userRotation == 270)) {
                    renderWidth = imageHeader.renderHeight;
                    renderHeight = imageHeader.renderWidth;
                }

                long area = MAX_CLIPBOARD_SIZE;
                // The byte count is built up in a long because width * height * 4 overflows an int
                // past about 536 million pixels. The 4 bytes per pixel are what get compared with
                // MAX_CLIPBOARD_SIZE.
                long imageArea = renderWidth;
                imageArea *= renderHeight;
                imageArea *= 4L;
                int xa = 0;
                int ya = 0;
                int x2a = 0;
                int y2a = 0;

                if ((imageArea > area) && (areaHighlight == null)) {
                    // Integer division makes area / imageArea always 0 here, because imageArea >
                    // area, so the factor is always 2. Each side is halved and the area quartered,
                    // however far over the limit the image is. For example, 5000x4000 gives
                    // 80,000,000 bytes, more than 52,428,800, so it renders at 2500x2000. This
                    // only happens when no area is highlighted.
                    area = Math.max(area / imageArea, 2L);
                    renderWidth /= area;
                    renderHeight /= area;
                }

                // Above 10MB a different retrieval message resource is shown.
                if (imageArea > (10 * 1024 * 1024)) {
                    jiUtil2.setRetrievalText(true, "334");
                } else {
                    jiUtil2.setRetrievalText(true, "530");
                }

                setStatus(new jiStatusEvent(this,
                        9,
                        ""));
                setStatus(new jiStatusEvent(this,
                        4,
                        "1"));
                jih.setCopyingImage(true, true);
                jih.setBorderStyle(0);
                jih.setAnnotations(getAnnotations(), annotationsSource, false);
                jih.setShowAnnots(isShowAnnots());
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                    jiLogManager.logText(parentId, thumbnail + ": Clipboard step 1...");
                }

                // The custom page count is written into the shared header before setDocument, so
                // jih sees the same page count as this handler.
                if (customPageCount > 0) {
                    imageHeader.setNumPages(customPageCount);
                    imageHeader.customNumPages = customPageCount;
                    jih.setUseCustomPageCount(customPageCount, true);
                }

                jih.setDocument(ras, filename,
                        fullFilename, localFilename,
                        currentPages,
                        fullPages,
                        false,
                        fileFilter,
                        imageHeader, // use same imageheader, if settings changed
                                     // in it, they will apply
                        netCache,
                        null,
                        document, docIsLocal,
                        false);

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                    jiLogManager.logText(parentId, thumbnail + ": Clipboard step 2...");
                }

                jih.setBounds(0, 0, renderWidth, renderHeight);
                jih.setPageParameters(pageTransformations);
                jih.setPage(getPage(), 2);
                jih.setGenerateEnabled(true);

                Rectangle clip = null;

                if (areaHighlight != null) {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                        jiLogManager.logText(parentId, thumbnail + ": Clipboard, highlight, step 3...");
                    }

                    jih.setPrintOrCopyVisibleArea(true);

                    int renderHeightRows = areaHighlight.height;
                    int renderWidthCols = areaHighlight.width;

                    // The highlight is limited to the visible rectangle so the copied area is
                    // never larger than what is on screen.
                    if (renderHeightRows > visRect.height) // clip down!
                    {
                        renderHeightRows = visRect.height;
                    }

                    if (renderWidthCols > visRect.width) // clip across!
                    {
                        renderWidthCols = visRect.width;
                    }

                    int x1 = 0;
                    int y1 = 0;

                    if (visRect.x > 1) {
                        x1 = Math.max(areaHighlight.x - visRect.x, 0);
                    } else {
                        x1 = Math.max(areaHighlight.x - displayBounds.x, 0);
                    }

                    if (visRect.y > 1) {
                        y1 = Math.max(areaHighlight.y - visRect.y, 0);
                    } else {
                        y1 = Math.max(areaHighlight.y - displayBounds.y, 0);
                    }

                    x1 = areaHighlight.x;
                    y1 = areaHighlight.y;
                    // The highlight corners are mapped through the page rotation. Math.abs is
                    // needed because after rotation the end point can lie left of or above the
                    // start point.
                    Point start = getRotatedImagePoint(x1, y1, displayBounds);
                    Point end = getRotatedImagePoint(x1 + renderWidthCols, y1 + renderHeightRows, displayBounds);
                    Rectangle renderRect = new Rectangle(start.x, start.y, Math.abs(end.x - start.x),
                            Math.abs(end.y - start.y));

                    renderHeightRows = renderRect.height;
                    renderWidthCols = renderRect.width;

                    // x1 and y1 just carry renderRect's y and x. Building the clip with them in
                    // swapped order makes clip equal to renderRect.
                    y1 = renderRect.x;
                    x1 = renderRect.y;

                    clip = new Rectangle(y1, x1, renderWidthCols, renderHeightRows);
                }

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                    jiLogManager.logText(parentId, thumbnail + ": Clipboard step 4...");
                }

                setStatus(new jiStatusEvent(this,
                        9,
                        jiMsg.strRes(
                                530,
                                parentId)));
                Image imageFinal;

                // This finally clears the clip-copy mode and removes this handler as a listener
                // even when rendering throws. jih is disposed later in the outer finally.
                try {
                    jih.setClipCopy(true);
                    jih.addjiStatusListener(this);
                    imageFinal = jih.getRenderedImage(false, true, clip, false, null);
                    boolean bitonal = jih.getImageHeader().pixelDepth == 1;
                } finally {
                    jih.setClipCopy(false);
                    jih.removejiStatusListener(this);
                    jih.setClipCopyStatusEnabled(false);
                }

                // A null image, or one with a zero width or height, counts as failure and fires
                // event 83 instead of copying.
                if ((imageFinal != null) && (imageFinal.getWidth(null) >= 1) &&
                        (imageFinal.getHeight(null) >= 1)) {
                    copyToClipboardJava(imageFinal);
                    fireJSEvent(82,
                            "Copy to clipboard OK.");
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                        jiLogManager.logText(parentId, thumbnail + ": Clipboard step 12...");
                    }
                } else {
                    fireJSEvent(83,
                            "Copy to clipboard failed.");
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                        jiLogManager.logText(parentId,
                                thumbnail + ": Copy to clipboard failed - invalid area size...");
                    }
                }

            } catch (Throwable e) {
                jiLogManager.handleException(parentId, e);
                showStatus(strRes(
                        532));
                fireJSEvent(83,
                        "Copy to clipboard failed.");
            } finally {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                    jiLogManager.logText(parentId, thumbnail + ": Clipboard copy done...");
                }
                clearAreaHighlight();

                // The temporary handler is always flushed, aborted, closed and released here,
                // whether the copy worked or not.
                if (jih != null) {
                    jih.flushTempImage();
                    jih.abort();
                    jih.close();
                    jih.releaseResources();
                    jih = null;
                }

                // restore the default area zoom behaviour
                doc.setAreaZoomDefault((areaHighlight == null) ? isAreaAction(1)
                        : oldZoomArea);

                // Retrieval text and progress status set at the start of the copy are cleared on
                // every exit path.
                jiUtil2.setRetrievalText(false, "");
                setStatus(new jiStatusEvent(this,
                        10,
                        0));
                setStatus(new jiStatusEvent(this,
                        4,
                        0));
            }
        }

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
            jiLogManager.logText(parentId, thumbnail + ": Clipboard end.");
        }
    }

    private void copyToClipboardJava(Image image) {
        // intentionally does nothing
    }

    @Override
    public final void copyToClipboardAction(jiDocument doc) {

        copySourceToClipboardAction(doc);
    }

    @Override
    public final void copyVisibleToClipboardAction(jiDocument doc) {
        if (doc.isClipLibraryOptions()) {
            try {
                clipCopied = true;
                jiUtil2.setRetrievalText(true, "530");
                setStatus(new jiStatusEvent(this,
                        9,
                        ""));

                if ((isTempImageNull()) && (!closing)) {
                    renderPage();
                    waitForRendering();
                }

                copyToClipboardJava(tempImage.getTempImage());

                showStatus(strRes(
                        531));
            } catch (Exception ex) {
                jiLogManager.handleException(parentId, ex);
                showStatus(strRes(
                        532));
            } finally {
                jiUtil2.setRetrievalText(false, "0");
                setStatus(new jiStatusEvent(this,
                        10,
                        ""));

                clearAreaHighlight();

                // The area-action mode is restored only when one of the clipboard area modes was
                // active. All three flags are cleared together.
                if (doClipAreaCopy || doClipTextAreaCopy || doClipTextLinesCopy) {
                    doClipAreaCopy = false;
                    doClipTextAreaCopy = false;
                    doClipTextLinesCopy = false;

                    if (oldZoomArea) {
                        setAreaAction(true, 1);
                    } else {
                        setAreaAction(false, 1);
                    }
                }
            }
        }
    }

    /**
     * Show a print specific status message, which might just be for the status bar
     */
    @Override
    public final void showPrintStatus(String val) {
        // The retrieval text and status event are sent only when print status text is enabled.
        // showStatus below always runs.
        if (showPrintStatusText) {
            jiUtil2.setRetrievalText(val);
            setStatus(new jiStatusEvent(this,
                    9,
                    val));
        }

        showStatus(val);
    }

    @Override
    public final void releasePrintingResources(boolean clean) {
        // Failures while releasing annotation resources are logged and never passed on to the
        // caller.
        try {
            jiAnnotations jia = getAnnotations();

            if (jia != null) {
                jia.releasePrintingResources(clean);
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    @Override
    public final void printPage(final Graphics g,
            int pageIndex,
            final Dimension dims,
            boolean showPrinting,
            boolean extStat,
            int orientation, Rectangle printClip,
            boolean printTransformed) {

        // The page size is held in longs so the products in later sizing cannot overflow int.
        long newDims_width = dims.width;
        long newDims_height = dims.height;

        boolean imHeaderUpdated = false;
        int tmpHeight = 0;
        int tmpWidth = 0;
        double tmpXRes = 0;
        double tmpYRes = 0;

        // The TIFF header's own rotation and flip are copied into the page parameters only when
        // printing untransformed and not the visible area.
        if ((!printTransformed) && (!parent.isPrintingVisible())) {
            // copy the TIFF header's own rotation and flip into the page parameters
            if ((imageHeader.isTIFF()) &&
                    ((imageHeader.rotation != null) || (imageHeader.flip != 0))) {
                Map<Integer, jiTransformation> tmp = getPageParameters();
                boolean tmpUserTransforms = true;

                if (tmpUserTransforms) {
                    for (int loop = 0; loop < getNumPages(); loop++) {
                        jiTransformation transform = tmp.get(Integer.valueOf(loop));

                        // Pages with no transformation get their own copy of the default, so
                        // changing one page never changes the shared default.
                        if (transform == null) {
                            transform = parent.getDefaultTransformation().getCopy();
                            tmp.put(Integer.valueOf(loop), transform);
                        }

                        // if integrated rotation is on ...
                        if (parent.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS)) {
                            // Rotation is taken from the header only when there is no annotation
                            // rotation offset. Flip is always taken.
                            if (imageHeader.annotationRotationOffset == null) {
                                transform.rotation = ((imageHeader.rotation == null) ? 0
                                        : imageHeader.rotation.getDegrees());
                            }

                            transform.flip = imageHeader.flip;
                        }
                    }

                    if (parent.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS)) {
                        // This marks the print as transformed so the printWithSettings check below
                        // uses the copied header transforms.
                        printTransformed = true;
                    }
                }

                if (tmpUserTransforms) {
                    setPageParameters(tmp);
                }
            }
        }

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRINT)) {
            jiLogManager.logText(parentId, thumbnail + ":PRINT: Print Page " + getPage());
        }

        jiDimension imDims = new jiDimension(newDims_width, newDims_height);
        jiDimension maxDims = new jiDimension(newDims_width, newDims_height);
        // Per-page print state is reset before each page. allowZeroPercent is turned back on at
        // the end of the method.
        extraRender = 0;
        this.printTransformed = printTransformed;
        allowZeroPercent = false;
        printClipBounds = null;
        showRenderProgress = false;
        printWithSettings = false;

        getPageTransformations();

        if ((parent.isPrintWithUserSettings() ||
                this.printTransformed) && (!isSettingsDefault())) {
            printWithSettings = true;
        }

        // With no Graphics nothing is rendered, but the progress flags below are still restored.
        if (g != null) {
            // Generation is off while printing and is always turned back on in the finally.
            generateEnabled = false;

            try {
                if (!printVisibleOnly) {
                    resetImage();
                    setEnhance(false);
                    setIPHints();
                    setScale(2);
                    imageBorder.setBorderStyle(0);
                }

                printWidth = 0;
                printHeight = 0;
                this.extendedStatus = extStat;

                if (printingSeparator) {
                    spoolMessage = strRes(
                            618) + "...";
                } else if (getNumPages() > 1) {
                    if (extStat) {
                        String strPageNo = parent.getPageEntity(getPage(), null);
                        strPageNo = jiUtil.getDocPageOfText(getPage(), getNumPages(), false,
                                strPageNo, parentId, "");

                        spoolMessage = strRes(
                                376) + " " + strPageNo +
                                " " + jiUtil.getPageName(parent, getPage())
                                + "...";
                    } else {
                        spoolMessage = strRes(
                                372) + " " +
                                getPage() + "...";
                    }
                } else {
                    spoolMessage = strRes(
                            376) + "...";
                }

                // The spool status is shown only when printing a whole page, not a clipped region.
                if (printClip == null) {
                    showPrintStatus(spoolMessage);
                }

                // Printing only the visible area takes its own path and returns early. The finally
                // still marks the page spooled and resets status.
                if (printVisibleOnly) {
                    jiPrintHandler ph = new jiPrintHandler();
                    ph.setImageHandler(this);

                    jiRectangle printingRange = null;

                    if (printClip != null) {
                        printingRange = new jiRectangle(printClip);
                    }

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRINT)) {
                        jiLogManager.logText(parentId, thumbnail + ":PRINT: Starting PrintVis...");
                    }
                    ph.setSpoolMessage(spoolMessage);
                    ph.doPrintVisible(g, pageIndex, new jiDimension(dims),
                            showPrinting,
                            extStat, getFullImageRotation(),
                            printingRange,
                            parent, parentId);

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRINT)) {
                        jiLogManager.logText(parentId, thumbnail + ":PRINT: Done PrintVis...");
                    }
                    ph.releaseResources();
                    ph = null;

                    if ((!aborted) && (!printingSeparator)) {
                        if (firePrintPage) {
                            fireJSEvent(3,
                                    "printpage: page " +
                                            getPage() + " of " +
                                            getNumPages());
                        } else {
                            fireJSEvent(4,
                                    "printvisible: page " +
                                            getPage() + " of " +
                                            getNumPages());
                        }
                    }

                    return;
                }

                if (imageHeader != null) {
                    int imDims_width = getRenderWidth();
                    int imDims_height = getRenderHeight();

                    int fullRotation = getFullImageRotation();

                    if (printWithSettings && !printVisibleOnly) {
                        orientation = fullRotation;
                    }

                    // Small images are scaled up by an integer factor toward 200 pixels. Width is
                    // checked first; height is checked only when width is 0 or at least 200. For
                    // example, width 80 gives a factor of 2 and so 160, while width 150 gives 1
                    // and stays unchanged.
                    int scaleUp = 1;

                    if ((imDims_width < 200) && (imDims_width > 0)) {
                        scaleUp = 200 / imDims_width;
                    } else if ((imDims_height < 200) && (imDims_height > 0)) {
                        scaleUp = 200 / imDims_height;
                    }

                    imDims_width *= scaleUp;
                    imDims_height *= scaleUp;

                    // At 180 degrees with orientation 0 the page keeps its width and height. Every
                    // other rotated case swaps them.
                    if ((fullRotation == 0) || ((fullRotation == 180) && (orientation == 0))) {
                        // The target shrinks only when the page is wider than the image, keeping
                        // the aspect ratio. For example, a 1000x2000 image with a maximum height
                        // of 1000 gives a width of 1000 * 1000 / 2000 = 500.
                        if (imDims.width > imDims_width) {
                            imDims.width = imDims_width;
                            imDims.height = imDims_height;

                            if (imDims.height > maxDims.height) {
                                imDims.height = maxDims.height;
                                imDims.width = (imDims_width * maxDims.height)
                                        / imDims_height;
                            }
                        }
                    } else {
                        if (imDims.width > imDims_height) {
                            imDims.width = imDims_height;
                            imDims.height = imDims_width;

                            if (imDims.height > maxDims.height) {
                                imDims.height = maxDims.height;
                                imDims.width = (imDims_height * maxDims.height)
                                        / imDims_width;
                            }
                        }
                    }

                    // The component bounds follow the rotated image size.
                    if ((fullRotation == 0) || (fullRotation == 180)) {
                        setBounds(0, 0, imDims_width, imDims_height);
                    } else {
                        setBounds(0, 0, imDims_height, imDims_width);
                    }

                    setIPHints();

                    getDisplayParameters();

                    printWidth = imDims.width;

                    // The height follows from the width at the image's aspect ratio. For example,
                    // a width of 500 with a 1000x2000 image gives a height of 1000. At 90 or 270
                    // degrees the ratio is inverted.
                    if (printWidth > 0) {
                        if ((fullRotation == 90) || (fullRotation == 270)) {
                            printHeight = ((int) (((double) printWidth * imDims_width) / (imDims_height)));
                        } else {
                            printHeight = ((int) (((double) printWidth * imDims_height) / (imDims_width)));
                        }
                    }

                    // When the height is too tall, or not positive, it is capped at the available
                    // height and the width is scaled by the same ratio.
                    if (((printHeight > imDims.height) || (printHeight <= 0))) {
                        long oldHeight = printHeight;
                        printHeight = imDims.height;
                        printWidth = (int) ((printWidth * printHeight) / oldHeight);
                        imDims.width = (int) printWidth;
                    }

                    // Text documents get 5 scrollbar widths of extra height, which is 90 with the
                    // default width of 18.
                    if ((isText())) {
                        printHeight += (5 * scrollbarWidth);
                    }

                    printingSize.x = 0;
                    printingSize.y = 0;
                    printingSize.width = printWidth;
                    printingSize.height = printHeight;
                    printingImageSize.width = imDims_width;
                    printingImageSize.height = imDims_height;

                    // printHeight can equal 0
                    if ((printWidth > 0) && (printHeight > 0)) {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRINT)) {
                            jiLogManager.logText(parentId, thumbnail + ":PRINT: Starting PrintDirect...");
                        }
                        printDirect(g);
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRINT)) {
                            jiLogManager.logText(parentId, thumbnail + ":PRINT: Done PrintDirect...");
                        }
                    }
                }
            } finally {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRINT)) {
                    jiLogManager.logText(parentId, thumbnail + ":PRINT: Page complete");
                }

                // The page counts as spooled even when printing threw or nothing was drawn.
                spooled = true;

                if (imHeaderUpdated) {
                    imageHeader.setHeight(tmpHeight);
                    imageHeader.setWidth(tmpWidth);
                    imageHeader.setXResolution(tmpXRes);
                    imageHeader.setYResolution(tmpYRes);
                }

                showPercent(0);
                showStatus("");

                generateEnabled = true;
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRINT)) {
                    jiLogManager.logText(parentId, thumbnail + ":PRINT: Done tidied up.");
                }
            }
        }

        showRenderProgress = true;

        // The zero percent display is restored after printing turned it off.
        if (!allowZeroPercent) {
            allowZeroPercent = true;
            showPercent(0);
        }
    }

    @Override
    public final void setFirePrintPage(boolean value) {
        this.firePrintPage = value;
    }

    @Override
    public final void print(Graphics g) {
        try {
            // The counter is reset to 0 rather than decremented, so when a nested call finishes it
            // also ends the browser-print state for the outer call.
            browserPrint++;

            // The document is made visible so paintComponent draws it while printing.
            if (!docVisible) {
                setDocumentVisible(true);
            }

            paintComponent(g);
        } finally {
            browserPrint = 0;
        }
    }

    @Override
    public final double getPrinterImageRatio() {
        return printerImageRatio;
    }

    @Override
    public final void setPrinterImageRatio(double printerImageRatio) {
        this.printerImageRatio = printerImageRatio;
    }
}
