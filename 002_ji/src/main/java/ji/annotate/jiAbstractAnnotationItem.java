package ji.annotate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Polygon;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ji.awt.jiDimension;
import ji.awt.jiPoint;
import ji.awt.jiPolygon;
import ji.awt.jiRectangle;
import ji.font.jiFontListItem;
import ji.font.jiFontResource;
import ji.font.jiFontUtils;
import ji.image.jiImageHeaderInterface;
import ji.secure.jiItemSecurity;
import ji.v1event.jiStatusListener;

/**
 * The data of one annotation: its type, geometry on the page, colours, line and text settings,
 * dates, security and custom properties. jiAnnotationItem adds drawing and editing on top.
 * Coordinates are in page pixels at the annotation's own resolution.
 */
public abstract class jiAbstractAnnotationItem implements ji.annotate.api.jiAnnotationItem {

    /** Source of an annotation: the viewer (0), a loaded file (1). */
    public static final int SOURCE_VIEWER = 0;
    public static final int SOURCE_FILE = 1;

    /** Counter giving every item in this process its own id. */
    protected static long uniqueId = 1;

    protected final String parentId;
    protected int securityModel;
    protected int fnSystem;
    protected jiItemSecurity secure;

    // ---- identity
    protected long myId;
    protected long myHashId;
    protected String label;
    protected String docId;
    protected String customId;
    protected String noteId;
    protected String attachmentId;
    protected String pageURL;
    protected int aType = 0;
    protected int drawType = 0;
    protected int source = SOURCE_VIEWER;
    protected String sourceName;
    protected int status = 0;
    protected int zOrder = 0;
    /**
     * -1 means no original z-order has been recorded.
     */
    protected int originalZOrder = -1;
    /**
     * -1 means no edit is in progress; resetPreEditZOrder sets it back to this.
     */
    protected int preEditZOrder = -1;
    protected boolean copyIgnoresZOrder = false;
    protected boolean template = false;
    protected boolean temporaryAnnotation = false;
    protected boolean temporaryPageModeAnnotation = false;
    protected boolean pageRotationAnnotation = false;
    protected boolean loadedFromSource = false;
    protected boolean justCreated = true;
    protected final PageNumberProvider pageNumberProvider = new PageNumberProvider(false);
    protected String pageRange;

    // ---- geometry
    public long x, y, x2, y2;
    public long w, h;
    public long rw, rh;
    public long xOrig, yOrig;
    public jiPolygon poly;
    protected jiRectangle boundingBox;
    protected Dimension pageSize;
    protected Dimension originalPageSize;
    public Dimension lastResizedImageSize;
    public boolean useLastImageSize = false;
    protected double xRes = 0;
    protected double yRes = 0;
    protected jiImageHeaderInterface.ImageType imageType;
    protected int rotation = 0;
    protected int originalSavedRotation = 0;
    protected boolean rotationSetOnLoad = false;
    protected int textRotation = 0;
    protected int textInnerAngle = 0;
    protected int flip = 0;
    protected boolean invert = false;
    protected boolean angleFlip = false;
    protected double scaleFactor = 1.0;
    protected boolean keepStampAspect = true;
    protected String aspectRatio;
    protected String widthExpression;
    protected String heightExpression;
    /**
     * -1 means no override width; setOverrideWidthHeight changes w only when its value is above 0.
     */
    protected int overrideWidth = -1;
    protected int overrideHeight = -1;
    protected boolean annotationCoordinatesOutsideBounds = false;

    // ---- line and fill
    protected Color color = Color.black;
    protected Color fillColor;
    protected Color borderColor = Color.black;
    protected Color selectColor;
    protected Color transparentColor;
    protected int lineWidth = 1;
    /**
     * -1 means unset until the first setLineWidth or setOrigLineWidth.
     */
    protected int origLineWidth = -1;
    protected int originalLineWidthUsingResolution = -1;
    protected int borderWidth = 1;
    protected int arrowHeadSize = 1;
    protected boolean border = false;
    protected boolean filled = false;
    protected boolean transparent = false;
    protected boolean lineTransparent = false;
    protected boolean blankout = false;
    protected boolean underlay = false;
    protected boolean closeLoop = false;
    protected boolean ruler = false;
    protected boolean angle = false;

    /** Selection colour and selector given to annotations that set none. */
    public static Color defaultSelectColor = Color.blue;
    public static String defaultSelector = null;

    // ---- FileNet
    protected String fnId;
    protected String fnAnnotatedId;
    protected int redactionMode = 0;

    // ---- text
    protected String text;
    protected jiFontResource font;
    protected jiFontListItem fontType;
    protected String fontSourceName;
    protected String origFontSpec;
    protected int actualFontHeight = 0;
    protected int actualFontHeightUnit = 0;
    protected int origFontHeight = 0;
    protected double textScale = 1.0;
    protected int textAlignment = 0;
    protected int extendedTextAlignment = 0;
    protected boolean underline = false;
    protected boolean strikeThrough = false;
    protected boolean strikeThroughReceived = false;
    public long textRubberBandWidth = 0;
    public long textRubberBandHeight = 0;
    protected long savedTextRubberBandWidth = 0;
    protected long savedTextRubberBandHeight = 0;
    protected boolean allowTextRubberband = false;
    protected boolean allowTextRubberbandHeightAdjust = false;
    protected boolean forceTextLimit = false;
    protected boolean noteExpanded = false;
    protected boolean hasImage = false;
    protected boolean reworkImage = false;
    protected boolean imageError = false;
    protected boolean thumbnail = false;
    protected String stampText;
    protected int stampMode = 0;
    protected int stampAutoRotate = 0;
    protected boolean stampRubberband = false;
    protected boolean fnStamp = false;
    protected int customDrawType = 0;

    // ---- behaviour
    protected boolean selectable = true;
    protected String selector;
    protected boolean movableOnly = false;
    protected boolean allowHide = false;
    protected boolean enabled = true;
    protected boolean allowSizingRect = true;
    protected boolean zChecked = false;
    protected boolean savingAnnotations = false;
    protected boolean newAnnStampMethod = true;
    protected double rulerValue = 0;
    protected double angleValue = 0;
    protected boolean burn = false;
    protected boolean burnable = true;
    protected boolean burnt = false;

    // ---- descriptive
    protected Date createdDate;
    protected String createdDateString;
    protected String createdId;
    protected Date modifiedDate;
    protected String modifiedDateString;
    protected String modifiedId;
    protected String toolTip;
    protected String customToolTip;
    protected String hyperlink;
    protected String hyperlinkSettings;
    protected final List<String> customLines = new ArrayList<String>();
    protected final List<String> documentLines = new ArrayList<String>();
    protected final List<String> delayedLines = new ArrayList<String>();

    protected jiAbstractAnnotationItem(String parentId, int securityModel) {
        this.parentId = parentId;
        this.securityModel = securityModel;
        // The counter is read under the class lock, the same lock getNewId holds while it advances
        // the counter. The counter is not advanced here, and myId stays 0 until getNewId is
        // called.
        synchronized (jiAbstractAnnotationItem.class) {
            this.myHashId = uniqueId;
        }
    }

    // ---------------------------------------------------------------- types

    /**
     * The type number for an annotation type name, in any case; -1 for a name that is not a type.
     */
    public static int intTypeFromStr(String typeName) {
        if (typeName == null) {
            return -1;
        }
        // Locale.ENGLISH keeps upper-casing stable in every default locale; in Turkish, for
        // example, "i" would become a dotted capital. Surrounding spaces are ignored.
        String t = typeName.trim().toUpperCase(Locale.ENGLISH);
        if (t.equals(RECTANGLE_STR) || t.equals(SQUARE_STR)) return RECTANGLE;
        if (t.equals(OVAL_STR) || t.equals(CIRCLE_STR)) return OVAL;
        if (t.equals(POLYGON_STR) || t.equals(POLY_STR)) return POLYGON;
        // RULER maps to LINE and ANGLE maps to OPEN_POLYGON, so isType cannot tell a ruler from a
        // plain line. isActualType does that.
        if (t.equals(LINE_STR) || t.equals(RULER_STR)) return LINE;
        if (t.equals(ARROW_STR)) return ARROW;
        if (t.equals(OPEN_POLYGON_STR) || t.equals(OPENPOLY_STR) || t.equals(ANGLE_STR)
                || t.equals(ANGLEREVERSED_STR)) return OPEN_POLYGON;
        if (t.equals(TEXT_STR)) return TEXT;
        if (t.equals(NOTE_STR)) return NOTE;
        if (t.equals(STAMP_STR) || t.equals(STAMPMENU_STR)) return STAMP;
        if (t.equals(FREEHAND_STR)) return FREEHAND;
        if (t.equals(REDACT_STR) || t.equals(REDACTION_STR)) return REDACT;
        if (t.equals(REDACTPOLYGON_STR) || t.equals(REDACTPOLY_STR)) return REDACTPOLY;
        if (t.equals(HIGHLIGHT_STR) || t.equals(HYPERLINK_STR)) return HIGHLIGHT;
        if (t.equals(HIGHLIGHTPOLYGON_STR) || t.equals(HIGHLIGHTPOLY_STR)) return HIGHLIGHTPOLY;
        if (t.equals(CUSTOM_STR)) return CUSTOM;
        if (t.equals(DOCUMENT_STR)) return DOCUMENT;
        if (t.equals(SOLIDTEXT_STR) || t.equals(TEXTSOLID_STR) || t.equals(REMOVE_STR)) return SOLID_TEXT;
        if (t.equals(ANNOTINFO_STR)) return ANNOTINFO;
        if (t.equals(VERSION_STR)) return VERSION;
        return -1;
    }

