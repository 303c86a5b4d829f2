/*
 * Holds mutable facts about one page of a document: its size, resolution, pixel depth, rotation,
 * entity type, a renderable flag and a map of string metadata. The mime type, thumbnail mime type,
 * filter id and versions, and the buildable flag live in that map under fixed keys rather than in
 * fields. Because of this, the copy constructor carries them over by copying the map. Most
 * accessors are synchronized on the instance, and the page number is final and set once.
 */
package ji.streamer.servlet;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A storage class about the information for a specific page. Access to these values in multi-threaded environment is synchronized.
 */
public class jiPageInfo implements Serializable {

    private static final long serialVersionUID = -6964626407569685657L;

    /**
     * Pixel depth
     */
    private int pixelDepth = -1;

    /**
     * Page number
     */
    private final int pageNumber;

    /**
     * Width
     */
    private int width;

    /**
     * Height
     */
    private int height;

    /**
     * X Resolution
     */
    private double xResolution;

    /**
     * Y Resolution
     */
    private double yResolution;

    /**
     * Entity type
     */
    private int entityType;

    /**
     * Page rotation (degrees).
     */
    private int rotation;

    /**
     * Meta data.
     */
    private HashMap<String,String> metaData;

    /**
     * True if the document for this page is renderable by viewONE.
     */
    private boolean renderable;

    /**
     * Each entry pairs a match string at an even index with the mime type to return at the next
     * odd index, so the length must stay even. Earlier entries win, so the order decides which
     * type a value containing several match strings gets.
     */
    private static final String[] mimeTypes = {"txt",	"text/plain",
        "tif",  "image/tiff",
        "tiff", "image/tiff",
        "bmp",  "image/bmp",
        "gif",  "image/gif",
        "jpg",   "image/jpg",
        "jp2","image/jp2",
        "png",  "image/png",
        "djv",  "image/djvu",
        "djvu", "image/djvu",
        "pdf","application/pdf",
        "jpf","application/pdf",
        "dib",	"application/dib",
        "fob",	"application/fob",
        "ant",	"text/plain",
    };

    /**
     * Constructor
     * @param pageNumber Page number
     */
    public jiPageInfo(int pageNumber) {
        this.pageNumber = pageNumber;
        // Each page gets its own map, which the copy constructor then fills from the source page.
        this.metaData = new HashMap<String, String>();
    }

    /**
     * Construct a copy
     * @param toBeCopied To clone.
     */
    public jiPageInfo(jiPageInfo toBeCopied) {
        // This delegates to the page-number constructor first so that the new map exists before
        // putAll runs.
        this(toBeCopied.pageNumber);
        this.pixelDepth = toBeCopied.pixelDepth;
        this.renderable = toBeCopied.renderable;
        this.width = toBeCopied.width;
        this.height = toBeCopied.height;
        this.entityType = toBeCopied.entityType;
        this.xResolution = toBeCopied.xResolution;
        this.yResolution = toBeCopied.yResolution;
        this.rotation = toBeCopied.rotation;
        // Entries are copied into this page's own map, so later metadata changes on either page do
        // not affect the other.
        this.metaData.putAll(toBeCopied.metaData);
    }

    /**
     * Return a mime type for this page
     */
    public synchronized String getMimeType() {
        // Returns null when no mime type was set; otherwise it returns the stored value normalised
        // through the table.
        if (this.metaData.containsKey("mimeType"))
            return getMimeType(this.metaData.get("mimeType"));

        return null;
    }

    /**
     * Lowercases the input and returns the type of the first table entry whose match string occurs
     * anywhere in it. For example, "image/TIFF" becomes "image/tiff" and "application/pdf" stays
     * "application/pdf". A null input or no match gives application/octet-stream.
     */
    private static String getMimeType(String inMimeType) {
        String outMimeType = "application/octet-stream";
        if (inMimeType != null) {
            int size = mimeTypes.length;
            // Steps by two so that only the match strings are compared.
            for (int i=0;i <size;i+=2) {
                if (inMimeType.toLowerCase().indexOf(mimeTypes[i]) >= 0) {
                    outMimeType = mimeTypes[i+1];
                    break;
                }
            }
        }
        return outMimeType;
    }

