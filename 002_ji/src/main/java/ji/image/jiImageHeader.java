package ji.image;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ji.awt.jiDimension;
import ji.awt.jiDoubleDimension;
import ji.document.DocumentAccessInfo;
import ji.document.datasource.LocalDocumentSource;
import ji.filter.DelayedPageCountProvider;
import ji.filter.jiFilter;
import ji.filter.jiTextExtractableFilter;
import ji.util.Rotation;

/**
 * Describes one page image of a document: its size, resolution and pixel layout as the filter
 * found them, the filter that reads it, and the network and render figures gathered on the way.
 * Filters, decoders and the image handler read and write the public fields directly.
 */
public class jiImageHeader implements jiImageHeaderInterfaceExt, Cloneable {

    // ---- size and resolution
    public int width = 0;
    public int height = 0;
    private int originalWidth = -1;
    private int originalHeight = -1;
    private double xResolution = 0;
    private double yResolution = 0;
    public double xOrigResolution = 0;
    public double yOrigResolution = 0;
    public double preferredResolution = -1;
    public double userSelectedResolution = -1;
    public boolean useResolutionEqualization = false;
    private boolean supportsResolutionChange = false;
    public int renderWidth = 0;
    public int renderHeight = 0;
    public int origSheetWidth = 0;
    public int origSheetHeight = 0;
    private int sheetWidth = 0;
    private int sheetHeight = 0;

    // ---- pixel layout
    public int pixelDepth = 1;
    public int orignalPixelDepth = -1;
    public int customPixelDepth = -1;
    public int bitsPerSample = 1;
    public int samplesPerPixel = 1;
    public int photometric = 0;
    public int compression = 1;
    public int compressionFlags = 0;
    public int compressionFlagsT6 = -1;
    public boolean useFlagsT6 = false;
    public int fillOrder = 0;
    public boolean isInverted = false;
    public boolean isYCCK = false;
    public boolean imageIsTransparent = false;
    public boolean tiled = false;
    public int tileWidth = 0;
    public int tileHeight = 0;
    public int numTilesAcross = 0;
    public int numTilesPerImage = 0;
    public int layer = 0;
    public int resLevel = 0;
    public int resWidth = 0;
    public int resHeight = 0;

    // ---- transformation
    public Rotation rotation = null;
    public Rotation annotationRotationOffset = null;
    public int flip = 0;

    // ---- pages
    public int pageNumber = 1;
    public int validPage = 1;
    private int numPages = 1;
    public int customNumPages = 0;
    public int updateRequiredPageCount = 0;
    public boolean lastPageFound = true;
    public boolean multiPageImage = false;
    public boolean subPage = false;
    public int pageEntity = 0;

    // ---- file, type and filter
    private ImageType imageType = ImageType.UNKNOWN;
    public String mimeType = MIMETYPE_UNDEFINED;
    public String fullMimeType = null;
    public String filterMimeType = null;
    public String filterFullMimeType = null;
    public String originalMimetype = null;
    public String format = null;
    public String originalFormat = null;
    public String filterName = null;
    public String originalFilter = null;
    public String filterId = null;
    public String filterVersion = null;
    public String filterUserVisibleVersion = null;
    public String moduleName = null;
    public List<String> filterConfigs = null;
    public jiFilter fileFilter = null;
    public DocumentAccessInfo documentAccessInfo = null;
    public boolean transformable = true;
    public boolean isText = false;
    public boolean hasNativeAnnotations = false;
    public boolean cacheable = true;
    public boolean thumbnail = false;
    public String filename = null;
    public String printedFilename = null;
    public LocalDocumentSource localFilename = null;
    public String currentObject = null;
    public long fileLength = 0;
    public long sourceLength = 0;
    public long maxFilePointer = 0;
    public long crc32checksumFile = 0;
    public MergeScale mergeScaleOption = null;
    public jiImageHeader backImageHeader = null;
    public int backImageWidth = 0;
    public int backImageHeight = 0;
    public Map<String, Object> properties = new HashMap<String, Object>();

    // ---- text shown with the page (separator pages, headers)
    public String strContent = null;
    public String timeType = null;
    public String description = null;
    public String userId = null;
    public boolean useTextSubstitutions = false;
    public int maxTextWidth = Integer.MAX_VALUE;