    /** True for the types drawn on the page; with polygons only when polygons are allowed. */
    public static boolean isDrawableType(int type, boolean allowPolygons) {
        switch (type) {
        case RECTANGLE: case OVAL: case LINE: case ARROW: case TEXT: case NOTE: case STAMP:
        case FREEHAND: case REDACT: case HIGHLIGHT: case SOLID_TEXT: case CUSTOM:
            return true;
        case POLYGON: case OPEN_POLYGON: case REDACTPOLY: case HIGHLIGHTPOLY:
            return allowPolygons;
        default:
            return false;
        }
    }

    @Override
    public boolean isDrawableType() {
        // Passing true counts the polygon types as drawable for an item's own type.
        return isDrawableType(aType, true);
    }

    @Override
    public int getType() {
        return aType;
    }

    @Override
    public boolean isType(String type) {
        // A null or unknown name gives -1, which never equals a set type.
        return intTypeFromStr(type) == aType;
    }

    @Override
    public boolean isActualType(String type) {
        if (type == null) return false;
        String t = type.trim().toUpperCase(Locale.ENGLISH);
        // Ruler and angle are checked by their flags, and plain LINE or OPENPOLY exclude them.
        // Every other name falls back to isType.
        if (t.equals(RULER_STR)) return isRuler();
        if (t.equals(ANGLE_STR) || t.equals(ANGLEREVERSED_STR)) return isAngle();
        if (t.equals(LINE_STR)) return aType == LINE && !isRuler();
        if (t.equals(OPENPOLY_STR) || t.equals(OPEN_POLYGON_STR)) return aType == OPEN_POLYGON && !isAngle();
        return isType(type);
    }

    @Override
    public boolean isRuler() {
        return aType == LINE && ruler;
    }

    /** Marks a line as a ruler that shows its length. */
    public void setRuler(boolean ruler) {
        this.ruler = ruler;
    }

    @Override
    public boolean isAngle() {
        return aType == OPEN_POLYGON && angle;
    }

    /** Marks an open polygon as an angle that shows its size. */
    public void setAngle(boolean angle) {
        this.angle = angle;
    }

    @Override
    public boolean isSolid() {
        return aType == SOLID_TEXT || (filled && !transparent);
    }

    @Override
    public boolean isTextResource() {
        return aType == TEXT || aType == NOTE || aType == SOLID_TEXT || (aType == STAMP && stampText != null);
    }

    @Override
    public boolean isFNStamp() {
        return fnStamp;
    }

    // ---------------------------------------------------------------- geometry

    public long getW() {
        return w;
    }

    public long getH() {
        return h;
    }

    @Override
    public long getX() {
        return x;
    }

    @Override
    public long getY() {
        return y;
    }

    @Override
    public long getX2() {
        return x2;
    }

    @Override
    public long getY2() {
        return y2;
    }

    @Override
    public long getWidth() {
        return w;
    }

    @Override
    public long getHeight() {
        return h;
    }

    @Override
    public void setWidth(long width) {
        this.w = width;
        this.boundingBox = null;
    }

    @Override
    public void setHeight(long height) {
        this.h = height;
        this.boundingBox = null;
    }

    @Override
    public void setXY(long x, long y) {
        this.x = x;
        this.y = y;
        this.boundingBox = null;
    }

    public void setXY(int x, int y) {
        setXY((long) x, (long) y);
    }

    @Override
    public void setXY2(long x2, long y2) {
        this.x2 = x2;
        this.y2 = y2;
        this.boundingBox = null;
    }

    public void setXY2(int x2, int y2) {
        setXY2((long) x2, (long) y2);
    }

    @Override
    public jiPoint getXY() {
        return new jiPoint(x, y);
    }

    @Override
    public jiPoint getXY2() {
        return new jiPoint(x2, y2);
    }

    @Override
    public void setRectangle(long x, long y, long width, long height) {
        this.x = x;
        this.y = y;
        this.w = width;
        this.h = height;
        this.boundingBox = null;
    }

    public void setRectangle(int x, int y, int width, int height) {
        setRectangle((long) x, (long) y, (long) width, (long) height);
    }

    @Override
    public jiRectangle getRectangle() {
        return getRectangle(false);
    }

    /**
     * The rectangle the annotation covers. With adjust, a rectangle given by two corners in any
     * order is turned so its width and height are not negative.
     */
    @Override
    public jiRectangle getRectangle(boolean adjust) {
        long rx = x, ry = y, rwid = w, rhei = h;
        // Lines and arrows keep a second point rather than a size, so the width is x2 - x. It is
        // negative when the line runs left or up.
        if (aType == LINE || aType == ARROW) {
            rwid = x2 - x;
            rhei = y2 - y;
        } else if (aType == OVAL) {
            // Ovals keep their size in rw and rh, set by setRadiusWH; w and h are not used for
            // them.
            rwid = rw;
            rhei = rh;
        }
        if (adjust) {
            // For example a line from (100,50) to (40,80) has width -60. With adjust this becomes
            // x 40, width 60, so the rectangle covers the same span.
            if (rwid < 0) { rx += rwid; rwid = -rwid; }
            if (rhei < 0) { ry += rhei; rhei = -rhei; }
        }
        return new jiRectangle(rx, ry, rwid, rhei);
    }

    /** The smallest rectangle holding every point of the annotation. */
    @Override
    public jiRectangle getItemBounds() {
        return getItemBounds(true);
    }

    /** As getItemBounds; without adjust, a rectangle keeps a negative width or height. */
    public jiRectangle getItemBounds(boolean adjust) {
        // The polygon's bounds are used only for polygon-based types that have at least one point.
        // Any other type, or an empty polygon, falls back to the rectangle.
        if (poly != null && poly.npoints > 0 && usesPolygon()) {
            java.awt.Rectangle r = poly.getBounds();
            return new jiRectangle(r.x, r.y, r.width, r.height);
        }
        return getRectangle(adjust);
    }

    private boolean usesPolygon() {
        return aType == POLYGON || aType == OPEN_POLYGON || aType == FREEHAND || aType == REDACTPOLY
                || aType == HIGHLIGHTPOLY;
    }

    public void setRadiusWH(long w, long h) {
        this.rw = w;
        this.rh = h;
    }

    @Override
    public long getRadiusW() {
        return rw;
    }

    @Override
    public long getRadiusH() {
        return rh;
    }

    @Override
    public jiPolygon getPolygon() {
        return poly;
    }

    @Override
    public void setRectangleDrawType(int drawType, long x, long y, long width, long height) throws Exception {
        // The number given is the annotation type (rectangle, redaction, highlight); all are drawn
        // as rectangles.
        this.aType = drawType;
        this.drawType = RECTANGLE;
        setRectangle(x, y, width, height);
    }

    @Override
    public void setPolygonDrawType(int drawType, Polygon polygon) throws Exception {
        // The number given is the annotation type; open polygons and freehand lines are drawn open,
        // the rest (polygon, redaction and highlight polygons) closed.
        this.aType = drawType;
        this.drawType = (drawType == OPEN_POLYGON || drawType == FREEHAND) ? OPEN_POLYGON : POLYGON;
        this.poly = polygon == null ? null : new jiPolygon(polygon);
        this.boundingBox = null;
    }