    public synchronized String getThumbMimeType() {
        // The thumbnail type is returned as stored, with none of the table lookup that getMimeType
        // applies.
        return this.metaData.get("thumbMimeType");
    }

    public synchronized boolean isRenderable() {
        return this.renderable;
    }

    public synchronized int getPixelDepth() {
        // Stays -1 until setPixelDepth is called.
        return pixelDepth;
    }

    public synchronized void setPixelDepth(int pixelDepth) {
        this.pixelDepth = pixelDepth;
    }

    public synchronized void setWidth(int inWidth) {
        this.width = inWidth;
    }

    public synchronized void setHeight(int inHeight) {
        this.height = inHeight;
    }

    public synchronized int getHeight() {
        return height;
    }

    public synchronized int getWidth() {
        return width;
    }

    public synchronized void setMimeType(String mimeType) {
        // Stores the raw value, and normalisation happens later in getMimeType, so the getter may
        // return a different string from the one stored here.
        this.metaData.put("mimeType", mimeType);
    }

    public synchronized void setRenderable(boolean flag) {
        this.renderable = flag;
    }

    public synchronized void setThumbMimeType(String thumbMimeType) {
        this.metaData.put("thumbMimeType", thumbMimeType);
    }

    public synchronized double getXResolution() {
        return xResolution;
    }

    public synchronized double getYResolution() {
        return yResolution;
    }

    public synchronized void setXResolution(double xResolution) {
        this.xResolution = xResolution;
    }

    public synchronized void setYResolution(double yResolution) {
        this.yResolution = yResolution;
    }

    public synchronized String getFilterId() {
        return this.metaData.get("filterId");
    }

    public synchronized void setFilterId(String filterId) {
        this.metaData.put("filterId", filterId);
    }

    public synchronized String getFilterVersion() {
        return this.metaData.get("filterVersion");
    }

    public synchronized void setFilterVersion(String filterVersion) {
        this.metaData.put("filterVersion", filterVersion);
    }

    public synchronized String getFilterUserVisibleVersion() {
        return this.metaData.get("filterUserVisibleVersion");
    }

    public synchronized void setFilterUserVisibleVersion(String filterUserVisibleVersion) {
        this.metaData.put("filterUserVisibleVersion", filterUserVisibleVersion);
    }

    public synchronized int getEntityType() {
        return entityType;
    }

    public synchronized void setEntityType(int index) {
        this.entityType = index;
    }

    public String toString() {
        // Calls getMimeType, so the text shows the normalised type or "(null)" when none was set,
        // followed by the width and height.
        final StringBuffer text = new StringBuffer("Page: " + this.pageNumber + ", ");
        if (getMimeType() == null) {
            text.append("(null)");
        } else {
            text.append(getMimeType());
        }
        text.append(" - Size: " + width + ", " + height);
        return text.toString();
    }

    public synchronized void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public synchronized int getRotation() {
        return rotation;
    }

    public synchronized boolean isBuildable() {
        // Boolean.parseBoolean of an absent entry gives false, so a page is not buildable until
        // this flag is set.
        return Boolean.parseBoolean((this.metaData.get("buildable")));
    }

    public synchronized void setBuildable(boolean buildable) {
        // Stored as the text "true" or "false" through the boolean putMetaData overload.
        putMetaData("buildable", buildable);
    }

    public synchronized String getMetaData(String key) {
        return this.metaData.get(key);
    }

    public synchronized boolean getMetaDataBoolean(String key) {
        // Boolean.valueOf of null is false, so a missing key reads as false.
        return Boolean.valueOf(this.metaData.get(key));
    }

    public synchronized void putMetaData(String key, String value) {
        this.metaData.put(key, value);
    }

    public synchronized void putMetaData(String key, boolean value) {
        this.metaData.put(key, Boolean.toString(value));
    }

    public String getMetaDataString(String key) {
        // An absent key reads as an empty string instead of null.
        String value = this.metaData.get(key);
        if (value == null) {
            value = "";
        }
        return value;
    }

    public String getMetaDataBooleanString(String key) {
        String value = this.metaData.get(key);
        if (value == null) {
            // An absent key reads as the text "false", which matches what putMetaData stores for a
            // false boolean.
            value = "false";
        }
        return value;
    }

    public int getPageNumber() {
        return pageNumber;
    }

}
