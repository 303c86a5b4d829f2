package ji.image;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.annotate.jiAnnotationItem;
import ji.awt.jiDimension;
import ji.awt.jiRectangle;
import ji.awt.jiThread;
import ji.document.jiDocHandler;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.TextRectangle;
import ji.filter.jiFilter;
import ji.filter.jiTextExtractableFilter;
import ji.filter.output.ImageGetter;
import ji.render.jiImage;
import ji.res.jiMsg;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchEvent;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDispatcher;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

/**
 * Panel that paints one page image and its annotations, keeps the per-job printing state and
 * copies page text or image to the clipboard.
 */
public class jiImageHandler extends jiPanel implements AdjustmentListener, jiStatusListener, ActionListener,
        jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter {

    private boolean docVisible;
    private boolean allowAnnotRedraw = true;
    private int page;
    private jiFilter fileFilter;
    private boolean allowRepaint = true;
    private boolean painting;
    private boolean printingVisibleBands;
    private boolean delayedPaint;
    private boolean renderUpdates = true;
    private boolean doClipAreaCopy;
    private boolean doClipTextAreaCopy;
    private boolean doClipTextLinesCopy;
    /**
     * Display-space bounds of the page image; the clipboard text copy divides by them to map a
     * highlight back to original image coordinates.
     */
    protected final Rectangle displayBounds = new Rectangle();
    private boolean oldZoomArea;
    protected Rectangle visRect;
    /**
     * Read on the paint path, so it is kept atomic rather than relying on the paint flags.
     */
    private final AtomicBoolean imageComplete = new AtomicBoolean(false);
    private boolean printingDirect;
    private boolean aborted;
    private jiImageHeader imageHeader;
    private final List<Rectangle> selectionAreas = Collections.synchronizedList(new ArrayList<Rectangle>());
    private Rectangle areaHighlight;
    private boolean generaterEnabled = true;
    private jiAnnotationItem annotationInDraw;
    private boolean clipCopied;
    private String pageLabelNullifier;
    private final jiDocument parent;
    private boolean printing;
    private boolean printObject;
    private double printerImageRatio = 1;
    private boolean allowZeroPercent = true;
    boolean showPrintAbort;
    private jiRectangle printArea = new jiRectangle(0L, 0L, 0L, 0L);
    private String[] pageLabels;
    private boolean showStatusEnabled = true;
    private boolean printPageLabels = true;
    private boolean generateEnabled = true;

    private boolean thumbnail;
    private double printReduction;
    private boolean printHiRes;
    private boolean fireDisplayOnRepaint;
    private jiDisplayEvent displayEvent;
    private boolean showRenderProgress = true;
    private boolean hideNextRenderProgress;

    private jiThread drawAnThreadProcess;

    private boolean cachePrintedPage;
    private boolean annotRefreshEnabled = true;
    private int browserPrint;
    private jiRectangle printingSize = new jiRectangle(0L, 0L, 0L, 0L);
    private boolean printingBitStream = true;
    private boolean imageDrawingClipped;
    private boolean imageDrawingClippedClear;
    private boolean abortThumbs;
    private boolean autoPrintRes = true;
    private boolean printVisibleOnly;
    private jiDimension renderRes;
    private boolean abortPrint;
    private long printAbortTimer;
    private boolean printedVisibleOnly;
    private boolean printGenerated;
    private boolean allowPrintHeader = true;
    private boolean printHeaderEnabled = true;
    private boolean printWholePage;
    private int transMin;
    private String printHeader = null;
    private String imageTooLargePrintHeaderOverride;
    private int printHeaderHeight;
    private int printHeaderFontHeight;
    private int printTrailerHeight;
    private boolean printedTopHeader;
    private boolean copyingImage;
    private boolean clipCopy;
    private boolean copyStatusEnabled = true;
    private jiDispatcher paintDispatcher;
    private boolean printAsMono;
    private boolean redrawAborted;
    private jiRectangle redrawAbortedRect;
    private Object annotationsSource;

    @Override
    public void update(Graphics graphics) {
        try {
            paintComponent(graphics);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    @Override
    public final void paintComponentNow(Graphics graphics) {
        // A delayed paint keeps only the clip bounds in the queued event, not the Graphics; the
        // queued repaint covers the same area later.
        if (delayedPaint) {
            // queue the paint for later dispatch
            jiDisplayEvent jDE = new jiDisplayEvent(this, 54, 0);
            jDE.setClip(graphics.getClipBounds());
            jiDispatchEvent jDIE = new jiDispatchEvent(this, jDE, true);
            paintDispatcher.addToQueue(jDIE);
        } else {
            paintComponentNowAction(graphics);
        }
    }

    /**
     * Only acts when PROCESS_CLIP is configured and a clip is set. A clip 36 high clears both
     * clipped flags. Any other clip first clears imageDrawingClipped.
     */
    private final void checkImageIsClipped(Graphics graphics) {
        try {
            if (!jiConfig.isSet(jiConfig.PROCESS_CLIP, parentId)) {
                return;
            }

            Rectangle r = graphics.getClipBounds();

            if (r == null) {
                return;
            }

            if (r.height == 36) {
                imageDrawingClipped = false;
                imageDrawingClippedClear = false;
            } else {
                imageDrawingClipped = false;

                if (visRect != null) {
                    // The visible rectangle is shrunk by 18 in width and height; drawing counts as
                    // clipped when the clip does not cover all of that shrunk area.
                    Rectangle x = new Rectangle(visRect);
                    x.height -= 18;
                    x.width -= 18;

                    Rectangle interSect = x.intersection(r);

                    if (interSect.x != x.x || interSect.y != x.y || interSect.width != x.width
                            || interSect.height != x.height) {
                        imageDrawingClipped = true;
                    }
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
    }

    @Override
    public void paintComponentNowAction(Graphics graphics) {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) {
            jiLogManager.logText(parentId, "paintComponentNowOperation:" + graphics + " painting:" + painting
                    + " allowRepaint:" + allowRepaint);
        }

        // Nothing to paint on, and the finally block is skipped, so no flag is touched.
        if (graphics == null) {
            return;
        }

        try {
            super.paintComponent(graphics);

            checkImageIsClipped(graphics);

            // Annotation redraws are held off for the whole paint; the finally block always
            // re-enables them, even after an exception.
            allowAnnotRedraw = false;
            // The painting flag stops a nested paint from re-entering while one is in progress;
            // finally always clears it.
            if (!painting && allowRepaint) {
                painting = true;
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) {
                    jiLogManager.logText(parentId, "docVisible:" + docVisible + " browserPrint:" + browserPrint);
                }
                if (docVisible || browserPrint > 1) {
                    displayImage(graphics, true);
                }

                if (!isTempImageNull()) {
                    clearAroundImage(graphics);
                } else if (!imageComplete.get()) {
                    // The image area is cleared only while there is no temp image and the image is
                    // still incomplete.
                    clearImageAreaTimer(graphics);
                }

                displayTrial(graphics);

                displayLabel(graphics);

                // If no annotation is being drawn, a redraw aborted earlier is considered finished
                // by this paint, and its state is reset.
                if (annotationInDraw != null && annotRefreshEnabled) {
                    drawAnnotationInDrawSynch();
                } else if (redrawAborted) {
                    allowAnnotRedraw = true;
                    redrawAborted = false;
                    redrawAbortedRect = null;
                }

                // The pending display event fires once, on the first paint after it was requested.
                if (fireDisplayOnRepaint) {
                    fireDisplayUpdate(displayEvent);
                    fireDisplayOnRepaint = false;
                }
            }
        } catch (Exception paintException) {
            jiLogManager.handleException(parentId, paintException);
        } finally {
            painting = false;
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) {
                jiLogManager.logText(parentId, "painting f " + painting);
            }
            allowAnnotRedraw = true;
        }
    }

    @Override
    public final void setAnnotRefreshEnabled(boolean enabled) {
        annotRefreshEnabled = enabled;
    }

    /**
     * Blocks until the annotation refresh thread ends; a wait failure is logged, not thrown.
     */
    private final void waitForAnnotRefreshThread() {
        try {
            if (drawAnThreadProcess != null) {
                if (jiLogManager.monitorWaitLoops) {
                    jiLogManager.logText(parentId, thumbnail + ":Waiting AnnotRef1...");
                }
                jiUtil.join(drawAnThreadProcess, parentId);
                if (jiLogManager.monitorWaitLoops) {
                    jiLogManager.logText(parentId, thumbnail + ":Waiting AnnotRef2...");
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    @Override
    public final void setPrintingBitSream(boolean enabled) {
        printingBitStream = enabled;
    }

    @Override
    public final boolean isPrintingBitSream() {
        return printingBitStream;
    }

    @Override
    public final void setPrintObject(boolean enabled) {
        printObject = enabled;
    }

    @Override
    public final void setPrinting(boolean enabled) {
        printing = enabled;

        // Starting to print resets render and status flags and the printer ratio to 1;
        // setPrinting(false) changes only the printing flag.
        if (enabled) {
            renderUpdates = true;
            showStatusEnabled = true;
            hideNextRenderProgress = false;
            showRenderProgress = true;
            autoPrintRes = false;
            printerImageRatio = 1;
        }
    }

    @Override
    public final boolean isPrinting() {
        return printing;
    }

    @Override
    public final void setNotAborted() {
        aborted = false;
    }

    @Override
    public final boolean isAbortThumbs() {
        return abortThumbs;
    }

    @Override
    public final void setAbortThumbs(boolean enabled) {
        abortThumbs = enabled;
    }

    @Override
    public final boolean isAborted() {
        return aborted;
    }

    @Override
    public final boolean isAbortPrint() {
        return abortPrint;
    }

    @Override
    public final void setPrintingVisibleBands(boolean enabled) {
        printingVisibleBands = enabled;
    }

    @Override
    public final void printStart() {
        setPrinting(true);
        abortPrint = false;
        printAbortTimer = 0;
        printingVisibleBands = false;
        printHeaderHeight = 0;
        printHeaderFontHeight = 0;
        this.printTrailerHeight = 0;
        allowPrintHeader = true;
        printingDirect = false;
        parent.setLastPrintY(0);
        parent.setPrintPageCount(0);
        printedTopHeader = false;
        printReduction = 0;
        printHiRes = false;
    }

    private final boolean isUseDithering() {
        return false;
    }

    private final int getPrintBitLevel() {
        return getPrintBitLevel(null);
    }

    private final boolean isImageColor() {
        if (imageHeader != null) {
            return imageHeader.pixelDepth > 1;
        }
        return false;
    }

    /**
     * Returns 24 by default and with no header. With no displayable annotations it is 1. With
     * annotations: 24-bit image content gives 8 in mono mode, otherwise 24; other or no image
     * content gives 1 in mono mode, otherwise 24. On an exception the level reached so far is
     * returned.
     */
    private final int getPrintBitLevel(jiImage image) {
        int bitLevel = 24;

        if (imageHeader != null) {
            try {
                if (hasSomeDisplayableAnnotations(true, false)) {
                    if (image != null) {
                        if (image.contains24BitImage()) {
                            if (printAsMono) {
                                bitLevel = 8;
                            }
                        } else if (printAsMono && !image.contains24BitImage()) {
                            bitLevel = 1;
                        }
                    } else {
                        if (printAsMono) {
                            bitLevel = 1;
                        }
                    }
                } else {
                    bitLevel = 1; // print in mono
                }
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            }
        }
        return bitLevel;
    }

    @Override
    public final void setPrintMono(boolean enabled) {
        this.printAsMono = enabled;
    }

    @Override
    public final boolean isPrintMono() {
        return this.printAsMono;
    }

    @Override
    public final void setPrintHeaderFontHeight(int height) {
        printHeaderFontHeight = height;
    }

    @Override
    public final void setPrintHeaderHeight(int height) {
        printHeaderHeight = height;
    }

    @Override
    public final int getPrintHeaderHeight() {
        return printHeaderHeight;
    }

    @Override
    public final void setPrintTrailerHeight(int height) {
        printTrailerHeight = height;
    }

    @Override
    public final int getPrintTrailerHeight() {
        return printTrailerHeight;
    }

    @Override
    public final void setPrintGenerated(boolean enabled) {
        printGenerated = enabled;
    }

    @Override
    public final void setGeneratingEnabled(boolean enabled) {
        this.generateEnabled = enabled;
        generaterEnabled = enabled;
    }

    @Override
    public final boolean isPrintGenerated() {
        return printGenerated;
    }

    @Override
    public final void setPrintAbortTimer(long lastTime) {
        printAbortTimer = lastTime;
    }

    @Override
    public final long getPrintAbortTimer() {
        return printAbortTimer;
    }

    @Override
    public final void printEnd() {
        // Printing resources are released before the flags are reset.
        releasePrintingResources(true);
        setPrinting(false);
        abortPrint = false;
        printAbortTimer = 0;
        printingVisibleBands = false;
        printGenerated = false;
        printWholePage = false;
        transMin = 0;
        printHeaderHeight = 0;
        printHeaderFontHeight = 0;
        printTrailerHeight = 0;
        allowPrintHeader = true;
        printingDirect = false;
        allowZeroPercent = true;
        cachePrintedPage = false;
        printHiRes = false;

        showPercent(0);
        // After a visible-only print the temp image is flushed and a repaint requested so the
        // display is redrawn.
        if (printedVisibleOnly) {
            flushTempImage();
            repaint();
        }

        printedVisibleOnly = false;
    }

    @Override
    public final void setPrintedVisibleOnly(boolean enabled) {
        printedVisibleOnly = enabled;
    }

    @Override
    public final void setPrintAbort(boolean enabled) {
        showPrintAbort = enabled;
    }

    @Override
    public final void nextPrintAbortPic() {
        fireStatusChanged(new jiStatusEvent(this, 5, ""));
    }

    @Override
    public final void setPrintAbortPic(int start) {
    }

    @Override
    public final void setAutoPrintRes(boolean enabled) {
        autoPrintRes = enabled;
    }

    @Override
    public final void setPrintVisibleOnly(boolean enabled) {
        printVisibleOnly = enabled;
    }

    @Override
    public final void setPrintWholePage(boolean enabled) {
        printWholePage = enabled;
    }

    @Override
    public final boolean isPrintWholePage() {
        return printWholePage;
    }

    @Override
    public final void setEnablePrintHeader(boolean enabled) {
        printHeaderEnabled = enabled;
    }

    @Override
    public final void setPrintHeader(String header) {
        printHeader = header;
    }

    @Override
    public final void setImageTooLargePrintHeader(String msg) {
        imageTooLargePrintHeaderOverride = msg;
    }

    @Override
    public final void setAllowPrintHeader(boolean enabled) {
        allowPrintHeader = enabled;
    }

    @Override
    public final String getPrintTrailer() {
        String x = "";

        // Page is 1-based; for pages from 1 upward, length >= page keeps the 0-based index inside
        // the array.
        if (printPageLabels && (pageLabels != null)) {
            if (pageLabels.length >= page) {
                String label = pageLabels[getPage0base(page)];
                //
                // PRINT_HEADER_LF is a config'd string
                // that describes how to render LF (linefeed) in output.
                //
                x = jiUtil.strReplace(jiUtil.getNulledPageLabel(label, pageLabelNullifier),
                        jiDocumentConfig.getStr(parentId, jiDocumentConfig.PRINT_HEADER_LF),
                        "\n");
            }
        }
        return x;
    }

    /**
     * Converts a 1-based page number to an index, clamped at 0: page 3 gives 2, pages 1 and 0 give
     * 0.
     */
    public final static int getPage0base(final int p) {
        return Math.max(p - 1, 0);
    }

    @Override
    public final String getPrintHeader(boolean multipleWarning) {
        String dhEnabled = null;

        if (printHeaderEnabled) {
            String headerToPrint = null;
            String imgTooLargeStr = null;

            if (allowPrintHeader) {
                if (printHeader != null) {
                    if (printHeader.length() > 0) {// allows for setPrinHeader(null) or setPrinHeader(false)
                        if (!printHeader.toLowerCase().equals("false")) {
                            headerToPrint = expandPrintHeaderMacro(printHeader, getPage(), getNumPages(),
                                    parentId);
                        }
                    }
                }
            }

            imgTooLargeStr = imageTooLargePrintHeaderOverride;

            // An empty override falls back to resource message 1102.
            if (jiUtil.isEmpty(imgTooLargeStr)) {
                imgTooLargeStr = jiMsg.strRes(1102, parentId);
            }

            if (imgTooLargeStr != null) {
                if (imgTooLargeStr.length() > 0) {
                    if (multipleWarning) {
                        if (!imgTooLargeStr.toLowerCase().equals("false")) {
                            // Both parts are joined as "header - message".
                            headerToPrint = headerToPrint == null ? imgTooLargeStr
                                    : headerToPrint + " - " + imgTooLargeStr;
                        }
                    }
                }
            }

            dhEnabled = headerToPrint;
        }

        return dhEnabled;
    }

    /**
     * Order matters: "##" is replaced before "#", and "$pages" before "$page", since each shorter
     * token is a prefix of the longer one. With page 2 of 5, "Page # of ##" becomes "Page 2 of 5".
     * The configured line-feed token is turned into "\n" last.
     */
    public static String expandPrintHeaderMacro(String ph, int page, int pages, String parentId) {
        String s = jiUtil.strReplace(
                jiUtil.strReplace(
                        jiUtil.strReplace(
                                jiUtil.strReplace(
                                        jiUtil.strReplace(
                                                jiUtil.strReplace(ph, "##", String.valueOf(pages)),
                                                "$pages", jiMsg.strRes(377, parentId)),
                                        "$page", jiMsg.strRes(373, parentId)),
                                "$of", jiMsg.strRes(380, parentId)),
                        "#", String.valueOf(page)),
                jiDocumentConfig.getStr(parentId, jiDocumentConfig.PRINT_HEADER_LF), "\n");

        return s;
    }

    @Override
    public final void setPrintingSize(jiRectangle r) {
        printingSize = new jiRectangle(r);
    }

    @Override
    public final jiRectangle getPrintingSize() {
        return printingSize;
    }

    final void setRenderRes(jiDimension res) {
        renderRes = new jiDimension(res);
    }

    @Override
    public final void setPrintArea(jiRectangle area) {
        printArea = new jiRectangle(area);
    }

    @Override
    public final void setCopyingImage(boolean b, boolean showProgress) {
        copyingImage = b;
        showRenderProgress = showProgress;
    }

    @Override
    public final void setClipCopyStatusEnabled(boolean enabled) {
        copyStatusEnabled = enabled;
    }

    @Override
    public final void setClipCopy(boolean enabled) {
        clipCopy = enabled;
    }

    @Override
    public final void emptyClipboard() {
    }

    @Override
    public final Object getAnnotationsSource() {
        return annotationsSource;
    }

    @Override
    public final void copySourceToClipboardAction(jiDocument doc) {
        // The text path needs a pending text copy request, PDF text extraction enabled and a
        // text-extractable filter; otherwise the image is copied.
        if ((doClipTextAreaCopy || doClipTextLinesCopy)
                && jiDocumentConfig.isSet(parentId, jiDocumentConfig.ENABLE_PDF_TEXT_EXTRACTION)
                && (fileFilter instanceof jiTextExtractableFilter)) {
            int xFrom = 0;
            int yFrom = 0;
            int xTo = 0;
            int yTo = 0;
            String msg = null;

            if (areaHighlight != null) {
                // convert the highlighted display area to original image coordinates
                double ratioWidth = (double) displayBounds.width / imageHeader.getOriginalWidth();
                double ratioHeight = (double) displayBounds.height / imageHeader.getOriginalHeight();
                xFrom = (int) Math.round((areaHighlight.x - displayBounds.x) / ratioWidth);
                yFrom = (int) Math.round((areaHighlight.y - displayBounds.y) / ratioHeight);
                xTo = (int) Math.round((areaHighlight.width) / ratioWidth);
                yTo = (int) Math.round((areaHighlight.height) / ratioHeight);

                // xTo and yTo turn from sizes into absolute edges; the right edge is pulled in by
                // 2.
                xTo = xTo + xFrom - 2;
                yTo = yTo + yFrom - 0;
                msg = "Text in selected area copied to the clipboard";
            } else {
                xFrom = 0;
                // With no highlight the whole page is passed, yFrom at the original height and yTo
                // at 0, the reverse of the highlighted case.
                yFrom = imageHeader.getOriginalHeight();
                xTo = imageHeader.getOriginalWidth();
                yTo = 0;
                msg = "All text for page " + getPage() + " copied to the clipboard";
            }

            setStatus(new jiStatusEvent(this, 9, strRes(1841)));
            String[] data = null; // [0] formattedText
            // [1] plainText

            if (doClipTextLinesCopy) {
                data = copyTextLinesToClipboardAction(xFrom, yFrom, xTo, yTo);
                doClipTextLinesCopy = false; // turn it off when the operation is carried out
            } else {
                data = copyTextAreaToClipboardAction(xFrom, yFrom, xTo, yTo);
                doClipTextAreaCopy = false; // turn it off when the operation is carried out
            }

            setStatus(new jiStatusEvent(this, 10, ""));

            // Two non-null entries are required; otherwise the clipboard is set to empty strings
            // so earlier content does not remain.
            if ((data != null) && (data.length == 2) && (data[0] != null) && (data[1] != null)) {
                //
                // data[0] contains formatted text
                // data[1] contains plain text
                //
                jiDocHandler.copyFormattedTextToClipboard(data[0], data[1], parentId);
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                    jiLogManager.logText(parentId, msg);
                }
                showStatus(strRes(1842));
            } else {
                jiDocHandler.copyFormattedTextToClipboard("", "", parentId);
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                    jiLogManager.logText(parentId, "No text was selected");
                }
                showStatus(strRes(1843));
            }

            clipCopied = true;
            // Restores the area zoom default changed for the selection.
            doc.setAreaZoomDefault(areaHighlight == null ? isAreaAction(1)
                    : oldZoomArea);
        } else {
            copyImageToClipboardAction(doc);
            doClipAreaCopy = false;
        }
    }

    /**
     * Pieces are joined into plain text. The separator after each piece depends on whether it
     * shares a y with the piece before it: A at y 10, B at y 10, C at y 20 give "A\nB C\n". Empty
     * pieces add no text but still update lastY.
     */
    public final String[] copyTextLinesToClipboardAction(int xFrom, int yFrom, int xTo, int yTo) {
        ArrayList tRects = ((jiTextExtractableFilter) fileFilter).getTextRectanglesForSelection(
                imageHeader.validPage, xFrom, yFrom, xTo, yTo, true);
        int lastY = -1;
        String plainText = "";
        String formattedText = "";

        for (Iterator iter = tRects.iterator(); iter.hasNext();) {
            TextRectangle tr = (TextRectangle) iter.next();

            if (tr.getText() != null && tr.getText().length() > 0) {
                plainText += tr.getText();

                if (lastY != -1 && lastY == tr.getRectangle().y) {
                    plainText += " "; // assume we are on the same line add a space, not a carriage return
                } else {
                    plainText += "\n";
                }
            }

            if (tr.getFormattedText() != null) {
                formattedText += tr.getFormattedText();
            }

            lastY = tr.getRectangle().y;
        }

        String[] data = new String[]{formattedText, plainText};

        // The selection is cleared and redrawn once its text has been collected.
        selectionAreas.clear();
        repaint();

        return data;
    }

    public final String[] copyTextAreaToClipboardAction(int xFrom, int yFrom, int xTo, int yTo) {
        String[] data = ((jiTextExtractableFilter) fileFilter).extractTextInRectangle(getPage(), xFrom, yFrom, xTo, yTo);
        return data;
    }
}
