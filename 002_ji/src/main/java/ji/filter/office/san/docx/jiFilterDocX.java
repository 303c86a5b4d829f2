/*
 * Filter for word-processing documents in the two formats listed below. It recognises files by
 * mime type or extension statically and by content in isFileType, reports licensing and enablement
 * per mime type, and builds the band decoder that renders them. migrateAnnotations moves drawable
 * annotations made under the filter with index 23 onto this filter's page headers. createChild
 * returns an inner child filter that reuses this filter's decoder object and lock.
 */
package ji.filter.office.san.docx;

import java.awt.Dimension;
import java.util.concurrent.locks.Lock;

import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotations;
import ji.awt.jiKeyEnumeration;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.filter.jiAbstractFilter;
import ji.filter.jiChildFilter;
import ji.filter.jiChildFilterProvider;
import ji.filter.jiEmbeddedImageDecoder;
import ji.filter.jiFilter;
import ji.filter.jiFilterAnnotationCoordinateAdjuster;
import ji.filter.jiFilterAnnotationsMigrateable;
import ji.filter.jiFilterContext;
import ji.filter.jiFilterFactory;
import ji.filter.jiFilterVersion;
import ji.filter.jiFlowLayoutFilter;
import ji.filter.office.jiFilterOffice;
import ji.filter.office.jiOfficeDecoder;
import ji.image.jiImageHeader;
import ji.image.jiImageHeaderInterface;
import ji.io.jiFileRead;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

/**
 * This is the filter for the Microsoft Office Word viewing in jiFilter.
 */
