package ji.document;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import ji.conversation.control.jiInputRequiredException;
import ji.document.datasource.LocalDocumentSource;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileRead;
import ji.io.jiFileUtils;
import ji.io.jiPrefs;
import ji.net.jiNetCache;
import ji.net.jiServerException;
import ji.res.jiMsg;
import ji.util.CommonUtil;
import ji.util.jiConfig;
import ji.util.jiMimeTypes;
import ji.util.jiResourceLocationUtils;
import ji.util.jiServerConnection;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiNavigationListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.logging.jiLogManager.TraceParameter;
import valritor.util.jiExtensionUtil;

public class jiDocHandler extends jiPanel implements jiStatusListener, jiPageListener, jiDisplayListener, jiClipListener, ActionListener, jiDispatchListener, jiNavigationListener {
    final ji.image.api.jiImageHandler fullPage;
    jiDocument parent;
    public String parentId;
    // The prefs for this instance, if any
    private jiPrefs prefs;
    private Set<jiStatusListener> jiStatusListeners;
    private Set<jiPageListener> jiPageListeners;
    private Set<jiDisplayListener> jiDisplayListeners;
    private Set<jiClipListener> jiClipListeners;
    private jiCacheFile fileCache;
    public jiNetCache netCache;
    // Once imported, saving the document is skipped
    private boolean imported;