    @Override
    public void setArrowType(long x1, long y1, long x2, long y2) throws Exception {
        this.aType = ARROW;
        this.drawType = ARROW;
        setXY(x1, y1);
        setXY2(x2, y2);
    }

    @Override
    public void setLineType(long x1, long y1, long x2, long y2) throws Exception {
        this.aType = LINE;
        this.drawType = LINE;
        setXY(x1, y1);
        setXY2(x2, y2);
    }

    @Override
    public void setOvalType(long x, long y, long width, long height) throws Exception {
        this.aType = OVAL;
        this.drawType = OVAL;
        setXY(x, y);
        setRadiusWH(width, height);
    }

    @Override
    public void setNoteType(long x, long y, long width, long height, String text, boolean expanded) throws Exception {
        this.aType = NOTE;
        setRectangle(x, y, width, height);
        this.text = text;
        this.noteExpanded = expanded;
    }

    @Override
    public boolean isNoteRectangular() {
        // setNoteType leaves drawType as it was, so a note stays rectangular while drawType is 0.
        return aType == NOTE && drawType == 0;
    }

    /**
     * Makes the item a text (type 7) or stamp (type 9) at x,y; s is the text or the stamp's
     * resource. t (the parser's creator id so far) is not kept: the creator is set from the
     * annotation's own lines afterwards.
     */
    @Override
    public void setTextOrImageStampType(String t, int type, int mode, String s, int x, int y,
            boolean isRubberband) throws Exception {
        this.aType = type;
        this.drawType = type;
        this.stampMode = mode;
        this.text = s;
        // stampText is set only for a stamp whose resource is not an image stamp. This makes
        // isTextResource true for text stamps and false for image stamps.
        this.stampText = type == STAMP && !ji.util.ImageStampUtils.isImageStampResource(s) ? s : null;
        setXY(x, y);
        this.stampRubberband = isRubberband;
        // A stamp drawn by rubber band also lets its text area follow the band, so both flags take
        // the same value.
        this.allowTextRubberband = isRubberband;
    }

    @Override
    public void setCustomDrawType(int customDrawType, String[] lines) throws Exception {
        this.aType = CUSTOM;
        this.customDrawType = customDrawType;
        // Lines are appended to any custom lines already held. replaceCustomLines clears them
        // first.
        if (lines != null) {
            for (String l : lines) {
                addCustomProperty(l);
            }
        }
    }

    @Override
    public void setTextRectangle(long w, long h) {
        this.textRubberBandWidth = w;
        this.textRubberBandHeight = h;
    }

    @Override
    public void saveTextRubberBand() {
        savedTextRubberBandWidth = textRubberBandWidth;
        savedTextRubberBandHeight = textRubberBandHeight;
    }

    @Override
    public long getTextBorderWidth() {
        // The rubber-band size is used only when rubber banding is allowed and the size is above
        // 0. Otherwise the item's own width applies, and the same holds for height.
        return allowTextRubberband && textRubberBandWidth > 0 ? textRubberBandWidth : w;
    }

    @Override
    public long getTextBorderHeight() {
        return allowTextRubberband && textRubberBandHeight > 0 ? textRubberBandHeight : h;
    }

    @Override
    public jiDimension getTextBorderDimension() {
        return new jiDimension(getTextBorderWidth(), getTextBorderHeight());
    }

    @Override
    public void setOverrideWidthHeight(int width, int height) {
        this.overrideWidth = width;
        this.overrideHeight = height;
        // A width or height of 0 or less is stored as the override but leaves w and h unchanged.
        if (width > 0) this.w = width;
        if (height > 0) this.h = height;
    }

    @Override
    public void setWidthExpression(String expr) {
        this.widthExpression = expr;
    }

    @Override
    public void setHeightExpression(String expr) {
        this.heightExpression = expr;
    }

    @Override
    public void setScaleFactor(double scale) {
        this.scaleFactor = scale;
    }

    @Override
    public void setKeepStampAspect(boolean tf) {
        this.keepStampAspect = tf;
    }

    @Override
    public boolean isKeepStampAspect() {
        return keepStampAspect;
    }

    @Override
    public String getAspectRatio() {
        return aspectRatio;
    }

    @Override
    public void setAspectRatio(String ar) {
        this.aspectRatio = ar;
    }

    @Override
    public boolean hasAspectRatio() {
        return aspectRatio != null && aspectRatio.length() > 0;
    }

    // ---------------------------------------------------------------- page

    public PageNumberProviderInterface getPageNumberProvider() {
        return pageNumberProvider;
    }

    @Override
    public void setPageNumber(int pn) {
        pageNumberProvider.setPageLocation(pn);
    }

    /**
     * The page of the annotation; a page beyond maxPages (when maxPages is above 0) is given as
     * the last page.
     */
    @Override
    public int getPageNumber(int maxPages) {
        int p = pageNumberProvider.getPageNumber();
        if (maxPages > 0 && p > maxPages) {
            p = maxPages;
        }
        return p;
    }

    @Override
    public boolean isPageSetAvailable() {
        return pageNumberProvider.isPageSetAvailable();
    }

    @Override
    public void setPageRange(String pr) {
        this.pageRange = pr;
    }

    @Override
    public String getPageRangeAsString() {
        // Without a range, the single page number is given as text, for example "3".
        return pageRange != null ? pageRange : Integer.toString(pageNumberProvider.getPageNumber());
    }

    @Override
    public void setPageURL(String url) {
        this.pageURL = url;
    }

    @Override
    public String getPageURL() {
        return pageURL;
    }

    @Override
    public void setOriginalPageSize(Dimension origDim) {
        this.originalPageSize = origDim == null ? null : new Dimension(origDim);
    }

    @Override
    public Dimension getOriginalPageSize() {
        // Before any original page size is set, the current page size stands in for it, which may
        // be null.
        return originalPageSize != null ? originalPageSize : pageSize;
    }

    @Override
    public void setPageSizeOnly(Dimension pageDim, int pageNumber) {
        this.pageSize = pageDim == null ? null : new Dimension(pageDim);
        // Only the first non-null page size becomes the original size. Later sizes change pageSize
        // alone. The Dimension copies keep a caller's later changes out of the item.
        if (this.originalPageSize == null && pageDim != null) {
            this.originalPageSize = new Dimension(pageDim);
        }
        // A page number of 0 or less leaves the page unchanged, so a size can be set without
        // moving the item.
        if (pageNumber > 0) {
            setPageNumber(pageNumber);
        }
    }

    @Override
    public Dimension getPageSize() {
        return pageSize;
    }

    @Override
    public boolean isHasPageSize() {
        return pageSize != null;
    }

    @Override
    public void setXYResolution(double x, double y, jiImageHeaderInterface.ImageType it) {
        this.xRes = x;
        this.yRes = y;
        this.imageType = it;
    }

    @Override
    public double getNormalisedXResolution() {
        // A missing X resolution falls back to the Y one, and to 0 when neither is known;
        // getNormalisedYResolution mirrors this.
        return xRes > 0 ? xRes : (yRes > 0 ? yRes : 0);
    }

    @Override
    public double getNormalisedYResolution() {
        return yRes > 0 ? yRes : (xRes > 0 ? xRes : 0);
    }

    @Override
    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    @Override
    public String getAttachmentId() {
        return attachmentId;
    }

    /** True when the annotation belongs to the given attachment, or both belong to none. */
    @Override
    public boolean isForAttachment(String requiredAttachmentId) {
        if (requiredAttachmentId == null) {
            return attachmentId == null;
        }
        return requiredAttachmentId.equals(attachmentId);
    }

    // ---------------------------------------------------------------- transformation

    public int getRotation() {
        return rotation;
    }

    @Override
    public void setRotation(int angle) {
        // Java's % keeps the sign of the left side, so 360 is added before the second %. This
        // brings any angle into 0..359. For example -90 gives 270 and 450 gives 90.
        this.rotation = ((angle % 360) + 360) % 360;
    }

    @Override
    public void setRotationOnLoad(int anx) {
        setRotation(anx);
        // The saved rotation is the normalised value, so a loaded 450 is recorded as 90.
        this.originalSavedRotation = this.rotation;
        this.rotationSetOnLoad = true;
    }

    @Override
    public void setTextRotation(int tRot) {
        // Same normalisation as setRotation: -45 becomes 315.
        this.textRotation = ((tRot % 360) + 360) % 360;
    }

    @Override
    public int getTextRotation() {
        return textRotation;
    }

    @Override
    public void setFlip(int t) {
        this.flip = t;
    }

    @Override
    public int getFlip() {
        return flip;
    }

