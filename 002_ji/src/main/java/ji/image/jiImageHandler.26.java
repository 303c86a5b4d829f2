package ji.image;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.jiFilter;
import ji.filter.jiFilterFactory;
import ji.filter.jiFilterHeader;
import ji.filter.jiFilterJPGFast;
import ji.filter.output.ImageGetter;
import ji.image.dib.ImageHeaderAndDib;
import ji.image.dib.jiDIBCache;
import ji.io.jiFileFactory;
import ji.io.jiFileRead;
import ji.io.jiFileUtils;
import ji.net.jiNetCache;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.util.NamesParameterProvider;

public class jiImageHandler extends jiPanel implements ActionListener, AdjustmentListener, jiStatusListener, jiJavaScriptFirer, ji.image.api.jiImageHandler, jiDispatchListener, ImageGetter {
    private jiCacheFile fileCache;
    private final jiFileFactory fileFactory = jiFileFactory.get();
    private jiFileRead ras;
    private jiFilter fileFilter;
    private jiImageHeader imageHeader;
    public jiDIBCache dibCache;

    /**
     * Builds the cache key for a page's decoded DIB. Every value that changes the decoded pixels
     * is part of the key, so a cached DIB is reused only when all of them match. For example, page
     * 2 at 200.0 by 200.0 dpi, count 0 and size 1700 by 2200 with the background enabled yields
     * parentId + "dib" + filename + "2true200.0:200.0:0:1700:2200".
     */
    private final String getDibKey(int pageNumber, jiImageHeader aThis) {
        double xResolution = aThis.getXResolution();
        double yResolution = aThis.getYResolution();
        int width = aThis.getWidth();
        int height = aThis.getHeight();
        int updateRequiredPageCount = aThis.updateRequiredPageCount;

        String dibKey = parentId + "dib" + filename + pageNumber
         + backgroundImageEnabled + xResolution + ":" + yResolution + ":"
         + updateRequiredPageCount + ":" + width + ":" + height;
        final List filterConfigs = aThis.filterConfigs;
        if (filterConfigs != null) {
            final jiDocumentConfig docConfig = jiDocumentConfig.getDocumentConfig(parentId);

            // this is a dummy object to hold the actual filter settings
            final jiDocumentConfig filterConfigValues
                = jiDocumentConfig.createNew("filterConfig", false);

            // The names come from the header's filterConfigs, and each value is read from this
            // document's config. The defaultValue argument is ignored, so the hash reflects the
            // settings in force now.
            filterConfigValues.parse(new NamesParameterProvider() {
                @Override
                public String getParameterWithDefault(String name, String defaultValue) {
                    // look-up each filter name, get the right document config, and
                    // get the current value.
                    return jiDocumentConfig.getConfigFromName(name).getStringValue(docConfig);
                }

                @Override
                public Iterator<String> namesIterator() {
                    // filterConfigs is the list of configuration parameters that
                    // are used when decoding the page image
                    return filterConfigs.iterator();
                }
            });
            // If the hash cannot be encoded, the key falls back to the base form. Pages then match
            // on size and resolution alone, whatever the filter settings are.
            try {
                // having worked-out the real filter values that are used to decode
                // the image, generate the hash form, and include in the dib key.
                dibKey = dibKey.concat(filterConfigValues.getHash());
            } catch (UnsupportedEncodingException e) {
                // keep the key without the filter hash
            }
        }
        return dibKey;
    }
    private boolean forceRenderFileCaching;
    private Dimension thumbSize;
    private boolean lastFileWasCached;
    private boolean checkLastPageCache = true;
    private boolean clearImageArea = true;
    private boolean backgroundImageEnabled = true;
    private jiStatusListener statusListener;
    /**
     * Atomic, so isDibbing sees the latest value from any thread.
     */
    private final AtomicBoolean dibInProcess = new AtomicBoolean(false);
    private boolean drawImage;
    private boolean draggingAnnotation;
    private boolean renderUpdates = true;
    private boolean useTextSubstitutions;
    private boolean aborted;
    private boolean scrolling;
    private String filename;
    private Object globalCurrentPage;
    private jiDIBRead readOnlyDIB;
    private boolean aborting;
    private LocalDocumentSource localFilename;
    private final jiDocument parent;
    private boolean printing;
    private String printedFilename;
    private boolean showStatusEnabled = true;
    private jiNetCache netCache;
    private boolean thumbnail;
    private boolean renderText = true;
    private boolean progressRendered;
    private boolean fillingDIBInProgress;
    private String newMimeType;
    private String newFullMimeType;
    private Map<String, String> newCustomParameterValues;
    private boolean forcePageReload;
    private String userId;
    private MergeScale mergeScaleOption = MergeScale.SCALE_DEFAULT;
    private long decompTime;

