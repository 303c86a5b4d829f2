/*
 * Opens PDF files through a splittable parser that keeps its scratch data in cache-directory temp
 * files, and reads the page count, page rotations, page bounds and access information. All three
 * static and instance entry points go through openDocument. That method loads the document from
 * the local source's random access and, when the filter context is a jiDocument, checks modify
 * permission and decrypts it with the PDF_PASSWORDS input parameter. Password problems come back
 * as jiInputRequiredException carrying a message key and a dialog mode. Each caller closes and
 * releases the document in a finally block. The other interface methods do nothing or return fixed
 * values.
 */
package ji.decoder.pdf;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import ji.annotate.jiAnnotationParseHelper;
import ji.annotate.jiAnnotations;
import ji.conversation.control.jiInputRequiredException;
import ji.conversation.definition.jiConversationDefinitionConstants;
import ji.decoder.pdf.io.jiPdfRandomAccess;
import ji.document.DocumentAccessInfo;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.filter.SecureDocumentDecoder;
import ji.filter.jiFilterContext;
import ji.filter.jiFilterHeader;
import ji.filter.jiFilterMessageProvider;
import ji.filter.jiFontUsageRecorder;
import ji.filter.pdf.jiPdfDecoderInterface;
import ji.filter.search.jiSearchCallback;
import ji.filter.search.jiSearchCriteria;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.image.jiImageHeaderInterface;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileRandomWrapper;
import ji.io.jiFileRead;
import ji.logging.jiLogger;
import ji.server.pdf.splitter.PDFParserXRefSplittable;
import ji.server.pdf.splitter.SplittablePDDocument;
import ji.server.pdf.splitter.scratchfile.ScratchFileProvidable;
import ji.util.jiUtilSimple;

import pdf.exceptions.CryptographyException;
import pdf.io.RandomAccess;
import pdf.pdmodel.PDDocumentCatalog;
import pdf.pdmodel.PDPage;
import pdf.pdmodel.common.PDRectangle;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

public class jiPdfBoxDecoder implements jiPdfDecoderInterface, SecureDocumentDecoder {

    /**
     * Assigned only by processHeader after a document opens, so the getDocumentAccessInfo override
     * returns null until then.
     */
    private DocumentAccessInfo documentAccessInfo;

    /**
     * Holds one page's rotation and box corners in PDF user-space units; every field stays 0 when
     * the catalog page list or that page entry is missing.
     */
    public static class PDFPageInfo {

        public int rotation;

        public float startXPos;

        public float startYPos;

        public float endXPos;

        public float endYPos;
    }

    @Override
    public void abort() throws Exception {

    }

    @Override
    public void cleanUp() throws Exception {

    }

    @Override
    public void clearAbort() {

    }

    @Override
    public void closePDFL() {

    }

    @Override
    public void closePDFLDoc() {

    }

    /**
     * Returns the given bitmap unchanged; no page is rendered into it.
     */
    @Override
    public jiDIBWrite fillDib(final jiDIBWrite bmpPage, final jiFilterHeader filterHeader, final String filename) throws Exception {
        return bmpPage;
    }

    @Override
    public void find(final jiSearchCriteria criteria, final jiSearchCallback searchCallback, final jiImageHeader imageHeader, final String filename, final int searchPageNumber) throws Exception {

    }

    /**
     * Always yields null; no annotations are read from the PDF.
     */
    @Override
    public jiAnnotations getAnnotations(final String parentID, final jiImageHeader imageHeader, final jiAnnotationParseHelper annotationParseHelper, final int iRequiredPage) throws Exception {
        final jiAnnotations annotations = null;

        return annotations;
    }

    @Override
    public String getModuleError() {

        return null;
    }

    @Override
    public int getModuleErrorType() {

        return 0;
    }

    @Override
    public int[] getPalette(final jiFileRead fileRead, final jiImageHeader imageHeader) throws Exception {

        return null;
    }