    @Override
    public void setInvert(boolean t) {
        this.invert = t;
    }

    @Override
    public boolean isInvert() {
        return invert;
    }

    @Override
    public void setAngleFlip(boolean a) {
        this.angleFlip = a;
    }

    @Override
    public boolean isAngleFlip() {
        return angleFlip;
    }

    public void setAngleToolTip(double value) {
        this.angleValue = value;
    }

    public void setRulerToolTip(double value) {
        this.rulerValue = value;
    }

    // ---------------------------------------------------------------- line and colour

    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setFillColor(Color c) {
        this.fillColor = c;
    }

    @Override
    public Color getFillColor() {
        return fillColor;
    }

    @Override
    public void setBorderColor(Color bordercolor) {
        this.borderColor = bordercolor;
    }

    @Override
    public Color getBorderColor() {
        return borderColor;
    }

    @Override
    public void setBorderWidth(int bw) {
        this.borderWidth = bw;
    }

    @Override
    public int getBorderWidth() {
        return borderWidth;
    }

    @Override
    public void setBorder(boolean tf) {
        this.border = tf;
    }

    @Override
    public boolean isBorder() {
        return border;
    }

    @Override
    public void setLineWidth(int lw) {
        this.lineWidth = lw;
        // The first width ever set is remembered as the original, unless setOrigLineWidth has
        // already given one. Later changes leave that original alone.
        if (origLineWidth < 0) {
            origLineWidth = lw;
        }
    }

    @Override
    public int getLineWidth() {
        return lineWidth;
    }

    @Override
    public void setOrigLineWidth(int lw) {
        this.origLineWidth = lw;
    }

    /** The line width as saved: the width given on load when there was one. */
    @Override
    public int getActualLineWidth() {
        // If no original width has been recorded, the current width is returned.
        return origLineWidth >= 0 ? origLineWidth : lineWidth;
    }

    /** Keeps the line width at 1 or more. */
    @Override
    public void checkLineWidth() {
        if (lineWidth < 1) {
            lineWidth = 1;
        }
    }

    @Override
    public void setArrowHeadSize(int ahead) {
        this.arrowHeadSize = ahead;
    }

    @Override
    public int getArrowHeadSize() {
        return arrowHeadSize;
    }

    @Override
    public void setLineTransparent(boolean tf) {
        this.lineTransparent = tf;
    }

    @Override
    public boolean isLineTransparent() {
        return lineTransparent;
    }

    @Override
    public void setTransparent(boolean tf) {
        this.transparent = tf;
    }

    @Override
    public boolean isTransparent() {
        return transparent;
    }

    public void setFilled(boolean tf) {
        this.filled = tf;
    }

    @Override
    public boolean isFilled() {
        return filled;
    }

    @Override
    public void setBlankout(boolean tf) {
        this.blankout = tf;
    }

    @Override
    public boolean isBlankout() {
        return blankout;
    }

    @Override
    public void setUnderlay(boolean underlay) {
        this.underlay = underlay;
    }

    @Override
    public boolean isUnderlay() {
        return underlay;
    }

    @Override
    public void setRedactionMode(int redactionMode) {
        this.redactionMode = redactionMode;
    }

    @Override
    public int getRedactionMode() {
        return redactionMode;
    }

    @Override
    public void setSelectColor(Color c) {
        this.selectColor = c;
    }

    @Override
    public Color getSelectColor() {
        return selectColor;
    }

    @Override
    public void setSelector(String selector) {
        this.selector = selector;
    }

    @Override
    public String getSelector() {
        return selector;
    }

    @Override
    public void setSelectable(boolean tf) {
        this.selectable = tf;
    }

    @Override
    public boolean isSelectable() {
        return selectable;
    }

    // ---------------------------------------------------------------- burning

    @Override
    public void setBurn(boolean tf) {
        this.burn = tf;
    }

    public boolean getBurn() {
        return burn;
    }

    @Override
    public void setBurnable(boolean tf) {
        this.burnable = tf;
    }

    @Override
    public boolean getBurnable() {
        return burnable;
    }

    @Override
    public void setBurnt(boolean tf) {
        this.burnt = tf;
    }

    @Override
    public boolean getBurnt() {
        return burnt;
    }

    public boolean isBurnt() {
        return burnt;
    }

    // ---------------------------------------------------------------- text and font

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(jiAnnotationParseHelper parseHelper, String text) {
        this.text = text;
        this.hasImage = false;
    }

    @Override
    public void setFontType(jiFontListItem fontType) {
        this.fontType = fontType;
        this.hasImage = false;
    }

    public jiFontListItem getFontType() {
        return fontType;
    }

    @Override
    public void setFontSourceName(String name) {
        this.fontSourceName = name;
    }

    @Override
    public String getFontSourceName() {
        return fontSourceName;
    }

    @Override
    public void setOrigFontSpec(String fontSpec) {
        this.origFontSpec = fontSpec;
    }

    @Override
    public String getOrigFontSpec() {
        return origFontSpec;
    }

    /** The font as used: name, height and style, in the form of the saved font spec. */
    @Override
    public String getActualFontSpec() {
        if (fontType == null) {
            // Without a resolved font type, the spec read on load is returned unchanged, possibly
            // null.
            return origFontSpec;
        }
        StringBuilder sb = new StringBuilder();
        // A height set in the viewer takes precedence over the font type's own. For example a bold
        // font of height 14 gives "name,14,bold".
        sb.append(fontType.fontName).append(',').append(actualFontHeight > 0 ? actualFontHeight : fontType.fontHeight);
        if (fontType.bold) sb.append(",bold");
        if (fontType.italic) sb.append(",italic");
        return sb.toString();
    }

    @Override
    public void setActualFontHeight(int height, int fwh) {
        this.actualFontHeight = height;
        this.actualFontHeightUnit = fwh;
    }

    @Override
    public int getActualFontHeight() {
        return actualFontHeight;
    }

    @Override
    public int getActualFontHeightUnit() {
        return actualFontHeightUnit;
    }

    @Override
    public void setOrigFontHeight(int fwh) {
        this.origFontHeight = fwh;
    }

    @Override
    public int getOrigFontHeight() {
        return origFontHeight;
    }

    @Override
    public void setTextScale(double scale) {
        this.textScale = scale;
        this.hasImage = false;
    }

    @Override
    public double getTextScale() {
        return textScale;
    }

    @Override
    public void setTextAlignment(int aln) {
        this.textAlignment = aln;
    }

    @Override
    public int getTextAlignment() {
        return textAlignment;
    }

    @Override
    public void setExtendedTextAlignment(int aln) {
        this.extendedTextAlignment = aln;
    }

    @Override
    public int getExtendedTextAlignment() {
        return extendedTextAlignment;
    }

    @Override
    public void setUnderline(boolean ul) {
        this.underline = ul;
    }

    @Override
    public boolean getUnderline() {
        return underline;
    }

    @Override
    public void setStrikeThrough(boolean strsh) {
        this.strikeThrough = strsh;
    }

    @Override
    public boolean getStrikeThrough() {
        return strikeThrough;
    }

    @Override
    public boolean isStrikeThroughReceived() {
        return strikeThroughReceived;
    }

    @Override
    public void setStrikeThroughReceived(boolean strsh) {
        this.strikeThroughReceived = strsh;
    }

    @Override
    public boolean isNewFont() {
        return font != null && font.isNewFont();
    }

    /** Loads the font of this annotation for the helper's component, keeping it for later draws. */
    @Override
    public ji.font.api.jiFontResource getFont(jiAnnotationParseHelper parseHelper, jiFontListItem theRequiredFontType,
            jiStatusListener statusListener) {
        // The font asked for comes first, then the item's own font, then the default annotation
        // font.
        jiFontListItem wanted = theRequiredFontType != null ? theRequiredFontType : fontType;
        if (wanted == null) {
            wanted = jiFontUtils.getAnnFont();
        }
        try {
            font = jiFontUtils.getFontResource(parseHelper == null ? null : parseHelper.getComponent(), parentId,
                    wanted, false, statusListener);
            // fontType changes only after a successful load. A failure keeps the old type, sets
            // imageError and leaves font null.
            fontType = wanted;
        } catch (Exception e) {
            imageError = true;
            font = null;
        }
        return font;
    }

    @Override
    public ji.font.api.jiFontResource getFontResource(jiAnnotationParseHelper parseHelper) {
        // The font is loaded on first use only. After a failed load, font is still null, so the
        // next call tries again.
        if (font == null) {
            getFont(parseHelper, fontType, null);
        }
        return font;
    }