    /**
     * Decodes one page into a DIB, or reuses a cached one. The outer finally clears the dibbing
     * flag on every path, including the early returns after a page change or forced reload.
     */
    private final void generateDib(int pageNumber) {
        try {
            jiFileRead backImageRead = null;
            jiDIBWrite backImage = null;
            String backImageFileName = null;
            progressRendered = false;
            setDibbing(true);

            aborting = false;
            if (imageHeader != null) {
                jiDIB mainImage = null;
                try {
                    // Both waits finish before the read-only DIB is chosen, so a decode still
                    // running cannot replace it after the check.
                    waitForDIB();
                    waitForSettingPage();

                    ensureCorrectReadOnlyDib(pageNumber);
                    setGeneratingDib(true);

                    // we have a readable DIB at the right size
                    if (readOnlyDIB != null && readOnlyDIB.isGenerated() && readOnlyDIB.isCached()) {
                        imageHeader.startNetTime = 0L;
                        imageHeader.totalNetTime = 0L;
                        imageHeader.pixelDepth = readOnlyDIB.getPixelDepth();
                        lastFileWasCached = true;
                    } else {

                        // The new DIB is created under the same key that ensureCorrectReadOnlyDib
                        // looks up, so a later request for this page and these settings can find
                        // it.
                        mainImage = createNewDib(getDibKey(pageNumber, imageHeader));

                        // A text page with renderText off is not decoded. The finally block and
                        // the display update below still run.
                        if (!isText() || renderText) {
                            // Log the start decompression time...
                            if (!thumbnail
                             && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                                jiLogManager.logText(parentId, thumbnail + ":Decompression start");
                            }

                            // See if we have a background image to display...
                            if (backgroundImageEnabled && jiUtil2.isCOLDLicAvailable()) {
                                try {
                                    // Might be a URL object, or a String
                                    Object backGroundImage = getPageBackgroundImage(pageNumber);
                                    LocalDocumentSource backGroundLocalFilename = null;
                                    if (backGroundImage != null) {

                                        // disable cache retrieval while fetching the background image
                                        boolean oldvalue = checkLastPageCache;
                                        try {
                                            checkLastPageCache = false;
                                            if (backGroundImage instanceof String) {
                                                backGroundLocalFilename
                                                 = getImageFile(1, (String) backGroundImage,
                                                 null, true, statusListener, false);
                                            } else {
                                                backGroundLocalFilename
                                                 = getImageFile(1, (URL) backGroundImage, true,
                                                 statusListener, false);
                                            }
                                        } finally {
                                            checkLastPageCache = oldvalue;
                                        }

                                        if (backGroundLocalFilename != null) {
                                            backImageRead = fileFactory.createInstance(backGroundLocalFilename, false,
                                             false, 0, parentId);

                                            int updateRequiredPageCount = getBackgroundPage();

                                            jiImageHeader thisBackImageHeader
                                             = jiFilterFactory.detectFilter(
                                             backGroundImage, backImageRead, filename, backGroundLocalFilename,
                                             this, parent, newMimeType, newFullMimeType, parentId, thumbnail,
                                             thumbSize.width, thumbSize.height, updateRequiredPageCount, true,
                                             getViewMode(), getSize(), printing, true, forceRenderFileCaching,
                                             newCustomParameterValues,
                                             true, false, false, null, null, null, null, null);

                                            thisBackImageHeader.localFilename = backGroundLocalFilename;
                                            thisBackImageHeader.customPixelDepth = jiNetCache.getCustomPixelDepth(
                                             parentId,
                                             newCustomParameterValues);

                                            // Allocate a buffer to hold the original image
                                            backImageFileName = fileCache.getTempFilename();
                                            if (backImageFileName != null) {

                                                jiDIB newBackImage = new jiDIB(parentId, null);
                                                // A background size already stored on the main
                                                // header, set below from an earlier background
                                                // header, takes precedence. The background's own
                                                // size is used only when none is stored.
                                                if (imageHeader.backImageWidth > 0) {
                                                    newBackImage.openForWrite(imageHeader.backImageWidth,
                                                     imageHeader.backImageHeight,
                                                     thisBackImageHeader.pixelDepth);
                                                } else {
                                                    newBackImage.openForWrite(thisBackImageHeader.getWidth(),
                                                     thisBackImageHeader.getHeight(),
                                                     thisBackImageHeader.pixelDepth);
                                                }
                                                backImage = newBackImage;
                                                backImage.setMonoColor(getImageForeColorForThisImage());

                                                jiFilter filter = thisBackImageHeader.fileFilter;

                                                // now fill the background buffer
                                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                                                    jiLogManager.logText(parentId, "Filling for page " + pageNumber);
                                                }
                                                ImageHeaderAndDib generateResult =
                                                 fillDIB(backGroundImage, filter, backImage, backImageRead,
                                                 thisBackImageHeader, backGroundLocalFilename, updateRequiredPageCount,
                                                 false,
                                                 true);

                                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)
                                                 && filter != null) {
                                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                                                        jiLogManager.logText(parentId, "generate header null: " + (generateResult == null) + ", filter aborted: " + filter.isAborted(generateResult == null ? null : generateResult.getImageHeader(), parentId) + ", page: " + pageNumber);
                                                    }
                                                }
                                                // A null result, or an abort on the page still being
                                                // shown, forces a reload instead of drawing a
                                                // partial background. An abort while stopping or
                                                // after a page change does not.
                                                if (generateResult == null
                                                 || filter != null && filter.isAborted(generateResult.getImageHeader(), parentId) && !isStopping() && pageNumber == getPage()) {

                                                    // the generation was aborted, so reload this page
                                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                                                        jiLogManager.logText(parentId, "Forcing page reload for page: " + pageNumber);
                                                    }
                                                    forcePageReload();
                                                    return;
                                                }

                                                // The user moved to another page during the fill, so
                                                // this result is dropped.
                                                if (pageNumber != getPage()) {
                                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                                                        jiLogManager.logText(parentId, "Page number was changed to " + getPage() + " whilst we filled DIB");
                                                    }
                                                    return;
                                                }

                                                // save the resulting image header
                                                thisBackImageHeader = generateResult.getImageHeader();
                                                backImage = generateResult.getDib();
                                                thisBackImageHeader.localFilename = backGroundLocalFilename;

                                                imageHeader.backImageHeader = thisBackImageHeader;

                                                // The background's merge scale replaces the current
                                                // one and stays in the field for later merges.
                                                if (thisBackImageHeader.mergeScaleOption != null) {
                                                    // a merge scale defined by the background image
                                                    // takes precedence over the default.
                                                    mergeScaleOption = thisBackImageHeader.mergeScaleOption;
                                                }

                                                backImage.setGenerated(true);

                                                // The filter is closed with the background's own
                                                // name, not the main document's filename.
                                                if (thisBackImageHeader.fileFilter != null) {
                                                    thisBackImageHeader.filename = backGroundImage.toString();
                                                    thisBackImageHeader.fileFilter.close(thisBackImageHeader, parent);
                                                }
                                            } else {

                                                closeBackImage(backImage, backImageRead, backImageFileName,
                                                 parentId);
                                                jiLogManager.logText(parentId, "ERROR: Can't create file for BackImage DIB");
                                            }
                                        }

                                    } else {
                                        closeBackImage(backImage, backImageRead, backImageFileName, parentId);
                                    }
                                } catch (Exception e) {
                                    jiLogManager.handleException(parentId, e);
                                    closeBackImage(backImage, backImageRead, backImageFileName, parentId);
                                    // continue
                                }
                            }

