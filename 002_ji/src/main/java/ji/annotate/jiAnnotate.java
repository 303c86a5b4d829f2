package ji.annotate;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.awt.VectorImpl;
import ji.awt.jiDimension;
import ji.awt.jiKeyEnumeration;
import ji.awt.jiPoint;
import ji.awt.jiRectangle;
import ji.awt.jiThread;
import ji.awt.jiVector;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.editmode.EditMode;
import ji.image.ColorInfo;
import ji.image.jiImageHandler;
import ji.image.jiImageHeader;
import ji.net.jiNetCache;
import ji.render.jiImage;
import ji.res.jiMsg;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.v1base.jiCanvas;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import ji.awt.jiPolygon;
import ji.graphic.jiGraphicsObject;
import java.util.HashMap;
import ji.v1event.jiDisplayEvent;
import java.awt.Color;
import ji.util.CommonUtil;
import java.awt.Polygon;
import java.awt.Component;
import ji.secure.jiItemPermission;
import ji.secure.jiItemSecurity;
import ji.util.jiUnitConversion;
import valritor.logging.jiLogManager.TraceParameter;
import java.io.FileNotFoundException;
import java.net.URL;
import ji.awt.jiThreadFactory;
import ji.document.datasource.LocalDocumentSource;
import ji.util.jiTimeUtil;
import ji.util.jiUtil2;
import ji.v1event.jiClipEvent;
import ji.v1event.jiStatusEvent;
import valritor.util.jiBaseUtil;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import ji.annotate.api.jiAnnotationFilter;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileUtils;
import ji.net.jiHttpResponse;
import ji.net.jiURLEncoder;
import ji.res.jiVersionUtils;
import ji.util.jiServerConnection;
import valritor.zip.jiZip;
import static valritor.logging.jiLogManager.TraceParameter.TRACE_ANNOT;
import java.util.Date;
import valritor.res.jiMsgConstants;

public class jiAnnotate {

    /**
     * Public constants used as option values by callers.
     */
    public static final int SELECTION_POINT_IMAGE_NO_RATIO = 999;
    /**
     * Pass labelsOrderPage to getAnnotationItems to sort by page, then y, x and Z-order; any other
     * value sorts by Z-order only.
     */
    public static final int labelsOrderOrdinal = 0;
    public static final int labelsOrderPage = 1;
    
    public boolean lineIsTransparent = false;
   
    private static final String FILNET_F_ID_RESPONSE = "RESPONSE";
    private static final String FILENET_STATUS = "status";
    private final jiAnnotateText textAnnotation;
    private final boolean userAdmin;
    private final String userId;

    private double scaleFactor;                            // Scale factor to apply when drawing annotation items.
    private int rotation = 0;                                  // Degrees of rotation to apply when drawing annotation items.
    private int flip;                                      // Flip value to apply when drawing annotation items.
    private jiRectangle visRect;                           // Current visible image area.
    private int fadePercent;                               // Fade percent for image on which to draw items.
    private boolean invert;                                // Whether to invert annotation item colours
    private boolean printing;                              // True if drawing annotation items for printed document.
    private boolean selectedResize = false;                        // True if this is a selection area (red outline).
    static	int	checkInt;                                   // Check this when any annotation changed.
    private jiDimension totalArea;             // Current image dimensions.
    
    private jiImageHeader                 ih = null;          // Access to image properties.

    private static int activePointSize = 10;            // Pixel size of selection points.
    private int drawingAnnotation = -1;                 // jiAnnotationItem to draw for selected annotation.
    private long drawingAnnotationId = -1;              // Id of jiAnnotationItem to draw for selected annotation.
    private int drawingPoint = -1;                      // jiPoint of jiAnnotationItem to draw for selected annotation.

    private final jiImageHandler myParent;                  // Interface to methods in the control.
    private jiDocument myGrandParent;               // Link to usual jiDocument array.

    private static int dashLength = 3;                  // Length for drawing dashed lines.
    private static int dashSpace = 2;                   // Space for drawing dashed lines.
    private int noteBorderWidth = 4;
    
    private double scaledScale;                    // Values used when drawing selected item
    private int scaledFlip;
    private int scaledRotation;
    private int scaledPage;
    private int scaledImageWidth;
    private int scaledImageHeight;
    private int oldScaledImageWidth;         // Used for centralising redrawn items.
    private int oldScaledImageHeight;        // Ditto.
    private long scrolledX;
    private long scrolledY;
    
    private static boolean wasCancelled = true;	// True if last paint was cancelled to complete another paint.
    private static boolean maintainAspect = true; // Keeps the current aspect ratio for resizing items
    
    private int pointDiff;	
    private int pointSize2;
    private int pointDiff2;
    
    private boolean toolActivated = false;				        // True when mouse within tool panel.
    private boolean thumbnail = false;                  // True when drawing thumbnail.
    private boolean newPointsOK = true;         // False until any selected point has been moved.
    /**
     * Set at the start of drawAnnotations and cleared in its finally block.
     */
    private boolean drawingBusy = false;            // True while annotations are being drawn.

    private jiCanvas imageStub;                 // Stub to refresh repeat images with.
    private boolean mouseEntered = false;               // Tooltip control.
    private boolean tipShowing = false;                 // Tooltip control.
    private jiThread tipTimer;                      // Thread when waiting to show a tip.
    private jiThread sendThread = null;                    // Thread when sync sending annotations.
    
    private long timeShow;                              // Time when tip timer started.
    
    private boolean dragging = false;
    private boolean moving = false;             // True if moving objects on the screen.
    private boolean drawingFreeHand = false;
    private int dragCount = 0;

    private static int minDelta = 2;		// Minimum distance to record a new point
    private int oldX = -1, oldY = -1;  // Last recorded point
    /**
     * Atomic because it may be read and set from more than one thread.
     */
    private final AtomicBoolean allowGraphics = new AtomicBoolean(true);
    
    private boolean useOldScale = false;        // True when adding an annotation
														// True when drawing selection stuff after stream array sent.
    private boolean sendWithErrors = false;	// True when an error encountered in send
    private boolean cancellingDialog = false; // This value is used to indicate that we are cancelling the dialog - because
														// of a timeout or error etc. - in which case we should ignore errors in Send Annotations

	private boolean someButtonsVisible = true;

    private double oldScale;                    // Used when auto scaling large images for perf.
    private jiRectangle subVisRect;                 // Intermediate rect when changing scale.

	private List<jiAnnotations> sendQueue = new ArrayList<jiAnnotations>();  
    
    private jiCacheFile                   fileCache = null;
    private jiAbstractAnnotateTranslator annTranslator; // Converts between old and new annot data models.
    private jiRectangle burnTileArea;
    private boolean printOrCopyVisible = false;
    private jiRectangle printOrCopyArea;
    private String tabString;

    private boolean pFrameGrabBut = true;

    private String oldHyperlink;
    private String oldHyperlinkSettings;
    private int currentHyperlinkType = -1;
    private int pFrameHyperPanelY = -1;
    private String newHyperLink;
    private String newHyperLinkSettings;
    
    private jiHyperlink[] hyperlinks;
    
    private int hfsw;
    private int hfsw2;
    private int hfsw21;
    private int hfsh;
    
    private int lastFocusStyle;
    
    private int sizingRectWidth;
    private boolean itemWasUpdated;
    private boolean                       generatingPage = false;
    
    private static String annotationEncoding;

    private boolean repeatToolPanel;
    
    private static final int toolPanelOffset = 3;
    private final String parentId;
    private String strSendErrors;
    private Map<String, jiAnnotationItem> selectItems;
    
    private int maxSavedZOrder;
    private int minSavedZOrder;
	private boolean dialogVisible = false;
	private boolean printOrCopyVisibleArea;
    private double printImageRatio = 1.0d;
    protected jiFNSecurityUsers fnUserList;
    private final int fnSystem;
    private boolean clipCopy;
	/**
	 * Atomic because it may be read and set from more than one thread.
	 */
	private final AtomicBoolean drawingBoundingPoints = new AtomicBoolean();
	private final AtomicBoolean drawingToolPanel = new AtomicBoolean();
   
    boolean noteHasFocus;           // Is the textfield currently in focus.

    private final Object[] TOOL_LOCK = new Object[0];

    private String savedNoteText;
    // Try and refocus the textfield on the key press location.
    private int caretPosition;
    private String extraHelpText = "";

    private jiPoint annotationStartingPoint;
    private final boolean allowHideNonEditableAnnots;
    private final boolean alwaysRoundDown;
    private boolean hidingBar;
    
	private String strRes(final int textId) {

		return jiMsg.strRes(textId, parentId);
	}


    /**
     * Whether the given annotation item may be dragged; always true.
     */
    public final boolean isCanDrag(jiAnnotationItem annot, jiDocument parentDoc) {

        return true;
    }


    /**
     * Displays a string in the status bar of the viewer,
     * using the configured status listener.
     * 
     * @param status the string to be displayed.
     */
    private final void showStatus(final String status) {

        try {
            if (myParent != null) {
                myParent.showStatus(status + "...");
            }
        } catch (final Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
    }
    
    /**
     * Returns null when there is no parent or the parent call fails; any failure is logged.
     */
    private final Dimension getRenderedPageSize() {

    	Dimension result;
    	
    	try {
            if (myParent != null) {
            	result = myParent.getRenderedPageSize();
            } else {
            	result = null;
            }
        } catch (final Exception ex) {
            jiLogManager.handleException(parentId, ex);
            result = null;
        }

        return result;
    }


    /**
     * Sets whether the page is being generated.
     * @param generatingPage 
     */
    public final void setGeneratingPage(final boolean generatingPage) {

        this.generatingPage = generatingPage;
    }


    /**
     * Used by intra-library components.
     * @param thumbnail true if we are using for drawing a thumbnail position and zoom window.
     */
    public final void setThumbnail(final boolean thumbnail) {

        this.thumbnail = thumbnail;
    }


    /**
     * @param alwaysRoundDown If true then use rounding routines in a consistent manner.
     */
    public jiAnnotate(final String parentId, final jiImageHandler parent, final int fnSystem, final boolean userAdmin,
    		final String userId, final boolean isTextAnnotEditable, final boolean thumbnail, final boolean alwaysRoundDown) {

    	this.parentId = parentId;
        this.fnSystem = fnSystem;
        this.userAdmin = userAdmin;
        this.userId = userId;
        this.myParent = parent;
        this.textAnnotation = new jiAnnotateText(parentId, userId, userAdmin, parent, isTextAnnotEditable);
        this.thumbnail = thumbnail;
        this.alwaysRoundDown = alwaysRoundDown;
        this.allowHideNonEditableAnnots = jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_HIDE_NONEDITABLE_ANNOTS);
    }


    /**
     * Constructor without an image handler and text annotation support.
     * @param alwaysRoundDown If true then use rounding routines in a consistent manner.
     */
    public jiAnnotate(String parentId, final int fnSystem, final boolean userAdmin, final String userId, final boolean alwaysRoundDown) {

    	this.parentId = parentId;
        this.fnSystem = fnSystem;
        this.userAdmin = userAdmin;
        this.userId = userId;
        this.textAnnotation = null;
        this.myParent = null;
        this.alwaysRoundDown = alwaysRoundDown;
        this.allowHideNonEditableAnnots = jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_HIDE_NONEDITABLE_ANNOTS);
    }

    public void setBurnTile(jiRectangle burnTileArea)
    {
    	this.burnTileArea = burnTileArea;
    }

    /**
     * A null printArea leaves the previously stored area in place; the two flags are always
     * updated.
     */
    public void setPrintOrCopyVisible(boolean printOrCopyVisible, jiRectangle printArea, boolean visibleArea)
    {
    	this.printOrCopyVisible = printOrCopyVisible;
    	this.printOrCopyVisibleArea = visibleArea;
    	// A new jiRectangle is built from printArea instead of storing the caller's reference.
    	if (printArea != null)
    	{
    		printOrCopyArea = new jiRectangle(printArea);
    	}
    }

    
    /**
     * Returns the annotation items filtered by page and type (a negative value matches any),
     * sorted by Z-order or, for labelsOrderPage, by page and position.
     */
    public static final jiAnnotationItem[] getAnnotationItems(final ji.annotate.api.jiAnnotations annots,
    		final int pageNum, final int type, final int sortedLabelsDisplayOrder) {

    	final List v = new ArrayList();

        if (annots != null && annots.getCount() > 0) {
            final jiKeyEnumeration kEnum = annots.getKeys();
            if (type < 0) {
                while (kEnum.hasMoreElements()) {
                    final jiAnnotationItem annotationItem = 
                    		(jiAnnotationItem)annots.getAnnotation(kEnum.nextElement());
                    if (pageNum < 0 ||
                    annotationItem.getPageNumber(pageNum) == pageNum) {
                        v.add(annotationItem);
                    }
                }
            } else {
                if (pageNum < 0) {
                    while (kEnum.hasMoreElements()) {
                        final jiAnnotationItem annotationItem = 
                        		(jiAnnotationItem)annots.getAnnotation(kEnum.nextElement());
                        if (annotationItem.getType() == type) {
                            v.add(annotationItem);
                        }
                    }
                } else {
                    while (kEnum.hasMoreElements()) {
                        final jiAnnotationItem annotationItem = 
                        		(jiAnnotationItem)annots.getAnnotation(kEnum.nextElement());
                        if (annotationItem.getPageNumber(pageNum) == pageNum &&
                                annotationItem.getType() == type) {
                            v.add(annotationItem);
                        }
                    }
                }
            }
        }
        
        final jiVector names = new VectorImpl();

        for (int i = 0; i < v.size(); i++) {
            final jiAnnotationItem temp = (jiAnnotationItem)v.get(i);
            String keyStr = "";
            // Every number in the key is left-padded with zeros to 10 digits so that comparing
            // keys as strings matches comparing them as numbers, e.g. Z-order 42 becomes
            // "0000000042" and sorts before 105 ("0000000105"). Any sortedLabelsDisplayOrder other
            // than labelsOrderPage falls through to the Z-order-only key.
            if (sortedLabelsDisplayOrder == labelsOrderPage) {
                String pgStr = "0000000000" + temp.getPageNumber(1);
                pgStr = pgStr.substring(pgStr.length() - 10, pgStr.length());
                final jiPoint xy = temp.getXY();
                String xStr = "0000000000" + xy.x;
                xStr = xStr.substring(xStr.length() - 10, xStr.length());
                String yStr = "0000000000" + xy.y;
                yStr = yStr.substring(yStr.length() - 10, yStr.length());
                String zOrderStr = "0000000000" + temp.getZOrder();
                zOrderStr = zOrderStr.substring(zOrderStr.length() - 10, zOrderStr.length());
                // The trailing ":" + i makes every key unique, so items sharing page, position,
                // Z-order and label still get separate entries and none is overwritten.
                keyStr = keyStr + temp.getPageNumber(1) + yStr + xStr + zOrderStr + ":" + 
                		temp.getLabel() + ":" + i;
            } else {
                String zOrderStr = "0000000000" + temp.getZOrder();
                zOrderStr = zOrderStr.substring(zOrderStr.length() - 10, zOrderStr.length());
                keyStr = keyStr + zOrderStr + ":" + temp.getLabel() + ":" + i;
            }
            names.put(keyStr, temp);
        }

        // The array is sized from the filtered list; this relies on the keys being unique, so that
        // the key enumeration yields exactly v.size() items.
        final jiAnnotationItem[] result = new jiAnnotationItem[v.size()];
        final jiKeyEnumeration enum1 = names.keys();
        for (int i = 0; enum1.hasMoreElements(); i++) {
            result[i] = (jiAnnotationItem)names.get(enum1.nextElement());
        }

        return result;
    }


    /**
     * Retrieves the annotation item from the given collection whose label
     * matches theName (case insensitive), searching the items in Z-order.
     * 
     * @return The first matching annotation item, or null if none matches.
     */
    public static jiAnnotationItem getAnnotationOnLabel(final ji.annotate.api.jiAnnotations annots, 
    		final String theName, final String logContextId) {

		jiAnnotationItem item = null;

        if (annots != null && annots.getCount() > 0) {
            final jiVector v = new VectorImpl();

            jiKeyEnumeration kEnum = annots.getKeys();
            int maxZOrder = 0;

            while (kEnum.hasMoreElements()) {
                final jiAnnotationItem annot = 
                		(jiAnnotationItem)annots.getAnnotation(kEnum.nextElement());
                maxZOrder = Math.max(maxZOrder, annot.getZOrder());
            }

            kEnum = annots.getKeys();

            // Non-drawable items get negative keys.
            int i = -2;

            while (kEnum.hasMoreElements()) {
				final jiAnnotationItem annot =
						(jiAnnotationItem) annots.getAnnotation(kEnum.nextElement());

				if (annot.isDrawableType()) {
					// Drawable items are keyed only by their Z-order, so two drawable items with
					// the same Z-order share one key.
					v.put("" + annot.getZOrder(), annot);
				} else {
					v.put("" + i--, annot);
				}
            }

			final jiKeyEnumeration enum1 = v.keys();
			final String normalizedTheName = jiUtil.toLowerCaseInCode(theName, 4, logContextId);
			final StringBuilder names = new StringBuilder();

			while (enum1.hasMoreElements()) {
				final jiAnnotationItem nextItem = (jiAnnotationItem) v.get(enum1.nextElement());

				if (jiUtil.toLowerCaseInCode(nextItem.getLabel(), 4, logContextId).equals(normalizedTheName)) {
					// Only the first match is kept; further matches are looked at only to list
					// their labels in the trace log.
					if (item == null) {
						item = nextItem;
					}

					// With TRACE_ANNOT on, the scan goes through all items to gather every
					// matching label for the log; otherwise it stops at the first match.
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
						names.append(" ").append(nextItem.getLabel());
					} else {
						// There is no need to continue looking for items if we are not in 
						//  TRACE_ANNOT, so jump out from loop:
						break;
					}
				}
			}// end while

            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT) && !names.toString().isEmpty()) {
				final String logMessage = "getAnnotationOnLabel: multiple annotation items found (Case insensitive check): "
						+ names.toString();
				jiLogManager.logText(logContextId, logMessage);
			}
        }

        return item;
    }

    
    /**
     * Linear search by id in collection order. Returns the first item whose id matches, or null
     * when annots is null or nothing matches.
     */
    public static jiAnnotationItem getAnnotationOnId(final ji.annotate.api.jiAnnotations annots,
    		final long id, final String logContextId) {

		jiAnnotationItem i = null;

        if (annots != null) {
            for (int idx = 0, sz = annots.size(); idx < sz; idx++) {
                i = (jiAnnotationItem)annots.getAnnotationAt(idx);

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                   jiLogManager.logText(logContextId, "getAnnotationOnId:  " + id +
                    		"; testing annot " + i.getId());

                if (i.getId() == id) {
                    return i;
                }

                // Reset after each miss so that, when no id matches, null is returned rather than
                // the last item tested.
                i = null;
            }
        }

        return i;
    }

// **********************************
// Code for drawing annotations on an image.
// **********************************

    public final void drawAnnotations(final jiImageHeader imageHeader, final Graphics g, final jiAnnotations annots,
    		final double scale, final int rotation, final int flip, final boolean invert, final int fadePercent,
    		final boolean printing, final jiAnnotationParseHelper helper, final jiRectangle visRect, final jiDimension totalRect,
    		final boolean drawEditableNoFilter, final boolean drawAll, final boolean drawEditableFiltered,
    		final boolean drawNonEditable, final int pageNumSrc, final jiStatusListener listener,
    		final jiNetCache netCache, final boolean forceCache, final ColorInfo colorInfo,
    		final boolean forceDraw, final int renderOption) throws Exception {

		Rectangle oldClip = null;

        try {
			drawingBusy = true;

			// The clip is saved only for plain Graphics; a jiImage target is not saved or restored
			// here. It is taken before the early returns so the finally block can always restore
			// it.
			if (g != null && !(g instanceof jiImage)) {
				oldClip = g.getClipBounds();
			}

			if (annots == null) {
				return;
			}

			// Runs before the count check, so an empty collection still clears the selection,
			// while a null collection leaves it unchanged.
			clearSelectItems();

            if (annots.getCount() <= 0) {
                return;
            }

            // These fields are overwritten on every call and are read by the per-item drawing, so
            // the settings of the latest call apply to this instance.
            this.scaleFactor = scale;

            if (g instanceof jiImage) {
               ((jiImage)g).setForceFileCaching(forceCache);
            }

            this.ih = imageHeader;
            this.rotation = rotation;
            this.flip = flip;
            // Inversion is applied only when the caller asks for it and
            // ALLOW_INVERT_ANNOTATION_COLOR is set for this parent.
            this.invert = invert && jiConfig.isSet(jiConfig.ALLOW_INVERT_ANNOTATION_COLOR, parentId);
            this.fadePercent = fadePercent;
            this.printing = printing;
            this.visRect = visRect;
            this.totalArea = totalRect;

            // Page numbers below 1 are treated as page 1.
            final int pageNum = Math.max(pageNumSrc, 1);
            int minZOrder;
            int maxZOrder;

            final jiVector sortedAnnots = new VectorImpl();

            // Non-editable items are drawn before the editable passes, so editable items end up on
            // top of them.
            if (drawNonEditable) {
                final jiKeyEnumeration keys = annots.getKeys();

                // Starting min at Integer.MAX_VALUE and max at 0 means that if no item qualifies,
                // the list stays empty and drawing is skipped.
                minZOrder = Integer.MAX_VALUE;
                maxZOrder = 0;

                while (keys.hasMoreElements()) {
					final jiAnnotationItem annotItem = (jiAnnotationItem) annots.getAnnotation(keys.nextElement());
					if (!isEditable(annotItem, helper)  && annotItem.getPageNumber(pageNum) == pageNum) {
						// Keyed by Z-order so drawAnnotationList can fetch the items in ascending
						// Z-order.
						sortedAnnots.put(Integer.toString(annotItem.getZOrder()), annotItem);
						
						 maxZOrder = Math.max(maxZOrder, annotItem.getZOrder());
	                    minZOrder = Math.min(minZOrder, annotItem.getZOrder());
					}
                }

                if (!sortedAnnots.isEmpty()) {
                    drawAnnotationList(imageHeader, sortedAnnots, g, helper, minZOrder, maxZOrder, pageNum, listener,
                            netCache, colorInfo, forceDraw, renderOption);
                }

            }

            if (drawEditableFiltered) {
                final jiKeyEnumeration keys = annots.getKeys();

                sortedAnnots.clear();

                minZOrder = Integer.MAX_VALUE;
                maxZOrder = 0;

                while (keys.hasMoreElements()) {
					final jiAnnotationItem annot = (jiAnnotationItem) annots.getAnnotation(keys.nextElement());
					boolean show = annot.getPageNumber(pageNum) == pageNum && isEditable(annot, helper);

					// In Redaction Edit mode only burn annotations may be shown.
					if (show && helper.getEditMode() == EditMode.REDACT && helper.isShowBurnOnlyAnnots()) {
						// In this mode the burn flag alone decides visibility, so burn items stay
						// visible and all others are hidden.
						show = annot.getBurn();
					}

					// Sticky notes are only drawn when printing them is requested.
					if (show && annot.getType() == jiAnnotationItem.NOTE && printing) {
						show = helper.getPrintingStickyNotes();
					}

					if (show) {
						sortedAnnots.put(Integer.toString(annot.getZOrder()), annot);

						maxZOrder = Math.max(maxZOrder, annot.getZOrder());
						minZOrder = Math.min(minZOrder, annot.getZOrder());
					}
                }

                if (!sortedAnnots.isEmpty()) {
                    // The clock is read only when render tracing is on; otherwise 0 is stored and
                    // never used.
                    final long nowTime =
                   		jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER) ? 
                   				System.currentTimeMillis() : 0;

                    drawAnnotationList(imageHeader, sortedAnnots, g, helper, minZOrder, maxZOrder, pageNum, listener,
                            netCache, colorInfo, forceDraw, renderOption);

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)) {
	    	            jiLogManager.logText(parentId, "drawing annot list took " + (System.currentTimeMillis() - nowTime) + "ms");
	    	        } 
                }
                else
                {
                	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER))
        	    		jiLogManager.logText(parentId, "not drawing annot list");
                }
            }

            if (drawAll) {
            	annots.getKeys();

                sortedAnnots.clear();

                // Min starts at the item count and max at 0.
                minZOrder = annots.getCount();
                maxZOrder = 0;

                if (sortedAnnots.size() > 0) {
                    drawAnnotationList(imageHeader, sortedAnnots, g, helper, minZOrder, maxZOrder, pageNum, listener,
                            netCache, colorInfo, forceDraw, renderOption);
                }
            }

            if (drawEditableNoFilter) {
                final jiKeyEnumeration keys = annots.getKeys();

                sortedAnnots.clear();

                // Here min starts at the item count instead of Integer.MAX_VALUE. Math.min still
                // lowers it to the smallest Z-order found.
                minZOrder = annots.getCount();
                maxZOrder = 0;

                while (keys.hasMoreElements()) {
                    final jiAnnotationItem annot =
                    		(jiAnnotationItem)annots.getAnnotation(keys.nextElement());

                    if (isEditable(annot, helper) && annot.getPageNumber(pageNum) == pageNum) {
                        sortedAnnots.put(Integer.toString(annot.getZOrder()), annot);
                        maxZOrder = Math.max(maxZOrder, annot.getZOrder());
                        minZOrder = Math.min(minZOrder, annot.getZOrder());
                    }
                }

                if (sortedAnnots.size() > 0) {
                    drawAnnotationList(imageHeader, sortedAnnots, g, helper, minZOrder, maxZOrder, pageNum, listener,
                            netCache, colorInfo, forceDraw, renderOption);
                }
            }
        } finally {
            // Runs on every exit, including the early returns and exceptions, so the caller's clip
            // is put back and drawingBusy is cleared.
            try {
                if (oldClip != null) {
                    g.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.height);
                }
            } catch (final Exception e) {
                jiLogManager.handleException(parentId, e);
            }

            drawingBusy = false;
        }
    }


    // Draws the items of sortedAnnots on the given page, in Z-order from minZOrder to maxZOrder.
    private final void drawAnnotationList(final jiImageHeader imageHeader, final jiVector sortedAnnots, final Graphics g, 
    		final jiAnnotationParseHelper helper, final int minZOrder, final int maxZOrder, 
    		final int pageNum, final jiStatusListener listener, final jiNetCache netCache, 
    		final ColorInfo colorInfo, final boolean forceDraw, final int renderOption)
    		throws Exception {

        // Walks every integer between minZOrder and maxZOrder and looks each one up by its string
        // key. Gaps yield null and are skipped, so the cost follows the Z-order range, not the
        // item count.
        for (int i = minZOrder; i <= maxZOrder; i++) {
            final jiAnnotationItem annot = (jiAnnotationItem)sortedAnnots.get(Integer.toString(i));

            // The page is checked again here, so a list built without a page filter still draws
            // only items on pageNum.
            if (annot != null	&& annot.getPageNumber(pageNum) == pageNum) {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER))
                {
	    	        long nowTime = System.currentTimeMillis();
	    	        
	    	        drawAnnotation(imageHeader, g, annot, helper, pageNum, listener, netCache, false, false, 0, colorInfo, forceDraw, renderOption);
    	            
	    	        jiLogManager.logText(parentId, "drawing annot took " + (System.currentTimeMillis() - nowTime) + "ms");
                }
                else
                {
                	drawAnnotation(imageHeader, g, annot, helper, pageNum, listener,
                    		netCache, false, false, 0, colorInfo, forceDraw, renderOption);	
                }
            }
        }
    }
    
    
    /**
     * Set the visible area property.
     * @param vis The visible rectangle, the area currently visible on the display.
     */
    public final void setScreenParameters(final jiRectangle vis) {

        this.visRect = vis;
    }

    
    /**
     * Draw an annotation item.
     * @param imageHeader Image header associated with the item.
     * @param graphics The graphics context to draw on.
     * @param annotationItem The annotation item to be drawn.
     * @param annots The collection of annotation items this item is associated with.
     * @param scale The scale to draw the item.
     * @param rotation The rotation to draw the item at.
     * @param flip The flip to draw the item at.
     * @param invert Whether the annotation data should be inverted when drawn.
     * @param vis The visible rectangle, the area currently visible on the display.
     * @param pageNumSrc The page to draw.
     * @param listener The Status listener for reporting on download progress, can be null.
     * @param forceDraw Whether to draw the item regardless of its editability.
     * @throws Exception
     */
    public final void drawAnnotation(final jiImageHeader imageHeader, final Graphics graphics, final jiAnnotationItem annotationItem, 
    		final jiAnnotations annots, final double scale, final int rotation, final int flip, boolean invert, 
    		final jiRectangle bounds, final jiRectangle horizontalFlipBounds, final int fadePercent, final boolean printing, 
    		final jiDocument parentDoc, final jiRectangle vis, final jiDimension totalRect, final jiRectangle fillAreaRect,  
    		final boolean drawEditable, final boolean drawAll, final boolean drawNonEditables, 
    		final int renderOption, final int modifyFlags, final int pageNumSrc, final jiStatusListener listener, 
    		final jiNetCache netCache, final boolean forceDraw, final boolean forceReload, final int renderOption1, 
    		final boolean forceCache, final boolean lineIsTransparent, final int drawingRotoOption) throws Exception 
    {

        Rectangle oldClip = null;

        try {
            if (graphics != null && !(graphics instanceof jiImage)) {
                oldClip = graphics.getClipBounds();
            }

            if (annotationItem == null) {
                return;
            }

            this.scaleFactor = scale;
            this.ih = imageHeader;
            this.rotation = rotation;
            this.flip = flip;
            this.invert = invert && jiConfig.isSet(jiConfig.ALLOW_INVERT_ANNOTATION_COLOR, parentId);
            this.fadePercent = fadePercent;
            this.printing = printing;
            this.visRect = vis;
            this.totalArea = totalRect;
            	
            // The instanceof test already rules out null; the null check is redundant.
            if (graphics != null && graphics instanceof jiImage) {
               ((jiImage) graphics).setForceFileCaching(forceCache);
            }

            final int pageNum = Math.max(pageNumSrc, 1);
            // Editability rules: drawNonEditables set means draw nothing unless forced. Otherwise
            // an editable item needs drawEditable, a non-editable item needs drawAll, and
            // forceDraw overrides all of these.
            boolean proceed = !drawNonEditables;

			if (!drawEditable && isEditable(annotationItem, parentDoc)) {
				proceed = false;
			}

			if (!drawAll && !isEditable(annotationItem, parentDoc)) {
				proceed = false;
			}

			if (forceDraw)
			{
				proceed = true;
			}
            if (proceed) {
                drawAnnotation(imageHeader, graphics, annotationItem, parentDoc, pageNum, listener, 
                		netCache, forceDraw, forceReload, renderOption1, null, lineIsTransparent, drawingRotoOption);
            }
        } catch (final Exception e) {
            try {
                if (oldClip != null) {
                    graphics.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.height);
                }
            } catch (final Exception e1) {
               jiLogManager.handleException(parentId, e1);
            }

            jiLogManager.handleException(parentId, e);
        }
    }


	/**
	 * Whether the annotation is editable for the given user.
	 */
	private final boolean isEditable(final jiAnnotationItem annot, final jiAnnotationParseHelper helper) {
		// Even when the user would otherwise be allowed to edit, burnt and blank-out items are
		// never editable.
		boolean isEditable = annot.isCanEdit(helper.getUserId(), helper.isUserAdmin());

		if (isEditable && annot.isBurnt()) {
			isEditable = false;
		}

		if (isEditable && annot.isBlankout()) {
			isEditable = false;
		}

		return isEditable;
	}

// **********************************
// Other methods exposed through the API
// **********************************

    /**
     * Getter to retrieve whether the user chose to hide annotations.
     * 
     * @return whether the user chose to hide annotations, false in general.
     */
    public final boolean isHideAnnotations() {

        // Defaults to false when there is no parent, since visibility is then unknown.
        boolean result = false;
        
        if (myParent != null) {
            final boolean isShown = myParent.isShowAnnots();
            result = !isShown;
        }
        
        return result;
    }


    public final boolean isGeneratingPage() {

        return generatingPage;
    }


    /**
     * Stays true until clearItemWasUpdated is called.
     */
    public final boolean anyItemWasUpdated() {

        return itemWasUpdated;
    }


    public final void clearItemWasUpdated() {

        itemWasUpdated = false;
    }

	// end instance variables


	private final void drawAnnotation(jiImageHeader header, Graphics gr, jiAnnotationItem item, jiAnnotationParseHelper helper,
			int page, jiStatusListener p, jiNetCache listener, boolean selected,boolean showfocus, int action, 
			ColorInfo colorChange, boolean displayAll, int selectionStyle)
			throws Exception {
		// While burning, items whose source is 2 are never drawn.
		if (helper.isBurning() && item.getSource() == jiAnnotationItem.SOURCE_PDF) {
			return;
		}
		jiGraphicsObject graph = new jiGraphicsObject(gr, myParent, allowGraphics,
				helper.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATIONS_RESTRICT_OFFSCREEN_XOR_IMAGESIZE),
				colorChange);
		boolean semiTrans = helper.isAnnotationSemiTransparent(item, printing);
		boolean forceTransparency = false;
		if (helper.getEditMode() == EditMode.REDACT || forceTransparency) {
			boolean editable = item.isCanEdit(userId, userAdmin);
			boolean showTransparent = true;
			// A non-editable item is shown transparent only when hiding non-editable annotations
			// is allowed.
			if (!editable && !isAllowHideAllAnnots()) {
				showTransparent = false;
			}
			if (showTransparent && (!item.getBurn() || forceTransparency)) {
				// The transparency type sits in bits 8 to 15 of the config value, so 0x0100 gives
				// 1 for plain transparency and 0x0000 gives 0 for hatched. Any other value leaves
				// the item opaque.
				int transpMode= (helper.getDocumentConfig().getInt(jiDocumentConfig.BURNMODE_BURNABLEANNOTATIONS_TRANSPARENCY_TYPE)&0xFF00)>>8;
				if (transpMode == jiDocumentConfig.BURNMODE_TRANSPARENCY_HATCHED){ // hatched transparency
					graph.setTransparency(true);
					graph.setHatchedTransparency(true,(int)scrolledX,(int)scrolledY);
				}else if (transpMode==jiDocumentConfig.BURNMODE_TRANSPARENCY_BASIC){
					graph.setTransparency(true);
				}
			}
		}

		// Printing skips all temporary annotations. Thumbnails keep only temporary annotations of
		// kind 1, and only when search results are set to show on thumbs.
		if (printing) {
			if (item.isTemporaryAnnotation()) {
				return; // now excluded
			}
		} else if (thumbnail) { // special checks
			boolean thumbalbe = item.isTemporaryAnnotation(jiAnnotationItem.TEMP_ANNOTATION_TYPE_SEARCHRESULT);
			if (item.isTemporaryAnnotation() && !thumbalbe) {
				return;
			} else if (helper != null) {
				if (thumbalbe && !helper.getDocumentConfig().isSet(jiDocumentConfig.SEARCH_RESULTS_VISIBLE_ON_THUMBS)) {
					return;
				}
			}
		}
		if (myParent != null) {
			if (myParent.getParentDocument() != null && myParent.getParentDocument().isClosing()) {
				return;
			}
		}

		// annotations without a page size cannot be sized on separate thumbnails
		if (thumbnail) {
			boolean separateThumbs = false;
			if (helper != null) {
				separateThumbs = helper.isSeparateThumbnails();
			}
			if (separateThumbs && item.getPageSize() == null) {
				return; // unconfigured annot
			}
		} else {
			item.setXYResolution(header.getXResolution(), header.getYResolution(), header.getImageType());

			// The first viewed image size is recorded once as the original page size, except on
			// FILENET configurations.
			if (!jiDocumentConfig.getDocumentConfig(parentId).isSet(jiDocumentConfig.FILENET)
					&& item.getOriginalPageSize() == null) {
				if (header != null && header.getImageDimensions() != null
						&& header.getImageDimensions().getSize() != null) {
					item.setOriginalPageSize(header.getImageDimensions().getSize());
				}
			}

			Dimension annotPageSize = item.getPageSize();
			Dimension renderSize = getRenderedPageSize();
			// An item with no page size adopts the current render size. Its position is re-scaled
			// only when that size differs from the image size, or when temporary coordinates need
			// converting.
			if (annotPageSize == null) {
				if (!item.coordinatesNeedConverting()) {
					Dimension page1Size = header.getImageDimensions().getSize();
					if (!page1Size.equals(renderSize)) {
						item.setPageSizeOnly(page1Size, page);
					}
					item.setPageSize(renderSize, header.getXResolution(), header.getYResolution(), header.getImageType());
					item.setPageSizeChanged(true);
					if (!page1Size.equals(renderSize)) {
						setScaledPosition(p, item, header, helper);
					}
				} else {
					item.convertTemporaryAnnotationCoordinates(renderSize, header.getXResolution(), header.getYResolution());
					setScaledPosition(p, item, header, helper);
				}
				itemWasUpdated=true;
			} else if (renderSize != null && !annotPageSize.equals(renderSize)) {
				item.setPageSize(renderSize, header.getXResolution(), header.getYResolution(), header.getImageType()); // set latest size viewed
				item.setPageSizeChanged(true);
				setScaledPosition(p, item, header, helper);
			}
		}
		// now proceed normally - with active size
		if (!graph.isImage()) {
			if (visRect != null) {
				graph.addClip(visRect.getRect());
			}
		}
		// Page is clamped to at least 1 before it is compared with the item's page number.
		page = Math.max(page, 1);
		// While the selected item is being dragged, it is drawn as its selection outline.
		if (item.isSelected() && helper.isDraggingSelectedAnnotation()) {
			selected = true;
		}
		if (!item.isEnabled() || !item.isAnnotationValid() || item.getPageNumber(page) != page
				|| !item.isViewable(printing, userId, userAdmin)) {
			// Visibility is cleared only while a page is being generated, not on thumbnails, and
			// never for draw types 16 and 17.
			if (item.getDrawType() != jiAnnotationItem.CUSTOM && item.getDrawType() != jiAnnotationItem.DOCUMENT
					&& generatingPage && !thumbnail) {
				item.setNowVisible(false);
			}
			// Every exit after this point marks the item drawn and clears its ignore-next-clip
			// flag.
			item.setDrawDone(true);
			item.setIgnoreNextClip(false);
			return; // this item is invalid, exit quickly...
		} else {
			item.setThumbnail(thumbnail);
			if (!selected) { // if not drawing selected, reset selection draw states
				item.setFocusShown(false);
				item.setSelectionDrawn(false);
			}
			switch (item.getDrawType()) {
				case jiAnnotationItem.RECTANGLE:
					if (selected) {
						drawBoundingRectAction(graph, item, helper.getComponent(), showfocus, p, selectionStyle);
					} else {
						drawRectangle(header, graph, item, helper, p, semiTrans);
					}
					break;
				case jiAnnotationItem.OVAL:
					if (selected) {
						drawBoundingRectAction(graph, item, helper.getComponent(), showfocus, p, selectionStyle);
					} else {
						drawOval(header, graph, item, helper, p, true, semiTrans);
					}
					break;
				case jiAnnotationItem.POLYGON:
				case jiAnnotationItem.OPEN_POLYGON: {
					// Type 8 polygons are drawn with no fade. The finally block puts the shared
					// fadePercent back even if drawing throws, so later items keep their fade.
					int fadeOver = fadePercent;
					if (item.getType() == jiAnnotationItem.NOTE) {
						fadePercent = 0;
					}
					try {
						if (selected) {
							drawBoundingRectAction(graph, item, helper.getComponent(), showfocus, p, selectionStyle);
						} else {
							drawPolygon(header, graph, item, helper, p, semiTrans);
						}
					} finally {
						if (item.getType() == jiAnnotationItem.NOTE) {
							fadePercent = fadeOver;
						}
					}
				}
				break;
				case jiAnnotationItem.LINE:
					if (selected) {
						drawBoundingRectAction(graph, item, helper.getComponent(), showfocus, p, selectionStyle);
					} else {
						drawLine(header, graph, item, helper, p, semiTrans);
					}
					break;
				case jiAnnotationItem.ARROW:
					if (selected) {
						drawBoundingRectAction(graph, item, helper.getComponent(), showfocus, p, selectionStyle);
					} else {
						if (semiTrans) {
							drawArrow(header, graph, item, helper, p, semiTrans);
						} else {
							drawLine(header, graph, item, helper, p, semiTrans);
						}
					}
					break;
				case jiAnnotationItem.TEXT:
				case jiAnnotationItem.STAMP: {
					if (selected) {
						drawBoundingRectAction(graph, item, helper.getComponent(), showfocus, p, selectionStyle);
					} else {
            // The border size is taken before drawing so a change made by the draw can be
            // detected. The item is then re-scaled and drawn a second time, and the flag is
            // cleared so this happens only once.
            jiDimension pbnd = item.getTextBorderDimension(); // for adjustments detection
						drawTextOrImageAnnotation(header, item, helper, page, p, listener, graph, semiTrans, displayAll, action);
            if (item.getDrawType()==jiAnnotationItem.TEXT&&item.isAllowTextRubberbandHeightAdjust()){
              jiDimension bnd=item.getTextBorderDimension();
              if ((bnd.width!=pbnd.width)||(bnd.height!=pbnd.height)){
								setScaledPosition(p,item, header, helper);
								drawTextOrImageAnnotation(header, item, helper, page, p, listener, graph, semiTrans, displayAll, action);              	
              }
						  item.setAllowTextRubberbandHeightAdjust(false);
            }
					}
				}
			}
			// The moved flag is cleared only when clipping is allowed at the current rotation.
			if (item.isAllowClipping(rotation)) {
				item.setMoved(false);
			}
		}
		item.setDrawDone(true);
		item.setIgnoreNextClip(false);
	}

    private void drawTextOrImageAnnotation(jiImageHeader header, jiAnnotationItem item,
			jiAnnotationParseHelper helper, int page, jiStatusListener p, jiNetCache cache, jiGraphicsObject graph, boolean semiTrans,
			boolean displayAll, int action) throws Exception{
		if(textAnnotation!=null){
			textAnnotation.drawImage(header, graph, item, helper, p, cache, page, this, parentId, visRect, printing,
					this.flip, scaleFactor, scaledScale, drawingAnnotation, drawingAnnotationId, fnSystem, thumbnail,
					generatingPage, this.isHideAnnotations(),
					isAllowHideAllAnnots(),
					invert,printImageRatio,clipCopy, 
					rotation,semiTrans,displayAll,action);
		}
	}

    private boolean isAllowHideAllAnnots(){
		return this.allowHideNonEditableAnnots;
	}

	

   /**
    * Indication method for selection points.
    * Returns the selection mapping of the point hit at x,y, 999 for a resize
    * point, or -1 if none is hit.
    */
   public final int getSelectionPoint(int x, int y, jiAnnotationItem item) {
   	int i = -1;
   	selectedResize=false;
   	if (item != null) {
   		try {
   			// The first selection point containing x,y wins, and only that hit updates the item's
   			// selected area.
   			for (int ii = 0, mi = -1, np = item.getNumSelectionPoints(); ii < np; ii++) {
   				if (item.getSelectionPoint(ii).contains(x, y)) {
   					mi=item.getSelectionMapping(ii);
   					// A negative mapping, or mapping 2 on a line or arrow, means a resize handle
   					// and is reported as 999.
   					if (mi<0){
   						mi=999;
   						selectedResize=true;
   					}else if ((item.getDrawType()==jiAnnotationItem.ARROW||item.getDrawType()==jiAnnotationItem.LINE)&&mi==2){
   						mi=999;
   						selectedResize=true;
   					}
   					// A resize hit on an item that is not a sizing rect counts as no hit.
   					// selectedResize is reset and -1 is returned.
   					if (selectedResize&&!item.isSizingRect()){
   						selectedResize=false;
   						return -1;
   					}				
   					item.setSelectedArea(ii);
   					return mi;
   				}
   			}
   		}catch(Exception mine){
   			jiLogManager.handleException(parentId,mine);
   		}
   	}
   	return i;
	}

	
	/**
	 * The reference polygon holds the shape as it was before the first resize and is set only
	 * while null. Every later resize scales from it, so repeated scales replace each other instead
	 * of compounding.
	 */
	private final void setReferencePoly(jiAnnotationItem item){
  	try{
  		if (item!=null){
  			switch (item.getDrawType()){
	  			case jiAnnotationItem.RECTANGLE:
	  				if (item.getReferencePoly()==null){
			  			jiRectangle d=item.getRectangle();
			  			jiPolygon dd=new jiPolygon();
			  			// The corner order must stay upper left, upper right, lower right, lower
			  			// left. The resize code takes the width from points 1 minus 0 and the
			  			// height from points 3 minus 0.
			  			dd.addPoint((int)d.x,(int)d.y);//upper left
			  			dd.addPoint((int)(d.x+d.width),(int)d.y);//upper right
			  			dd.addPoint((int)(d.x+d.width),(int)(d.y+d.height));//lower right
			  			dd.addPoint((int)d.x,(int)(d.y+d.height));//lower left
			  			item.setReferencePoly(dd);
	  			}
	  			break;
	  			case jiAnnotationItem.OVAL:
	  				if (item.getReferencePoly()==null){
		  			  jiPolygon f=new jiPolygon();
		  			  jiPoint xy=item.getXY();
		  			  long ww,hh;
		  			  ww=item.getRadiusW();
		  	  	  hh=item.getRadiusH();
		  	   	  f.addPoint(xy);
		  	   	  // For ovals the second point holds the two radii, not a coordinate. The resize
		  	   	  // code reads the radii back from index 1.
		  	   	  f.addPoint((int)ww,(int)hh);
		  	   	  item.setReferencePoly(f);
	  				}
	  				break;
	  			case jiAnnotationItem.POLYGON:
	  			case jiAnnotationItem.OPEN_POLYGON:	  			
	  					if (item.getReferencePoly()==null){
	  						item.setReferencePoly(item.getPolygon());
	  					}
	  					break;
	  			case jiAnnotationItem.LINE:
	  			case jiAnnotationItem.ARROW:
	  				if (item.getReferencePoly()==null){
	  	  			jiPoint da=item.getXY();
	  	  	  	jiPoint db=item.getXY2();
	  			    jiPolygon ff=new jiPolygon();
	  		   	  ff.addPoint(da);
	  		   	  ff.addPoint(db);
	  		   	  item.setReferencePoly(ff);
	  				}
	  	   	  break;
	  			case jiAnnotationItem.STAMP:
	  				if (item.getReferencePoly()==null){
		  				double dsc=item.getLastDisplayScale();
		  				jiRectangle rxx=item.getRectangle();
		             jiRectangle trob=new jiRectangle(rxx.x,rxx.y,(int)(rxx.width*dsc),(int)(rxx.height*dsc));
		             if (!item.isAutoScaleImage()){
		            	  // When the stamp does not auto-scale, the reference is its on-screen
		            	  // bounds rather than its stored size times the last display scale.
		            	  trob=new jiRectangle(getItemScreenBounds(item,ih).getRect());
		             } 
		  					jiPolygon ddd=new jiPolygon();
		  					ddd.addPoint((int)trob.x,(int)trob.y);//upper left
		  					ddd.addPoint((int)(trob.x+trob.width),(int)trob.y);//upper right
		  					ddd.addPoint((int)(trob.x+trob.width),(int)(trob.y+trob.height));//lower right
		  					ddd.addPoint((int)trob.x,(int)(trob.y+trob.height));//lower left
		  					item.setReferencePoly(ddd);
	  				}
	  				break; 	   	  
  			}
  		}
  	}catch(Exception jio){
  		jiLogManager.handleException(parentId,jio);
  	}
  }

	
  /**
   * Resizes the object to a scale passed in by some external 
   * global resize object.
   *
   * @param item - the annotation to be adjusted.
   * @param scalex - the horizontal scale by which the object is to be adjusted.
   *  scale=1.0 leaves unchanged.
   * @param scaley - the vertical scale by which the object is to be adjusted.
   * @param header - the image header giving the rendered size.
   * @param startx - horizontal size change used for image stamps.
   * @param starty - vertical size change used for image stamps.
   */
  public final void resizeAnnotation(jiAnnotationItem item, double scalex,double scaley, jiImageHeader header, int startx, int starty){
    try{
      if (item!=null) {
    	  int rx=0,ry=0;
	  		if (item.getType()==jiAnnotationItem.STAMP){
	  			// Type 9 always gets one averaged scale. With maintainAspect, lines and arrows are
	  			// averaged only when both axes changed, so (1.2, 0.8) becomes 1.0 on both. A
	  			// one-axis drag, such as (1.5, 1.0), stays independent.
	  			scalex=(scalex+scaley)/2.0;
	  			scaley=scalex;
	  		}else if (maintainAspect){
	  			if (item.getDrawType()==jiAnnotationItem.ARROW||
	  					item.getDrawType()==jiAnnotationItem.LINE){
	  				if (scalex!=1.0 && scaley!=1.0){
	    				scalex=(scalex+scaley)/2.0;
	    				scaley=scalex;
	  				}
	  			}else{
	    			scalex=(scalex+scaley)/2.0;
	    			scaley=scalex;
	  			}
	  		}
    	  item.setResized(true);
		  	switch(item.getDrawType()){
		    case jiAnnotationItem.RECTANGLE:{//rectangle resizing block...
		    	setReferencePoly(item);
		    	jiPolygon r4=item.getReferencePoly();
		    	jiRectangle provided=item.getRectangle();
		    	int[] xpoints=r4.getXPoints();
		    	int[] ypoints=r4.getYPoints();
		    	jiRectangle or=new jiRectangle(xpoints[0],ypoints[0],xpoints[1]-xpoints[0],ypoints[3]-ypoints[0]);//is original coordinate for rect
		    	jiRectangle bnd=new jiRectangle(provided); //copy of the bound before resizing
		    	provided.width=(long)(or.width*scalex);
		    	provided.height=(long)(or.height*scaley);
		    	// The rectangle is re-centred on its current bounds. With a reference width of
		    	// 100, a current width of 100 and a scale of 1.5, the width becomes 150 and x
		    	// moves left by 25.
		    	provided.x-=(provided.width-bnd.width)/2;
		    	provided.y-=(provided.height-bnd.height)/2;
		    	// A result under 20 on either side, or not strictly inside the rendered page, is
		    	// dropped without notice. The item keeps its old shape, although it is still
		    	// marked resized.
		    	if (provided.width>=20&&provided.height>=20){
		    		boolean goodbits=true;
		    		if (provided.x<=0){
		    			goodbits=false;
		    		}
		    		if (provided.y<=0){
		    			goodbits=false;
		    		}
		    		if (provided.x+provided.width>=header.renderWidth){
		    			goodbits=false;
		    		}
		    		if (provided.y+provided.height>=header.renderHeight){
		    			goodbits=false;
		    		}
		    		if (goodbits){
		    			if (item.getType()==jiAnnotationItem.STAMP){
	                item.setScaleFactor(((double)provided.width/item.getSourceWidth()));
	             }
		    			item.setRectangle(provided.x,provided.y,provided.width,provided.height);
		    			item.setReferenceSizeW(scalex);item.setReferenceSizeH(scaley);
				    }
		    	}
		      break;
		    }
	    	case jiAnnotationItem.OVAL:{
		    	setReferencePoly(item);
			  	jiPolygon r4=item.getReferencePoly();
			  	jiPoint pnt=item.getXY();
			  	long pntH=item.getRadiusW();
			  	long pntV=item.getRadiusH(); 
			  	int[] ax=r4.getXPoints();
			  	int[] ay=r4.getYPoints();
			  	pntH=(long)(ax[1]*scalex);
			  	pntV=(long)(ay[1]*scaley);
			  	if (pntH>=20&&pntV>=20){
	           boolean goodbits=true;
	           if (pnt.x-pntH<=0){
	              goodbits=false;
	           }
	           if (pnt.y-pntV<=0){
	              goodbits=false;
	           }
	          if (pnt.x+pntH>=header.renderWidth){
	             goodbits=false;
	           }
	           if (pnt.y+pntV>=header.renderHeight){
	             goodbits=false;
	           }
	           if (goodbits){
	      			item.setRadiusWH(pntH,pntV);
	      			item.setReferenceSizeW(scalex);item.setReferenceSizeH(scaley);
	          }
	         }
		    	break;
		    }
	    	case jiAnnotationItem.POLYGON:
	    	case jiAnnotationItem.OPEN_POLYGON:{
	    		setReferencePoly(item);
		    	jiPolygon r4=item.getReferencePoly();
		    	jiPolygon sized=item.getPolygon();
		    	int nPoints=sized.getNumPoints();
		    	int[] x=sized.getXPoints();
		    	int[] y=sized.getYPoints();
		    	int[] xx=r4.getXPoints();
		    	int[] yy=r4.getYPoints();
		    	Rectangle rc=r4.getBounds();
		    	// Each point is scaled about the centre of the reference bounds, so the shape
		    	// keeps that centre.
		    	rx=rc.x+(rc.width/2);
		    	ry=rc.y+(rc.height/2);
		    	for(int i=0;i<nPoints;i++){
		    		x[i]=rx+(int)((xx[i]-rx)*scalex);
		    		y[i]=ry+(int)((yy[i]-ry)*scaley);
		    	}
		    	jiPolygon p=new jiPolygon(x,y,nPoints);
		    	Rectangle r5=p.getBounds();
		    	if (r5.width>=20&&r5.height>=20){
	           boolean goodbits=true;
	           if (r5.x<=0){
	              goodbits=false;
	           }
	           if (r5.y<=0){
	              goodbits=false;
	           }
	          if (r5.x+r5.width>=header.renderWidth){
	             goodbits=false;
	           }
	           if (r5.y+r5.height>=header.renderHeight){
	             goodbits=false;
	           }
	           if (goodbits){
			    		item.setNewPolygon(p);
			    		item.setReferenceSizeW(scalex);item.setReferenceSizeH(scaley);
	           }
		    	}			  	
	    	}			  	
			  break;
		    case jiAnnotationItem.ARROW:
		    case jiAnnotationItem.LINE:{
		    	setReferencePoly(item);
			  	jiPolygon r4=item.getReferencePoly();
			  	jiPoint pnt1=item.getXY();
			  	jiPoint pnt2X=item.getXY2();
			  	int[] ax=r4.getXPoints();
			  	int[] ay=r4.getYPoints();
		  		// Each endpoint is scaled about the reference midpoint and stays on its own side
		  		// of it. Unlike the other shapes, the size test passes when either axis spans 20
		  		// or more.
		  		int xC=(ax[0]+ax[1])/2;
		  		int yC=(ay[0]+ay[1])/2;
		  		long xx;
			  	xx=Math.abs((long)((xC-ax[0])*scalex));
			  	if (pnt1.x<=xC){
			  		pnt1.x=xC-xx;
			  	}else{
			  		pnt1.x=xC+xx;
			  	}
			  	xx=Math.abs((long)((yC-ay[0])*scaley));
			  	if (pnt1.y<=yC){
			  		pnt1.y=yC-xx;
			  	}else{
			  		pnt1.y=yC+xx;
			  	}
			  	xx=Math.abs((long)((ax[1]-xC)*scalex));
			  	if (pnt2X.x>=xC){
			  		pnt2X.x=xC+xx;
			  	}else{
			  		pnt2X.x=xC-xx;
			  	}
			  	xx=Math.abs((long)((ay[1]-yC)*scaley));
			  	if (pnt2X.y>=yC){
			  		pnt2X.y=yC+xx;
			  	}else{
			  		pnt2X.y=yC-xx;
			  	}
			  	if (Math.abs(pnt2X.x-pnt1.x)>=20||Math.abs(pnt2X.y-pnt1.y)>=20){
	           boolean goodbits=true;
	           if (pnt1.x<=0){
	              goodbits=false;
	           }
	           if (pnt1.y<=0){
	              goodbits=false;
	           }
	          if (pnt2X.x<=0){
	             goodbits=false;
	           }
	           if (pnt2X.y<=0){
	             goodbits=false;
	           }
	          if (pnt1.x>=header.renderWidth){
	             goodbits=false;
	           }
	           if (pnt1.y>=header.renderHeight){
	             goodbits=false;
	           }
	          if (pnt2X.x>=header.renderWidth){
	             goodbits=false;
	           }
	           if (pnt2X.y>=header.renderHeight){
	             goodbits=false;
	           }
	          if (goodbits){
				  	  item.setXY(pnt1.x,pnt1.y);
				    	item.setXY2(pnt2X.x,pnt2X.y);
				    	item.setReferenceSizeW(scalex);item.setReferenceSizeH(scaley);
	          }
			  	}
			   }
			  break;
			case jiAnnotationItem.STAMP:{
				setReferencePoly(item);
				if (!item.isAutoScaleImage()){
		  		item.reworkScaledImage();			  		
		  	}
				jiRectangle provided=item.getRectangle();
				if (provided.width>=20&&provided.height>=20){
  				Dimension dd=item.getSourceImageSize();
  				double dsc=item.getLastDisplayScale();
          // startx and starty are size changes scaled by the last display scale. The size test
          // uses the rectangle before they are added, and the new size is not checked against the
          // page.
          long ww=(long)(provided.width+startx*dsc);
          long hh=(long)(provided.height+starty*dsc);
          if (item.isKeepStampAspect()){
            // With aspect kept, the axis with the larger change leads. For a 200x100 source and a
            // width of 300, the height becomes 150.
            if (startx>starty){
            	hh=(int)((double)ww*(double)dd.height/(double)dd.width);
            }else{
            	ww=(int)((double)hh*(double)dd.width/(double)dd.height);
            }
          }
          item.setRectangle(provided.x,provided.y,ww,hh);
          // The scale factor takes the display scale back out, so it relates the stamp to its
          // source image size.
          double fsx=((double)ww/(double)dd.width)/dsc;
          double fsy=((double)hh/(double)dd.height)/dsc;
          item.setScaleFactor(fsx);
          item.setReferenceSizeW(fsx);item.setReferenceSizeH(fsy);
        }
			}			    	
		 }
      }
    }catch(Exception jio){
    	jiLogManager.handleException(parentId,jio);
    }
    // This fires even when the item is null, when nothing changed, or after a logged exception.
    fireAnnotationUpdated(item);
  }

	
	/**
	 * Move selection point
	 */
	public final void moveSelectionPoint(int i, int dx, int dy, 
										jiAnnotationItem ai,
										int rotation,
										int flip,
										jiImageHeader ish) 
	{
		// Returns before any change or update event while busy.
		if(isBusy())
			return;
		
		if(ai != null)
		{
			try
			{
				switch(i)
				{
					// Index 999 means scaling the whole annotation rather than dragging one
					// handle. Only for 999 are dx and dy first mapped from screen direction to
					// image direction: rotation 90 negates dy, 180 negates both, 270 negates dx,
					// then flip bit 1 negates dx and bit 2 negates dy. Handles 0 to 3 use the raw
					// deltas here, and some shapes remap them further down.
					case 999:
					{
						switch(rotation)
						{
							case 90:
								dy = -dy;
							break;
							case 180:
								dx = -dx;
								dy = -dy;
							break;
							case 270:
								dx = -dx;								
							break;
						}
						
						if((flip & 1) > 0)
							dx = -dx;
						if((flip & 2) > 0)
							dy = -dy;
					}
				}
				
				int selPoints = 0;
				switch(ai.getDrawType())
				{
					case jiAnnotationItem.RECTANGLE:
					{
						// Handle 0 is top-left, 1 top-right, 2 bottom-right and 3 bottom-left.
						// Each handle moves its own edges and the opposite edges stay fixed.
						jiRectangle r = ai.getRectangle();
						
						switch(i)
						{
							case 0:
								r.x += dx;
								r.width -= dx;
								r.y += dy;
								r.height -= dy;
								ai.setResized(true);
							break;
							
							case 1:
								r.width += dx;
								r.y += dy;
								r.height -= dy;
								ai.setResized(true);
							break;

							case 2:
								r.width += dx;
								r.height += dy;
								ai.setResized(true);
							break;

							case 3:
								r.x += dx;
								r.width -= dx;
								r.height += dy;
								ai.setResized(true);
							break;
							
							case 999:
							{
								boolean resize = true;
								// Scale the annotation
								setReferencePoly(ai);
								
								Rectangle r1 = ai.getReferencePoly().getBounds();
								Rectangle r2 = ai.getRectangle().getRect();
								
								// The half-size is integer-divided before the delta is added. For
								// example, r2.width 100, dx 10 and r1.width 80 give |50 + 10| / 40
								// = 1.5.
								double scaleX = Math.abs((r2.width/2 + dx))/((double)(r1.width/2));
								double scaleY = Math.abs((r2.height/2 + dy))/((double)(r1.height/2));
									
								if(resize)
									resizeAnnotation(ai, scaleX, scaleY, ish, dx, dy);
							}
						}						
						// Cuts off the part left of 0 rather than moving the rectangle, so the
						// right edge stays where it was.
						if(r.x < 0)
						{
							r.width += r.x;
							r.x = 0;
						}
						if(r.y < 0)
						{
							r.height += r.y;
							r.y = 0;
						}
						// Clips the far edge to the rendered image. For example, renderWidth 500,
						// x 450 and width 80 give width 50.
						r.width = (r.x + r.width) > ish.renderWidth ? ish.renderWidth - r.x : r.width;
						r.height = (r.y + r.height) > ish.renderHeight ? ish.renderHeight - r.y : r.height;
						// Rectangles narrower or shorter than 20 are not written back, so the drag
						// has no effect.
						if(r.width >= 20 && r.height >= 20)
						{
							// For 999 the change is applied by resizeAnnotation, not by setting
							// the rectangle.
							if(i != 999)
							{
								ai.setRectangle(r.x, r.y, r.width, r.height);
								ai.setReferencePoly(null);
							}
						}		
					}					
					break;
					
					case jiAnnotationItem.OVAL:
					{
						jiPoint p = ai.getXY();
						long rw = ai.getRadiusW();
						long rh = ai.getRadiusH();
						
						// At 0 and 180 handle 0 is the top, 1 the right, 2 the left and 3 the
						// bottom radius. The 90 and 270 branch below maps the handles to the other
						// radius, and flip is not applied there.
						if(rotation == 0 || rotation == 180)
						{
							int moveX = rotation == 180 ? -dx : dx;
							int moveY = rotation == 180 ? -dy : dy;
							if((flip & 1) > 0)
							{
								moveX = -moveX;
							}
							if((flip & 2) > 0)
							{
								moveY = -moveY;
							}
							switch(i)
							{
								case 0:
									rh = (rh + (-moveY));
									ai.setResized(true);							
								break;
								case 1:
									rw = (rw + (moveX));
									ai.setResized(true);
								break;
								case 2:
									rw = (rw + (-moveX));
									ai.setResized(true);
								break;
								case 3:
									rh = (rh + (moveY));
									ai.setResized(true);
								break;
								case 999:
								{
									// 999 adds dx and dy, which were already remapped at the top,
									// not moveX and moveY.
									rw = (rw + (dx));
									rh = (rh + (dy));
									
									// Scale the annotation
									setReferencePoly(ai);
									jiPolygon polygon = ai.getReferencePoly();
									int[] xPoints = polygon.getXPoints();
									int[] yPoints = polygon.getYPoints();
									
									// The new radius is divided by point 1 of the reference
									// polygon to get the scale factor.
									double scaleX = rw / (double)xPoints[1];
									double scaleY = rh / (double)yPoints[1];
									
									resizeAnnotation(ai, scaleX, scaleY, ish, dx, dy);
								}
							}
							
							if(rw >= 20 && rh >= 20)
							{
								if(i != 999)
								{
									// only applied while the ellipse stays inside the rendered image
									boolean fits = true;
									if(p.x - rw <= 0)
										fits = false;
									if(p.y - rh <= 0)
										fits = false;
									if(p.x + rw >= ish.renderWidth)
										fits = false;
									if(p.y + rh >= ish.renderHeight)
										fits = false;
									if(fits)
									{
										ai.setRadiusWH(rw, rh);
										ai.setXY(p.x, p.y);
										ai.setReferencePoly(null);
									}
								}
							}
						}
						else
						{
							// Only the 0 and 180 branch checks that the ellipse stays inside the
							// rendered image before committing.
							int moveX = rotation == 270 ? -dx : dx;
							int moveY = rotation == 270 ? -dy : dy;
							switch(i)
							{
								case 0:
									rw = (rw + (-moveX));
									ai.setResized(true);
								break;
								case 1:
									rh = (rh + (-moveY));
									ai.setResized(true);
								break;
								case 2:
									rh = (rh + (moveY));
									ai.setResized(true);
								break;
								case 3:
									rw = (rw + (moveX));
									ai.setResized(true);
								break;
								case 999:
								{
									rw = (rw + (dx));
									rh = (rh + (dy));
									
									// Scale the annotation
									setReferencePoly(ai);
									jiPolygon polygon = ai.getReferencePoly();
									int[] xPoints = polygon.getXPoints();
									int[] yPoints = polygon.getYPoints();
									
									double scaleX = rw / (double)xPoints[1];
									double scaleY = rh / (double)yPoints[1];
									
									resizeAnnotation(ai, scaleX, scaleY, ish, dx, dy);
								}
							}
							if(rw >= 20 && rh >= 20)
							{
								if(i != 999)
								{
									ai.setRadiusWH(rw, rh);
									ai.setXY(p.x, p.y);
									ai.setReferencePoly(null);
								}
							}
						}
					}
					break;
					
					case jiAnnotationItem.POLYGON:					
					case jiAnnotationItem.OPEN_POLYGON:
					if(i == 999)
					{
						jiPolygon po = ai.getPolygon();
						setReferencePoly(ai);
						jiPolygon ori = ai.getReferencePoly();
						
						Rectangle r1 = ori.getBounds();
						Rectangle r2 = po.getBounds();
						
						double scaleX = Math.abs((r2.width/2 + dx))/((double)(r1.width/2));
						double scaleY = Math.abs((r2.height/2 + dy))/((double)(r1.height/2));
							
						resizeAnnotation(ai, scaleX, scaleY, ish, dx, dy);
					}
					else
					{
						jiPolygon po = ai.getPolygon();
						selPoints = po.getNumPoints();
						int[] xPoints = po.getXPoints();
						int[] yPoints = po.getYPoints();
						ai.setReferencePoly(null);
						// wrap the point index around the polygon
						if(i >= selPoints) i = 0;
						if(i < 0) i = selPoints - 1;
						// Edits the polygon's point arrays in place before a new polygon is built
						// from them.
						xPoints[i] += dx;
						yPoints[i] += dy;
						ai.setResized(true);
						ai.setNewPolygon(new jiPolygon(xPoints, yPoints, selPoints));
						ai.setReferencePoly(null);
					}
					
					// selPoints stays 0 for 999, so the angle tooltip is refreshed only when one
					// point of a three-point polygon is dragged.
					if(ai.isAngle())
					{
						if(selPoints == 3)
							ai.setAngleToolTip(ai.getAngleValue());
					}
					break;
					
					case jiAnnotationItem.LINE:
					case jiAnnotationItem.ARROW:
					{
						jiPoint f = ai.getXY();
						jiPoint l = ai.getXY2();
						// Handle 0 moves the start point and handle 1 the end point. Handle 2
						// shares the scaling path with 999, but its dx and dy were not remapped at
						// the top.
						switch(i)
						{
							case 0:
								ai.setReferencePoly(null);
								f.x = f.x + dx;
								f.y = f.y + dy;
								ai.setResized(true);
							break;
							case 1:
								ai.setReferencePoly(null);
								l.x = l.x + dx;
								l.y = l.y + dy;
								ai.setResized(true);
							break;							
							case 2:
							case 999:
							{
								setReferencePoly(ai);
								jiPolygon polygon = ai.getReferencePoly();
								
								int[] xPoints = polygon.getXPoints();
								int[] yPoints = polygon.getYPoints();
								
								double scaleX = 1.0;
								double scaleY = 1.0;
								
								try
								{
									// ensure no divide by zeros
									if(xPoints[1] != xPoints[0])
										scaleX = (dx + (Math.abs(l.x - f.x)/(double)2))/(Math.abs(xPoints[1] - xPoints[0])/(double)2);

									if(yPoints[1] != yPoints[0])
										scaleY = (dy + (Math.abs(l.y - f.y)/(double)2))/(Math.abs(yPoints[1] - yPoints[0])/(double)2);
								}
								catch (Exception e)
								{
									jiLogManager.handleException(parentId, e);
								}
								resizeAnnotation(ai, scaleX, scaleY, ish, dx, dy);
							}
						}
						
						// A line only needs 20 pixels along one axis, so purely horizontal or
						// vertical lines can still be committed.
						if((Math.abs(l.x - f.x) >= 20) || (Math.abs(l.y - f.y) >= 20))
						{
							if(i != 999 && i != 2)
							{
								ai.setXY(f.x, f.y);
								ai.setXY2(l.x, l.y);
								ai.setReferencePoly(null);
							}
						}

						if(ai.isRuler())
							ai.setRulerToolTip(ai.getRulerValue());
					}
					break;
					
					case jiAnnotationItem.TEXT:
						// Text annotations apply their own limits against the rendered image size.
						if(textAnnotation != null) textAnnotation.moveSelectionPoint(ai, i, dx, dy, rotation, flip, ish.renderWidth, ish.renderHeight);
					break;

					case jiAnnotationItem.STAMP:
					{
						// Stamps that allow rubber-band resizing follow the text annotation rules,
						// not the stamp logic below.
						if((textAnnotation != null) && (ai.isAllowStampRubberband()))
						{
							textAnnotation.moveSelectionPoint(ai, i, dx, dy, rotation, flip, ish.renderWidth, ish.renderHeight);
						}
						else
						{
							jiRectangle r = ai.getRectangle();
							
							Dimension srcSize = ai.getSourceImageSize();
							int annotationRotation = ai.getRotation();
							// The view rotation combines display and annotation rotation. At 90 or
							// 270 a horizontal drag changes the stamp's height and a vertical drag
							// its width.
							int viewRotation = jiUtil.getValidRotation(ai.getDisplayRotation() + annotationRotation);
							
							// size before the move
							long width = r.width;
							long height = r.height;
							// Stamps use a 40-pixel minimum per side, other shapes use 20.
							int minSize = 40;
							switch(i)
							{
								case 0:
									if(annotationRotation == 180)
									{
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.x += dx;
											r.height += dx;
											r.width += dy;
											r.y += dy;
										}
										else
										{
											r.y += dy;
											r.height += dy;
											r.width += dx;
											r.x += dx;
										}
									}
									else if(annotationRotation == 90)
									{
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.y += dy;
											r.width -= dy;
											r.height += dx;
											r.x += dx;
										}
										else
										{
											r.y += dy;
											r.height -= dy;
											r.x += dx;
											r.width += dx;
										}
									}
									else if(annotationRotation == 270)
									{																			
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.width += dy;
											r.y += dy;
											r.x += dx;
											r.height -= dx;
										}
										else
										{															
											r.width -= dx;
											r.height += dy;
											r.x += dx;
											r.y += dy;
										}
									}
									else
									{
										r.x += dx;
										r.y += dy;
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.width -= dy;
											r.height -= dx;
										}
										else
										{
											r.width -= dx;
											r.height -= dy;
										}
									}
									
									if(ai.isKeepStampAspect())
									{
										// Only one side is taken from the drag and the other
										// follows the source image ratio. For example, a source of
										// 200x100 with a new width of 120 gives height 60.
										if(width != r.width)
											r.height = (int)((double)r.width * srcSize.height / srcSize.width);
										else
											r.width = (int)((double)r.height * srcSize.width / srcSize.height);
									}
									
									if( (r.width >= minSize) && (r.height >= minSize))
									{
										ai.setResized(true);
										// With MAINTAIN_IMAGE_STAMP_ASPECT set, the stamp is not
										// rescaled here; only the rectangle is updated at the end.
										if(!jiConfig.isSet(ji.util.jiConfig.MAINTAIN_IMAGE_STAMP_ASPECT, parentId))
											resizeAnnotation(ai, 1, 1, ish, 0, 0);
									}
								
								break;
								
								case 1:
									if(annotationRotation == 180)
									{
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.y += dy;
											r.width += dy;
											r.height -= dx;
										}
										else
										{
											r.y += dy;
											r.height += dy;
											r.width -= dx;
										}
									}
									else if(annotationRotation == 90)
									{
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.width += dy;
											r.height += dx;
											r.x += dx;
										}
										else
										{
											r.x += dx;
											r.height += dy;
											r.width += dx;
										}
									}
									else if(annotationRotation == 270)
									{																			
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.width -= dy;
											r.x += dx;
											r.height -= dx;
										}
										else
										{															
											r.x += dx;
											r.width -= dx;
											r.height -= dy;
										}
									}
									else
									{																			
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.width -= dy;
											r.y += dy;
											r.height += dx;
										}
										else
										{															
											r.width += dx;
											r.y += dy;
											r.height -= dy;
										}
									}
									
									if(ai.isKeepStampAspect())
									{
										if(width != r.width)
											r.height = (int)((double)r.width * srcSize.height / srcSize.width);
										else
											r.width = (int)((double)r.height * srcSize.width / srcSize.height);
									}
									
									if( (r.width >= minSize) && (r.height >= minSize))
									{
										ai.setResized(true);
										if(!jiConfig.isSet(ji.util.jiConfig.MAINTAIN_IMAGE_STAMP_ASPECT, parentId))
											resizeAnnotation(ai, 1, 1, ish, 0, 0);
									}
									
								break;
								
								case 2:
									if(annotationRotation == 180)
									{
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.height -= dx;
											r.width -= dy;
										}
										else
										{
											r.width -= dx;
											r.height -= dy;
										}
									}
									else if(annotationRotation == 90)
									{
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.width += dy;
											r.height -= dx;
										}
										else
										{															
											r.width -= dx;
											r.height += dy;
										}
									}
									else if(annotationRotation == 270)
									{																			
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.width -= dy;
											r.height += dx;
										}
										else
										{															
											r.width += dx;
											r.height -= dy;
										}
									}
									else
									{																			
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.width += dy;
											r.height += dx;
										}
										else
										{															
											r.width += dx;
											r.height += dy;
										}
									}
									
									if(ai.isKeepStampAspect())
									{
										if(width != r.width)
											r.height = (int)((double)r.width * srcSize.height / srcSize.width);
										else
											r.width = (int)((double)r.height * srcSize.width / srcSize.height);
									}
									
									if( (r.width >= minSize) && (r.height >= minSize))
									{
										ai.setResized(true);
										if(!jiConfig.isSet(ji.util.jiConfig.MAINTAIN_IMAGE_STAMP_ASPECT, parentId))
											resizeAnnotation(ai, 1, 1, ish, 0, 0);
									}										
									
								break;
	
								
								case 3:
								{
									if(annotationRotation == 180)
									{
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.x += dx;
											r.height += dx;
											r.width -= dy;
										}
										else
										{
											r.height -= dy;
											r.width += dx;
											r.x += dx;
										}
									}
									else if(annotationRotation == 90)
									{
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.height -= dx;
											r.width -= dy;
											r.y += dy;
										}
										else
										{
											r.width -= dx;
											r.height -= dy;
											r.y += dy;
										}
									}
									else if(annotationRotation == 270)
									{																			
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.height += dx;
											r.width += dy;
											r.y += dy;
										}
										else
										{															
											r.width += dx;
											r.height += dy;
											r.y += dy;
										}
									}
									else
									{
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.x += dx;
											r.width += dy;
											r.height -= dx;
										}
										else
										{															
											r.x += dx;
											r.width -= dx;
											r.height += dy;
										}
									}
									if(ai.isKeepStampAspect())
									{
										if(width != r.width)
											r.height = (int)((double)r.width * srcSize.height / srcSize.width);
										else
											r.width = (int)((double)r.height * srcSize.width / srcSize.height);
									}
									
									if( (r.width >= minSize) && (r.height >= minSize))
									{
										ai.setResized(true);
										if(!jiConfig.isSet(ji.util.jiConfig.MAINTAIN_IMAGE_STAMP_ASPECT, parentId))
											resizeAnnotation(ai, 1, 1, ish, 0, 0);
									}
								}
								break;
								
								case 999:
								{
									// With SIMPLE_SELECTIONPOINT_COORD_CALCULATION set, the deltas
									// are only swapped for 90 and 270 view rotations. Otherwise
									// each pair of annotation and view rotation shifts x or y so
									// the handle follows the pointer.
									if(!jiConfig.isSet(ji.util.jiConfig.SIMPLE_SELECTIONPOINT_COORD_CALCULATION, parentId))
									{
										if(viewRotation == 0) 
										{
											r.width += dx;
											r.height += dy;
										}
										else
										{
											switch(annotationRotation)
											{
											case 0:
												switch(viewRotation)
												{
												case 90:
													r.y -= dy;
													r.width += dx;
													r.height += dy;
													break;
												case 180:
													r.x -= dx;
													r.y -= dy;
													r.width += dx;
													r.height += dy;
												break;
												case 270:
													r.x -= dx;
													r.width += dx;
													r.height += dy;
												break;
												}
											break;
											case 90:
												switch(viewRotation)
												{
												case 90:
													r.x += dx;
													r.width += dx;
													r.height += dy;
												break;
												case 180:
													r.x += dx;
													r.y -= dy;
													r.width += dx;
													r.height += dy;
												break;
												case 270:
													r.y -= dy;
													r.width += dx;
													r.height += dy;
												break;
												}
											break;
											case 180:
												switch(viewRotation)
												{
												case 90:
													r.y += dy;
													r.width += dx;
													r.height += dy;
												break;
												case 180:
													r.x += dx;
													r.y += dy;
													r.width += dx;
													r.height += dy;
												break;
												case 270:
													r.x += dx;
													r.width += dx;
													r.height += dy;
												break;
												}
											break;
											case 270:
												switch(viewRotation)
												{
												case 90:
													r.x -= dx;
													r.width += dx;
													r.height += dy;
												break;
												case 180:
													r.y += dy;
													r.x -= dx;
													r.width += dx;
													r.height += dy;
												break;
												case 270:
													r.y += dy;
													r.width += dx;
													r.height += dy;
												break;
												}
											break;
											}
										}
									}
									else
									{
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.width += dy;
											r.height += dx;
										}
										else
										{
											r.width += dx;
											r.height += dy;
										}
									}
									
									// keep the previous aspect ratio
									if(width != r.width)
										r.height = (int)((double)r.width * height / width);
									else
										r.width = (int)((double)r.height * width / height);
									if( (r.width >= minSize) && (r.height >= minSize))
									{
										ai.setResized(true);
										resizeAnnotation(ai, 1, 1, ish, 0, 0);
									}
								}
							}
							// Unlike the plain rectangle, a negative x or y is moved to 0 here
							// without shrinking width or height by the overhang.
							r.x = r.x < 0 ? 0 : r.x;
							r.y = r.y < 0 ? 0 : r.y;
							r.width = (r.x + r.width) > ish.renderWidth ? ish.renderWidth - r.x : r.width;
							r.height = (r.y + r.height) > ish.renderHeight ? ish.renderHeight - r.y : r.height;
							
							// In the 999 path isResized is only set when both sides reach minSize.
							// Items that are not resized never get the clamped rectangle written
							// back.
							if( (r.width >= minSize) && (r.height >= minSize) && ai.isResized())
							{
								ai.setRectangle(r.x, r.y, r.width, r.height);
								ai.setReferencePoly(null);
							}
						}
					}
					break;
				}
				// Runs after every draw type. Unknown draw types leave the item unchanged apart
				// from this.
				ai.resetBounding();
			}
			catch (Exception e)
			{
				jiLogManager.handleException(parentId, e);
			}
			// Fires even when the body threw and the exception was only logged, so listeners hear
			// of every call that gets past the busy check with a non-null item.
			fireAnnotationUpdated(ai);
		}
	}

    private static final int HOT_SPOT = 1;

    private static final int MIN_BOX = 6;

    public final jiAnnotationItem selectAnnotation(jiAnnotationItem annot, jiImageHeader imageHeader,
			int x, int y, jiAnnotations annotations, double scaleFactor, jiRectangle visibleRect,
			jiRectangle imageRect, int rotate, int flip, boolean includeRedactions,
			boolean includeAnnotations, int pageNumber, boolean type8only, boolean selectOnly,
			boolean openLinkOnly, jiDocument document) {
		jiAnnotationItem item = null;
		if(annotations != null) {
			try {
				int highestZOrder, lowestZOrder;
				// The cache is built only when it is null and is then reused whatever annotations,
				// pageNumber or type8only a later call passes. Call clearSelectItems whenever any
				// of these change, or stale items are hit-tested.
				if(selectItems == null) {
					selectItems = new HashMap<String, jiAnnotationItem>();
					annotations.checkZOrders();
					highestZOrder = 0;
					lowestZOrder = annotations.getCount();
					try {
						jiKeyEnumeration keys = annotations.getKeys();
						while(keys.hasMoreElements()) {
							item = (jiAnnotationItem) annotations.getAnnotation(keys.nextElement());
							if(item.getPageNumber(pageNumber) != pageNumber)
								continue;
							if(type8only) {
								if(item.getType() != jiAnnotationItem.NOTE)
									continue;
								if(isDisplayAnnotations(item))
									selectItems.put("" + item.getZOrder(), item);
								// Highest and lowest z-order follow every item on the page, shown
								// or not. With no items the range stays 0 down to getCount(), and
								// the loop below finds nothing in the cache.
								highestZOrder = Math.max(highestZOrder, item.getZOrder());
								lowestZOrder = Math.min(lowestZOrder, item.getZOrder());
							} else {
								if(isDisplayAnnotations(item))
									selectItems.put("" + item.getZOrder(), item);
								highestZOrder = Math.max(highestZOrder, item.getZOrder());
								lowestZOrder = Math.min(lowestZOrder, item.getZOrder());
							}
						}
					} catch (Exception theE) {
						jiLogManager.handleException(parentId, theE);
					}
					maxSavedZOrder = highestZOrder;
					minSavedZOrder = lowestZOrder;
				} else {
					highestZOrder = maxSavedZOrder;
					lowestZOrder = minSavedZOrder;
				}
				jiAnnotationItem oL = null;
				item = null;
				jiAnnotationItem saveItem = null;
				if(selectItems != null) {
					if(pageNumber < 1)
						pageNumber = Math.max(pageNumber, 1);
					this.ih = imageHeader;
					this.scaleFactor = scaleFactor;
					this.rotation = rotate;
					this.flip = flip;

					// Walk from the topmost z-order down to (and including) the lowest one
					lowestZOrder--;
					for(int i = highestZOrder; isValidAnnotationZOrderValue(i, lowestZOrder); i--) {
						boolean okToSelect = true;
						item = null;
						try {
							item = selectItems.get("" + i);
						} catch (Exception exx) {
							jiLogManager.handleException(parentId, exx);
						}
						if(item == null)
							continue;
						if(item.getType() >= 15)
							continue;
						if(item.getPageNumber(pageNumber) != pageNumber)
							continue;
						if(!includeRedactions) {
							if(isEditable(item, document))
								okToSelect = false;
						}
						if(!includeAnnotations) {
							if(!isEditable(item, document))
								okToSelect = false;
						}
						if(!document.isAnnotateEditAllowed())
							okToSelect = false;
						if((document.getEditMode() == EditMode.REDACT) && document.isShowBurnOnlyAnnots()) {
							if(!item.getBurn()) {
								okToSelect = false;
							}
						}

						if(okToSelect) {
							jiRectangle rect = getItemScreenBounds(item, false, true, imageHeader);
							if(rect != null) {
								// Enlarge the hit area so that small items can still be picked
								if(rect.width < MIN_BOX) {
									rect.x = rect.x - (MIN_BOX / 2);
									rect.width = rect.width + MIN_BOX;
								} else {
									rect.x = rect.x - 1;
									rect.width = rect.width + (2 * HOT_SPOT);
								}

								if(rect.height < MIN_BOX) {
									rect.y = rect.y - (MIN_BOX / 2);
									rect.height = rect.height + MIN_BOX;
								} else {
									rect.y = rect.y - 1;
									rect.height = rect.height + (2 * HOT_SPOT);
								}
								rect.x = rect.x - (1 * HOT_SPOT);
								rect.y = rect.y - (1 * HOT_SPOT);
								rect.width = rect.width + (1 * HOT_SPOT);
								rect.height = rect.height + (1 * HOT_SPOT);

								// Only width and height grow here, so the extra slack lies on the
								// right and bottom edges.
								if(rotate == 180) {
									rect.width = rect.width + 4;
									rect.height = rect.height + 4;
								}

								if(rect.contains(x, y)) {
									if(selectOnly) {
										myParent.fireDisplayUpdate(
												new jiDisplayEvent(myParent, 51,
														item.getSignature(document)));
										boolean didMove = false;
										try {
											jiKeyEnumeration keys = annotations.getKeys();
											long id = item.getId();
											jiRectangle innerOuter = item.getItemBounds();
											int hi = item.getZOrder();
											while(keys.hasMoreElements()) {
												jiAnnotationItem otherItem = (jiAnnotationItem) annotations
														.getAnnotation(keys.nextElement());
												if(otherItem.getId() == id)
													continue;
												if(hi <= otherItem.getZOrder()) {
													jiRectangle rect2 = otherItem.getItemBounds();
													if(rect2 != null) {
														jiRectangle rectIntersect = rect2.intersection(innerOuter);
														if(rectIntersect != null) {
															// A zero-width or zero-height intersection, where
															// edges only touch, also counts as an overlap.
															if(rectIntersect.width >= 0 && rectIntersect.height >= 0) {
																didMove = true;
																break;
															}
														}
													}
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
											// If the overlap scan fails, the item is treated as
											// overlapped so the update below can still fire.
											didMove = true;
										}
										// setHighestZOrder must stay first in this condition,
										// because short-circuiting would skip the reorder whenever
										// a later operand is false.
										if(annotations.setHighestZOrder(item, false, document) && !document.isFileNET()
												&& didMove)
											myParent.fireAnnotationUpdated(item);
									}
									oL = annotations.getAnnotation(item);
									// Without openLinkOnly the topmost hit decides the result. If
									// the user may not display it, null is returned and lower
									// items are not tried.
									if(!openLinkOnly) {
										saveItem = annotations.getAnnotation(item);
										if(saveItem != null) {
											if(saveItem.isCanDisplay(userId, userAdmin)) {
												return saveItem;
											}
											return null;
										}
										return null;
									}
									if(saveItem == null)
										saveItem = oL;
									// This guards the oL dereference below. In link mode a hit
									// without a hyperlink falls through to lower z-orders.
									if(saveItem == null)
										return null;
									if(oL.hasHyperlink()) {
										if(oL.isCanDisplay(userId, userAdmin)) {
											return oL;
										} else
											return null;
									} else
										continue;
								}
							}
						}
					}
				}
				return saveItem;
			} catch (Exception exx) {
				// Dropping the cache makes the next call rebuild it from the annotations.
				clearSelectItems();
				jiLogManager.handleException(parentId, exx);
			}
		}
		return null;
	}

	/**
	 * Strict comparison, so callers pass one below the lowest z-order they want visited.
	 */
	private boolean isValidAnnotationZOrderValue(int i, int lowestZOrder) {
		return i > lowestZOrder;
	}

    public final void clearSelectItems() {
		try {
			if(selectItems != null) {
				selectItems.clear();
				selectItems = null;
			}
		} catch (Exception theE) {
			jiLogManager.handleException(parentId, theE);
		}
	}

    public final jiRectangle getItemScreenBounds(jiAnnotationItem item, jiImageHeader imageHeader) {
		return getItemScreenBounds(item, false, true, imageHeader);
	}

    private final jiRectangle getItemScreenBounds(jiAnnotationItem item, boolean withBoundingBox, boolean justRect,
			jiImageHeader imageHeader) {
		jiRectangle biggie = null;
		// Types 9 and 7, and type 5 only when justRect, use the item's stored screen bounds. Empty
		// stored bounds fall back to computing them.
		if(item.getType() == jiAnnotationItem.STAMP || item.getType() == jiAnnotationItem.TEXT || item.getType() == jiAnnotationItem.ARROW) {
			if(item.getType() != jiAnnotationItem.ARROW || justRect) {
				biggie = item.getItemScreenBounds();
				if(biggie != null)
					if(biggie.width <= 0 || biggie.height <= 0)
						biggie = null;
			}
		}
		if(biggie == null) {
			biggie = scrolledRectangle(scaledRectangle(item.getItemBounds(), item, imageHeader), (Graphics) null,
					item);
			// Forced to at least 1x1 so degenerate items still have an area to hit-test and
			// intersect.
			biggie.width = Math.max(biggie.width, 1L);
			biggie.height = Math.max(biggie.height, 1L);
		}
		if(withBoundingBox) {
			if(item.getType() != jiAnnotationItem.STAMP && item.getType() != jiAnnotationItem.TEXT) {
				jiRectangle box = item.getBoundingBox();
				if(box != null && biggie != null) {
					int l = Math.min((int) box.x, (int) biggie.x);
					int t = Math.min((int) box.y, (int) biggie.y);
					int r = Math.max((int) (box.x + box.width), (int) (biggie.x + biggie.width));
					int b = Math.max((int) (box.y + box.height), (int) (biggie.y + biggie.height));
					biggie.x = l;
					biggie.y = t;
					biggie.width = r - l;
					biggie.height = b - t;
				}
			}
		}
		return biggie;
	}

    public final jiPoint scaledPoint(jiPoint pt, jiAnnotationItem annot,
			jiImageHeader imageHeader) {
		return scaledPoint(pt.x, pt.y, annot, imageHeader);
	}

    public final void saveScales(jiRectangle imageRectangle) {
		oldScale = scaledScale;
		oldScaledImageWidth = scaledImageWidth;
		oldScaledImageHeight = scaledImageHeight;
		subVisRect = new jiRectangle(imageRectangle);
	}

    public final void restoreScales() {
		scaledScale = oldScale;
		scaledImageWidth = oldScaledImageWidth;
		scaledImageHeight = oldScaledImageHeight;
		// Zeroing oldScale is what turns the saved-scale path in scaledPoint off again.
		oldScale = 0;
		oldScaledImageWidth = 0;
		oldScaledImageHeight = 0;
		subVisRect = null;
	}

    private final jiPoint scaledPoint(long x, long y, jiAnnotationItem item, jiImageHeader imageHeader) {
		long orgX = x;
		long orgY = y;

		long ocX = 0;
		long ocY = 0;
		// Thumbnails rescale from the item's page size to the image size
		if(thumbnail) {
			Dimension pageSize = null;
			if(item != null)
				pageSize = item.getPageSize();
			if(pageSize != null && imageHeader != null) {
				if(pageSize.width != imageHeader.getWidth()) {
					// Multiplying before the integer division keeps precision. Example: page width
					// 2550, image width 1275, x 1000 gives 500.
					orgX = orgX * imageHeader.getWidth() / pageSize.width;
				}
				if(pageSize.height != imageHeader.getHeight()) {
					orgY = orgY * imageHeader.getHeight() / pageSize.height;
				}
			}
		}

		// The saved-scale path runs only between saveScales and restoreScales, which zeroes
		// oldScale, and only while useOldScale is set. It always truncates.
		if(oldScale != 0 && useOldScale) {
			// Bit 0 mirrors horizontally and bit 1 vertically. Flips are applied before rotation.
			if((scaledFlip & 0x0001) > 0)
				orgX = oldScaledImageWidth - orgX;
			if((scaledFlip & 0x0002) > 0)
				orgY = oldScaledImageHeight - orgY;
			switch(scaledRotation) {
				case 90: {
					long tx = orgX;
					orgX = oldScaledImageHeight - orgY;
					orgY = tx;
					break;
				}

				case 180: {
					orgX = oldScaledImageWidth - orgX;
					orgY = oldScaledImageHeight - orgY;
					break;
				}

				case 270: {
					long ty = orgY;
					orgY = oldScaledImageWidth - orgX;
					orgX = ty;
					break;
				}
			}
			orgX = (long) (orgX * oldScale);
			orgY = (long) (orgY * oldScale);
		} else {
			if((scaledFlip & 0x0001) > 0)
				orgX = scaledImageWidth - orgX;
			if((scaledFlip & 0x0002) > 0)
				orgY = scaledImageHeight - orgY;
			switch(scaledRotation) {
				// 90 degrees maps (x, y) to (H - y, x). Example: H 1000 and point (100, 200) give
				// (800, 100).
				case 90: {
					long tx = orgX;
					orgX = scaledImageHeight - orgY;
					orgY = tx;
					break;
				}

				case 180: {
					orgX = scaledImageWidth - orgX;
					orgY = scaledImageHeight - orgY;
					break;
				}

				case 270: {
					long ty = orgY;
					orgY = scaledImageWidth - orgX;
					orgX = ty;
					break;
				}
			}
			if(alwaysRoundDown) {
				orgX = (long) (orgX * scaledScale);
				orgY = (long) (orgY * scaledScale);
			} else {
				// Rounding and truncation can differ by one pixel. Example: 5 at scale 0.5 gives 3
				// rounded and 2 truncated.
				orgX = Math.round(orgX * scaledScale);
				orgY = Math.round(orgY * scaledScale);
			}
		}
		return new jiPoint(orgX, orgY);
	}

    private final jiPolygon scaledPolygon(jiPolygon poli, jiAnnotationItem item, jiImageHeader imageHeader)
			throws Exception {
		jiPolygon scaledPoly = new jiPolygon();
		if(poli != null) {
			int count = poli.getNumPoints();
			for(int i = 0; i < count; i++) {
				jiPoint pt = poli.getPoint(i);
				pt = scaledPoint(pt, item, imageHeader);
				scaledPoly.addPoint(pt);
			}
		}
		return scaledPoly;
	}

    final jiRectangle scaledRectangle(jiRectangle r, jiAnnotationItem item, jiImageHeader imageHeader) {
		// All four corners are mapped because flips and rotations permute them. The bounds of the
		// polygon give the true top-left and size.
		jiPoint p1 = scaledPoint(r.x, r.y, item, imageHeader);
		jiPoint p2 = scaledPoint((r.x + r.width), r.y, item, imageHeader);
		jiPoint p3 = scaledPoint((r.x + r.width), (r.y + r.height), item, imageHeader);
		jiPoint p4 = scaledPoint(r.x, (r.y + r.height), item, imageHeader);
		jiPolygon myPoly = new jiPolygon();
		myPoly.addPoint(p1);
		myPoly.addPoint(p2);
		myPoly.addPoint(p3);
		myPoly.addPoint(p4);
		return new jiRectangle(myPoly.getBounds());
	}

    public final double scaleNonImagePageSize(jiAnnotationItem annot, jiImageHeader imageHeader,
			boolean returnTrue, jiAnnotationParseHelper myHelper) {
		double newScale = 1.0;
		if(thumbnail) {
			Dimension pageSize = null;
			if(annot != null)
				pageSize = annot.getPageSize();

			if(pageSize != null && imageHeader != null) {
				if(pageSize.width != imageHeader.getWidth()) {
					newScale = newScale * imageHeader.getWidth() / pageSize.width;
				} else if(pageSize.height != imageHeader.getHeight()) {
					newScale = newScale * imageHeader.getHeight() / pageSize.height;
				}
			}
		}
		return newScale;
	}

    protected final jiPoint scrolledPoint(jiPoint p, Graphics g, jiImage image) {
		if(image != null)
			return scrolledPoint(p, image);
		return scrolledPoint(p, g);
	}

    protected final jiPoint scrolledPoint(jiPoint p, jiGraphicsObject clc) {
		return scrolledPoint(p.x, p.y, clc.getGraphics());
	}

    protected final jiPoint scrolledPoint(jiPoint p, Graphics clc) {
		return scrolledPoint(p.x, p.y, clc);
	}

    public final void setPrintAreaAdjust(int x, int y) {
	}

    public final void setClipCopy(boolean v) {
		clipCopy = v;
	}

    private final jiPoint scrolledPoint(long x, long y, Graphics clc) {
		long scrollX = 0;
		long scrollY = 0;
		// A burn tile offset takes precedence over any image or stored scroll position. The tile
		// origin is negated so points become tile-relative.
		if(burnTileArea != null) {
			scrollX = (int) (-1 * burnTileArea.x);
			scrollY = (int) (-1 * burnTileArea.y);
		} else if(clc instanceof jiImage) {
			jiImage img = (jiImage) clc;

			scrollX = img.getX();
			scrollY = img.getY();
			if(printOrCopyVisible == true) {
				if(clipCopy == false) {
					// When printing or copying, non-negative offsets are replaced by -1.
					if(scrollX >= 0)
						scrollX = -1;
					if(scrollY >= 0)
						scrollY = -1;
					if(printOrCopyVisibleArea == true) {
						scrollX = myParent.getPAScrollX();
						scrollY = myParent.getPAScrollY();
					}
				} else {
					if(clipCopy == true) {
						if(printOrCopyVisibleArea == true) {
							if(printOrCopyArea != null) {
								scrollX = (int) printOrCopyArea.x;
								scrollY = (int) printOrCopyArea.y;
								scrollY += +myParent.getPAScrollY();
							} else {
								if(scrollX >= 0)
									scrollX = -1;
								if(scrollY >= 0)
									scrollY = -1;
							}
						} else {
							if(scrollX >= 0)
								scrollX = -1;
							if(scrollY >= 0)
								scrollY = -1;
						}
					} else {
						scrollX = (int) printOrCopyArea.x;
						scrollY = (int) printOrCopyArea.y;
						if(printOrCopyVisibleArea == true && myParent.isPrintVisHighRes()) {
							scrollX = myParent.getPAScrollX();
							scrollY = myParent.getPAScrollY();
						}
					}
				}
			}
		} else {
			scrollX = scrolledX;
			scrollY = scrolledY;
		}
		// Applied after the burn area offset has been considered
		if(thumbnail) {
			scrollX += 2;
			scrollY += 2;
		}
		return new jiPoint(x + scrollX, y + scrollY);
	}

    protected final jiRectangle scrolledRectangle(jiRectangle r, Graphics g, jiImage image,
			jiAnnotationItem item) {
		if(image != null)
			return scrolledRectangle(r, image, item);
		return scrolledRectangle(r, g, item);
	}

    protected final jiRectangle scrolledRectangle(jiRectangle rect, jiGraphicsObject clc, jiAnnotationItem item) {
		return scrolledRectangle(rect, clc.getGraphics(), item);
	}

  /**
   * Builds a new rectangle from three points passed through scrolledPoint: p1 gives the origin, p1
   * to p2 the width and p2 to p3 the height. The input rectangle is only read. When the
   * rotated-resize flag is set, items of type 7 with a nonzero rotation pick those points by
   * document rotation, item rotation, item flip and document flip.
   */
  protected final jiRectangle scrolledRectangle(jiRectangle rectangle, 
                                              Graphics g, jiAnnotationItem item) {
    // A fresh rectangle is returned on every call, so callers can change it without touching the
    // input rectangle.
    jiRectangle scrolledRectangle = new jiRectangle();
    jiPoint p1 = null, p2 = null, p3 = null;
    // Stays true unless a branch below chooses its own points. Those branches run only when the
    // flag read for parentId is set, the item type is 7 and the item rotation is nonzero.
    // Otherwise the plain corners are always used.
    boolean scrollNormally = true;
    // Rotated items of type 7 pick their corner points from the document's
    // rotation and flip combined with the item's own rotation and flip
    if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT) &&
      item.getType() == jiAnnotationItem.TEXT && item.getRotation() != 0) {
      switch(rotation) { // Rotation of the document, in degrees
      case 0:
        // The item rotation is compared for exact equality, so a value such as 89.5 matches none
        // of the branches here and the plain corners are used.
        if (item.getRotation() == 90.0) {
          switch(item.getFlip()) { // flip of the annotation item
          case jiUtil.FLIP_NONE:
          case jiUtil.FLIP_V:
            if (flip == jiUtil.FLIP_NONE || flip == jiUtil.FLIP_V) {
              // The origin moves one width to the left of the input x. For x = 100, width = 40, y
              // = 20 and height = 30 the points are (60, 20), (100, 20) and (100, 50), giving
              // origin (60, 20), width 40 and height 30 in input coordinates.
              p1 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
            } else if (flip == jiUtil.FLIP_H || flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              // Here the span starts one width right of x and ends two widths right. For x = 100
              // and width = 40, p1 is at 140 and p2 at 180.
              p2 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
            }
            break;
          default:
            if (flip == jiUtil.FLIP_H || flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
            } else if (flip == jiUtil.FLIP_NONE || flip == jiUtil.FLIP_V) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
            }
            break;
          }
          // Cleared once the item rotation has matched, whatever the item flip was, so the points
          // from the switch above replace the plain corners.
          scrollNormally = false;
        } else if (item.getRotation() == 180.0) {
          switch(item.getFlip()) {
          case jiUtil.FLIP_NONE:
            if (flip == jiUtil.FLIP_NONE) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y, g);
            } else if (flip == jiUtil.FLIP_H) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y, g);
            } else if (flip == jiUtil.FLIP_V) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x, 
                                 rectangle.y + rectangle.height + rectangle.height, g);
            } else if (flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y + rectangle.height + rectangle.height, g);
            }
            break;
          case jiUtil.FLIP_H:
            if (flip == jiUtil.FLIP_NONE) {
              p1 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            } else if (flip == jiUtil.FLIP_H) {
              p1 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            } else if (flip == jiUtil.FLIP_V) {
              p1 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y + rectangle.height + rectangle.height, g);
            } else if (flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y + rectangle.height + rectangle.height, g);
            }
            break;
          case jiUtil.FLIP_V:
          case jiUtil.FLIP_HV:
            // For item flip 2 or 3 the plain corners are chosen whatever the document flip, and
            // scrollNormally is still cleared below.
            p1 = scrolledPoint(rectangle.x, rectangle.y, g);
            p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
            break;
          default:
            break;
          }
          scrollNormally = false;
        } else if (item.getRotation() == 270.0) {
          switch(item.getFlip()) {
          case jiUtil.FLIP_NONE:
          case jiUtil.FLIP_H:
            if (flip == jiUtil.FLIP_V || flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
              // The 2L makes this argument a long equal to y plus two heights, so the call has to
              // resolve to a scrolledPoint that accepts a long y. With y = 20 and height = 30 this
              // is 80.
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y + rectangle.height * 2L, g);
            } else if (flip == jiUtil.FLIP_NONE || flip == jiUtil.FLIP_H) {
              p1 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            }
            break;
          case jiUtil.FLIP_V:
          case jiUtil.FLIP_HV:
            p1 = scrolledPoint(rectangle.x, rectangle.y, g);
            p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            // p3 lies above p2 here. Math.abs below still gives a positive height, so y = 20 and
            // height = 30 yield 30.
            p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y - rectangle.height, g);
            break;
          default:
            break;
          }
          scrollNormally = false;
        }
        break;
      // Under this document rotation, scrollNormally is cleared only inside the 90, 180 and 270
      // item-rotation branches. Any other item rotation keeps the plain corners.
      case 90:
        if (item.getRotation() == 90.0) {
          scrollNormally = false;
          switch(item.getFlip()) {
          case jiUtil.FLIP_NONE:
          case jiUtil.FLIP_V:
            if (flip == jiUtil.FLIP_NONE || flip == jiUtil.FLIP_V) {
              // p2 lies one width left of p1, so p1 marks the right end of the span. For x = 100
              // and width = 40 the origin x stays 100, and Math.abs below still gives width 40.
              p1 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
            } else if (flip == jiUtil.FLIP_H || flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y + rectangle.height + rectangle.height, g);
            }
            break;
          case jiUtil.FLIP_H:
          case jiUtil.FLIP_HV:
            if (flip == jiUtil.FLIP_NONE || flip == jiUtil.FLIP_V) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y + rectangle.height, g);
            } else if (flip == jiUtil.FLIP_H || flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x - rectangle.width, 
                                             rectangle.y + rectangle.height, g);
            }
            break;
          default:
            break;
          }
        } else if (item.getRotation() == 180.0) {
          scrollNormally = false;
          switch(item.getFlip()) {
          case jiUtil.FLIP_NONE:
            if (flip == jiUtil.FLIP_NONE) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y, g);
            } else if (flip == jiUtil.FLIP_H) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y + rectangle.height + rectangle.height, g);
            } else if (flip == jiUtil.FLIP_V) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y, g);
            } else if (flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x, 
                                 rectangle.y + rectangle.height + rectangle.height, g);
            }
            break;
          case jiUtil.FLIP_H:
            if (flip == jiUtil.FLIP_NONE) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
            } else if (flip == jiUtil.FLIP_H) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            } else if (flip == jiUtil.FLIP_V) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
            } else if (flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
            }
            break;
          case jiUtil.FLIP_V:
          case jiUtil.FLIP_HV:
            if (flip == jiUtil.FLIP_NONE) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
            } else if (flip == jiUtil.FLIP_H) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y - rectangle.height, g);
            } else if (flip == jiUtil.FLIP_V) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y - rectangle.height, g);
            } else if (flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
            }
            break;
          default:
            break;
          }
        } else if (item.getRotation() == 270) {
          scrollNormally = false;
          switch(item.getFlip()) {
          case jiUtil.FLIP_NONE:
            // Any document flip other than 2 or 3 takes this branch, including values outside 0 to
            // 3, so this item flip always assigns all three points.
            if (flip != jiUtil.FLIP_V && flip != jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
            } else {
              p1 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
            }
            break;
          case jiUtil.FLIP_H:
            if (flip == jiUtil.FLIP_H || flip == jiUtil.FLIP_NONE) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
            } else if (flip == jiUtil.FLIP_V || flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
            }
            break;
          case jiUtil.FLIP_V:
            p1 = scrolledPoint(rectangle.x, rectangle.y, g);
            p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
            break;
          case jiUtil.FLIP_HV:
            p1 = scrolledPoint(rectangle.x, rectangle.y, g);
            p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
            break;
          default:
            break;
          }
        }
        break;
      case 180:
        if (item.getRotation() == 90.0) {
          switch(item.getFlip()) {
          case jiUtil.FLIP_NONE:
          case jiUtil.FLIP_V:
            if (flip == jiUtil.FLIP_NONE || flip == jiUtil.FLIP_V) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
            } else if (flip == jiUtil.FLIP_H || flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
            }
            break;
          case jiUtil.FLIP_H:
          case jiUtil.FLIP_HV:
            if (flip == jiUtil.FLIP_NONE || flip == jiUtil.FLIP_V) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y + rectangle.height, g);
            } else if (flip == jiUtil.FLIP_H || flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y + rectangle.height, g);
            }
            break;
          default:
            break;
          }
        } else if (item.getRotation() == 270.0) {
          switch(item.getFlip()) {
          case jiUtil.FLIP_NONE:
            if (flip == jiUtil.FLIP_NONE || flip == jiUtil.FLIP_H) {
              p1 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              // p1 sits one height below p2, so the origin y is y + height while the height still
              // comes from p2 and p3. For y = 20 and height = 30 the origin y is 50, and p2 to p3
              // spans 20 to -10.
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            } else if (flip == jiUtil.FLIP_V || flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            }
            break;
          case jiUtil.FLIP_H:
            if (flip == jiUtil.FLIP_V || flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              // Computed in long as y minus two heights. With y = 20 and height = 30 the point
              // lands at -40, one height above p2 at -10.
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height * 2L, g);
            } else if (flip == jiUtil.FLIP_NONE || flip == jiUtil.FLIP_H) {
              p1 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            }
            break;
          case jiUtil.FLIP_V:
          case jiUtil.FLIP_HV:
            if (flip == jiUtil.FLIP_V || flip == jiUtil.FLIP_H) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            } else if (flip == jiUtil.FLIP_NONE || flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            }
            break;
          default:
            break;
          }
        } else if (item.getRotation() == 0) {
          p1 = scrolledPoint(rectangle.x + rectangle.width, 
                             rectangle.y + rectangle.height, g);
          p2 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
          p3 = scrolledPoint(rectangle.x, rectangle.y, g);
        } else if (item.getRotation() == 180) {
          switch(item.getFlip()) {
          case jiUtil.FLIP_NONE:
            if (flip == jiUtil.FLIP_NONE) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y, g);
            } else if (flip == jiUtil.FLIP_H) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y, g);
            } else if (flip == jiUtil.FLIP_V) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y, g);
            } else if (flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y, g);
            }
            break;
          case jiUtil.FLIP_H:
            if (flip == jiUtil.FLIP_NONE || flip == jiUtil.FLIP_H) {
              p1 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            } else if (flip == jiUtil.FLIP_V || flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            }
            break;
          case jiUtil.FLIP_V:
            p1 = scrolledPoint(rectangle.x, rectangle.y, g);
            p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
            break;
          case jiUtil.FLIP_HV:
            p1 = scrolledPoint(rectangle.x, rectangle.y, g);
            p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
            break;
          default:
            break;
          }
        }
        // Unlike the 0 and 90 document rotations, this clears the flag whether or not an
        // item-rotation branch above assigned points.
        scrollNormally = false;
        break;
      case 270:
        // Cleared before the item rotation is examined, so under this document rotation the plain
        // corners are not used for any item rotation.
        scrollNormally = false;
        if (item.getRotation() == 270.0) {
          switch(item.getFlip()) {
          case jiUtil.FLIP_NONE:
            if (flip == jiUtil.FLIP_V || flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            } else if (flip == jiUtil.FLIP_NONE || flip == jiUtil.FLIP_H) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
            }
            break;
          case jiUtil.FLIP_H:
            if (flip == jiUtil.FLIP_NONE || flip == jiUtil.FLIP_H) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
            } else if (flip == jiUtil.FLIP_V || flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              // Long arithmetic for x plus two widths, matching the int form x + width + width
              // used elsewhere. With x = 100 and width = 40, p2 lands at 180.
              p2 = scrolledPoint(rectangle.x + rectangle.width * 2L, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width * 2L, 
                                         rectangle.y - rectangle.height, g);
            }
            break;
          case jiUtil.FLIP_V:
          case jiUtil.FLIP_HV:
            p1 = scrolledPoint(rectangle.x, rectangle.y, g);
            p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
            break;
          default:
            break;
          }
        } else if (item.getRotation() == 180.0) {
          switch(item.getFlip()) {
          case jiUtil.FLIP_NONE:
            if (flip == jiUtil.FLIP_NONE) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x, 
                                 rectangle.y + rectangle.height + rectangle.height, g);
            } else if (flip == jiUtil.FLIP_H) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y, g);
            } else if (flip == jiUtil.FLIP_V) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y + rectangle.height + rectangle.height, g);
            } else if (flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, rectangle.y, g);
            }
            break;
          case jiUtil.FLIP_H:
            if (flip == jiUtil.FLIP_NONE) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
            } else if (flip == jiUtil.FLIP_H) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
            } else if (flip == jiUtil.FLIP_V) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
            } else if (flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
            }
            break;
          case jiUtil.FLIP_V:
            if (flip == jiUtil.FLIP_NONE) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
            } else if (flip == jiUtil.FLIP_H) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            } else if (flip == jiUtil.FLIP_V) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            } else if (flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            }
            break;
          case jiUtil.FLIP_HV:
            if (flip == jiUtil.FLIP_NONE) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
            } else if (flip == jiUtil.FLIP_H) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            } else if (flip == jiUtil.FLIP_V) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            } else if (flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            }
            break;
          default:
            break;
          }
        } else if (item.getRotation() == 0) {
          p1 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
          p2 = scrolledPoint(rectangle.x + rectangle.width, 
                             rectangle.y + rectangle.height, g);
          // p3 is not below p2 here. Only its y is used, so the height is |y - (y + height)|,
          // which equals the height.
          p3 = scrolledPoint(rectangle.x, rectangle.y, g);
        } else if (item.getRotation() == 90) {
          switch(item.getFlip()) {
          case jiUtil.FLIP_NONE:
          case jiUtil.FLIP_V:
            if (flip == jiUtil.FLIP_NONE || flip == jiUtil.FLIP_V) {
              p1 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y, g);
            } else if (flip == jiUtil.FLIP_H || flip == jiUtil.FLIP_HV) {
              p1 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              // p3 lies two heights above y, and the distance from p2 to p3 is still one height.
              // For y = 20 and height = 30, p2.y is -10 and p3.y is -40.
              p3 = scrolledPoint(rectangle.x, 
                                 rectangle.y - rectangle.height - rectangle.height, g);
            }
            break;
          case jiUtil.FLIP_H:
          case jiUtil.FLIP_HV:
            p1 = scrolledPoint(rectangle.x, rectangle.y, g);
            p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            p3 = scrolledPoint(rectangle.x + rectangle.width, 
                               rectangle.y + rectangle.height, g);
            break;
          default:
            break;
          }
        }
        break;
      // Document rotations other than 0, 90, 180 and 270 keep scrollNormally true and use the
      // plain corners.
      default:
        break;
      }
    }
    // When no branch chose its own points, the plain top-left, top-right and bottom-right corners
    // are used. The lines below read p1, p2 and p3 without a null check, so any path that sets
    // scrollNormally to false has to assign all three points first.
    if (scrollNormally) {
      p1 = scrolledPoint(rectangle.x, rectangle.y, g);
      p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
      p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
    }
    // p1 is the origin, p1..p2 spans the width and p2..p3 the height
    scrolledRectangle.x = p1.x;
    scrolledRectangle.y = p1.y;
    // Math.abs keeps the width non-negative when p2 lies left of p1, as in the branches that use x
    // - width for p2. For x = 100 and width = 40, p1 at 100 and p2 at 60 still give width 40,
    // while the origin stays at p1.
    scrolledRectangle.width = Math.abs(p2.x - p1.x);
    // The height comes only from p2 and p3, so p1 may sit at a different y than p2. With y = 20
    // and height = 30, p2 at 20 and p3 at -10 give height 30.
    scrolledRectangle.height = Math.abs(p3.y - p2.y);
    return scrolledRectangle;
  }

    private final jiPolygon scrolledPolygon(jiPolygon p, jiGraphicsObject go)
		{
		return scrolledPolygon(p, go.getGraphics());
		}

    private final jiPolygon scrolledPolygon(jiPolygon p, Graphics g)
		{
		// A null input gives an empty polygon.
		jiPolygon r = new jiPolygon();
		if (p != null)
			{
			int max = p.getNumPoints();

			for (int i = 0; i < max; i++)
				{
				r.addPoint(scrolledPoint(p.getPoint(i), g));
				}
			}
		return r;
		}

	/**
	 * In thumbnails the length is rescaled to the header size, using the width ratio, or the
	 * height ratio only when the widths match. Example: 100 * 0.5 = 50, and with a page width of
	 * 2000 and a header width of 200 this gives 50*200/2000 = 5. Multiplying before dividing keeps
	 * precision.
	 */
	public final long scaledLength(long l, jiAnnotationItem item, jiImageHeader header)
		{
		long r = (long) (l * scaledScale);
		Dimension d = null;

		if (thumbnail)
			{
			if (item != null)
				{
				d = item.getPageSize();
				}
			if (d != null && header != null)
				{
				if (d.width != header.getWidth())
					{
					r = r * header.getWidth() / d.width;
					}
				else
					{
					if (d.height != header.getHeight())
						{
						r = r * header.getHeight() / d.height;
						}
					}
				}
			}
		return r;
		}

    public final void setScaledPosition(jiStatusListener listener, jiAnnotationItem item,
																 double scale, int rotation,
																 int flip, int cPage, jiImageHeader header, jiDocument doc) throws Exception
		{
		if (isNewScaledPositions(scale, rotation, flip, cPage, header) || item.isMoved())
			{
			setScaledPosition(listener, item, header, doc);
			}
		}

    protected final void setScaledPosition(jiStatusListener listener, jiAnnotationItem item,
	 																			jiImageHeader header, jiAnnotationParseHelper helper) throws Exception
		{
		jiImageHeader[] headers;
		if (item != null && item.isEnabled() && (item.getPageNumber(scaledPage) == scaledPage))
			{
			// The index is valid only when scaledPage is at least 1. isNewScaledPositions clamps
			// it to at least 1 when it updates it.
			headers = new jiImageHeader[scaledPage];
			headers[scaledPage - 1] = header;
			item.finishParse(new AnnotationParserHelperImageHeaderDelegate(helper, headers), listener, scaledPage, userId);
			}
		}

    public final void setScrollPosition(long x, long y)
		{
		scrolledX = x;
		scrolledY = y;
		}

    public final void setScaledPositions(jiStatusListener listener, jiAnnotations list,
	 																		double scale, int rotation,
																			int flip, int cPage, jiImageHeader header, jiAnnotationParseHelper helper)
		{
		// Any exception is printed and swallowed. Items after the failing one in the enumeration
		// are not positioned.
		try
			{
			jiKeyEnumeration keys;

			if (list != null && header != null && isNewScaledPositions(scale,
																																 rotation,
																																 flip,
																																 cPage,
																																 header) && (list.getCount() > 0))
				{
				// set relative positions of the annotations...
				keys = list.getKeys();
				while (keys.hasMoreElements())
					{
					setScaledPosition(listener,
													 (jiAnnotationItem) list.getAnnotation(keys.nextElement()),
													 header,
													 helper);
					}
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}

    public final boolean isNewScaledPositions(double scale, int rotation, int flip, int cPage,
	 																				 jiImageHeader header)
		{
		int sw, sh;
		boolean isNew;

		isNew = false;
		try
			{
			if (header != null)
				{
				// Along the axis with the higher resolution, the larger of the render size and the
				// image size is used.
				if (header.getXResolution() >= header.getYResolution())
					{
					sh = Math.max(header.renderHeight, header.getHeight());
					sw = header.getWidth();
					}
				else
					{
					sh = header.getHeight();
					sw = Math.max(header.renderWidth, header.getWidth());
					}
				if (scaledScale != scale
				 || scaledRotation != rotation
				 || scaledFlip != flip
				 || scaledPage != cPage
				 || scaledImageWidth != sw
				 || scaledImageHeight != sh)
					{
					isNew = true;
					scaledScale = scale;
					scaledRotation = rotation;
					scaledFlip = flip;
					scaledPage = Math.max(cPage, 1);
					scaledImageWidth = sw;
					scaledImageHeight = sh;
					}
				}
			}
		catch (Exception e)
			{
			jiLogManager.handleException(parentId, e);
			}
		return true;
		}

    public static final Color translateColor(jiAnnotationItem item, boolean clear, jiAnnotationParseHelper helper, int shade, boolean darken)
		{
		return jiAnnotationDefaultUtils.translateColorShade(item.getColor(), clear || item.isTransparent(), shade, darken);
		}

    public static final Color translateFillColor(jiAnnotationItem item, boolean clear, jiAnnotationParseHelper helper, int shade, boolean darken)
		{
		// When clear is set, the fill becomes the configured transparent redaction color, so
		// helper must be non-null in that case.
		Color returnColor = item.getFillColor();
		if (clear)
			{
			returnColor = helper.getDocumentConfig().getColor(jiDocumentConfig.TRANSPARENT_REDACTION_COLOR);
			}
		return jiAnnotationDefaultUtils.translateColorShade(returnColor, clear || item.isTransparent(), shade, darken);
		}

    public final void setPrintImageRatio(double printImageRatio)
		{
		this.printImageRatio = printImageRatio;
		}

    protected final int getPrintingBitLevel(Graphics g)
		{
		// This is the default when g is not a jiImage.
		int bits = 24;
		if (g != null
		 && g instanceof jiImage)
			{
			bits = ((jiImage) g).getPrintingBitLevel();
			}
		return bits;
		}

    public final void clearLastDrawRect()
		{
		if (textAnnotation != null)
			{
			textAnnotation.clearLastDrawRect();
			}
		}

    private final void drawRectangle(jiImageHeader header, jiGraphicsObject go,
																			 jiAnnotationItem item, jiAnnotationParseHelper helper,
																			 jiStatusListener listener,
																			 boolean printing) throws Exception
		{
		jiPolygon coords;
		jiRectangle bounds;
		boolean fill;
		int lw;

		// Visibility is switched off only while a page is being generated, and never for
		// thumbnails.
		if (isShapeVisible(item.getRectangle(), item, go, header))
			{
			if (!thumbnail)
				{
				item.setNowVisible(true);
				}
			coords = getScrollAnnotationCoordinates(go, item);
			bounds = new jiRectangle();
			lw = scaledLineSize(item, header, helper);
			fill = item.isFilled();

			drawFinalPolygon(go, coords, item, item.isCloseLoop(),
											 fill, helper, lw, false, bounds, null, 0, printing, printing);

			item.setBoundingBox(bounds);
			}
		else
			{
			if (generatingPage && !thumbnail)
				{
				item.setNowVisible(false);
				}
			}
		}

    public final int scaledLineSize(jiAnnotationItem item, jiImageHeader header, double scale, boolean print, jiAnnotationParseHelper helper)
		{
		double imageScale;
		imageScale = scaleNonImagePageSize(item, header, helper.isSeparateThumbnails(), helper);
		// The result is truncated. For example, a width of 3 at scale 0.25 and image scale 1.0
		// gives 0.
		return (int) (item.getLineWidth() * imageScale * scale);
		}

    private jiPolygon getScrollAnnotationCoordinates(jiGraphicsObject go, jiAnnotationItem item)
    {
    jiRectangle r;
		jiPoint ul, ur, br, bl; // upper right, lower left etc.
    jiPolygon c;
		int nr = jiUtil.getValidRotation(rotation + item.getRotation());

		r = item.getRectangle();
		r = scaledRectangle(r, item, ih);
		r = scrolledRectangle(r, go, item);

		c = new jiPolygon();

		ul = new jiPoint(r.x, r.y);
		ur = new jiPoint(r.x + r.width, r.y);
		br = new jiPoint(r.x + r.width, r.y + r.height);
		bl = new jiPoint(r.x, r.y + r.height);

		// Rotating the rectangle shifts which corner comes first, keeping the clockwise order. Any
		// rotation other than 90, 180 or 270 uses the unrotated order.
		switch (nr)
			{
			case 90:
				{
				c.addPoint(ur);
				c.addPoint(br);
				c.addPoint(bl);
				c.addPoint(ul);
				break;
				}
			case 180:
				{
				c.addPoint(br);
				c.addPoint(bl);
				c.addPoint(ul);
				c.addPoint(ur);
				break;
				}
			case 270:
				{
				c.addPoint(bl);
				c.addPoint(ul);
				c.addPoint(ur);
				c.addPoint(br);
				break;
				}
			default:
				{
				c.addPoint(ul);
				c.addPoint(ur);
				c.addPoint(br);
				c.addPoint(bl);
				}
			}
    return c;
    }

    private final void drawLine(jiImageHeader header, jiGraphicsObject go,
	 													 jiAnnotationItem item, jiAnnotationParseHelper helper,
														 jiStatusListener listener,
														 boolean printing)
			throws Exception
		{
		jiPoint p1, p2,
						sp1, sp2,
						sp3, sp4,
						sp5, sp6, sp7, sp8;
		jiPoint s3, s4, s5;
		jiPolygon v, v2 = null, v3,
						  v4, v5 = null, sc1,
							bl, bnds;
		jiRectangle r, rcrd2, sb, rr;
		Rectangle rr1, rr2;
		boolean lineVisible, shapeVisible;
		boolean state;

		// the current real coordinates
		p1 = item.getXY();
		p2 = item.getXY2();

		// the shifted coordinates...
		sp1 = scrolledPoint(scaledPoint(item.getXY(), item, header), go);
		sp2 = scrolledPoint(scaledPoint(item.getXY2(), item, header), go);

		lineVisible = true;

		// A zero-length line is treated as invisible. This also keeps the angle calculation below
		// defined.
		if (p1.x == p2.x && p1.y == p2.y)
			{
			lineVisible = false;
			}
		r = item.getBoundingBox();
		if (lineVisible && r != null)
			{
			lineVisible = isShapeVisible(r, item, go, header);
			}

		// if there is a mark up line to draw...
		if (lineVisible)
			{
			if (!thumbnail)
				{
				item.setNowVisible(true);
				}
			item.clearItemScreenBounds();

			v = new jiPolygon();
			v.addPoint(sp1);
			v.addPoint(sp2);
			v3 = v.getCopy(); // Copy of original points for col detect...
			// arrow heads and rulers only
			if (item.getDrawType() != jiAnnotationItem.ARROW && !item.isRuler())
				{
				v.getCopy();
				}
			else
				{
				sc1 = new jiPolygon();
				sc1.addPoint(sp1);
				v2 = new jiPolygon();

				double a, width = 0.4363323129985824;
				int dX, dY;
				int arrowLength;

				dX = (int) (p2.x - p1.x);
				dY = (int) (p2.y - p1.y);

				// atan only spans -PI/2..PI/2, so the quadrant fixes below add PI to point "a" the
				// right way, then wrap to at most 2*PI. The (double) cast makes dX == 0 give an
				// infinite quotient and atan of PI/2 instead of an exception. dX and dY are never
				// both zero here, because a zero-length line is not drawn.
				a = (3 * Math.PI / 2) - Math.atan((double) dY / dX);

				if (dX > 0 && dY > 0)
					{
					a += Math.PI;
					}
				if (dX > 0 && dY < 0)
					{
					a += Math.PI;
					}

				if (dX == 0 && dY != 0)
					{
					a += Math.PI;
					}

				if (dY == 0 && dX > 0)
					{
					a += Math.PI;
					}

				if (a > (2 * Math.PI))
					{
					a -= (2 * Math.PI);
					}

				arrowLength = item.getArrowHeadSize();

				// FileNet: double the arrow head, reduced again at low resolutions
				if (helper.getDocumentConfig().isSet(jiConfig.FILENET))
					{
					arrowLength *= 2;
					if (header.getXResolution() <= 100)
						{ // 125 = 100%
						arrowLength = (100 * arrowLength / 125);
						}
					}

				arrowLength *= (2 * item.getLineWidth());
				if (!thumbnail)
					{
					arrowLength += 15;
					}

				// Each barb sits "width" radians either side of "a". For a line running right (dX
				// > 0, dY == 0), a = 3*PI/2 + PI - 2*PI = PI/2, so the barbs lie at p2.x -
				// L*cos(width), p2.y +/- L*sin(width), pointing back toward p1.
				int b = (int) (arrowLength * Math.cos(a + width));
				int d = (int) (arrowLength * Math.sin(a + width));
				int e = (int) (arrowLength * Math.cos(a - width));
				int f = (int) (arrowLength * Math.sin(a - width));

				// Original points in real world co-ordinates...
				sp3 = new jiPoint(p2.x, p2.y);
				sp4 = new jiPoint(p2.x - d, p2.y - b);
				sp5 = new jiPoint(p2.x - f, p2.y - e);

				v4 = new jiPolygon();

				if (!item.isRuler())
					{
					v4.addPoint(p1);
					// The shaft stops half an arrow length short of p2, so it ends inside the
					// head. cos(PI/2 - a) is sin(a), which matches the direction used for the
					// barbs.
					v4.addPoint((int) (p2.x - (arrowLength / 2) * Math.cos(Math.PI / 2 - a)),
											(int) (p2.y - (arrowLength / 2) * Math.sin(Math.PI / 2 - a)));
					}
				else // ruler...
					{
					v4.addPoint(p1);
					v4.addPoint(p2);
					}
				// screen bound points before scrolling...
				v = scrolledPolygon(scaledPolygon(v4, item, header), go);

				s3 = scrolledPoint(scaledPoint(sp3, item, header), go);
				s4 = scrolledPoint(scaledPoint(sp4, item, header), go);
				s5 = scrolledPoint(scaledPoint(sp5, item, header), go);

				v2.addPoint(s3);
				v2.addPoint(s4);
				v2.addPoint(s5);

				v3.addPoint(s3);
				v3.addPoint(s4);
				v3.addPoint(s5);

				sc1.addPoint(s3);

				rr1 = v2.getBoundingBox();
				rr2 = v3.getBoundingBox();

				// The head is flagged too small when its box is at least as large as the box of
				// the shaft plus head.
				if (rr1.width * rr1.height >= rr2.width * rr2.height)
					{
					item.setTooSmall(true);
					}
				else
					{
					item.setTooSmall(false);
					}

				if (item.isRuler())
					{
					jiPoint pp;
					pp = new jiPoint(p1.x, p1.y);
					sp6 = scrolledPoint(scaledPoint(pp, item, header), go);

					pp = new jiPoint(p1.x + d, p1.y + b);
					sp7 = scrolledPoint(scaledPoint(pp, item, header), go);

					pp = new jiPoint(p1.x + f, p1.y + e);
					sp8 = scrolledPoint(scaledPoint(pp, item, header), go);

					v5 = new jiPolygon();
					v5.addPoint(sp6);
					v5.addPoint(sp7);
					v5.addPoint(sp8);

					v3.addPoint(sp6);
					v3.addPoint(sp7);
					v3.addPoint(sp8);

					sc1.addPoint(sp6);

					try
						{
						jiPoint rp1 = v4.getPoint(0);
						jiPoint rp2 = v4.getPoint(1);
						// The ruler value is the unscaled distance from p1 to p2. For example,
						// lx=3 and ly=4 give 5.
						long lx = rp2.x - rp1.x;
						long ly = rp2.y - rp1.y;
						item.setRulerValue(Math.sqrt((lx * lx) + (ly * ly)));

						} catch (Exception e2)
						{
						jiLogManager.handleException(parentId, e2);
						}
					} // if ruler ...
				}

			bl = new jiPolygon(v);

			if (v2 != null)
				{
				for (int i = 0; i < v2.getNumPoints(); i++)
					{
					bl.addPoint(v2.getPoint(i));
					}
				}
			if (v5 != null)
				{
				for (int i = 0; i < v5.getNumPoints(); i++)
					{
					bl.addPoint(v5.getPoint(i));
					}
				}

			// This pre-draw box covers the shaft and every head and is only used for the
			// visibility test. After drawing it is replaced by the box of what was drawn.
			r = new jiRectangle(bl.getBounds());
			shapeVisible = isShapeVisible(r, item, go, header);
			item.setBoundingBox(r);

			if (shapeVisible)
				{
				state = true;
				rcrd2 = null;
				sb = null;

				if (v2 != null)
					{
					if (rcrd2 == null)
						{
						rcrd2 = new jiRectangle();
						}

					// Ruler ends are drawn as two one-pixel strokes from the tip, not as a filled
					// head.
					if (item.isRuler())
						{
						bnds = new jiPolygon();
						bnds.addPoint(v2.getPoint(0));
						bnds.addPoint(v2.getPoint(1));
						drawFinalPolygon(go, bnds, item, false, false,
														 helper, 1, false, rcrd2, null, 0, printing, printing);

						bnds = new jiPolygon();
						bnds.addPoint(v2.getPoint(0));
						bnds.addPoint(v2.getPoint(2));
						drawFinalPolygon(go, bnds, item, false, false,
 														 helper, 1, false, rcrd2, null, 0, printing, printing);
						}
					else
						{
						drawFinalPolygon(go, v2, item, true, true,
														 helper, 1, false, rcrd2, null, 0, printing, printing);

						if (v.getNumPoints() == 2)
							{
							int xs[] = v.xpoints;
							int ys[] = v.ypoints;
							jiPoint r1, r2, res;
							r1 = v.getPoint(0);
							r2 = v.getPoint(1);

							// If both ends of the shaft lie inside the head, the shaft is skipped.
							// Otherwise the end inside the head is moved to where the shaft
							// crosses the head's back edge (points 1 and 2). xs and ys are v's own
							// arrays, so this edits v in place.
							if (v2.contains(r1.x, r1.y)
							 && v2.contains(r2.x, r2.y))
								{
								state = false;
								}
							else
								{
								res = getIntersection (v2.getPoint(1), v2.getPoint(2), r1, r2);

								if (res != null)
									{
									if (v2.contains(r1.x, r1.y))
										{
										xs[0] = (int) res.x;
										ys[0] = (int) res.y;
										}
									else
										{
										xs[1] = (int) res.x;
										ys[1] = (int) res.y;
										}
									}
								}
							}
						}
					sb = item.getItemScreenBounds();
					}

				if (v5 != null)
					{
					if (rcrd2 == null)
						{
						rcrd2 = new jiRectangle();
						}

					if (item.isRuler())
						{
						bnds = new jiPolygon();
						bnds.addPoint(v5.getPoint(0));
						bnds.addPoint(v5.getPoint(1));
						drawFinalPolygon(go, bnds, item, false, false,
														 helper, 1, false, rcrd2, null, 0, printing, printing);

						bnds = new jiPolygon();
						bnds.addPoint(v5.getPoint(0));
						bnds.addPoint(v5.getPoint(2));
						drawFinalPolygon(go, bnds, item, false, false,
														 helper, 1, false, rcrd2, null, 0, printing, printing);
						}
					sb = item.getItemScreenBounds();
					}

				r = new jiRectangle();

				if (state)
					{
					// The main line
					drawFinalPolygon(go, v, item, false, true,
													 helper, scaledLineSize(item, header, helper),
													 false, r, null, 0, printing,
													 printing && item.getType() != jiAnnotationItem.LINE && item.getType() != jiAnnotationItem.ARROW);
					}
				if (sb != null)
					{
					rr = item.getItemScreenBounds().combine(sb);
					item.setItemScreenBounds(rr.x, rr.y, rr.width, rr.height);
					}
				// Final bounds join the head bounds with the shaft bounds, but only if the shaft
				// was drawn.
				if (rcrd2 != null)
					{
					bl = new jiPolygon();
					bl.addPoint((int) rcrd2.x, (int) rcrd2.y);
					bl.addPoint((int) (rcrd2.x + rcrd2.width),
											(int) (rcrd2.y + rcrd2.height));
					if (state)
						{
						bl.addPoint((int) r.x, (int) r.y);
						bl.addPoint((int) (r.x + r.width),
												(int) (r.y + r.height));
						}

					r = new jiRectangle(bl.getBounds());
					}
				item.setBoundingBox(r);
				}
			} else
				{
				if (generatingPage && !thumbnail)
					{
					item.setNowVisible(false);
					}
				} // if line drawable...
		}

    private final void drawPolygon(jiImageHeader iHeader,jiGraphicsObject go,
        jiAnnotationItem item,jiAnnotationParseHelper parseHelper,
        jiStatusListener duster,boolean dimmed)
                           throws Exception{
        int borderWidth = 0;
        int boxMarginSize = 0;

        jiPolygon areaPoly=scaledPolygon(item.getPolygon(),item,iHeader);
        if (item.getType() == jiAnnotationItem.NOTE) {
            // This returns before any visibility flag or bounding box is touched, so a skipped
            // callout keeps its previous state.
            if (item.textCallout && (CommonUtil.isServer() || thumbnail)){
                // Do not draw callouts when:
                // 1) On the web.
                // 2) In the thumbnail area.
                return;
            }
            // borderWidth captures noteBorderWidth before the note branches reassign the field, so
            // the pointer at the inverted-pointer step uses this earlier value.
            borderWidth = noteBorderWidth;
            boxMarginSize = noteBorderWidth;
            if (item.textCallout) {
                // Create a new rectangle for the polygon area.
                areaPoly = updateCalloutPolygon(iHeader,item);
            }
        }
        
        jiPolygon p = scrolledPolygon(areaPoly,go);
        jiRectangle box=new jiRectangle(p.getBounds());
        int hs = item.getLineWidth();
        // A line width above 1 replaces the note margin with five times the width. For example,
        // hs=3 gives a margin of 15, so the box grows by 30 plus noteBorderWidth/2 in each
        // dimension.
        if (hs>1) {
            boxMarginSize=hs*5;
        }
        
        // Grow the bounds by the margin before checking whether the shape is visible.
        box.x -= boxMarginSize;
        box.y -= boxMarginSize;
        box.width += 2*boxMarginSize + noteBorderWidth/2;
        box.height += 2*boxMarginSize + noteBorderWidth/2;
        if (isShapeVisible(box,item,go,iHeader))
        {
            // Thumbnail rendering never changes the item's visibility flag.
            if (!thumbnail) {
                item.setNowVisible(true);  // Set this annotation currently being displayed
            }
            
            // Draw the polygon (or oval)
            jiRectangle bb = new jiRectangle();
            boolean closeIt = item.isCloseLoop();
            int polyLineWidth = scaledLineSize(item,iHeader,parseHelper);
            // Only type 10 is drawn with isLine false.
            boolean isLine = item.getType() != jiAnnotationItem.FREEHAND;
            jiPolygon areaPolyDrawn=drawFinalPolygon(go,
                p,item,closeIt,item.isFilled(),parseHelper,polyLineWidth,
                false,bb,null,0,dimmed,isLine);

            // **** ANGLE *****
            double angleMeasurement = 0;

            // An angle needs exactly three points, with point2 as the vertex. Other point counts
            // skip the measurement entirely.
            if (item.isAngle() && p.getNumPoints() == 3) {
                // We will draw an oval that will intersect with the 2 points that make up the
                // vertex of this angle. This angle can be accessed through the item.
                jiPoint point1 = p.getPoint(0);
                jiPoint point2 = p.getPoint(1);
                jiPoint point3 = p.getPoint(2);
                // The arc diameter grows with the line width and scaledScale and is clamped to at
                // least 1. For example, width 3 and scaledScale 0.5 give 6 + 12.5, which rounds to
                // 19.
                int diameter = (int) Math.round(polyLineWidth * 2.0 + 25.0 * scaledScale);
                if (diameter < 1) {
                    diameter = 1;
                }
                double angleValue = 0.0;
                double angleValue1 = 0.0;
                try {
                    angleValue = getAngleOfLine(point1,point2,item);
                    angleValue1 = getAngleOfLine(point3,point2,item);
                    // Swapping the two line angles measures the other side of the vertex, so the
                    // result becomes 360 minus the unflipped value unless the two angles are
                    // equal.
                    if (item.isAngleFlip()) {
                        double holdAngleValue = angleValue;
                        angleValue = angleValue1;
                        angleValue1 = holdAngleValue;
                    }
                    // Both angles lie in [0, 2π). Shifting angleValue1 down by 2π keeps the
                    // difference non-negative. For example, angleValue=0 and angleValue1=π/2 give
                    // 3π/2, which is 270 degrees, while the swapped order gives 90 degrees.
                    if (angleValue1 > angleValue) {
                        angleMeasurement = angleValue - (angleValue1 - 2 * Math.PI);
                    } else {
                        angleMeasurement = angleValue - angleValue1;
                    }
                    angleMeasurement = 360.0 * angleMeasurement / (2 * Math.PI);
                    item.setAngleValue(angleMeasurement);
                } catch (Exception e ) {
                    jiLogManager.handleException(parentId,e);
                }
                // The oval starts from the two corners of the bounds filled by drawFinalPolygon,
                // so its bounds cover both the lines and the arc.
                jiPolygon angleDrawnOval = new jiPolygon();
                angleDrawnOval.addPoint(new jiPoint(bb.x, bb.y));
                angleDrawnOval.addPoint(new jiPoint(bb.x + bb.width, bb.y + bb.height));
                Rectangle polyBamp = areaPolyDrawn.getBounds();
                // The arc is drawn only when the drawn shape is larger than the diameter in both
                // directions. Otherwise bb keeps the bounds of the lines alone.
                if ((polyBamp.width > diameter) && (polyBamp.height > diameter)) {
                    angleDrawnOval.addPoly(drawOval(go, (int)point2.x, (int)point2.y, diameter, diameter,
                        polyLineWidth, item, parseHelper, duster, angleValue, angleValue1, dimmed));
                    bb = new jiRectangle(angleDrawnOval.getBounds());
                    if (polyLineWidth <= 2) {
                        bb.x -= 1;
                        bb.y -= 1;
                        bb.width += 2;
                        bb.height += 2;
                    }
                }
            }

            // For the Sticky or Note annotation item draw the inverted rectangle
            // get the color for the box
            if (item.getType() == jiAnnotationItem.NOTE){
                // the note polygon is drawn, because it is partially used in the drawNoteString
                // routine.  It also contains a bit of a border around the note text itself.
                // that is where the border will be drawn.
                jiPolygon csArea = new jiPolygon(areaPolyDrawn);
                int smallLineWidth;
                Color c;
                if (item.isNoteRectangular()){
                    // RECTANGULAR NOTE
                    smallLineWidth = scaledLineSize(item,iHeader,parseHelper);
                    jiPolygon rectangle;
                    rectangle=item.getPolygon();
                    if (item.textCallout) {
                        // Create a new rectangle for the polygon area.
                        rectangle = updateCalloutPolygon(iHeader,item);
                    }
                    c = getFillColor(item,dimmed,parseHelper).darker();
                    Color c1= Color.black;

                    // add the shadowed rectangle.
                    noteBorderWidth = rectangle.getBounds().width / 6;
                    // draw a shadow sort of box behind the filled note.
                    jiPolygon recShadow;
                    recShadow=item.getPolygon().getCopy();
                    if (item.textCallout) {
                        // Reset this for callout box processing
                        recShadow = updateCalloutPolygon(iHeader,item);
                    }
                    recShadow.translate(noteBorderWidth/2, noteBorderWidth/2);
                    jiPolygon recShadowPoints = new jiPolygon();
                    // Points 1 to 3 are read, so the note polygon needs at least four points.
                    jiPoint rspoint1 = recShadow.getPoint(1);
                    jiPoint rspoint2 = recShadow.getPoint(2);
                    jiPoint rspoint3 = recShadow.getPoint(3);
                    // move the points out towards the area rectangle
                    recShadowPoints.addPoint((int)rspoint1.x, (int)rspoint1.y + noteBorderWidth/2);
                    recShadowPoints.addPoint((int)rspoint2.x, (int)rspoint2.y);
                    recShadowPoints.addPoint((int)rspoint3.x + noteBorderWidth/2, (int)rspoint3.y);
                    int lw = (int) scaledLength(noteBorderWidth,item,iHeader);
                    int linewidth = 1 + lw;
                    // now draw the polygon with the area rectangle, but exclude
                    // the filling of it.
                    jiRectangle trash = new jiRectangle();  // ignored here
                    jiPolygon test;
                    jiPolygon recShadowDrawn;
                    // The callout polygon from updateCalloutPolygon has already passed through
                    // scaledPoint, so it is only scrolled here. Scaling it again would apply the
                    // scale twice.
                    if (item.textCallout) {
                        test = scrolledPolygon(recShadowPoints,go);
                        recShadowDrawn=drawFinalPolygon(go,
                            test,item,false,false,parseHelper,linewidth,
                            false,trash,c1,linewidth,dimmed,dimmed);
                    } else {
                        test = scrolledPolygon(scaledPolygon(recShadowPoints,item,iHeader),go);
                        recShadowDrawn=drawFinalPolygon(go,
                            test,item,false,false,parseHelper,linewidth,
                            false,trash,c1,linewidth,dimmed,dimmed);
                    }

                    csArea.addPoly(recShadowDrawn);
                    // draw the note with border
                    jiRectangle bigRect = new jiRectangle();
                    drawFinalPolygon(go,
                        p,item,item.isCloseLoop(),item.isFilled(),parseHelper,
                        scaledLineSize(item,iHeader,parseHelper),false, bigRect,
                        null,0,dimmed,dimmed);
                    drawFinalPolygon(go,
                        areaPolyDrawn,item,true,false,parseHelper,smallLineWidth,
                        false, new jiRectangle(),c,1,dimmed,dimmed);
                } else {
                    // NON-RECTANGULAR NOTE
                    // This is done in many parts. First, we draw the inverted
                    // polygon, then a stepped rectangle. This is the area rectangle
                    // for the note.
                    smallLineWidth = scaledLineSize(item,iHeader,parseHelper);
                    jiPoint rp1,rp2;
                    jiPolygon rectangle;
                    rectangle=item.getPolygon();
                    if (item.textCallout) {
                        // Create a new rectangle for the polygon area.
                        rectangle = updateCalloutPolygon(iHeader,item);
                    }
                    rp1=rectangle.getPoint(2);
                    rp2=rectangle.getPoint(3);


                    c = getFillColor(item,dimmed,parseHelper).darker();
                    // Unlike the rectangular branch, a dimmed note passes a null shadow color
                    // here.
                    Color c1 = dimmed ? null : Color.black;

                    // add the shadowed rectangle.
                    noteBorderWidth = rectangle.getBounds().width / 6;
                    // draw a shadow sort of box behind the filled note.
                    jiPolygon recShadow;
                    recShadow=item.getPolygon().getCopy();
                    if (item.textCallout) {
                        // Reset this for callout box processing
                        recShadow = updateCalloutPolygon(iHeader,item);
                    }
                    recShadow.translate(noteBorderWidth/2, noteBorderWidth/2);
                    jiPolygon recShadowPoints = new jiPolygon();
                    // Points 1 to 4 are read, so the note polygon needs at least five points.
                    jiPoint rspoint1 = recShadow.getPoint(1);
                    jiPoint rspoint2 = recShadow.getPoint(2);
                    jiPoint rspoint3 = recShadow.getPoint(3);
                    jiPoint rspoint4 = recShadow.getPoint(4);
                    // move the points out towards the area rectangle
                    recShadowPoints.addPoint((int)rspoint1.x, (int)rspoint1.y + noteBorderWidth/2);
                    recShadowPoints.addPoint((int)rspoint2.x, (int)rspoint2.y - noteBorderWidth/2);
                    recShadowPoints.addPoint((int)rspoint3.x - noteBorderWidth/2, (int)rspoint3.y);
                    recShadowPoints.addPoint((int)rspoint4.x + noteBorderWidth/2, (int)rspoint4.y);
                    int lw = (int) scaledLength(noteBorderWidth,item,iHeader);
                    int linewidth = 1 + lw;
                    // now draw the polygon with the area rectangle, but exclude
                    // the filling of it.
                    jiRectangle trash = new jiRectangle();  // ignored here
                    jiPolygon test;
                    jiPolygon recShadowDrawn;
                    if (item.textCallout) {
                        test = scrolledPolygon(recShadowPoints,go);
                        recShadowDrawn=drawFinalPolygon(go,
                            test,item,false,false,parseHelper,linewidth,
                            false,trash,c1,linewidth,dimmed,false);
                    } else {
                        test = scrolledPolygon(scaledPolygon(recShadowPoints,item,iHeader),go);
                        recShadowDrawn=drawFinalPolygon(go,
                            test,item,false,false,parseHelper,linewidth,
                            false,trash,c1,linewidth,dimmed,false);
                    }

                    csArea.addPoly(recShadowDrawn);
                    // draw the note itself
                    jiRectangle bigRect = new jiRectangle();
                    csArea.addPoly(drawFinalPolygon(go,
                        p,item,item.isCloseLoop(),item.isFilled(),parseHelper,
                        scaledLineSize(item,iHeader,parseHelper),false, bigRect,
                        null,0,dimmed,dimmed));
                    // We use the note points to build the shape of the inverted pointer.
                    jiPolygon rectNote=item.getPolygon().getCopy();
                    if (item.textCallout) {
                        // Reset this for callout box processing
                        rectNote = updateCalloutPolygon(iHeader,item);
                    }
                    jiPoint rn1 = rectNote.getPoint(2);
                    jiPoint rn2 = rectNote.getPoint(3);
                    jiPolygon invertedPointer = new jiPolygon();
                    // Add the position points for the pointer
                    invertedPointer.addPoint(new jiPoint(rp2.x,rp1.y + borderWidth / 2));
                    invertedPointer.addPoint((int)rn2.x, (int)rn1.y);
                    invertedPointer.addPoint(rn1);
                    invertedPointer.addPoint(rn2);
                    jiRectangle expanded = new jiRectangle();
                    jiPolygon pointerClipped;
                    if (item.textCallout) {
                        pointerClipped=drawFinalPolygon(go,
                            scrolledPolygon(invertedPointer,go),item,false,true,parseHelper,smallLineWidth,
                            false, expanded,
                            c,0,dimmed,dimmed);
                    } else {
                        pointerClipped=drawFinalPolygon(go,
                            scrolledPolygon(scaledPolygon(invertedPointer,item,iHeader),go),item,false,true,
                            parseHelper,smallLineWidth,
                            false, expanded,
                            c,0,dimmed,dimmed);
                    }
                    csArea.addPoly(pointerClipped);

                    // Draw the area rectangle
                    csArea.addPoly(drawFinalPolygon(go,
                        areaPolyDrawn,item,true,false,parseHelper,smallLineWidth,
                        false, new jiRectangle(),c,1,dimmed,dimmed));
                }

                // After a note is drawn, both the bounding box and the area handed to
                // drawNoteString become the union of the pieces collected in csArea.
                areaPolyDrawn=new jiPolygon(csArea.getBounds());
                bb=new jiRectangle(csArea.getBounds());
            }

            // Make item record knows where its bounding box is so in future
            // calculate displayed areas properly.
            item.setBoundingBox(bb);


            try {
                if (item.getType() == jiAnnotationItem.NOTE && !item.PDFAnnot){
                    textAnnotation.drawNoteString(go,item,
                        scaleFactor,iHeader,parseHelper.getComponent(),this,
                        visRect, areaPolyDrawn,noteBorderWidth,printing,
                        rotation);
                }

            } catch (Exception e) {
                jiLogManager.handleException(parentId,e);
            }

        }else if (generatingPage &&
            !thumbnail){
            item.setNowVisible(false);     // Set this annotation currently not being displayed
        }
    }

    private jiPolygon updateCalloutPolygon(jiImageHeader iHeader,jiAnnotationItem item){
        Dimension prevPolySize=item.getOriginalPageSize();
        
        // Maps the original position onto the current image proportionally. For example, x=100 on
        // a 1000-wide original page becomes 200 on a 2000-wide image, before scaledPoint applies
        // the view scale.
        jiPoint tpoint=scaledPoint(item.getOriginalX()*iHeader.getWidth()/prevPolySize.width,item.getOriginalY()*iHeader.getHeight()/prevPolySize.height,item,iHeader);
            
        return new jiPolygon(item.getNotePolygonAction(tpoint.x,tpoint.y,item.getWidth(),item.getHeight()));
    }

    /**
     * Returns the direction from point1 toward point2 in radians, always in [0, 2π). For example,
     * (0,0) to (10,0) gives 0, (10,0) to (0,0) gives π, and (0,0) to (0,10) gives π/2. Equal x
     * values are handled separately so atan never divides by zero.
     */
    private final double getAngleOfLine(jiPoint point1,jiPoint point2,jiAnnotationItem item){
        double angle = 0;
        if ((point1.x - point2.x) != 0)
        {
            angle = Math.atan( (double) (point1.y - point2.y) / (double) (point1.x - point2.x) );
        }
        else
        {
            // Use the y values to determine slope (90 degrees or 270 degrees)
            if (point1.y > point2.y)
                angle = -Math.PI / 2.0;
            else
                angle = Math.PI / 2.0;
        }
        // Check for 3rd or 4th quadrant
        if (point1.x > point2.x)
            angle = angle + Math.PI;

        // Check for 4th quadrant
        else if (point1.y > point2.y)
            angle = angle + 2 * Math.PI;
        return angle;
    }

    /**
     * Determines whether a dithered print is to be created.
     */
    private boolean isDitheredPrinting(jiAnnotationItem anItem, jiGraphicsObject gObj){
        boolean returnValue = false;

        // This is true only when printing a type 8 item on a graphics object with a printing bit
        // level of 1.
        if (printing){
            if (anItem.getType() == jiAnnotationItem.NOTE){
                if (gObj.getPrintingBitLevel() == 1){
                    returnValue = true;
                }
            }
        }

        return returnValue;
    }

    /**
     * the final call at drawing the polygon of an annotation item
     *
     * @param parentFrame     the graphics object to draw on
     * @param inPoly          polygon to draw
     * @param item            annotation item to be drawn
     * @param doClose         close the polygon
     * @param fill            fill the polygon
     * @param bsoData         parse helper supplying colors and background
     * @param outLineWidth    width of the line
     * @param regionMode      region mode flag
     * @param resultBounds    receives the final bounding region
     * @param borderColor     color used instead of the item colors when set
     * @param borderLineWidth line width used instead of outLineWidth when positive
     * @param vectorShade     draw as shaded vector
     * @param splitDraw       selects which shaded display model is used
     * @return final polygon
     * @throws Exception
     */
    protected final jiPolygon drawFinalPolygon(final jiGraphicsObject parentFrame,
                                         jiPolygon inPoly,
                                         final jiAnnotationItem item,
                                         final boolean doClose,
                                         final boolean fill,
                                         final jiAnnotationParseHelper bsoData,
                                         int outLineWidth,
                                         final boolean regionMode,
                                         jiRectangle resultBounds,
                                         final Color borderColor,
                                         final int borderLineWidth,
                                         final boolean vectorShade,
                                         final boolean splitDraw)
        throws Exception
    {
        final boolean isDrawing = parentFrame.isGraphicsDraw();
        final boolean splitFill = vectorShade && splitDraw;  // controls which shaded display model is used
        final boolean splitEven = vectorShade && !splitDraw; // controls which shaded display model is used
        // False only in the split fill model (vectorShade with splitDraw). With no shading, or in
        // the split even model, the segment outlines are always filled.
        final boolean fillAlways = !(vectorShade && !splitEven);
        final boolean isRuler = item.getDrawType() == jiAnnotationItem.TEXT;
        final jiPolygon inPolygon = new jiPolygon(inPoly);
        jiPolygon fillPoly = new jiPolygon();
        final jiPolygon edgePoly = new jiPolygon();
        Rectangle polyBounds = inPolygon.getBounds();
        final jiPolygon bsoPolygon = new jiPolygon();  // collects all points for the resulting bounds

        int lineWidth = outLineWidth;
        boolean useAlpha = vectorShade || item.isTransparent();
        // Dithered printing fills with the dither fill color, and neither alpha nor the fade is
        // used.
        final boolean needsErase = isDitheredPrinting(item, parentFrame);

        Color annotColor = translateFillColor(item, vectorShade, bsoData, fadePercent, invert);
        Color edgeColor = translateColor(item, vectorShade, bsoData, fadePercent, invert);
        Color vectorColor = null;                   // solid color used instead of the item colors
        if (borderColor != null)
            vectorColor = jiAnnotationDefaultUtils.translateColorShade(borderColor, useAlpha, fadePercent, invert);

        // Transparent lines apply only on the server. Each call resets the flag.
        if (item.isLineTransparent() && CommonUtil.isServer())
            lineIsTransparent = true;
        else
            lineIsTransparent = false;

        // A transparent line on an opaque filled item stays transparent only for draw type 5,
        // which is then filled with alpha. Other types lose the transparent line.
        if (lineIsTransparent && item.isFilled() && !item.isTransparent()) {
            if (item.getDrawType() != jiAnnotationItem.ARROW)
                lineIsTransparent = false;
            if (item.getDrawType() == jiAnnotationItem.ARROW)
                useAlpha = true;
        }

        // temporarily draw unfilled, line-less drawings with a thin black line;
        // the original width and color are restored when finished
        int restoreWhat = 0;
        Color restoreColor = null;
        int restoreWidth = 0;
        // Changed before the width check below. Because of this, such drawings take the outlined
        // path rather than the fill-only one. Rulers are left as they are.
        if (item.isDrawing() && !isRuler && (vectorShade || ((item.getFillColor() == null) && (item.getLineWidth() <= 0)))) {
            restoreColor = item.getColor();
            restoreWidth = item.getLineWidth();
            restoreWhat = 1;
            item.setLineWidth(1);
            item.setColor(Color.black);
        }

        // A positive border width replaces the line width passed in. The check below also treats
        // any border width of 1 or more as a visible line.
        if (borderLineWidth > 0) {
            lineWidth = borderLineWidth;
        }

        // The fill is drawn before the outline, so the outline stays on top.
        if (fill && isDrawing) {
            if (needsErase) {
                parentFrame.setColor(jiUtil.getDitherInFillColor());
            }
            else {
                if (useAlpha)
                    setAnnotationTransparentColor(parentFrame, bsoData, annotColor, vectorColor);
                else {
                    Color chosenColor = vectorColor;
                    if (chosenColor == null)
                        chosenColor = annotColor;
                    parentFrame.setColor(chosenColor);
                }
            }

            parentFrame.fillPolygon(inPolygon);

            // Ends the fade started for the alpha fill, so the outline is not faded with the fill
            // color.
            if (!needsErase && useAlpha) {
                parentFrame.clearFadeToBlack();
            }
        }

        if (isDrawing) {
            final Color chosenBorder = vectorColor == null ? edgeColor : vectorColor;

            // The fade set here stays active while the outline is drawn in chosenBorder. It is
            // cleared only at the end of the method.
            if (lineIsTransparent)
                setAnnotationTransparentColor(parentFrame, bsoData, edgeColor, vectorColor);

            parentFrame.setColor(chosenBorder);
        }

        jiPolygon finalPolygon;
        // No visible line: the final polygon is the input, and each node maps to itself for
        // selection.
        if (item.getLineWidth() <= 0 && borderLineWidth < 1) {
            // no line at all, just a fill
            finalPolygon = inPolygon.getCopy();
            final int pointCount = inPolygon.getNumPoints();
            for (int node = 0; node < pointCount; node++) {
                item.addSelectionMapping(node, node);
            }
        }

        else if (lineWidth <= 2) {
            if (isDrawing) {
                if (doClose)
                    parentFrame.drawPolygon(inPolygon);
                else
                    parentFrame.drawPolyline(inPolygon.xpoints, inPolygon.ypoints, inPolygon.getNumPoints());
            }

            finalPolygon = inPolygon.getCopy();
            final int pointCount = inPolygon.getNumPoints();
            for (int node = 0; node < pointCount; node++) {
                item.addSelectionMapping(node, node);
            }
        }

        else {
            //
            // wide lines: build the outline of every segment
            //
            final int max_lines = inPolygon.getNumPoints();
            final int[] x = inPolygon.xpoints;
            final int[] y = inPolygon.ypoints;

            int currentX;
            int currentY;
            int nextX;
            int nextY;
            int skip1X;
            int skip1Y;

            // Half of the line width, e.g. 2.5 for a width of 5, offset to each side of a node.
            final double halfWidth = (double) lineWidth / 2.0;

            if (max_lines < 2) {
                // just a single point
                finalPolygon = inPolygon.getCopy();
                final int pointCount = inPolygon.getNumPoints();
                for (int node = 0; node < pointCount; node++) {
                    item.addSelectionMapping(node, node);
                }
            }

            else if (max_lines < 3) {
                // single line
                finalPolygon = new jiPolygon();
                final int startX = x[0];
                final int startY = y[0];
                final int endX = x[1];
                final int endY = y[1];
                item.addSelectionMapping(0, 0);
                item.addSelectionMapping(1, 1);
                finalPolygon.addPoint(startX, startY);
                finalPolygon.addPoint(endX, endY);

                final jiPolygon linePoly = convertLineCoordinatesToPolygon(ih, item, inPolygon, lineWidth);

                // Reorders the corners of the line rectangle and repeats the first corner to close
                // it.
                fillPoly = new jiPolygon();
                fillPoly.addPoint(linePoly.getPoint(1));
                fillPoly.addPoint(linePoly.getPoint(0));
                fillPoly.addPoint(linePoly.getPoint(3));
                fillPoly.addPoint(linePoly.getPoint(2));
                fillPoly.addPoint(linePoly.getPoint(1));

                edgePoly.addPoint(linePoly.getPoint(0));
                edgePoly.addPoint(linePoly.getPoint(3));
                edgePoly.addPoint(linePoly.getPoint(2));
                edgePoly.addPoint(linePoly.getPoint(1));

                if (isDrawing) {
                    if (useAlpha && !needsErase) {
                        // The split fill model draws only the centre line here.
                        if (!fillAlways) {
                            parentFrame.drawPolyline(finalPolygon.xpoints, finalPolygon.ypoints, finalPolygon.npoints);
                        }
                        else {
                            final Color currentColor = parentFrame.getColor();
                            setAnnotationTransparentColor(parentFrame, bsoData, annotColor, vectorColor);
                            parentFrame.fillPolygon(fillPoly);
                            parentFrame.clearFadeToBlack();
                            parentFrame.setColor(currentColor);
                            parentFrame.drawPolygon(fillPoly);
                        }
                    }
                    else if (fillAlways) {
                        parentFrame.fillPolygon(fillPoly);
                    }
                }
            }

            else {
                jiPolygon leftPolyList = null;     // left outline, only used for the split even model
                jiPolygon rightPolyList = null;    // must match leftPolyList
                jiPoint    lastLeftPoint = null;
                jiPoint    lastRightPoint = null;

                if (splitEven && isDrawing) {
                    leftPolyList = new jiPolygon();
                    rightPolyList = new jiPolygon();
                }

                // An open line starts from its last node, and the wrap-around below ends it at
                // node 0.
                finalPolygon = new jiPolygon();
                if (!item.isCloseLoop()) {
                    // an open line starts from its last node
                    finalPolygon.addPoint(x[max_lines - 1], y[max_lines - 1]);
                }

                for (int lineCurrent = 0; lineCurrent < max_lines; lineCurrent++) {     // moves on nodes
                    try {
                        currentX = x[lineCurrent];
                        currentY = y[lineCurrent];

                        // Neighbours wrap around. For the last node the next point is node 0 and
                        // the look-ahead is node 1, which closes a loop.
                        if (lineCurrent + 1 < max_lines) {
                            nextX = x[lineCurrent + 1];
                            nextY = y[lineCurrent + 1];
                        }
                        else {
                            nextX = x[0];       // last point and first point
                            nextY = y[0];
                        }

                        if (lineCurrent + 2 < max_lines) {  // look ahead
                            skip1X = x[lineCurrent + 2];
                            skip1Y = y[lineCurrent + 2];
                        }
                        else if (lineCurrent + 1 < max_lines) {
                            skip1X = x[0];
                            skip1Y = y[0];
                            // An open line stops at the second to last node. It ends the final
                            // polygon with node 0, which mirrors the last node placed first.
                            if (!doClose) {
                                item.addSelectionMapping(max_lines - 1, 0);
                                item.addSelectionMapping(0, max_lines - 1);
                                item.addSelectionMapping(lineCurrent, finalPolygon.getNumPoints() - 1);
                                finalPolygon.addPoint(skip1X, skip1Y);
                                break;
                            }
                        }
                        else {
                            skip1X = x[1];
                            skip1Y = y[1];
                        }

                        final int diffX = currentX - nextX;     // first segment
                        final int diffY = currentY - nextY;

                        final int distance = (int) Math.sqrt((diffX * diffX) + (diffY * diffY));

                        final int diffX1 = nextX - skip1X;      // second segment
                        final int diffY1 = nextY - skip1Y;

                        final int distance1 = (int) Math.sqrt((diffX1 * diffX1) + (diffY1 * diffY1));

                        // Distances are truncated to whole pixels. A node whose segment or
                        // look-ahead segment is shorter than one pixel adds no outline and no
                        // final point.
                        if ((distance != 0.0) && (distance1 != 0.0)) {
                            // asin only covers -PI/2..PI/2, so a segment running toward larger x
                            // is mirrored. The result is then turned by a quarter and wrapped into
                            // 0..2*PI. For (10,0) to (0,0): asin 0, no mirror, result PI/2.
                            double currentSlope1 = Math.asin((double) diffY / (double) distance);
                            if (currentX < nextX)
                            {
                                currentSlope1 = Math.PI - currentSlope1;
                            }

                            currentSlope1 += (Math.PI / 2.0);
                            if (currentSlope1 < 0.0)
                            {
                                currentSlope1 += (Math.PI * 2.0);
                            }

                            double currentSlope2 = -(Math.asin((double) diffY1 / (double) distance1) - (Math.PI / 2.0));
                            if (skip1X < nextX)
                            {
                                currentSlope2 = ((Math.PI * 2.0) - currentSlope2);
                            }

                            // 2*PI is added before averaging and then wrapped, so that two angles
                            // on either side of zero still average to a direction between them.
                            double avgSlope = (currentSlope1 + currentSlope2 + (Math.PI * 2)) / 2.0;
                            if (avgSlope > Math.PI * 2.0)
                                avgSlope -= (Math.PI * 2.0);

                            double perpSlope1 = currentSlope1 + (Math.PI / 2.0);
                            if (perpSlope1 > Math.PI * 2.0) {
                                perpSlope1 -= (Math.PI * 2.0);
                            }

                            double oppositeSlope = avgSlope + Math.PI;
                            if (oppositeSlope > Math.PI * 2.0) {
                                oppositeSlope -= (Math.PI * 2.0);
                            }

                            final double avgSlope3 = oppositeSlope - perpSlope1;

                            final double perpSlope = avgSlope - (Math.PI / 2.0);
                            final double oldSlope = (Math.PI * 2.0) - currentSlope1;

                            // Offset of halfWidth to either side of the node. The cast truncates
                            // toward zero. For a horizontal segment from (10,0) to (0,0) with
                            // width 5, oldSlope is 3*PI/2, so deltaLY is -2 and the edges land at
                            // (10,2) and (10,-2).
                            final int deltaLX = (int) (halfWidth * Math.cos(oldSlope));
                            final int deltaLY = (int) (halfWidth * Math.sin(oldSlope));

                            final jiPoint leftCenter1 = new jiPoint(currentX + deltaLX, currentY - deltaLY);
                            final jiPoint rightCenter1 = new jiPoint(currentX - deltaLX, currentY + deltaLY);

                            final double nextSlope = (Math.PI * 2.0) - currentSlope2 + (Math.PI / 2.0);
                            final int deltaRX = (int) (halfWidth * Math.sin(nextSlope));
                            final int deltaRY = (int) (halfWidth * Math.cos(nextSlope));

                            // The second segment's offsets are applied at skip1, the far end of
                            // the next segment, not at its shared node.
                            final jiPoint leftCenter2 = new jiPoint(skip1X + deltaRX, skip1Y + deltaRY);
                            final jiPoint rightCenter2 = new jiPoint(skip1X - deltaRX, skip1Y - deltaRY);

                            // Miter length of the joint. It grows without limit as cos(avgSlope3)
                            // nears zero: a width of 6 gives -6 at a cosine of 0.5, but -12 at
                            // 0.25. That is why it is clamped below.
                            double fadeAmt1 = -(lineWidth / (2.0 * Math.cos(avgSlope3)));
                            double fadeAmt2 = fadeAmt1;

                            // Turn between the two segments in degrees. Within plus or minus 4
                            // degrees the joint counts as straight, so no miter is computed.
                            final double angleDegrees = (360.0 * (currentSlope1 - currentSlope2)) / (Math.PI * 2.0);

                            fillPoly = new jiPolygon();

                            if ((angleDegrees <= 4.0) && (angleDegrees >= -4.0))
                            {
                                // nearly straight joint: shift the segment edges
                                final jiPoint newLeftCenter = new jiPoint(leftCenter1.x + (nextX - currentX), leftCenter1.y + (nextY - currentY));
                                final jiPoint newRightCenter = new jiPoint(rightCenter1.x + (nextX - currentX), rightCenter1.y + (nextY - currentY));

                                if (item.isCloseLoop()) {
                                    if (finalPolygon.getNumPoints() > 0)
                                        item.addSelectionMapping(lineCurrent, finalPolygon.getNumPoints() - 1);
                                    else
                                        item.addSelectionMapping(lineCurrent, max_lines - 1);
                                }
                                finalPolygon.addPoint(newLeftCenter);

                                fillPoly.addPoint(leftCenter1);
                                fillPoly.addPoint(newLeftCenter);
                                fillPoly.addPoint(newRightCenter);
                                fillPoly.addPoint(rightCenter1);

                                edgePoly.addPoint(leftCenter1);
                                edgePoly.addPoint(newLeftCenter);
                                edgePoly.addPoint(newRightCenter);
                                edgePoly.addPoint(rightCenter1);

                                if (isDrawing && fillAlways) {
                                    parentFrame.fillPolygon(fillPoly);
                                }

                                fillPoly = new jiPolygon();
                                fillPoly.addPoint(leftCenter2);
                                fillPoly.addPoint(newLeftCenter);
                                fillPoly.addPoint(newRightCenter);
                                fillPoly.addPoint(rightCenter2);

                                edgePoly.addPoint(leftCenter2);
                                edgePoly.addPoint(newLeftCenter);
                                edgePoly.addPoint(newRightCenter);
                                edgePoly.addPoint(rightCenter2);

                                if (isDrawing && fillAlways) {
                                    parentFrame.fillPolygon(fillPoly);
                                }
                            }
                            else {
                                // limit the miter length to the line width
                                if ((angleDegrees > 180.0) | (angleDegrees < 0.0)) {
                                    if (fadeAmt1 < 0.0) {
                                        fadeAmt1 = Math.max(fadeAmt1, -lineWidth);
                                    }
                                    else {
                                        fadeAmt1 = Math.min(fadeAmt1, lineWidth);
                                    }
                                }
                                else {
                                    if (fadeAmt2 < 0.0) {
                                        fadeAmt2 = Math.max(fadeAmt2, -lineWidth);
                                    }
                                    else {
                                        fadeAmt2 = Math.min(fadeAmt2, lineWidth);
                                    }
                                }

                                final jiPoint leftJoint = new jiPoint((int) (nextX + fadeAmt1 * Math.cos(perpSlope)), (int) (nextY + fadeAmt1 * Math.sin(perpSlope)));
                                final jiPoint rightJoint = new jiPoint((int) (nextX - fadeAmt2 * Math.cos(perpSlope)), (int) (nextY - fadeAmt2 * Math.sin(perpSlope)));

                                fillPoly.addPoint(leftCenter1);
                                fillPoly.addPoint(leftJoint);
                                fillPoly.addPoint(rightCenter2);
                                // Split even model only: the left outline is collected once. Each
                                // new corner is cut at its intersection with the previous edge, so
                                // inside corners do not fold back.
                                if (leftPolyList != null) {
                                    if (leftPolyList.npoints == 0) {
                                        leftPolyList.addPoint(leftCenter1);
                                        leftPolyList.addPoint(leftJoint);
                                        leftPolyList.addPoint(rightCenter2);
                                    }
                                    else {
                                        // must do inside corner logic
                                        jiPoint leftLine1 = lastLeftPoint;
                                        jiPoint leftLine2 = leftPolyList.getPoint(leftPolyList.npoints - 1);

                                        // After a corner without intersection there is no pending
                                        // point. The last two collected points then form the
                                        // previous edge.
                                        if (lastLeftPoint == null) {
                                            leftLine1 = leftLine2;
                                            leftLine2 = leftPolyList.getPoint(leftPolyList.npoints - 2);
                                        }

                                        final jiPoint newPoint = getIntersection(leftLine1,
                                                leftLine2,
                                                leftJoint,
                                                rightCenter2);
                                        if (newPoint != null) {
                                            leftPolyList.addPoint(newPoint);
                                            lastLeftPoint = rightCenter2;
                                        }
                                        else {
                                            leftPolyList.addPoint(rightCenter2);    // don't create inside corner
                                            lastLeftPoint = null;
                                        }
                                    }
                                }

                                fillPoly.addPoint(leftCenter2);
                                fillPoly.addPoint(rightJoint);
                                fillPoly.addPoint(rightCenter1);
                                if (rightPolyList != null) {
                                    if (rightPolyList.npoints == 0) {
                                        rightPolyList.addPoint(rightCenter1);
                                        rightPolyList.addPoint(rightJoint);
                                        rightPolyList.addPoint(leftCenter2);
                                    }
                                    else {
                                        // must do inside corner logic
                                        jiPoint rightLine1 = lastRightPoint;
                                        jiPoint rightLine2 = rightPolyList.getPoint(rightPolyList.npoints - 1);

                                        if (lastRightPoint == null) {
                                            rightLine1 = rightLine2;
                                            rightLine2 = rightPolyList.getPoint(rightPolyList.npoints - 2);
                                        }

                                        final jiPoint newPoint = getIntersection(rightLine1,
                                                rightLine2,
                                                rightJoint,
                                                leftCenter2);
                                        if (newPoint != null) {
                                            rightPolyList.addPoint(newPoint);
                                            lastRightPoint = leftCenter2;
                                        }
                                        else {
                                            rightPolyList.addPoint(leftCenter2);    // don't create inside corner
                                            lastRightPoint = null;
                                        }
                                    }
                                }

                                edgePoly.addPoint(leftCenter1);
                                edgePoly.addPoint(leftJoint);
                                edgePoly.addPoint(rightCenter2);

                                edgePoly.addPoint(leftCenter2);
                                edgePoly.addPoint(rightJoint);
                                edgePoly.addPoint(rightCenter1);

                                if (item.isCloseLoop()) {
                                    if (finalPolygon.getNumPoints() > 0)
                                        item.addSelectionMapping(lineCurrent, finalPolygon.getNumPoints() - 1);
                                    else
                                        item.addSelectionMapping(lineCurrent, max_lines - 1);
                                }
                                else if (finalPolygon.getNumPoints() > 1)
                                    item.addSelectionMapping(lineCurrent, lineCurrent);

                                // Only the joint on the outer side of the turn goes into the final
                                // polygon.
                                if ((angleDegrees <= 0.0) && (angleDegrees >= -180.0) || (angleDegrees >= 270.0))
                                    finalPolygon.addPoint(rightJoint);
                                else
                                    finalPolygon.addPoint(leftJoint);

                                // Per-segment fills are skipped in the split even model, since the
                                // joined outline is filled once after the loop.
                                if (isDrawing && fillAlways && (!vectorShade || !splitEven)) {
                                    parentFrame.fillPolygon(fillPoly);
                                }
                            }
                        }   // if both segments have a length
                    }
                    catch (final Exception e) {
                        jiLogManager.handleException(parentId, e);
                    }
                }   // for each node of the polygon

                if (isDrawing && vectorShade) {
                    if (splitEven) {
                        // join the left outline with the reversed right outline
                        final jiPolygon bothEdges = new jiPolygon();
                        // The point that ended the last intersected edge is still pending and is
                        // appended here, unless it is already the last point.
                        if ((lastLeftPoint != null) && (!lastLeftPoint.equals(leftPolyList.getPoint(leftPolyList.npoints - 1)))) {
                            leftPolyList.addPoint(lastLeftPoint);
                        }
                        if ((lastRightPoint != null) && (!lastRightPoint.equals(rightPolyList.getPoint(rightPolyList.npoints - 1)))) {
                            rightPolyList.addPoint(lastRightPoint);
                        }
                        bothEdges.addPoly(leftPolyList);
                        // The right outline is appended in reverse, so both outlines form one
                        // closed ring.
                        for (int place = rightPolyList.npoints - 1; place >= 0; place--) {
                            bothEdges.addPoint(rightPolyList.getPoint(place));
                        }
                        final Color currentColor = parentFrame.getColor();
                        setAnnotationTransparentColor(parentFrame, bsoData, annotColor, vectorColor);

                        parentFrame.fillPolygon(bothEdges);
                        parentFrame.clearFadeToBlack();
                        parentFrame.setColor(currentColor);
                        parentFrame.drawPolygon(bothEdges);
                    }

                    else if (splitFill) {
                        if (fill) {
                            if (needsErase) {
                                parentFrame.setColor(jiUtil.getDitherInFillColor());
                            }
                            else {
                                if (useAlpha) {
                                    setAnnotationTransparentColor(parentFrame, bsoData, annotColor, vectorColor);
                                }
                                else {
                                    Color chosenColor = vectorColor;
                                    if (chosenColor == null)
                                        chosenColor = annotColor;
                                    parentFrame.setColor(chosenColor);
                                }
                            }

                            parentFrame.fillPolygon(finalPolygon);

                            if (!needsErase && useAlpha) {
                                parentFrame.clearFadeToBlack();
                            }
                        }
                        final Color chosenBorder = vectorColor == null ? edgeColor : vectorColor;
                        parentFrame.setColor(chosenBorder);
                        if (doClose) {
                            parentFrame.drawPolygon(finalPolygon);
                        }
                        else {
                            // open line: start with the last point, end with the first one
                            final Polygon shiftedLines = new jiPolygon();
                            shiftedLines.addPoint(finalPolygon.xpoints[finalPolygon.npoints - 1],
                                    finalPolygon.ypoints[finalPolygon.npoints - 1]);
                            for (int place = 1; place < finalPolygon.npoints - 1; place++) {
                                shiftedLines.addPoint(finalPolygon.xpoints[place],
                                        finalPolygon.ypoints[place]);
                            }
                            shiftedLines.addPoint(finalPolygon.xpoints[0], finalPolygon.ypoints[0]);
                            parentFrame.drawPolyline(shiftedLines.xpoints, shiftedLines.ypoints, shiftedLines.npoints);
                        }
                    }
                }
            }

            // For wide lines the item box comes from the outline points instead of the input
            // polygon.
            polyBounds = edgePoly.getBounds();
        }

        // For a multi-node line, fillPoly holds only the last segment drawn. The edge and input
        // points still cover the whole line.
        for (int newPoints = 0; newPoints < fillPoly.getNumPoints(); newPoints++) {
            bsoPolygon.addPoint(fillPoly.getPoint(newPoints));
        }

        for (int newPoints = 0; newPoints < edgePoly.getNumPoints(); newPoints++) {
            bsoPolygon.addPoint(edgePoly.getPoint(newPoints));
        }

        for (int newPoints = 0; newPoints < inPolygon.getNumPoints(); newPoints++) {
            bsoPolygon.addPoint(inPolygon.getPoint(newPoints));
        }

        final jiPolygon workPolyForBounds = new jiPolygon(bsoPolygon);
        final jiPolygon workPolyForText = new jiPolygon(fillPoly);

        // Bounds already in resultBounds are merged in only when they are non-empty. A zero width
        // or height counts as no previous bounds.
        if (resultBounds.width > 0 && resultBounds.height > 0) {
            workPolyForBounds.addPoint((int) resultBounds.x,
                    (int) resultBounds.y);
            workPolyForBounds.addPoint((int) resultBounds.x + (int) resultBounds.width,
                    (int) resultBounds.y + (int) resultBounds.height);
        }

        final Rectangle polyResultBounds = workPolyForBounds.getBounds();
        resultBounds.x = polyResultBounds.x;
        resultBounds.y = polyResultBounds.y;
        resultBounds.width = polyResultBounds.width;
        resultBounds.height = polyResultBounds.height;

        // Thin lines get one pixel of padding on every side: (10,10,20,5) becomes (9,9,22,7).
        if (lineWidth <= 2) {
            resultBounds.x -= 1;
            resultBounds.y -= 1;
            resultBounds.width += 2;
            resultBounds.height += 2;
        }

        // Screen bounds are recorded only when drawing onto an image.
        if (parentFrame.isImage())
            setItemScreenBounds(item, parentFrame.getGraphics(), resultBounds.x, resultBounds.y, resultBounds.width, resultBounds.height);

        // The stored bounding box uses the outline or input bounds, without the padding and merged
        // bounds given to resultBounds.
        final jiRectangle bsoRectangle = new jiRectangle(polyBounds);
        item.setBoundingBox(bsoRectangle);

        // Undoes the temporary width and color set at the start. This happens only when the method
        // returns normally.
        if (restoreWhat != 0) {
            item.setLineWidth(restoreWidth);
            item.setColor(restoreColor);
        }

        // Ends the fade left active for a transparent line.
        if (lineIsTransparent)
            parentFrame.clearFadeToBlack();

        return finalPolygon;
    }

 // FinalPolygon


    // Sets the color for a faded draw. A vector color is drawn solid and starts no fade. Otherwise
    // the base is the annotation color on an image, or the background brightened twice elsewhere,
    // faded toward the annotation color. The caller ends the fade with clearFadeToBlack.
    private void setAnnotationTransparentColor(final jiGraphicsObject parentFrame,
                                               final jiAnnotationParseHelper bsoData,
                                               final Color annotColor,
                                               final Color vectorColor) {
        if (vectorColor != null) {
            parentFrame.setColor(vectorColor);
        }
        else {
            if (parentFrame.isImage()) {
                parentFrame.setColor(annotColor);
            }
            else {
                final Color backColor = bsoData.getBackground();
                parentFrame.setColor(backColor.brighter().brighter());
            }
            parentFrame.setFadeToBlack(annotColor);
        }
    }

    // Converts drawing bounds to screen coordinates and stores them on the item.
    private void setItemScreenBounds(final jiAnnotationItem item,
                                     final Graphics bsoG,
                                     final long bsoLeft,
                                     final long bsoTop,
                                     final long bsoWidth,
                                     final long bsoHeight)
    {
        final jiRectangle boundingRect = new jiRectangle(bsoLeft, bsoTop, bsoWidth, bsoHeight);

        // Graphics.getClipBounds returns null when no clip is set, so a clip is required here.
        final Rectangle clipInfo = bsoG.getClipBounds();
        int clipX = clipInfo.x;
        int clipY = clipInfo.y;

        // only a negative clip origin is used, otherwise -1
        if (clipX >= 0)
            clipX = -1;

        if (clipY >= 0)
            clipY = -1;

        // move the bounds to screen coordinates
        boundingRect.x = boundingRect.x - clipX + scrolledX;
        boundingRect.y = boundingRect.y - clipY + scrolledY;

        item.setItemScreenBounds(boundingRect.x,
                boundingRect.y,
                boundingRect.width,
                boundingRect.height);
    }

 // setItemScreenBounds

    /**
     * checks whether any annotation of the given page can be displayed (or printed)
     *
     * @param annotations   annotations to check
     * @param pageNumber    page to check
     * @param forPrinting   check the print rights instead of the display rights
     * @param checkAdmin    admin flag passed to the rights check
     * @param checkUser     user passed to the rights check
     * @param anyType       accept annotations that are not of a drawable type
     * @return true if at least one annotation qualifies
     */
    public final boolean hasSomeDisplayableAnnotations(final jiAnnotations annotations,
                                                       final int pageNumber,
                                                       final boolean forPrinting,
                                                       final boolean checkAdmin,
                                                       final String checkUser,
                                                       final boolean anyType) {
        // An empty collection gives false. The first annotation that qualifies ends the search.
        final int count = annotations.getCount();
        if (count > 0) {
            for (int index = 0; index < count; index++) {
                final jiAnnotationItem annotation = (jiAnnotationItem) annotations.getAnnotationAt(index);
                // The page number is passed to getPageNumber and the result compared with it. Each
                // item must also pass the print or display rights and isDisplayAnnotations.
                if (annotation.getPageNumber(pageNumber) == pageNumber
                        && (forPrinting ? annotation.isCanPrint(checkUser, checkAdmin) : annotation.isCanDisplay(checkUser, checkAdmin))
                        && isDisplayAnnotations(annotation)) {
                    // Without anyType, only drawable types count.
                    if (anyType) {
                        return true;
                    }
                    if (annotation.isDrawableType()) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    // Decides whether an item is shown under the current user, handler and hide settings.
    public final boolean isDisplayAnnotations(final jiAnnotationItem item) {
        // Items the user cannot edit and that are not movable-only are hidden without a handler.
        // They are shown regardless of the hide setting unless hiding all annotations is allowed.
        if (!item.isCanEdit(userId, userAdmin) && !item.isMovableOnly()) {
            if (myParent == null) {
                return false;
            }
            if (!isAllowHideAllAnnots()) {
                return true;
            }
        }
        // Burn mode shows every item that reaches this point, whatever the hide setting.
        if (myParent != null && myParent.isBurnMode()) {
            return true;
        }
        return !isHideAnnotations();
    }

    /**
     * Check whether any portion of the specified shape is visible.
     */
    private final boolean isShapeVisible(jiRectangle shapeVisBounds, jiAnnotationItem item, jiGraphicsObject go, jiImageHeader imageHeader)
    {
    	boolean visible;
    	try {

	    	if (!isDisplayAnnotations(item)) {
	    		return false;
	    	}

	    	if (printOrCopyVisible) {
	    		return true;
	    	}

	    	if (printing) {
	    		return true;
	    	}
	    	// Only held true while the screen bounds are computed; the finally block resets it on
	    	// every exit path, including the early returns above.
	    	useOldScale = true;
	        jiRectangle lineBounds = getItemScreenBounds(item, false, false, imageHeader);

	        if (lineBounds != null)
	        {
	        	// widen the bounds by the line width or the note border
	        	int expand = 0;
	        	// Draw type 5 widens by 20 plus twice the line width, e.g. line width 3 gives 26
	        	// pixels on each side.
	        	if (item.getDrawType() == jiAnnotationItem.ARROW) {
	        		expand = 20 + 2 * item.getLineWidth();
	        	}
	        	// Type 8 replaces any earlier value with the note border allowance: with the
	        	// default border of 4 this is 9 pixels.
	        	if (item.getType() == jiAnnotationItem.NOTE) {
	        		expand = noteBorderWidth * 2 + 1;
	        	}

	        	lineBounds.x -= expand;
	        	lineBounds.y -= expand;
	        	lineBounds.width += 2 * expand;
	        	lineBounds.height += 2 * expand;

	        	if (!go.isImage()) {
	        		Rectangle clip = go.getClipBounds();
	        		if (clip != null) {
	        			// A clip with zero width and zero height is ignored rather than treated as
	        			// an empty visible area.
	        			if (clip.width > 0 || clip.height > 0) {
	        				lineBounds = lineBounds.intersection(new jiRectangle(clip));
	        			}
	        		}
	        	}

	            // check if any portion of the bound box is visible.

	            jiRectangle tempRect;

	        	if (burnTileArea != null) {
	        		// Burn tiles use their own origin, so only the tile size matters here.
	        		tempRect = new jiRectangle(0L, 0L, burnTileArea.width, burnTileArea.height);
	        		tempRect = tempRect.intersection(lineBounds);
	        	}
	        	else if (subVisRect != null) {
		            tempRect = subVisRect;
		            tempRect =  tempRect.intersection(lineBounds);
	        	}
	        	else {
		            tempRect = visRect;
		            tempRect =  tempRect.intersection(lineBounds);
	        	}

	            visible = (tempRect.width > 0) && (tempRect.height > 0);
	        }
	        else {
	        	// Items whose screen bounds cannot be found are treated as visible so they are
	        	// still drawn.
	        	visible = true;
	        }
    	} finally {
    		useOldScale = false;
    	}
    	return visible;
    }

    /**
     * Builds a full ellipse when both angles are equal, otherwise an arc, and returns a diamond
     * through the midpoints of its bounding box.
     */
    private final jiPolygon drawOval(jiGraphicsObject drawGr, int xPrm, int yPrm, int widthPrm, int heightPrm, int size, jiAnnotationItem item, jiAnnotationParseHelper helper, jiStatusListener listener, double angle1Arg, double angle2Arg, boolean dimArg) throws Exception {
    	boolean isGraphicsDraw = drawGr.isGraphicsDraw();
    	jiPolygon polygon = new jiPolygon();
    	int x = xPrm;
    	int y = yPrm;
    	int width = widthPrm;
    	int height = heightPrm;
        int n;
    	boolean dim = dimArg;
    	boolean isFilled = (dimArg || item.isTransparent());
        Color color = translateColor(item, dim, helper, fadePercent, invert);
        Color fillColor = translateFillColor(item, dim, helper, fadePercent, invert);

        // Transparent lines only apply on the server.
        lineIsTransparent = item.isLineTransparent() && CommonUtil.isServer();

        if (lineIsTransparent) {
        	// A filled, non-transparent item is drawn with a solid line and no dimming.
        	if (item.isFilled() &&
        		!item.isTransparent()) {
        		lineIsTransparent = false;
        		dim = false;
        		isFilled = false;
        	}
        }

        // Shifting the origin by size/2 here is undone by adding half to each point below, so the
        // centre stays put while both radii grow by size/2; e.g. size 6 adds 3.
        if (size > 1) {
            x -= size / 2;
            y -= size / 2;
            width += size / 2;
            height += size / 2;
        }

        int radius = Math.max(width, height);
        // About one point per 3 pixels of circumference, kept between 2 and 360; radius 30 gives
        // 62 points, radius 200 is capped at 360.
        n = Math.max((int)(2 * Math.PI * radius / 3), 2);
        n = Math.min(n, 360);

        // do not use Oval because we need control over the end points of the shape.
        jiPolygon oval = new jiPolygon();
        int half = size / 2;

        jiPolygon shape = new jiPolygon();
        if (angle1Arg == angle2Arg) {
	        for(int i=0;i<n;i++){
	            double ang = i*2*Math.PI/n;
	            int sy = y+half+(int)(height*Math.sin(ang));
	            int sx = x+half+(int)(width*Math.cos(ang));
	            oval.addPoint(sx, sy);
	            shape.addPoint(sx, sy);
	        }
        } else {
        	double angle1;
        	double angle2;
        	// Angle 2 is wrapped down by a full turn so the sweep angle1 - angle2 is always
        	// positive.
        	if (angle2Arg > angle1Arg) {
        		angle1 = angle1Arg;
        		angle2 = (angle2Arg-2 * Math.PI);  // Counter Clockwise - subtract to angle 1
        	} else {
        		angle1 = angle1Arg;
        		angle2 = angle2Arg;  // Counter Clockwise - subtract to angle 1
        	}
        	double divisor = 2 * Math.PI;
            // One point per degree of sweep; e.g. angle1 = pi/2 and angle2 = pi wraps to -pi, a
            // sweep of 3pi/2, giving 270 points.
            n = (int)(360 * (angle1 - angle2 ) / divisor);

    		int oldSX = -100;
    		int oldSY = -100;
            for(int i=0;i<n;i++){
            	double phi = i * (angle1 - angle2) / n;
    			phi = angle1 - phi;
				phi = -Math.PI + phi;

	            int sy = y+half+(int)(height*Math.sin(phi));
	            int sx = x+half+(int)(width*Math.cos(phi));
            	// Consecutive points that round to the same pixel are dropped.
            	if (sx == oldSX && sy == oldSY) {
            		// squash
            		continue;
            	}
	            // Points on or left of or above the zero axis are left out of the arc.
	            if (sx > 0 && sy > 0) {
		            oval.addPoint(sx, sy);
	            }
	            oldSX = sx;
	            oldSY = sy;

            }
        }

        if (isGraphicsDraw) {
	        if (lineIsTransparent) {
	        	setAnnotationTransparentColor(drawGr, helper, color, null);
	        }
	        drawGr.setColor(color);
        }

	    // For thick full ovals the outer loop and the inner loop at radius minus size form one
	    // polygon whose fill paints the border ring.
	    if (size > 2 && angle1Arg == angle2Arg) {
    		if (item.isFilled() && !dim) {
    			// OK - first fill the interior and then override with a border
    			jiPolygon ovalInner = new jiPolygon();
		        // The inner fill reaches halfway into the border so the ring drawn afterwards
		        // covers its edge.
		        int innerHeight = height - (size/2);
		        int innerWidth = width - (size/2);
		        for(int i=0;i<n;i++){
		            double ang = i*2*Math.PI/n;
		            int sy = y+half+(int)(innerHeight*Math.sin(ang));
		            int sx = x+half+(int)(innerWidth*Math.cos(ang));
		            ovalInner.addPoint(sx, sy);
		            shape.addPoint(sx, sy);
		        }
	    		if (isGraphicsDraw) {
			        if (isFilled) {
			        	setAnnotationTransparentColor(drawGr, helper, fillColor, null);
			        }
			        else {
			        	drawGr.setColor(fillColor);
			        }
			        drawGr.fillPolygon(ovalInner);
			        drawGr.clearFadeToBlack();
			        if (lineIsTransparent) {
			        	setAnnotationTransparentColor(drawGr, helper, color, null);
			        }
			        drawGr.setColor(color);
	    		}
    		}
    		// inner edge of the border ring, appended after the outer edge
	        int ringHeight = height - size;
	        int ringWidth = width - size;
	        for(int i=0;i<n;i++){
	            double ang = i*2*Math.PI/n;
	            int sy = y+half+(int)(ringHeight*Math.sin(ang));
	            int sx = x+half+(int)(ringWidth*Math.cos(ang));
	            oval.addPoint(sx, sy);
	        }
    		if (dim && isFilled) {
    			if (isGraphicsDraw) {
    				if (item.isFilled()) {
    					setAnnotationTransparentColor(drawGr, helper, fillColor, null);
    					drawGr.fillPolygon(shape);
    					drawGr.clearFadeToBlack();
    					drawGr.setColor(color);
    				}
    				drawGr.drawPolygon(shape);
    			}
    		} else {
	    		if (isGraphicsDraw) {
	        		drawGr.fillPolygon(oval);
	    		}

    			int left = x + size/2 + width - size;
        		int top = y - 2 + size/2;
        		if (isGraphicsDraw) {
        			// Covers the two rows next to angle zero, where the outer loop joins the inner
        			// loop.
        			drawGr.fillRect(left, top, size - 1, 2);
        		}
    		}
    		item.setBoundingBox(new jiRectangle(oval.getBoundingBox()));
	    }
	    else {
	    	if (item.isFilled() && angle1Arg == angle2Arg && isGraphicsDraw) {
		        if (isFilled) {
		        	setAnnotationTransparentColor(drawGr, helper, fillColor, null);
		        }
		        else {
		        	drawGr.setColor(fillColor);
		        }
		        drawGr.fillPolygon(oval);
		        drawGr.clearFadeToBlack();
		        drawGr.setColor(color);
	    	}
    		if (isGraphicsDraw) {
    			if (angle1Arg != angle2Arg) {
    				// Arcs are open, so they are drawn as a polyline instead of a closed polygon.
    				drawGr.drawPolyline(oval.getXPoints(), oval.getYPoints(), oval.getNumPoints());
    			}
    			else {
    				drawGr.drawPolygon(oval);
    			}
    		}
    		item.setBoundingBox(new jiRectangle(oval.getBoundingBox()));
	    }

    	// bounding rect for width and height using points on a diamond.

    	Rectangle perim = oval.getBounds();

        polygon.addPoint(perim.x + perim.width/2, perim.y);
        polygon.addPoint(perim.x + perim.width, perim.y + perim.height/2);
        polygon.addPoint(perim.x, perim.y + perim.height/2);
        polygon.addPoint(perim.x + perim.width/2, perim.y + perim.height);

        if (drawGr.isImage()) {
        	Rectangle imageBounds = polygon.getBounds();
        	setItemScreenBounds(item, drawGr.getGraphics(), imageBounds.x, imageBounds.y, imageBounds.width, imageBounds.height);
        }
        return polygon;

    }

    private final void drawOval(jiImageHeader imageHeader, jiGraphicsObject drawGr, jiAnnotationItem item, jiAnnotationParseHelper helper, jiStatusListener listener, boolean backgroundPaint, boolean dimArg) throws Exception {
        jiPoint point = item.getXY();

        jiPoint scaledPoint = scaledPoint(item.getXY(), item, imageHeader);
        jiPoint scrolledPoint = scrolledPoint(scaledPoint, drawGr);

        long width = item.getRadiusW();
        long height = item.getRadiusH();

        long scaledWidth = scaledLength(width, item, imageHeader);
        long scaledHeight = scaledLength(height, item, imageHeader);

        // At 90 or 270 degrees of rotation the horizontal and vertical radii swap on screen.
        if (rotation == 90 || rotation == 270) {
        	scaledWidth = scaledLength(height, item, imageHeader);
        	scaledHeight = scaledLength(width, item, imageHeader);
        }

        jiRectangle shapeVisBounds = new jiRectangle(point.x - width, point.y - height, width * 2, height * 2);

        if (!isShapeVisible(shapeVisBounds, item, drawGr, imageHeader) )
        {
            item.setNowVisible(false);
        }
        else {
	        // Thumbnail drawing does not mark the item visible.
	        if (!thumbnail) {
	        	item.setNowVisible(true);
	        }
	        int lineWidth = scaledLineSize(item, imageHeader, helper);

	        // Equal start and end angles request a full oval.
	        drawOval(drawGr,
	        					(int)scrolledPoint.x,
	        					(int)scrolledPoint.y,
	        					(int)scaledWidth, (int)scaledHeight,
	        					lineWidth,
	        					item,
	        					helper,
	        					listener,
	        					0.0, 0.0, dimArg);
        }

        if (lineIsTransparent) {
            drawGr.clearFadeToBlack();
    	}
   }

    private static final boolean getDisplayAnchorPoints(jiAnnotationItem item, String userName, boolean viewerIsEditing, jiAnnotationParseHelper helper) {
        boolean v = true;
        if (item.isMovableOnly() || item.isHideActivePoints()) {
        	v = false;
        }
        else if (!jiAnnotationParser.isAnnotationEditable(item, userName, viewerIsEditing, helper)) {
        	v = false;
        }
        return v;
    }

    /**
     * Unlike anchor points, the resize point is still shown when active points are hidden.
     */
    private static final boolean getDisplayResizePoint(jiAnnotationItem item, String userName, boolean viewerIsEditing, jiAnnotationParseHelper helper) {
    	boolean v = true;

    	if (item.isMovableOnly()) {
    		// can't resize an item that is movableOnly
    		v = false;
    	}
        else if (!jiAnnotationParser.isAnnotationEditable(item, userName, viewerIsEditing, helper)) {
        	v = false;
        }

    	return v;
    }

    protected final jiRectangle drawBoundingPointsAction(jiGraphicsObject io,
    		jiAnnotationItem item, jiPolygon res, Component comp, jiAnnotationParseHelper
    		helper, int scale,
            jiStatusListener listener)
    {
        return drawBoundingPointsAction(io, item, res, comp, helper, scale, null, true, listener,
        		false, false);
    }

    protected final jiRectangle drawBoundingPointsAction(jiGraphicsObject g, jiAnnotationItem item, jiPolygon poly1, Component parent, jiAnnotationParseHelper parseHelper,
			int totalAreaWidth, jiPolygon origPoly, boolean selResize, jiStatusListener statusListener, boolean dataModeOff, boolean fadingPending){
		
		boolean graphicsDrawFlag = g.isGraphicsDraw();

		Rectangle oldClip = null;
		jiRectangle resizeRect = null;
		
		if  (g.isImage()){
			return null; 
		}

		boolean transparencyFlag = g.hasTransparency();
		Color fadeToBlackColor = null;

		// Only flags that were actually set are put back in the finally. Transparency is restored
		// only if it was on before this call.
		if (graphicsDrawFlag){
			// When drawing graphics, strip the fadeToBlack and transparency flags;
			// both are restored at the end.
			fadeToBlackColor = g.getFadeToBlackColor();
			if (fadeToBlackColor != null){
				g.clearFadeToBlack();
			}
			g.setTransparency(false);
		}

		try { 
			if (poly1 != null && totalArea != null){
				// Reentrancy guard: a call that arrives while another is drawing skips all the
				// bounds work and returns null. The fade and transparency settings are still
				// restored by the outer finally.
				if (drawingBoundingPoints.compareAndSet(false, true)){
					try {

						boolean actd; 

						if (item.isAllowBoundingPoints()){ 						
							actd = true;
						}
						else {
							if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)){
								jiLogManager.logText(parentId, "ann actd=false");
							}
							actd = false; 
						}

						item.setBoundingPoly1(poly1);
						item.setBoundingPoly2(origPoly);

						// Clip to the visible rectangle, or to the item's own clip if none is set
						if (dataModeOff){
							if (visRect != null  ){
								// Each save is guarded so that oldClip keeps the first clip seen
								// in this call.
								if (oldClip == null) 
									oldClip = g.getClipBounds();
								g.setClip(visRect.getRect());
							}
						} else {
							Rectangle r = item.getClip(visRect);
							// The item clip applies only when no clip is set yet, so it never
							// narrows an existing clip.
							if (r != null && g.getClipBounds() == null){ 
								if (oldClip == null){
									oldClip = g.getClipBounds();
								}
								g.setClip(r);
							}
						}


						if (actd && g.getClipBounds() != null){
							// Define big clip for drawing bounding rect
							if (oldClip == null) 
								oldClip = g.getClipBounds();
							g.setClip((int) visRect.x, (int) visRect.y, (int) visRect.width, (int) visRect.height);
						}

						final int numPoly1Points = poly1.getNumPoints();

						// Minima start at the total area size and maxima at 0, so any point inside
						// the area tightens them.
						int minx = (int) totalArea.width;
						int miny = (int) totalArea.height;
						int maxx = 0;
						int maxy = 0;

						if (actd){
							item.setBoundingPointsShowing(actd);
						}

						// Without anchor points, bounds come from the raw vertices and selection
						// areas are cleared. With anchor points, bounds are reset here and rebuilt
						// below from each padded point square.
						if(getDisplayAnchorPoints(item, userId, userAdmin, parseHelper) == false ){

							// Bounds from the polygon points alone
							for (int idx = 0; idx < numPoly1Points; idx++){

								jiPoint aPoint = poly1.getPoint(idx);
								minx = Math.min(minx, (int) aPoint.x);
								miny = Math.min(miny, (int) aPoint.y);
								maxx = Math.max(maxx, (int) aPoint.x);
								maxy = Math.max(maxy, (int) aPoint.y);

							}

							item.clearSelectionMappings();
							item.resetSelectionAreas();

						} else {
							minx = (int) totalArea.width;
							miny = (int) totalArea.height;
							maxx = 0;
							maxy = 0;
						}

						final int numPoints = poly1.getNumPoints();
						// Worked sizes with the default activePointSize 10: pointSize 12,
						// pointDiff 6, pointSize2 10, pointDiff2 5. Squares drawn are 10 wide, and
						// hit areas are 12 wide around each point.
						int pointSize = activePointSize;
						pointSize += 2;
						pointDiff = pointSize / 2;
						pointSize2 = pointSize - 2;
						pointDiff2 = pointSize2 / 2;
						final int selectedArea = item.getSelectedArea();
						if (selectedArea < 0){
							selectedResize = false;
						}

						// Selection areas are re-added below in polygon order, the same index that
						// selectedArea is compared with.
						item.resetSelectionAreas();
						if (graphicsDrawFlag){
							g.setColor(Color.yellow);
						}

						if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)){
							jiLogManager.logText(parentId, "ann anch 1");
						}

						if (getDisplayAnchorPoints(item, userId, userAdmin, parseHelper) == true ){

							if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)){
								jiLogManager.logText(parentId, "ann anch 2");
							}

							if (graphicsDrawFlag){

								// Draw anchor points
								for (int idx = 0; idx < numPoints; idx++){

									final jiPoint onePoint = poly1.getPoint(idx);

									// A dragged point uses the item colour, or red when that
									// colour is null or yellow, so it stands out from the yellow
									// fill.
									if (selectedArea == idx && myParent.isMouseDown()){
										// Highlight the point being dragged
										Color c = item.getColor();

										if (c != null){
											if (c.equals(Color.yellow)){
												c = Color.red;
											}
										} else {
											c = Color.red;
										}
										g.setColor(c);

									} else {
										g.setColor(Color.yellow);
									}

									// Fill in small square
									if (actd){
										g.fillRect((int) (onePoint.x - pointDiff2), (int) (onePoint.y - pointDiff2), pointSize2, pointSize2);
									}

									g.setColor(Color.black);

									// Short horizontal mark in the middle
									if (actd){
										g.drawLine((int) (onePoint.x - 1), (int) (onePoint.y), (int) (onePoint.x + 1), (int) (onePoint.y));
									}
								}
							}
						}

						if (graphicsDrawFlag){
							g.setColor(Color.black);
						}

						int offset = 1;
						boolean includeBounds = true;

						if(getDisplayAnchorPoints(item, userId, userAdmin, parseHelper) == true ){

							// Outline the anchor points and record their selection areas
							for (int idx = 0; idx < numPoints; idx++){

								final jiPoint onePoint = poly1.getPoint(idx);

								if (graphicsDrawFlag){
									if (actd){
										// With offset 1 this draws one outline. A larger offset
										// draws nested squares, each inset by one pixel.
										for (int i = 0; i < offset; i ++){

											g.drawRect((int) (onePoint.x - pointDiff2 + i), (int) (onePoint.y - pointDiff2 + i),
													pointSize2 - (2 * i), 
													pointSize2 - (2 * i));
										}
									}
								}

								// store surrounding rectangle for onePoint
								item.addSelectionPoint(onePoint.x - pointDiff, onePoint.y - pointDiff, pointSize, pointSize);

								minx = Math.min(minx, (int) (onePoint.x  - pointDiff));
								miny = Math.min(miny, (int) (onePoint.y - pointDiff));
								maxx = Math.max(maxx, (int) (onePoint.x + pointDiff));
								maxy = Math.max(maxy, (int) (onePoint.y + pointDiff));

							}
						}

						// Include the item's maximum bounds
						jiRectangle r2 = item.getMaxBounds(); 

						if (r2 != null){
							minx = Math.min(minx, (int) r2.x);
							miny = Math.min(miny, (int) r2.y);
							maxx = Math.max(maxx, (int) r2.x);
							maxy = Math.max(maxy, (int) r2.y);
						}

						// Types 7, 8 and 9 do not merge the bounding box here. A box with zero
						// width or height suppresses the dashed rectangle entirely.
						if (item.getType() != jiAnnotationItem.STAMP && item.getType() != jiAnnotationItem.NOTE && item.getType() != jiAnnotationItem.TEXT){
							jiRectangle bigRect = item.getBoundingBox();

							if (bigRect != null){
								if (bigRect.width == 0 || bigRect.height == 0){
									includeBounds = false;
								} else {
									minx = Math.min(minx, (int) bigRect.x);
									miny = Math.min(miny, (int) bigRect.y);
									maxx = Math.max(maxx, (int) (bigRect.x + bigRect.width));
									maxy = Math.max(maxy, (int) (bigRect.y + bigRect.height));
								}
							}
						}

						final boolean resizePointShow = getDisplayResizePoint(item, userId, userAdmin, parseHelper); 

						// Draw resize rectangle
						if (selResize && resizePointShow){ 

							// Draw the rect just beyond maxx, maxy
							resizeRect = new jiRectangle(maxx + 1, maxy + 1, pointDiff2 * 2, pointDiff2 * 2);
							sizingRectWidth = pointDiff2 * 2;

							if (graphicsDrawFlag){

								if (selectedResize){
									g.setColor(Color.white);
								} else {
									g.setColor(Color.pink);
								}

								// Fill in small square
								if (actd){
									g.fillRect((int) resizeRect.x, (int) resizeRect.y, (int) resizeRect.width, (int) resizeRect.height);
								}

								g.setColor(Color.black);

								if (actd){
									// Draw the rectangle for the resize box
									g.drawRect((int) resizeRect.x, (int) resizeRect.y, (int) resizeRect.width, (int) resizeRect.height);

									int arrlen = 2; // arrow length

									// Arrow horizontal
									g.drawLine(maxx + 1 + pointDiff2 - arrlen, maxy + 1 + pointDiff2, maxx + 1 + pointDiff2 + arrlen, maxy + 1 + pointDiff2);
									// Arrow vertical
									g.drawLine(maxx + 1 + pointDiff2, maxy + 1 + pointDiff2 - arrlen, maxx + 1 + pointDiff2, maxy + 1 + pointDiff2 + arrlen);
								}
							}
						}

						// Receives selResize even when the resize point is hidden.
						item.setSizingRect(selResize); 

						r2 = new jiRectangle(minx, miny, (maxx - minx), (maxy - miny));  

						// Makes the extents inclusive: minx 10 and maxx 20 give width 11.
						r2.width++;
						r2.height++;

						if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)){
							jiLogManager.logText(parentId, "ann dr 1");	
						}


						if (includeBounds){

							if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)){
								jiLogManager.logText(parentId, "ann dr 2");	
							}

							if (item.getType() == jiAnnotationItem.TEXT){
								if (item.isAllowTextRubberband()){

									if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)){
										jiLogManager.logText(parentId, "ann dr 3");	
									}


									if (actd){
										if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)){
											jiLogManager.logText(parentId, "ann dr 4");	
										}

										drawDashedRect(g, r2, Color.gray, parent, dashSpace);
									}
								}
							} else {
								if (actd){
									drawDashedRect(g, r2, Color.gray, parent, dashSpace);
								}
							}

						}

						// Grow the rectangle to cover the anchor points and the original polygon
						r2.x = r2.x - (pointDiff);
						r2.y = r2.y - (pointDiff);
						r2.width = (r2.width + 1 + 3*pointDiff);
						r2.height = (r2.height + 1 + 3*pointDiff);

						if (origPoly != null){
							Rectangle oldBBox = origPoly.getBounds();

							// Only the left and top edges move out to the old polygon. Width and
							// height are raised to at least the old size.
							if (oldBBox.x < r2.x){
								r2.width = (r2.width + (r2.x - oldBBox.x));
								r2.x = oldBBox.x;
							}

							if (oldBBox.y < r2.y){
								r2.height = (r2.height + (r2.y - oldBBox.y));
								r2.y = oldBBox.y;
							}

							r2.width = Math.max(r2.width, oldBBox.width);
							r2.height = Math.max(r2.height, oldBBox.height);
						}

						// One more pixel of margin on every side.
						r2.x -= 1 ;
						r2.y -= 1;
						r2.width += 2;
						r2.height += 2; 

						jiRectangle bbox = item.getBoundingBox();
						if (bbox != null && (bbox.width > 0L) && (bbox.height > 0L)){
							// Merge with the item's bounding box
							jiPolygon p1 = new jiPolygon();
							// The union is taken as the bounds of the four corners of both
							// rectangles.
							p1.addPoint((int) bbox.x, (int) bbox.y); 
							p1.addPoint((int) (bbox.x + bbox.width), (int) (bbox.y + bbox.height)); 

							p1.addPoint((int) r2.x, (int) r2.y);
							p1.addPoint((int) (r2.x + r2.width), (int) (r2.y + r2.height)); 

							r2 = new jiRectangle(p1.getBounds());
						}	

						item.setActiveBoundingBox(r2); 

					} catch (Exception e){
						jiLogManager.handleException(parentId, e);
					} finally {
						// Cleared even when drawing throws. The exception is only logged, so the
						// caller gets whatever resizeRect held at that point, possibly null.
						drawingBoundingPoints.set(false);
					}
				}

				// The saved clip is restored only when one was recorded and bounding points were
				// drawn.
				if (oldClip != null){
					try { 
						g.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.height);
					}
					catch (Exception e){
						jiLogManager.handleException(parentId, e);
					}
				}
			}
		}
		finally {
			if (fadeToBlackColor != null){
				g.setFadeToBlack(fadeToBlackColor);
			}
			if (transparencyFlag){
				g.setTransparency(transparencyFlag);
			}
		}
		return resizeRect;
	}

    private final void drawBoundingRectAction(jiGraphicsObject g, jiAnnotationItem item, Component parent,
			boolean gotFocus, jiStatusListener statusListener, int focusStyle){
		// Control the drawing of the border/box when text gains focus
		if (g.isImage()){
			return;
		}

		// Style bit 4 is drawn on every call and ignores the focus-shown state. Bits 1 and 2 are
		// drawn only when focus changes.
		if ( (focusStyle & 4) > 0){
			drawFocusRect(g, item, parent, gotFocus, statusListener, focusStyle, 4);
		} else {

			if (gotFocus){

				if (!item.isFocusShown()){
					lastFocusStyle = focusStyle;

					// Runs before setFocusShown(true), so style 1 sees "not shown" and draws. On
					// focus loss it sees "shown" and repaints instead.
					drawFocusRect(g, item, parent, gotFocus, statusListener, focusStyle);
					
					item.setFocusShown(true);
				}
			} else {

				if (item.isFocusShown()){
					// Removal uses the style saved on gain, so the same pieces drawn earlier are
					// erased.
					drawFocusRect(g, item, parent, gotFocus, statusListener, lastFocusStyle);
					item.setFocusShown(false);
				}
			}
		}
	}

    private final void drawFocusRect(jiGraphicsObject g, jiAnnotationItem item, Component parent, boolean gotFocus, jiStatusListener statusListener, int focusStyle){
		drawFocusRect(g, item, parent, gotFocus, statusListener, focusStyle, 1);
		drawFocusRect(g, item, parent, gotFocus, statusListener, focusStyle, 2);
	}

    private final void drawFocusRect(jiGraphicsObject g, jiAnnotationItem item, Component parent, boolean gotFocus, jiStatusListener statusListener, int focusStyle, int specFocusStyle){
		
		if (item.isNowVisible()  == false){
			return;
		}

		if (item.isAllowBoundingPoints() != true){
			return;
		}

		jiGraphicsObject g2 = g.create();
		Graphics g2d = g2.getGraphics();

		Color c = Color.white;

		jiRectangle localRect = item.getItemScreenBounds();

		// Masks to a single style bit. When that bit is absent the value is 0 and nothing is
		// drawn.
		switch (focusStyle & specFocusStyle){

		case 1: {
			// Gray dashed rectangle around the item, or repaint the area to remove it
			int gap = 1;
			int width = 1;
			localRect = new jiRectangle(localRect.getRect());
			localRect.x = (localRect.x - gap - width);
			localRect.y = (localRect.y - gap - width);
			localRect.width += (2 * (gap + width));
			localRect.height += (2 * (gap + width));

			g2.clearFadeToBlack(); 
			g2.setColor(Color.gray);

			if (item.isFocusShown() == false){

				drawDashedRect(g2, localRect, Color.gray, parent, dashSpace);

			} else {

				// Paint back the pieces inside the localRect:
				Rectangle origClip = g2.getClipBounds();	
				g2.setClip(localRect.getRect());	

				// Erasing repaints the draw zone inside the widened rectangle, with the clip
				// limiting the repaint to that area.
				myParent.getDrawZone().paint(g2d); 

				g2.setClip(origClip);
				item.setSelectionDrawn(false);

			}
			break;
		}

		case 2: {
			g2.setFadeToBlack(Color.black); 

			// Corner brackets around the item; small items get a larger outset.
			int length = 12;
			int width = 4;
			
			int outsetDistance = 5; // movement from edges of text rect to nearest corner.  
			// With length 12 and width 4 this is 36. A 20-pixel-wide item gives (36-20)/4 = 4, so
			// the outset stays 5; a 0-wide item gives 9.
			int rBuff1 = 2 * width + 2 * length + 4;

			if (localRect.width < rBuff1){
				outsetDistance = (int) Math.max(outsetDistance, (rBuff1 - localRect.width) / 4);
			}

			if (localRect.height < rBuff1){
				outsetDistance = (int) Math.max(outsetDistance, (rBuff1 - localRect.height) / 4);
			}

			Rectangle r2 = new Rectangle(localRect.getRect());

			r2.x = r2.x - outsetDistance - width;
			r2.y = r2.y - outsetDistance - width;

			r2.width =  1 + r2.width + 2 * (outsetDistance + width);
			r2.height = 1 + r2.height + 2 * (outsetDistance + width); 

			g2d.setColor(c);

			// Top left horizontal
			g2d.fillRect(r2.x , r2.y , length, width); 

			// Bottom left horizontal
			g2d.fillRect(r2.x , r2.y + r2.height - width, length, width);

			// Top right horizontal
			g2d.fillRect(r2.x + r2.width - length , r2.y, length, width);

			// Bottom right horizontal
			g2d.fillRect(r2.x + r2.width - length , r2.y + r2.height - width, length, width);

			// Left top vertical
			g2d.fillRect(r2.x, r2.y + width, width, length - width); 

			// Right top vertical
			g2d.fillRect(r2.x + r2.width - width , r2.y + width, width, length - width);

			// Left bottom vertical
			g2d.fillRect(r2.x, r2.y + r2.height - length, width, length - width); 

			// Right bottom vertical
			g2d.fillRect(r2.x + r2.width - width, r2.y + r2.height - length, width, length - width);

			g2.clearFadeToBlack();
			break;
		}

		case 4: {
			// Blue rectangle around the item, or repaint the area to remove it
			int gap = 1;
			int width = 4;
			localRect = new jiRectangle(localRect.getRect());
			localRect.x = (localRect.x - width - gap);
			localRect.y = (localRect.y - width - gap);
			localRect.width += (2 * (width + gap));
			localRect.height += (2 * (width + gap));

			g2.clearFadeToBlack();
			g2.setColor(Color.blue);

			// Drawn solid, because dashSpace is 0. When the selection is not drawn, the area is
			// repainted instead.
			if (item.isSelectionDrawn()){

				drawDashedRect(g2, localRect, Color.blue, parent, 0);

			} else {

				Rectangle origClip = g2.getClipBounds();	
				g2.setClip(localRect.getRect());	

				myParent.getDrawZone().paint(g2d);

				g2.setClip(origClip);
				item.setSelectionDrawn(false);
			}
			break;
		}

		default:
			break;
		}
	}

    private boolean isRTL() {
		if (myParent != null && myParent.getParentDocument() != null)
			return myParent.getParentDocument().isSet(jiDocumentConfig.RTL_GUI);
		else
			return false; 
	}

	
	/**
	 * A null item never allows font selection. Any one of the three conditions allows it.
	 */
	private boolean isAllowFontSelection(jiAnnotationItem currentItem) {
		if (currentItem == null)
			return false; 
		
		if (currentItem.isNewFont())
			return true; 
	
		if (currentItem.isViewoneBitmap()){
			return true;
		}
	
		if (myParent != null && myParent.getParentDocument() != null && myParent.getParentDocument().isSet(jiDocumentConfig.ALLOW_MIGRATE_FONT)){
			return true;
		}
		return false; 
	}

    public final void endSelectedAnnotation()
	{
		toolActivated = false;
		selectedResize = false;
		// -1 marks that no previous mouse position is recorded.
		oldX = -1;
		oldY = -1;
	}

	// Draws a dashed line; a dashSpace of 0 or less draws a solid line.
	private void drawDashedLine (jiGraphicsObject g, long x1, long y1, long x2, long y2, Color c, Component parent, int dashSpace){

		if (allowGraphics.get())
			g.setColor(c);

		if (dashSpace > 0){

			// The dash period is dashLength+dashSpace, 5 by default. A 20-pixel horizontal span
			// gives count 4, xinc 5 and xline 3.
			int count = Math.max(( int) ((x2 - x1) / (dashLength + dashSpace)), (int) ((y2 - y1) / (dashLength + dashSpace)));

			// Get co-ordinates for lines
			final double xinc = ((double) x2 - x1) / count;
			// Negative increments clamp to 0, so the axis with no span stays fixed.
			final double xline = Math.max(xinc - dashSpace, 0);
			final double yinc = ((double) y2 - y1) / count;
			final double yline = Math.max(yinc - dashSpace, 0);

			double currentX = x1;
			double currentY = y1;
			double nextX = currentX;
			double nextY = currentY;

			for (int i = 0; i < count; i++){

				nextX = currentX + xline;
				nextY = currentY + yline;

				if (allowGraphics.get())
					g.drawLine((int) currentX, (int) currentY, (int) nextX, (int) nextY);

				currentX += xinc;    
				currentY += yinc;
			}

			// Adds a final dash reaching the end point, since the loop's last dash can stop short
			// of it.
			if (!g.isImage() && allowGraphics.get()){
				g.drawLine( (int) (x2 - xline), (int) y1, (int) x2, (int) y1);
				g.drawLine( (int) x2, (int) (y2 - yline), (int) x2, (int) y2);
			}
		}
		else
			g.drawLine( (int) x1, (int) y1, (int) x2, (int) y2);
	}

    private void drawDashedRect(jiGraphicsObject g, jiRectangle r, Color c, Component parent, int dashSpace){
		if (c == null)
			c = Color.gray;

		if (dashSpace > 0){
			drawDashedLine(g, r.x, r.y, r.x + r.width, r.y, c, parent, dashSpace);
			drawDashedLine(g, r.x + r.width, r.y, r.x + r.width, r.y + r.height, c, parent, dashSpace);
			drawDashedLine(g, r.x, r.y + r.height, r.x + r.width, r.y + r.height, c, parent, dashSpace);
			drawDashedLine(g, r.x, r.y, r.x, r.y + r.height, c, parent, dashSpace);
		} else{
			drawDashedLine(g, r.x, r.y, r.x + r.width, r.y, c, parent, dashSpace);
			drawDashedLine(g, r.x + r.width, r.y + 1, r.x + r.width, r.y + r.height, c, parent, dashSpace);
			drawDashedLine(g, r.x, r.y + r.height, r.x + r.width - 1, r.y + r.height, c, parent, dashSpace);
			drawDashedLine(g, r.x, r.y + 1, r.x, r.y + r.height, c, parent, dashSpace);

		}
	}

	/**
	 * Listener failures are logged and not passed on to the caller.
	 */
	public void fireAnnotationUpdated(jiAnnotationItem dynamicDetectItem) {
		try {
			myParent.fireAnnotationUpdated(dynamicDetectItem);
		} catch (Exception e){
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * Bit 1 of originMask mirrors against the image width: width 100 and value 30 give 70.
	 */
	private final int adjustedX(jiImageHeader header, int y, int originMask) {
		if ((originMask & 1) > 0){
			return header.getWidth() - y;
		} else {
			return y;
		}
	}

	/**
	 * Bit 2 of originMask mirrors against the image height in the same way.
	 */
	private final int adjustedY(jiImageHeader header, int x, int originMask) {
		if ((originMask & 2) > 0){
			return header.getHeight() - x;
		} else { 
			return x; 
		}
	}

	/**
	 * Create a page rotation annotation
	 * 
	 * @param doc
	 *            - document
	 * @param page
	 *            - page number
	 * @param anns
	 *            - annotations
	 */
	public final jiAnnotationItem createPageRotationAnnotation(jiDocument doc, int page, jiAnnotations anns) {
		// Returns null when adding is disabled. Callers must handle that.
		if (!isAddingAnnotationsAllowed(doc)) {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
				jiLogManager.logText(parentId, "Adding an annotation has been disabled");
			return null;
		}

		String label = "pagerotation";
		jiAnnotationItem ani = (jiAnnotationItem) jiAnnotationFactoryJava.getInstance().createCustom(label, doc);
		ani.setPageRotationAnnotation(true);

		try {
			ani.setCustomDrawType(jiAnnotationItem.CUSTOM, new String[0]);

			ani.setStatus(jiAnnotationItem.STATUS_NEW);
			ani.setPageNumber(page);
			ani.setRotation(0);
			anns.addAnnotation(ani, false, doc, true);

		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}

		// create security
		jiItemSecurity itemSecurity = ani.getItemSecurity();
		// FileNET documents that allow XML take FileNET defaults and skip the owner assignment.
		// Otherwise the custom dialog runs only when its class is configured, and the owner is
		// always set.
		if (doc.isFileNET() && doc.isAllowXML()) {
			jiAnnotationParser.setDefaultFilenetSecurity(ani, itemSecurity, doc);
		} else {
			boolean sdSet = doc.getDocumentConfig().getStr(jiDocumentConfig.SECURITY_DIALOG_CLASS) != null;
			if (sdSet)
				itemSecurity = setDefaultSecurity(ani, itemSecurity, doc);
			itemSecurity.setOwner(userId);
		}

		return ani;
	}

    public void maintainInfoAnnotation(jiDocument doc, int page, ji.annotate.api.jiAnnotations annotations,
			String filterId, String filterVersion, boolean perPage) {
		String label = "annotinfo";

		// Per-page items are keyed by label plus page, e.g. page 3 gives "annotinfo3". Otherwise
		// page is forced to -1 so a single document-wide item is found or created.
		if (perPage)
			label += page;
		else
			page = -1;

		ji.annotate.api.jiAnnotationItem info = annotations.getAnnotationByLabel(label);

		if (info == null)
			createAnnotInfoAnnotation(doc, annotations, filterId, filterVersion, page);
		else
			updateAnnotInfoAnnotation(doc, info, filterId, filterVersion, page);
	}

	/**
	 * Create an annotinfo annotation
	 * 
	 * @param doc
	 *            - document
	 * @param anns
	 *            - annotations
	 */
	public final void createAnnotInfoAnnotation(jiDocument doc, ji.annotate.api.jiAnnotations anns, String filterId,
			String filterVersion, int page) {
		ji.annotate.api.jiAnnotationItem ani = jiAnnotationFactoryJava.getInstance().createAnnotInfo(page, doc);

		try {
			ani.setCustomDrawType(jiAnnotationItem.ANNOTINFO, jiAnnotationItem.setAnnotInfoLines(page, filterId, filterVersion));
			ani.setStatus(jiAnnotationItem.STATUS_NEW);
			ani.setAttachmentId(doc.getAttachmentId());
			if (page != -1)
				ani.setPageNumber(page);
			((jiAnnotations) anns).addAnnotation(ani, false, doc);
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}

		// create security
		jiItemSecurity itemSecurity = ani.getItemSecurity();
		if (doc.isFileNET() && doc.isAllowXML()) {
			jiAnnotationParser.setDefaultFilenetSecurity(ani, itemSecurity, doc);
		} else {
			boolean sdSet = doc.getDocumentConfig().getStr(jiDocumentConfig.SECURITY_DIALOG_CLASS) != null;
			if (sdSet)
				itemSecurity = setDefaultSecurity(ani, itemSecurity, doc);
			itemSecurity.setOwner(userId);
		}

		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
			jiLogManager.logText(parentId, "Created ANNOTINFO - filterId: " + filterId + ", filterVersion: "
					+ filterVersion + ", page: " + page);
	}

    public void updateAnnotInfoAnnotation(jiDocument doc, ji.annotate.api.jiAnnotationItem ai, String filterId,
			String filterVersion, int page) {
		if (ai.getCustomLines() != null) {
			String oldFilterId = ai.getCustomLine("FILTERID");
			String oldVersion = ai.getCustomLine("FILTERVERSION");
			int oldPage = -1;
			// A document-wide item (page -1) keeps oldPage at -1, so PAGE is only read for
			// per-page items. Integer.parseInt throws if that line is not numeric, and this call
			// sits outside the try.
			if (page != -1)
				oldPage = Integer.parseInt(ai.getCustomLine("PAGE"));

			// filterId and filterVersion must be non-null here. Unchanged values return early, so
			// the item's status and lines stay untouched.
			if (filterId.equals(oldFilterId) && filterVersion.equals(oldVersion) && page == oldPage) {
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
					jiLogManager.logText(parentId, "The ANNOTINFO has not changed - not updating");
				return;
			}

			String[] newLines = jiAnnotationItem.setAnnotInfoLines(page, filterId, filterVersion);
			try {
				ai.replaceCustomLines(newLines);
				// Changed items get status 1, whereas newly created info items get status 2.
				ai.setStatus(jiAnnotationItem.STATUS_CHANGED);
			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}

			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
				jiLogManager.logText(parentId, "Updated ANNOTINFO - filterId: " + filterId + ", filterVersion: "
						+ filterVersion + ", page: " + page);
		} else
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
				jiLogManager.logText(parentId, "The ANNOTINFO does not contain any data");
	}

    private void verifyAnnotationBurnAttributes(jiDocument doc, jiAnnotationItemDefaults dflts, jiAnnotationItem ai) {
		// set burn state
		if (jiAnnotationParser.isBurnableType(doc, ai, dflts)) {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
				jiLogManager.logText(parentId, "Annotation item is a redact type");
			ai.setBurnable(true);
			// The burn flag is only overwritten when the defaults give a value; otherwise the
			// item's current burn state is kept.
			if (dflts != null && dflts.burn != null) {
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
					jiLogManager.logText(parentId, "Setting burn state to " + dflts.burn.booleanValue());
				ai.setBurn(dflts.burn);
			}
		}
	}

	/**
	 * Returns the itemSecurity passed in. Any permission from the dialog is added to the item's
	 * own security object, and none is added when the dialog returns null or throws.
	 */
	private jiItemSecurity setDefaultSecurity(ji.annotate.api.jiAnnotationItem ai, jiItemSecurity itemSecurity,
			jiDocument doc) {
		jiSecurityDialogWrapper sdw = getSecurityWrapper(parentId, doc);
		if (sdw != null) {
			String docId = doc.getPageURL0Based(ai.getPageNumber(-1));

			String requestData = doc.getStr(jiDocumentConfig.ANNOTATION_SECURITY_DIALOG_DATA_STRING);
			String permData = null;
			try {
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
					jiLogManager.logText(parentId,
							"Calling Custom Security dialog for new annotation - " + "docID=" + docId
									+ " annotationID=null requestURL=" + requestData + " show:false");
				// The final false asks the dialog not to show itself; only permission data is
				// wanted.
				permData = sdw.editSecurity(docId, ai.getLabel(), requestData, false);
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
					jiLogManager.logText(parentId, "Data returned from security dialog:" + permData);
			} catch (Exception e) {
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
					jiLogManager.logText(parentId, "Failed during call to Custom Security library: " + e.getMessage());
				}
				jiLogManager.handleException(permData, e);
			}

			if (permData != null) {
				jiItemPermission itemPermission = new jiItemPermission(permData, jiItemPermission.STANDARD_PERMISSION_TYPE_SECURITYXML, jiItemPermission.STATUS_NO_CHANGE);
				ai.getItemSecurity().addSecurityPermission(itemPermission);
			}

			// Released whether or not editSecurity succeeded. A failure here is logged only under
			// trace.
			try {
				sdw.releaseResources();
				sdw = null;
			} catch (Exception e) {
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
					jiLogManager.logText(parentId, "Failed during call to clean up Custom Security library");
			}
		}
		return itemSecurity;
	}

	/**
	 * Defaults to false when there is no document. The document is passed as the parse helper.
	 */
	public static boolean isBurnOnDefaults(jiDocument doc, jiAnnotationItem ai) {
		boolean burn = false; // default off
		if (doc != null)
			burn = isAttributeSet(doc, ai, "burn", false);
		return burn;
	}

    private static boolean isAttributeSet(jiAnnotationParseHelper helper, jiAnnotationItem ai, String aiAttr,
			boolean defaultOn) {
		return jiAnnotationParser.isAttributeSet(helper.getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_DEFAULTS), ai, null, aiAttr,
				defaultOn, helper.getParentId());
	}

    public static boolean isCanToggleBurnDblClick(jiDocument doc, jiAnnotationItem ai) {
		if (doc != null) {
			boolean toggonly = doc.isSet(jiDocumentConfig.ALLOW_BURN_ANN_TOGGLE_DBLCLICK);
			if (jiAnnotationParser.isCanToggleBurn(doc, ai) && toggonly)
				return true;
		}
		return false;
	}

    public static boolean isShowRedactToolTip(jiDocument doc, jiAnnotationItem ai) {
		if (doc != null) {
			boolean toggonly = doc.isSet(jiDocumentConfig.REDACT_TOOLTIP);
			if (toggonly)
				return true;
		}
		return false;
	}

	/**
	 * Returns null when no class is configured or loading fails. Load failures are logged even
	 * without trace enabled.
	 */
	private final jiSecurityDialogWrapper getSecurityWrapper(String logId, jiDocument doc) {
		String secClass = doc.getDocumentConfig().getStr(jiDocumentConfig.SECURITY_DIALOG_CLASS);
		if (jiUtil.isEmpty(secClass))
			return null;

		jiSecurityDialogWrapper sdw = null;
		try {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
				jiLogManager.logText(logId, "Loading " + secClass + "...");
			Class<?> c = Class.forName(secClass);
			sdw = new jiSecurityDialogWrapper(c, logId);
		} catch (Exception e) {
			jiLogManager.logText(logId, "Failed to load Custom Security library: " + secClass);
			jiLogManager.logTraceStackTrace(logId, e);
		}
		return sdw;
	}

    private final void saveMyParent() {
		try {
			myParent.saveAnnotation(true);
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

    public boolean saveAnnotation(jiAnnotationItem selectedAnnotation, jiAnnotations annotations,
			jiAnnotationParseHelper helper) {
		if (selectedAnnotation != null) {
			selectedAnnotation.setDrawing(false);

			if (selectedAnnotation.getDrawType() == jiAnnotationItem.TEXT) {
				if (!jiUtil.isEmpty(selectedAnnotation.getText())) {
					myParent.fireDisplayUpdate(new jiDisplayEvent(myParent, 21, drawingAnnotation));
					return true;
				}
			} else if (selectedAnnotation.getDrawType() == jiAnnotationItem.STAMP) {
				myParent.fireDisplayUpdate(new jiDisplayEvent(myParent, 21, drawingAnnotation));
				return true;
			} else if (selectedAnnotation.getType() == jiAnnotationItem.NOTE) {
				myParent.fireDisplayUpdate(new jiDisplayEvent(myParent, 21, drawingAnnotation));
				return true;
			} else if (selectedAnnotation.getDrawType() != jiAnnotationItem.POLYGON && selectedAnnotation.getDrawType() != jiAnnotationItem.OPEN_POLYGON) {
				jiRectangle r2 = selectedAnnotation.getBoundingBox();
				if (r2 != null && (r2.width > 20 || r2.height > 20)) {
					fireAnnotationUpdated(selectedAnnotation);
					myParent.fireDisplayUpdate(new jiDisplayEvent(myParent, 21, drawingAnnotation));
					return true;
				}
			} else {
				if (selectedAnnotation.getPolygon() != null) {
					jiPolygon polygon = selectedAnnotation.getPolygon();
					if (polygon.getNumPoints() > 0) {
						Rectangle r2 = polygon.getBoundingBox();
						if (r2 != null && (r2.width > 20 || r2.height > 20)) {
							fireAnnotationUpdated(selectedAnnotation);
							myParent.fireDisplayUpdate(new jiDisplayEvent(myParent, 21, drawingAnnotation));
							return true;
						}
					}
				}
			}
		}

		// Reached by every case that did not return true: empty type 7 text, shapes 20 or less in
		// both dimensions, empty polygons and a null selection. The item is removed and false is
		// returned.
		annotations.removeAnnotation(selectedAnnotation);

		return false;
	}

    public final boolean isBusy() {
		boolean textBusy = false;
		if (textAnnotation != null) {
			textBusy = textAnnotation.isBusy();
		}
		return textBusy || drawingBusy;
	}

    public void endAnnotation() {
		hideEditBar();
		// Event 20 fires only while a drawing is in progress. The cursor memory oldX/oldY is
		// cleared in both branches.
		if (drawingAnnotation >= 0) {
			myParent.fireDisplayUpdate(new jiDisplayEvent(myParent, 20, drawingAnnotation));
			drawingAnnotation = -1;
			drawingPoint = -1;
			drawingFreeHand = false;
			drawingAnnotationId = -1;
			oldX = -1;
			oldY = -1;
		} else {
			oldX = -1;
			oldY = -1;
		}
	}

    public boolean drawAnnotationClicked(jiImageHeader myImageHeader, int x, int y, int imageRotation,
			jiAnnotationItem ani, int clicks, int modifiers, boolean zoomFor05, jiDocument doc,
			jiStatusListener status) {
		if (drawingAnnotation < 0)
			return false;
		boolean rc = false;
		// Only multi-clicks add points here; single presses arrive through drawAnnotationDown with
		// clicks fixed at 1.
		if (clicks > 1)
			rc = drawAnnotationNewPoint(myImageHeader, x, y, imageRotation, ani, clicks, modifiers, zoomFor05, doc,
					status);
		return rc;
	}

    public boolean drawAnnotationDown(jiImageHeader myImageHeader, int x, int y, int imageRotation,
			jiAnnotationItem selectedAnnotation, int modifiers, boolean zoomFor05, jiDocument doc,
			jiStatusListener status) {
		if (drawingAnnotation < 0)
			return false;

		boolean rc = drawAnnotationNewPoint(myImageHeader, x, y, imageRotation, selectedAnnotation, 1, modifiers,
				zoomFor05, doc, status);
		return rc;
	}

	/**
	 * Selection is allowed only once new points are no longer accepted.
	 */
	public boolean isSelectOK() {
		return !newPointsOK;
	}

	/**
	 * Stretches the width by yRes/xRes when Y resolution is higher, so both axes match the finer
	 * resolution; e.g. width 800, xRes 100, yRes 300 gives 2400. Equal or higher X resolution
	 * keeps the stored width.
	 */
	static final int getImageWidth(jiImageHeader header) {

		int iw;
		if (header.getXResolution() == header.getYResolution()) {
			iw = header.getWidth();
		} else if (header.getXResolution() > header.getYResolution()) {
			iw = header.getWidth();
		} else {
			iw = (int) (header.getWidth() * header.getYResolution() / header.getXResolution());
		}
		return iw;
	}

	/**
	 * Stretches the height by xRes/yRes when X resolution is higher, so both axes match the finer
	 * resolution; e.g. height 500, xRes 200, yRes 100 gives 1000. Width stays as stored.
	 */
	static final int getImageHeight(jiImageHeader header) {

		int ih;
		if (header.getXResolution() == header.getYResolution()) {
			ih = header.getHeight();
		} else if (header.getXResolution() > header.getYResolution()) {
			ih = (int) (header.getHeight() * header.getXResolution() / header.getYResolution());
		} else {
			ih = header.getHeight();
		}

		return ih;
	}

    private final void fireAnnotationUpdated() {
		try {
			if (myParent != null)
				myParent.fireDisplayUpdate(new jiDisplayEvent(myParent, 23, myParent.getPage()));
		} catch (Exception exc) {
			jiLogManager.handleException(parentId, exc);
		}
	}

	/**
	 * Fires the page-level update only when the action moved drawingPoint, so moves that add no
	 * point cause no refresh.
	 */
	private boolean drawAnnotationNewPoint(jiImageHeader myImageHeader, int x, int y, int imageRotation,
			jiAnnotationItem ani, int clicks, int modifiers, boolean zoomFor05, jiDocument doc,
			jiStatusListener status) {
		int o = drawingPoint;
		boolean b = drawAnnotationNewPointAction(myImageHeader, x, y, imageRotation, ani, clicks, modifiers, zoomFor05,
				doc, status);
		if (drawingPoint != o) {
			fireAnnotationUpdated();
		}
		return b;
	}

    private boolean drawAnnotationNewPointAction(final jiImageHeader header, final int flip, final int x, final int y,
                                                 final jiAnnotationItem annotation, final int clickCount, final int rotation,
                                                 final boolean invert, final jiDocument document,
                                                 final jiStatusListener listener)
    {
        try
        {
            final boolean fileNET = document.isFileNET();
            annotation.setLoading(false);

            // clamp to the image, then convert to document coordinates
            final int clampedX = Math.min(x, getImageWidth(header));
            final int clampedY = Math.min(y, getImageHeight(header));
            final int startX = adjustedX(header, clampedX, flip);
            final int startY = adjustedY(header, clampedY, flip);

            annotation.setSaveable(true);
            //save off original x,y of where mouse click was placed
            annotation.setOriginalX(clampedX);
            annotation.setOriginalY(clampedY);

            boolean rotateWithView;
            // Outside FileNet, annotations always rotate with the view. Inside FileNet, a
            // per-system setting decides.
            if (fileNET)
            {
                rotateWithView = jiUtil.isFileNetRotateAnnotationsWithView(fnSystem, parentId);
            }
            else
            {
                rotateWithView = true; //rotate normally
            }

            switch (annotation.getDrawType())
            {
                case jiAnnotationItem.RECTANGLE: //point

                    // Point, circle and line-type shapes take two clicks. The first sets
                    // drawingPoint to 1 and the second saves.
                    if (drawingPoint <= 0)
                    {
                        // A 1 x 1 rectangle is used so the point has a visible size from the first
                        // click.
                        annotation.setRectangle(startX, startY, 1, 1);
                        drawingPoint = 1;
                    }
                    else if (drawingPoint == 1)
                    {
                        saveMyParent();
                    }
                    break;
                case jiAnnotationItem.OVAL: //circle

                    if (drawingPoint <= 0)
                    {
                        annotation.setXY(startX, startY);
                        annotation.setRadiusWH(1, 1);//0,0 is invisible
                        drawingPoint = 1;
                    }
                    else if (drawingPoint == 1)
                    {
                        saveMyParent();
                    }
                    break;
                case jiAnnotationItem.POLYGON:
                case jiAnnotationItem.OPEN_POLYGON: //polygon polylines
                    // A note is placed whole at the first click with a fixed size. It returns
                    // without touching drawingPoint, and mouse up ignores type 8.
                    if (annotation.getType() == jiAnnotationItem.NOTE) //note
                    {
                        int noteWidth;
                        int noteHeight;

                        if (jiDocumentConfig.getDocumentConfig(parentId).isSet(jiDocumentConfig.FILENET)
                            && document.isAllowXML())
                        {

                            noteWidth = jiUnitConversion.getPixelFromInches(
                                    jiUtil.getNoteWidthInches(),
                                    header.getXResolution());

                            noteHeight = jiUnitConversion.getPixelFromInches(
                                    jiUtil.getNoteWidthInches(),
                                    header.getXResolution());
                            if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.TIFF_1DPI_ALLOWED))
                            {
                                // With the low-resolution option on, notes on images under 100 dpi
                                // are scaled up by 100 / resolution. For example, at 50 dpi a
                                // 100-pixel note becomes 200. The compound assignment truncates
                                // the product back to int.
                                if (header.getXResolution() < 100.0)
                                {
                                    final double fac = 100.0 / header.getXResolution();
                                    noteWidth *= fac;
                                    noteHeight *= fac;
                                }

                            }
                        }
                        else
                        {
                            noteWidth = jiUtil.getNoteWidth();
                            noteHeight = jiUtil.getNoteHeight();
                        }

                        jiPolygon aPolygon = new jiPolygon(annotation.getNotePolygon(startX, startY, noteWidth, noteHeight));
                        annotation.setNewPolygon(aPolygon);

                        dragging = moving = false;

                        return true;
                    }
                    if (drawingPoint <= 0) //remember the 1st point
                    {
                        final jiPolygon poly = annotation.getPolygon();
                        final int npoints = poly.getNumPoints();
                        // A polygon with fewer than 2 points is replaced by two points at the
                        // click. The second point is the one that follows the mouse.
                        if (npoints < 2)
                        {
                            //let's get a polygon with 2 points as start
                            final jiPolygon polyLine = new jiPolygon();
                            polyLine.addPoint(new jiPoint(startX, startY));
                            polyLine.addPoint(new jiPoint(startX, startY));
                            annotation.setNewPolygon(new jiPolygon(polyLine));

                            drawingPoint = 1;
                        }
                        else if (npoints > 0)
                        {
                            final int[] x1 = poly.getXPoints();
                            final int[] y1 = poly.getYPoints();

                            //start the first two points at the click
                            x1[0] = startX;
                            y1[0] = startY;
                            x1[1] = startX;
                            y1[1] = startY;

                            annotation.setNewPolygon(new jiPolygon(x1, y1, npoints));

                            drawingPoint = 1;
                        }
                    }
                    else if (clickCount <= 1)
                    {//on 2nd or greater point for polygon
                        final jiPolygon poly = annotation.getPolygon();
                        final int npoints = poly.getNumPoints();
                        if (npoints > 0)
                        {
                            if (drawingFreeHand)
                            {
                                final int pointLimit = document.getInt(jiDocumentConfig.ANNOTATION_FREE_HAND_LIMIT);
                                // A limit of 0 or less means no limit. Once the limit is reached,
                                // further free-hand points are refused and the method returns
                                // false.
                                if (pointLimit > 0)
                                {
                                    if (npoints >= pointLimit)
                                        return false;
                                }

                            }

                            final int[] x1 = poly.getXPoints();
                            final int[] y1 = poly.getYPoints();

                            boolean goodEnd = false;

                            //a click near the first point closes the shape
                            final jiRectangle rect = new jiRectangle(x1[0] - 3,
                                                                     y1[0] - 3,
                                                                     6,
                                                                     6);

                            if (rect.contains(startX, startY))
                            {
                                if (!drawingFreeHand)
                                {
                                    saveMyParent();
                                    goodEnd = true;
                                }

                            }

                            if (!goodEnd)
                            {

                                final int shiftDelta = 2;
                                final int last = npoints - 1;

                                boolean dup = false;

                                // The last point is left out of the search, so only earlier
                                // vertices count as a repeat. Free-hand drawing skips the search
                                // entirely.
                                for (int i = 0; i < last && !drawingFreeHand; i++)
                                {


                                    if (new jiRectangle(x1[i] - shiftDelta, y1[i] - shiftDelta,
                                                        (shiftDelta * 2), (shiftDelta * 2)).contains(startX, startY))
                                    {
                                        dup = true;
                                        break;
                                    }
                                }
                                if (dup && !drawingFreeHand) //a click on an existing point ends the shape
                                {
                                    //remove the last point from polygon
                                    final jiPolygon particularPolygon = new jiPolygon(x1, y1, npoints - 1);
                                    annotation.setNewPolygon(particularPolygon);
                                    saveMyParent();
                                }
                                else
                                {
                                    boolean checkOK = true;

                                    if (drawingFreeHand)
                                    {
                                        final int deltaMinimum = 3;
                                        // Free-hand points are thinned in screen pixels: the image
                                        // distance is scaled by scaleFactor and the point is
                                        // dropped when both axes are under 3. For example, at
                                        // scaleFactor 0.5 a 5-pixel image move becomes 2 and is
                                        // ignored.
                                        final int deltaX = (int) (Math.abs(startX - x1[x1.length - 1]) * scaleFactor);
                                        final int deltaY = (int) (Math.abs(startY - y1[y1.length - 1]) * scaleFactor);

                                        if (deltaX < deltaMinimum && deltaY < deltaMinimum)
                                        {
                                            checkOK = false;
                                        }

                                    }

                                    if (checkOK)
                                    {
                                        // The angle tool is saved once it holds 3 points. The
                                        // ruler at 2 points only updates its tooltip and adds no
                                        // point, so it is not saved here.
                                        if (annotation.isAngle() && npoints == 3) //angle tool takes no more than 3 pts.
                                        {
                                            annotation.setAngleToolTip(annotation.getAngleValue());
                                            saveMyParent();
                                        }
                                        else if (annotation.isRuler() && npoints == 2)
                                        {
                                            annotation.setRulerToolTip(annotation.getRulerValue());
                                        }
                                        else
                                        {
                                            poly.addPoint(new jiPoint(startX, startY)); //append X,Y point
                                            annotation.setNewPolygon(new jiPolygon(poly));
                                            drawingPoint++;
                                        }

                                    }
                                }
                            }

                            // Free-hand returns true after every accepted or dropped point, so
                            // dragging and moving stay set while the stroke continues.
                            if (drawingFreeHand)
                            {
                                return true;
                            }

                        }
                    }
                    else
                    {
                        saveMyParent();
                    }

                    break;
                case jiAnnotationItem.LINE:
                case jiAnnotationItem.ARROW:
                    if (drawingPoint <= 0)
                    {
                        annotation.setXY(startX, startY);        // set (x,y).
                        annotation.setXY2(startX, startY);       // set (x2,y2)
                        drawingPoint = 1;
                    }
                    else if (drawingPoint == 1)
                    {
                        saveMyParent();
                    }
                    break;
                case jiAnnotationItem.TEXT:
                    // Without rubber-band text, the first click places the text and turns off new
                    // points, and the next click hides the edit bar and saves.
                    if (annotation.isAllowTextRubberband())
                    {
                        if (drawingPoint <= 0)// create 1st point
                        {
                            annotation.setTextRectangle(new jiRectangle(startX, startY, 1, 1));
                            drawingPoint = 1;
                            annotation.setXY(startX, startY);

                            if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT))
                            {
                                if (annotation.getType() == jiAnnotationItem.TEXT) //text
                                {
                                    annotationStartingPoint = new jiPoint(startX, startY);
                                }
                            }

                            if (!fileNET)
                            {
                                if (rotateWithView)
                                {
                                    // Rotation is stored as the negative of the view rotation, so
                                    // the annotation turns back against the view. The positive
                                    // value goes to setTextRotation only for FileNet when it does
                                    // not rotate with the view and the text rotation option is
                                    // set.
                                    annotation.setRotation(-rotation);
                                }
                            }
                            else if (rotateWithView)
                            {
                                annotation.setRotation(-rotation);
                            }
                            else if (document.isSet(jiDocumentConfig.FILENET_TEXTANNOTATION_ROTATION))
                            {
                                annotation.setTextRotation(rotation);
                            }

                            annotation.setFlip(flip);
                            annotation.setInvert(invert);

                        }
                        else if (drawingPoint == 1)
                        {
                            jiPoint p = annotation.getXY();
                            if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT))
                            {
                                if (annotation.getType() == jiAnnotationItem.TEXT)
                                {
                                    // p may be annotationStartingPoint itself, so the corner
                                    // updates below also move the stored anchor.
                                    p = annotationStartingPoint;
                                }
                            }
                            // Width and height come from the distance to the anchor before the
                            // anchor is moved. For example, anchor (50,40) and release (30,70)
                            // give width 20, height 30 and corner (30,40).
                            final long x2 = Math.abs(startX - p.x);
                            final long y2 = Math.abs(startY - p.y);

                            if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT))
                            {
                                if (annotation.getType() == jiAnnotationItem.TEXT)
                                {
                                    // Which corner becomes the top-left depends on the view
                                    // rotation and on the flip stored at the first click, not only
                                    // on the current flip. Rotations other than 0, 90, 180 and 270
                                    // leave p unchanged.
                                    if (rotation == 0)
                                    {
                                        if (startX < p.x)
                                        {
                                            p.x = startX;
                                        }
                                        if (startY < p.y)
                                        {
                                            p.y = startY;
                                        }
                                    }
                                    else if (rotation == 90)
                                    {
                                        if (annotation.getFlip() == jiUtil.FLIP_HV)
                                        {
                                            if (startX < p.x)
                                            {
                                                p.x = startX;
                                            }
                                            if (startY < p.y)
                                            {
                                                p.y = startY;
                                            }
                                        }
                                        else if (flip == jiUtil.FLIP_V && annotation.getFlip() == jiUtil.FLIP_V)
                                        {
                                            //do nothing

                                        }
                                        else
                                        {
                                            if (startX < p.x)
                                            {
                                                p.x = startX;
                                            }
                                            if (startY > p.y)
                                            {
                                                p.y = startY;
                                            }
                                        }
                                    }
                                    else if (rotation == 180)
                                    {
                                        if (annotation.getFlip() == jiUtil.FLIP_V || annotation.getFlip() == jiUtil.FLIP_HV)
                                        {
                                            if (startX < p.x)
                                            {
                                                p.x = startX;
                                            }
                                            if (startY < p.y)
                                            {
                                                p.y = startY;
                                            }
                                        }
                                        else
                                        {
                                            if (annotation.getFlip() == jiUtil.FLIP_H)
                                            {
                                                if (startX < p.x)
                                                {
                                                    p.x = startX;
                                                }
                                            }
                                            else
                                            {
                                                if (startX > p.x)
                                                {
                                                    p.x = startX;
                                                }
                                            }
                                            if (startY > p.y)
                                            {
                                                p.y = startY;
                                            }
                                        }
                                    }
                                    else if (rotation == 270)
                                    {
                                        if (annotation.getFlip() == jiUtil.FLIP_H || annotation.getFlip() == jiUtil.FLIP_HV)
                                        {
                                            if (startX < p.x)
                                            {
                                                p.x = startX;
                                            }
                                        }
                                        else
                                        {
                                            if (startX > p.x)
                                                p.x = startX;
                                        }
                                        if (startY < p.y)
                                            p.y = startY;
                                    }

                                }
                                else
                                {
                                    if (startX < p.x)
                                    {
                                        p.x = startX;
                                    }
                                    if (startY < p.y)
                                    {
                                        p.y = startY;
                                    }
                                }
                            }
                            else
                            {
                                if (startX < p.x)
                                {
                                    p.x = startX;
                                }
                                if (startY < p.y)
                                {
                                    p.y = startY;
                                }
                            }

                            annotation.setTextRectangle(new jiRectangle(p.x, p.y, x2, y2));

                            // A value above 5 satisfies the dragCount > 5 test on mouse up.
                            dragCount = 6;

                            // A box under 20 pixels on either side is treated as a click rather
                            // than a drag.
                            if (x2 < 20 || y2 < 20)
                            {

                                boolean resetOnNextPaint = true;

                                if (annotation.getType() == jiAnnotationItem.TEXT)
                                {
                                    if (!document.isSet(jiDocumentConfig.REENABLE_TEXT_ANNOT_CLIPPING))
                                    {
                                        String text = annotation.getText();
                                        // With no real text, null, "" or " ", the small rectangle
                                        // is reset on the next paint instead of being enlarged.
                                        if (text == null || text.equals(" ") || text.equals(""))
                                        {
                                            //don't reset text rectangle
                                        }
                                        else
                                        {
                                            // With text present, each side below 20 is raised to
                                            // 20 independently, so a 5 x 40 box becomes 20 x 40.
                                            resetOnNextPaint = false;
                                            //enforce a minimum text box of 20 x 20
                                            if (annotation.textRubberBandHeight < 20L)
                                            {
                                                annotation.textRubberBandHeight = 20L;
                                                annotation.setTextRectangle
                                                        (new jiRectangle(annotation.getTextRectangle().x,
                                                                         annotation.getTextRectangle().y,
                                                                         annotation.getTextRectangle().width,
                                                                         20));
                                            }

                                            if (annotation.textRubberBandWidth < 20L)
                                            {
                                                annotation.textRubberBandWidth = 20L;
                                                annotation.setTextRectangle
                                                        (new jiRectangle(annotation.getTextRectangle().x,
                                                                         annotation.getTextRectangle().y,
                                                                         20,
                                                                         annotation.getTextRectangle().height));
                                            }

                                        }
                                    }
                                }

                                if (resetOnNextPaint)
                                {
                                    annotation.resetTextRectangleOnNextPaint();
                                }
                            }
                            else
                            {
                                // A box dragged out to at least 20 x 20 keeps its size, so
                                // auto-resize is turned off.
                                annotation.setAllowAutoResize(false);
                                annotation.setAutoResize(false);
                            }

                            // Once the text box is set, later clicks no longer create points.
                            newPointsOK = false; //turn off drawing
                            return true;
                        }

                    }
                    else if (newPointsOK)
                    {
                        annotation.setXY(startX, startY);

                        if (!fileNET)
                        {
                            if (rotateWithView)
                            {
                                annotation.setRotation(-rotation);
                            }
                        }
                        else if (rotateWithView)
                        {
                            annotation.setRotation(-rotation);
                        }
                        else if (document.isSet(jiDocumentConfig.FILENET_TEXTANNOTATION_ROTATION))
                        {
                            annotation.setTextRotation(rotation);
                        }

                        annotation.setFlip(flip);
                        annotation.setInvert(invert);
                        dragging = false;
                        moving = false;
                        newPointsOK = false;
                        return true;
                    }
                    else
                    {
                        hideEditBar();
                        saveMyParent();
                    }
                    break;
                case jiAnnotationItem.STAMP:
                    // The first click places the annotation and the second saves it. The display
                    // update is attempted once, and true is returned even if it throws.
                    if (newPointsOK)
                    {
                        annotation.setXY(startX, startY);

                        if (!fileNET)
                        {
                            if (rotateWithView)
                            {
                                annotation.setRotation(-rotation);
                            }
                        }
                        else if (rotateWithView)
                        {
                            annotation.setRotation(-rotation);
                        }
                        else if (document.isSet(jiDocumentConfig.FILENET_TEXTANNOTATION_ROTATION))
                        {
                            annotation.setTextRotation(rotation);
                        }

                        annotation.setFlip(flip);
                        annotation.setInvert(invert);
                        dragging = false;
                        moving = false;
                        newPointsOK = false;
                        try
                        {
                            myParent.fireDisplayUpdate(new jiDisplayEvent(myParent, 23, myParent.getPage()));
                            return true;
                        }
                        catch (final Exception e)
                        {
                            jiLogManager.handleException(parentId, e);
                            return true;
                        }
                    }
                    saveMyParent();
                    break;
                default:
                    break;
            }
            // These flags are reset only on the break path. Early returns keep their current
            // values.
            dragging = false;
            moving = false;
        }
        catch (final Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
        return false;
    }

    // mouse up
    public boolean drawAnnotationUp(final jiImageHeader header,
                                    final int flip,
                                    final int x,
                                    final int y,
                                    final jiAnnotationItem annotation,
                                    final int rotation,
                                    final boolean invert,
                                    final jiDocument document,
                                    final jiStatusListener listener)
    {
        // A negative drawingAnnotation means nothing is being drawn, so mouse up is not consumed.
        if (drawingAnnotation < 0)
        {
            return false;
        }
        int clickCount = 1;
        annotation.setLoading(false);
        // Types 8 and 9 are finished on mouse down, so mouse up only swallows the event.
        if (annotation.getType() == jiAnnotationItem.NOTE) //note
        {
            return true;
        }
        if (annotation.getType() == jiAnnotationItem.STAMP)
        {
            return true;
        }

        // Rubber-band text is completed by the mouse-up position.
        if ((annotation.getType() == jiAnnotationItem.TEXT) && annotation.isAllowTextRubberband())
        {
            return drawAnnotationNewPoint(header, flip, x, y, annotation, clickCount, rotation, invert, document, listener);
        }
        if (drawingFreeHand)
        {
            // A clickCount of 2 passed on a free-hand mouse up ends the stroke rather than adding
            // a point.
            clickCount = 2; //finishes the free hand shape
        }
        // Only a drag longer than five counted steps turns mouse up into a point, so a plain click
        // does not add a second vertex.
        if (dragging && dragCount > 5)
        {
            return drawAnnotationNewPoint(header, flip, x, y, annotation, clickCount, rotation, invert, document, listener);
        }
        if (drawingFreeHand && moving)
        {
            return drawAnnotationNewPoint(header, flip, x, y, annotation, clickCount, rotation, invert, document, listener);
        }
        return false;
    }

    /**
     * Passes a clickCount of 1 so each free-hand sample is added as a point rather than ending the
     * shape.
     */
    public boolean drawFreeHandPoint(final jiImageHeader header, final int flip, final int x, final int y,
                                     final jiAnnotationItem annotation, final int rotation, final boolean invert,
                                     final jiDocument document, final jiStatusListener listener)
    {
        return drawAnnotationNewPoint(header, flip, x, y, annotation, 1, rotation, invert, document, listener);
    }

    /**
     * Determine whether movement between previous mouse point and current is more than minDelta pixels
     *
     * @param x1 Current Mouse Point X
     * @param y1 Current Mouse Point Y
     * @return true if movement more than minDelta pixels, otherwise false
     */
    private final boolean isDeltaOK(final int x1, final int y1)
    {
        // With no previous point, where oldX and oldY are still -1, the move counts as minDelta +
        // 1 and always passes.
        int dx = minDelta + 1;
        int dy = minDelta + 1;
        if (oldX >= 0)
        {
            dx = x1 - oldX;
        }
        if (oldY >= 0)
        {
            dy = y1 - oldY;
        }
        // A rejected move leaves the old point in place, so small moves add up. With minDelta 2
        // and old (10,10), (12,11) fails, then (13,10) passes and becomes the new old point.
        if (Math.abs(dx) <= minDelta && Math.abs(dy) <= minDelta)
        {
            return false;
        }
        oldX = x1;
        oldY = y1;
        return true;
    }

    /**
     * @param dx Movement in X
     * @param dy Movement in Y
     * @return true if movement in X or Y is more than minDelta pixels, otherwise false
     */
    public final boolean isDeltaValuesOK(final int dx, final int dy)
    {
        // Both axes must be within minDelta to fail. With minDelta 2, (2,-2) fails and (3,0)
        // passes.
        if (Math.abs(dx) <= minDelta && Math.abs(dy) <= minDelta)
        {
            return false;
        }
        return true;
    }

	/**
	* This method is responsible for drawing a move of an annotation. The movement
	* returned by this method is provided by the user by either clicking the mouse
	* or dragging the mouse. The rotation, width and height of the pixel space (the page),
	* and x,y location of the annotation mouse movement is used to determine the
	* points where the move of the annotation should occur.
	* @param header jiImageHeader - defines various aspect of the page
	* @param rotation int - the current page rotation
	* @param x int - the x position of the mouse on the page
	* @param y int - the y position of the mouse on the page
	* @param jiAnnotationItem item - the annotation being moved
	* @param document jiDocument - the document of the annotation
	* @param statusListener jiStatusListener - receives status messages
	* @return boolean - true || false
	*/
	public boolean drawAnnotationMove(jiImageHeader header, int rotation,
			int x, int y, jiAnnotationItem item,
			jiDocument document, jiStatusListener statusListener)
	{
		if (isBusy())
			return false;

		// free hand drawing works with the unadjusted position
		int rawX = x;
		int rawY = y;
		x = adjustedX (header, x, rotation);
		y = adjustedY (header, y, rotation);

		// dragging is cleared on every move. drawAnnotationDrag sets it back only after this call
		// returns.
		dragging = false;

		if (drawingPoint < 0)
		{
			return false;
		}
		// The delta check runs on the adjusted coordinates, after the rotation mapping.
		if (!isDeltaOK (x, y))
			return false;

		jiRectangle bnds = null;
		jiPoint p = null;

		moving = true;

		switch (item.getDrawType ())
		{
			default:
				return false;

			case jiAnnotationItem.RECTANGLE :
				if (drawingPoint == 0)
				{
					item.setRectangle (x, y, 1, 1);
					item.setOriginalX (x);
					item.setOriginalY (y);
				}
				else
				{
					bnds = item.getRectangle();
					switch (this.rotation)
					{
						default :
							if (y < item.getOriginalY())
							{
								bnds.height = item.getOriginalY() - y; 
								bnds.y = y;
							}
							else
								bnds.height = y - item.getOriginalY();
							if (x < item.getOriginalX())
							{
								bnds.width = item.getOriginalX() - x; 
								bnds.x = x;
							}
							else
								bnds.width = x - item.getOriginalX();
							// A zero-sized rectangle is widened to 1 so that the annotation keeps
							// a visible, selectable size.
							if (bnds.width == 0)
								bnds.width = 1; 
							if (bnds.height == 0)
								bnds.height = 1; 
							item.setRectangle(bnds.x, bnds.y, bnds.width, bnds.height);
							break;
					}
				}
				return true;

			case jiAnnotationItem.OVAL :
				if (drawingPoint == 0)
				{
					item.setXY (x, y);
					item.setRadiusWH (1, 1);
				}
				else
				{
					p = item.getXY();
					// The mouse distance from the centre is used as the radius. A zero is raised
					// to 1 so the ellipse never collapses.
					long diameterX = Math.abs (x - p.x);
					long diameterY = Math.abs (y - p.y);
					if (diameterX == 0)
						diameterX = 1;
					if (diameterY == 0)
						diameterY = 1;
					// A radius that would reach past the left or top edge is cut to the distance
					// to pixel 1. For example, centre x 5 and mouse x 20 give 15, which is cut to
					// 4. These clamps run after the minimum of 1 is applied, so a centre sitting
					// on pixel 0 or 1 can still end up with a radius of 0 or less.
					if (p.x - diameterX < 1)
						diameterX = p.x - 1;
					// The ellipse is clamped so that it stays inside the page with a one-pixel
					// margin. For example, with renderWidth 100, centre x 90 and mouse x 120,
					// diameterX is first 30 and is then cut to 100 - 90 - 1 = 9.
					if (p.x + diameterX >= header.renderWidth)
						diameterX = header.renderWidth - p.x - 1;
					if (p.y - diameterY < 1)
						diameterY = p.y - 1;
					if (p.y + diameterY >= header.renderHeight)
						diameterY = header.renderHeight - p.y - 1;
					item.setRadiusWH (diameterX, diameterY);
				}
				return true;

			case jiAnnotationItem.POLYGON:
			case jiAnnotationItem.OPEN_POLYGON:
				// Free-hand drawing uses the unrotated mouse position and gets both the passed
				// rotation and the stored one, so it can do its own mapping.
				if (drawingFreeHand)
				{
					return drawFreeHandPoint(header, rotation, rawX, rawY, item,
							this.rotation, invert, document, statusListener);
				}
				else
				if (drawingPoint == 0)
				{
					jiPolygon poly = item.getPolygon();
					int count = poly.getNumPoints();
					if (count > 0)
					{
						int[] xPoints = poly.getXPoints ();
						int[] yPoints = poly.getYPoints ();
						xPoints[0] = x;
						yPoints[0] = y;
						item.setNewPolygon (new jiPolygon (xPoints, yPoints, count));
					}
				}
				else
				if (drawingPoint > 0)
				{
					jiPolygon poly = item.getPolygon();
					int count = poly.getNumPoints();
					if (count > 0)
					{
						int[] xPoints = poly.getXPoints ();
						int[] yPoints = poly.getYPoints ();
						// drawingPoint is used directly as an index into the point arrays, so it
						// must be smaller than the polygon's point count.
						xPoints[drawingPoint] = x;
						yPoints[drawingPoint] = y;
						item.setNewPolygon (new jiPolygon (xPoints, yPoints, count));
						// The angle tooltip is only refreshed once the polygon has exactly three
						// points, that is, the vertex and two arms.
						if ((item.isAngle()) && (count == 3))
							item.setAngleToolTip(item.getAngleValue());
					}
				}
				return true;

			case jiAnnotationItem.LINE:
			case jiAnnotationItem.ARROW:
				// The first point sets both ends to the same position. Later calls move only the
				// XY end, and XY2 stays fixed as the anchor.
				if (drawingPoint == 0)
				{
					item.setXY (x, y);
					item.setXY2 (x, y);
				}
				else
				{
					item.setXY (x, y);
				}
				if (item.isRuler())
					item.setRulerToolTip(item.getRulerValue());
				return true;

			

			case jiAnnotationItem.TEXT:
				if (item.isAllowTextRubberband())
				{
					p = item.getXY();
					
					// Width and height are taken before the corner is moved. For example, a corner
					// at (50,50) with the mouse at (30,70) gives width 20 and height 20. The
					// rectangle then becomes (30,50,20,20).
					long width = Math.abs(x-p.x);		// set up in case we need to draw down/to the right
					long height = Math.abs(y-p.y);
					// With this setting, width and height are measured from the point where
					// drawing began, not from the current corner. annotationStartingPoint must
					// therefore be set before a text rubberband starts, or the next line fails.
					if(jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT) && (item.getType() == jiAnnotationItem.TEXT )){
						jiPoint start = annotationStartingPoint;	// get the starting x/y so I can compare with current x/y
						width = Math.abs(x-start.x);
						height = Math.abs(y-start.y);
						
						// Which corner follows the cursor depends on both the document's stored
						// rotation and the current view rotation. The combination decides which
						// screen direction counts as "up/left" in page space. Any rotation pair
						// not listed leaves the corner where it is.
						if(document.getFullPageFullImageRotation() == 0)
						{
							if (x < start.x)
							{
								p.x = x; //if trying to draw up and/or to the left follow cursor
							}
							if (y < start.y)
							{
								p.y = y;
							}
						}
						else if(document.getFullPageFullImageRotation() == 90)
						{
							if(rotation == 0 || rotation == 1)
							{
								if (x < start.x)
								{
									p.x = x;
								}
								if (y > start.y)
								{
									p.y = y;
								}
							}
							else if(rotation == 2 || rotation == 3)
							{
								if (x < start.x)
								{
									p.x = x;
								}
								if (y < start.y)
								{
									p.y = y;
								}
							}
						}
						else if(document.getFullPageFullImageRotation() == 180)
						{
							if(rotation == 0)
							{
								if (x > start.x)
								{
									p.x = x;
								}
								if (y > start.y)
								{
									p.y = y;
								}
							}
							else if(rotation == 1)
							{
								if (x < start.x)
								{
									p.x = x;
								}
								if (y > start.y)
								{
									p.y = y;
								}
							}
							else if(rotation == 2 || rotation == 3)
							{
								if (x < start.x)
								{
									p.x = x;
								}
								if (y < start.y)
								{
									p.y = y;
								}
							}
						}
						else if(document.getFullPageFullImageRotation() == 270)
						{
							if(rotation == 0 || rotation == 2)
							{
								if (x > start.x)
								{
									p.x = x;
								}
								if (y < start.y)
								{
									p.y = y;
								}
							}
							else if(rotation == 1 || rotation == 3)
							{
								if (x < start.x)
								{
									p.x = x;
								}
								if (y < start.y)
								{
									p.y = y;
								}
							}
						}
					}
					else
					{
						if (x < p.x)
							p.x = x; //if trying to draw up and/or to the left follow cursor
						if (y < p.y)
							p.y = y;
					}

					item.setTextRectangle (new jiRectangle (p.x, p.y, width, height));
					return true;
				}
				break;
		}
		return false;
	}

	/**
	* This method is responsible for drawing a drag of an annotation. The action
	* returned by this method is provided by the user while dragging the mouse.
	* The rotation, width and height of the pixel space (the page), and x,y
	* location of the annotation drag is used to determine the points where the
	* move of the annotation should occur.
	* @param header jiImageHeader - defines various aspect of the page
	* @param rotation int - the current page rotation
	* @param int x - the x position of the drag
	* @param int y - the y position of the drag
	* @param jiAnnotationItem item - the annotation being dragged
	* @param document jiDocument - the document of the annotation
	* @param statusListener jiStatusListener - receives status messages
	* @return boolean - true || false
	*/
	public boolean drawAnnotationDrag (jiImageHeader header, int rotation, int x, int y, jiAnnotationItem item,
			jiDocument document, jiStatusListener statusListener)
	{
		if (isBusy())
			return false;
		
		if (drawingAnnotation < 0)
		{
			return false;
		}
		
		// dragCount counts consecutive drag calls and restarts whenever the previous call was not
		// part of a drag.
		if (!dragging)
			dragCount = 0;
		moving = false;
		boolean b = drawAnnotationMove (header, rotation, x, y, item, document, statusListener);
		dragCount++;
		// This must be set after the call, because drawAnnotationMove always clears dragging
		// first. Any later plain move call clears it again, so the next drag restarts dragCount at
		// 0.
		dragging = true;
		return b;
	}

	/**
	 * This method extracts an annotaion's id.
	 * @param item
	 * @return long
	 */
	public long getId(jiAnnotationItem item)
	{
		return item.getId();
	}

	/**
	 * This method extracts an annotation's reference polygon.
	 * @param item
	 * @return jiPolygon
	 */
	public jiPolygon getRefPoly(jiAnnotationItem item)
	{
		return item.getReferencePoly();
	}

	/**
	 * This method extracts an annotaion's bounding box.
	 * @param item
	 * @return jiRectangle
	 */
	public jiRectangle getBoundingBox(jiAnnotationItem item)
	{
		return item.getBoundingBox();
	}

	/**
	 * This method clears selected text of an annotation.
	 * return true if the selection were cleared.
	 * @param item
	 * @return boolean
	 */
	public boolean clearSelectedArea (jiAnnotationItem item)
	{
		return item.clearSelectedArea();
	}

	/**
	 * Calls endChar on text (type 7) annotations.
	 * @param item
	 */
	private void setMaxBarPos (jiAnnotationItem item)
	{
		// Only text annotations (type 7) have a text bar to end, so other types are ignored.
		if( item.getType () == jiAnnotationItem.TEXT )
			item.endChar(false);
	}

    public final boolean isSaveable(jiAnnotationItem item)
	{
		return item.isSaveable();
	}

	/**
	 * This method sets the reference polygon of an annotation.
	 * @param item
	 * @param poly
	 */
	public void setReferencePoly(jiAnnotationItem item, jiPolygon poly)
	{
		item.setReferencePoly(poly);
	}

	/**
	 * This method extracts the reference width for this annotation
	 * @param item
	 * @return
	 */
	public double getReferenceSizeW(jiAnnotationItem item)
	{
		return item.getReferenceSizeW();
	}

	/**
	 * This method extracts the reference height for this annotation
	 * @param item
	 * @return
	 */
	public double getReferenceSizeH(jiAnnotationItem item)
	{
		return item.getReferenceSizeH();
	}

	/**
	 * Sets the reference width for this annotation
	 * @param item
	 * @param size
	 */
	public void setReferenceSizeW(jiAnnotationItem item, double size)
	{
		item.setReferenceSizeW(size);
	}

	/**
	 * Sets the reference height for this annotation
	 * @param item
	 * @param size
	 */
	public void setReferenceSizeH(jiAnnotationItem item, double size)
	{
		item.setReferenceSizeH(size);
	}

    public boolean isDialogVisible()
	{
		return dialogVisible;
	}

    private final void releaseFNSecurityList() 
	{
		try
        {
	        if (fnUserList != null)
	        {
		        // The list's resources are released before the reference is dropped. Errors are
		        // logged, and the reference then stays set.
		        fnUserList.releaseResources();
		        	fnUserList = null;
	        }
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

	/**
	 * Loads the FileNET security users and groups list if it is not loaded yet.
	 * @param parent
	 * @param document
	 * @param statusListener
	 * @param configFile
	 * @return true if the list is loaded
	 */
	protected final boolean getFileNetUsersAndGroups(jiNetCache parent, jiDocument document,
			jiStatusListener statusListener, String configFile)
	{
		boolean bUsersGroupsLoaded = false;
		 try
		 {
			if (fnUserList == null)
			{
				fnUserList = new jiFNSecurityUsers(configFile);
			}
			 
			bUsersGroupsLoaded = fnUserList.isLoaded();
			// A list that exists but is not loaded is replaced by a fresh instance before loading.
			// A failed load releases it, leaving fnUserList null, so the next call tries again
			// from scratch.
			if (!bUsersGroupsLoaded)
			{
				fnUserList = new jiFNSecurityUsers(configFile);
				bUsersGroupsLoaded = fnUserList.load(document, statusListener, parent, annotationEncoding );
										
					  if(!fnUserList.isLoaded() || !bUsersGroupsLoaded)
					  {
						  releaseFNSecurityList();
					  }

			  }
		 }
	        catch (Exception e)
	        {
	            jiLogManager.handleException(configFile, e);
	            releaseFNSecurityList();
	        }
		// This returns false when loading throws, because the flag is only set by isLoaded or
		// load.
		return bUsersGroupsLoaded;
	}

	/**
	 * @param itemSecurity
	 * @return filenet system xml stored in an annotation object
	 */
	@SuppressWarnings("unchecked")
	private String getFilenetCeSecurityXML(jiItemSecurity itemSecurity)
	{
		String filenetCeSecurityXML = null;
		if (itemSecurity !=null)
		{	
			List<jiItemPermission> securityPermissions = itemSecurity.getSecurityPermissionsByPermissionType(jiItemPermission.CE_PERMISSION_TYPE_SECURITYXML);
			if (securityPermissions!=null)
			{
				// More than one type 0 permission counts as ambiguous. In that case null is
				// returned, just as when there is none, and the count is only logged when tracing
				// is on.
				if (securityPermissions.size() > 1)
				{
					if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
					{
						jiLogManager.logText(parentId, "There are "+securityPermissions.size()+ " securityXML present. There should be just one");
					}
				}
				else if (securityPermissions.size() > 0)
				{
					String security = securityPermissions.get(0).name;
					if (security!=null)
					{
						filenetCeSecurityXML = security;
					}
				}
			}
		}			
		return filenetCeSecurityXML;
	}

    @SuppressWarnings("unchecked")
	private String getSecurityXML(jiItemSecurity itemSecurity)
	{
		String filenetCeSecurityXML = null;
		if (itemSecurity !=null)
		{	
			// The custom dialog keeps its data as the single permission of type 1, separate from
			// the type 0 FileNET CE entry.
			List<jiItemPermission> securityPermissions = itemSecurity.getSecurityPermissionsByPermissionType(jiItemPermission.STANDARD_PERMISSION_TYPE_SECURITYXML);
			if (securityPermissions!=null)
			{
				if (securityPermissions.size() > 1)
				{
					if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
					{
						jiLogManager.logText(parentId, "There are "+securityPermissions.size()+ " securityXML present. There should be just one");
					}
				}
				else if (securityPermissions.size() > 0)
				{
					String security = securityPermissions.get(0).name;
					if (security!=null)
					{
						filenetCeSecurityXML = security;
					}
				}
			}
		}			
		return filenetCeSecurityXML;
	}

	/**
	 * Edits the security of an annotation, using the FileNET, the default or
	 * the custom security dialog.
	 * @param item
	 * @param parent
	 * @param doc
	 * @param statusListener
	 * @param jobFile
	 * @return true if the security was changed
	 */
	public boolean editSecurity (jiAnnotationItem item, jiNetCache parent, jiDocument doc,
			jiStatusListener statusListener, String jobFile )
	{
		// FileNET documents bypass the password check and route to the CE or the CS/IS dialog,
		// depending on the system.
		if (doc.isFileNET())
		{
			if (jiUtil.isFilenetCESystem(fnSystem,jobFile))
			{
				return editFileNetCeSecurity(item, doc, jobFile);
			}
			else
			{
				return editFilenetCS_ISSecurity(item, parent, doc, statusListener, jobFile);
			}
		}
		boolean s = true;
		String pwOnSecurity;

		jiItemSecurity security = item.getItemSecurity();
        pwOnSecurity = security.getPasswordOnSecurity();
		// The password checked is the first non-empty one of: on-security, then modify, then
		// on-text (text annotations only). Administrators skip the lookup and are never blocked.
		if (jiUtil.isEmpty (pwOnSecurity) && !userAdmin)
			pwOnSecurity = security.getPasswordModify ();
		if (jiUtil.isEmpty (pwOnSecurity) && !userAdmin)
			if (item.getType() == jiAnnotationItem.TEXT)
				pwOnSecurity = security.getPasswordOnText();
		// Editing is refused only when a password exists, the security itself is protected, the
		// item is not a template, and the password is not yet known for this job file.
		if (!jiUtil.isEmpty (pwOnSecurity) && !userAdmin 
				&& security.isModifySecurity() 
				&& !item.isTemplate() && !jiUtil.isPasswordOK (pwOnSecurity, jobFile))
			s = false;
		if (s)
		{
			String securityDialogClassName = doc.getDocumentConfig().getStr(jiDocumentConfig.SECURITY_DIALOG_CLASS);
			// With no custom dialog class configured, the built-in dialog is used. Its result
			// counts only when the item reports its security as changed.
			if (jiUtil.isEmpty(securityDialogClassName))
			{
				showSecurityDialog (item, parent, doc, statusListener, jobFile, null);
				if (item.isItemSecurityChanged())
				{
					// remember the new passwords
					security = item.getItemSecurity();
					pwOnSecurity = security.getPasswordModify ();
					jiUtil.addPassword (pwOnSecurity, jobFile);
					pwOnSecurity = security.getPasswordOnSecurity ();
					jiUtil.addPassword (pwOnSecurity, jobFile);
					pwOnSecurity = security.getPasswordOnText ();
					jiUtil.addPassword (pwOnSecurity, jobFile);
					fireAnnotationUpdated (item);
					return true;
				}
			}
			else
			{
				return showCustomSecurityDialog(item, parent, doc, statusListener, jobFile);
			}
		}
		return false;
	}

	/*
	 * Security editing for FileNET systems other than CE
	 */
	private boolean editFilenetCS_ISSecurity(jiAnnotationItem item, jiNetCache parent, jiDocument doc, jiStatusListener l, String jobFile)
	{
		boolean retds = false;

		boolean isUsersAndGroupsLoaded = false;
        // Only system 0 loads FileNET users and groups. Every other system is treated as already
        // loaded.
        if (fnSystem == 0)
        {
        	isUsersAndGroupsLoaded = getFileNetUsersAndGroups(parent, doc, l, jobFile);
        }
        else
        {
        	isUsersAndGroupsLoaded = true;
        }
        
    	// When fnSystem is 0, the dialog needs a loaded user list. When fnSystem is 1, no list is
    	// needed. For any other value with no list, nothing is shown and false is returned.
    	if (fnUserList != null || fnSystem == 1)
        {
            if (isUsersAndGroupsLoaded)
            {
            	showSecurityDialog (item, parent, doc, l, jobFile, fnUserList);
            	if (item.isItemSecurityChanged())
                {
            		fireAnnotationUpdated(item);
            		retds = true;
        		}
            }
        }
        return retds;
	}

	
	/**
	 * @param annot
	 * @param doc
	 * @param jiJobFile
	 */
	private boolean editFileNetCeSecurity(jiAnnotationItem annot, jiDocument doc, String jiJobFile)
	{
	    boolean modified = false;
	    if (annot == null || doc == null)
        {
            // Both the item and the document are dereferenced below, so null is rejected up front.
            throw new IllegalArgumentException("Item or parent is null");
        }
	    			    
	    try
		{
		    String filenetCeSecurityXML = getFilenetCeSecurityXML(annot.getItemSecurity());

		    
		    ji.annotate.api.jiFNCeSecWrapper pSecurityDialog = jiUtil.getCeSecurityWrapper(jiJobFile, doc);
            if (pSecurityDialog != null)
			{
			
        		String securityURL 		= doc.getDocumentConfig().getStr(jiDocumentConfig.FN_SEC_URL);
        		String documentGuid 	= annot.getDocId();
        		String annotationGuid 	= annot.getFnAnnotatedId();
        		String xmlAfterEdit 	= null;
				// With no stored XML, the dialog starts from the annotation's FileNET id, so that
				// id is required. With stored XML, the existing XML is passed in instead.
				if (filenetCeSecurityXML==null)
				{
					if (annotationGuid==null)
					{
            			throw new IllegalArgumentException("fn_AnnotatedId paramater not set");						
					}
                    if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
                    {
                        jiLogManager.logText(jiJobFile, "Calling P8 Security dialog for annotation (no previous xml) - docID="+documentGuid +
                        " annotationID="+annotationGuid + " requestURL="+securityURL+" show:true");
                    }
					xmlAfterEdit = pSecurityDialog.editSecurity(documentGuid, annotationGuid, securityURL, true) ;
		    		if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
		    		{
		    			jiLogManager.logText(jiJobFile,"XML returned from security dialog:"+xmlAfterEdit);
		    		}
				}
				else
				{
                    if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
                    {
                        jiLogManager.logText(jiJobFile,"Calling P8 Security dialog for annotation (existing xml) - docID="+
                            documentGuid + " annotationID="+annotationGuid +
                            " requestURL="+securityURL+" xml:"+filenetCeSecurityXML);
                    }
					// an xml already exists for this annotation. Open annotation editor with xml
		    		xmlAfterEdit = pSecurityDialog.editSecurity(documentGuid, annotationGuid, securityURL, filenetCeSecurityXML);
					if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
					{
						jiLogManager.logText(jiJobFile,"XML returned from security dialog:"+xmlAfterEdit);
					}
				}					
				// A null result leaves the permissions untouched and counts as no change.
				// Otherwise the single type 0 permission is replaced, removing the old entry
				// before adding the new one.
				if (xmlAfterEdit != null)
				{
					if (filenetCeSecurityXML != null)
					{
						jiItemPermission oldPermission = new jiItemPermission(filenetCeSecurityXML, jiItemPermission.CE_PERMISSION_TYPE_SECURITYXML, jiItemPermission.STATUS_NO_CHANGE);
						annot.getItemSecurity().removeSecurityPermission(oldPermission);
					}
					jiItemPermission newPermission = new jiItemPermission(xmlAfterEdit, jiItemPermission.CE_PERMISSION_TYPE_SECURITYXML, jiItemPermission.STATUS_NO_CHANGE);
					annot.getItemSecurity().addSecurityPermission(newPermission);
					modified = true;
				}
				
				try
				{
					// A failure while releasing the wrapper is only logged and does not undo a
					// change already applied.
					pSecurityDialog.releaseResources();
					pSecurityDialog = null;
				}
				catch (Exception ee)
				{
		    		if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
		    		{
		    			jiLogManager.logText(jiJobFile,"Failed during call to clean up Ce Security library" );
		    		}
				}
			}				
		} 
		catch (Exception e)
		{
			e.printStackTrace();
    		if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
    		{
    			jiLogManager.logText(jiJobFile,"Failed during call to Filenet Ce Security library" );
    		}
		}
		return modified;
	}

    private void showSecurityDialog(jiAnnotationItem annot, jiNetCache parent, jiDocument doc, jiStatusListener l, 
        String jobFile, jiFNSecurityUsers security)
	{		
	}

	
	/**
	 * Shows our custom (extensible) security dialog via wrapper
	 * @param annot
	 * @param parent
	 * @param doc
	 * @param l
	 * @param jobFile
	 * @return
	 */
	private boolean showCustomSecurityDialog(jiAnnotationItem annot, jiNetCache parent, jiDocument doc, jiStatusListener l, 
	    String jobFile)
	{
		boolean retds = false;
		
	    if (annot == null || doc == null)
    	{
            throw new IllegalArgumentException("Item or parent is null");
        }		
	    			    
	    try
		{
	    	String customSecurityXML = this.getSecurityXML(annot.getItemSecurity());

		
		    jiSecurityDialogWrapper pSecurityDialog = getSecurityWrapper(jobFile, doc);
            if (pSecurityDialog != null)
			{
				String customSecurityURL = doc.getStr(jiDocumentConfig.ANNOTATION_SECURITY_DIALOG_DATA_STRING);

        		// The page URL of the annotation's page stands in as the document id, and the
        		// label as the annotation id.
        		String docID = doc.getPageURL0Based(annot.getPageNumber(-1));
        		String annotationGuid 	= annot.getLabel();
        		String xmlAfterEdit 	= null;
				if (customSecurityXML==null)
				{          
                    if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
                    {
                        jiLogManager.logText(jobFile, "Calling Custom Security dialog for annotation (no previous text) - docID="+docID +
                        " annotationID="+annotationGuid + " requestURL="+customSecurityURL+" show:true");
                    }
					xmlAfterEdit = pSecurityDialog.editSecurity(docID, annotationGuid, customSecurityURL, true) ;
		    		if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
		    		{
		    			jiLogManager.logText(jobFile,"XML returned from security dialog:"+xmlAfterEdit);
		    		}
				}
				else
				{
                    if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
                    {
                        jiLogManager.logText(jobFile,"Calling P8 Security dialog for annotation (existing xml) - docID="+
                            docID + " annotationID="+annotationGuid +
                            " requestURL="+customSecurityURL+" xml:"+customSecurityXML);
                    }
					// an xml already exists for this annotation. Open annotation editor with xml
		    		xmlAfterEdit = pSecurityDialog.editSecurity(docID, annotationGuid, customSecurityURL, customSecurityXML);
					if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
					{
						jiLogManager.logText(jobFile,"Text returned from security dialog:"+xmlAfterEdit);
					}
				}

				// The custom dialog counts as changed only when it returns text that differs from
				// the stored text. Returning identical text leaves the permissions and the result
				// unchanged.
				retds = xmlAfterEdit != null;
				if (retds && customSecurityXML!=null)
					retds = !xmlAfterEdit.equals(customSecurityXML);
				if (retds)
				{
					if (customSecurityXML != null)
					{
						jiItemPermission oldPermission = new jiItemPermission(customSecurityXML, 1, 0);
						annot.getItemSecurity().removeSecurityPermission(oldPermission);
					}
					jiItemPermission newPermission = new jiItemPermission(xmlAfterEdit, 1, 0);
					annot.getItemSecurity().addSecurityPermission(newPermission);
				}
				
				try
				{
					pSecurityDialog.releaseResources();
					pSecurityDialog = null;
				}
				catch (Exception ee)
				{
		    		if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
		    		{
		    			jiLogManager.logText(jobFile,"Failed during call to clean up Custom Security library" );
		    		}
				}
			}
			
									
		} 
		catch (Exception e)
		{
			e.printStackTrace();
    		if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
    		{
    			jiLogManager.logText(jobFile,"Failed during call to Custom Security library" );
    		}
		}
		return retds;
	}

    private final void cancelSecurityDialog()
	{
	}

	/**
	* hasFocus - whether a note has the focus
	* @return boolean
	*/
   public final boolean hasFocus ()
   {
	   return noteHasFocus;
   }

  /**
   * Applies the sticky note text to the item when it differs from the previous text.
   *
   * @return true if the text was applied or blank text is processed
   */
  public final boolean processStickyNoteText(jiAnnotationItem item, String text, String bak_text,
      boolean processBlank) {
    boolean go = false;
    if (text != null) {
      if (jiUtil.isEmpty(text)) {
        text = "";
      }

      if (!jiUtil.isEmpty(text) || processBlank) {
        go = true;

        if (!jiUtil.isEmpty(bak_text) || processBlank) {
          if (text.equals(bak_text)) {
            go = false;
          }
        }
        if (go) {
          setText(myGrandParent, item, text, true);
          item.setModifiedDate(jiTimeUtil.getNow(), userId);
          item.setPageSizeOnly(new Dimension(ih.getWidth(), ih.getHeight()),
              ih.pageNumber);

          fireAnnotationUpdated(item);
        }
        return go || processBlank;
      }
    }
    return false;
  }

    public final void initTranslator(jiAnnotationParseHelper ph, boolean isLP, boolean isFileNetServer,
      int imageType) {
    try {
      int translator = jiAnnotateTranslator.TEXT;
      if (isFileNetServer) {
        if (isLP) {
          translator = jiAnnotateTranslator.FN_XML;
        }
      }

      if (annTranslator == null || annTranslator.getOutputFormat() != translator) {
        switch (translator) {
        case jiAnnotateTranslator.TEXT:
          annTranslator = new jiAnnotateTranslator(ph, parentId);
          break;
        case jiAnnotateTranslator.FN_XML:

          FileNetAnnotationDateProviderImpl dateProvider =
              new FileNetAnnotationDateProviderImpl();

          boolean isOldStyle =
              ph.getDocumentConfig().isSet(jiDocumentConfig.FILENET_TEXTANNOTATION_ROTATION);

          annTranslator =
              AnnotateTranslatorFileNetFactory.get(parentId, ph, imageType, dateProvider,
                  AnnotationTextFormat.UNICODE_XML_ESCAPED, isOldStyle);

          break;
        default:
          break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

    public final void releaseTranslator() {
    try {
      if (annTranslator != null) {
        annTranslator.releaseResources();
      }
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
    annTranslator = null;
  }

  /**
   * release resources.
   */
  public void releaseResources() {
    try {
      clearSelectItems();
      releaseTranslator();

      releaseSendQueue();
      releaseFNSecurityList();

      endSelectedAnnotation();
      try {
        if (imageStub != null) {
          imageStub.releaseResources();
          imageStub = null;
        }
      } catch (Exception e) {
        jiLogManager.handleException(parentId, e);
      }

      if (textAnnotation != null) {
        textAnnotation.releaseResources();
      }
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

    public final void setText(jiAnnotationParseHelper ph, jiAnnotationItem item, String text) {
    setText(ph, item, text, false);
  }

    public final void setText(jiAnnotationParseHelper ph, jiAnnotationItem item, String text,
      boolean store) {
    String bak = item.getText();

    if (bak != null && text != null) {
      if (!bak.equals(text)) {
        if (item.isAllowAutoResize() || item.isAutoResize()) {
          item.resetTextRectangleOnNextPaint();
        }
        item.setText(ph, text);
      } else {
        item.setText(ph, text);
      }
    } else if (bak == null && text != null) {
      item.setText(ph, text);
    } else if (bak != null && text == null) {
      if (item.isAllowAutoResize() || item.isAutoResize()) {
        item.resetTextRectangleOnNextPaint();
      }
      item.setText(ph, text);
    } else {
      item.setText(ph, text);
    }

    if (myParent != null) {
      myParent.saveAnnotationsForPage(myParent.getPage(), store);
    }
  }

    private final String getTextFromClipboard() {
    String S = "";
    try {
      if (myParent != null) {
        jiUtil.clearClipText();
        jiThreadFactory.createAndStart(parentId, new jiGetTextThread());
        // poll for the clipboard text for at most ten seconds
        int t = 100;
        int milli = 0;
        int timeToSpin = 10000;
        while (!jiUtil.isClipText() && milli < timeToSpin) {
          milli += t;
          jiBaseUtil.sleep(t, 1002, parentId);
        }
        S = jiUtil.getClipText();
      }
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
    return S;
  }

    private final void initTabString() {
    try {
      if (tabString == null) {
        char letters[] =
            new char[jiDocumentConfig.getInt(parentId, jiDocumentConfig.ANNOTATION_TAB_LENGTH)];

        for (int i = 0; i < letters.length; i++) {
          letters[i] = ' ';
        }
        tabString = new String(letters);
      }
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

    private final void restoreText(jiAnnotationItem item, jiDocument jiD) {
    try {
      item.restoreLastText(jiD);
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

    private final String cutText(jiAnnotationItem item, boolean publish, boolean doIt, jiDocument jiD) {
    String cutText = null;
    try {
      String text = item.getText();
      if (!jiUtil.isEmpty(text)) {
        cutText = getSelectedText(item, publish);

        if (!jiUtil.isEmpty(cutText) && cutText != null) {
          if (doIt) {
            int current = item.getCurrentChar();
            item.addToTextHistory();
            setText(jiD, item,
                text.substring(0, item.getSelStart()) + text.substring(item.getSelEnd() + 1));
            item.clearTextImage();
            item.setCurrentCharPos(current);
          }
        }
      }
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
    return cutText;
  }

    public final String getSelectedText(jiAnnotationItem item, boolean publish) {
    String text = null;
    try {
      String bak_text = item.getText();
      if (!jiUtil.isEmpty(bak_text)) {
        if (item.getSelStart() >= 0 && item.getSelEnd() >= 0) {
          text = bak_text.substring(item.getSelStart(), item.getSelEnd() + 1);
        } else {
          text = bak_text;
        }

        if (!jiUtil.isEmpty(text) && publish) {
          item.setSelection(text);
          if (myParent != null)
            myParent.fireClipUpdate(new jiClipEvent(myParent, 1, text));
        }
      }
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
    return text;
  }

    public final void insertText(jiAnnotationParseHelper ph, jiAnnotationItem item, String sel,
      boolean addToTextHistory, String encoding) {
    try {
      if (!jiUtil.isEmpty(sel)) {
        try {
          if (encoding != null) {
            sel = new String(sel.getBytes(encoding), encoding);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        String text = item.getText();

        if (jiUtil.isEmpty(text)) {
          text = "";
        }

        if (addToTextHistory) {
          item.addToTextHistory();
        }
        // inserting text
        if (jiUtil.isEmpty(text)) {
          setText(ph, item, sel);
          item.endOfLine(false);
        } else {
          if (item.isCharAtEnd()) {
            setText(ph, item, text + sel);
            item.endChar(false);
          } else {
            String left = text.substring(0, Math.min(item.getCurrentChar(), text.length()));
            String right = text.substring(Math.min(item.getCurrentChar(), text.length()));

            setText(ph, item, left + sel + right);

            for (int i = 0; i < sel.length(); i++)
              item.nextChar(false);
          }
        }
      }
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }

  }

    public final int scaledLineSize(jiAnnotationItem item, jiImageHeader ihdr,
      jiAnnotationParseHelper ph) {
    return scaledLineSize(item, ihdr, scaledScale, thumbnail, ph);
  }

    public final void setAllowEditBar(boolean allow) {
    if (textAnnotation != null) {
      textAnnotation.setAllowEditBar(allow);
    }
  }

    public final boolean hideEditBar(boolean hide) {
    hidingBar = hide;
    if (textAnnotation != null) {
      return textAnnotation.hideEditBar(hide);
    }
    return false;
  }

    public final boolean hideEditBar() {
    return hideEditBar(false);
  }

    public final void setAllowGraphicsDraw(boolean allow) {
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER))
      jiLogManager.logText(parentId, "ann allow g=" + allow);
    allowGraphics.set(allow);
  }

    protected void rendererDrawLine(jiImage g, int x, int y, int w, int h) {
    g.drawLine(x, y, w, h);
  }

    protected void rendererDrawRect(jiImage g, int x, int y, int w, int h) {
    g.drawRect(x, y, w, h);
  }

    protected void rendererFillRect(jiImage g, int x, int y, int w, int h) {
    g.fillRect(x, y, w, h);
  }

    public final void setEncoding(String encoding) {
    annotationEncoding = encoding;
  }

    public final String getEncoding() {
    return annotationEncoding;
  }

    private String[] readAnnotationsFile(LocalDocumentSource ds, jiAnnotationParseHelper ph,
      String source, boolean reuseReader, boolean nullOK) throws Exception {
    try {
      String[] ar =
          ds.readFileAsStringList(ph.getDocumentConfig().isSet(
              jiDocumentConfig.ANNOTATION_SUPPRESS_EMPTY_MESSAGE), ph.getComponent(), source,
              parentId, reuseReader, false);
      if (!nullOK && ar == null) {
        String msg = ds + "\n ----- " + strRes(jiMsgConstants.ioZeroLength) + " -----";

        FileNotFoundException fe = new FileNotFoundException(msg);
        throw fe;
      }
      return ar;
    } catch (FileNotFoundException e) {
      throw e;
    } catch (Exception e) {
      throw e;
    }
  }

    public final void setStatus(jiStatusListener myStatusListener, String message) {
    if (myStatusListener != null)
      myStatusListener.statusChanged(new jiStatusEvent(this, jiStatusEvent.STATUS_TEXT, message));
  }

    public final void setStatus(jiStatusListener myStatusListener, jiStatusEvent message) {
    if (myStatusListener != null)
      myStatusListener.statusChanged(message);
  }

    public final boolean sendAnnotationFile(jiAnnotations annotations, URL codeBase, String eol,
      jiDocument parent, jiStatusListener myStatusListener, jiDocument clientDocument, boolean wait,
      String rcString, String archive_URL, boolean threaded, boolean[] sendSuccess,
      boolean[] statusAlreadySent, boolean deleteEmptyLP) {

    boolean success = true;
    try {

      if (sendQueue != null) {
        sendQueue.add(annotations);
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
          jiLogManager.logText(parentId, "Annotations queued for sending to " + codeBase);
        }
        jiSendThread sendThread = null;

        if (this.sendThread == null) {
          if (myStatusListener != null) {
            jiUtil2.setRetrievalText(strRes(jiMsgConstants.annSaving));
            myStatusListener.statusChanged(new jiStatusEvent(this, 9, ""));
            myStatusListener.statusChanged(new jiStatusEvent(this, 15, ""));
          }
          sendThread =
              new jiSendThread(codeBase, eol, parent, myStatusListener, clientDocument, rcString,
                  archive_URL, threaded, sendSuccess, statusAlreadySent, deleteEmptyLP);
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
            jiLogManager.logText(parentId, "sendThread create " + "");
          }

          if (!threaded) {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
              jiLogManager.logText(parentId, "sendThread run" + "");
            }
            sendThread.run();
          } else {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
              jiLogManager.logText(parentId, "sendThread start" + "");
            }
            this.sendThread = jiThreadFactory.createAndStart(parentId, sendThread);
          }

        }

        if ((wait && threaded) && this.sendThread != null) {
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
            jiLogManager.logText(parentId, "sendThread w/cr" + "");
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
            jiLogManager.logText(parentId, "j2 sendThread j" + "");
          jiUtil.join(this.sendThread, parentId);
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
            jiLogManager.logText(parentId, "j2 sendThread finished " + "");
        } else {
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
            jiLogManager.logText(parentId, "sendThread go" + "");

        }

        if (sendThread != null) {

          success = sendThread.wasSaveSuccessful();
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
            jiLogManager.logText(parentId, "sendThread s: " + success);
        }
      }
    } catch (Exception e) {
      success = false;
      jiLogManager.handleException(parentId, e);

      try {
        if (myStatusListener != null) {
          myStatusListener.statusChanged(new jiStatusEvent(this, 10, ""));
          myStatusListener.statusChanged(new jiStatusEvent(this, 16, ""));
          myStatusListener.statusChanged(new jiStatusEvent(this, 27, ""));
        }
      } catch (Exception ee) {
        jiLogManager.handleException(parentId, ee);
      }

    }
    return success;
  }

    private final void setPercent(jiStatusListener myStatusListener, int percent) {
    try {
      if (myStatusListener != null)
        myStatusListener.statusChanged(new jiStatusEvent(this, jiStatusEvent.PROGRESS, "" + percent));
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

    class jiGetTextThread implements Runnable {

    @Override
        public void run() {
            // Does nothing when there is no image handler parent.
            if (myParent != null) {
                myParent.fireClipUpdate(new jiClipEvent(myParent, 2));
            }
        }
  }

    /**
     * Sends the annotations to the Server script given by the annotationSave
     * parameter, either streamed to a servlet or sent using POST.
     */
    private final boolean sendAnnotationsByServlet(ji.annotate.api.jiAnnotations annotations, URL aURL, String aHTTPMethod, jiDocument document, 
                                                   jiStatusListener listener, String aCharset, // use encoding
                                                   boolean includeEmpty, String aPostKey,
                                                   boolean[] pages, boolean[] cloneSettings, 
                                                   boolean lastDocumentToSave) {
        boolean sendOk = true;
        
        boolean useGET = true;
        jiServerConnection conn = null;
        byte[] anns = null;

        boolean inFileNET = false;
        String addDocId = "";

        jiStatusEvent sProg = null;

        boolean gzipData = false;
        
        boolean useCharsetWithPost = jiDocumentConfig.isSet(parentId,jiDocumentConfig.ANNOTATION_USE_ENCODING); 

        try {
            if (jiLogManager.isTrace(TRACE_ANNOT)) {
                jiLogManager.logText(parentId, "Sending annotations encoding : " + aCharset);
            }
            
            if (sendQueue != null) {
                // The method name is matched case-insensitively by prefix. A null value or
                // anything not starting with "post" uses the servlet stream.
                if (aHTTPMethod != null && jiUtil.toLowerCaseInCode(aHTTPMethod, 4, parentId).startsWith("post")) {
                    useGET = false;
                }
                
                if (jiLogManager.isTrace(TRACE_ANNOT)) {
                    if (useGET) {
                        jiLogManager.logText(parentId, "Sending annotations to servlet " + aURL);
                    } else {
                        jiLogManager.logText(parentId, "Sending annotations using POST " + aURL);
                    }
                }
                setStatus(listener, strRes(jiMsgConstants.annSaving) + "...");

                // XML output is requested unless the annotation handler is "viewone".
                anns = getAnnotationsBytes(annotations, document, document, false,
                                           pages, aCharset, includeEmpty,
                                           !"viewone".equals(document.getStr(jiDocumentConfig.ANNOT_HANDLER)), 
                                           cloneSettings, lastDocumentToSave, null, false);

                //gzip the data being sent to the server if flag is set.
                if (!document.isSet(jiDocumentConfig.SEND_VIEWER_CONFIG)) {
                    if (document.isSet(jiDocumentConfig.ANNOTATION_GZIP)) {
                        anns = jiZip.gZip(anns);
                        if (jiLogManager.isTrace(TRACE_ANNOT)) {
                            jiLogManager.logText(parentId, "Annotation Data is being sent with a GZIP content encoding.");
                            jiLogManager.logText(parentId, "GZipped Data: \n" + new String(anns));
                        }
                        gzipData = true;
                    }
                }

                String contentType;
                // if we are going to stream data in the send then an encoding must be provided.
                if (document.isSet(jiDocumentConfig.SEND_VIEWER_CONFIG)) {

                    String streamCharset = aCharset;
                    if (streamCharset == null) {
                        streamCharset = jiUtil.getDefaultEncoding(parentId);
                    }

                    String annMarkup = document.streamViewerConfig(streamCharset, 
                                                                   jiVersionUtils.getCodeVersionWithNull(parentId, CommonUtil.isServer()));

                    StringBuffer contentRaw = new StringBuffer();
                    // Builds a form body "viewerConfig=<encoded>&annotations=<encoded>". The final
                    // bytes replace anns, and their length is the one passed to the connection.
                    contentRaw.append("viewerConfig").append("=");
                    annMarkup = jiURLEncoder.getHtmlEncoded(new String(annMarkup.getBytes(), streamCharset), streamCharset);
                    contentRaw.append(annMarkup); //The viwer config data
                    contentRaw.append("&");
                    contentRaw.append("annotations").append("=");
                    String contentStr = new String(anns, streamCharset);
                    contentStr = jiURLEncoder.getHtmlEncoded(contentStr, streamCharset);
                    contentRaw.append(contentStr); //The ascii annotation string

                    //encode as a string to be able to get the bytes in the encoding format to be used
                    anns = contentRaw.toString().getBytes(streamCharset);
                    contentType = "application/x-www-form-urlencoded;charset=" + streamCharset;
                } else {
                    // A charset is always filled in so the content type names one. The same value
                    // is later passed to the POST send.
                    if (aCharset == null) {
                        aCharset = jiUtil.getDefaultEncoding(parentId);
                    }

                    contentType = "text/plain;charset=" + aCharset;
                }

                // anns.length must be taken after any gzip or form encoding, because it describes
                // the exact bytes written.
                conn = new jiServerConnection(aURL, parentId, useGET, contentType, anns.length, document, gzipData);

                String status = strRes(jiMsgConstants.sendingtoServer) + "...";
                sProg = new jiStatusEvent(document, 17, status);
                sProg.setAlwaysDisplay(true);
                sProg.setPercent(0);
                sProg.setText(status);
                setStatus(listener, sProg);

                if (jiLogManager.isTrace(TRACE_ANNOT)) {
                    jiLogManager.logText(parentId, "Sending total of " + anns.length + " bytes...");
                }

                if (useGET) {
                    conn.sendToServlet(listener,anns);
                } else {
                    if ((document.isFileNET()) && (document.isAllowXML())) {
                        inFileNET = true;
                    } else {
                        inFileNET = false;
                    }

                    conn.annotationSendToPost(listener, anns, inFileNET, useCharsetWithPost, aCharset, aPostKey, gzipData);
                }

                if (jiLogManager.isTrace(TRACE_ANNOT)) {
                    if (useGET) {
                        jiLogManager.logText(parentId, "Closing servlet stream...");
                    } else {
                        jiLogManager.logText(parentId, "Closing POST stream...");
                    }
                }
                // The output stream is closed before any response is read.
                conn.closeOutputStream();
                if (jiLogManager.isTrace(TRACE_ANNOT)) {
                    if (useGET) {
                        jiLogManager.logText(parentId, "Closed servlet stream.");
                    } else {
                        jiLogManager.logText(parentId, "Closed POST stream.");
                    }
                }
                //Call the method to read the response
                 
                String response = "";

                //update the status
                status = strRes(jiMsgConstants.netWaiting) + "...";
                sProg = new jiStatusEvent(document, 17, status);
                sProg.setAlwaysDisplay(true);
                sProg.setPercent(0);
                sProg.setText(status);
                setStatus(listener, sProg);
                
                if(jiLogManager.isTrace(TRACE_ANNOT)){
                    jiLogManager.logText(parentId, "Waiting for reply...");
                }

                response = conn.getPostResponse();
                

                if (jiLogManager.isTrace(TRACE_ANNOT)) {
                    jiLogManager.logText(parentId, "Header response: " + response);
                }

                String tidied = null;
                if (response != null) {
                    tidied = jiServerConnection.tidyResponse(response, parentId, false);
                }
                
                // The header response counts as failed only when it is present, not empty and not
                // an OK response. Only when it has not failed is the body read and checked below.
                boolean responseFailed = tidied != null;
                if (tidied != null) {
                    responseFailed &= !tidied.equals("") & !jiServerConnection.responseOK(tidied);
                }
                if (!responseFailed) { //try again
                    try {
                        response = conn.readInputStream(1024);
                    } catch(IOException ex){
                        // When the body cannot be read, the status line (header field 0), if any,
                        // is put into the thrown message.
                        String strHeader = conn.getConnection().getHeaderField(0);
                        if(strHeader!=null)
                            throw new IOException("Error saving annotations, server returned: " + strHeader);                    
                        else
                            throw new IOException("Error saving annotations");
                    }
                    
                    if (jiLogManager.isTrace(TRACE_ANNOT)) {
                        jiLogManager.logText(parentId, "Response3: " + response);
                    }

                    //If the response is an HTML doctype, then fool the annotation processing to believe an <ok>
                    //was received (no error).
                    if (response != null) {
                        // An HTML page in the body is treated as success by replacing it with
                        // "<ok>". Otherwise any "docid" text, from that word to the end, is kept
                        // and appended to the "annotationsave: ok" event text.
                        if (jiUtil.toLowerCaseInCode(response, 4, parentId).indexOf("doctype html") >= 0) {
                            response = "<ok>";
                        } else if (response.indexOf("docid") != -1) {
                            addDocId = ", " + response.substring(response.indexOf("docid"));
                        }

                        if (jiLogManager.isTrace(TRACE_ANNOT)) {
                            jiLogManager.logText(parentId, "Response4: " + response);
                        }
                        
                        String strRespUC = response.toUpperCase();

                        if (strRespUC.startsWith("RESPONSE")){ // FileNET response
                            if (jiLogManager.isTrace(TRACE_ANNOT)) {
                                jiLogManager.logText(parentId, "Replacing FileNET ID's");
                            }

                            // skip the separators that are followed by '#'
                            boolean firstAtt = false;
                            int ptr = 0;
                            while (!firstAtt) {
                                // Skips each "<N>" separator whose next character is '#' (35). ptr
                                // is set two past the match, so charAt(ptr + 1) is the first
                                // character after the three-character marker.
                                ptr = response.indexOf("<N>", ptr + 1);
                                ptr = ptr + 2;
                                if (ptr == -1 || response.charAt(ptr + 1) != 35) 
                                    firstAtt = true;                            
                            }

                            // The ID list starts right after the first "<N>" not followed by '#'.
                            // Pairs are read as "oldId=newId<N>" until a "status" key, a missing
                            // '=' or a missing "<N>". Example: "a1=123<N>a2=456<N>status=ok"
                            // replaces a1 with 123 and a2 with 456, then stops.
                            String subStr = response.substring(ptr + 1);
                            boolean finished = false;
                            String fnIDString;
                            String fnID;
                            int current = 0;

                            int indx;
                            int indx2;

                            do {
                                indx = subStr.indexOf('=', current);
                                indx2 = subStr.indexOf("<N>", current);

                                if (indx != -1) {
                                    fnIDString = subStr.substring(current, indx).trim();

                                    if (jiUtil.toLowerCaseInCode(fnIDString, 4, parentId).equals("status")) {
                                        finished = true;
                                    } else {
                                        if (indx2 != -1) {
                                            fnID = subStr.substring(indx + 1, indx2).trim();
                                        } else {
                                            fnID = subStr.substring(indx + 1).trim();
                                            finished = true;
                                        }
                                        // An empty new ID leaves the temporary ID on the
                                        // annotation unchanged.
                                        if (fnID.length() > 0) {
                                            replaceFNID(fnIDString, fnID, annotations);
                                        }
                                        // Adds 3 to step over the "<N>" marker, so the next key
                                        // search starts at the following pair.
                                        current = indx2 + 3;
                                    }
                                } else {
                                    finished = true;
                                }
                            } while (!finished);
                        } else {
                            tidied = jiServerConnection.tidyResponse(response, parentId, jiLogManager.isTrace(TRACE_ANNOT));
                            if (jiLogManager.isTrace(TRACE_ANNOT)) {
                                jiLogManager.logText(parentId, "Response5: " + tidied);
                            }
                            // The result from the body replaces the one derived from the header. A
                            // FileNET "RESPONSE" body is never marked as failed here.
                            responseFailed = !tidied.equals("") && !jiServerConnection.responseOK(tidied);
                        }
                    }
                }

                if (responseFailed) {
                    // This method only ever sets sendWithErrors, never clears it. After one
                    // failure, later sends on this instance also report failure and skip the
                    // post-save clean-up below.
                    sendWithErrors = true;
                    sendOk = false;

                    String tmpStr = jiUtil.toLowerCaseInCode(tidied, 4, parentId);
                    String servMsg = null;

                    if (tidied != null && tmpStr.indexOf("<dialog>") > -1) {
                        // The index comes from the lowercased copy but is applied to tidied, so
                        // "<dialog>" matches in any case. The 8 skips the tag, and the server text
                        // after it becomes the error message.
                        servMsg = tidied.substring(tmpStr.indexOf("<dialog>") + 8);
                    }

                    if (servMsg != null) {
                        // Error text is appended, never replaced, so messages from several sends
                        // accumulate in strSendErrors.
                        strSendErrors += servMsg;
                    } else {
                        jiLogManager.logText(parentId, "Annotation Save: Server response: " + tidied);

                        strSendErrors += strRes(jiMsgConstants.msgServerProblem);
                    }

                    if (jiLogManager.isTrace(TRACE_ANNOT)) {
                        jiLogManager.logText(parentId, strSendErrors);
                        if(jiUtil.isEmpty(response)){
                            jiLogManager.logText(parentId, "Reply received: <EMPTY>");
                        }
                        else{
                            jiLogManager.logText(parentId, "Reply received (" + response.length() + " bytes): " + response);
                        }
                    }

                    if (document.getStr(jiDocumentConfig.SERVICE_ANNOTATION_ERROR) != null) {
                        if (tidied != null) {
                            if (tidied.equals("")) {
                                jiUtil2.logAnnotationError("<EMPTY>", document, parentId);
                            } else {
                                jiUtil2.logAnnotationError(tidied, document, parentId);
                            }
                        }
                    }
                } else {
                    if (jiLogManager.isTrace(TRACE_ANNOT)) {
                        if (useGET) {
                            if(jiUtil.isEmpty(response)){
                                jiLogManager.logText(parentId, "Reply received: <EMPTY>");
                            }
                            else{
                                jiLogManager.logText(parentId, "Reply received (" + response.length() + " bytes): " + response);
                            }
                        }
                    }
                }

                conn.closeInputStream();

                if (jiLogManager.isTrace(TRACE_ANNOT)) {
                    if (sendWithErrors) {
                        jiLogManager.logText(parentId, "Send failed");
                    } else {
                        jiLogManager.logText(parentId, "Sent OK");
                    }
                }

                setPercent(listener, 0);
                if (sendWithErrors) {
                    setStatus(listener, strRes(jiMsgConstants.annSaveFailed) + ".");
                    jiUtil2.setRetrievalText(strRes(jiMsgConstants.annSaveFailed));
                    // Event 9 is sent in both cases. Event 27 is added only on failure.
                    listener.statusChanged(new jiStatusEvent(this, 9, ""));
                    listener.statusChanged(new jiStatusEvent(this, 27, ""));
                } else {
                    setStatus(listener, strRes(jiMsgConstants.annSaved) + ".");
                    jiUtil2.setRetrievalText(strRes(jiMsgConstants.annSaved));
                    listener.statusChanged(new jiStatusEvent(this, 9, ""));
                }

                // Post-processing and clearing happen only after a send without errors. A failed
                // save keeps the modified-page list, deleted annotations and displayed state for
                // the next attempt.
                if (!sendWithErrors) {
                    if (annTranslator != null) {
                        annTranslator.postProcess(annotations, fnSystem, lastDocumentToSave, parentId);
                    }
                    // This order matters. The updated-page list selects the diff pages in
                    // getAnnotationsBytes, so clearing it here makes the next save send only pages
                    // changed after this one.
                    document.clearUpdatedAnnotationPagesWithUpdate(); // remove the pages in the annotation modified list  after processing them all            
                    document.clearDeletedAnnotations(); //once the pages have been saved, clear the deleted annotations
                    document.syncAnnotationsDisplayed(); //now lets update the annotation state map with the saved annotations.
                }
            } else {
                // With no send queue, nothing is sent and the instance is marked as failed.
                sendWithErrors = true;
                if (jiLogManager.isTrace(TRACE_ANNOT)) {
                    jiLogManager.logText(parentId, "Send aborted");
                }
            }
        } catch (Exception ex) {
            // Any exception ends this send as failed. It is not rethrown, so the JavaScript event
            // below is still fired.
            ex.printStackTrace();
            strSendErrors += ex.toString();
            sendWithErrors = true;
            sendOk = false;

            if (jiLogManager.isTrace(TRACE_ANNOT)) {
                jiLogManager.logText(parentId, "Annotation send failed...");
            }
            
            if(listener!=null){
                listener.statusChanged(new jiStatusEvent(this, jiStatusEvent.STATUS_TEXT, jiMsg.strRes(jiMsgConstants.annSaveFailed, parentId) + "."));
            }            
            
            try{
                jiLogManager.logText(parentId, aURL.toString());
            } catch(Exception e){
                jiLogManager.handleException(parentId, e);
            }

            try {
                if (conn != null) {
                    String strMsg = jiHttpResponse.getReponseCodeAndMessage(conn.getConnection(), parentId);
                    jiLogManager.logText(parentId,strMsg);
                    if (jiHttpResponse.isCode()) {
                        // Messages in this thread are suppressed only while a response code is
                        // present. The finally block always turns them back on.
                        jiUtil.setAllowMessageInThread(false);
                    }
                }
            } catch(Exception e){
                jiLogManager.handleException(parentId, e);
            } finally{
                jiUtil.setAllowMessageInThread(true);
            }
        }
        finally {
            setPercent(listener, 0);
            try {
                if (conn != null) {
                    // Connection resources are released on every path, including after an
                    // exception.
                    conn.releaseResources(); // release the connection resources
                }
            } catch(IOException e){
                e.printStackTrace();
            }
        }

        // The JavaScript event is fired after the connection has been released. The "ok" text
        // carries any docid suffix.
        if (sendOk) {
            document.fireJSEvent(this, 24, "annotationsave: ok" + addDocId, 1, 1, 0, 0);
        } else {
            document.fireJSEvent(this, 25, "annotationsave: failed", 1, 1, 0, 0);
        }
        return sendOk;
    }

    /**
     * Replace a temporary FNID identifier with a real one.
     *
     * @param inOld The old (temporary) identifier
     * @param inNew The new identifier
     * @return if it was replaced.
     */
    private final boolean replaceFNID(String inOld, String inNew, ji.annotate.api.jiAnnotations aAnns) {
        // Only the first annotation whose FNID equals inOld is changed; the loop stops there. The
        // method returns false when there are no annotations or no match.
        int count = aAnns.getCount();
        boolean replaced = false;

        if (jiLogManager.isTrace(TRACE_ANNOT)) {
            jiLogManager.logText(parentId, "Replacing ID:" + inOld + " with:" + inNew);
        }

        if (count > 0) {
            jiKeyEnumeration anns = aAnns.getKeys();
            String elem = null;
            jiAnnotationItem ann;
            String fnID = null;

            while (anns.hasMoreElements() && !replaced) {
                elem = anns.nextElement();
                ann = (jiAnnotationItem) aAnns.getAnnotation(elem);
                if (ann != null) {
                    fnID = ann.getFnId();
                    if (fnID != null) {
                        if (fnID.equals(inOld)) {
                            ann.setFnId(inNew);
                            replaced = true;
                        }
                    }
                }
            }
        }
        return (replaced);
    }

    /**
     * Sends the annotations to the Server script given by the annotationSave
     * parameter. Annotations are sent in a disk file using GET.
     */
    private final boolean sendAnnotationsByGet(jiAnnotations inAnns, URL inURL, Component inCompLog, jiDocument inDocLog,
                                        jiStatusListener inListener, String inEncoding,
                                        boolean[] allowAnns, boolean[] cloneSettings) {
        String tmpFile = null;
        boolean sendOk = true;
        
        if (sendQueue!=null) {
            try {
                if (jiLogManager.isTrace(TRACE_ANNOT)) {
                    jiLogManager.logText(parentId, "Sending annotations");
                }
                setStatus(inListener, strRes(jiMsgConstants.annSaving) + "...");

                // Only ANNOTATION_GZIP_GET compresses the file sent by GET. ANNOTATION_GZIP alone
                // has no effect here and is only logged.
                boolean gzipData = inDocLog.isSet(jiDocumentConfig.ANNOTATION_GZIP_GET);
                
                tmpFile = getTextFile(inAnns, inDocLog, true, null, allowAnns, inEncoding, inDocLog.isMultiPageSingleFile(),cloneSettings,gzipData,false);                

                if (inDocLog.isSet(jiDocumentConfig.ANNOTATION_GZIP) &&
                    !inDocLog.isSet(jiDocumentConfig.ANNOTATION_GZIP_GET)) {
                    if (jiLogManager.isTrace(TRACE_ANNOT)) {
                        jiLogManager.logText(parentId, "Annotation Data not gzipped by the annotationGZip parameter when using annotationSave parameter.");
                    }
                }
                
                sendOk = jiServerConnection.sendFileAsGet(inURL.toString(), tmpFile, parentId, inListener, this, inDocLog);

            } catch (Exception e) {
                e.printStackTrace();
                sendOk = false;
            }

            try {
                // The temporary file is deleted whether the send succeeded, failed or threw.
                if ((tmpFile != null) && jiFileUtils.exists(tmpFile)){
                    jiFileUtils.delete(tmpFile, parentId);
                }
            } catch(Exception ex){
                jiLogManager.handleException(parentId, ex);
            }
        } else {
            // Nothing is sent without a send queue. sendOk is left as initialised.
            sendWithErrors = true;
            strSendErrors += "Send aborted";
            if (jiLogManager.isTrace(TRACE_ANNOT)) {
                jiLogManager.logText(parentId, strSendErrors);
            }
        }
        return (sendOk);
    }

      /*
    * Get the annotations which would be sent to the server
    * for the current page or for all pages.
    *
    * @param aAnn API to the annotations
    * @param aCharset The charset that was requested to be used,
    *                 This can be null if not set and the caller is trying to determine the userEncoding
    * @param inUseXML True to send XML, otherwise text
    * @return The encoded annotations.
    */
    public final byte[] getAnnotationsBytes(ji.annotate.api.jiAnnotations aAnn, Component inCompLog, jiDocument inDocLog, boolean inSingle,
                                         boolean[] inAllowAnnsTypes, String aCharset, boolean includeEmpty, boolean inUseXML, boolean[] cloneSettings,
                                         boolean retrieveDeletedAtnns, jiAnnotationFilter annotationFilter,
                                         boolean aAsText) throws Exception{

            if (aCharset == null) {
                aCharset = jiUtil.getDefaultEncoding(parentId);
            }
            // The charset is stored in a static field, so the last call from any instance sets it.
            // Trace output below decodes the bytes with it.
            jiAnnotate.annotationEncoding = aCharset; 			
            // The translator is rebuilt on every call. XML is used only when it is requested and
            // the document allows it.
            this.initTranslator(inDocLog, inUseXML && inDocLog.isAllowXML(), inDocLog.isFileNET(), fnSystem);
            byte[] annotationBinary = null;
            boolean useDiff = false;
            // Diff mode applies only when annotation streaming is enabled and some pages are
            // marked as updated. Only those pages are sent; aAnn is then ignored.
            if (jiUtil2.isAnnotationStreamEnabled(inDocLog.getParentId())) {
                List<Integer> modifiedPage = inDocLog.getUpdatedAnnotationPages();
                if (modifiedPage != null && !modifiedPage.isEmpty()) {
                    useDiff = true;
                    // Duplicate page numbers in the updated list are collapsed, so each page is
                    // loaded once.
                    Set<Integer> modifiedPages = new HashSet<>(modifiedPage);
                    jiAnnotations modifiedAnnotations = new jiAnnotations(parentId);
                    for (int page : modifiedPages) {
                        // Pages whose retrieval is not cached are left out of the update.
                        if (jiAnnotateUtils.isAnnotationRetrievalCached(page, parentId, inDocLog, false)) {
                            if (jiLogManager.isTrace(TRACE_ANNOT)) {
                                jiLogManager.logText(parentId, "Sending update for annotations on page: " + page);
                            }
                            if (jiAnnotateUtils.loadAnnotationsFromCache(page, inDocLog.getCurrentDoc(), modifiedAnnotations, parentId, inDocLog, false)) {
                                // A page that was loaded but has no annotations left gets a remove
                                // marker. Without it the server would not learn that the page was
                                // emptied.
                                if (modifiedAnnotations.getCount(page) == 0) {
                                    // a page without annotations left gets a remove marker
                                    jiAnnotationItem annotation;
                                    annotation = (jiAnnotationItem) jiAnnotationFactoryJava.getInstance().createRemove(inDocLog);
                                    annotation.setCustomDrawType(jiAnnotationItem.REMOVE, null);
                                    annotation.setPageNumber(page);
                                    annotation.setStatus(jiAnnotationItem.STATUS_CHANGED);
                                    modifiedAnnotations.addAnnotation(annotation, inDocLog);
                                }
                            }
                        }
                    }
                    // The diff collection is marked as saving before translation.
                    modifiedAnnotations.setSaving(true);
                    annotationBinary = annTranslator.getTranslation(modifiedAnnotations, inDocLog, inSingle, inAllowAnnsTypes, aCharset, includeEmpty, userAdmin, cloneSettings, retrieveDeletedAtnns, annotationFilter, aAsText);
                }
            }
            
            // Without diff mode, or with no updated pages, the full annotation set is translated.
            if(!useDiff){
                annotationBinary = annTranslator.getTranslation(aAnn, inDocLog, inSingle, inAllowAnnsTypes, aCharset, includeEmpty, userAdmin, cloneSettings, retrieveDeletedAtnns, annotationFilter, aAsText);
            }

            if (jiLogManager.isTrace(TRACE_ANNOT)) {
                String logString;
                if ((inDocLog.isFileNET()) && (inDocLog.isAllowXML())) {
                    logString = new String(annotationBinary, annotationEncoding);
                    logString = jiUtil.unescape(logString);
                    jiLogManager.logText(parentId, "Sending Unescape for Reference:\n" + logString);
                } else {
                    logString = new String(annotationBinary, annotationEncoding);
                    jiLogManager.logText(parentId, "Sending:\n" + logString);
                }
            }
            
            return annotationBinary;
    }

    
    /**
     * Maps the translator output format to a name: 0 gives "ini" and 1 gives "fnxml". Any other
     * format, or no translator, gives null.
     */
    public String getAnnotationFormat(){
        if(annTranslator!=null){
            switch(annTranslator.getOutputFormat()){
                case jiAnnotateTranslator.TEXT:
                    return "ini";
                case jiAnnotateTranslator.FN_XML:
                    return "fnxml";
            }
        }
        return null;
    }

            
    /**
     * Get the string of annotations which would be sent to the server for the
     * current page.
     *
     * @param aAnn - API to the annotations
     * @param path - If not null, then this is where the file string should be
     * saved to (hence path to file), otherwise it will be saved in a temp file.
     * @return the path of the written file, or null if there were no annotation bytes
     * @throws Exception
     */
    public final String getTextFile(jiAnnotations aAnn, jiDocument inDocLog, boolean inSingle,
                                    String path,
                                    boolean[] inAllowAnnTypes, String inCharset,
                                    boolean isMultiPage,
                                    boolean[] cloneSettings, boolean gzipData,
                                    boolean restoreDeletedAnns) throws Exception                                                                                                         
    {
        // Text output is always requested here, never XML.
        byte[] annotationsBytes = getAnnotationsBytes(aAnn, inDocLog, inDocLog, inSingle,
                                                      inAllowAnnTypes, inCharset, isMultiPage,
                                                      false, cloneSettings, false,
                                                      null,
                                                      restoreDeletedAnns);

        if (annotationsBytes != null) {

            // Compression is applied after translation and before writing, so the file holds the
            // gzipped bytes.
            if (gzipData) {
                annotationsBytes = jiZip.gZip(annotationsBytes);
                if (jiLogManager.isTrace(TRACE_ANNOT)) {
                    jiLogManager.logText(parentId, "Annotation Data saved to file is being gzipped.");
                    jiLogManager.logText(parentId, "GZipped Data: \n" + new String(annotationsBytes));
                }
            }
            
            // Save to file
            if (path == null) {
                // The cache file is obtained once and reused for later temporary names on this
                // instance.
                if (fileCache == null) {
                    fileCache = jiCacheFile.getCacheFile(parentId);
                }
                path = fileCache.getTempFilename();
            }
            
            // Any existing file at the path is removed before it is created again and written.
            if(jiFileUtils.exists(path))
                jiFileUtils.delete(path, parentId);
                
            jiFile f = jiFileFactory.get().createInstance(path, true, false, 0, false, parentId);
            f.write(annotationsBytes);
            f.close();

            return path;
            
        } else {
            // Null means no annotation bytes were produced and no file was written.
            return null;
        }
    }

    //----------------------------------------------------------------------------------------------------
    private final void releaseSendQueue()
    {
        // Each release step sits in its own try, so a failure in one does not skip the other.
        // Errors are only logged. Afterwards sendQueue is null, so it must not be used again.
        try 
        {
            if (sendQueue != null)
            {
                sendQueue.clear();
                sendQueue = null;
            }
        }
        catch (Exception e) { jiLogManager.handleException(parentId, e); }
        
        try 
        {
            if (fileCache != null)
            {
                fileCache = null;
            }
        }
        catch (Exception e) { jiLogManager.handleException(parentId, e); }
    }

    
    /**
    * Reads and parses the specified annotation file.
    *
    * @param   source
    * @param   url The annotation file description
    */
    public final jiAnnotations parseAnnotationFile(LocalDocumentSource source,
                                                   jiAnnotationParseHelper helper, 
                                                   jiStatusListener listener,
                                                   String url, 
                                                   boolean ignoreSend, 
                                                   boolean showMessage, 
                                                   boolean calledByUser, 
                                                   boolean addRulerAnnotations) throws Exception
    {
        long           startT = 0;
        long           midT;
        String[]       lines;
        
        // Timing is logged only when network or decompression tracing is on.
        boolean        timing = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) 
                              || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DECOMP);
        
        if(timing)
        {
            startT = System.currentTimeMillis();
        }

        lines = this.readAnnotationsFile(source, 
                                         helper,
                                         url, 
                                         showMessage, 
                                         addRulerAnnotations);

        if(timing)
        {
            midT = System.currentTimeMillis();
            jiLogManager.logText(parentId, "" + thumbnail + ": Read annotations in " + (midT - startT) + " milliseconds");
        }

        if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
        {
            jiLogManager.logText(parentId, "Parsing annotations :  " + source.getLoggingName() + '\n');
        }

        if(timing)
        {
            startT = System.currentTimeMillis();
        }

        jiAnnotations result = null;
        
        if(helper != null)
        {
            // Clears any earlier parse error, so a stale one is not reported for this file.
            helper.setAnnotationParseError(null);
        }
        // When no lines were read, the result is null.
        if(lines != null)
        {
            result = this.parseAnnotationLines(helper,
                                               listener,
                                               lines, 
                                               true, 
                                               helper.getDocumentConfig().isSet(jiDocumentConfig.ALLOW_TEXT_RUBBERBAND),
                                               ignoreSend,
                                               true /*addRulerAnnotations*/);
        }

        if(timing)
        {
            midT = System.currentTimeMillis();
            jiLogManager.logText(parentId, "" + thumbnail + ": Parsed annotations in " + (midT - startT) + " milliseconds");
        }

        return result;
    }

    /**
    * parse annotations from a parameter string as passed by the parameter
    * <code>annotations</code> for the viewer or JavaScript applet.
    *
    * @param   params   the parameter string
    * @param   document The user document
    */
    public final jiAnnotations parseAnnotationParams(String params, jiDocument document, jiStatusListener listener, String tip) throws Exception
    {
        jiAnnotationParseHelper helper = new jiAnnotationParserViewerInternalFormat(document);

        // Turns the configured delimiter into CRLF, so that convertToLines splits one annotation
        // per line.
        String paramscnv = jiUtil.strReplace(params, helper.getDocumentConfig().getStr(jiDocumentConfig.DELIMITER), "\r\n");

        String[] lines = null;
        
        // A conversion failure is swallowed. lines then stays null and is still handed to the
        // parser.
        try
        {
            boolean skipcnt = helper.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_SUPPRESS_EMPTY_MESSAGE);

            lines = jiUtil.convertToLines(paramscnv, "JS", parentId, true, skipcnt);
        }
        catch(Exception e)
        {  
        }
        
        return this.parseAnnotationLines(helper,
                                         listener,
                                         lines, 
                                         false, 
                                         (helper.getDocumentConfig().isSet(jiDocumentConfig.ALLOW_TEXT_RUBBERBAND)),
                                         false, 
                                         true /*addRulerAnnotations*/);
    }

    
    /**
    * parse annotations from a list of lines of text.
    *
    * @param   lines   the lines of text containing annotation information
    * @param   readingFile True if reading the file, false otherwise
    */
    public final jiAnnotations parseAnnotationLines(jiAnnotationParseHelper helper,
                                                    jiStatusListener listener,
                                                    String lines[],
                                                    boolean readingFile, 
                                                    boolean allow_rb, 
                                                    boolean ignoreSend,
                                                    boolean addRulerAnnotations) throws Exception
    {
        // A new parser is made for each call, carrying this object's user and system settings.
        jiAnnotationParser parser = new jiAnnotationParser(parentId, 
                                                            this.fnSystem, 
                                                            this.userId, 
                                                            this.userAdmin,
                                                            helper,
                                                            null,
                                                            null);
        
        return (jiAnnotations)parser.parseAnnotationLines(helper,
                                                          listener,
                                                          lines,
                                                          readingFile, 
                                                          allow_rb, 
                                                          ignoreSend,
                                                          null,
                                                          addRulerAnnotations);
    }

    
    /**
     * Denies only when all five conditions hold at once.
     */
    public final boolean isAddingAnnotationsAllowed(jiDocument doc)
    {
        //
        // if just appending annotations and no default appending annotation set is in user settings file and annot security by user
        //   we won't allow user to append/modify/delete
        //
        // otherwise, user can add, delete, modify annotations
        //
        return !(jiConfig.isSet(jiConfig.FILENET_ANNOTSECURITY_NONEAPPEND, this.parentId) && doc.isFileNET() && doc.isAllowXML() && doc.getFileNETSystem() == 0 && jiItemPermission.fnDefaultAppend.equals("(NONE)"));
    }

    
    /**
    * Convert the string of annotations to objects and add them to the
    * user document.
    * 
    * @param   allAnnots   string of annotations separated by the specified delimiter
    * @param   delimiter   delimiter to separate tokens of allAnnots
    * @param   doc         user document
    * @param   parentId    id of caller
    * @returns jiAnnotations added items, null if none
    */
    public final jiAnnotations addAnnotationFromParameterString (String allAnnots,
                                                                 String delimiter, 
                                                                 jiDocument doc, 
                                                                 String parentId, 
                                                                 jiStatusListener listener,
                                                                 String tip, 
                                                                 boolean allow_rb) throws Exception
    {
        jiAnnotations annotations = this.parseAnnotationParams(allAnnots,
                                                               doc,
                                                               listener,
                                                               delimiter);
        
        if (annotations != null)
        {
            // Each added item gets status 2 and is no longer flagged as just created.
            for (jiKeyEnumeration e = annotations.getKeys(); e.hasMoreElements();)
            {
                jiAnnotationItem ai = (jiAnnotationItem)annotations.getAnnotation(e.nextElement());
                
                ai.setStatus(jiAnnotationItem.STATUS_NEW);
                
                ai.setJustCreated(false);

                if(doc.isSet(jiDocumentConfig.ANNOTATION_SET_CREATEDID_ON_JS_ADDANNOTATION))
                {
                    String createdId = ai.getCreatedId();

                    String createdDateStr  = ai.getCreatedDateString();

                    Date createdDate       = ai.getCreatedDate();

                    // With no creation date string, a missing date becomes now and a missing id
                    // becomes tip. Both are forced, and the string is then cleared so the date
                    // object takes over. With a date string, only the id is forced.
                    if(jiUtil.isEmpty(createdDateStr))
                    {
                        if(createdDate == null)
                        {
                            createdDate = jiTimeUtil.getNow();
                        }

                        if(jiUtil.isEmpty(createdId))
                        {
                            createdId = tip;
                        }

                        ai.setCreatedDate(createdDate, createdId, true /* force */);

                        ai.setCreatedDateString(null);
                    }
                    else
                    {
                        ai.setCreatedID(createdId, true /* force */);
                    }

                    // Runs after the creation id is settled, because the custom tooltip uses it.
                    String customTip = jiConfig.getStr(jiConfig.CUSTOM_ANNOTATION_TOOLTIP, parentId);

                    if(customTip != null)
                    {
                        jiAnnotationParser.setCustomToolTip(ai, customTip, null, createdId, doc);
                    }

                    /*
                     * Verify the burn attribute fields.
                    */

                    this.verifyAnnotationBurnAttributes(doc, null, ai);

                    // Defaults are applied last and with force, so they override parsed values. A
                    // failure is logged only under annotation tracing and does not stop the other
                    // items.
                    String defaults = doc.getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_DEFAULTS);

                    if(!jiUtil.isEmpty(defaults))
                    {
                        if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                        {
                            jiLogManager.logText(parentId, "Applying initial defaults to annotation item: " + defaults);
                        }

                        try
                        {
                            jiAnnotationParser.setAnnotationDefaults(ai, defaults, doc, true /* force */);
                        }
                        catch (Exception ex)
                        {
                            if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                            {
                                jiLogManager.logText(parentId, "Failed to applying initial defaults to annotation item: " + ex.getMessage());
                            }
                        }
                    }
                }
            }
        }
        
        // Null when the parameter string gave no annotations.
        return annotations;
    }

    /**
    * Draws the specified arrow
    *
    * @param   g             Java graphics pointer
    * @param   an            Arrow Annotation
    * @param   editMode      True means in edit mode, false otherwise
    */
    private final void drawArrow( jiImageHeader header,
                                  jiGraphicsObject g, 
                                  jiAnnotationItem an, 
                                  jiAnnotationParseHelper helper,
                                  jiStatusListener listener,
                                  boolean editMode ) throws Exception
    {
        jiPoint startp        = an.getXY();

        jiPoint endp          = an.getXY2();

        jiPoint scaledStartp  = this.scaledPoint(an.getXY(), an, header);

        jiPoint scaledEndp    = this.scaledPoint(an.getXY2(), an, header);

        jiPoint screenStartp  = this.scrolledPoint(scaledStartp, g);

        jiPoint screenEndp    = this.scrolledPoint(scaledEndp, g);

        boolean visible       = true;

        // A zero-length arrow has no direction, so it is not drawn. Returning here also keeps the
        // angle math below from seeing dx and dy both zero.
        if(startp.x == endp.x && startp.y == endp.y)
        {
            visible = false;
        }

        jiRectangle boundingBox = an.getBoundingBox();

        if(visible && boundingBox != null)
        {
            visible = this.isShapeVisible(boundingBox, an, g, header);
        }

        // The item is marked not visible only while a full page is being generated; thumbnails
        // never change the flag.
        if(visible == false)
        {
            if(this.generatingPage && this.thumbnail == false)
            {
                an.setNowVisible(false);
            }

            return;
        }

        jiPoint arrHd1 = null;

        jiPoint arrHd2 = null;

        jiPoint prp1   = null;

        if(thumbnail == false)
        {
            an.setNowVisible(true);
        }

        an.clearItemScreenBounds();

        jiPolygon startPolygon  = null;

        jiPolygon arrowPolygon  = new jiPolygon();

        jiPolygon originalArrow = null;

        arrowPolygon.addPoint(screenStartp);

        arrowPolygon.addPoint(screenEndp);

        originalArrow = arrowPolygon.getCopy();

        /* Now get the arrow head polygon */

        jiPolygon arrowHeadPolygon = null;

        if(an.getDrawType() == jiAnnotationItem.ARROW)
        {
            startPolygon = new jiPolygon();

            startPolygon.addPoint(screenStartp);

            arrowHeadPolygon = new jiPolygon();

            int dx       = (int)(endp.x - startp.x);

            int dy       = (int)(endp.y - startp.y);

            // The angle is measured from the +y axis toward +x, so the arrow's direction is (sin
            // angle, cos angle). Example: dx=10, dy=0 gives atan(0)=0 and angle 3π/2; the dy==0,
            // dx>0 case adds π, giving 5π/2, which wraps to π/2, and (sin, cos) = (1, 0). dx==0
            // does not throw, because dy is divided as a double and atan(±Infinity) is ±π/2. dx
            // and dy are never both zero here, because equal endpoints returned above.
            double angle = 3*Math.PI/2 - Math.atan((double)dy/dx);

            if(dx > 0 && dy > 0) 
            {
                angle = Math.PI + angle;
            }

            if(dx > 0 && dy < 0) 
            {
                angle = Math.PI + angle;
            }

            if(dx == 0 && dy != 0)
            {
                angle = Math.PI + angle;
            }
            
            if(dy ==0 && dx > 0)
            {
                angle = Math.PI + angle;
            }
            
            if(angle > 2*Math.PI)
            {
                angle = angle - 2*Math.PI;
            }

            double armAngle = 25*Math.PI/180;

            // Under FILENET the head size doubles and is then cut to 4/5 at 100 dpi or less, in
            // integer steps. Example: size 3 becomes 6 and then 600/125 = 4.
            int scaleFactor = an.getArrowHeadSize();

            if(helper.getDocumentConfig().isSet(jiConfig.FILENET))
            {
                scaleFactor = 2*scaleFactor;

                if(header.getXResolution() <= 100)
                {
                    scaleFactor = scaleFactor*100/125;
                }
            }

            // Head length grows with both head size and line width; the line width is truncated to
            // int first. Example: scaleFactor 4 and width 2 give 16, plus 15 when not a thumbnail,
            // so 31.
            int arrowLength = 2*scaleFactor*an.getLineWidth();

            if(this.thumbnail == false)
            {
                arrowLength = arrowLength + 15;
            }

            // Each arm is the tip minus arrowLength times (sin, cos) of angle ± 25 degrees, so
            // xlen feeds the y offset and ylen the x offset. Example: angle π/2 and arrowLength 35
            // give arrHd2 = (end.x-31, end.y+14) and prp1 = (end.x-31, end.y-14). Both arms point
            // back toward the start, and int casts truncate toward zero.
            int xlen1 = (int)(arrowLength*Math.cos(angle + armAngle));

            int ylen1 = (int)(arrowLength*Math.sin(angle + armAngle));

            int xlen2 = (int)(arrowLength*Math.cos(angle - armAngle));

            int ylen2 = (int)(arrowLength*Math.sin(angle - armAngle));

            arrHd1 = new jiPoint(endp.x,endp.y);

            arrHd2 = new jiPoint(endp.x - ylen1, endp.y - xlen1);

            prp1   = new jiPoint(endp.x - ylen2, endp.y - xlen2);

            jiPolygon arrow = new jiPolygon();

            if(an.isRuler() == false)
            {
                /*
                 * Shorten the arrow body under the head unless this is a ruler.
                */
                arrow.addPoint(startp);
                
                // Pulls the body end back along the arrow direction by arrowLength/2 (integer
                // division), since cos(π/2-angle) equals sin(angle). Example: arrowLength 35 moves
                // the end 17 units back. Rulers keep the full length.
                arrow.addPoint((int)(endp.x - (arrowLength/2)*Math.cos(Math.PI/2 - angle)),
                               (int)(endp.y - (arrowLength/2)*Math.sin(Math.PI/2 - angle)));
            }
            else
            {
                arrow.addPoint(startp);

                arrow.addPoint(endp);
            }

            // Body and head points are built in image coordinates, then scaled and then scrolled,
            // in the same order as the endpoints above, so that all of them land in the same
            // screen space.
            arrowPolygon = this.scrolledPolygon(this.scaledPolygon(arrow, an, header), g);

            /*
             * Put the arrowhead parts in the polygon.
            */

            arrHd1 = this.scrolledPoint(this.scaledPoint(arrHd1, an, header), g);

            arrHd2 = this.scrolledPoint(this.scaledPoint(arrHd2, an, header), g);

            prp1   = this.scrolledPoint(this.scaledPoint(prp1, an, header), g);

            arrowHeadPolygon.addPoint(arrHd1);

            arrowHeadPolygon.addPoint(arrHd2);

            arrowHeadPolygon.addPoint(prp1);

            originalArrow.addPoint(arrHd1);

            originalArrow.addPoint(arrHd2);

            originalArrow.addPoint(prp1);

            startPolygon.addPoint(arrHd1);
        
            /*
             * Get the rectangles for the arrow head and the arrow
             * original.
             * Mark the annotation as too small when the arrow head covers
             * at least the area of the whole arrow.
            */

            Rectangle arrowHeadRectangle = arrowHeadPolygon.getBoundingBox();

            Rectangle originalRectangle  = originalArrow.getBoundingBox();

            // Compares only bounding-box areas. A head box at least as large as the whole arrow's
            // box flags the item as too small.
            long headArea                = arrowHeadRectangle.width*arrowHeadRectangle.height;

            long originalArea            = originalRectangle.width*originalRectangle.height;

            if(headArea >= originalArea)
            {
                an.setTooSmall(true);
            }
            else
            {
                an.setTooSmall(false);
            }
        }
        else
        {
            arrowPolygon.getCopy(); 
        }

        // Visibility is checked again on the screen-space body plus head, because the head can
        // reach beyond the stored image bounding box.
        jiPolygon allArrows = new jiPolygon(arrowPolygon);

        if(arrowHeadPolygon != null)
        {
            for(int i = 0; i < arrowHeadPolygon.getNumPoints(); i++)
            {
                allArrows.addPoint(arrowHeadPolygon.getPoint(i));
            }
        }

        boolean visibleAfter   = true;

        jiRectangle afterRectangle = new jiRectangle(allArrows.getBounds());

        visibleAfter = this.isShapeVisible(afterRectangle, an, g, header);

        // Stores the screen bounds even when the arrow turns out hidden. When it is drawn, this is
        // replaced by clipRectangle at the end.
        an.setBoundingBox(afterRectangle);

        if(visibleAfter == false)
        {
            return;
        }

        /*
         * Get the line size only if the shape is visible.
        */

        jiPolygon thePolygon    = null;

        jiRectangle clipRectangle  = null;

        // Turns the two-point body into a four-corner band of the scaled line width. Corners 0 and
        // 3 form one long edge, and 1 and 2 the other.
        thePolygon = this.convertLineCoordinatesToPolygon(header, 
                                                          an, 
                                                          arrowPolygon, 
                                                          this.scaledLineSize(an, header, helper));

        /**
         * Add the fin point.
        */
        originalArrow.addPoint(arrowPolygon.getPoint(1));

        jiPolygon theFinalPolygon = new jiPolygon();

        // True when exactly one end of the body lies inside the head triangle.
        if(    (arrowHeadPolygon.contains (arrowPolygon.getPoint (0).getPoint()) && !arrowHeadPolygon.contains(arrowPolygon.getPoint(1).getPoint()))
            || (!arrowHeadPolygon.contains(arrowPolygon.getPoint(0).getPoint())) && arrowHeadPolygon.contains(arrowPolygon.getPoint(1).getPoint()))
        {
            /*
             * One end of the arrow body lies inside the arrow head.
            */

            jiPoint iPt1 = this.getIntersection(thePolygon.getPoint(0),
                                                thePolygon.getPoint(3),
                                                arrHd2,
                                                prp1);

            jiPoint iPt2  = this.getIntersection(thePolygon.getPoint(1),
                                                 thePolygon.getPoint(2),
                                                 arrHd2,
                                                 prp1);

            // Traces one outline: tip, one arm, where the body edge crosses the head base, the two
            // start-side body corners, the other crossing, the other arm, and back to the tip. A
            // crossing that getIntersection rejects is left out.
            theFinalPolygon.addPoint(arrHd1);

            theFinalPolygon.addPoint(arrHd2);

            if(iPt2 != null)
            {
                theFinalPolygon.addPoint(iPt2);
            }

            theFinalPolygon.addPoint(thePolygon.getPoint(1));

            theFinalPolygon.addPoint(thePolygon.getPoint(0));

            if(iPt1 != null)
            {
                theFinalPolygon.addPoint(iPt1);
            }

            theFinalPolygon.addPoint(prp1);

            /*
             * Close the polygon.
            */
            theFinalPolygon.addPoint(arrHd1);
        }
        else
        {
            // Otherwise only the closed head triangle goes into the final polygon.
            theFinalPolygon.addPoint(arrHd1);

            theFinalPolygon.addPoint(arrHd2);

            theFinalPolygon.addPoint(prp1);

            /*
             * Close the polygon.
            */
            theFinalPolygon.addPoint(arrHd1);
        }

        clipRectangle = new jiRectangle();

        this.drawFinalPolygon(g, 
                              theFinalPolygon, 
                              an, 
                              true,
                              true,
                              helper,
                              1,
                              false, 
                              clipRectangle,
                              null,
                              0,
                              editMode,
                              editMode);

        /*
         * Keep track of how big the item actually is.
        */

        jiRectangle itemScreenBounds = an.getItemScreenBounds();

        if(itemScreenBounds != null)
        {
            jiRectangle clipBounds = an.getItemScreenBounds().combine(itemScreenBounds);

            an.setItemScreenBounds(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
        }

        // Whatever drawFinalPolygon leaves in clipRectangle becomes the item's bounding box.
        an.setBoundingBox(clipRectangle);
    }

    
    /**
     * It gets appropriate polygon from arrow line coordinates
     * 
     */
    private jiPolygon convertLineCoordinatesToPolygon ( jiImageHeader header,
                                                        jiAnnotationItem ann, 
                                                        jiPolygon arrowPolygon,
                                                        int lineWt ) 
    {
       // Precondition: the two endpoints differ. Otherwise the asin argument is 0/0 and every
       // corner is built from NaN.
       double ang;
       double twoPi = 2*Math.PI;
       double pi_by_two = Math.PI/2;
       jiPoint[] corners = new jiPoint[4];      
       
          /* Get the two points used to store position of the line annotation */
        int x1 = arrowPolygon.xpoints[0];
        int y1 = arrowPolygon.ypoints[0];
        int x2 = arrowPolygon.xpoints[1];
        int y2 = arrowPolygon.ypoints[1];
        /*
         * Get the angle between the two points of the Line.  This is trickier than it sounds, as
         * the orientation of the vertical coordinate is negative when with respect to 
         * the angle of the Line,   positive otherwise.
         */
        ang = Math.asin(  (double)( y1 - y2 )
                        / Math.sqrt( (double)( x1 - x2 ) * ( x1 - x2 )
                                    +(double)( y1 - y2 ) * ( y1 - y2 )
                                    )
                      );
        /** 
         * Actual angle will be read in counterclockwise direction and plus pi/2
         */
        if( x1 < x2) ang = Math.PI - ang;
        ang += pi_by_two;
        
        /**
         * To change from right hand to left hand
         */
        if( ang < 0 ) ang += twoPi;
        ang = twoPi - ang;
        /*
         * Compute the x,y coordinates of the corner points with respect to image origin
         */
        corners[0] = new jiPoint ( x1 + (int)( (lineWt/2.0) * Math.cos( ang ) ), y1 - (int)( (lineWt/2.0) * Math.sin( ang ) ) );
        corners[1] = new jiPoint ( x1 - (int)( (lineWt/2.0) * Math.cos( ang ) ), y1 + (int)( (lineWt/2.0) * Math.sin( ang ) ) );
        /*
         * Compute the x,y coordinates of the corner points with respect to Line start
         */
        corners[2] = new jiPoint ( corners[1].x + (x2 - x1), corners[1].y + (y2 - y1) );
        corners[3] = new jiPoint ( corners[0].x + (x2 - x1), corners[0].y + (y2 - y1) );

        /*
         * Make a polygon from the four points corners.
         */
        jiPolygon line = new jiPolygon();
        for(int i = 0; i < 4; i++)
        {
          line.addPoint(corners[i]);
        }
        return line;
    }

    
    /**
     * Get the intersection of two lines.
     */
    private jiPoint getIntersection(jiPoint p1, jiPoint p2, jiPoint p3, jiPoint p4)
    {
        jiPoint ip = null;
        
        double tmpx = -1;
        double tmpy = -1;
        // A shared endpoint is returned at once as the intersection.
        if (p1.equals(p3)) return p1;
        if (p1.equals(p4)) return p1;
        if (p2.equals(p3)) return p2;
        if (p2.equals(p4)) return p2;
        
        // A segment whose two ends coincide is treated as a point and projected onto the other
        // segment. Two such points never intersect.
        if (p1.equals(p2) || p3.equals(p4))
        {
            if (p1.equals(p2) && p3.equals(p4)) //no intersect
                return null;
            
            jiPoint pTmp = null;
            jiPoint p5 = null;
            jiPoint p6 = null;
            if (p1.equals(p2))
            {
                pTmp = p1;
                p5 = p3;
                p6 = p4;
            }
            else
            {
                pTmp = p3;
                p5 = p1;
                p6 = p2;
            }
                       
            if (p5.x == p6.x)
            {
                tmpx = p1.x;
                tmpy = pTmp.y;
            }
            else if (p5.y == p6.y)
            {
                tmpy = p1.y;
                tmpx = pTmp.x;
            }
            else
            {
                // Foot of the perpendicular from pTmp onto the line y = m·x + b through p5 and p6.
                double m = ((double)p5.y - p6.y) / ((double)p5.x-p6.x);
                double b = p5.y -(((double)p5.y - p6.y) / ((double)p5.x-p6.x) * p5.x);              
                
                tmpx = ((pTmp.y + pTmp.x/m - b) / ( m + 1/m));
                tmpy = (-tmpx/m + pTmp.y + pTmp.x/m);

            }
        }        
        else 
        {
            // A vertical segment divides by zero in double arithmetic, so the slope becomes
            // ±Infinity or NaN and no exception is thrown. The vertical cases are handled below.
            double m1 = ((double)p1.y - p2.y) / ((double)p1.x-p2.x);
            double b1 = p2.y -(((double)p1.y - p2.y) / ((double)p1.x-p2.x) * p2.x);
            
            double m2 = ((double)p3.y - p4.y) / ((double)p3.x-p4.x);
            double b2 = p4.y -(((double)p3.y - p4.y) / ((double)p3.x-p4.x) * p4.x);
            
            // Equal slopes are treated as parallel and give no point.
            if (m1 == m2)
                    return null; //no intersect
         
            if (p1.x == p2.x || p3.x == p4.x)
            {
                if (p1.x == p2.x && p3.x == p4.x)
                {
                    if (p1.x != p3.x) 
                        return null; //no intersect
                    //overlapped - return the middle
                    int maxY = (int)Math.max((int)Math.max((int)Math.max(p1.y, p2.y),p3.y),p4.y);
                    int minY = (int)Math.min((int)Math.min((int)Math.min(p1.y, p2.y),p3.y),p4.y);
                
                    tmpx = p1.x;
                    tmpy = minY + (maxY-minY)/2;
                   
                }
                else
                {
                    if (p1.x == p2.x)
                    {
                       tmpx = p1.x;
                       tmpy = m2*tmpx + b2;
                    }
                    else //(p3.x == p4.x)
                    {
                       tmpx = p3.x;
                       tmpy = m1*tmpx + b1;
                    }
                }
            }
            else if (p1.y == p2.y || p3.y == p4.y)
            {
                if (p1.y == p2.y && p3.y == p4.y)
                {
                    //overlapped - return the middle
                    int maxX = (int)Math.max((int)Math.max((int)Math.max(p1.x,p2.x), p3.x), p4.x);
                    int minX = (int)Math.min((int)Math.min((int)Math.min(p1.x,p2.x), p3.x), p4.x);
                
                    tmpy = p1.y;
                    tmpx = minX + (maxX-minX)/2;
                }
                else if (p1.y == p2.y)
                {
                        tmpy = p1.y;
                        tmpx = (tmpy-b2)/m2;
                }
                else //if (p3.y == p4.y)
                {
                        tmpy = p3.y;
                        tmpx = (tmpy-b1)/m1;
                }
                    
            }
            else 
            {
                // Solves m1·x + b1 = m2·x + b2, written through the points p1 and p3.
                tmpx = ((p3.y - p1.y + m1*p1.x - m2*p3.x) / (m1-m2));
                /* if the slope or intercept of the second line is NaN or infinite,
                 * use the first line for tmpy
                 */
                if (Double.isNaN(m2) || Double.isInfinite(m2)
                    ||Double.isNaN(b2) || Double.isInfinite(b2) )
                        tmpy = m1*tmpx + b1;
                else
                    tmpy = m2*tmpx +b2;

            }
        }  
      
            /* Determine maximum and minimum values of the two segments for each axis */
        long line1_x_max = Math.max(p1.x, p2.x);
        long line1_x_min = Math.min(p1.x, p2.x);
        
        long line1_y_max = Math.max(p1.y, p2.y);
        long line1_y_min = Math.min(p1.y, p2.y);
        
        long line2_x_max = Math.max(p3.x, p4.x);
        long line2_x_min = Math.min(p3.x, p4.x);
        
        long line2_y_max = Math.max(p3.y, p4.y);
        long line2_y_min = Math.min(p3.y, p4.y);

        long pt_x_max = Math.max(line1_x_min, line2_x_min);
        long pt_y_max = Math.max(line1_y_min, line2_y_min);
        long pt_x_min = Math.min(line1_x_max, line2_x_max);
        long pt_y_min = Math.min(line1_y_max, line2_y_max);        
         
        /* Check if the intersection point found is within the range of the two lines 
           if so, return intersection point, if not, return null */

        if ((tmpx < pt_x_max) || (tmpx > pt_x_min))
            return null;
        if ((tmpy < pt_y_max) || (tmpy > pt_y_min))
            return null;
        
        // Coordinates are truncated toward zero.
        ip = new jiPoint((long)tmpx, (long)tmpy);
        
        return ip;
    }

    
    /*
     * Redraws the parent on a separate thread.
    */
    private final void redrawParent()
    {
        // The redraw runs on a thread created by jiThreadFactory, not on the caller's thread.
        Runnable redrawThread = new jiRedrawThread();
        
        jiThreadFactory.createAndStart(this.parentId, redrawThread);
    }

    class jiRedrawThread implements Runnable
    {
        @Override
        public void run()
        {
            try 
            {
                myParent.redraw(false, false); 
            } 
            catch (Exception e) 
            { 
                // Exceptions from the redraw are logged under parentId and go no further.
                jiLogManager.handleException(parentId, e); 
            }
        }
    }

    
    /**
    * Gets the desired fill color of the annotation.
    *
    * @param   an            Annotation Item
    * @param   editMode      True if in edit mode, false otherwise
    */
    private final Color getFillColor( jiAnnotationItem an, boolean editMode, jiAnnotationParseHelper helper )
    {
        // In edit mode the configured transparent redaction color replaces the item's own fill.
        if(editMode)
        {
            return helper.getDocumentConfig().getColor(jiDocumentConfig.TRANSPARENT_REDACTION_COLOR);
        }

        return an.getFillColor();
    }

    
    /**
     * Returns null unless text rubberbanding is allowed. The border has a minimum of 1 for
     * thumbnails and 20 otherwise, in image units before scaling with the ih field.
     */
    public jiRectangle getScaledTextBorderRectangle(jiAnnotationItem annot, jiImageHeader header)
    {
        if(annot.isAllowTextRubberband())
        {
            long tBorderWidth = 0;
            long tBorderHeight = 0;

            if(annot.isThumbnail())
            {
                tBorderWidth  = Math.max(annot.getTextBorderWidth(),  1);
                tBorderHeight = Math.max(annot.getTextBorderHeight(), 1);
            }
            else
            {
                tBorderWidth  = Math.max(annot.getTextBorderWidth(),  20);
                tBorderHeight = Math.max(annot.getTextBorderHeight(), 20);
            }

            jiPoint xy            = annot.getXY();

            jiRectangle startRB   = new jiRectangle(xy.x, xy.y, tBorderWidth, tBorderHeight);

            return new jiRectangle(this.scaledRectangle(startRB, annot, this.ih));
        }

        return null;
    }

    
    /**
     * Waits, then sends two empty status events and clears the retrieval text.
     */
    class jiClearMessage implements Runnable
    {
        jiStatusListener listener             = null;
        
        int              milliseconds         = 2000;
        
        public jiClearMessage(jiStatusListener listener, int milliseconds)
        {
            this.listener      = listener;
            
            this.milliseconds  = milliseconds;
        }
        
        @Override
        public final void run()
        {
            try
            {
                jiBaseUtil.sleep(this.milliseconds, 41, parentId);

                if(this.listener != null)
                {
                    this.listener.statusChanged(new jiStatusEvent(this, 10, ""));

                    this.listener.statusChanged(new jiStatusEvent(this, 16, ""));
                }

                jiUtil2.setRetrievalText(null);
            }
            catch (Exception e)
            {
                jiLogManager.handleException(parentId, e);
            }
            finally
            {
                // Drops the listener reference even when waiting or notifying fails.
                this.listener = null;
            }
        }
    }

    /**
     * Sends annotations to the server.
     *
     */
    class jiSendThread implements Runnable {

        jiDocument parent = null;
	    URL serverUrl = null;
	    jiStatusListener listener = null;
	    String params = null;
	    jiDocument docParent = null;
	    String encoding = null;
	    String postPrefixIn = null;
        boolean checkResponse = true;
        boolean[] pages = null;
        boolean[] saveInFilter = null;
        boolean success = true;
        boolean savePageRotationOnly = false;

	    /**
	     * True until a send fails, and also true when the queue was empty. After a batch it
	     * reports the last item only.
	     */
	    public boolean wasSaveSuccessful() {
	        return success;
	    }

	    public jiSendThread(URL url,
			                    String paramsIn,
			                    jiDocument docIn,
			                    jiStatusListener oListener,
			                    jiDocument docParentIn,
			                    String encodingIn,
			                    String postPrefix,
			                    boolean checkResponseIn,
			                    boolean[] pagesIn,
			                    boolean[] saveInFilterIn,
                                boolean savePageRotationOnly) {
	        parent = docIn;
	        serverUrl = url;
	        params = paramsIn;
	        listener = oListener;
	        docParent = docParentIn;
	        encoding = encodingIn;
	        postPrefixIn = postPrefix;
            checkResponse = checkResponseIn;
            pages = pagesIn;
            saveInFilter = saveInFilterIn;
            this.savePageRotationOnly = savePageRotationOnly;
	    }

	    @Override
	    public void run() {
	        // Starts non-zero so the loop body runs at least once. It is reset to 0 at the top of
	        // each pass.
	        int acquirePermissions = 1;
	        boolean hadErrors = false;
            try {
                // Paired with setSavingAnnotations(false) in the outer finally, so the flag is
                // cleared even when the send throws.
                parent.setSavingAnnotations(true);

                // Reset once per run so strSendErrors holds only errors from this run.
                strSendErrors = "";

                while (acquirePermissions != 0) {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                        jiLogManager.logText(parentId,"sendThread 1");
                    }

                    acquirePermissions = 0;

                    long timeStart = System.currentTimeMillis();
                    sendWithErrors = false;
                    try {
                        if (sendQueue != null) {
                            if (!sendQueue.isEmpty()) {

                                while (!sendQueue.isEmpty()) {
                                    // Reads the head of the queue without removing it, so a backup
                                    // can be taken first. A null entry gets no backup and is still
                                    // passed to the send.
                                    jiAnnotations annotationsToSend = sendQueue.get(0);
                                    jiAnnotations backupCopy = null;
                                    // backup plan in case a send fails
                                    try {
                                       if (annotationsToSend != null)
                                        backupCopy = (jiAnnotations)annotationsToSend.getCopy(docParent);
                                    } catch (Exception clone) {
                                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                                            jiLogManager.logText(parentId,"Unable to make backup of annotations before saving");
                                        }
                                        
                                        jiLogManager.handleException(parentId,clone);
                                    }
                                    // The item leaves the queue before it is sent, so a failed
                                    // send is not queued again. Only the backup below restores its
                                    // contents.
                                    sendQueue.remove(0);
                                    // With retries at 1 the loop below makes a single attempt, and
                                    // each failure uses up one retry.
                                    int retries = 1;
                                    boolean viaServlet = false;
                                    // The flag is cleared so the send below reports only its own
                                    // errors. It is merged back afterwards, so one failing item
                                    // still marks the whole batch as having errors.
                                    boolean errs = sendWithErrors;
                                    sendWithErrors = false;
                                    // Without params the annotations go by GET. With params they
                                    // go through the servlet, which also receives the multipage
                                    // flag, the post prefix and the rotation-only flag.
                                    if (jiUtil.isEmpty(params)) {
                                        while (retries > 0 &&
                                               !(viaServlet = sendAnnotationsByGet(annotationsToSend,
                                                                                   serverUrl,
                                                                                   parent,
                                                                                   docParent,
                                                                                   listener,
                                                                                   encoding,
                                                                                   pages,
                                               saveInFilter))) {
                                            --retries;
                                            if (!sendWithErrors) {
                                                sendWithErrors = false;
                                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                                                    jiLogManager.logText(parentId,"Retrying...");
                                                }
                                            }
                                        }
                                    } else {
                                        while (retries > 0 &&
                                               !(viaServlet = sendAnnotationsByServlet(annotationsToSend,
                                                                                       serverUrl,
                                                                                       params,
                                                                                       parent,
                                                                                       listener,
                                                                                       encoding,
                                                                                       parent.isMultiPageSingleFile(),
                                                                                       postPrefixIn,
                                                                                       pages,
                                               saveInFilter,
                                               savePageRotationOnly))) {
                                            --retries;
                                            if (!sendWithErrors) {
                                                sendWithErrors = false;
                                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                                                    jiLogManager.logText(parentId,"Retrying...");
                                                }
                                            }
                                        }
                                    }
                                    sendWithErrors = sendWithErrors || errs;
                                    // Overwritten for each queued item, so after the loop it
                                    // reflects only the last item sent.
                                    success = viaServlet;

                                    // On failure the annotations are rolled back to the copy taken
                                    // before the send, so the in-memory set matches its state
                                    // before the attempt. If the copy could not be made, nothing
                                    // is restored.
                                    if (!success && backupCopy != null && (annotationsToSend != null)) {
                                        annotationsToSend.removeAll();
                                        annotationsToSend.addAnnotations(backupCopy, parent);
                                    }
                                }

                            } else {
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                                    jiLogManager.logText(parentId,"Annotations not sent (empty)");
                                }
                            }
                        }
                    } catch (Exception ioEx) {
                        sendWithErrors = true;
                        strSendErrors += ioEx.toString();
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                            jiLogManager.logText(parentId,"Annotation send failed...");
                        }

                        jiLogManager.handleException(parentId,ioEx);
                    } finally {
                        boolean forceShutDown = false;
                        try {
                            if (sendWithErrors) {
                                hadErrors = true;
                            }

                            // Errors are always logged. A successful send is logged only when
                            // annotation tracing is on.
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT) || sendWithErrors) {

                                if (sendWithErrors) {
                                    jiLogManager.logText(parentId, "Send complete with errors (" + (System.currentTimeMillis() - timeStart) +
                                        " milliseconds)");

                                    // While the document is closing or shutting down, no retry
                                    // check or error display is attempted and the loop ends.
                                    if (!docParent.isClosing() && !docParent.isShuttingDown()) {
                                        if (strSendErrors != null) {
                                            // An error text that contains a null pointer exception
                                            // stops further handling: no retry check, no display
                                            // update and no delayed message clear.
                                            forceShutDown = jiUtil.toLowerCaseInCode(strSendErrors,4,parentId).indexOf("nullpointer") >= 0;
                                        }

                                        if (!forceShutDown) {
                                            try {
                                                // Messages from this thread are suppressed during
                                                // the config check and are always re-enabled in the
                                                // finally block.
                                                jiUtil.setAllowMessageInThread(false);

                                                if (!jiConfig.isSet(jiConfig.ANNOTATION_SAVE_RETRY, parentId)) {
                                                    acquirePermissions = 0;

                                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                                                        jiLogManager.logText(parentId,"sendThread f1");
                                                    }
                                                }
                                            } catch (Exception errMsg) {
                                                jiLogManager.handleException(parentId,errMsg);
                                            } finally {
                                                jiUtil.setAllowMessageInThread(true);
                                            }
                                        } else {
                                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                                                jiLogManager.logText(parentId,"force shutdown");
                                            }

                                            acquirePermissions = 0;
                                            forceShutDown = true;
                                        }
                                    } else {
                                        acquirePermissions = 0;
                                    }
                                } else {
                                    jiLogManager.logText(parentId, "Send complete (" + (System.currentTimeMillis() - timeStart) +
                                        " milliseconds)");
                                }
                            }
                        } catch (Exception spotProb) {
                            spotProb.printStackTrace();
                        }

                        if (!forceShutDown && !docParent.isClosing() && !docParent.isShuttingDown()) {
                            try {
                                if (sendWithErrors) {
                                    docParent.displayUpdate(new jiDisplayEvent(parent, 23, docParent.getPage()));
                                }
                            } catch (Exception error) {
                                error.printStackTrace();
                            }
                        }

                        if (acquirePermissions == 0) {
                            if (!forceShutDown && !docParent.isClosing() && !docParent.isShuttingDown()) {
                                // The message is cleared after 300 milliseconds when an earlier
                                // pass failed and this one did not, or when there is no image
                                // handler parent.
                                if (((hadErrors && !sendWithErrors) ||
                                    myParent == null)) {
                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId,"sendThread rc");
                                    }

                                    jiThreadFactory.createAndStart(parentId,new jiClearMessage(listener,300));
                                }
                            }
                            // Cleared only when the loop is about to end, because this finally
                            // block and any further pass still read docParent.
                            serverUrl = null;
                            docParent = null;
                        }
                    }
                }
            } finally {
                // This block always runs. It clears the retrieval text and notifies the listener
                // even when sending failed.
                try {
                    jiUtil2.setRetrievalText(null);
                    if (listener != null) {
                        listener.statusChanged(new jiStatusEvent(this, 16, ""));
                    }
                } catch (Exception errResp) {
                    jiLogManager.handleException(parentId,errResp);
                }

                // The nested finally makes sure parent and sendThread are cleared even if
                // resetting the saving flag or syncing the display throws.
                try {
                    listener = null;
                    parent.setSavingAnnotations(false);
                    parent.syncAnnotationsDisplayed();
                } finally {
                    parent = null;

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                        jiLogManager.logText(parentId,"Send thread finishing");
                    }

                    // Cleared last, so the thread reference is dropped only after all cleanup is
                    // done.
                    sendThread = null;
                }
            }
        }
    }
}