    @Override
    public int getImageFontHeight(jiAnnotationParseHelper parseHelper, jiStatusListener statusListener) {
        if (font == null) {
            getFont(parseHelper, fontType, statusListener);
        }
        return font == null ? 0 : font.getFontHeight();
    }

    /**
     * Sets the text scale so the loaded font, at the header's resolution, has the font height the
     * annotation was saved with. Returns the font height in page pixels.
     */
    @Override
    public int setTextScaleFromFontHeight(jiAnnotationParseHelper parseHelper, jiImageHeaderInterface header,
            String customFontSourceDirectory, jiStatusListener statusListener) throws Exception {
        // A height set in the viewer takes precedence over the one read on load. When neither is
        // above 0, the plain font height is returned and the scale is left alone.
        int wantedHeight = actualFontHeight > 0 ? actualFontHeight : origFontHeight;
        if (wantedHeight <= 0) {
            return getImageFontHeight(parseHelper, statusListener);
        }
        // The header's resolution wins when it is above 0. Otherwise the annotation's own
        // resolution is used, which may be 0.
        double res = header != null && header.getYResolution() > 0 ? header.getYResolution() : getNormalisedYResolution();
        // With unit 1 the height is scaled by res / 72. For example 12 at 300 gives 50 pixels. Any
        // other unit, or no resolution, takes the height as pixels already.
        int pixelHeight = actualFontHeightUnit == 1 && res > 0 ? (int) Math.round(wantedHeight * res / 72.0) : wantedHeight;
        int fontHeight = getImageFontHeight(parseHelper, statusListener);
        // If the font failed to load its height is 0. The text scale is then left unchanged, but
        // the wanted pixel height is still returned.
        if (fontHeight > 0) {
            // The scale is the wanted height over the loaded font's height. For example 50 / 25
            // gives 2.0. setTextScale also clears hasImage, so the text is rendered again.
            setTextScale((double) pixelHeight / fontHeight);
        }
        return pixelHeight;
    }

    @Override
    public void setAllowTextRubberband(boolean tf) {
        this.allowTextRubberband = tf;
    }

    /** A text rubber band is saved only for text drawn straight or at a right angle. */
    @Override
    public boolean isAllowTextRubberbandForSave() {
        // The test is on the remainder, so -90 and 270 pass as well as 0 and 180.
        return allowTextRubberband && textInnerAngle % 90 == 0;
    }

    @Override
    public void setAllowTextRubberbandHeightAdjust(boolean tf) {
        this.allowTextRubberbandHeightAdjust = tf;
    }

    @Override
    public boolean isAllowTextRubberbandHeightAdjust() {
        return allowTextRubberbandHeightAdjust;
    }

    @Override
    public void setForceTextLimit(boolean ftr) {
        this.forceTextLimit = ftr;
    }

    // ---------------------------------------------------------------- labels, links, tips

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public boolean hasLabel() {
        return label != null && label.length() > 0;
    }

    @Override
    public void setDocId(String docId) {
        this.docId = docId;
    }

    @Override
    public String getDocId() {
        return docId;
    }

    @Override
    public void setCustomId(String id) {
        this.customId = id;
    }

    @Override
    public String getCustomId() {
        return customId;
    }

    @Override
    public boolean hasCustomId() {
        return customId != null && customId.length() > 0;
    }

    @Override
    public void setNoteId(String tt) {
        this.noteId = tt;
    }

    @Override
    public String getNoteId() {
        return noteId;
    }

    @Override
    public void setHyperlink(String url) {
        this.hyperlink = url;
    }

    public String getHyperlink(jiAnnotationParseHelper parseHelper) {
        return hyperlink;
    }

    @Override
    public boolean hasHyperlink() {
        return hyperlink != null && hyperlink.length() > 0;
    }

    @Override
    public void setHyperlinkSettings(String line, jiAnnotationParseHelper parseHelper) {
        this.hyperlinkSettings = line;
    }

    public String getHyperlinkSettings() {
        return hyperlinkSettings;
    }

    public boolean hasHyperlinkSettings(jiAnnotationParseHelper parseHelper) {
        return hyperlinkSettings != null && hyperlinkSettings.length() > 0;
    }

    @Override
    public void setToolTip(String text) {
        this.toolTip = text;
    }

    @Override
    public String getToolTip() {
        return toolTip;
    }

    @Override
    public boolean hasToolTip() {
        return (toolTip != null && toolTip.length() > 0) || (customToolTip != null && customToolTip.length() > 0);
    }

    @Override
    public void setCustomToolTip(String tooltip) {
        this.customToolTip = tooltip;
    }

    /**
     * The tooltip to show: the annotation's own tooltip where it prevails or where no custom one
     * is set, otherwise the custom tooltip; the label when neither is set.
     */
    @Override
    public String getDisplayableTooltip(String scheme, boolean annotationPrevails, jiAnnotationParseHelper parseHelper) {
        boolean hasOwn = toolTip != null && toolTip.length() > 0;
        boolean hasCustom = customToolTip != null && customToolTip.length() > 0;
        if (hasOwn && (annotationPrevails || !hasCustom)) {
            return toolTip;
        }
        if (hasCustom) {
            return customToolTip;
        }
        return label;
    }

    // ---------------------------------------------------------------- dates and users

    @Override
    public void setCreatedDate(Date dt, String dtStr, boolean ignoreExistingDate) {
        // The first date given is kept. A later call replaces it only with ignoreExistingDate, and
        // the date string is replaced together with the date.
        if (createdDate == null || ignoreExistingDate) {
            this.createdDate = dt;
            this.createdDateString = dtStr;
        }
    }

    @Override
    public void setCreatedDateString(String s) {
        this.createdDateString = s;
    }

    @Override
    public void setCreatedID(String id, boolean doesNotPaint) {
        this.createdId = id;
    }

    @Override
    public Date getCreatedDate() {
        return createdDate;
    }

    @Override
    public String getCreatedDateString() {
        // If no string was given, the Date's own toString form is used, and null when there is no
        // date either.
        return createdDateString != null ? createdDateString : (createdDate == null ? null : createdDate.toString());
    }

    @Override
    public String getCreatedId() {
        return createdId;
    }

    @Override
    public boolean isHasCreatedId() {
        return createdId != null && createdId.length() > 0;
    }

    @Override
    public void setModifiedDate(Date md, String mdString) {
        this.modifiedDate = md;
        this.modifiedDateString = mdString;
    }

    @Override
    public void setModifiedDateString(String mdString) {
        this.modifiedDateString = mdString;
    }

    @Override
    public Date getModifiedDate() {
        return modifiedDate;
    }

    @Override
    public String getModifiedDateString() {
        return modifiedDateString != null ? modifiedDateString : (modifiedDate == null ? null : modifiedDate.toString());
    }

    public void setModifiedId(String id) {
        this.modifiedId = id;
    }

    @Override
    public String getModifiedId() {
        return modifiedId;
    }

    @Override
    public boolean isHasModifiedId() {
        return modifiedId != null && modifiedId.length() > 0;
    }

    // ---------------------------------------------------------------- security

    @Override
    public void setSecurityModel(int securityModel) {
        this.securityModel = securityModel;
    }

    @Override
    public int getSecurityModel() {
        return securityModel;
    }

    @Override
    public void setItemSecurity(jiItemSecurity is) {
        this.secure = is;
    }

    @Override
    public jiItemSecurity getItemSecurity() {
        return secure;
    }

    /** True when the user owns the item; without an owner every user counts as owner. */
    private boolean owns(String user) {
        if (secure == null) return true;
        String owner = secure.getOwner();
        // An item without security, or with an empty owner, is treated as owned by every user. The
        // type id is passed so ownership can depend on the kind of item.
        return owner == null || owner.length() == 0 || secure.isOwner(user, securityModel, getTypeId());
    }

    @Override
    public boolean isCanDisplay(String user, boolean inContext) {
        return secure == null || secure.isRead() || owns(user);
    }

    @Override
    public boolean isCanEdit(String user, boolean inContext) {
        // A movable-only item can never be edited, even by its owner or with modify rights.
        return !movableOnly && (secure == null || secure.isModify() || owns(user));
    }

    @Override
    public boolean isCanDelete(String user, boolean inContext) {
        return secure == null || secure.isDelete() || owns(user);
    }

    @Override
    public boolean isCanPrint(String user, boolean inContext) {
        return secure == null || secure.isPrint() || owns(user);
    }

