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
    private int rotation;                                  // Degrees of rotation to apply when drawing annotation items.
    private int flip;                                      // Flip value to apply when drawing annotation items.
    private jiRectangle visRect;                           // Current visible image area.
    private int fadePercent;                               // Fade percent for image on which to draw items.
    private boolean invert;                                // Whether to invert annotation item colours
    private boolean printing;                              // True if drawing annotation items for printed document.
    private boolean selectedResize;                        // True if this is a selection area (red outline).
    static	int	checkInt;                                   // Check this when any annotation changed.
    private jiDimension totalArea;             // Current image dimensions.
    
    private jiImageHeader ih;          // Access to image properties.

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
    private boolean busy2 = false;                  // True while annotations are being drawn.

    private jiCanvas imageStub;                 // Stub to refresh repeat images with.
    private boolean mouseEntered = false;               // Tooltip control.
    private boolean tipShowing = false;                 // Tooltip control.
    private jiThread tipTimer;                      // Thread when waiting to show a tip.
    private jiThread sendThread;                    // Thread when sync sending annotations.
    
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

	private List<jiAnnotations> sendQueue = new ArrayList<>();  
    
    private jiCacheFile fileCache;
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
    private boolean generatingPage;
    
    private static String annotationEncoding;

    private boolean repeatToolPanel;
    
    private static final int toolPanelOffset = 3;
    private final String parentId;
    private String strSendErrors;
    private Map<String, jiAnnotationItem> selectItems;
    
    private int maxSavedZOrder;
    private int minSavedZOrder;
	private boolean dialogVisible;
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
			busy2 = true;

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
					if (show && annot.getType() == 8 && printing) {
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
            // is put back and busy2 is cleared.
            try {
                if (oldClip != null) {
                    g.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.height);
                }
            } catch (final Exception e) {
                jiLogManager.handleException(parentId, e);
            }

            busy2 = false;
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
}