public class jiFilterDocX extends jiFilterOffice implements jiFilterVersion,
        jiFilterAnnotationsMigrateable, jiChildFilterProvider,
        jiFlowLayoutFilter {

    public static final String logPrefix = "[MSWord] ";
    public static final String moduleName = "Microsoft Word";
    public static final String formatDoc = "Microsoft Word 1997-2003";
    public static final String formatDocx = "Microsoft Word 2007";
    public static final String mimeTypeDoc = "doc";
    public static final String mimeTypeDocx = "docx";

    public static final String fullMimeTypeDoc = "application/msword";

    public static final String fullMimeTypeDocx = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    /**
     * Extensions are matched as prefixes, so the entry for the older format also accepts the newer
     * one and any other extension starting with the same letters; mime types go through the shared
     * utility instead.
     */
    private static final String[] arSupportedExtensions = { mimeTypeDoc, mimeTypeDocx };
    private static final String[] arSupportedMimeTypes = { fullMimeTypeDoc, fullMimeTypeDocx };

    /**
     * Stores the document id used for filter-id lookups and exception logging.
     */
    public jiFilterDocX(final String parentId, final jiFilterContext capi) {
        super(capi);
        this.parentId = parentId;
    }

    @Override
    public String getLogPrefix() {
        return logPrefix;
    }

    @Override
    public String getFilterName() {
        return "jiFilterDocX " + this.getUserVisibleVersion(); //$NON-NLS-1$
    }

    @Override
    public String getAnnotationsFilterId() {
        return jiFilterFactory.getFilterId(
                13, parentId);
    }

    /**
     * Licensing and enablement are both judged per document mime type, one by a shared licence
     * check and the other by a global configuration flag.
     */
    @Override
    public boolean isLicensed(final String documentMimeType) {

        return jiUtil2.isMSWordLicAvailable(documentMimeType);
    }

    @Override
    public boolean isEnabled(final String documentMimeType) {

        return jiConfig.isSet(jiConfig.SAN_DOCX_FILTER_ENABLED,
                documentMimeType);
    }

    /**
     * The same index 23 builds the old filter id that migrateAnnotations accepts.
     */
    @Override
    public int getFallbackFilterIndex() {
        return 23;
    }

    @Override
    public boolean isFallbackFilterLicensed(final String documentMimeType) {
        return jiUtil2.isUniversalViewingLicAvailable(documentMimeType);
    }

    /**
     * Builds a new band decoder bound to this filter, its document id and the given embedded-image
     * decoder.
     */
    @Override
    protected jiOfficeDecoder createDecoderInternal(
            final jiEmbeddedImageDecoder embeddedImageDecoder,
            final jiFilterContext capi) throws Exception {
        return new jiDocxBandDecoder(parentId, capi,
                this, embeddedImageDecoder);
    }

    /**
     * If the verificationAlreadyDone flag is set this means filter choice is
     * already definitely done, and false is returned.
     */
    public static final boolean isDefinitelySupportedMimeTypeOrExtension(
            final String extension, final String mimeType,
            final boolean verificationAlreadyDone) {

        // Returns false once verification is done, without looking at either argument. Otherwise a
        // defined mime type decides on its own and the extension is ignored; only without one is
        // the extension checked.
        if (verificationAlreadyDone) {
            return false;
        }
        // check mime type if valid
        // else check extension
        if (jiUtil.isMimetypeDefinedNotExtension(mimeType)) {

            return isStaticDefinitelySupportedMimeType(mimeType);
        } else {
            return isStaticDefinitelySupportedExtension(extension);
        }
    }

    private static boolean isStaticDefinitelySupportedExtension(
            final String extension) {

        if (extension == null) {
            return false;
        }
        // Example: "docx" starts with the first entry "doc" and returns true at once; "xls"
        // matches neither entry and falls through to false.
        for (int i = 0; i < arSupportedExtensions.length; i++) {
            if (extension.startsWith(arSupportedExtensions[i])) {

                return true;
            }
        }
        return false;
    }

    private static boolean isStaticDefinitelySupportedMimeType(
            final String mimeType) {

        return jiUtil.isSuppliedMimeType(mimeType, arSupportedMimeTypes);
    }

    @Override
    public final int isFileType(final jiFileRead fr, final String mimeType,
            final String ext, final jiFilterContext capi,
            final boolean manualFilterSelection, final String dMimeType,
            final LocalDocumentSource localSource,
            final jiStatusListener statusListener, final boolean forPrinting) {
        int rv;
        try {
            // Only the detected content type decides: 2 or 3 yields 1, any other type yields 0,
            // and an exception is logged and yields 6; the mime type, extension and remaining
            // arguments are not consulted.
            final int v = this.getFileType(fr);
            rv = 0;
            if (v == 2
                    || v == 3) {
                rv = 1;
            }
        } catch (final Exception ex) {
            jiLogManager.handleException(parentId, ex);
            rv = 6;
        }
        return (rv);
    }

    /**
     * @see jiFilterAnnotationsMigrateable#migrateAnnotations(ji.annotate.jiAnnotations,
     *      ji.image.jiImageHeader[], java.lang.String, java.lang.String,
     *      boolean, java.lang.Object, boolean, int)
     */
    @Override
    public boolean migrateAnnotations(final jiAnnotations annots,
            final jiImageHeader[] hdrs, final String oldFilterId,
            final String inputImagesKey, final boolean isInOwningDocSession,
            final Object document, final boolean isPageFilterContext,
            final int contextPage) {
        // Becomes true once any annotation has its page number or page size rewritten.
        boolean changesMade = false;
        // Only annotations created under the filter with index 23 are migrated; for any other old
        // filter nothing changes and false is returned.
        if (oldFilterId
                .equals(jiFilterFactory.getFilterId(23,
                        parentId))) {
            int page = 0;
            jiAnnotationItem curItem = null;
            for (final jiKeyEnumeration e = annots.getKeys(); e
                    .hasMoreElements();) {
                boolean adjustCoords = true;
                boolean makeNewPageCopy = false;
                curItem = (jiAnnotationItem) annots.getAnnotation(e
                        .nextElement());
                // In a single-page context, annotations on any page other than the context page
                // are skipped and left unchanged.
                if (isPageFilterContext
                        && (curItem.getPageNumber(-1) != contextPage)) {
                    if (jiLogManager
                    		.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                        jiLogManager
                                .logText(parentId,
                                        "page<N> - Not adjusting annotations for page "
                                                + curItem.getPageNumber(-1));
                    }
                    continue;
                }
                // Annotations that are not drawable are passed over without any change.
                if (!curItem.isDrawableType()) {
                    adjustCoords = false;
                } else {
                    page = curItem.getPageNumber(-1);
                    final jiImageHeader curHdr;
                    // Pages beyond the header count map to the last header: with 3 headers, an
                    // annotation on page 5 uses hdrs[2], takes that header's page number and is
                    // always rewritten.
                    if (page <= hdrs.length) {
                        curHdr = hdrs[page - 1];
                    } else {
                        // old annotation, use last page
                        curHdr = hdrs[hdrs.length - 1];
                        page = curHdr.pageNumber;
                        makeNewPageCopy = true;
                    }
                    final java.awt.Dimension d = curItem.getPageSize();
                    // The coordinate adjuster can also force the rewrite by returning true.
                    if (jiFilterAnnotationCoordinateAdjuster
                            .migrateCoordinates(curItem, curHdr, d, 0,
                                    isInOwningDocSession, makeNewPageCopy)) {
                        makeNewPageCopy = true;
                    }
                    // A rewrite sets the page, resets a stored page size to the header's width and
                    // height when the item has one, and sets the item's status to 1.
                    if (makeNewPageCopy) {
                        curItem.setPageNumber(page);
                        if (d != null) {
                            d.width = curHdr.width;
                            d.height = curHdr.height;
                            curItem.setPageSizeOnly(d, page);
                        }
                        curItem.setStatus(1);
                        changesMade = true;
                    }
                }
            }
        }
        return changesMade;
    }

    /**
     * @see ji.filter.jiAbstractFilter#getUserVisibleFilterName(java.lang.String)
     */
    @Override
    public String getUserVisibleFilterName(final String language) {

        return moduleName + " " + this.getUserVisibleVersion();
    }

    /**
     * The child gets the same document id, super.parent in the context position and this filter as
     * its parent filter. Its decoder field is assigned this filter's decoder, and its
     * getOrCreateDecoder returns that field, so parent and child render through one decoder
     * object.
     */
    @Override
    public jiFilter createChild() {
        // make sure parent is set on the new filter:
        final jiFilterDocXChild child = new jiFilterDocXChild(
                parentId, super.parent, this);

        // make sure the backend decoder is shared across instances of the
        // filter:
        child.decoder = this.decoder;

        return child;
    }

    @Override
    protected jiImageHeaderInterface.ImageType getImageType() {
        return jiImageHeaderInterface.ImageType.DOCX;
    }

    /**
     * Inner filter handed out by createChild; its decoder lookup returns the shared decoder and
     * its lock is the parent filter's lock.
     */
    private class jiFilterDocXChild extends jiFilterDocX implements
            jiChildFilter {

        private final jiAbstractFilter parentFilter;

        public jiFilterDocXChild(final String parentId,
                final jiFilterContext capi, final jiAbstractFilter parent) {

            super(parentId, capi);
            this.parentFilter = parent;
        }

        /**
         * Ignores every argument and returns whatever decoder createChild copied in, which is null
         * if the parent had none at that moment.
         */
        protected jiOfficeDecoder getOrCreateDecoder(
                final String fileMimeType, final String fileExtension,
                final jiStatusListener statusListener, final String suffix,
                final jiDocument document) throws Exception {

            return decoder;
        }

        /**
         * Delegating to the parent filter means parent and child use the same lock object around
         * the shared decoder.
         */
        @Override
        public Lock getLock() {

            return parentFilter.getLock();
        }

        /**
         * @see ji.filter.jiAbstractFilter#getLogPrefix()
         * @return java.lang.String
         */
        @Override
        public String getLogPrefix() {

            return "[MSWordT]";
        }
    }
}