    public boolean isCanActivate(String user, boolean inContext) {
        return secure == null || secure.isExecute() || owns(user);
    }

    /**
     * An annotation may be saved unless saving is limited to changed items and it is unchanged, or
     * the viewer is only viewing.
     */
    @Override
    public boolean isCanSave(boolean limitsave, boolean viewMode, jiAnnotationParseHelper parseHelper) {
        // Temporary annotations and view mode always block saving, whatever limitsave says.
        if (viewMode || temporaryAnnotation) {
            return false;
        }
        // Without limitsave every other item may be saved. With it, only items whose status is not
        // STATUS_NO_CHANGE may be saved.
        return !limitsave || needsSavingStatus(parseHelper);
    }

    // ---------------------------------------------------------------- status and order

    @Override
    public void setStatus(int s) {
        this.status = s;
    }

    public int getStatus() {
        return status;
    }

    /** True when the annotation is new, changed or deleted since it was loaded. */
    @Override
    public boolean needsSavingStatus(jiAnnotationParseHelper parseHelper) {
        return getStatus() != STATUS_NO_CHANGE;
    }

    @Override
    public boolean isJustCreated() {
        return justCreated;
    }

    @Override
    public void setLoadedFromSource(boolean flag) {
        this.loadedFromSource = flag;
        // Marking an item as loaded clears justCreated. Clearing the flag later does not make the
        // item new again.
        if (flag) {
            justCreated = false;
        }
    }

    @Override
    public void setZOrder(int z) {
        this.zOrder = z;
    }

    @Override
    public int getZOrder() {
        return zOrder;
    }

    public void clearZOrder() {
        this.zOrder = 0;
    }

    @Override
    public void setOriginalZOrder(int preEditZOrder) {
        this.originalZOrder = preEditZOrder;
    }

    @Override
    public int getOriginalZOrder() {
        return originalZOrder;
    }

    public void setPreEditZOrder(int z) {
        this.preEditZOrder = z;
    }

    public int getPreEditZOrder() {
        return preEditZOrder;
    }

    public void resetPreEditZOrder() {
        this.preEditZOrder = -1;
    }

    @Override
    public void copyIgnoresZOrder() {
        this.copyIgnoresZOrder = true;
    }

    @Override
    public void setTemplateAnnotation(boolean tf) {
        this.template = tf;
    }

    @Override
    public boolean isTemplate() {
        return template;
    }

    @Override
    public void setPageRotationAnnotation(boolean tf) {
        this.pageRotationAnnotation = tf;
    }

    @Override
    public long getId() {
        return myId;
    }

    @Override
    public void setHashId(long id) {
        this.myHashId = id;
    }

    @Override
    public long getHashId() {
        return myHashId;
    }

    @Override
    public void setSource(int source) {
        this.source = source;
    }

    @Override
    public int getSource() {
        return source;
    }

    /** Gives this item a fresh id from the process-wide counter and returns it. */
    public long getNewId() {
        // The class lock makes the read and increment one step, so items made on different threads
        // never get the same id.
        synchronized (jiAbstractAnnotationItem.class) {
            myId = uniqueId++;
        }
        return myId;
    }

    public boolean isValidSaveAnnotation() {
        // Types 0 and below, including the unset 0 and the -1 from intTypeFromStr, are never
        // saved.
        return aType > 0;
    }

    public boolean canCopyAnnotation(String targetParentId) {
        return !temporaryAnnotation;
    }

    // ---------------------------------------------------------------- custom properties and parsing

    @Override
    public void addCustomProperty(String line) {
        if (line != null) {
            // Null lines are dropped here, so customLines never holds null and getCustomLine can
            // call indexOf safely.
            customLines.add(line);
        }
    }

    /** The value of a custom "name=value" line, by name in any case; null when absent. */
    @Override
    public String getCustomProperty(String property) {
        String line = getCustomLine(property);
        if (line == null) return null;
        int eq = line.indexOf('=');
        // A line without '=' gives "" rather than null, so a name present with no value can be
        // told from a missing name. The value is not trimmed.
        return eq < 0 ? "" : line.substring(eq + 1);
    }

    @Override
    public String getCustomLine(String propName) {
        if (propName == null) return null;
        for (String line : customLines) {
            int eq = line.indexOf('=');
            String name = eq < 0 ? line : line.substring(0, eq);
            // Names are compared trimmed and without regard to case. With duplicate names, the
            // first line added wins.
            if (name.trim().equalsIgnoreCase(propName.trim())) {
                return line;
            }
        }
        return null;
    }

    @Override
    public String[] getCustomProperties() {
        return customLines.toArray(new String[customLines.size()]);
    }

    @Override
    public String[] getCustomLines() {
        return getCustomProperties();
    }

    @Override
    public void removeCustomProperties() {
        customLines.clear();
    }

    @Override
    public void replaceCustomLines(String[] lines) throws Exception {
        customLines.clear();
        if (lines != null) {
            for (String l : lines) {
                addCustomProperty(l);
            }
        }
    }

    @Override
    public String[] getDocumentLines() {
        return documentLines.toArray(new String[documentLines.size()]);
    }

    @Override
    public void addDelayedParse(List<String> lines) {
        if (lines != null) {
            delayedLines.addAll(lines);
        }
    }

    @Override
    public void addDelayedParse(String lines) {
        if (lines != null) {
            // Splits on LF or CRLF. String.split drops trailing empty strings, so a final line
            // break adds no empty line.
            for (String l : lines.split("\r?\n")) {
                delayedLines.add(l);
            }
        }
    }

    @Override
    public boolean isUnparsedAnnotation() {
        return !delayedLines.isEmpty();
    }

    /**
     * Completes an annotation whose point lines were kept for later: the "Xn = value" and
     * "Yn = value" lines become the points of its polygon, converted from inches with the
     * annotation's resolution when the points were given in inches. Also records where the
     * annotation came from.
     */
    @Override
    public void finishParse(jiAnnotationParseHelper parseHelper, jiStatusListener statusListener, int source,
            String sourceName) {
        this.source = source;
        this.sourceName = sourceName;
        // Points are kept by index in a TreeMap, so they join the polygon in rising index order
        // whatever order the lines came in. For example "X2", "X1", "Y1", "Y2" gives point 1 and
        // then point 2. If an index appears twice for the same axis, the later line wins.
        java.util.TreeMap<Integer, double[]> points = new java.util.TreeMap<Integer, double[]>();
        for (String l : delayedLines) {
            int eq = l.indexOf('=');
            // A point line needs at least an axis letter and one index character before the '=',
            // so anything with '=' at position 0 or 1 is skipped.
            if (eq < 2) continue;
            String name = l.substring(0, eq).trim().toUpperCase(Locale.ENGLISH);
            char axis = name.charAt(0);
            if (axis != 'X' && axis != 'Y') continue;
            try {
                // Names like "XRES" or a value that is not a number throw NumberFormatException
                // and are skipped below. Other property lines in the delayed list are therefore
                // ignored rather than failing the parse.
                int n = Integer.parseInt(name.substring(1));
                double v = Double.parseDouble(l.substring(eq + 1).trim());
                double[] pt = points.get(n);
                if (pt == null) {
                    // NaN marks an axis that has not been read yet, so a point given only an X or
                    // only a Y can be told apart and left out.
                    pt = new double[] { Double.NaN, Double.NaN };
                    points.put(n, pt);
                }
                pt[axis == 'X' ? 0 : 1] = v;
            } catch (NumberFormatException e) {
                // not a point line
            }
        }
        // If no point line was found, an existing polygon is left as it is. The delayed lines are
        // still dropped and the item is still marked as loaded.
        if (!points.isEmpty()) {
            // With inches the values are multiplied by the resolution, falling back to the other
            // axis as getNormalisedXResolution does. For example X1 = 2.5 at 200 gives 500. With
            // no resolution at all the factor is 0 and every point lands on 0.
            double fx = fnPolygonInches ? getNormalisedXResolution() : 1.0;
            double fy = fnPolygonInches ? getNormalisedYResolution() : 1.0;
            jiPolygon p = new jiPolygon();
            for (double[] pt : points.values()) {
                if (!Double.isNaN(pt[0]) && !Double.isNaN(pt[1])) {
                    p.addPoint((int) Math.round(pt[0] * fx), (int) Math.round(pt[1] * fy));
                }
            }
            poly = p;
            boundingBox = null;
        }
        delayedLines.clear();
        setLoadedFromSource(true);
    }

