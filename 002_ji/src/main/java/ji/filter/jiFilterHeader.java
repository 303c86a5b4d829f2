/*
 * Holds the settings a filter needs to read and render one page of an image: the reader, source
 * identifiers, page number, MIME types, thumbnail bounds, view mode and size, and rendering flags.
 * The two overloads that take hiResMode delegate step by step to the full constructor and fill the
 * trailing flags with false. A separate constructor builds the header from an already parsed image
 * header and leaves the source path, filename and MIME fields null. ras, imageHeader,
 * localFilename, filename, pageNumber, mimeType, jpegRetryCount and thumbnail can still be
 * reassigned after construction; every other field is final.
 */
package ji.filter;

import java.awt.Dimension;
import java.util.Map;

import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.image.jiImageHeader;
import ji.io.jiFileRead;
import ji.v1event.jiStatusListener;

public class jiFilterHeader {

    public final Object sourcePath;
    public jiFileRead ras;
    public jiImageHeader imageHeader;
    public LocalDocumentSource localFilename;
    public String filename;
    public final jiStatusListener statusListener;
    public final jiFilterContext parent;
    public int pageNumber;
    public String mimeType;
    /**
     * Every constructor starts this at 0, and shallowCopy does not carry it over.
     */
    public int jpegRetryCount;
    public boolean thumbnail;
    /**
     * Stores the requested maximum bounds even when thumbnail ends up false.
     */
    public final int thumbnailWidth;
    public final int thumbnailHeight;
    public final String parentId;
    public final int viewMode;
    public final Dimension viewSize;
    public final boolean printing;
    public final boolean useFileCaching;
    public final boolean renderAnnotations;
    public final Map<String,String> customParameters;
    public final String fullMimeType;
    public final boolean isBackgroundImage;
    public final boolean isAnnotationImageStamp;

    public jiFilterHeader(Object sourcePath, jiFileRead ras,
            String filename, LocalDocumentSource localFilename, jiStatusListener statusListener,
            int pageNumber, String mimeType, String fullMimeType, jiFilterContext parent, boolean thumbnail, 
            int maxWidth, int maxHeight, String parentId, int viewMode, Dimension viewSize, boolean printing,
            boolean useFileCaching, boolean renderAnnotations, Map<String,String> customParameters,
            boolean isBackgroundImage, boolean isAnnotationImageStamp){
        this.sourcePath = sourcePath;
        this.ras = ras;
        this.filename = filename;
        this.localFilename = localFilename;
        this.pageNumber = pageNumber;
        this.mimeType = mimeType;
        this.fullMimeType = fullMimeType;
        this.parent = parent;
        // This tests the requested thumbnail flag, not the adjusted one below. For example,
        // thumbnail=true with viewMode TWO_PAGE stores thumbnail=false but still drops the
        // listener.
        this.statusListener = thumbnail ? null : statusListener;
        // view mode 6 never renders as a thumbnail
        this.thumbnail = thumbnail && viewMode != jiDocument.TWO_PAGE;
        this.thumbnailWidth = maxWidth;
        this.thumbnailHeight = maxHeight;
        this.parentId = parentId;
        this.viewMode = viewMode;
        this.viewSize = viewSize;
        this.printing = printing;
        this.useFileCaching = useFileCaching;
        this.renderAnnotations = renderAnnotations;
        this.customParameters = customParameters;
        this.isBackgroundImage = isBackgroundImage;
        this.isAnnotationImageStamp = isAnnotationImageStamp;
        jpegRetryCount = 0;
        // Starts null here; only the constructor that takes a parsed header sets it.
        imageHeader = null;
    }