    // ---- server, network and render figures
    public String serverVersion = null;
    public String serverUserVersion = null;
    public String serverError = null;
    public long startNetTime = 0L;
    public long totalNetTime = 0L;
    public long networkLength = 0L;
    public double generalBytesPerSecond = 0.0;
    public long renderTime = 0L;
    public long decompressionTime = 0L;
    public int fonts = 0;
    public int fontsPreCached = 0;
    public int fontsRetrieved = 0;
    public int images = 0;
    public int imagesPreCached = 0;
    public int imagesRetrieved = 0;

    public jiImageHeader() {
    }

    /**
     * Returns a copy that shares the filter, the back image header and the page source with this
     * header, so a worker or a print can change sizes and flags without touching the original.
     */
    public jiImageHeader getReferenceCopy(boolean printing) {
        try {
            // The clone is shallow: the filter, back image header, page source, filter configs and
            // rotation stay shared with this header, so changing those objects is seen by both.
            jiImageHeader copy = (jiImageHeader) super.clone();
            // The copy gets its own property map so that puts on it, or releaseResources clearing
            // this one, leave the other untouched; the stored values themselves are still shared.
            copy.properties = new HashMap<String, Object>(this.properties);
            if (printing) {
                // A print copy never renders as a thumbnail, whatever the source header says.
                copy.thumbnail = false;
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // This class implements Cloneable, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Releases what this page and its back image hold; the filter, which other pages share, is
     * closed by the document that opened it.
     */
    public void releaseResources(Object document, String parentId) {
        // A header set as its own back image would otherwise recurse here without end.
        if (backImageHeader != null && backImageHeader != this) {
            backImageHeader.releaseResources(document, parentId);
        }
        properties.clear();
    }

    /**
     * Sets the page count found by the decoder and moves the selected page inside it. With one
     * file per page every file holds just its first page.
     */
    public void updateValidPageNumber(int pageCount, int selectedPage, Object sourcePath, boolean multipleFiles,
            String parentId) {
        // With one file per page the stored page count is left as it is and each file is read at
        // its first page.
        if (multipleFiles) {
            validPage = 1;
            if (pageCount > 1) {
                // Set here but never cleared, so a header once marked multi-page stays marked.
                multiPageImage = true;
            }
        } else {
            // A count of zero or less keeps the previous page count instead of clearing it.
            if (pageCount > 0) {
                numPages = pageCount;
            }
            multiPageImage = numPages > 1;
            // Clamps the selection to 1..numPages, e.g. page 7 of 5 gives 5 and page 0 gives 1; a
            // page count below 1 still yields page 1.
            validPage = Math.max(1, Math.min(selectedPage, numPages));
        }
        // Both branches treat the decoder's count as final.
        lastPageFound = true;
    }

    // ---- size and resolution

    @Override
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setOriginalSize(int width, int height) {
        this.originalWidth = width;
        this.originalHeight = height;
    }

    @Override
    public int getOriginalWidth() {
        // A negative original width means setOriginalSize was never called, or was called with -1,
        // so the current width is reported.
        return originalWidth < 0 ? width : originalWidth;
    }

    @Override
    public int getOriginalHeight() {
        return originalHeight < 0 ? height : originalHeight;
    }

    /** Sets the width to the given original width scaled by the factor. */
    public void setScaledWidth(double original, double scale) {
        // Rounded to the nearest pixel, e.g. 101 at scale 0.5 gives 51 and 1700 at 0.5 gives 850.
        this.width = (int) Math.round(original * scale);
    }

    /** Sets the height to the given original height scaled by the factor. */
    public void setScaledHeight(double original, double scale) {
        this.height = (int) Math.round(original * scale);
    }

    public void setScaledSheetWidth(double original, double scale) {
        this.sheetWidth = (int) Math.round(original * scale);
    }

    public void setScaledSheetHeight(double original, double scale) {
        this.sheetHeight = (int) Math.round(original * scale);
    }

    public int getSheetWidth() {
        return sheetWidth;
    }

    public int getSheetHeight() {
        return sheetHeight;
    }

    @Override
    public double getXResolution() {
        return xResolution;
    }

    public void setXResolution(double xResolution) {
        this.xResolution = xResolution;
    }

    public void setXResolution(int xResolution) {
        this.xResolution = xResolution;
    }

    @Override
    public double getYResolution() {
        return yResolution;
    }

    public void setYResolution(double yResolution) {
        this.yResolution = yResolution;
    }

    public void setYResolution(int yResolution) {
        this.yResolution = yResolution;
    }

    @Override
    public boolean getSupportsResolutionChange() {
        return supportsResolutionChange;
    }

    public void setSupportsResolutionChange(boolean supportsResolutionChange) {
        this.supportsResolutionChange = supportsResolutionChange;
    }

    @Override
    public Dimension getImageDimensions() {
        return new Dimension(width, height);
    }

    /** The size annotations are laid on: the page before any scaling by the filter. */
    @Override
    public Dimension getAnnotationImageDimensions() {
        // Uses the original size, which falls back to the current size when none was set.
        return new Dimension(getOriginalWidth(), getOriginalHeight());
    }

    public jiDimension getDisplayImageDimensions() {
        return new jiDimension(width, height);
    }

    public jiDoubleDimension getDisplayImageResolution() {
        return new jiDoubleDimension(xResolution, yResolution);
    }

    /** The page size in inches, or 0 along a side whose resolution is unknown. */
    public jiDoubleDimension getDisplayImageDimensionsInInches() {
        // Each side is divided by its own resolution, e.g. 2550 px at 300 dpi gives 8.5 inches; a
        // zero resolution yields 0 instead of an infinite or NaN length.
        return new jiDoubleDimension(xResolution > 0 ? width / xResolution : 0,
                yResolution > 0 ? height / yResolution : 0);
    }

    // ---- pages

    @Override
    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    public int getNumPages() {
        return numPages;
    }

    public void setNumPages(int numPages) {
        this.numPages = numPages;
    }

    /** True when the file holds this page alone: one page, or one file for each page. */
    public boolean isSinglePageFile() {
        // Any custom page count marks the file as single-page, whatever numPages holds.
        return customNumPages > 0 || numPages <= 1;
    }

    @Override
    public int getPageEntity() {
        return pageEntity;
    }

    // ---- type

    @Override
    public ImageType getImageType() {
        return imageType;
    }

    public void setImageType(ImageType imageType) {
        // Null is stored as UNKNOWN, so getImageType never returns null and the type checks below
        // need no null test.
        this.imageType = imageType == null ? ImageType.UNKNOWN : imageType;
    }

    public boolean isTIFF() {
        return imageType == ImageType.TIFF;
    }

    public boolean isPDF() {
        return imageType == ImageType.PDF;
    }

    public boolean isDOCX() {
        return imageType == ImageType.DOCX;
    }

    public boolean isPPTX() {
        return imageType == ImageType.PPTX;
    }

    public boolean sourceIsJpeg() {
        // Calling equalsIgnoreCase on the literal also covers a null mime type; the match ignores
        // case.
        return imageType == ImageType.JPEG || "image/jpeg".equalsIgnoreCase(mimeType);
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getFullMimeType() {
        return fullMimeType;
    }

    public String getOriginalMimeType() {
        return originalMimetype;
    }

    @Override
    public String getFormat() {
        return format;
    }

    @Override
    public boolean isText() {
        return isText;
    }

    @Override
    public int getPixelDepth() {
        return pixelDepth;
    }

    @Override
    public Rotation getRotation() {
        return rotation;
    }

    @Override
    public boolean hasNativeAnnotations() {
        return hasNativeAnnotations;
    }

    // ---- filter

    @Override
    public boolean isRenderable() {
        // A header counts as renderable only while a filter is attached.
        return fileFilter != null;
    }

    @Override
    public DelayedPageCountProvider getDelayedPageCountProvider() {
        // Null both when no filter is attached and when the filter cannot report its page count
        // later.
        return fileFilter instanceof DelayedPageCountProvider ? (DelayedPageCountProvider) fileFilter : null;
    }

    @Override
    public boolean supportsFind() {
        // False when no filter is attached, since instanceof is false for null.
        return fileFilter instanceof jiTextExtractableFilter;
    }

    @Override
    public String getFilterId() {
        return filterId;
    }

    @Override
    public String getFilterVersion() {
        return filterVersion;
    }

    @Override
    public String getFilterUserVisibleVersion() {
        // Falls back to the internal filter version when no user-visible version was set.
        return filterUserVisibleVersion != null ? filterUserVisibleVersion : filterVersion;
    }

    @Override
    public String getFilterName() {
        return filterName;
    }

    @Override
    public String getModuleName() {
        return moduleName;
    }

    @Override
    public List<String> getFilterConfig() {
        return filterConfigs;
    }

    @Override
    public DocumentAccessInfo getDocumentAccessInfo() {
        return documentAccessInfo;
    }

    @Override
    public boolean isTransformable() {
        return transformable;
    }
}