    /**
     * A text summing up the saved state of the item; two items with the same signature save the
     * same.
     */
    public String getSignature(jiAnnotationParseHelper parseHelper) {
        StringBuilder sb = new StringBuilder();
        // Page 0 means no upper bound, so the stored page is used. Colours and lists enter the
        // signature through their toString form.
        sb.append(aType).append('|').append(drawType).append('|').append(getPageNumber(0)).append('|');
        sb.append(x).append(',').append(y).append(',').append(x2).append(',').append(y2).append(',');
        sb.append(w).append(',').append(h).append(',').append(rw).append(',').append(rh).append('|');
        if (poly != null) sb.append(poly.toSimpleString());
        sb.append('|').append(color).append('|').append(fillColor).append('|').append(lineWidth);
        sb.append('|').append(text).append('|').append(label).append('|').append(rotation).append('|').append(flip);
        sb.append('|').append(customLines);
        return sb.toString();
    }

    /** Copies the saved settings of this item onto another. */
    public void copyProperties(ji.annotate.api.jiAnnotationItem annoToUpdate, jiAnnotationParseHelper parseHelper) {
        // Other implementations of the interface are left untouched. No exception is raised for
        // them.
        if (!(annoToUpdate instanceof jiAbstractAnnotationItem)) {
            return;
        }
        jiAbstractAnnotationItem a = (jiAbstractAnnotationItem) annoToUpdate;
        // Dates, security, identity, status and sources are not copied; the target keeps its own.
        a.aType = aType; a.drawType = drawType;
        a.x = x; a.y = y; a.x2 = x2; a.y2 = y2; a.w = w; a.h = h; a.rw = rw; a.rh = rh;
        a.xOrig = xOrig; a.yOrig = yOrig;
        a.poly = poly == null ? null : poly.getCopy();
        a.pageSize = pageSize == null ? null : new Dimension(pageSize);
        a.originalPageSize = originalPageSize == null ? null : new Dimension(originalPageSize);
        a.xRes = xRes; a.yRes = yRes; a.imageType = imageType;
        a.rotation = rotation; a.textRotation = textRotation; a.textInnerAngle = textInnerAngle;
        a.flip = flip; a.invert = invert; a.angleFlip = angleFlip; a.scaleFactor = scaleFactor;
        a.color = color; a.fillColor = fillColor; a.borderColor = borderColor; a.lineWidth = lineWidth;
        a.origLineWidth = origLineWidth; a.borderWidth = borderWidth; a.arrowHeadSize = arrowHeadSize;
        a.border = border; a.filled = filled; a.transparent = transparent; a.lineTransparent = lineTransparent;
        a.blankout = blankout; a.underlay = underlay; a.redactionMode = redactionMode;
        a.text = text; a.fontType = fontType == null ? null : fontType.getCopy(); a.textScale = textScale;
        a.actualFontHeight = actualFontHeight; a.actualFontHeightUnit = actualFontHeightUnit;
        a.origFontHeight = origFontHeight; a.origFontSpec = origFontSpec; a.fontSourceName = fontSourceName;
        a.textAlignment = textAlignment; a.extendedTextAlignment = extendedTextAlignment;
        a.underline = underline; a.strikeThrough = strikeThrough;
        a.textRubberBandWidth = textRubberBandWidth; a.textRubberBandHeight = textRubberBandHeight;
        a.allowTextRubberband = allowTextRubberband;
        a.label = label; a.hyperlink = hyperlink; a.hyperlinkSettings = hyperlinkSettings;
        a.toolTip = toolTip; a.customToolTip = customToolTip;
        a.burn = burn; a.burnable = burnable; a.burnt = burnt;
        a.attachmentId = attachmentId; a.docId = docId; a.customId = customId; a.noteId = noteId;
        // After copyIgnoresZOrder() the target keeps its own z-order, so a copy can be placed
        // without taking the source's stacking position.
        if (!copyIgnoresZOrder) {
            a.zOrder = zOrder;
        }
        // The target's custom lines are replaced, not merged, so it ends with exactly the source's
        // lines.
        a.customLines.clear();
        a.customLines.addAll(customLines);
        // Page 0 means no upper bound, so the stored page is copied as it is.
        a.setPageNumber(getPageNumber(0));
    }

    /** A copy of this item that is not yet active on any page. */
    public ji.annotate.api.jiAnnotationItem getCopyInactive(jiAnnotationParseHelper parseHelper) {
        jiAbstractAnnotationItem copy = jiAnnotationItem.createAnnotation(label, parentId, fnSystem, securityModel);
        copyProperties(copy, parseHelper);
        // A fresh copy must not count as changed, so it is not saved merely for having been
        // copied.
        copy.setStatus(STATUS_NO_CHANGE);
        return copy;
    }

    public void setFnPolygonInches(boolean inches) {
        this.fnPolygonInches = inches;
    }

    protected boolean fnPolygonInches = false;

    // ---------------------------------------------------------------- names and checks

    /** The name of a type: the long upper-case name, or the short id used by the user interface. */
    public static String strTypeName(int type, boolean longName) {
        switch (type) {
        case RECTANGLE: return longName ? RECTANGLE_STR : ID_RECTANGLE;
        case OVAL: return longName ? OVAL_STR : ID_OVAL;
        case POLYGON: return longName ? POLYGON_STR : ID_POLYGON;
        case LINE: return longName ? LINE_STR : ID_LINE;
        case ARROW: return longName ? ARROW_STR : ID_ARROW;
        case OPEN_POLYGON: return longName ? OPEN_POLYGON_STR : ID_OPEN_POLYGON;
        case TEXT: return longName ? TEXT_STR : ID_TEXT;
        case NOTE: return longName ? NOTE_STR : ID_NOTE;
        case STAMP: return longName ? STAMP_STR : ID_STAMP;
        case FREEHAND: return longName ? FREEHAND_STR : ID_FREEHAND;
        case REDACT: return longName ? REDACT_STR : ID_REDACT;
        case REDACTPOLY: return longName ? REDACTPOLYGON_STR : ID_REDACT_POLYGON;
        case HIGHLIGHT: return longName ? HIGHLIGHT_STR : ID_HIGHLIGHT;
        case HIGHLIGHTPOLY: return longName ? HIGHLIGHTPOLYGON_STR : ID_HIGHLIGHT_POLYGON;
        // SELECT, DOCUMENT, ANNOTINFO and VERSION have a single name whatever longName is.
        case SELECT: return ID_SELECT;
        case CUSTOM: return longName ? CUSTOM_STR : ID_CUSTOM;
        case DOCUMENT: return DOCUMENT_STR;
        case SOLID_TEXT: return longName ? SOLIDTEXT_STR : ID_SOLID_TEXT;
        case ANNOTINFO: return ANNOTINFO_STR;
        case VERSION: return VERSION_STR;
        // An unknown type is given as its number in decimal, so a name is never null.
        default: return Integer.toString(type);
        }
    }

    /** The type name used by the page's script interface, or null for a type it does not know. */
    public static String getJavascriptAnnotationTypeName(int type) {
        switch (type) {
        case RECTANGLE: return RECTANGLE_STR;
        case OVAL: return OVAL_STR;
        // The script interface uses the short forms POLY, OPENPOLY, REDACTPOLY and HIGHLIGHTPOLY.
        case POLYGON: return POLY_STR;
        case LINE: return LINE_STR;
        case ARROW: return ARROW_STR;
        case OPEN_POLYGON: return OPENPOLY_STR;
        case TEXT: return TEXT_STR;
        case NOTE: return NOTE_STR;
        case STAMP: return STAMP_STR;
        case FREEHAND: return FREEHAND_STR;
        case REDACT: return REDACT_STR;
        case REDACTPOLY: return REDACTPOLY_STR;
        case HIGHLIGHT: return HIGHLIGHT_STR;
        case HIGHLIGHTPOLY: return HIGHLIGHTPOLY_STR;
        case SOLID_TEXT: return SOLIDTEXT_STR;
        case CUSTOM: return CUSTOM_STR;
        default: return null;
        }
    }

    /** The property lines of an annotation-info item for a page and the filter that read it. */
    public static String[] setAnnotInfoLines(int page, String filterId, String filterVersion) {
        // A null filter id or version gives an empty value rather than the text "null".
        return new String[] { ANNOTINFO_PROPERTYNAME_LABEL + "=" + ANNOTINFO_LABEL_VALUE,
                ANNOTINFO_PROPERTYNAME_PAGE + "=" + page,
                ANNOTINFO_PROPERTYNAME_FILTERID + "=" + (filterId == null ? "" : filterId),
                ANNOTINFO_PROPERTYNAME_FILTERVERSION_STR + "=" + (filterVersion == null ? "" : filterVersion) };
    }

