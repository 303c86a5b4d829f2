package ji.image;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Properties;
import ji.annotate.jiAnnotationFontNotFoundException;
import ji.annotate.jiAnnotations;
import ji.conversation.control.jiInputRequiredException;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.jiFilter;
import ji.filter.jiFilterHeader;
import ji.filter.jiFilterTIFF;
import ji.filter.jiTIFFWriter;
import ji.filter.output.ImageGetter;
import ji.filter.output.jiImageOutputFilter;
import ji.filter.output.jiImageOutputFilterFactory;
import ji.filter.output.jiImageSaveFailedException;
import ji.filter.pdf.jiPdfRedactionWriterFactory;
import ji.filter.pdf.jiPdfRedactionWriterInterface;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileRead;
import ji.net.jiNetCache;
import ji.util.CommonUtil;
import ji.util.MemoryChecker;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiClientBurnerListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiExtensionUtil;

/**
 * A panel that loads and shows one document's pages. save() writes the selected pages through an
 * output filter, using a temporary second handler.
 */
public class jiImageHandler extends jiPanel implements AdjustmentListener, jiStatusListener,
        ActionListener, jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter
{
    private final jiFileFactory fileFactory = jiFileFactory.get();
    private jiFileRead ras;
    private jiFilter fileFilter;
    private jiImageHeader imageHeader;
    private jiClientBurnerListener burnListener;
    private int burnStartPercentComplete;
    private int burnEndPercentComplete;
    private double zoom = 1;
    private int page;
    private boolean forceRenderFileCaching;
    private jiStatusListener statusListener;
    private boolean aborted;
    private String filename;
    private LocalDocumentSource localFilename;
    private final jiDocument parent;
    private boolean printing;
    private boolean showStatusEnabled = true;
    private Object[] currentPages;
    private Object[] fullPages;
    private Object fullFilename;
    private jiNetCache netCache;
    private int numPages;
    private boolean thumbnail;
    private boolean docIsLocal;
    private String saveError;
    private jiAnnotations annotations;
    private int customPageCount;
    private jiStatusListener docListener;
    private String annotationEncoding;
    private Map<String, String> newCustomParameterValues;
    private Color imageBackColor = Color.WHITE;
    private Object annotationsSource;
    private Object document;
    private String burnListenerMsgPrefix;

    /**
     * Save one or more pages to an image.
     */
    @Override
    public final boolean[] save(boolean[] savePages, jiFile outfile, Object forceSaveFormat,
            boolean forceSaveType, boolean colorPreserve, boolean thumbnailSave, Rectangle area,
            boolean margins, boolean annotate, Properties props, double zoomFac, int angle,
            jiStatusListener statusListener) throws jiInputRequiredException
    {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER))
        {
            jiLogManager.logText(parentId, "Save entry");
        }
        // The result is null on complete failure, with the reason in saveError. Otherwise it holds
        // one entry per document page.
        boolean[] retValue = null;
        boolean docAvailable = true;
        boolean singlePerLic = false;
        jiFileRead file = null;
        jiImageHeader header;

        // Cleared so that an error from an earlier save is not reported for this one.
        saveError = null;

        try
        {
            // Check if this filter has a special permanent burn save mode available
            // through an optional library
            jiPdfRedactionWriterInterface pdfRedactionWriter = jiPdfRedactionWriterFactory.factory(
                    parent, imageHeader, "ViewONE burner: ");
            // When a PDF redaction writer is available, it performs the whole save and nothing
            // below runs. The result always has savePages.length entries, all true.
            if (pdfRedactionWriter != null)
            {
                boolean ret = pdfRedactionWriter.burn(localFilename,
                        outfile.getFilename(),
                        getAnnotations(), imageHeader, burnListener, burnListenerMsgPrefix,
                        burnStartPercentComplete, burnEndPercentComplete);
                if (!ret)
                {
                    // The exception reaches the outermost catch, which returns null with the
                    // writer's message in saveError.
                    throw new jiImageSaveFailedException(pdfRedactionWriter.getErrorMessage());
                }
                // Create an array and set all values to true because the save was actually
                // successful
                boolean[] allPages = new boolean[savePages.length];
                for (int i = 0; i < allPages.length; i++)
                {
                    allPages[i] = true;
                }
                return allPages;
            }

            // Without save or multiple-file mode nothing is written and null is returned.
            if (isSave() || isMultipleFiles())
            {
                // Sized to the document's page count, not to savePages, so unspecified pages stay
                // false.
                boolean[] pages = new boolean[getNumPages()];

                // Make explicit copy so any unspecified entries stay false
                try
                {
                    if (savePages != null)
                    {
                        for (int i = 0; i < savePages.length; i++)
                        {
                            pages[i] = savePages[i];
                        }
                    }
                    else
                    {
                        // All pages
                        for (int i = 0; i < pages.length; i++)
                        {
                            pages[i] = true;
                        }
                    }
                }
                catch (Exception e)
                {
                    jiLogManager.handleException(parentId, e);
                }

                jiImageHandler ih = null;
                try
                {
                    // Create a temporary image handler to perform the save
                    ih = new jiImageHandler(parent, docListener, parentId, false, true, true);
                    ih.setBorderStyle(6);
                    ih.setDocumentVisible(getDocumentVisible());
                    ih.addjiStatusListener(this.statusListener);
                    ih.setScrollbars(false);
                    ih.setInvert(false);
                    ih.setEnhance(false);
                    ih.setImageBackColor(imageBackColor);
                    ih.setImageForeColor(getImageForeColorForThisImage());
                    ih.setSecureBlankout(this.isSecureBlankout());
                    // Rotation starts at 0 here and is set to angle for each page before that page
                    // is checked or written.
                    ih.setRotation(0, false);
                    ih.setAnnotationEncoding(this.annotationEncoding);

                    if (parent.isBurning()
                            || jiUtil.getAnnotationWritingMode(docIsLocal, parentId) == 1
                            || jiUtil.getAnnotationWritingMode(docIsLocal, parentId) == 8)
                    {
                        ih.setAnnotations(getAnnotations(), annotationsSource, false);
                    }
                    // Writing mode 8 needs the burn licence. Returning here still runs the finally
                    // blocks, which tear down ih. file is still null at this point.
                    if (jiUtil.getAnnotationWritingMode(docIsLocal, parentId) == 8
                            && jiUtil2.isBurnLicAvailable(parentId) == false)
                    {
                        // return null when burning is not available
                        return null;
                    }

                    ih.setNewWindow(isNewWindow());

                    final boolean autoDelete = false;
                    // Closed and released in the outermost finally.
                    file = fileFactory.createInstance(localFilename, autoDelete, false,
                            0, false, parentId);

                    jiFilterTIFF filterTIFF = new jiFilterTIFF(parentId, new MemoryChecker()
                    {
                        @Override
                        public long getAvailableMemory(String parentId)
                        {
                            return jiUtil.getAvailableMemory(parentId);
                        }
                    });
                    header = filterTIFF.loadImageHeader(new jiFilterHeader(fullFilename,
                            file, filename, localFilename, this.statusListener, page, false, null, null,
                            parent, thumbnail, 0, 0, parentId, getViewMode(), getSize(), printing,
                            forceRenderFileCaching, isRenderPDFAnnotations(),
                            newCustomParameterValues, false), true);

                    // If the TIFF filter cannot read a header, a reference copy of this handler's
                    // current header is used instead.
                    if (header == null)
                    {
                        if (imageHeader != null)
                        {
                            // Get reference from the original
                            header = imageHeader.getReferenceCopy(printing);
                        }
                    }

                    // A custom page count overrides the count in the header, both for the header
                    // and for the temporary handler.
                    if (customPageCount > 0)
                    {
                        header.setNumPages(customPageCount);
                        header.customNumPages = customPageCount;
                        ih.setUseCustomPageCount(customPageCount, true);
                    }

                    ih.setDocument(file, filename, fullFilename, localFilename, currentPages,
                            fullPages, false, fileFilter, header, netCache, null, document,
                            docIsLocal, false);

                    jiImageOutputFilter outputFilter = null;
                    try
                    {
                        // Figure out how many pages there will be saved
                        int selected = 0;

                        // A selected count above 1 means the chosen writer must support multi-page
                        // output.
                        for (int i = 0; i < pages.length; i++)
                        {
                            if (pages[i])
                            {
                                selected++;
                            }
                        }

                        int saved = 0; // The number of pages already saved
                        int docPages = getNumPages();
                        String imageWriteFormat = null;

                        // Check for support of individual save with different formats
                        // and see if we can get the requested format.
                        if (parent.isSet(jiDocumentConfig.SUPPORT_MULTIPLE_SAVE_FORMATS))
                        {
                            // Figure out the output format
                            if (props != null)
                            {
                                // Only an Integer value is used as the format. Any other type
                                // falls back to the output file's extension.
                                final Object formatObj = props.get("imageWriteFormat");

                                if (formatObj instanceof Integer)
                                {
                                    final Integer formatInt = (Integer) formatObj;

                                    imageWriteFormat = jiImageOutputFilterFactory.getExtension(formatInt);
                                }
                            }

                            // May be null
                            if (imageWriteFormat == null)
                            {
                                imageWriteFormat = jiExtensionUtil.getExtension(outfile.getFilename());
                            }
                            // An extension with no registered writer is saved with the tif writer
                            // instead of failing.
                            if (jiImageOutputFilterFactory.filterAvailable(imageWriteFormat))
                            {
                                outputFilter = jiImageOutputFilterFactory.createImageOutputFilter(
                                        imageWriteFormat, parentId);
                                if (outputFilter == null)
                                {
                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
                                    {
                                        jiLogManager.logText(parentId,
                                                "Unable to find output filter for "
                                                        + imageWriteFormat);
                                    }
                                    // Complete save failure
                                    return null;
                                }

                                // If multiple images are saved, we have to make sure the
                                // filter supports it
                                if (selected > 1 && !outputFilter.supportsMultiPage())
                                {
                                    String errorText = strRes(1263);

                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
                                    {
                                        jiLogManager.logText(parentId, errorText);
                                    }
                                    throw new jiImageSaveFailedException(errorText, 1, null);
                                }
                            }
                            else
                            {
                                // Fall back to the TIFF writer for extensions without a writer
                                outputFilter = jiImageOutputFilterFactory.createImageOutputFilter(
                                        "tif", parentId);
                            }
                        }
                        else
                        {
                            // Only TIFF writer by default
                            if (props != null)
                            {
                                final Object formatObj = props.get("imageWriteFormat");

                                if (formatObj instanceof Integer)
                                {
                                    final int formatInt = ((Integer) formatObj).intValue();

                                    // The writer is tif regardless of the value. Any value other
                                    // than 3 is only logged as overridden.
                                    if (formatInt != 3)
                                    {
                                        jiLogManager.logText(parentId,
                                                "Output format requested: "
                                                        + jiImageOutputFilterFactory.getExtension(formatInt)
                                                        + ", due to configuration, using: tif");
                                    }
                                }
                            }
                            outputFilter = jiImageOutputFilterFactory.createImageOutputFilter("tif",
                                    parentId);
                        }

                        if (outputFilter == null)
                        {
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
                            {
                                jiLogManager.logText(parentId,
                                        "Unable to find output filter for tif");
                            }
                            // Complete save failure
                            return null;
                        }

                        // This is switched back to true in the finally below on every exit path.
                        jiUtil.seNetCacheClearText(false);
                        if (isMultipleFiles() && !parent.isBurning() && !thumbnailSave)
                        {
                            // Pages left out because they cannot be saved as TIFF
                            boolean[] tempPages = new boolean[pages.length];
                            int totalTempColor = 0;
                            String skippedPages = "";
                            int count = 0;
                            boolean checkMono = true;

                            // No check is needed when color saving and conversion of all
                            // formats to TIFF are both allowed
                            if (parent.isSet(jiDocumentConfig.ALLOW_COLOR_SAVING_IN_TIFF)
                                    && parent.isSet(jiDocumentConfig.ALLOW_CONVERT_ALL_FORMATS_TO_TIFF))
                            {
                                checkMono = false;
                            }

                            if (checkMono)
                            {
                                for (int i = 0; i < pages.length; i++)
                                {
                                    // If this is a page the user want to save
                                    if (pages[i])
                                    {
                                        totalTempColor++;

                                        String retrieving = strRes(985) + " " + strRes(302)
                                                + " " + (i + 1) + "...";

                                        jiUtil2.setRetrievalText(retrieving);
                                        setStatus(new jiStatusEvent(this, 9, retrieving),
                                                statusListener);
                                        // Page numbers given to the handler are 1-based, and pages
                                        // is 0-based.
                                        ih.setPage(i + 1, 2);
                                        ih.setRotation(angle, false);

                                        // A page is dropped from the save when it cannot be
                                        // written as TIFF and conversion of all formats is not
                                        // allowed, or when it failed to load. Its entry in
                                        // retValue then stays false.
                                        if ((!ih.isTIFCompatible()
                                                && !parent.isSet(jiDocumentConfig.ALLOW_CONVERT_ALL_FORMATS_TO_TIFF))
                                                || ih.isPageError())
                                        {
                                            if (count > 0)
                                            {
                                                skippedPages += ", ";
                                            }
                                            skippedPages += (i + 1);

                                            pages[i] = false;
                                            tempPages[i] = true;
                                            count++;
                                        }
                                    }
                                }
                            }

                            if (docAvailable)
                            {
                                // Recount the pages left to save
                                selected = 0;
                                // The pages are recounted after the drops above, so the progress
                                // percent and the selected count passed to saveImage cover only
                                // the pages that will actually be written.
                                for (int i = 0; i < pages.length; i++)
                                {
                                    if (pages[i])
                                    {
                                        selected++;
                                    }
                                }
                            }
                        }

                        int outputPage = 0; // Number of pages written to the output
                        if (docAvailable)
                        {
                            // Indexed like pages, from page 1 at index 0. Pages that are not saved
                            // stay false.
                            retValue = new boolean[docPages];

                            try
                            {
                                if (props != null)
                                {
                                    outputFilter.setImageOutputParams(props);
                                }

                                // An abort, or a filter that refuses to start, makes the whole
                                // save return null.
                                if (!aborted && outputFilter.saveStart(docPages, pages))
                                {
                                    for (int i = 0; i < pages.length; i++)
                                    {
                                        // If this is a page the user want to save
                                        if (pages[i])
                                        {
                                            // The flag is restored in the finally below even when
                                            // a page throws.
                                            final boolean savedShowStatusEnabled = showStatusEnabled;

                                            try
                                            {
                                                // Status 21 here is paired with status 22 in the
                                                // outer finally.
                                                setStatus(new jiStatusEvent(this, 21, ""),
                                                        statusListener);

                                                String retrieving = strRes(986) + " "
                                                        + strRes(302) + " " + (i + 1)
                                                        + "...";
                                                String retrievingColor = strRes(986) + " "
                                                        + strRes(302) + " " + (i + 1) + " ("
                                                        + strRes(1184).toLowerCase()
                                                        + ")...";
                                                String retrievingMono = strRes(986) + " "
                                                        + strRes(302) + " " + (i + 1) + " ("
                                                        + strRes(337).toLowerCase()
                                                        + ")...";

                                                jiUtil2.setRetrievalText(retrieving);

                                                // Percent is taken before this page is written, so
                                                // the first page reports 0. With 2 of 5 selected
                                                // pages saved it is 100 * 2 / 5 = 40. selected is at
                                                // least 1 here, because this branch runs only for a
                                                // page still marked in pages, and the recount
                                                // includes it.
                                                int percent = 100 * saved / selected;

                                                setStatus(new jiStatusEvent(this, 9,
                                                        retrieving, percent), statusListener);
                                                setBurnPageStatus(burnListener,
                                                        burnListenerMsgPrefix, i + 1,
                                                        pages.length,
                                                        burnStartPercentComplete,
                                                        burnEndPercentComplete);

                                                // Status display is turned off while the page
                                                // renders. It is switched on briefly after each
                                                // saved page, only to show the percent.
                                                showStatusEnabled = false;

                                                ih.setEnableStatus(false);

                                                if (thumbnailSave)
                                                {
                                                    ih.setForceThumbLoad();
                                                    ih.setThumbnail(thumbnailSave);
                                                }

                                                // A shutdown abort is checked before each page and
                                                // again after a failed write, so no further page
                                                // starts.
                                                if (jiTIFFWriter.isSaveAbortingOnShutdown(parentId))
                                                {
                                                    break;
                                                }

                                                ih.setPage(i + 1, 2);
                                                ih.setRotation(angle, false);

                                                try
                                                {
                                                    boolean retVal;
                                                    boolean zoomSet = false;
                                                    ih.setThumbnail(thumbnailSave);
                                                    // Annotations are hidden from the rendered page and
                                                    // are passed to saveImage separately as annots. PDF
                                                    // pages keep them. On a server, a burn that is not a
                                                    // thumbnail save also keeps them.
                                                    if (CommonUtil.isServer())
                                                    {
                                                        if ((parent.isBurning() == false || thumbnailSave)
                                                                && !isPDF())
                                                        {
                                                            ih.setShowAnnots(false);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        if (!isPDF())
                                                        {
                                                            ih.setShowAnnots(false);
                                                        }
                                                    }

                                                    if (area != null)
                                                    {
                                                        if (zoomFac != 1)
                                                        {
                                                            // This overwrites the parameter, so every later page
                                                            // and the thumbnail branch below are treated as a
                                                            // thumbnail save once an area with a non-unit zoom
                                                            // is given.
                                                            thumbnailSave = true;
                                                        }
                                                        ih.setBounds(area);
                                                    }

                                                    ih.setEnhance(thumbnailSave, false);
                                                    ih.setAllowEnhanceDuringPrinting(thumbnailSave);
                                                    ih.setPrinting(true);
                                                    if (thumbnailSave)
                                                    {
                                                        ih.setEnhanceState(1, false, false, true);

                                                        if (area != null && !margins)
                                                        {
                                                            if (zoomFac != 1)
                                                            {
                                                                ih.setScale(3);
                                                                ih.setZoom(zoomFac);
                                                                zoomSet = true;
                                                            }
                                                            else
                                                            {
                                                                ih.zoom100();
                                                            }
                                                        }
                                                        else
                                                        {
                                                            // Fit the entire page
                                                            ih.setScale(2);

                                                            if (margins)
                                                            {
                                                                // Resize rectangle to fit in the
                                                                // same space as ih
                                                                area.setSize(
                                                                        ih.getDisplayBounds().getSize());
                                                            }
                                                        }
                                                        zoomSet = true;
                                                    }
                                                    else if (CommonUtil.isServer())
                                                    {
                                                        if (zoomFac != 1)
                                                        {
                                                            ih.setScale(3);
                                                            ih.setZoom(getZoom());
                                                            zoomSet = true;
                                                        }
                                                        else
                                                        {
                                                            ih.zoom100();

                                                            double iZoom = ih.getZoom();

                                                            if (iZoom != 1
                                                                    && area != null)
                                                            {
                                                                // Scale the area to the
                                                                // handler's zoom
                                                                area.x *= iZoom;
                                                                area.y *= iZoom;
                                                                area.width *= iZoom;
                                                                area.height *= iZoom;

                                                                zoomSet = true;
                                                            }
                                                        }
                                                    }
                                                    else
                                                    {
                                                        ih.zoom100();
                                                    }

                                                    if (!zoomSet)
                                                    {
                                                        ih.setZoom(1);
                                                        zoomSet = false;
                                                    }

                                                    // Alpha is rendered only when the output format can
                                                    // store it.
                                                    ih.setRenderAlpha(outputFilter.isAlphaSupported());

                                                    // These run after the hiding above and override it.
                                                    // A burn or writing mode 8 always renders
                                                    // annotations into the page.
                                                    if (parent.isBurning())
                                                    {
                                                        ih.setShowAnnots(true);
                                                    }
                                                    if (jiUtil.getAnnotationWritingMode(
                                                            docIsLocal,
                                                            parentId) == 8)
                                                    {
                                                        ih.setShowAnnots(true);
                                                    }

                                                    boolean monochrome = false;

                                                    // With no annotations at all, annots becomes null
                                                    // and the page counts as monochrome. Otherwise only
                                                    // the annotations on this page (i + 1) decide
                                                    // whether colour is needed.
                                                    jiAnnotations annots = ih == null ? null
                                                            : ih.getAnnotations();

                                                    // There are no annotations of any type
                                                    if (ih != null
                                                            && !ih.hasSomeAnnotations())
                                                    {
                                                        annots = null;
                                                    }

                                                    if (ih != null)
                                                    {
                                                        // If there are no annotations for
                                                        // this image, then it is B&W
                                                        // for the TIFF checker.
                                                        if (annots == null)
                                                        {
                                                            monochrome = true;
                                                        }
                                                        else
                                                        {
                                                            // See if there are any colored
                                                            // annotations
                                                            monochrome = annots.isBlackAndWhiteMono(
                                                                    i + 1);
                                                        }
                                                    }

                                                    // Retrieve current image header
                                                    jiImageHeader handlerImageHeader = ih.getImageHeader();

                                                    // The colour setting is read once per page and
                                                    // passed to the writer, together with the monochrome
                                                    // result above.
                                                    boolean allowMultiPageColor = parent.isSet(jiDocumentConfig.ALLOW_COLOR_SAVING_IN_TIFF);

                                                    retVal = outputFilter.saveImage(
                                                            outfile, ih.ras, retrieving,
                                                            retrievingMono,
                                                            handlerImageHeader, ih,
                                                            annots,
                                                            (int) ih.getImageWidth(),
                                                            (int) ih.getImageHeight(),
                                                            parent, parent,
                                                            parent.isBurning(),
                                                            parent.isDocLocal(), parent,
                                                            annotate, thumbnailSave, i + 1,
                                                            retrievingColor, area, outputPage,
                                                            selected, forceSaveType, saved,
                                                            this.numPages, statusListener,
                                                            zoomSet, getCurrentPageObject(),
                                                            printing, isMultipleFiles(),
                                                            getRotationTransformation(i + 1),
                                                            getFlipTransformation(i + 1),
                                                            monochrome, allowMultiPageColor);

                                                    // The continue skips the break at the end of the
                                                    // try, so the loop goes on to the next selected
                                                    // page.
                                                    if (retVal)
                                                    {
                                                        // Update the number of saved pages
                                                        saved++;

                                                        showStatusEnabled = true;
                                                        showPercent(percent);
                                                        showStatusEnabled = false;

                                                        // Signal a page saved
                                                        saved(forceSaveFormat.toString(), i + 1);
                                                        retValue[i] = true;

                                                        // One more output page
                                                        outputPage++;
                                                        continue;
                                                    }

                                                    if (jiTIFFWriter.isSaveAbortingOnShutdown(parentId))
                                                    {
                                                        break;
                                                    }

                                                    retValue[i] = false;
                                                    saveError = ih.getSaveError();
                                                }
                                                catch (jiImageSaveFailedException ifse)
                                                {
                                                    // During a burn the failure is rethrown, so the
                                                    // whole burn fails. Otherwise the loop moves on to
                                                    // the next page.
                                                    retValue = null;

                                                    // If it's a burn get out
                                                    if (parent.isBurning())
                                                    {
                                                        throw ifse;
                                                    }
                                                    continue;
                                                }
                                                catch (jiAnnotationFontNotFoundException afnfe)
                                                {
                                                    throw afnfe;
                                                }
                                                catch (Exception ex)
                                                {
                                                    throw ex;
                                                }
                                            }
                                            finally
                                            {
                                                // Printing mode and status display are returned to
                                                // normal for the next page, whether the write
                                                // succeeded or threw.
                                                showStatusEnabled = savedShowStatusEnabled;
                                                ih.setPrinting(false);
                                                ih.setEnableStatus(true);
                                            }
                                            // Reached only when a page was not written, because a
                                            // successful page continues past it. One failed page
                                            // ends the loop, and the remaining selected pages keep
                                            // false in retValue.
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    // Stop trying to save file
                                    retValue = null;
                                    saveError = ih.getSaveError();
                                }
                            }
                            finally
                            {
                                // This runs even when saveStart failed or a page threw.
                                setStatus(new jiStatusEvent(this, 22, ""), statusListener);
                            }

                            String closing = strRes(987) + "...";
                            jiUtil2.setRetrievalText(closing);
                            setStatus(new jiStatusEvent(this, 9, closing), statusListener);
                            // saveEnd is skipped during a shutdown abort. If it reports failure,
                            // the whole result becomes null.
                            if (!jiTIFFWriter.isSaveAbortingOnShutdown(parentId)
                                    && !outputFilter.saveEnd(outfile, this.statusListener,
                                            parentId, pages))
                            {
                                retValue = null;
                                saveError = ih.getSaveError();
                            }
                        }
                    }
                    catch (FileNotFoundException fe)
                    {
                        // File open failure
                        saveError = strRes(260) + ": " + fe.getMessage();
                        retValue = null;
                    }
                    catch (jiAnnotationFontNotFoundException afnfe)
                    {
                        if (!jiTIFFWriter.isSaveAbortingOnShutdown(parentId))
                        {
                            jiLogManager.handleException(parentId, afnfe);
                        }

                        saveError = afnfe.getMessageWithParentId(parentId);
                        retValue = null;
                    }
                    catch (Exception e)
                    {
                        if (!jiTIFFWriter.isSaveAbortingOnShutdown(parentId))
                        {
                            jiLogManager.handleException(parentId, e);
                        }
                        saveError = e.getMessage();
                        retValue = null;
                    }
                    catch (Error error)
                    {
                        // An Error is turned into a null result with its message, so the cleanup
                        // below still runs.
                        if (!jiTIFFWriter.isSaveAbortingOnShutdown(parentId))
                        {
                            error.printStackTrace();
                        }
                        saveError = error.getMessage();
                        retValue = null;
                    }
                    finally
                    {
                        jiUtil.seNetCacheClearText(true);

                        try
                        {
                            // The output filter is released on every path, including the early
                            // returns above.
                            if (outputFilter != null)
                            {
                                // Dispose of the filter, so ready for
                                // the next time
                                outputFilter.releaseResources();
                                outputFilter = null;
                            }
                        }
                        catch (Exception e)
                        {
                            jiLogManager.handleException(parentId, e);
                        }

                        try
                        {
                            if (filterTIFF != null)
                            {
                                // Clear any resources used by the filter
                                filterTIFF.abort(header);
                                filterTIFF.close(this.imageHeader, parent);
                            }
                        }
                        catch (Exception e)
                        {
                            jiLogManager.handleException(parentId, e);
                        }

                        String endStatus;

                        if (!docAvailable && !singlePerLic)
                        {
                            endStatus = strRes(994);
                            retValue = null;
                        }
                        else
                        {
                            endStatus = strRes(988);
                        }

                        jiUtil2.setRetrievalText(endStatus);
                        setStatus(new jiStatusEvent(this, 9, endStatus), statusListener);
                        jiUtil2.setRetrievalText(false, "0");
                        setStatus(new jiStatusEvent(this, 26, 700), statusListener);
                    }
                }
                finally
                {
                    // The temporary handler is torn down on every exit, including the early null
                    // returns and rethrown exceptions.
                    try
                    {
                        if (ih != null)
                        {
                            ih.flushTempImage();
                            ih.abort();
                            ih.close();
                            ih.releaseResources();
                            ih = null;
                        }
                    }
                    catch (Exception e)
                    {
                        jiLogManager.handleException(parentId, e);
                    }
                }
            }
        }
        catch (jiInputRequiredException jire)
        {
            // Rethrown unchanged, so the caller can request input instead of getting a null
            // result.
            throw jire;
        }
        catch (Exception e)
        {
            retValue = null;
            // A save failure keeps its own message. Any other exception is logged and reported
            // through toString().
            if (e instanceof jiImageSaveFailedException)
            {
                saveError = e.getMessage();
            }
            else
            {
                saveError = e.toString();
                jiLogManager.handleException(parentId, e);
            }
        }
        catch (Error error)
        {
            retValue = null;
            saveError = error.toString();
            jiLogManager.handleException(parentId, error);
        }
        finally
        {
            try
            {
                // The file opened on localFilename is closed here whatever path was taken.
                if (file != null)
                {
                    file.close();
                    file.releaseResources();
                    file = null;
                }
            }
            catch (Exception e)
            {
                jiLogManager.handleException(parentId, e);
            }
        }
        // Progress is reset after every path that returns normally.
        showPercent(0);

        return retValue;
    }

}