    /**
     * Save the document, or the selected pages, as fileName,
     * either locally or to the server.
     * Returns the pages that were saved.
     */
    public final boolean[] saveDocument(
            final String fileName, final String format, final int mode, final boolean[] selectedPages,
            final jiDocument doc, final boolean saveServer, final boolean imageCompression,
            final boolean ignoreExisting, final boolean documentSame, final boolean savePrefs, final boolean imageSameOnly,
            final boolean forceSave, final Properties parameters, final Rectangle rectangle,
            final double ratio, final int fillType, final jiStatusListener dispatcher
    ) throws Exception {
        // An imported document returns null at once, before any temp file is made or any
        // JavaScript event is fired.
        if (imported) {
            return null;
        }

        // Return value to tell calling procedure what pages where saved
        boolean[] savedPages = null;
        // Page passed to the server as the page parameter, if any
        int returnValue = -1;

        // A document should already have been
        // opened.
        raiseNotOpen();

        // The cache must be ready here, because fileCache hands out the temp file name just below.
        initializeCache(doc);

        String theFilename = null;
        boolean cancelSwitch = false;
        String extension = null;
        // Only local saves get a typed temp file; a server save uses a plain temp name.
        if (!saveServer) {
            // Pick the extension of the temp file
            if ("tiff".equals(format)) {
                extension = "tif";
            } else extension = jiExtensionUtil.getExtension(fileName);
        }

        if (extension != null) {
            // With format "tiff" the temp file ends in ".tif" whatever fileName says; otherwise it
            // takes fileName's own extension.
            theFilename = fileCache.getTempFilename(extension, false, 0, "svdc");
        } else {
            theFilename = fileCache.getTempFilename();
        }
        jiFile tempFileStream = null;

        try {
            final String commonMessage = strRes(269) + " " + strRes(270);
            final String ofMessageJustOf = strRes(266);

            showPercent(0);
            showStatus(commonMessage + "...");

            boolean upload = true;

            // Will need to re-write document?
            boolean convertImage = false;

            // Is a page, set of pages or whole document selected?
            boolean pagesAlreadySelected = false;

            // Number of pages actually selected
            int noOfPagesSelected = 0;

            // Last page selected (hopefully the only page)
            int lastSelectedPage = -1;

            // Count the number of pages selected, and find the last
            // one if we've been asked to save selected pages
            if (mode > 0) {
                pagesAlreadySelected = true;
                for (int i = 0; i < selectedPages.length; i++) {
                    if (selectedPages[i]) {
                        noOfPagesSelected++;
                        lastSelectedPage = i;
                    }
                }
            }

            // Whether a copied file is reported as the selected pages only
            final boolean copiedSelectedPagesOnly = false;

            // If just one page of a multiple file document is selected,
            // only rewrite it when its file holds more than one page
            if (!doc.isSet(jiDocumentConfig.SAVEPAGE_ALWAYS_OUTPUT_TIFF) && noOfPagesSelected == 1 && isMultipleFiles() && !isUsingCustomPages()) {
                // getImageHeader takes a one-based page number, hence the + 1.
                if (!getImageHeader(lastSelectedPage + 1, true).isSinglePageFile()) {
                    convertImage = true;
                }
            } else if (isMultipleFiles() && !isUsingCustomPages()) {
                // Then this is a multiple file document
                if (documentSame) {
                    // Remember the single selected page
                    if (noOfPagesSelected == 1) {
                        for (int i = 0; i < selectedPages.length; i++) {
                            if (selectedPages[i]) {
                                // returnValue is one-based. Index 2 gives page 3, which is later
                                // sent to the server as page=3.
                                returnValue = i + 1;
                            }
                        }
                    }
                }
                convertImage = true;
            } else if (getNumPages() <= 1 && !CommonUtil.isServer()) {
                // Single page, rewrite only if the annotations changed
                convertImage = isWangAnnotationsChanged(getAnnotations(), !saveServer, null);
            } else if (fullPage.isSave()) {
                convertImage = pagesAlreadySelected || isWangAnnotationsChanged(getAnnotations(), !saveServer, null);
                if (!convertImage) {
                    // Need to convert for TIFF
                    convertImage = !isTIFCompatible() && ("tiff".equals(format));
                }
            }

            // check if we need to re-write the image to a different file type
            // before copying over.
            if (ignoreExisting) {
                convertImage = true;
            }

            if ((jiMimeTypes.isTIFFExtension(extension) || "tiff".equals(format)) && !isTIFCompatible()) {
                // The source is not TIFF compatible, so convert to TIFF
                convertImage = true;
            }

            if (!jiUtil.isEmpty(extension) && jiConfig.isSet(jiConfig.TIFF_SAVE_ROTATION, parentId)) {
                convertImage = true;
            }

            // Saving thumbnails always rewrites
            if (savePrefs) {
                convertImage = true;
            }

            if (forceSave) {
                convertImage = true;
            }

            // If part of the image is selected, then we will need
            // to rewrite
            if (rectangle != null) {
                convertImage = true;
            }

            // If the job options are set so that we save multiple formats then
            // rewrite too
            if (doc.isSet(jiDocumentConfig.SUPPORT_MULTIPLE_SAVE_FORMATS)) {
                convertImage = true;
            }

            // From here on the document is either rewritten through fullPage.save, or, when upload
            // stays true, the current file is copied byte for byte.
            if (convertImage) {
                upload = false;
                boolean[] pagesPassedIn = null;
                // Pages are passed in only when a selection mode is active; null lets
                // fullPage.save use its own default.
                if (selectedPages != null && mode > 0) {
                    // We have to take a copy of the parameter, because
                    // this will be updated during the save
                    pagesPassedIn = new boolean[selectedPages.length];
                    for (int i = 0; i < selectedPages.length; i++) {
                        pagesPassedIn[i] = selectedPages[i];
                    }
                }

                // Each page is saved as its own TIFF with thumbnails, using the prefs' thumbnail
                // size or 120 x 120.
                if (savePrefs) {
                    Dimension thumbSize = new Dimension(120, 120);
                    if (prefs != null)
                        thumbSize = prefs.getThumbsSize(thumbSize);

                    upload = false;

                    int pgNo = 1;
                    final boolean[] targetPages = new boolean[getNumPages()];
                    final String saveFormat = "tif";
                    String targetFileName = null;
                    // Numbering starts at 1
                    String pageFilename = jiResourceLocationUtils.getFullFilePath(fileName, false);
                    theFilename.lastIndexOf(".");
                    // Only entry i of targetPages is true during each save call, so every output
                    // file holds one page. The entry is cleared again at the end of the pass.
                    for (int i = 0; i < targetPages.length; i++) {
                        // pgNo advances for every page, selected or not, so the number in a file
                        // name matches the page position. If only page 3 is selected, the single
                        // file written is pageFilename + "_3.tif".
                        if (mode != 1) //ie more than 1 page
                        {
                            // This will create filenames of fileName_1, fileName_2, etc
                            targetFileName = pageFilename + "_" + pgNo + "." + saveFormat;
                            pgNo++;
                        } else {
                            // Current page only mode
                            targetFileName = fileName;
                        }
                        // A selection shorter than the document leaves the remaining pages
                        // unselected; a null selection saves every page.
                        if (selectedPages != null) {
                            if (i < selectedPages.length) {
                                targetPages[i] = selectedPages[i];
                            } else {
                                targetPages[i] = false;
                            }
                        } else {
                            targetPages[i] = true;
                        }
                        if (targetPages[i]) {
                            // Any existing file with the target name is removed before the new one
                            // is created.
                            jiFileUtils.delete(targetFileName, parentId);
                            final int imageOperations = 0;
                            tempFileStream = jiFileFactory.get().createInstance(targetFileName, true, false, imageOperations, parentId);
                            // savedPages keeps only the result of the last page written.
                            savedPages = fullPage.save(targetPages, tempFileStream, getDocument(), saveServer, imageCompression, savePrefs, thumbSize.width, thumbSize.height, imageSameOnly, parameters);
                            tempFileStream.close();
                            tempFileStream = null;
                        }
                        targetPages[i] = false;
                    }
                } else {
                    // Single file
                    tempFileStream = jiFileFactory.get().createInstance(theFilename, true, false, 0, parentId);
                    savedPages = fullPage.save(pagesPassedIn, tempFileStream, getDocument(), saveServer, imageCompression, savePrefs, rectangle, false, imageSameOnly, parameters, ratio, fillType, dispatcher);
                }
                // With savePrefs set, the result is not checked and the output files already sit
                // at their final names.
                if (!savePrefs && savedPages != null) {
                    if (savedPages.length > 0) {
                        // Got some pages
                        showStatus(strRes(272) + ".");
                    } else if (!documentSame) {
                        //  Nothing saved with multiple pages
                        final String s1, s2, s3;
                        s1 = strRes(989) + "\n";
                        s2 = strRes(998) + "\n";
                        s3 = strRes(275) + "\n \n";
                        upload = false;
                    } else {
                        // Nothing to save
                        upload = false;
                    }
                } else if (!savePrefs) {
                    // Nothing was saved, treat as cancelled
                    upload = false;
                    cancelSwitch = true;
                }
            }

            // Copy the document file of the current page
            if (upload && !savePrefs) {
                // The copy starts from the local file behind the current page.
                LocalDocumentSource docFile = currentLocalFile(getPage());
                if (docFile != null) {
                    // With custom pages the local file does not hold the whole document, so the
                    // whole document is fetched through the streamer URL built from the original
                    // document reference.
                    if (isUsingCustomPages()) {
                        // Fetch the whole document
                        URL urlConverted = null;
                        final Object dna = doc.getOriginalDocument();
                        if (dna instanceof URL) {
                            urlConverted = (URL) dna;
                        } else if (dna instanceof String) {
                            urlConverted = new URL((String) dna);
                        }
                        final URL whole = processStreamerURLWholeDoc(urlConverted, parentId, false);

                        final int docRequest = 0;

                        docFile = netCache.getFile(docRequest, whole, true, true,
                                getDescription(), getConnectingMessage(true),
                                getReadingMessage(true), true, doc, this, doc);
                    }

                    // Now copy it into a temp file
                    int c1;
                    final byte[] buffer = new byte[10 * 1024]; // 10 K
                    int chunksize;

                    long lengthOfsteam = 0;
                    long totalTransfer = 0;

                    jiFileRead streamFile = jiFileFactory.get().createInstance(docFile, false, false, 0, parentId);

                    try {
                        lengthOfsteam = streamFile.length();
                        // For extended files, progress is measured against the length without the
                        // extension.
                        if (streamFile.isExtended())
                            lengthOfsteam = streamFile.getLengthExcludingExtension();
                        // Whatever the length, these clamps leave chunksize at 10 * 1024, which
                        // equals buffer's size, so a read never runs past the buffer.
                        final long p1 = lengthOfsteam / 25;
                        chunksize = (int) Math.max(2048, p1);
                        totalTransfer = 0;
                        chunksize = Math.min(chunksize, 2048);
                        chunksize = Math.max(chunksize, 10 * 1024);

                        // The copy goes to a fresh plain temp name, and it is this name that is
                        // later sent or renamed.
                        theFilename = fileCache.getTempFilename();
                        tempFileStream = jiFileFactory.get().createInstance(theFilename, true, false, 0, false, parentId);
                        final jiFile bos = tempFileStream;

                        final String lengthText = jiUtil.getValueAsText(lengthOfsteam, parentId);
                        totalTransfer = 0;
                        showStatus(commonMessage + "...");

                        final long start = System.currentTimeMillis();

                        c1 = streamFile.read(buffer, 0, chunksize);

                        long end = System.currentTimeMillis(); // amount of time taken to read that data block

                        totalTransfer = c1;

                        // The loop stops once a read returns 0 or less.
                        while (c1 > 0 && !cancelSwitch) {
                            // The sum is done in long before the cast, so large files do not
                            // overflow. For example, 25,600 of 102,400 bytes gives 25.
                            int percentDone = (int) (100 * totalTransfer / lengthOfsteam);
                            showPercent(percentDone);
                            showStatus(commonMessage + " " + jiUtil.getValueAsText(totalTransfer, parentId) + " " + ofMessageJustOf + " " + lengthText + "...");
                            bos.write(buffer, 0, c1);

                            final long startNext = System.currentTimeMillis();
                            c1 = streamFile.read(buffer, 0, chunksize);

                            end = System.currentTimeMillis(); // amount of time taken to read that data block
                            totalTransfer = totalTransfer + c1;
                        }
                        if (!cancelSwitch) {
                            showStatus(strRes(272) + ".");
                        }

                        // Associate copied file with new modified version
                        final Object doc2 = getDocument();
                        // The page is tied to the document under its new saved state.
                        if (doc2 != null)
                            fullPage.saved(doc2.toString(), getPage());

                        // copiedSelectedPagesOnly is always false, so a plain copy reports every
                        // page as saved.
                        if (copiedSelectedPagesOnly) {
                            savedPages = selectedPages;
                        } else {
                            savedPages = new boolean[getNumPages()];
                            for (int i = 0; i < savedPages.length; i++) {
                                savedPages[i] = true;
                            }
                        }
                    } finally {
                        // A failure to close the source is logged, so it cannot hide an earlier
                        // exception.
                        try {
                            streamFile.close();
                            streamFile = null;
                        } catch (final Exception e) {
                            jiLogManager.handleException(parentId, e);
                        }
                    }
                }
            }

            showPercent(0);
        } catch (final jiInputRequiredException e) {
            if (jiLogManager.isTrace(TraceParameter.TRACE_BURN)) {
                jiLogManager.logText(parentId, e.getMessage());
            }
            throw e;
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
            fireJSEvent(31, "SaveDocument Failed(1)", false);
            jiLogManager.handleException(parentId, e);
            throw e;
        } finally {
            try {
                // The temp file is closed before it is sent or renamed.
                if (tempFileStream != null) {
                    tempFileStream.close();
                    tempFileStream = null;
                }

                // A cancelled save deletes the partial file and fires no JavaScript event.
                if (cancelSwitch) {
                    if (jiLogManager.isTrace(TraceParameter.TRACE_NET)) {
                        jiLogManager.logText(parentId, "Save cancelled");
                    }
                    // Delete the partial save
                    jiFileUtils.delete(theFilename, parentId);
                } else {
                    // Don't copy over the file if we wanted to save the prefs
                    if (!savePrefs) {
                        // If the user asked us to save to a URL, then do that
                        String outputFN = fileName;
                        if (saveServer) {
                            if (jiLogManager.isTrace(TraceParameter.TRACE_NET)) {
                                jiLogManager.logText(parentId, "Saving document to server");
                            }
                            jiUtil2.setRetrievalText(strRes(1100) + "...");

                            // The page goes into the URL's query. "save" becomes "save?page=3",
                            // and "save?id=7" becomes "save?id=7&page=3".
                            if (returnValue != -1) {
                                if (outputFN.indexOf("?") == -1) {
                                    outputFN = outputFN + "?page=" + returnValue;
                                } else {
                                    outputFN = outputFN + "&page=" + returnValue;
                                }
                            }
                            // A refused upload ends in jiServerException, which the catch below
                            // turns into a "Failed(2)" event before it is rethrown.
                            if (!sendFileToServer(outputFN, doc.getSaveURLType(), this, theFilename)) {
                                showStatus(strRes(1101));
                                tempFileStream = null;
                                // Could not save to the server
                                throw new jiServerException(strRes(1101));
                            }
                        }
                        // Otherwise we are saving locally
                        else {
                            if (jiLogManager.isTrace(TraceParameter.TRACE_NET)) {
                                jiLogManager.logText(parentId, "Saving document to disc");
                            }

                            // The configured save extension replaces the one given
                            final String extChange = doc.getStr(jiDocumentConfig.SAVE_EXTENSION);
                            // SAVE_EXTENSION replaces the extension of the file name given.
                            if (extChange != null) {
                                outputFN = jiResourceLocationUtils.getFullFilePath(outputFN, false) + "." + extChange;
                            }
                            // Try to close ras (if needed)
                            boolean wasRas = false;
                            try {
                                wasRas = fullPage.isRasFile(outputFN);
                            } catch (final Exception exc) {
                                exc.printStackTrace();
                            }

                            // The viewer may still hold the target raster file open, and it must
                            // be let go before the target is deleted and replaced.
                            if (wasRas) {
                                // Close the raster file while it is replaced
                                fullPage.temporarilyCloseRas();
                            }
                            try {
                                // A failed delete is only logged; the rename is still tried with
                                // its overwrite flag set.
                                jiFileUtils.delete(outputFN, parentId);
                            } catch (final Exception exc) {
                                jiLogManager.handleException(parentId, exc);
                            }

                            jiFileUtils.rename(theFilename, outputFN, parentId, true);

                            // Reopen the raster file
                            fullPage.reopenRas();
                        }
                    }
                    // Completion is judged by savedPages alone, so a null result fires
                    // "Failed(2)".
                    if (savedPages == null) {
                        fireJSEvent(31, "SaveDocument Failed(2)", false);
                    } else {
                        fireJSEvent(42, "SaveDocument Complete", false);
                    }
                }
            } catch (final Exception e) {
                fireJSEvent(31, "SaveDocument Failed(2)", false);
                throw e;
            }
            finally {
                try {
                    // Always delete the temp file
                    jiFileUtils.delete(theFilename, parentId);
                } catch (final Exception e) {
                    jiLogManager.handleException(parentId, e);
                }

                try {
                    // Raster reopening is tried again here so that an exception on the way does
                    // not leave the file closed.
                    fullPage.reopenRas();
                } catch (final Exception e) {
                    jiLogManager.handleException(parentId, e);
                }
            }

            // The page status line is restored however the save ended.
            showPageStatus();
        }
        // Returns null when imported or when nothing was saved.
        return savedPages;
    }