    /** The text with control characters other than line breaks and tabs taken out. */
    protected String permittedText(String newText) {
        if (newText == null) return null;
        StringBuilder sb = new StringBuilder(newText.length());
        for (int i = 0; i < newText.length(); i++) {
            char c = newText.charAt(i);
            // Characters below 0x20 are dropped except LF, CR and tab; every character from 0x20
            // up is kept.
            if (c >= 0x20 || c == '\n' || c == '\r' || c == '\t') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Takes the hyperlink from the hyperlink settings line when none has been set directly. */
    protected void checkHyperlink(jiAnnotationParseHelper parseHelper) {
        if ((hyperlink == null || hyperlink.length() == 0) && hyperlinkSettings != null) {
            int eq = hyperlinkSettings.indexOf('=');
            // With a "name=value" settings line the part after the first '=' becomes the link; a
            // line without '=' is taken whole, trimmed.
            hyperlink = eq < 0 ? hyperlinkSettings.trim() : hyperlinkSettings.substring(eq + 1).trim();
        }
    }

    /**
     * The smallest whole divisor that brings a rectangle inside a page of width by height, or 1
     * when it fits already or no divisor up to 16 makes it fit. With whIsSize the third and
     * fourth values are a width and height, otherwise a second corner; the second corner is
     * tested only with testFarCorner.
     */
    protected int getAnnotationRectangleDivisor(long x, long y, long wOrX2, long hOrY2, boolean testFarCorner,
            boolean whIsSize, int width, int height, boolean isPDFImage, boolean isCaptureImage) {
        // With whIsSize the far corner is x + width. For example x 900 with width 300 gives 1200.
        // Otherwise the third and fourth values are taken as that corner directly.
        long farX = whIsSize ? x + wOrX2 : wOrX2;
        long farY = whIsSize ? y + hOrY2 : hOrY2;
        // Without testFarCorner only the top left corner x,y is checked against the page. A
        // rectangle that starts inside but runs off the page then still gives 1.
        long maxX = testFarCorner ? Math.max(x, farX) : x;
        long maxY = testFarCorner ? Math.max(y, farY) : y;
        return divisorFor(maxX, maxY, width, height, isPDFImage || isCaptureImage);
    }

    /** As getAnnotationRectangleDivisor, for every point of a polygon. */
    protected int getAnnotationPolygonDivisor(jiPolygon polygon, int width, int height, boolean isPDFImage,
            boolean isCaptureImage) {
        if (polygon == null || polygon.npoints == 0) return 1;
        // The polygon has at least one point here, so both maxima are replaced on the first pass
        // and MIN_VALUE is never returned to divisorFor.
        long maxX = Long.MIN_VALUE, maxY = Long.MIN_VALUE;
        for (int i = 0; i < polygon.npoints; i++) {
            maxX = Math.max(maxX, polygon.xpoints[i]);
            maxY = Math.max(maxY, polygon.ypoints[i]);
        }
        return divisorFor(maxX, maxY, width, height, isPDFImage || isCaptureImage);
    }

    /**
     * Rendered pages (PDF, captured images) may be a pixel short of their stated size, so one
     * pixel of slack is allowed there.
     */
    private static int divisorFor(long maxX, long maxY, int width, int height, boolean slack) {
        // A page is allowed one extra pixel only when slack is set. Width 1000 gives a limit of
        // 1001 for PDF or captured pages and 1000 otherwise.
        long limW = width + (slack ? 1 : 0);
        long limH = height + (slack ? 1 : 0);
        // A page size of zero or less cannot be tested, so it gives 1. A point already inside the
        // limits also gives 1.
        if (width <= 0 || height <= 0 || (maxX <= limW && maxY <= limH)) return 1;
        for (int d = 2; d <= 16; d++) {
            // Integer division rounds down. For a 1000 by 800 page with maxX 2500 and maxY 1200, d
            // = 2 gives 1250 (too wide) and d = 3 gives 833 and 400, so the result is 3.
            if (maxX / d <= limW && maxY / d <= limH) return d;
        }
        // If even 16 does not bring the point inside, the coordinates are left undivided.
        return 1;
    }

    // ---------------------------------------------------------------- further settings

    public String getParentId() {
        return parentId;
    }

    public boolean isTemporaryAnnotation() {
        return temporaryAnnotation;
    }

    /** Sets the font height only, in the unit already set. */
    public void setActualFontHeight(int height) {
        this.actualFontHeight = height;
    }

    /** True when the item was made in this viewer rather than loaded. */
    public boolean getCreatedByUser() {
        return !loadedFromSource;
    }

    public boolean isLoadedFromSource() {
        return loadedFromSource;
    }

    /** The thinnest line an annotation may have. */
    protected int minLineWidth() {
        return 1;
    }

    /** Drops the loaded font; it is loaded again when next needed. */
    protected void releaseFont() {
        font = null;
        hasImage = false;
    }

    /** True for text and notes of a FileNet annotation system. */
    public boolean isFileNetTextAnnotation() {
        return fnSystem > 0 && (aType == TEXT || aType == NOTE || aType == SOLID_TEXT);
    }

    public String getFnId() {
        return fnId;
    }

    public void setFnId(String fnId) {
        this.fnId = fnId;
    }

    public String getFnAnnotatedId() {
        return fnAnnotatedId;
    }

    public void setFnAnnotatedId(String annotatedId) {
        this.fnAnnotatedId = annotatedId;
    }

    public void setFNStamp(boolean isStamp) {
        this.fnStamp = isStamp;
    }

    /** The area the item covers, as FileNet stores it: the full bounds on the page. */
    public jiRectangle getFileNetRectangle() {
        return getItemBounds(true);
    }

    /** The item's own rectangle, before the rotation of its text. */
    public jiRectangle getFileNetUnrotatedRectangle() {
        return getRectangle(true);
    }

    /** The line width as it was stored (IDM), before any change in the viewer. */
    public int getStoredIDMLineWith() {
        return getActualLineWidth();
    }

    public boolean isFnPolygonInches() {
        return fnPolygonInches;
    }

    /**
     * The outline of a note: a rectangle whose bottom right corner is folded over by a quarter of
     * its shorter side.
     */
    public Polygon getNotePolygonAction(long x, long y, long width, long height) {
        // The fold is a quarter of the shorter side, computed on absolute values, with a minimum
        // of 1. For example 200 by 100 gives a fold of 25. Coordinates are cut to int when the
        // points are added.
        int fold = (int) Math.max(1, Math.min(Math.abs(width), Math.abs(height)) / 4);
        Polygon p = new Polygon();
        p.addPoint((int) x, (int) y);
        p.addPoint((int) (x + width), (int) y);
        p.addPoint((int) (x + width), (int) (y + height - fold));
        p.addPoint((int) (x + width - fold), (int) (y + height));
        p.addPoint((int) x, (int) (y + height));
        return p;
    }

    // ---------------------------------------------------------------- drawing, done by the subclass

    public abstract int getAnnotationOutOfBoundsDivisor(jiImageHeaderInterface imageHeader, String parentId,
            jiAnnotationParseHelper helper, boolean isPDFImage, boolean isCaptureImage);

    public abstract void divideAnnotationCoordinatesByDivisor(int divisor, jiImageHeaderInterface ih,
            jiStatusListener sl, jiAnnotationParseHelper h, String parentId);

    protected abstract boolean isReadPasswordOK();

    protected abstract boolean isModifyPasswordOK();

    protected abstract void clearCachedImage();

    public abstract int getLastResizedRotation();

    public abstract void reworkScaledImage();

    public abstract void releaseScaledImage();

    public abstract void clearTextImage(boolean clearAll);

    protected abstract String getCroppedTextTooltip();

    public abstract void setText(jiAnnotationParseHelper parseHelper, String newText, jiStatusListener trigger);

    public abstract boolean isFileNetTextAnnotationRotated();

    public abstract java.awt.Rectangle getActualImageRectangle();

    public abstract java.awt.Rectangle getUnrotatedImageRectangle();

    public abstract boolean isWangInternalImage();

    public abstract void resetSelection();

    /**
     * Dropped objects such as the font are rebuilt on demand. The delayed point lines are lost, so
     * finishParse afterwards builds no polygon from them.
     */
    public void releaseResources() {
        font = null;
        poly = null;
        boundingBox = null;
        delayedLines.clear();
    }
}