    // hiResMode is ignored
    public jiFilterHeader(Object sourcePath, jiFileRead ras,
            String filename, LocalDocumentSource localFilename, jiStatusListener statusListener,
            int pageNumber, boolean hiResMode, String mimeType, String fullMimeType, jiFilterContext parent, boolean thumbnail, 
            int maxWidth, int maxHeight, String parentId, int viewMode, Dimension viewSize, boolean printing,
            boolean useFileCaching, boolean renderAnnotations, Map<String,String> customParameters,
            boolean isBackgroundImage) {
        // Supplies false for isAnnotationImageStamp.
        this(sourcePath, ras, filename, localFilename, statusListener, pageNumber, mimeType, 
                fullMimeType, parent, thumbnail, maxWidth, maxHeight, parentId, viewMode, viewSize,
                printing, useFileCaching, renderAnnotations, customParameters, isBackgroundImage, false);
    }
    
    public jiFilterHeader(Object sourcePath, jiFileRead ras,
            String filename, LocalDocumentSource localFilename, jiStatusListener statusListener,
            int pageNumber, boolean hiResMode, String mimeType, String fullMimeType, jiFilterContext parent, boolean thumbnail, 
            int maxWidth, int maxHeight, String parentId, int viewMode, Dimension viewSize, boolean printing,
            boolean useFileCaching, boolean renderAnnotations, Map<String,String> customParameters) {
        // Supplies false for isBackgroundImage and chains through the overload above, so both
        // trailing flags end up false.
        this(sourcePath, ras, filename, localFilename, statusListener, pageNumber, hiResMode, mimeType, 
                fullMimeType, parent, thumbnail, maxWidth, maxHeight, parentId, viewMode, viewSize,
                printing, useFileCaching, renderAnnotations, customParameters, false);
    }

    /**
     * Builds the header from an image header that has already been read, with no file or MIME
     * details. It applies the same thumbnail and listener rules as the full constructor.
     */
    public jiFilterHeader(jiFileRead ras, jiImageHeader imageHeader, jiFilterContext parent,
            jiStatusListener statusListener, boolean thumbnail, int maxWidth, int maxHeight,
            String parentId, int viewMode, Dimension viewSize, boolean printing,
            boolean useFileCaching, boolean renderAnnotations){
        this.ras = ras;
        this.imageHeader = imageHeader;
        this.parent = parent;
        this.statusListener = thumbnail ? null : statusListener;
        this.thumbnail = thumbnail && viewMode != jiDocument.TWO_PAGE;
        this.thumbnailWidth = maxWidth;
        this.thumbnailHeight = maxHeight;
        this.parentId = parentId;
        // The page number comes from the image header, or is 0 when none is given.
        if ( imageHeader != null ) {
            pageNumber = imageHeader.pageNumber;
        }
        else {
            pageNumber = 0;
        }
        this.viewMode = viewMode;
        this.viewSize = viewSize;
        this.printing = printing;
        this.useFileCaching = useFileCaching;
        this.renderAnnotations = renderAnnotations;
        // Fields that this form has no input for are set to null or false, including
        // customParameters.
        sourcePath = null;
        mimeType = null;
        localFilename = null;
        jpegRetryCount = 0;
        isBackgroundImage = false;
        isAnnotationImageStamp = false;
        fullMimeType = null;
        filename = null;
        customParameters = null;
    }

    /**
     * Final getter that returns the parentId fixed at construction.
     */
    public final String getParentId(){
        return parentId;
    }

    // Creates a copy that shares all referenced objects.
    public jiFilterHeader shallowCopy(){
        // Goes through the full constructor, so the copy's imageHeader is null and its
        // jpegRetryCount is 0 whatever this instance holds. Passing the already adjusted thumbnail
        // flag again changes nothing. If it is true, the stored listener is already null. If it is
        // false, the stored listener is kept.
        return new jiFilterHeader(sourcePath, ras, filename, localFilename, statusListener,
                pageNumber, mimeType, fullMimeType, parent, thumbnail, thumbnailWidth,
                thumbnailHeight, parentId, viewMode, viewSize, printing, useFileCaching,
                renderAnnotations, customParameters, isBackgroundImage, isAnnotationImageStamp);
    }

}