    @Override
    public final void setBackground(final Color color) {

        // Errors while changing the colour are logged, not thrown.
        try {
            super.setBackground(color);
            jiUtil2.setMyBackground(this, color);

            repaint();
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }

    }

    /**
     * Upload a file to the server.
     * Returns false if it could not be sent or the server did not accept it.
     */
    private boolean sendFileToServer(final String urlToSend, final int saveType, final jiStatusListener dispatcher, final String fileName) throws Exception {
        jiServerConnection newURLCon = null;

        // Return successful or otherwise
        boolean returnValue = true;
        String returnVal = null;
        // Decide whether to use servlet or use post
        final boolean usingServlet = (saveType == 2);
        jiFile fin = null;
        String message;

        try {
            int fileLength;

            // Open up file stream
            try {
                fin = jiFileFactory.get().createInstance(fileName, false, false, 0, parentId);
                // On every early return below, the finally block still closes the file and
                // releases the connection.
                fileLength = (int) fin.length();
            } catch (final Exception e) {
                jiLogManager.handleException(parentId, e);
                jiLogManager.logText(parentId, "Failed to open " + fileName + " for reading");
                return false;
            }

            URL theURL = null;
            final Object obj = jiUtil.getURL(jiUtil2.getCodeBase(parentId), urlToSend, parentId);

            if (obj instanceof URL) {
                theURL = (URL) obj;
            }

            if (theURL == null) {
                jiLogManager.logText(parentId, "Failed to validate URL: " + urlToSend);
                return false;
            }

            final boolean compressStream = false;

            // A GET send returns its own result without the response checks below.
            if (saveType == 0) {
                // dispatcher was passed in so that
                // we can get information for status line
                return jiServerConnection.sendFileAsGet(theURL.toString(), fileName, parentId, dispatcher, parent, parent);
            }

            try {
                newURLCon = new jiServerConnection(theURL, parentId, usingServlet,
                        fileLength, parent, compressStream);
            } catch (final Exception e) {
                jiLogManager.handleException(parentId, e);
                jiLogManager.logText(parentId, "Failed to make connection to " + theURL);
                return false;
            }

            if (jiLogManager.isTrace(TraceParameter.TRACE) || jiLogManager.isTrace(TraceParameter.TRACE_NET)) {
                if (usingServlet) {
                    jiLogManager.logText(parentId, "Sending image data to servlet " + theURL);
                } else {
                    jiLogManager.logText(parentId, "Sending image using POST " + theURL);
                }
            }

            if (jiLogManager.isTrace(TraceParameter.TRACE) || jiLogManager.isTrace(TraceParameter.TRACE_NET)) {
                jiLogManager.logText(parentId, "Sending total of " + fileLength + " bytes...");
            }
            try {
                if (usingServlet) // Saving to a servlet
                {
                    newURLCon.sendToServlet(dispatcher, fin);
                } else {
                    newURLCon.fileSendToPost(dispatcher, fin, compressStream);
                }
            } catch (final Exception e) {
                jiLogManager.handleException(parentId, e);
                jiLogManager.logText(parentId, "Send failed: " + e.getMessage());

                if (dispatcher != null) {
                    dispatcher.statusChanged(new jiStatusEvent(this, 1, jiMsg.strRes(1257, parentId) + "."));
                }
                returnValue = false;
            }

            if (jiLogManager.isTrace(TraceParameter.TRACE)
                    || jiLogManager.isTrace(TraceParameter.TRACE_NET)) {
                jiLogManager.logText(parentId, "Waiting for reply...");
            }

            returnVal = newURLCon.getPostResponse();
            String myresp = jiServerConnection.tidyResponse(returnVal, parentId, jiLogManager.isTrace(TraceParameter.TRACE));
            // An empty tidied reply counts as success; any other reply must pass responseOK.
            boolean problem = ((!myresp.equals("")) & ((myresp == null) || (!jiServerConnection.responseOK(myresp))));

            if (!problem) {
                try {
                    // Just read the first part of it, since we
                    // only need to make sure it starts with
                    // <Ok>
                    returnVal = newURLCon.readInputStream(1024);
                } catch (final IOException e) {
                    jiLogManager.handleException(parentId, e);
                    // For an HTTP connection, header field 0 is the status line, which is included
                    // in the error when present.
                    final String header = newURLCon.getConnection().getHeaderField(0);
                    if (header != null) {
                        throw new IOException("Error saving annotations, server returned: " + header);
                    } else {
                        throw new IOException("Error saving annotations");
                    }
                }

                // HTML responses are treated as OK
                if (returnVal != null) {
                    // An HTML page in the reply is taken as success and replaced by "<ok>" before
                    // it is checked.
                    if (returnVal.toLowerCase().indexOf("doctype html") >= 0) {
                        returnVal = "<ok>";
                    }
                    myresp = jiServerConnection.tidyResponse(returnVal, parentId, jiLogManager.isTrace(TraceParameter.TRACE));
                    problem = ((!myresp.equals("")) & ((myresp == null) || (!jiServerConnection.responseOK(myresp))));
                }
            }

            if (problem) {
                returnValue = false;
                message = "";
                jiLogManager.logText(parentId, "Annotation Save: Server response: " + myresp);
                message = message + strRes(1197);
                jiLogManager.logText(parentId, message);

                // The raw reply is logged in full to help trace a refused save.
                if (jiUtil.isEmpty(returnVal)) {
                    jiLogManager.logText(parentId, "Reply received: <EMPTY>");
                } else {
                    jiLogManager.logText(parentId, "Reply received (" + returnVal.length() + " bytes): " + returnVal);
                }
            } else {
                if (jiLogManager.isTrace(TraceParameter.TRACE)) {
                    if (usingServlet) {
                        if (jiUtil.isEmpty(returnVal)) {
                            jiLogManager.logText(parentId, "Reply received: <EMPTY>");
                        } else {
                            jiLogManager.logText(parentId, "Reply received (" + returnVal.length() + " bytes): " + returnVal);
                        }
                    }
                }
            }

            return returnValue;
        } finally {
            // Each clean-up step catches its own exceptions, so one failure does not skip the
            // other.
            try {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (final Exception e) {
                        jiLogManager.handleException(parentId, e);
                    }
                    fin = null;
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }

            try {
                if (newURLCon != null) {
                    newURLCon.releaseResources();
                    newURLCon = null;
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final Color getBackground() {
        return super.getBackground();
    }

    public final boolean isSourceImageArea(final EventObject e) {
        return fullPage.isSourceImageArea(e);
    }

    /**
     * Removing from a set that was never created, or removing a listener that is not in it, does
     * nothing.
     */
    public final void removejiStatusListener(final jiStatusListener newListener) {
        if (jiStatusListeners != null) {
            if (jiStatusListeners.contains(newListener)) {
                jiStatusListeners.remove(newListener);
            }
        }
    }

    public boolean isSourceThumbs(final Object source) {
        return false;
    }

    /**
     * Each listener set is created on its first add, and adding the same listener twice keeps one
     * entry.
     */
    public final void addjiStatusListener(final jiStatusListener newListener) {
        if (jiStatusListeners == null) {
            jiStatusListeners = new HashSet<jiStatusListener>(2);
        }
        if (!jiStatusListeners.contains(newListener)) {
            jiStatusListeners.add(newListener);
        }
    }

    public final void removejiClipListener(final jiClipListener newListener) {
        if (jiClipListeners != null) {
            if (jiClipListeners.contains(newListener)) {
                jiClipListeners.remove(newListener);
            }
        }
    }

    public final void addjiClipListener(final jiClipListener newListener) {
        if (jiClipListeners == null) {
            jiClipListeners = new HashSet<jiClipListener>(2);
        }
        if (!jiClipListeners.contains(newListener)) {
            jiClipListeners.add(newListener);
        }
    }

    public final void removejiDisplayListener(final jiDisplayListener newListener) {
        if (jiDisplayListeners != null) {
            if (jiDisplayListeners.contains(newListener)) {
                jiDisplayListeners.remove(newListener);
            }
        }
    }

    public final void removeJSListenerImage(final jiJavaScriptListener newListener) {
        fullPage.removeJSListener(newListener);
    }

    public final void addJSListenerImage(final jiJavaScriptListener newListener) {
        fullPage.addJSListener(newListener);
    }

    public final void addjiDisplayListener(final jiDisplayListener newListener) {
        if (jiDisplayListeners == null) {
            jiDisplayListeners = new HashSet<jiDisplayListener>(2);
        }
        if (!jiDisplayListeners.contains(newListener)) {
            jiDisplayListeners.add(newListener);
        }
    }

    public final void removejiPageListener(final jiPageListener newListener) {
        if (jiPageListeners != null) {
            if (jiPageListeners.contains(newListener)) {
                jiPageListeners.remove(newListener);
            }
        }
    }

    public final void addjiPageListener(final jiPageListener newListener) {
        if (jiPageListeners == null) {
            jiPageListeners = new HashSet<jiPageListener>(2);
        }
        if (!jiPageListeners.contains(newListener)) {
            jiPageListeners.add(newListener);
        }
    }

}