    @Override
    public boolean isAborted() {

        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isForceRemoval() {

        return false;
    }

    @Override
    public boolean isInvalidPassword() {

        return false;
    }

    @Override
    public boolean isPDFLOpen() {
        return false;
    }

    /**
     * Opens without the modify-permission check, so only decryption applies. The parent is passed
     * as the filter context only when it is a jiDocument; otherwise null is passed and the
     * password handling in openDocument is skipped. The localFilename value is handed to
     * openDocument as its LocalDocumentSource.
     */
    @Override
    public jiImageHeader processHeader(final jiFilterHeader filterheader, final String filterParentDirID, final double md_pdfLowWaterMark) throws Exception {
        final jiImageHeader imageHeader = new jiImageHeader();

        SplittablePDDocument document = null;
        final MyDeletableScratchFileProvider scratchFileProvider = new MyDeletableScratchFileProvider(filterParentDirID);

        try {
            document = openDocument(filterheader.parent instanceof jiDocument ? (jiDocument) filterheader.parent : null, scratchFileProvider, filterParentDirID, filterheader.localFilename, false);

            if (document != null) {
                final int numPages = document.getNumberOfPages();
                // A page count of -1 from the parser is treated as a failed parse rather than an
                // empty document.
                if (numPages == -1) {
                    throw new Exception("Unable to process document");
                }
                imageHeader.setNumPages(numPages);

                imageHeader.filterFullMimeType = "application/pdf";

                documentAccessInfo = document.getDocumentAccessInfo();
            }
        } catch (final jiInputRequiredException e) {
            throw e;
        } finally {
            // Close comes before releaseResources, the same order used by every method here.
            if (document != null) {
                document.close();
                document.releaseResources();
            }
        }

        // Set after the finally, so the type is PDF whenever no exception escaped.
        imageHeader.setImageType(jiImageHeaderInterface.ImageType.PDF);
        return imageHeader;
    }

    /**
     * Opens with the modify-permission check on, so a protected file that forbids modification
     * raises a copy-password prompt instead of returning page data. Returns an empty array if no
     * document comes back.
     */
    public static final PDFPageInfo[] getPDFPageInfo(final jiFilterContext filterContext, final String parentID, final LocalDocumentSource localDocumentSource) throws Exception {

        final MyDeletableScratchFileProvider scratchFileProvider = new MyDeletableScratchFileProvider(parentID);

        PDFPageInfo[] pageInfos = new PDFPageInfo[0];
        final SplittablePDDocument document = openDocument(filterContext, scratchFileProvider, parentID, localDocumentSource, true);
        try {
            if (document != null) {

                final int numPages = document.getNumberOfPages();

                if (numPages == -1) {
                    throw new Exception("Unable to process document - unable to find page count");
                }

                pageInfos = new PDFPageInfo[numPages];

                // Raw list from the catalog; each element is cast to PDPage and indexed by page
                // number, so the list must hold at least numPages entries.
                List pages = null;
                final PDDocumentCatalog catalog = document.getDocumentCatalog();

                if (catalog != null) {
                    pages = catalog.getAllPages();
                }

                for (int pageCounter = 0; pageCounter < numPages; pageCounter++) {
                    final PDPage page = null;
                    pageInfos[pageCounter] = new PDFPageInfo();

                    if (pages != null) {

                        final PDPage currentPage = (PDPage) pages.get(pageCounter);
                        if (currentPage != null) {

                            // A page with no rotation entry counts as 0; the raw or default value
                            // goes through jiUtilSimple.normalizeRotation before it is stored.
                            Integer rotation = 0;
                            if (currentPage.getRotation() != null) {
                                rotation = currentPage.getRotation();
                            }

                            rotation = jiUtilSimple.normalizeRotation(rotation);

                            pageInfos[pageCounter].rotation = rotation;

                            // The crop box wins over the media box. If a page has neither, the
                            // whole call fails, and the finally block still closes the document.
                            final PDRectangle cropBox = currentPage.findCropBox();

                            if (cropBox != null) {
                                pageInfos[pageCounter].startXPos = cropBox.getLowerLeftX();
                                pageInfos[pageCounter].startYPos = cropBox.getLowerLeftY();

                                pageInfos[pageCounter].endXPos = cropBox.getUpperRightX();
                                pageInfos[pageCounter].endYPos = cropBox.getUpperRightY();
                            } else {
                                final PDRectangle mediabox = currentPage.findMediaBox();
                                if (mediabox != null) {

                                    pageInfos[pageCounter].startXPos = mediabox.getLowerLeftX();
                                    pageInfos[pageCounter].startYPos = mediabox.getLowerLeftY();

                                    pageInfos[pageCounter].endXPos = mediabox.getUpperRightX();
                                    pageInfos[pageCounter].endYPos = mediabox.getUpperRightY();
                                } else {
                                    throw new Exception("Unable to process document - unable to locate page size");
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            if (document != null) {
                document.close();
                document.releaseResources();
            }
        }

        return pageInfos;
    }

    private static SplittablePDDocument openDocument(final jiFilterContext filterContext, final MyDeletableScratchFileProvider scratchFileProvider, final String parentID, final LocalDocumentSource localDocumentSource, final boolean verifyModifyPermitted) throws IOException, FileNotFoundException, Exception {

        // The parser reads through this wrapper around the source's random access instead of
        // opening the file by name.
        final jiPdfRandomAccess randomAccess = new jiPdfRandomAccess(localDocumentSource.getRandomAccess());

        SplittablePDDocument document = null;

        try {

            // Parser messages are logged only while filter tracing is on; exceptions passed to the
            // logger always go to handleException, whatever the trace setting.
            document = PDFParserXRefSplittable.load(randomAccess, scratchFileProvider, new jiLogger() {
                @Override
                public void log(final String message) {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                        jiLogManager.logText(parentID, message);
                    }
                }

                @Override
                public void log(final String message, final Throwable exception) {

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                        jiLogManager.logText(parentID, message);
                    }

                    jiLogManager.handleException(parentID, exception);
                }
            });

        } catch (final Exception e) {

            if (document != null) {
                document.close();
            }

            // Any parse failure becomes one generic exception that keeps the parser error as its
            // cause.
            throw new Exception("Cannot use this PDF document. Could not parse the file.", e);
        }

        // Only a jiDocument context supplies passwords; the static getDocumentAccessInfo passes
        // null and gets the document back without any permission check or decryption.
        if (filterContext instanceof jiDocument) {

            final String passwords = ((jiDocument) filterContext).getInputParameter(jiConversationDefinitionConstants.PDF_PASSWORDS);

            try {

                // Dialog modes: 5 is the first copy-password prompt, 6 is a retry when
                // pdfCopyPassword was already supplied, and 8 means only pdfOpenPassword was given
                // and it does not allow modification. The document is closed before throwing
                // because the caller never receives it.
                if (verifyModifyPermitted && !document.isModifyPermitted(passwords)) {

                    int modeEnum = 5; // Indicate that PDF Copy Password dialog
                    String msgKey = "pdfCopySecurity";

                    if (((jiDocument) filterContext).isInputParameterPresent("pdfCopyPassword")) {

                        modeEnum = 6; // Indicate that PDF Copy Password dialog
                        // for retry

                        msgKey = "pdfCopySecurityRetry";

                    } else if (((jiDocument) filterContext).isInputParameterPresent("pdfOpenPassword")) {

                        modeEnum = 8; // Indicate that PDF open mode is insufficient

                        msgKey = "pdfOpenSecurityInsufficient";

                    }

                    document.close();

                    throw new jiInputRequiredException(msgKey, modeEnum);
                }

                // The passwords string may be null here; a CryptographyException from decryption
                // is mapped below.
                document.decryptDocument(passwords);
            } catch (final CryptographyException e) {

                if (document != null) {
                    document.close();
                }

                if (passwords == null) {
                    throw new jiInputRequiredException("pdfOpenSecurity", 5);

                } else if (((jiDocument) filterContext).isInputParameterPresent("pdfCopyPassword")) {

                    throw new jiInputRequiredException("pdfCopySecurityRetry", 6);
                } else {

                    throw new jiInputRequiredException("pdfOpenSecurityRetry", 6);
                }

            } catch (final jiInputRequiredException e) {

                if (document != null) {
                    document.close();
                }

                throw e;

            } catch (final Exception e) {

                if (document != null) {
                    document.close();
                }

                throw new Exception("Cannot redact this PDF document. The most likely reason is the encryption algorithm used.", e);
            }
        }

        return document;
    }

    @Override
    public void removeDecoder(final Component comp, final String parentID) {

    }

    @Override
    public void resetFlags() {

    }

    @Override
    public void setParent(final String parentFilename, final jiDocument doc) {

    }

    @Override
    public void setMessageProvider(final jiFilterMessageProvider messageProvider) {

    }

    @Override
    public void setLogger(final jiLogger logger) {

    }

    @Override
    public void setFontRecorder(final jiFontUsageRecorder fontRecorder) {

    }

    @Override
    public DocumentAccessInfo getDocumentAccessInfo() {

        return documentAccessInfo;
    }

    /**
     * Opens with a null context, so no password is applied. The access info is read before the
     * finally block closes the document. Open failures are rethrown as RuntimeException, while
     * close failures are only logged.
     */
    public static DocumentAccessInfo getDocumentAccessInfo(final String parentID, final String password, final LocalDocumentSource localDocumentSource) {

        final MyDeletableScratchFileProvider scratchFileProvider = new MyDeletableScratchFileProvider(parentID);
        SplittablePDDocument document = null;

        try {
            document = openDocument(null, scratchFileProvider, parentID, localDocumentSource, false);
            return document.getDocumentAccessInfo();
        } catch (final Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            if (document != null) {
                try {
                    document.close();
                    document.releaseResources();
                } catch (final IOException e) {
                    jiLogManager.handleException(parentID, e);
                }
            }
        }
    }

    /**
     * Supplies the parser's scratch storage as new temp files in the jiCacheFile area tied to the
     * given parent id.
     */
    private static class MyDeletableScratchFileProvider implements ScratchFileProvidable {

        private String parent;

        /**
         * Passed both to the temp-name request and to file creation, so the name and the file use
         * the same setting.
         */
        boolean encrypted = false;

        public MyDeletableScratchFileProvider(final String parent) {

            this.parent = parent;
        }

        /**
         * Each call asks the cache for a temp name and creates that file only if it does not exist
         * yet. An existing file raises the clash error, and a false result from createNewFile
         * raises the creation error. Failures inside jiFileFactory are wrapped in IOException, so
         * callers only ever see IOException.
         */
        @Override
        public RandomAccess createScratchFile() throws IOException {

            final jiCacheFile cacheFile = jiCacheFile.getCacheFile(parent);

            final File f = new File(cacheFile.getTempFilename("tmp", encrypted, 0L, "pdbdec"));

            if (!f.exists()) {

                final boolean res = f.createNewFile();
                if (res == false) {

                    throw new IOException("Unable to create scratch file");
                }

                try {
                    final jiFile scratchFile = jiFileFactory.get().createInstance(f.getAbsolutePath(), true, false, 0, false, false, parent, false, encrypted, false);

                    return new jiFileRandomWrapper(scratchFile, parent, true);
                } catch (final Exception e) {

                    throw new IOException(e);
                }
            }

            throw new IOException("Unable to create scratch file due to clash");
        }
    }
}