                            // And now get the main image.
                            parent.setFillingDibFlag(true);
                            mainImage.openForWrite((int) getImageWidth(),
                             (int) getImageHeight(), imageHeader.pixelDepth);
                            // backImage may be null here, meaning no merge. It must be set before
                            // fillDIB so the background is merged line by line as the main image
                            // is filled.
                            mainImage.setMergeDIB(backImage, mergeScaleOption);
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILE)) {
                                if (ras != null) {
                                    ras.showCheckSum("Decompress", parentId);
                                }
                            }

                            long startTime = System.currentTimeMillis();

                            // the image header carries the job information, so fill it in
                            // before the image is generated.

                            imageHeader.userId = userId;

                            imageHeader.description = getDescription();

                            imageHeader.printedFilename = printedFilename;

                            if (imageHeader.backImageHeader != null) {
                                imageHeader.backImageWidth = imageHeader.backImageHeader.getWidth();
                                imageHeader.backImageHeight = imageHeader.backImageHeader.getHeight();
                            }

                            // A page number above 1 already set by the header is kept. Only 0 or 1
                            // is replaced by the requested page.
                            if (imageHeader.pageNumber <= 1) {
                                imageHeader.pageNumber = pageNumber;
                            }

                            mainImage.setMonoColor(getImageForeColorForThisImage());

                            // Captured before the fill, because fillDIB may replace the header and
                            // filter (JPEG fallback). The equals check below relies on the old
                            // header.
                            jiImageHeader beforeImageHeader = imageHeader;
                            jiFilter filtBefore = fileFilter;

                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                                jiLogManager.logText(parentId, "Filling for page " + pageNumber);
                            }

                            // fill the main image, which may change the filter type etc,
                            // but we've captured that above.
                            ImageHeaderAndDib generateResult =
                             fillDIB(globalCurrentPage, fileFilter, mainImage, ras, imageHeader, localFilename,
                             pageNumber, true, backImage != null);

                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)
                             && filtBefore != null) {
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                                    jiLogManager.logText(parentId, "generate header null: " + (generateResult == null) + ", filter aborted: " + filtBefore.isAborted(generateResult == null ? null : generateResult.getImageHeader(), parentId) + ", page: " + pageNumber);
                                }
                            }

                            // The page changed during the fill, so the new DIB is closed and not
                            // cached.
                            if (pageNumber != getPage()) {
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                                    jiLogManager.logText(parentId, "Page number was changed to " + getPage() + " whilst we filled DIB");
                                }
                                // Close main...
                                if (mainImage != null) {
                                    mainImage.close();
                                }
                                return;
                            }

                            // save the resulting image header
                            imageHeader = generateResult.getImageHeader();
                            // A null DIB from the filter means the DIB passed in is kept.
                            if (generateResult.getDib() != null) {
                                mainImage = (jiDIB) generateResult.getDib();
                            }

                            // record the total size of the file read
                            if (ras != null) {
                                imageHeader.maxFilePointer = ras.getMaxFilePointer();
                            }

                            // The decoder found different size, type or orientation details.
                            // Header tags and sizes are recomputed, with hints set both before and
                            // after getSizes.
                            if (!beforeImageHeader.equals(imageHeader)) {
                                // if the image disclosed details of the size / type / orientation of
                                // the image, use that from now on.
                                useHeaderTags(false);

                                setIPHints();
                                // and update any image assumptions.
                                getSizes();

                                setIPHints();
                            }

                            // Detach the background before finishing the merge, since the back
                            // image is closed just below.
                            mainImage.setMergeDIB(null, mergeScaleOption);
                            mainImage.finishMergeDIB();
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
                                jiLogManager.logText(parentId, "Decompressed and converted in " + jiUtil.friendlyTime((System.currentTimeMillis() - startTime)));
                            }

                            // Only a DIB that was not aborted and did not fail is marked
                            // generated. Only generated DIBs are added to the cache.
                            if ((aborted || aborting || mainImage.isFailed())) {
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)) {
                                    jiLogManager.logText(parentId, "DIB *not* generated: " + aborted + ", " + aborting + ", " + mainImage.isFailed());
                                }
                            } else {
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)) {
                                    jiLogManager.logText(parentId, "DIB generated");
                                }
                                mainImage.setGenerated(true);
                            }

                            // Don't need back image any more...
                            closeBackImage(backImage, backImageRead, backImageFileName, parentId);

                            parent.setFillingDibFlag(false);
                            if (mainImage != null) {
                                if (mainImage.isFailed()) {
                                    closeBackImage(backImage, backImageRead, backImageFileName, parentId);
                                    mainImage.close();
                                    mainImage = null;
                                } else {
                                    // Only a read-only copy is cached, and only when decompression
                                    // caching is on and the page has no error.
                                    readOnlyDIB = mainImage.readOnlyCopy();
                                    if (isCacheDecomp()) {
                                        if (readOnlyDIB != null && !readOnlyDIB.isFailed() && readOnlyDIB.isGenerated() && !isPageError()) {
                                            dibCache.addFile(readOnlyDIB, readOnlyDIB.getKey(), null, parentId);
                                        }
                                    }
                                }
                                if (renderUpdates) {
                                    showPercent(100);
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    jiLogManager.handleException(parentId, t);
                    readOnlyDIB = null;
                    jiUtil2.setImageOK(false);
                    jiUtil2.setImageError(t.toString());
                    try {
                        if (mainImage != null) {
                            mainImage.setMergeDIB(null, mergeScaleOption);
                        }
                        closeBackImage(backImage, backImageRead, backImageFileName, parentId);
                    } catch (Exception e) {
                        jiLogManager.handleException(parentId, e);
                    }
                } finally {
                    // Runs on success, failure and early return. The view flags are reset and
                    // generation is reported complete even when the decode failed.
                    parent.setFillingDibFlag(false);
                    aborting = false;
                    if (renderUpdates) {
                        showPercent(0);
                    }
                    drawImage = false;
                    setImageComplete(true);

                    clearImageArea = true;

                    showDraggingBars();
                    draggingAnnotation = false;

                    scrolling = false;

                    setGeneratingDib(false);
                }

                // only report the display update for a full page view
                if (!aborted && !aborting) {
                    if (!isThumbnail()) {
                        processDisplayUpdate(new jiDisplayEvent(this, 3,
                         imageHeader.pageNumber));
                        checkAnnotationThumbUpdate();
                    }
                }
            }
        } finally {
            setDibbing(false);
        }
    }

    /**
     * Keeps readOnlyDIB only if its key matches the current key. A DIB with a null key is dropped,
     * and a mismatch or null field is looked up again by key.
     */
    private void ensureCorrectReadOnlyDib(int pageNumber) {
        String key = getDibKey(pageNumber, imageHeader);
        if (readOnlyDIB == null) {
            readOnlyDIB = getDib(pageNumber, key);
        } else if (readOnlyDIB.getKey() != null) {
            if (!readOnlyDIB.getKey().equals(key)) {

                readOnlyDIB = getDib(pageNumber, key);
            }
        } else {
            readOnlyDIB = null;
        }
    }

    private final void setDibbing(boolean aDibbing) {
        dibInProcess.set(aDibbing);
    }

    private final boolean isDibbing() {
        return dibInProcess.get();
    }

    /**
     * Fills mainImage using filter and returns the updated header together with the DIB the filter
     * returned. Returns null without touching anything if an abort is already pending.
     */
    private final ImageHeaderAndDib fillDIB(Object currentPage, jiFilter filter, jiDIBWrite mainImage,
     jiFileRead snr, jiImageHeader imageHeaderInput, LocalDocumentSource localFilename, int pageNumber,
     boolean generate, boolean imageHasBackImage) {
        // Filename and mime types are captured at entry. The JPEG fallback then detects the filter
        // with the values in force when this fill began.
        String fn = filename;
        String mt = newMimeType;
        String fmt = newFullMimeType;
        jiDIBWrite mainImageReturn = null;

        if (aborting) {
            return null;
        }

        long startTime = 0;
        try {
            fillingDIBInProgress = true;
            try {
                startTime = System.currentTimeMillis();

                // Thumbnails keep their colour, and full views may convert colour to mono.
                if (thumbnail) {
                    mainImage.setAllowColorToMonoConversion(false);
                } else {
                    mainImage.setAllowColorToMonoConversion(true);
                }

                try {
                    // The filter works on a copy, and updateImageHeader writes its results back
                    // into imageHeaderInput.
                    jiImageHeader refCopyHeader
                     = imageHeaderInput.getReferenceCopy(printing);

                    if (renderUpdates && showStatusEnabled && !imageHasBackImage) {
                        mainImageReturn = filter.fillDib(mainImage, new jiFilterHeader(snr,
                         refCopyHeader, parent, statusListener, thumbnail, thumbSize.width, thumbSize.height,
                         parentId, getViewMode(), getSize(),
                         printing, forceRenderFileCaching, isRenderPDFAnnotations()));
                    } else {
                        mainImageReturn = filter.fillDib(mainImage, new jiFilterHeader(snr,
                         refCopyHeader, parent, statusListener, thumbnail, thumbSize.width, thumbSize.height,
                         parentId, getViewMode(), getSize(),
                         printing, forceRenderFileCaching, isRenderPDFAnnotations()));
                    }

                    filter.updateImageHeader(refCopyHeader, imageHeaderInput);

                } catch (Exception e) {
                    jiLogManager.handleException(parentId, e);
                }
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
                jiLogManager.logText(parentId, "**** FALLBACK 1");
                // Fallback for the fast JPEG decoder: fast decoding is switched off, the filter is
                // detected again and the page is filled once more.
                if (fileFilter instanceof jiFilterJPGFast) {
                    if (aborting) {
                        return null;
                    }

                    // The old setting is saved so it can be restored after the retry.
                    boolean fastJpeg = jiUtil.isDecodeJPGFast(parentId);

                    // try again, with a better JPEG decoder
                    jiDocumentConfig.set(parentId, jiDocumentConfig.FAST_JPEG, false);
                    try {
                        jiImageHeader newHeader;
                        // Saved because the header found by detectFilter replaces imageHeaderInput
                        // and would lose these sizes.
                        int backImageWidth = imageHeader.backImageWidth;
                        int backImageHeight = imageHeader.backImageHeight;

                        if (mainImage != null) {
                            try {
                                // Rewind so the retry writes from the first line, over any lines
                                // the failed decoder wrote.
                                mainImage.restartLineFill();
                            } catch (Exception e1) {
                                jiLogManager.handleException(parentId, e1);
                            }
                        }

                        newHeader = jiFilterFactory.detectFilter(
                         currentPage, snr, fn, localFilename, this, parent,
                         mt, fmt, parentId, thumbnail, thumbSize.width, thumbSize.height,
                         pageNumber, true, getViewMode(), getSize(),
                         printing, true, forceRenderFileCaching, newCustomParameterValues,
                         false, false, false, null, null, null, null, null);

                        if ((newHeader != null) && (newHeader.fileFilter != null)) {

                            // put in relevant parts of image header, that would have been
                            // set by the previous decoder.
                            String strNote = imageHeaderInput.strContent;

                            imageHeaderInput = newHeader;
                            setFilter(imageHeaderInput.fileFilter);
                            // The new filter is now held by the handler through setFilter, so it
                            // is removed from the header.
                            imageHeaderInput.fileFilter = null;

                            imageHeaderInput.localFilename = localFilename;
                            imageHeaderInput.thumbnail = thumbnail;

                            imageHeaderInput.strContent = strNote;
                            imageHeaderInput.useTextSubstitutions = useTextSubstitutions;

                            imageHeaderInput.userId = userId;

                            imageHeaderInput.timeType =
                             netCache.getExtendedDataString("" + currentPage, parent, parentId);

                            imageHeaderInput.mimeType = newMimeType;
                            imageHeaderInput.fullMimeType = newFullMimeType;

                            // put the background image sizes back in
                            imageHeaderInput.backImageWidth = backImageWidth;
                            imageHeaderInput.backImageHeight = backImageHeight;

                            if (renderUpdates && showStatusEnabled) {
                                mainImageReturn = fileFilter.fillDib(mainImage, new jiFilterHeader(snr,
                                 imageHeaderInput, parent, statusListener, thumbnail, thumbSize.width,
                                 thumbSize.height, parentId, getViewMode(), getSize(),
                                 printing, forceRenderFileCaching, isRenderPDFAnnotations()));
                            } else {
                                mainImageReturn = fileFilter.fillDib(mainImage, new jiFilterHeader(snr,
                                 imageHeaderInput, parent, null, thumbnail, thumbSize.width,
                                 thumbSize.height, parentId, getViewMode(), getSize(),
                                 printing, forceRenderFileCaching, isRenderPDFAnnotations()));
                            }

                            // and set the current object and page number in the imageHeaderInput
                            imageHeaderInput.currentObject = currentPage.toString();
                            imageHeaderInput.pageNumber = pageNumber;
                        }
                    } catch (Exception e1) {
                        jiLogManager.handleException(parentId, e1);
                    }

                    // Restores the saved setting. Failures inside the retry are caught above, so
                    // this line is reached whenever the fallback runs.
                    jiDocumentConfig.set(parentId, jiDocumentConfig.FAST_JPEG, fastJpeg);
                }
            }

            // The decode time is recorded only for the main image, not the background. startTime
            // stays 0 if the fill never started.
            if (generate && startTime > 0) {
                decompTime = System.currentTimeMillis() - startTime;

                if (!thumbnail && (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)
                 || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DECOMP))) {
                    jiLogManager.logText(parentId,
                     thumbnail + ":Decompression complete in "
                     + decompTime + " milliseconds");
                }
            } else if (!thumbnail
             && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                jiLogManager.logText(parentId, thumbnail + ":Decompression complete");
            }

            // restart the line fill if there has been an abort
            try {
                // After an abort, the line fill is rewound so the next fill starts at the top.
                if (filter.isAborted(imageHeader, parentId)) {
                    mainImage.restartLineFill();
                }
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            }

        } finally {
            fillingDIBInProgress = false;
        }

        // The header's pixel depth follows what the DIB holds after any conversion. This is mono
        // depth, then converted depth, else the DIB's own depth.
        if (mainImage.isConvertedToMono()) {
            imageHeaderInput.pixelDepth = mainImage.getPixelDepth();
        } else if (mainImage.isConvertedPixelDepth()) {
            imageHeaderInput.pixelDepth = mainImage.getConvertedPixelDepth();
        } else if (imageHeaderInput.pixelDepth != mainImage.getPixelDepth()) {
            imageHeaderInput.pixelDepth = mainImage.getPixelDepth();
        }
        // The DIB in the result may be null if the filter returned none. Callers then keep the DIB
        // they passed in.
        return new ImageHeaderAndDib(imageHeaderInput, mainImageReturn);
    }

    /**
     * Releases the background buffer, its reader and its temp file. Any argument may be null, and
     * errors are logged rather than thrown. Deleting the file is in its own try, so a close
     * failure does not leave the file behind.
     */
    private static final void closeBackImage(jiDIBWrite backImage, jiFileRead backImageRead,
     String backImageFileName, String parentId) {
        try {
            try {
                if (backImage != null) {
                    backImage.close();
                }
                if (backImageRead != null) {
                    backImageRead.close();
                }
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            }
            try {
                if (backImageFileName != null) {
                    jiFileUtils.delete(backImageFileName, parentId);
                }
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);// continue
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }
}
