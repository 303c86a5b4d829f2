/*
 * Implements a concrete annotation item: on top of jiAbstractAnnotationItem it keeps the per-item
 * display, selection and editing state, and it turns text and stamp annotations into images.
 * getImage renders text through jiFontImage, or grabs a stamp's pixels into jiRamLineInts, then
 * writes the result to a temporary cache file and wraps it in a jiRenderFile. The last* fields
 * record the parameters of that render so later calls can tell whether to reuse or rebuild it.
 * getScaledImageByteData reads those recorded parameters, so it relies on an earlier getImage
 * having set them. Text editing goes to a lazily created jiTextEntry, which initTextEntry
 * resynchronises with the text field before each use. setPageSize and
 * divideAnnotationCoordinatesByDivisor rescale the geometry, selection is tracked both per
 * instance and in a static set shared by every instance, and releaseResources frees the caches,
 * temporary files and font.
 */
package ji.annotate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ji.annotate.api.jiFileNetAnnotationItem;
import ji.awt.jiDimension;
import ji.awt.jiPoint;
import ji.awt.jiPolygon;
import ji.awt.jiRectangle;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.font.jiFontImage;
import ji.font.jiFontListItem;
import ji.font.jiFontResource;
import ji.font.jiFontUtils;
import ji.font.jiFontUtilsBase;
import ji.graphic.jiGraphicsUtils;
import ji.image.jiImageHeader;
import ji.image.jiImageHeaderInterface;
import ji.image.jiPixelGrabberToDIB;
import ji.image.jiRamLineBytes;
import ji.image.jiRamLineInts;
import ji.image.jiRotate;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileUtils;
import ji.render.jiRenderFile;
import ji.res.jiMsg;
import ji.secure.jiItemSecurity;
import ji.util.ImageStampUtils;
import ji.util.jiConfig;
import ji.util.jiGrabContext;
import ji.util.jiMessageImpl;
import ji.util.jiNumericSort;
import ji.util.jiSort;
import ji.util.jiTimeUtil;
import ji.util.jiUtil;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

public class jiAnnotationItem extends jiAbstractAnnotationItem implements ji.annotate.api.jiAnnotationItem,jiFileNetAnnotationItem
{
	 /**
	  * isValidCreateJavascriptAnnotationType matches against these names after upper-casing its
	  * input; any name beginning with STAMPMENU is accepted as well, so stamp menu entries need
	  * not be listed here.
	  */
	 private static final String[] validCreateJavascriptAnnotationTypeNames = {"LINE","ARROW","TEXT","TEXTSOLID","NOTE","HIGHLIGHT","HIGHLIGHTPOLY","HYPERLINK","RECTANGLE","SQUARE","REDACT","REDACTPOLY","POLY","OPENPOLY","OVAL","CIRCLE","FREEHAND","RULER","ANGLE","ANGLEREVERSED","STAMP"};
	private static int hashIdTracker;
	
	private boolean justCreated,restart;
	private int lastBorderWidth=1;
	/**
	 * Field initialisers run after the superclass constructor returns, so this captures the
	 * inherited border value as it stands at that point; getImage later compares the two to decide
	 * whether to re-render.
	 */
	private boolean lastBorder=border;
	private boolean scaleFactorProcessed, allowAutoResize;
	private int barSize;
	private Color lastBorderColor,lastImageColor,lastImageFillColor,imageLineColor;
	private Rectangle textImageArea=new Rectangle();
	private Rectangle imageRect=new Rectangle();
	private Rectangle imageRectUnrotated=new Rectangle();
	/**
	 * The reference is final, but setSourceImageSize overwrites its width and height in place, and
	 * getSourceImageSize hands out this same object, so a caller that changes the returned
	 * Dimension changes the item's value.
	 */
	private final Dimension sourceImageSize=new Dimension(1, 1);
	private String savedIntsFilename;
	private boolean imageWasInitialized;
	/**
	 * setAutoScaleImage records the last auto-scale request in these fields;
	 * hasAutoScaleEnhanceModeChanged compares new requests with autoScaleIsEnhance and
	 * autoScaleEnhanceMode, where -1 means no mode has been recorded yet.
	 */
	private boolean autoScaleImage=true,canAutoScaleImage=true;
	private double autoScaleScale=1.0;
	private int autoScaleEnhanceMode=-1;
	/**
	 * Pixel size of the source stamp image as passed to setImage; getImage divides the displayed
	 * size by these to get its scaling factors, and getScaleFactor derives scaleFactor from w over
	 * iw.
	 */
	protected long iw=0, ih=0;	
	private Color extractedColor,overrideExtractedColor;
	private jiRectangle maxBounds;
	private boolean drawing,pageSizeChanged;
	private jiCacheFile fileCache; 
	private jiRenderFile annotRender;
	private Image annotImage;
	private jiRenderFile scaledAnnotRender; 
	private int annotImagePixelDepth;
	private boolean saveable=true;
	private long scaledImageWidth,scaledImageHeight;
	private jiRectangle activeBoundingBox;//bounding box used by sizing rectangles
	private Rectangle clipArea;
	private boolean ignoreClip,ignoreNextClip,imageSetFirstTime=true;
	/**
	 * lastImageRotation and lastImageFlip hold the values of the last render and are what
	 * getDisplayRotation and getDisplayFlip report; lastInternalRotation is the display rotation
	 * plus the item rotation, normalised, and swapWidthHeight reads it.
	 */
	private int lastImageRotation,lastImageFlip,lastResizedRotation,lastInternalRotation;
	private jiFontListItem lastImageFontType;
	/**
	 * Scale values of the last render: getImage compares lastImageScale and lastTextScale with a
	 * new request to decide whether to rebuild, and the stamp path uses lastImageScale and
	 * lastDisplayScale to decide whether to rescale.
	 */
	private double lastTextScale,lastImageScale=1.0,lastNeedImageScale=1.0,lastDisplayScale=1.0;
	private boolean lastImageInvert,lastImageTransparent;
	private boolean tooBig;
	private jiRectangle itemScreenBounds; // actual bounding box of item after a repaint
	/**
	 * Entries are myHashId values written as decimal strings; setSelected adds and removes them,
	 * and clearAllSelected empties the set for every item at once.
	 */
	private static final Set<String> selectedAnnotations=new HashSet<String>(); // need this to ensure selected annotations stay selected when duplicate annotations are selected
	private boolean selected; // help to set selected on individual items and not all with same id
	/**
	 * Filled through addSelectionPoint and read by index; getCopy adds these same rectangle
	 * objects to the copy's list rather than new ones.
	 */
	private final List<jiRectangle> selectionAreas=new ArrayList<jiRectangle>(); // point to move if selected anywhere
	/**
	 * Keys are index ids and values are selection ids, as stored by addSelectionMapping;
	 * getSelectionMapping returns -1 for a key that was never mapped.
	 */
	private final Map<Integer, Integer> selectionMappings=new HashMap<Integer, Integer>(); // maps an index to a selection area
	/**
	 * -1 means no area is selected; clearSelectedArea resets it to -1 and reports whether an area
	 * had been selected.
	 */
	private int selectedArea=-1;
	private double pageSizeScaling;
	private jiPolygon[] charPoly;
	private int []charX,charY,charW,charH;
	private String []charKey;
	private boolean loading;
	private boolean autoScaleIsEnhance;
	private jiHyperlink hyperlinkmObject;
	private jiRamLineBytes linesBytes;
	private jiRamLineInts linesInts;
	private int lastTextImageFlip;
	private boolean focusShown;
	/**
	 * Set by setTemporaryAnnotation and setTemporaryAnnotationCoordinateSystem;
	 * isTemporaryAnnotation(type, coordType) matches against both, and the resolution is the one
	 * the incoming coordinates were expressed in.
	 */
	private int temporaryAnnotationType=0, temporaryAnnotationCoordinateType=0;
	private double temporaryAnnotationCoordinateResolution;
	private boolean temporaryAnnotationCoordinatesConverted;
	private long temporaryID=-1; // temporary id for a page mode annotation
	private boolean pageModeAnnotationCopy;
	protected jiTextEntry textEntry;
	private double actualTextInnerAngle;
	private final Rectangle charBounds=new Rectangle();
	private boolean securityChanged,selectionDrawn,wasMoved,wasResized;
	private int lastImagePage=-1;
	private boolean deleteResourceOnExit;
	private int destHeight, destWidth;
	private boolean resetTextRectangleNextPaint;
	private boolean preClear;
	private boolean deleting;
	private boolean textWasCropped;
	private long lastKeyTime;
    private long lastResizeTime;
   
	private jiFontListItem lastFontType;
	private int lastPrintingBitLevel=1;
	private boolean lastColorBackground;
	private int lastPageRotation,lastPageFlip;
	private boolean allowBoundingPoints=true;
	private boolean boundingPointsShowing,textBorderShowing;
	private jiPolygon poly1,poly2;
	private jiPolygon editBarPoly;
	private Rectangle editBarPolyClip;
	private Color lastBorderColorUsed;
	/**
	 * -1 in every coordinate means setLastBorderColorCoords has not yet recorded a border.
	 */
	private int lastBorderX1Used=-1,lastBorderX2Used=-1,lastBorderY1Used=-1,lastBorderY2Used=-1;
	private boolean allowToolPanelClear=true;
	private jiRectangle lastActiveRect;
	private int activeImageBorder;//if > 0 then show selection border on the active image border
	private boolean drawnDone;
	private boolean annotationValid=true; //if false then annotation is excluded as its invalid
	private boolean tooSmall;
	/**
	 * savedImage keeps the text bytes that getScaledImageByteData renders when colorModelColors is
	 * true, and savedImage2 keeps the lines from a capture call to getImage;
	 * releasePrintingResources1 and releasePrintingResources2 free them.
	 */
	private jiRamLineBytes savedImage,savedImage2;
	private static final boolean saveImagesDuringPrint=true;
	private boolean autoResize, nowVisible;
	private jiRectangle lastImageBounds; // saves image bounds when image is drawn
	private boolean isWangInternalImage;
	private int wangAnnotationsNumber=-1;
	private jiPolygon referencePoly;
	private double refSizeW=1.0,refSizeH=1.0;
	private String title;
	public boolean PDFAnnot;
	public boolean textCallout;
	protected long origTextRubberBandWidth=-1, origTextRubberBandHeight=-1; // orig width and height of rubber band
	/**
	 * Kept in the order jiNumericSort pops the values; getPreviousHistoryIndex and
	 * getNextHistoryIndex step through it by position, and addToHistory rebuilds the whole array.
	 */
	private String []historyValues=new String[0];
	private int oldPixelDepth = 0;
	
	/**
	 * Linear search using equals that returns the first matching position or -1, so each lookup
	 * costs time in proportion to the history length.
	 */
	private int getHistoryIndex(String value)
	{
		int returnValue=-1;
		
		for (int loop=0;loop<historyValues.length;loop++)
		{
			if (historyValues[loop].equals(value))
			{
				returnValue=loop;
				break;
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Returns the entry just before value, or null when value is absent or first; for history
	 * {"10","12","14"}, value "12" gives "10" and value "10" gives null.
	 */
	public final String getPreviousHistoryIndex(String value)
	{
		String returnValue=null;
		int index=getHistoryIndex(value);
		if (index>=1 && index < historyValues.length)
		{
			returnValue=historyValues[index-1];
		}
		return returnValue;
	}
	
	/**
	 * Mirror of getPreviousHistoryIndex: for {"10","12","14"}, "12" gives "14", while "14" or a
	 * value not in the history gives null.
	 */
	public final String getNextHistoryIndex(String value)
	{
		String returnValue=null;
		int index=getHistoryIndex(value);
		if (index>=0 && index < historyValues.length-1)
		{
			returnValue=historyValues[index+1];
		}
		return returnValue;
	}
	
	/**
	 * Ignores duplicates. Otherwise every existing entry and the new value are pushed into a fresh
	 * jiNumericSort sized for the old length, and the array is rebuilt from the sorter's pop
	 * order, so each addition costs a full re-sort.
	 */
	public final void addToHistory(String value)
	{
		if (getHistoryIndex(value)<0)
		{
			// keep the history sorted numerically
			
			jiSort sorter=null;
			int size=historyValues.length;
			sorter=new jiNumericSort(size);
			
	        for (int loop=0;loop<size;loop++)
	        {	
	        	// A null slot is pushed as an empty string, so the sorter receives a value for
	        	// each old position.
	        	if (historyValues[loop] != null)
	        	{
	        		sorter.push(historyValues[loop]);
	        	}
	        	else
	        	{
	        		sorter.push("");
	        	}
	        }
	        
	        sorter.push(value);
	        
	        // The size is read again after the push, so the new array is one longer than before
	        // and has room for the added value.
	        size=sorter.getSize();
	        historyValues=new String[sorter.getSize()];
	       
	        for (int loop=0;loop<size;loop++)
	        {
	          String newValue=sorter.pop();
	          historyValues[loop]=newValue;
	        }
		}
	}

	/**
	 * Maps the drawing type to the lower-case id for this item and refines it from the geometry or
	 * flags: a LINE becomes ruler, an OPEN_POLYGON angle, an OVAL with equal radii circle, a
	 * RECTANGLE with equal sides square, a transparent HIGHLIGHT with no colour hyperlink, and
	 * TEXT solidtext unless it is transparent. The meta types return upper-case names; a 50 by 50
	 * RECTANGLE, for example, returns "square".
	 */
	@Override
	public String getTypeId()
	{
		String returnValue=null;
		
		switch(aType)
		{
			case LINE:
				if (isRuler())
				{
					returnValue="ruler";
				}
				else
				{
					returnValue="line";
				}
				break;
			case OPEN_POLYGON:
				if (isAngle())
				{
					returnValue="angle";
				}
				else
				{
					returnValue="openpoly";
				}
				break;
			case ARROW:
				returnValue="arrow";
				break;
			case OVAL:
				if (rh==rw) returnValue="circle";
				else returnValue="oval";
				break;
			case REDACTPOLY:
				returnValue="redactpoly";
				break;
			case REDACT:
				returnValue="redact";
				break;
			case RECTANGLE:
				if (w==h) returnValue="square";
				else returnValue="rectangle";
				break;
			case HIGHLIGHT:
				if (transparent && color==null)
				{
					// if transparent and no color then we have a hyperlink
					returnValue="hyperlink";
				}
				else
				{
					returnValue="highlight";
				}
				break;
			case HIGHLIGHTPOLY:
				returnValue="highlightpoly";
				break;
			case POLYGON:
				returnValue="poly";
				break;
			case NOTE:
				returnValue="note";
				break;
			case CUSTOM:
				returnValue="custom";
				break;
			case FREEHAND:
				returnValue="freehand";
				break;
			case STAMP:
				returnValue="stamp";
				break;
			case ANNOTINFO:
				returnValue="ANNOTINFO";
				break;
			case DOCUMENT:
				returnValue="DOCUMENT";
				break;
			case VERSION:
				returnValue="VERSION";
				break;
			case TEXT:
				if (isTransparent())
				{
					returnValue="text";
				}
				else
				{
					returnValue="solidtext";
				}
				break;
			default:
				// Any type not listed, SOLID_TEXT among them, ends here, so the caller gets an
				// IllegalStateException rather than a null id.
				throw new IllegalStateException("Subclass annotation required " + aType);
		}
		
		return returnValue;
	}
	
	/**
	 * Both font fields start as copies of the default annotation font when they are still null;
	 * lastImageFontType must be set because isHasImage and getImage call equals on it without a
	 * null check.
	 */
	private void initFont(){
		if (lastImageFontType==null){
			lastImageFontType=jiFontUtils.getAnnFont().getCopy();
		}
		if (fontType==null){
			fontType=jiFontUtils.getAnnFont().getCopy();
		}
	}
	
	/**
	 * Grows lastImageBounds to the union of itself and bounds, or starts it as a copy of bounds; a
	 * null argument clears it. For last (10,10,20,20) and bounds (25,5,10,10): x=10, y=5, right
	 * edge max(30,35)=35 and bottom max(30,15)=30, which gives (10,5,25,25).
	 */
	public final void setLastImageBounds(jiRectangle bounds)
	{
		if (bounds !=null)
		{
			if (lastImageBounds != null)
			{
				// Both the right and bottom edges are taken before x and y are lowered below,
				// because the width and height are rebuilt from these edges minus the new origin.
				long int_last_image_boundAMAX = ( lastImageBounds.x + lastImageBounds.width );
				long int_last_image_boundAMAY = ( lastImageBounds.y + lastImageBounds.height );
				lastImageBounds.x = Math.min(lastImageBounds.x,bounds.x);
				lastImageBounds.y = Math.min(lastImageBounds.y,bounds.y);
				long int_boundsAMAX = ( bounds.x + bounds.width );
				long int_boundsAMAY = ( bounds.y + bounds.height );
				long intMaxX = Math.max(int_last_image_boundAMAX,int_boundsAMAX);
				long intMaxY = Math.max(int_last_image_boundAMAY,int_boundsAMAY);
				lastImageBounds.width = intMaxX - lastImageBounds.x;
				lastImageBounds.height = intMaxY - lastImageBounds.y;
			}
			else
			{
				lastImageBounds=new jiRectangle(bounds);
			}
		}
		else
		{
			lastImageBounds=null;
		}
	}
	
	public final jiRectangle getLastImageBounds()
	{
		return lastImageBounds;
	}
	
	public final void setAutoResize(boolean autoResize)
	{
	  this.autoResize = autoResize;
	}
	
	public final void setRestart(boolean restart)
	{
	  this.restart= restart;
	}
	
	public final boolean isRestart()
	{
	  return restart;
	}
	
	public final boolean isAutoResize()
	{
	  return autoResize;
	}
	
	public final void setTooSmall(boolean tooSmall)
	{
		this.tooSmall=tooSmall;
	}
	
	public final boolean isTooSmall()
	{
		return tooSmall;
	}
	
	public final void setAnnotationValid(boolean annotationValid)
	{
		this.annotationValid=annotationValid;
	}
	
	@Override
	public final boolean isAnnotationValid()
	{
		return annotationValid;
	}
	
	public final void setDrawDone(boolean drawDone)
	{
		drawnDone=drawDone;
	}
	
	public final boolean isDrawDone()
	{
		return drawnDone;
	}
	
	public final void setActiveImageBorder(int activeImageBorder)
	{
		this.activeImageBorder=activeImageBorder;
	}
	
	public final int getActiveImageBorder()
	{
		return activeImageBorder;
	}
	
	public final void setLastActiveImageLocation(jiRectangle activeRect)
	{
		if (activeRect != null) this.lastActiveRect=activeRect.getCopy();
		else this.lastActiveRect=null;
	}
	
	public final jiRectangle getLastActiveImageLocation()
	{
		return lastActiveRect;
	}
	
	public final boolean isAllowToolPanelClear()
	{
		return allowToolPanelClear;
	}
	
	public final void setAllowToolPanelClear(boolean allowToolPanelClear)
	{
		this.allowToolPanelClear=allowToolPanelClear;
	}
	
	public final void setLastBorderColorUsed(Color color)
	{
		lastBorderColorUsed=color;
	}
	
	public final Color getLastBorderColorUsed()
	{
		return lastBorderColorUsed;
	}
	
	/**
	 * Arguments come in x1, y1, x2, y2 order, and the getters read them back one coordinate at a
	 * time.
	 */
	public final void setLastBorderColorCoords(int x1,int y1,int x2,int y2)
	{
		this.lastBorderX1Used=x1;
		this.lastBorderX2Used=x2;
		this.lastBorderY1Used=y1;
		this.lastBorderY2Used=y2;
	}
	
	public final int getLastBorderColorX1()
	{
		return lastBorderX1Used;
	}
	
	public final int getLastBorderColorX2()
	{
		return lastBorderX2Used;
	}
	
	public final int getLastBorderColorY1()
	{
		return lastBorderY1Used;
	}
	
	public final int getLastBorderColorY2()
	{
		return lastBorderY2Used;
	}
	
	public final void setEditBarPoly(jiPolygon poly)
	{
		if (poly != null) this.editBarPoly=poly.getCopy();
		else this.editBarPoly=null;
	}
	
	public final jiPolygon getEditBarPoly()
	{
		return editBarPoly;
	}
	
	public final void setEditBarPolyClip(Rectangle rect)
	{
		if (rect != null) this.editBarPolyClip=new Rectangle(rect);
		else this.editBarPolyClip=null;
	}
	
	public final Rectangle getEditBarPolyClip()
	{
		return editBarPolyClip;
	}
	
	public final void setBoundingPoly1(jiPolygon poly)
	{
		if (poly != null) poly1=poly.getCopy();
		else poly1=null;
	}
	
	public final jiPolygon getBoundingPoly1()
	{
		return poly1;
	}
	
	public final void setBoundingPoly2(jiPolygon poly)
	{
		if (poly != null) poly2=poly.getCopy();
		else poly2=null;
	}
	
	public final jiPolygon getBoundingPoly2()
	{
		return poly2;
	}
	
	public final void setBoundingPointsShowing(boolean boundingPointsShowing)
	{
		this.boundingPointsShowing=boundingPointsShowing;
	}
	
	public final boolean isBoundingPointsShowing()
	{
		return boundingPointsShowing;
	}
	
	public final void setTextBorderShowing(boolean textBorderShowing)
	{
		this.textBorderShowing=textBorderShowing;
	}
	
	public final boolean isTextBorderShowing()
	{
		return textBorderShowing;
	}
	
	public final void setAllowBoundingPoints(boolean allowBoundingPoints)
	{
		this.allowBoundingPoints=allowBoundingPoints;
	}
	
	public final boolean isAllowBoundingPoints()
	{
		return allowBoundingPoints;
	}
	
	@Override
	public final void setTextCropped(boolean textCropped)
	{
		textWasCropped=textCropped;
	}
	
	public final boolean isTextCropped()
	{
		return textWasCropped;
	}
	
	public final void setLastKeyTime(long lastKeyTime)
	{
		this.lastKeyTime=lastKeyTime;
	}
	
	public final long getLastKeyTime()
	{
		return lastKeyTime;
	}

	public final void clearLastKeyTime()
	{
		lastKeyTime=0;
	}
	
	public final void setLastResizeTime(long lastResizeTime)
	{
		this.lastResizeTime=lastResizeTime;
	}
	
	public final long getLastResizeTime()
	{
		return lastResizeTime;
	}

	public final void clearLastResizeTime()
	{
		lastResizeTime=0;
	}
	
	public final void setPreClear(boolean preClear)
	{
		this.preClear=preClear;
	}
	
	public final boolean isPreClear()
	{
		return preClear;
	}
	
	/**
	 * Only sets the one-shot flag. isIgnoreClip and getClip treat it like ignoreClip, and it stays
	 * set until setIgnoreNextClip(false) is called.
	 */
	public final void setIgnoreNextClip(boolean ignoreClip)
	{
		ignoreNextClip=ignoreClip;
	}
	
	/**
	 * Turning clipping off also forgets the stored clip area, so turning it back on leaves getClip
	 * without a clip until setClipArea is called again.
	 */
	public final void setIgnoreClip(boolean ignoreClip)
	{
		this.ignoreClip=ignoreClip;
		if (this.ignoreClip) clipArea=null;
	}
	
	public final boolean isIgnoreClip()
	{
		if ((ignoreClip==true) || (ignoreNextClip==true))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final void setClipArea(Rectangle clipArea)
	{
		this.clipArea=clipArea;
	}
	
	/**
	 * Returns the area the item should be clipped to. When squareRect is null or either ignore
	 * flag is set, the stored clipArea is returned as it is, possibly null. With no stored clip,
	 * squareRect itself is used; otherwise the result is the overlap of the two, or null when they
	 * do not overlap. Any exception also yields null, so callers must handle null.
	 */
	public final Rectangle getClip(jiRectangle squareRect)
	{
		Rectangle returnRect=null;
		
		try
		{
			if ((squareRect == null) || (ignoreClip) || (ignoreNextClip))
			{
				returnRect=clipArea;
			}
			else
			{
				if (clipArea==null)
				{
					returnRect=squareRect.getRect();
				}
				else 
				{
					// The intersection is computed once to test for no overlap and a second time
					// to build the result.
					if (squareRect.intersection(new jiRectangle(clipArea)) == null) returnRect=null;
					else returnRect=squareRect.intersection(new jiRectangle(clipArea)).getRect();
				}
			}
		}
		catch(Exception ex)
		{
			returnRect=null;
		}
		
		return returnRect;
	}
	/**
	 * Clipping is allowed only when nothing is rotated: the item rotation, the inner text angle
	 * and the page rotation must all be zero. A page rotated 90 degrees, for example, disables
	 * clipping even for an unrotated item.
	 */
	public final boolean isAllowClipping(int pageRotationAngle)
	{
		if ((rotation !=0) || (textInnerAngle != 0) || (pageRotationAngle != 0))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	public final void setDeleteResourceOnExit(boolean deleteResourceOnExit)
	{
		this.deleteResourceOnExit=deleteResourceOnExit;
	}
	
	/**
	 * Copies the two values into the existing final Dimension rather than keeping the caller's
	 * object; a null size throws NullPointerException.
	 */
	public final void setSourceImageSize(Dimension size)
	{
		sourceImageSize.width=size.width;
		sourceImageSize.height=size.height;
	}
	
	public final Dimension getSourceImageSize()
	{
		return sourceImageSize;
	}
	
	/**
	 * Returns null unless both width and height are positive, so a zero-sized item reports no
	 * size; the long values are cast to int.
	 */
	public final Dimension getReworkedImageSize()
	{
		Dimension size=null;

		long width=this.getW();
		long height=this.getH();
		if ((width > 0) && (height > 0))
		{
			size=new Dimension((int)width,(int)height);
		}
		
		return size;
	}
	
	/**
	 * Built from the item origin and the text rubber band size, not from w and h, so it follows
	 * the box the user dragged.
	 */
	public final jiRectangle getTextRectangle()
	{
		return new jiRectangle(x,y,textRubberBandWidth,textRubberBandHeight);
		
	}
	
	
	public final void setAllowAutoResize(boolean allow)
	{
		this.allowAutoResize=allow;
	}
	
	public final boolean isAllowAutoResize()
	{
		return this.allowAutoResize;
	}
	
	public final void resetTextRectangle()
	{
		resetTextRectangleNextPaint=false;
	}
	
	public final void resetTextRectangleOnNextPaint()
	{
		resetTextRectangleNextPaint=true;
	}
	
	public final boolean isResetTextRectangleOnNextPaint()
	{
		return resetTextRectangleNextPaint;
	}
	
	/**
	 * Moves the origin as well as resizing, the inverse of getTextRectangle; the rectangle object
	 * itself is not kept.
	 */
	public final void setTextRectangle(jiRectangle textRectangle)
	{
		x=textRectangle.x; y=textRectangle.y;
		textRubberBandWidth=textRectangle.width;
		textRubberBandHeight=textRectangle.height;
		
	}
	
	/**
	 * Stays null until origTextRubberBandWidth has been set to zero or more, by
	 * resetOrigTextRectangle or copyProperties; getCrop falls back to the current rubber band when
	 * this returns null.
	 */
	public final jiDimension getOrigTextRectangle()
	{
		jiDimension size=null;
		if (origTextRubberBandWidth>=0) size=new jiDimension(origTextRubberBandWidth,origTextRubberBandHeight);
		return size;
	}
	
	/**
	 * Rubber band resizing needs allowTextRubberband. With ALLOW_RESIZE_ROTATED_ANNOTATION set,
	 * right-angle text (0, 90, 180 or 270) also qualifies; otherwise only unrotated text does.
	 * Text at 90 degrees is therefore allowed with the setting and refused without it.
	 */
	@Override
	public boolean isAllowTextRubberband()
	{
		boolean allow=true;
		
		if (jiDocumentConfig.isSet(parentId,jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION))
		{
			allow=(allowTextRubberband && ((textInnerAngle==0) || (textInnerAngle==90) || (textInnerAngle==180)||(textInnerAngle==270)));	
		}
		else
		{
			allow=(allowTextRubberband && (textInnerAngle == 0));
		}
		
		return allow;
	}
	
	/**
	 * True only for stamps whose text rubber band passes the same rules; every other draw type
	 * returns false.
	 */
	public final boolean isAllowStampRubberband()
	{
		boolean allow = false;
		
		if (getDrawType() == STAMP)
		{
			allow=isAllowTextRubberband()? true:false;
		}
		
		return allow;
	}
	
	public final void setTemplate(boolean template)
	{
		this.template=template;
	}
	
	/**
	 * Page rotation annotations report a status worked out from their rotation rather than the
	 * stored status. Rotation 0 gives 3 if a rotation was set on load, else 0. A non-zero rotation
	 * gives 2 when isNewPageRotation holds, 1 when the rotation differs from the saved or initial
	 * one, and 0 otherwise. Other items use the inherited status.
	 */
	@Override
	public final int getStatus()
	{
		int returnValue=0;
		
		if (isPageRotationAnnotation())
		{
			if (getRotation() == 0)
			{
				if (rotationSetOnLoad)
				{
					returnValue=3;
				}
				else
				{
					returnValue=0;
				}
			}
			else
			{
				if (isNewPageRotation())
				{
					returnValue=2;	
				}
				else if (this.hasPageRotationChanged())
				{
					returnValue=1;
				}
				else
				{
					returnValue=0;
				}
				
			}
		}
		else
		{
			returnValue=super.getStatus();
		}
		
		return returnValue;
	}
	
	/**
	 * Read-and-reset: the first call after the flag is raised returns true and clears it, so a
	 * second call returns false.
	 */
	public final boolean isOutOfBoundsAnnotation()
	{
		boolean returnValue=annotationCoordinatesOutsideBounds;
		annotationCoordinatesOutsideBounds=false; // reset this once used
		return returnValue;
	}
	
	/**
	 * -100 in either coordinate counts as not yet placed, so an item at (-100, 5) is treated as
	 * unplaced.
	 */
	public boolean isPlaced()
	{
		return ((x !=-100) && (y !=-100)) ? true : false;
	}
	
	/**
	 * Marking the item moved also re-enables tool panel clearing; passing false leaves
	 * allowToolPanelClear as it was.
	 */
	public final void setMoved(boolean moved)
	{
		wasMoved=moved;
		if (moved) allowToolPanelClear=true;
	}
	
	public final boolean isMoved()
	{
		return wasMoved;
	}
	
	/**
	 * For stamps the call is ignored unless STAMP_ANNOTATION_RESIZE is configured, so a stamp
	 * keeps its previous resized flag; every other type always stores the flag.
	 */
	public final void setResized(boolean resized)
	{
		if ((getType() != STAMP) || (jiConfig.isSet(jiConfig.STAMP_ANNOTATION_RESIZE,parentId)))
		{
	  		wasResized=resized;
	  		if (resized) allowToolPanelClear=true;
		}
	}
	
	public final boolean isResized()
	{
		return wasResized;
	}
	
	@Override
	public String toString()
	{
		return toString(true);
		
	}
	/**
	 * Builds a one-line debug description. The first switch picks which colours to show, and the
	 * second adds the line width, plus the head size for arrows. The third adds the geometry in a
	 * form that depends on the type, with text and note content shortened by getStringVersion.
	 * showStatus adds the status name, id and z order; an unknown type gives only "Unknown Type
	 * Page" and the page.
	 */
	public String toString(boolean showStatus)
	{
		String returnValue=null; 
		String fileSource=null;
		switch(source)
		{
			case SOURCE_VIEWONE: fileSource=" Viewone"; break;
			case SOURCE_WANG: fileSource=" Wang"; break;
			case SOURCE_PDF: fileSource=" PDF"; break;
		}
		// The line colour as text plus its name, wrapped in spaces so it can follow the source
		// label directly.
		String colorRGB=" "+jiUtil.validString(jiUtil.getTextColor(color))+"("+jiUtil.getColorName(color)+") ";
		String fillColorRGB=jiUtil.validString(jiUtil.getTextColor(fillColor))+"("+jiUtil.getColorName(fillColor)+") ";
		String lineInfo=fileSource;
		// Unfilled items show no fill colour, even for types whose case below appends it.
		if (!isFilled())
		{
			fillColorRGB="";
		}
		switch(aType)
		{
			case LINE:
				lineInfo=lineInfo+colorRGB;
				break;
			case RECTANGLE:
				lineInfo=lineInfo+colorRGB+fillColorRGB;
				break;
			case OVAL:
				lineInfo=lineInfo+colorRGB+fillColorRGB;
				break;
			case POLYGON:
				lineInfo=lineInfo+colorRGB+fillColorRGB;
				break;
			case OPEN_POLYGON:
				lineInfo=lineInfo+colorRGB+fillColorRGB;
				break;
			case ARROW:
				lineInfo=lineInfo+colorRGB;
				break;
			case HIGHLIGHT:
				lineInfo=lineInfo+colorRGB+fillColorRGB;
				break;
			case HIGHLIGHTPOLY:
				lineInfo=lineInfo+colorRGB+fillColorRGB;
				break;
			case REDACT:
				lineInfo=lineInfo+colorRGB+fillColorRGB;
				break;
			case REDACTPOLY:
				lineInfo=lineInfo+colorRGB+fillColorRGB;
				break;
			case FREEHAND:
				lineInfo=lineInfo+colorRGB;
				break;
			case TEXT:
				lineInfo=lineInfo+colorRGB+fillColorRGB;
				break;
			case NOTE:
				lineInfo=lineInfo+colorRGB+fillColorRGB;
				break;
			case STAMP:
				lineInfo=lineInfo+colorRGB+fillColorRGB;
				break;
			case CUSTOM:
				// NOP
				break;
			case DOCUMENT:
				// NOP
				break;
			case SOLID_TEXT:
				// NOP
				break;
			case ANNOTINFO:
				// NOP
				break;
			case VERSION:
				// NOP
				break;
			default:
				lineInfo=lineInfo+colorRGB+fillColorRGB;
		}
		String lineWidthSpec="," + lineWidth;
		switch (aType)
		{
			case LINE:
				lineInfo=lineInfo+lineWidthSpec;
				break;
			case RECTANGLE:
				lineInfo=lineInfo+lineWidthSpec;
				break;
			case OVAL:
				lineInfo=lineInfo+lineWidthSpec;
				break;
			case POLYGON:
				lineInfo=lineInfo+lineWidthSpec;
				break;
			case OPEN_POLYGON:
				lineInfo=lineInfo+lineWidthSpec;
				break;
			case ARROW:
				lineInfo=lineInfo+lineWidthSpec;
				lineInfo=lineInfo+","+arrowHeadSize;
				break;
			case HIGHLIGHT:
				lineInfo=lineInfo+lineWidthSpec;
				break;
			case HIGHLIGHTPOLY:
				lineInfo=lineInfo+lineWidthSpec;
				break;
			case REDACT:
				lineInfo=lineInfo+lineWidthSpec;
				break;
			case REDACTPOLY:
				lineInfo=lineInfo+lineWidthSpec;
				break;
			case FREEHAND:
				lineInfo=lineInfo+lineWidthSpec;
				break;
			case TEXT:
				lineInfo=lineInfo+lineWidthSpec;
				break;
			case NOTE:
				// NOP
				break;
			case STAMP:
				lineInfo=lineInfo+lineWidthSpec;
				break;
			case ANNOTINFO:
				// NOP
				break;
			case CUSTOM:
				// NOP
				break;
			case DOCUMENT:
				// NOP
				break;
			case VERSION:
				// NOP
				break;
			default:
		}
		String status=null;
		String msg=null;
		String pageNumberString=null; 
		// Page number -3 is shown through getPageRangeAsString; any other value is printed as it
		// is.
		if (getPageNumberProvider().getPageNumber() == -3)
		{
			pageNumberString=this.getPageRangeAsString();
		}
		else
		{
			pageNumberString=""+getPageNumberProvider().getPageNumber();
		}
		
		String attachedPageMessage="";
		if (showStatus)
		{
			status=getStatusString();
			attachedPageMessage=(getAttachmentId()==null)? "":"Attachment "+getAttachmentId();
			msg=attachedPageMessage+" Page " + pageNumberString+" ("+myId+") - ZOrder="+zOrder+" ";
		}
		else
		{
			status="";
			attachedPageMessage=(getAttachmentId()==null)? "":"Attachment "+getAttachmentId();
			msg=attachedPageMessage+" Page " + pageNumberString+" - ";
		}
		// An originalZOrder of -1 means none was recorded, so the extra z order is left out.
		if (originalZOrder != -1)
		{
			msg+=" - FileNETZOrder="+originalZOrder+" ";
		}
		switch(aType)
		{
			case LINE:
				returnValue=msg+strTypeName(aType,true)+" "+status+"- ("+x+", "+y+", "+x2+", "+y2+")"+lineInfo;
				break;
			case RECTANGLE:
				returnValue=msg+strTypeName(aType,true)+" "+status+"- ("+x+", "+y+", "+getW()+", "+getH()+")"+lineInfo;
				break;
			case OVAL:
				returnValue=msg+strTypeName(aType,true)+" "+status+"- ("+x+", "+y+", "+rw+", "+rh+")"+lineInfo;
				break;
			case POLYGON:
				returnValue=msg+strTypeName(aType,true)+" "+status+"- "+poly+lineInfo;
				break;
			case OPEN_POLYGON:
				returnValue=msg+strTypeName(aType,true)+" "+status+"- "+poly+lineInfo;
				break;
			case ARROW:
				returnValue=msg+strTypeName(aType,true)+" "+status+"- ("+x+", "+y+", "+x2+", "+y2+")"+lineInfo;
				break;
			case HIGHLIGHT:
				returnValue=msg+strTypeName(aType,true)+" "+status+"- ("+x+", "+y+", "+getW()+", "+getH()+")"+lineInfo;
				break;
			case HIGHLIGHTPOLY:
				returnValue=msg+strTypeName(aType,true)+" "+status+"- "+poly+lineInfo;
				break;
			case REDACT:
				returnValue=msg+strTypeName(aType,true)+" "+status+"- ("+x+", "+y+", "+getW()+", "+getH()+")"+lineInfo;
				break;
			case REDACTPOLY:
				returnValue=msg+strTypeName(aType,true)+" "+status+"- "+poly+lineInfo;
				break;
			case FREEHAND:
				returnValue=msg+strTypeName(aType,true)+" "+status+"- "+poly+lineInfo;
				break;
			case TEXT:
				returnValue=msg+strTypeName(aType,true)+" "+status+"- ("+transparent+"> \""+getStringVersion(text)+"\") ("+x+", "+y+", "+getW()+", "+getH()+")"+lineInfo;
				break;
			case NOTE:
				returnValue=msg+strTypeName(aType,true)+" "+status+"- (\""+getStringVersion(text)+"\") ("+x+", "+y+")"+lineInfo;
				break;
			case STAMP:
				returnValue=msg+strTypeName(aType,true)+" "+status+"- ("+x+", "+y+", "+getW()+", "+getH()+")";
				break;
			case CUSTOM:
				returnValue=msg+strTypeName(aType,true)+" "+status+" ";
				break;
			case DOCUMENT:
				returnValue=msg+strTypeName(aType,true)+" "+status+" ";
				break;
			case SOLID_TEXT:
				returnValue=msg+strTypeName(aType,true)+" "+status+" ";
				break;
			case ANNOTINFO:
				returnValue=msg+strTypeName(aType,true)+" "+status+" ";
				break;
			case VERSION:
				returnValue=msg+strTypeName(aType,true)+" "+status+" ";
				break;
			default:
				returnValue="Unknown Type Page "+pageNumberString;
		}
	
		return returnValue;
	}
	
	/**
	 * Removes \n and \r, keeps the first 32 characters and always appends "...", even to shorter
	 * text, so "ab\ncd" becomes "abcd...". Null or empty input comes back unchanged. An exception
	 * is logged, and whatever result holds at that point is returned.
	 */
	private final String getStringVersion(String input)
	{
		String result=null;
		try
		{
			result=input;
			
			if (!jiUtil.isEmpty(result))
			{
				// we have text set
				// now remove all carriage returns
				String removeCR="\n";
				result=jiUtil.strReplace(result,removeCR,"");
				removeCR="\r";
				result=jiUtil.strReplace(result,removeCR,"");
			
				// take first 32 characters
				result=result.substring(0,Math.min(32,result.length()))+"...";
			}
			
		}
		catch (Exception ex)
		{
			jiLogManager.handleException(parentId,ex);
		}
		return result;
	}
	
	/**
	 * Any status value other than the four named ones is reported as STATUS_NO_CHANGE.
	 */
	public final String getStatusString()
	{
		String returnValue=null;
		
		switch(this.status)
		{
			case STATUS_NO_CHANGE: return "STATUS_NO_CHANGE";
			case STATUS_CHANGED: return "STATUS_CHANGED";
			case STATUS_NEW: return "STATUS_NEW";
			case STATUS_DELETED: return "STATUS_DELETED";
			default: returnValue="STATUS_NO_CHANGE";
		}
		
		return returnValue;
	}
	
	/**
	 * Sets and returns the xRes field. It starts from the normalised x resolution. When a current
	 * size is given and that resolution is -1, it is derived as the current width over baseWidth
	 * times resolution, truncated to one decimal, so width 2550, baseWidth 850 and resolution 100
	 * give 300.0. With no current size the normalised value is returned unchanged.
	 */
	private final double getFixedXResolutions(jiImageHeader ih,double resolution,int baseWidth,Dimension currentSize)
	{
		xRes=getNormalisedXResolution();
		
		if (currentSize==null)
		{
			if (ih != null)
			{
				int widthIn=ih.getWidth();
				int heightIn=ih.getHeight();
				Dimension size=new Dimension(widthIn,heightIn);
			}
		}
		else
		{
			if (xRes==-1.0)
			{
				xRes=currentSize.getWidth()/baseWidth*resolution;
				xRes=roundToDecimals(xRes,1);
			}
		}
		
			
		return xRes;
	}


	/**
	 * Works like getFixedXResolutions but sets yRes, and the height is divided by the same
	 * baseWidth: height 3300, baseWidth 1100 and resolution 100 give 300.0 when the normalised
	 * value is -1.
	 */
	public final double getFixedYResolutions(jiImageHeader ih,double resolution,int baseWidth,Dimension currentSize)
	{
		yRes=getNormalisedYResolution();
		
		if (currentSize==null)
		{
			if (ih != null)
			{
				int widthIn=ih.getWidth();
				int heightIn=ih.getHeight();
				Dimension size=new Dimension(widthIn,heightIn);
			}
		}
		else
		{
			if (yRes==-1.0)
			{
				yRes=currentSize.getHeight()/baseWidth*resolution;
				yRes=roundToDecimals(yRes,1);
			}
		}
		
		return yRes;
	}
	
	/**
	 * Truncates toward zero at c decimal places instead of rounding: 2.96 with c=1 gives 2.9, and
	 * -2.96 gives -2.9.
	 */
	private double roundToDecimals(double d, int c)
	{
		int temp=(int)((d*Math.pow(10,c)));
		return (((double)temp)/Math.pow(10,c));
	}
	
	/**
	 * Asks the divisor helpers how far this item's coordinates must be divided to fit the image,
	 * passing the geometry that describes each type. A null header gives 1, and so does any type
	 * without a case.
	 */
	@Override
	public final int getAnnotationOutOfBoundsDivisor(ji.image.jiImageHeaderInterface imageHeader, String parentId,ji.annotate.jiAnnotationParseHelper helper,boolean isPDFImage,boolean isCaptureImage)
	{
		int returnValue=1;
		
		if (imageHeader == null) return returnValue;
		
		jiAbstractAnnotationItem a=this;

		int width=imageHeader.getWidth();
		int height=imageHeader.getHeight();
		
		//handle aspect ratio, need to scale the height as well as the position
		if (imageHeader.getXResolution() > imageHeader.getYResolution())
		{
			// When the x resolution exceeds the y resolution, the height is stretched by their
			// ratio: 1000 pixels at 200 by 100 dpi is treated as 2000.
			height=(int)(height*imageHeader.getXResolution()/imageHeader.getYResolution());
		}
		
		switch (a.getType())
		{
		case RECTANGLE:
		case REDACT:
		case HIGHLIGHT:
			
			returnValue=getAnnotationRectangleDivisor(a.x,a.y,a.getW(),a.getH(),true,true,width,height,isPDFImage,isCaptureImage);
			
			break;
		case OVAL:
			
			returnValue=getAnnotationRectangleDivisor(a.x,a.y,a.rw,a.rh,true,true,width,height,isPDFImage,isCaptureImage);
			
			break;
		case POLYGON:
		case OPEN_POLYGON:
		case REDACTPOLY:
		case HIGHLIGHTPOLY:
			
			returnValue=getAnnotationPolygonDivisor(a.poly,width,height,isPDFImage,isCaptureImage);
			
			break;
		case LINE:
			
			returnValue=getAnnotationRectangleDivisor(a.x,a.y,a.x2,a.y2,true,false,width,height,isPDFImage,isCaptureImage);
			
			break;
		case ARROW:
			
			returnValue=getAnnotationRectangleDivisor(a.x,a.y,a.x2,a.y2,true,false,width,height,isPDFImage,isCaptureImage);
			
			break;
		case TEXT:
			
			returnValue=getAnnotationRectangleDivisor(a.x,a.y,a.getW(),a.getH(),a.isAllowTextRubberbandForSave(),true,width,height,isPDFImage,isCaptureImage);
			
			break;
		case NOTE:
			
			returnValue=getAnnotationRectangleDivisor(a.x,a.y,a.getW(),a.getH(),true,true,width,height,isPDFImage,isCaptureImage);
			
			break;
		// Stamps are measured by their last resized size, or 0 by 0 when none is recorded, and
		// useLastImageSize is passed as the flag that says whether that size applies.
		case STAMP:	
			long tempW=0;
			long tempH=0;
			if (a.lastResizedImageSize != null)
			{
				tempW=a.lastResizedImageSize.width;
				tempH=a.lastResizedImageSize.height; 
			}
			returnValue=getAnnotationRectangleDivisor(a.x,a.y,tempW,tempH,a.useLastImageSize,true,width,height,isPDFImage,isCaptureImage);
			
			break;
		case FREEHAND:
			
			returnValue=getAnnotationPolygonDivisor(a.poly,width,height,isPDFImage,isCaptureImage);
			
			break;
		}
		
		return returnValue;
	}
	
	/**
	 * Shrinks the item's coordinates in place by an integer divisor, the value
	 * getAnnotationOutOfBoundsDivisor returns. All arithmetic is integer division, so 1001 divided
	 * by 2 becomes 500, and the divisor must not be zero. For positioned types, xOrig and yOrig
	 * are reset afterwards so the original position matches the scaled one.
	 */
	@Override
	public final void divideAnnotationCoordinatesByDivisor(int divisor, jiImageHeaderInterface ih,jiStatusListener sl,jiAnnotationParseHelper h,String parentId)
	{
		jiAnnotationItem a=this;

		// The line width is divided for every type, including those with no case below.
		a.setLineWidth(a.getLineWidth()/divisor);
		
		switch (a.aType)
		{
		case RECTANGLE:
		case REDACT:
		case HIGHLIGHT:
			
			a.x=a.x/divisor;
			a.y=a.y/divisor;
			a.w=a.getW()/divisor;
			a.h=a.getH()/divisor;
			a.xOrig=a.x; a.yOrig=a.y;
			break;
		case OVAL:
			
			a.x=a.x/divisor;
			a.y=a.y/divisor;
			a.rw=a.rw/divisor;
			a.rh=a.rh/divisor;
			a.xOrig=a.x; a.yOrig=a.y;
			break;
		case POLYGON:
		case OPEN_POLYGON:
		case REDACTPOLY:
		case HIGHLIGHTPOLY:
		case FREEHAND:
			
			// A new polygon replaces the old one instead of changing it, so any other holder of
			// the old reference keeps the undivided points.
			jiPolygon copyPoly=new jiPolygon();
			int number=a.poly.getNumPoints();
			int[] x=a.poly.getXPoints();
			int[] y=a.poly.getYPoints();
			
			for (int loop=0;loop<number;loop++)
			{
				copyPoly.addPoint(x[loop]/divisor,y[loop]/divisor); 
			}
			a.poly=copyPoly;
			copyPoly=null;
			break;
		case LINE:
			
			a.x=a.x/divisor;
			a.y=a.y/divisor;
			a.x2=a.x2/divisor;
			a.y2=a.y2/divisor;
			a.xOrig=a.x; a.yOrig=a.y;
			
			break;
		case ARROW:
			
			a.x=a.x/divisor;
			a.y=a.y/divisor;
			a.x2=a.x2/divisor;
			a.y2=a.y2/divisor;
			a.xOrig=a.x; a.yOrig=a.y;
			
			break;
		case TEXT: 
			
			a.x=a.x/divisor;
			a.y=a.y/divisor;
			/* don't need to scale the actual height, just the font height and then rework the font scale */
			a.setActualFontHeight(a.actualFontHeight/divisor);
			// The text box itself is not divided, only the font height, and the text scale is then
			// recomputed from it. A failure here is printed, and the remaining steps still run.
			try {
				a.setTextScaleFromFontHeight(h, parentId, sl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only text that allows a rubber band has its rubber band divided; other text keeps
			// its values.
			if (a.allowTextRubberband)
			{
				a.textRubberBandHeight=a.textRubberBandHeight/divisor;
				a.textRubberBandWidth=a.textRubberBandWidth/divisor;
			}
			a.xOrig=a.x; a.yOrig=a.y;
			break;
		case NOTE:
			
			a.x=a.x/divisor;
			a.y=a.y/divisor;
			// Notes left at the default note width or height keep that default instead of
			// shrinking, and the note polygon is then rebuilt from the new position and size.
			if (a.getW() != jiUtil.getNoteWidth()) a.w=a.getW()/divisor;
			if (a.getH() != jiUtil.getNoteHeight()) a.h=a.getH()/divisor;
			a.poly=new jiPolygon(a.getNotePolygonAction(a.x,a.y,a.w,a.h));
			a.xOrig=a.x; a.yOrig=a.y;
			break;
		case STAMP:	
			a.x=a.x/divisor;
			a.y=a.y/divisor;
			
			// The stamp size is scaled only when the last resized size is in use, and that
			// Dimension is changed in place.
			if (a.useLastImageSize)
			{
				if (a.lastResizedImageSize != null)
				{
					a.lastResizedImageSize.width =a.lastResizedImageSize.width/divisor;
					a.lastResizedImageSize.height =a.lastResizedImageSize.height/divisor;
				}
			}
			
			break;
		}
	}
	
	public final void setSelectionDrawn(boolean selectDrawn)
	{
		selectionDrawn=selectDrawn;
	}	
	
	public final boolean isSelectionDrawn()
	{
		return selectionDrawn;
	}	

	/**
	 * Updates both the instance flag and the shared static set keyed by myHashId, so every item
	 * with the same hash id sees the change through isSelected.
	 */
	public final void setSelected(boolean selected)
	{
		this.selected=selected;
		
		if (this.selected==true)
		{
			selectedAnnotations.add(Long.toString(myHashId));
		}
		else
		{
			selectedAnnotations.remove(Long.toString(myHashId));
		}
	}
	
	/**
	 * True when this instance was selected, or when any item sharing its myHashId was selected.
	 * Deselecting one item removes the key, but an item whose own flag is still true stays
	 * selected.
	 */
	public final boolean isSelected()
	{
		boolean returnValue=false;
		
		if (selected == true)
		{
			returnValue=true;
		}
		else if (selectedAnnotations.contains(Long.toString(myHashId)))
		{
			returnValue=true;
		}
		
		return returnValue;
	}
	
	/**
	 * Static: empties the shared set for every item. Instance flags set by setSelected are
	 * untouched, so those items still report selected.
	 */
	public final static void clearAllSelected()
	{
		selectedAnnotations.clear();
	}
	
	public final void setTemporaryAnnotation(boolean temporary, int type)
	{
		this.temporaryAnnotation=temporary;
		temporaryAnnotationType=type;
	}
	
	public final void setTemporaryAnnotationCoordinateSystem(int type,double resX)
	{
		temporaryAnnotationCoordinateType=type;
		temporaryAnnotationCoordinateResolution=resX;
	}
	
	public final void setTemporaryPageModeAnnotation(boolean tempPageMode)
	{
		temporaryPageModeAnnotation=tempPageMode;
	}
	
	public final boolean isTemporaryPageModeAnnotation()
	{
		return this.temporaryPageModeAnnotation;
	}
	
	public final void setPageModeAnnotationCopy(boolean pageModeCopy)
	{
		this.pageModeAnnotationCopy=pageModeCopy;
	}
	
	public final boolean isPagemodeAnnotationCopy()
	{
		return this.pageModeAnnotationCopy;
	}
	
	/**
	 * Matches only when the item is temporary and was marked with exactly this type.
	 */
	@Override
	public final boolean isTemporaryAnnotation(int type)
	{
		if (temporaryAnnotation && (temporaryAnnotationType == type))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Adds a check on the coordinate system type recorded by
	 * setTemporaryAnnotationCoordinateSystem.
	 */
	public final boolean isTemporaryAnnotation(int type,int coordType)
	{
		if (isTemporaryAnnotation(type))
		{
			return (temporaryAnnotationCoordinateType == coordType);
		}
		else
		{
			return false;
		}
	}
	
	public final void setTemporaryID(long tempId)
	{
		this.temporaryID=tempId;
	}
	
	public final long getTemporaryID()
	{
		return this.temporaryID;
	}
	
	public final String getTemporaryParentId()
	{
		return this.parentId;
	}

	@Override
	public final boolean isPageRotationAnnotation()
	{
		return this.pageRotationAnnotation;
	}
	
	/**
	 * True for a new item, or when the rotation saved with the item was 0, so the first rotation
	 * of a loaded page counts as new.
	 */
	public final boolean isNewPageRotation()
	{
		boolean returnValue=false;
		
		if (status == STATUS_NEW) 
		{
			returnValue=true;
		}
		else if (originalSavedRotation==0)
		{
			returnValue=true;
		}
		
		return returnValue;
	}
	
	/**
	 * False for items that are not page rotation annotations. If a rotation came with the loaded
	 * data, the current rotation is compared with that saved value; otherwise any non-zero
	 * rotation counts as a change. Saved 90 with current 90, for example, gives false.
	 */
	public final boolean hasPageRotationChanged()
	{
		boolean returnValue=false;
		
		if (pageRotationAnnotation)
		{
			if (rotationSetOnLoad)
			{
				returnValue=(rotation != originalSavedRotation)? true:false;
			}
			else
			{
				returnValue=(rotation != 0)? true:false;
			}
		}
		
		return returnValue;
	}

	/**
	 * Set the selection flag that will draw a focus around the item
	 * @param focusShown - if true then will show a focus - else it won't 
	 */
	public final void setFocusShown(boolean focusShown)
	{
		this.focusShown=focusShown;
	}
	
	public final boolean isFocusShown()
	{
		return focusShown;
	}
	
	protected jiRectangle getMaxBounds()
	{
		return maxBounds;
	}
	
	protected void setLoading(boolean loading)
	{
		this.loading=loading;
	}
	
	protected boolean isLoading()
	{
		return loading;
	}
	
	protected void setMaxBounds(jiRectangle maxBounds)
	{
		this.maxBounds=new jiRectangle(maxBounds);
	}
	
	protected void setNowVisible(boolean nowVisible)
	{
		this.nowVisible=nowVisible;
	}
	
	protected boolean isNowVisible()
	{
		return nowVisible;
	}
	
	/**
	 * Returns true when the item has no security or no read password. Otherwise the stored
	 * password is passed through jiUtil.toLowerCaseInCode, and jiUtil.isPasswordOK decides.
	 */
	@Override
	protected final boolean isReadPasswordOK()
	{
		if (secure !=null)
		{
			String readPassword=secure.getPasswordRead();
			String receivedPassword=null;
			if (!jiUtil.isEmpty(readPassword))
			{
				// we have a password to check!
				receivedPassword=jiUtil.toLowerCaseInCode(readPassword,2,parentId);
				return jiUtil.isPasswordOK(receivedPassword,parentId);
			}
			else
			{
				// no password set
				return true;
			}
		}
		return true;
	}
	
	/**
	 * Same check as isReadPasswordOK, applied to the modify password.
	 */
	@Override
	protected final boolean isModifyPasswordOK()
	{
		if (secure != null)
		{
			String modifyPassword=secure.getPasswordModify();
			String receivedPassword=null;
			if (!jiUtil.isEmpty(modifyPassword))
			{
				// we have a password to check!
				receivedPassword=jiUtil.toLowerCaseInCode(modifyPassword,2,parentId);
				return jiUtil.isPasswordOK(receivedPassword,parentId);
			}
			else
			{
				// no password set
				return true;
			}
		}
		return true;
	}

	/**
	 * Chooses the print check or the display check depending on isPrint; both receive the same
	 * parentId and allowPrintScreen.
	 */
	protected boolean isViewable(boolean isPrint,String parentId,boolean allowPrintScreen)
	{
		boolean returnValue=false;
	
		if (isPrint)
		{
			returnValue=isCanPrint(parentId,allowPrintScreen);
		}
		else
		{
			returnValue=isCanDisplay(parentId,allowPrintScreen);
		}
		
		return returnValue;
	}
	
	protected  void setItemSecurityChanged(boolean changed)
	{
		securityChanged=changed;
	}

	protected boolean isItemSecurityChanged()
	{
		return securityChanged;
	}

	/**
	 * Notes never take a hyperlink. A type the parser treats as burnable takes one only if its
	 * burn cannot be toggled; every other type can have one.
	 */
	public  boolean isCanHaveHyperlink(ji.annotate.jiAnnotationParseHelper apParse)
	{
		switch (aType)
		{
			case NOTE:
				return false;
				
			default:
				if (jiAnnotationParser.isBurnableType(apParse,this))
				{
					if (jiAnnotationParser.isCanToggleBurn(apParse,this))
					{
						return false;
					}
					else
					{
						return true;
					}
				}
				else
				{
					return true;
				}
		}
	}

	/**
	 * Set if annotation can be saved or not
	 * @param saveable
	 */
	protected final void setSaveable(boolean saveable){
		this.saveable = saveable;
	}
	
	/**
	 * Return the annotation can be saved
	 * @return saveable
	 */
	public final boolean isSaveable(){
		return this.saveable;
	}

	/**
	 * Maps a draw type to its upper-case script name. The defaults pick RULER, ANGLE or
	 * ANGLEREVERSED, and SQUARE or CIRCLE when the aspect ratio is exactly "1:1". CUSTOM and any
	 * unlisted type give null.
	 */
	public final static String getJavascriptAnnotationTypeNames(int type, jiAnnotationItemDefaults itemDefault)
	{
		String returnValue=null;
		
		switch(type)
		{
			case LINE:
				if ((itemDefault != null) && (itemDefault.ruler))
				{
					returnValue="RULER";
				}
				else
				{
					returnValue="LINE";
				}
				break;
			case OPEN_POLYGON:
				if ((itemDefault != null) && (itemDefault.angle))
				{
					if ((itemDefault != null) && (itemDefault.angleFlip))
					{
						returnValue="ANGLEREVERSED";
					}
					else
					{
						returnValue="ANGLE";
					}
				}
				else
				{
					returnValue="OPENPOLY";
				}
				break;
			case ARROW:
				returnValue="ARROW";
				break;
			case OVAL:
				if ((itemDefault !=null) && ("1:1".equals(itemDefault.aspectRatio))) returnValue="CIRCLE";
				else returnValue="OVAL";
				break;
			case REDACTPOLY:
				returnValue="REDACTPOLY";
				break;
			case REDACT:
				returnValue="REDACT";
				break;
			case RECTANGLE:
				if ((itemDefault !=null) && ("1:1".equals(itemDefault.aspectRatio))) returnValue="SQUARE";
				else returnValue="RECTANGLE";
				break;
			case HIGHLIGHT:
				returnValue="HIGHLIGHT";
				break;
			case HIGHLIGHTPOLY:
				returnValue="HIGHLIGHTPOLY";
				break;
			case POLYGON:
				returnValue="POLY";
				break;
			case NOTE:
				returnValue="NOTE";
				break;
			case CUSTOM:
				break;
			case FREEHAND:
				returnValue="FREEHAND";
				break;
			case STAMP:
				returnValue="STAMP";
				break;
			case TEXT:
				returnValue="TEXT";
				break;
		}
		
		return returnValue;
	}

	public static jiAnnotationItem createAnnotation(String label,String parentId,int fnSystem,int securityModel)
	{
		return new jiAnnotationItem(label,parentId,fnSystem,securityModel);
	}

	public static jiAbstractAnnotationItem createAnnotation(String label,Color c,String parentId,int fnSystem,int securityModel)
	{
		jiAnnotationItem a=new jiAnnotationItem(label,c,parentId,fnSystem,securityModel);
		return a;
	}
	
	/**
	 * Reads the first two points of the polygon as the line's start and end; a polygon whose point
	 * arrays hold fewer than two entries throws.
	 */
	public static jiAnnotationItem createAnnotationLine(jiPolygon p,String parentId,int fnSystem,int securityModel) throws Exception
	{
		jiAnnotationItem a=new jiAnnotationItem("Line",parentId,fnSystem,securityModel);
		a.setLineType(p.xpoints[0],p.ypoints[0],p.xpoints[1],p.ypoints[1]);
		return a;
	}
	
	/**
	 * Builds an arrow drawn in colour c, with c also as the fill, from the first two points of p,
	 * then sets its head size.
	 */
	public static jiAnnotationItem createAnnotationArrow(Color c,int width,int headSize,jiPolygon p,String parentId,int fnSystem,int securityModel) throws Exception
	{
		jiAnnotationItem a=new jiAnnotationItem("Arrow",c,1,true,c,parentId,fnSystem,securityModel);
		a.setArrowType(p.xpoints[0],p.ypoints[0],p.xpoints[1],p.ypoints[1]);
		a.setArrowHeadSize(headSize);
		return a;
	}
	
	public static jiAnnotationItem createAnnotationOpenPolygon(int drawType,String label,Color c,int lwidth,String parentId,int fnSystem,int securityModel,jiPolygon p) throws Exception
	{
		jiAnnotationItem a=new jiAnnotationItem(label,c,lwidth,false,null,parentId,fnSystem,securityModel);
		a.setPolygonDrawType(drawType,p);
		return a;
	}

	public static jiAnnotationItem createAnnotationClosedPolygon(int drawType,String label,Color c,int lwidth,boolean fill,Color fillColor,String parentId,int fnSystem,int securityModel,jiPolygon p) throws Exception
	{
		jiAnnotationItem a=new jiAnnotationItem(label,c,lwidth,fill,fillColor,parentId,fnSystem,securityModel);
		a.setPolygonDrawType(drawType,p);
		return a;
	}
	
	public  static jiAnnotationItem createAnnotation(String label,boolean fill,Color fillColor,String parentId,int fnSystem,int securityModel)
	{
		return new jiAnnotationItem(label,DEFAULT_LINE_COLOR,1,fill,fillColor,parentId,fnSystem,securityModel);
	}
	
	/**
	 * The rectangle is filled exactly when a fill colour is supplied; the Rectangle's coordinates
	 * are truncated to long.
	 */
	public static jiAnnotationItem createAnnotationRectangle(int drawType,String label,Color fillColor,Color lineColor,int width,String parentId,int fnSystem,int securityModel,Rectangle r) throws Exception
	{
		jiAnnotationItem a=new jiAnnotationItem(label,lineColor,width,(fillColor != null),fillColor,parentId,fnSystem,securityModel);

		a.setRectangleDrawType(drawType,(long)r.getX(),(long)r.getY(),(long)r.getWidth(),(long)r.getHeight());
		
		return a;
	}

	public static jiAnnotationItem createAnnotationOval(String label,boolean fill,Color fillColor,Color lineColor,int width,String parentId,int fnSystem,int securityModel,Rectangle r) throws Exception
	{
		jiAnnotationItem a=new jiAnnotationItem(label,lineColor,width,fill,fillColor,parentId,fnSystem,securityModel);
		a.setOvalType((long)r.getX(),(long)r.getY(),(long)r.getWidth(),(long)r.getHeight());
		return a;
	}
	
	/**
	 * Creates the note with line width 1 and the security settings from the document config. With
	 * center set, the note point is the centre of the rectangle, so r=(100,200,40,60) gives
	 * (120,230).
	 */
	public static jiAnnotationItem createAnnotationNote(String label,Color fillColor,Rectangle r,boolean center,String text,jiAnnotationParseHelper apParse,boolean autoWidth) throws Exception
	{
		jiAnnotationItem a=createAnnotation(label,1,apParse.getParentId(),apParse.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM),jiUtil.getAnnotationSecurityModel(apParse.getDocumentConfig()));
		
		if (fillColor != null)
		{
			a.setFilled(true);
			a.setFillColor(fillColor);
		}
		
		int x=r.x;
		int y=r.y;

		if (center)
		{
			x=r.x+r.width/2;
			y=r.y+r.height/2;
		}

		a.setNoteType(x,y,r.width,r.height,text,autoWidth);
		 
		return a;
	}
	 
	public static jiAnnotationItem createAnnotation(String label,int lineWidth,String parentId,int fnSystem,int securityModel)
	{
		return new jiAnnotationItem(label,DEFAULT_LINE_COLOR,lineWidth,false,DEFAULT_FILL_COLOR,parentId,fnSystem,securityModel);
	}
	 
	public static jiAnnotationItem createAnnotation(String label,Color color,int lineWidth,String parentId,int fnSystem,int securityModel)
	{
		return new jiAnnotationItem(label,color,lineWidth,false,DEFAULT_FILL_COLOR,parentId,fnSystem,securityModel);
	}
	
	private jiAnnotationItem(String label,String parentId,int fnSystem,int securityModel)
	{
		this(label,DEFAULT_LINE_COLOR,1,false,DEFAULT_FILL_COLOR,parentId,fnSystem,securityModel);
	}

	/**
	 * @param label
	 * @param c			The line colour
	 * @param parentId
	 * @param fnSystem
	 * @param securityModel
	 */
	private jiAnnotationItem(String label,Color c,String parentId,int fnSystem,int securityModel)
	{
		this(label,c,1,false,DEFAULT_FILL_COLOR,parentId,fnSystem,securityModel);
	}

	private jiAnnotationItem(String label,boolean fill,Color fillColor,String parentId,int fnSystem,int securityModel)
	{
		this(label,DEFAULT_LINE_COLOR,1,fill,fillColor,parentId,fnSystem,securityModel);
	}

	private jiAnnotationItem(String label,int lineWidth,String parentId,int fnSystem,int securityModel)
	{
		this(label,DEFAULT_LINE_COLOR,lineWidth,false,DEFAULT_FILL_COLOR,parentId,fnSystem,securityModel);
	}

	private jiAnnotationItem(String label,Color color,int lineWidth,String parentId,int fnSystem,int securityModel)
	{
		this(label,color,lineWidth,false,DEFAULT_FILL_COLOR,parentId,fnSystem,securityModel);
	}

	public static jiAnnotationItem createAnnotation(String label,Color color,int lineWidth,boolean fill,Color fillColor,String parentId,int fnSystem,int securityModel)
	{
		return new jiAnnotationItem(label,color,lineWidth,fill,fillColor,parentId,fnSystem,securityModel);
	}
	 
	/**
	 * Every constructor ends here. After the superclass runs, selection by left mouse follows the
	 * configuration and a jiItemSecurity is created with all seven flags true. resetSelection then
	 * creates the text entry and clears any text image, a new id is taken, and the colours, width,
	 * fill and both dates are set. Right-to-left locales get right-aligned text.
	 */
	private jiAnnotationItem(String label,Color color,int lineWidth,boolean fill,Color fillColor,String parentId,int fnSystem,int securityModel)
	{
		super(parentId,securityModel);

		selectable=jiConfig.isSet(jiConfig.ALLOW_ANNOTATION_SELECT_LEFT_MOUSE,parentId);
		
		this.fnSystem=fnSystem;
		secure=new jiItemSecurity(true,true,true,true,true,true,true,null,null,null,null,null,fnSystem);
		resetSelection();
		getNewId();
		
		// A null label leaves the label the superclass set.
		if (label != null) this.label=label;
		this.color=color;
		this.fillColor=fillColor;
		this.lineWidth=lineWidth;
		this.filled=fill;
		createdDate=jiTimeUtil.getNow();
		modifiedDate=createdDate;
		if (jiMsg.isRightToLeft(parentId))
		{
			setTextAlignment(TEXT_ANNOTATION_ALIGN_RIGHT);
		}
	}
	
	public final void setJustCreated(boolean justCreated)
	{
		this.justCreated=justCreated;
	}
	
	/**
	 * apParse is not used. Clearing the flag makes getImage size stamps from their displayed size
	 * rather than from source size times scale.
	 */
	public final void setNewAnnStampMethod(jiAnnotationParseHelper apParse)
	{
		newAnnStampMethod=false; // no need to ever do this again
	}
	
	@Override
	public final boolean isJustCreated()
	{
		return justCreated;
	}
	
	/**
	 * Takes the current counter value as this item's id and then advances the counter, so
	 * successive calls give increasing ids.
	 */
	public final void generateNewId()
	{
		myId=uniqueId++;
	}
	
	/**
	 * Marks the image as not initialised and not present but frees nothing; the cached renders
	 * stay until something releases them.
	 */
	@Override
	protected void clearCachedImage()
	{
		imageWasInitialized=false;
		hasImage=false;
	}
	
	/**
	 * Return rotation for the annotation - if a wang annotation then return zero
	 * @return		0 if a wang annotation
	 */
	@Override
	public final int getRotation()
	{
		if (this.isWangInternalImage())
		{
			return 0;
		}
		else
		{
			return super.getRotation();
		}
	}

	public final int getOriginalRotation()
	{
		return originalSavedRotation;
	}

	/**
	 * Records the auto-scale request; getLastAutoScale returns the scale, and
	 * hasAutoScaleEnhanceModeChanged compares later requests against the enhance values.
	 */
	public final void setAutoScaleImage(boolean autoScale,double scale,boolean isEnhance,int enhance)
	{
		autoScaleImage=autoScale;
		autoScaleScale=scale;
		autoScaleIsEnhance=isEnhance;
		autoScaleEnhanceMode=enhance;
	}
	
	public final boolean isAutoScaleImage()
	{
		return autoScaleImage;
	}

	public final void setCanAutoScaleImage(boolean canScale)
	{
		canAutoScaleImage=canScale;
	}
	
	public final boolean isCanAutoScaleImage()
	{
		return canAutoScaleImage;
	}
	
	public final double getLastAutoScale()
	{
		return autoScaleScale;
	}

	/**
	 * False only when both the enhance flag and the mode equal the recorded ones; right after
	 * construction, isEnhance false with mode -1 also gives false.
	 */
	public final boolean hasAutoScaleEnhanceModeChanged(boolean isEnhance,int enhanceMode)
	{
		boolean returnValue=true;
		
		if (isEnhance == autoScaleIsEnhance)
		{
			if (enhanceMode == autoScaleEnhanceMode)
			{
				returnValue=false;
			}
		}
		
		return returnValue;
	}

	public final boolean isRotationSetFromLoad()
	{
		return rotationSetOnLoad;
	}

	/**
	 * Swaps in a new pixel depth and returns the previous one; the first call returns 0.
	 */
	public final int setOldPixelDepth(int newPixelDepth)
	{
		int oldValue=this.oldPixelDepth;
		this.oldPixelDepth=newPixelDepth;
		return oldValue;
	}

	/**
	 * get the font size to be used by the font type
	 * @param fontType		the reference to the font type being used
	 * @param trigger	  the trigger object to stop font load
	 * @return				the width and height of the font in dpi
	 */
	protected final Dimension getFontSize(jiAnnotationParseHelper apParse,jiFontListItem fontType,jiStatusListener trigger) throws Exception
	{
		// The size is read from the font field after getFont, so this relies on getFont having set
		// that field.
		getFont(apParse,fontType,trigger);
	    return new Dimension(font.getFontWidth(),font.getFontHeight());
	}
	
	public int getDisplayRotation()
	{
		return this.lastImageRotation;
	}
	
	public int getDisplayFlip()
	{
		return this.lastImageFlip;
	}
	
	/**
	 * Only ever clears hasImage. A change of rotation (after normalising), flip, inversion or any
	 * border setting since the last render marks the image stale. For text resources a different
	 * font type, a changed line or fill colour, or no recorded colour also clears it. This method
	 * never sets hasImage back to true.
	 */
	protected final boolean isHasImage(int xRotation,int flip,boolean invert)
	{
		xRotation=jiUtil.getValidRotation(xRotation);
		if ((lastImageRotation !=xRotation) || 
				(lastImageFlip != flip) || lastImageInvert != invert || 
				(lastBorder != border) || (lastBorderColor !=borderColor) ||
				(lastBorderWidth != borderWidth))
		{
			hasImage=false;
		}
		if (isTextResource())
		{
			if (!(lastImageFontType.equals(fontType))) hasImage=false;
			if (lastImageColor==null) 
			{
				hasImage=false;
			}
			else
			{
				if (!(lastImageColor.equals(color))) hasImage=false;
			}
			if (lastImageFillColor==null) 
			{
				hasImage=false;
			}
			else
			{
				if (!(lastImageFillColor.equals(fillColor))) hasImage=false;
			}
		}
		return hasImage;
	}
	/**
	 * True when the page rotation and lastInternalRotation differ by a quarter turn, in which case
	 * the x and y scales must be swapped. Page 0 with internal 90 gives true, while page 90 with
	 * internal 270 gives false. lastInternalRotation has to be set before this is called.
	 */
	private boolean swapWidthHeight(int pageRotationAngle)
	{
		// need to test if we need to switch width and height depending on the various orientations
		
		pageRotationAngle=jiUtil.getValidRotation(pageRotationAngle);
		
		boolean returnValue=false;
		
		if ((pageRotationAngle == 0) || (pageRotationAngle == 180))
		{
			if ((lastInternalRotation == 90) || (lastInternalRotation==270))
			{
				returnValue=true;
			}
		}
		
		if (returnValue==false)
		{
			if ((pageRotationAngle == 90) || (pageRotationAngle == 270))
			{
				if ((lastInternalRotation ==0) || (lastInternalRotation == 180))
				{
					returnValue=true;
				}
			}
		}
		
		return returnValue;
	}
	/**
	 * Installs a new source image for a non-text item. Width and height become the pixel size
	 * times scaleFactor, truncated, so a 200 by 100 image at scale 0.5 gives 100 by 50. The scaled
	 * render and scaled line data are released, which also deletes the temporary file and sets
	 * reworkImage, so the next getImage rebuilds from this image.
	 */
	protected final void setImage(
									Image annotImage,
									Dimension resize,
									int imageWidth,
									int imageHeight,
									int annoRotation,
									int flip,
									boolean invert,
									int annimagePixelDepth) throws Exception
	{

		this.iw=imageWidth;
		this.ih=imageHeight;
		w=(int)(imageWidth*scaleFactor);
		h=(int)(imageHeight*scaleFactor);
		this.annotImage=annotImage;
		annotRender=null;
		releaseImage(scaledAnnotRender);
		scaledAnnotRender=null;
		annotImagePixelDepth=annimagePixelDepth;
		releaseScaledImage();
		
		lastImageRotation=jiUtil.getValidRotation(annoRotation);
		this.lastImageFlip=flip;
		this.lastImageInvert=invert;
		imageWasInitialized=true;
		// hasImage follows whether an image was actually supplied, while imageWasInitialized is
		// set either way.
		if (annotImage != null)
		{
			hasImage=true;
		}
		else
		{
			hasImage=false;
		}
	}

	/**
	 * Releases the render file only when one is present, so callers can pass null.
	 */
	private static void releaseImage (jiRenderFile renderFile)
	{
		if (renderFile != null) renderFile.releaseResources();
	}

	public final boolean isWasImageInitialized()
	{
		return imageWasInitialized;
	}

	protected final boolean isImageError()
	{
		return imageError;
	}

	protected final void setImageError(boolean imageError)
	{
		this.imageError=imageError;
	}
	
	
	/**
	 * return the poly of the given character as its drawn; if the bar is shown
	 * at the end of the previous character then the previous poly is moved
	 * along by that character's width
	 */
	protected final jiPolygon getCharPoly(int currentChar)
	{
		jiPolygon p=null;
		
		try
		{
			// With no saved polygons, or an index past the end, this returns null; any other
			// failure is also reported as null.
			if (charPoly==null) return null;
			if (currentChar >= charPoly.length) return null;
			p=charPoly[currentChar];
		    initTextEntry();
		    // Each copied point is shifted right by the previous character's width, so the bar
		    // sits at the right edge of that character.
		    if (textEntry.isShowBarAtEndOfPrevious() && (currentChar > 0))
			{
				jiPolygon prev=charPoly[currentChar-1];
				jiPolygon copyPoly=new jiPolygon();
						
				int w=charW[currentChar-1];
				for (int loop=0;loop<prev.getNumPoints();loop ++)
				{
					jiPoint thisPoint=prev.getPoint(loop);
					copyPoly.addPoint((int)(w+thisPoint.x),(int)thisPoint.y);
				}
				
				p=copyPoly;
				copyPoly=null;
			}
		}
		catch(Exception ex)
		{
			p=null;
		}
		
		return p;
	}

	/**
	 * Returns 2 when no positions exist or the index is past the end; a negative index still
	 * throws.
	 */
	protected final int getCharX(int currentChar)
	{
		if (charX !=null)
		{
			if (currentChar>=charX.length) return 2;
			return charX[currentChar];
		}
		return 2;
	}

	protected final int getCharY(int currentChar)
	{
		if (charY !=null)
		{
			if (currentChar>=charY.length) return 2;
			return charY[currentChar];
		}
		return 2;
	}

	public final int[] getCharXArray()
	{
		return charX;
	}

	public final String[] getCharKeyArray()
	{
		return charKey;
	}
	
	public final int[] getCharYArray()
	{
		return charY;
	}
	
	public final int[] getCharWArray()
	{
		return charW;
	}
	
	public final int[] getCharHArray()
	{
		return charH;
	}
	
	/**
	 * A missing width falls back to 0, not 2 as for the positions.
	 */
	protected final int getCharW(int currentChar)
	{
		if (charW !=null)
		{
			if (currentChar>=charW.length) return 0;
			return charW[currentChar];
		}
		return 0;
	}
	
	/**
	 * Returns 1 when no font is loaded.
	 */
	public final int getFontHeight()
	{
		int fontHeight=1;
		
		if (font!=null)
		{
			fontHeight=font.getFontHeight();
		}
		
		return fontHeight;
	}
	
	/**
	 * False with no font type or on any exception; true when the font height computed for the
	 * image is 1 or less.
	 */
	public final boolean isMinimumFontSize(ji.annotate.jiAnnotationParseHelper apParse)
	{
		boolean minimumFontSize=false;
		try
		{
			if (fontType==null) return false;
			int fontSize=getImageFontHeight(apParse,null);
			if (fontSize <=1) minimumFontSize=true;
		}
		catch(Exception ex)
		{
			minimumFontSize=false;
		}
		
		return minimumFontSize;
	}
	
	/**
	 * Past the end of the array the height is the scaled image height minus 4; with no array at
	 * all it is 0.
	 */
	protected final int getCharH(int currentChar)
	{
		if (charH !=null)
		{
			if (currentChar>=charH.length) return (int)(scaledImageHeight-4);
			return charH[currentChar];
		}
		return 0;
	}

	protected final void setThumbnail(boolean thumbnail)
	{
		this.thumbnail=thumbnail;
	}

	protected final boolean isThumbnail()
	{
		return thumbnail;
	}

	/**
	 * Blanked-out items can never be edited. Stamps and text resources can be edited when no line
	 * data is cached, or when line data is cached and the last flip was 0. Every other type can be
	 * edited.
	 */
	public final boolean isCanEditImage()
	{
		boolean returnValue=false;
		
		if (blankout) returnValue=false;
		else if ((aType ==STAMP) || (isTextResource())) 
		{
			if (linesBytes != null)
			{
				if (lastImageFlip==0)
				{
					returnValue=true;
				}
			}
			else if (linesInts != null)
			{
				if (lastImageFlip==0)
				{
					returnValue=true;
				}
			}
			else
			{
				returnValue=true;
			}
		}
		else
		{
			returnValue=true;
		}
		
		return returnValue;
	}
	
	/**
	 * Makes sure both font fields hold defaults before the inherited getter runs.
	 */
	@Override
	public final jiFontListItem getFontType()
	{
		initFont();
		return super.getFontType();
	}
	
	/**
	 * Repeats the last getImage call with the parameters it recorded, forcing reworkImage so the
	 * text is rendered again. No trigger is passed, and character polygons, capture and pdfImage
	 * are all off. Errors are logged, not thrown.
	 */
	public void reworkImageWithNewText(jiDocument document,jiAnnotate imageFrame, jiImageHeader ih)
	{
		try
		{
			reworkImage=true;
			getImage(lastImagePage,document,ih,lastImageRotation,lastImageFlip,lastImageInvert,lastImageScale,null,lastDisplayScale,false,lastFontType,false,false,lastPrintingBitLevel,lastColorBackground,lastPageRotation,lastPageFlip,lastImageColor,lastImageFillColor,imageFrame);
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId,ex);
		}
	}
	
	/**
	 * Finds the page size against which strike-through and underline are laid out. For separate
	 * thumbnails it uses the page header when that header scales by the same ratio in both
	 * directions as ih (2000x3000 against 200x300, for example), and the original page size
	 * otherwise. In other cases it uses ih, replaced by the page header for thumbnails. When no
	 * size is found, or no crop size is given, the annotation's own page size is used.
	 */
	private final Dimension getPageSizeAnnotRender(
			jiAnnotationParseHelper apParse, jiImageHeader ih,
			jiDimension cropSize, int pageNumberWhereLast) {
		Dimension pageSize = null;
		
		boolean separateThumbs = false;
		if (apParse!=null) {
			 separateThumbs = apParse.isSeparateThumbnails();
		}
		
		if (isThumbnail() && separateThumbs)
		{
			// get resolution for image
			jiImageHeaderInterface pageImageHeader = null;
			boolean thumb=false;
			if (apParse!=null) {
				pageImageHeader = apParse.getImageHeader(pageNumberWhereLast,null);
			}
			if (pageImageHeader !=null)
			{
				double pageW=pageImageHeader.getWidth();
				double pageH=pageImageHeader.getHeight();
				
				// if the page header scales equally in width and height then use the page size
				if (pageW/ih.getWidth()==pageH/ih.getHeight())
				{
					thumb=true;
				}
			}
			
			if (thumb)
			{
				pageSize=new Dimension(jiAnnotate.getImageWidth((jiImageHeader)pageImageHeader),jiAnnotate.getImageHeight((jiImageHeader)pageImageHeader));
			}
			else
			{
				pageSize=this.getOriginalPageSize(); // always need the original page size here as its based on the thumbnail
				
				if (apParse != null)
				{
					// A new Dimension, so later changes to the result do not reach the stored
					// original size.
					pageSize=new Dimension(pageSize.width,pageSize.height);
				}
			}
			
		}
		else
		{
			//need to pass the main image header in if its the thumbnail being reworked
			if (isThumbnail())
			{
				// Reworking a thumbnail needs the main page header, which requires apParse to be
				// non-null here.
				ih=(jiImageHeader)apParse.getImageHeader(pageNumberWhereLast,null);
			}
			
			if (ih != null)
			{
				pageSize=new Dimension(jiAnnotate.getImageWidth(ih),jiAnnotate.getImageHeight(ih));
			}
		}
		
		// fall back to the annotation's page size
		if ((pageSize == null) || (cropSize == null))
		{
			pageSize=this.pageSize;
		}
		return pageSize;
	}


	/**
	 * Produces the image drawn for this item and caches it. For text resources, the text (after
	 * substitutions) is rendered through jiFontImage, with the last* fields deciding whether an
	 * earlier render can be kept; the lines are rotated, written to a temporary file and read back
	 * by a jiRenderFile. For other items, the source image's pixels are grabbed once into
	 * jiRamLineInts and scaled to the displayed size, then written to a temporary file when
	 * saveCharPolys is set. Returns null when no image could be built.
	 */
	protected final Image getImage(int pageNumberWhereLast,jiAnnotationParseHelper apParse, jiImageHeader ih,
								   int imageRotation, int flip, boolean invert,
								   double imageScale, jiStatusListener trigger,
								   double displayScale,boolean saveCharPolys,jiFontListItem nextFontType,boolean captureImage,boolean pdfImage,int maxOriginalBitLevel,boolean colorBackground,int previousRotation,int previousFlip, Color color, Color fillColor, jiAnnotate imageFrame)
											throws Exception
	{
		// A null colour means the item's own colour.
		if (color==null) color=this.color;
		if (fillColor==null) fillColor=this.fillColor;
		
		// A capture render that already holds its lines in savedImage2 returns null at once,
		// unless character polygons are wanted.
		if (captureImage && (savedImage2 !=null) && !saveCharPolys)
		{
			return null;
		}
	
		if ( (isTextResource()))
		{
			getFont(apParse,nextFontType,trigger);
			
			// A missing font marks the image as failed and throws an exception that names the
			// font.
			if (font == null)
			{
				imageError=true;
				throw new jiAnnotationFontNotFoundException(new jiMessageImpl(parentId,1805,new String[]{nextFontType.fontName},"Annotation font missing from file system: "+nextFontType.fontName));
			}
			
			imageRotation=jiUtil.getValidRotation(imageRotation);
			
			// set when the rendered text has been written to the temporary file
			boolean fileWritten=false;
			boolean reRender=false;
			// Any change since the last render in rotation, flip, inversion, scale, transparency,
			// font, text scale or border forces a new render.
			if (((lastImageRotation)!=imageRotation) 
					|| (this.lastImageFlip != flip) || (this.lastImageInvert != invert) 
					|| (this.lastImageScale != imageScale) || (lastImageTransparent  != transparent)
					|| (!this.lastImageFontType.equals(nextFontType))
					|| (lastTextScale !=textScale)
					|| (lastBorder != border)
					|| (lastBorderColor !=borderColor)
					|| (lastBorderWidth !=borderWidth))
			{
				reRender=true;
			}
			if (this.lastImageColor==null)
			{
				reRender=true;
			}
			else if (!this.lastImageColor.equals(color))
			{
				reRender=true;
			}
			// This whole branch runs only for text resources, so the test is already true when it
			// is reached and reRender is set on every call.
			if (isTextResource())
			{
				reRender=true;
			}
			// A changed inner angle matters only when there is text to reposition.
			if (textInnerAngle != actualTextInnerAngle)
			{
				if (text != null) // as long as we have text change the positions
				{
					reRender=true;
				}
			}
			if (this.lastImageFillColor==null)
			{
				reRender=true;
			}
			else if (!this.lastImageFillColor.equals(fillColor))
			{
				reRender=true;
			}

			// A copy of the font used now, kept so that reworkImageWithNewText can replay this
			// call.
			if (nextFontType !=null)
			{
				lastFontType=nextFontType.getCopy();
			}
			
			this.lastPrintingBitLevel=maxOriginalBitLevel;
			this.lastColorBackground=colorBackground;
			this.lastPageRotation=previousRotation;
			this.lastPageFlip=previousFlip;

			// Templates with substitutions are rendered per page, since the substituted text can
			// differ from page to page; moving to another page drops every cached image and the
			// temporary file.
			if ((apParse.getAnnotationSubsitutions() != null) && (isTemplate()) && (pageNumberWhereLast != this.lastImagePage))
			{
				// rework if dealing with template and change of pageNumberWhere
				if (isTextResource())
				{
					this.lastImagePage=pageNumberWhereLast;
					reRender=true;
					releaseImage(annotRender); annotRender=null;
					jiGraphicsUtils.releaseImage(annotImage); annotImage=null;
					releaseImage(scaledAnnotRender); scaledAnnotRender=null;
					
					freeCharPoly();
					
					releaseScaledImage();
				}
			}
			// The new parameters become the baseline for the next comparison, and the unscaled
			// render is discarded so the block below rebuilds it.
			if (reRender)
			{
				this.lastImageRotation=imageRotation;
				this.lastImageFlip=flip;
				this.lastImageInvert=invert;
				this.lastImageScale=imageScale;
				this.lastImageColor=color;
				lastImageTransparent = transparent;
				this.lastImageFontType=nextFontType;
				this.lastTextScale=getTextScale();
				this.lastImageFillColor=fillColor;
				
				releaseImage(annotRender); annotRender=null;
				jiGraphicsUtils.releaseImage(annotImage); annotImage=null;
				lastBorder=border;
				lastBorderColor=borderColor;
				lastBorderWidth=borderWidth;
				actualTextInnerAngle=this.textInnerAngle; 
			}
			
			this.lastDisplayScale=displayScale;
			// && binds tighter than ||, so this renders when both caches are empty or reworkImage
			// is set, and in either case only when text is non-null.
			if (((annotImage == null) && (annotRender==null) || reworkImage) && (text != null))
			{
				tooBig=false;
				
				Dimension imageSize=new Dimension();
				Dimension displaySize=new Dimension();
				String finalText=text;
				finalText=performSubstitutions(apParse.getAnnotationSubsitutions(),pageNumberWhereLast,finalText);
				
				// Each character array gets one slot more than the text length in store order.
				int textLen=jiUtil.getTextLengthInStoreOrder(finalText);
				charX = new int[textLen + 1];
				charY = new int[textLen + 1];
				charW = new int[textLen + 1];
				charH = new int[textLen + 1];
				charKey=new String[textLen + 1];

				freeCharPoly();
				// Character polygons are allocated only when requested; otherwise the old array
				// keeps its length, with every entry cleared.
				if (saveCharPolys)
				{
					charPoly = new jiPolygon[textLen + 1];
				}
				int selStart=0;
				int selEnd=0;

				initTextEntry();
				selStart=textEntry.getSelStart();
				selEnd=textEntry.getSelEnd();

				jiRamLineBytes lines = null;

				// Resolution ratios for non-square pixels: x 200 and y 100 give xresScale 2 and
				// yresScale 1, while x 100 and y 200 give 0.5 and 2. A zero y resolution leaves
				// xresScale at 1.
				double yresScale=1;
				double xresScale=1;
				if (this.yRes !=0) xresScale=this.xRes/this.yRes;
				if (this.yRes > this.xRes)
				{
					if (xRes != 0)
					{
						yresScale=this.yRes/this.xRes;
					}
				}
				// The rubber band border is drawn only when the item has no text of its own.
				boolean boundThisImage=border;
				if (isAllowTextRubberband())
				{
					if (!(isTextEmpty()))
					{
						//border fix if text set for the annotation then no need to use rubber band border width
						boundThisImage=false;
					}
				}
				
				CropInfo info=new CropInfo();
				jiDimension textBorderDimension=null;
				jiDimension origTextBorderDimension=null;
				double cropAdjustW=0;
				double cropAdjustH=0;
				
				// getCrop fills info only when a usable text rubber band exists; otherwise its
				// fields stay null and zero, and the text is rendered without a crop.
				getCrop(ih,imageFrame,info);
				
				origTextBorderDimension=info.unscaledCropSize;
				textBorderDimension=info.cropSize;
				cropAdjustW=info.cropAdjustW;	
				cropAdjustH=info.cropAdjustH;	
				
				if (textBorderDimension !=null)
				{
					// we are now taking an crop image from the whole page image to show our text at the perfect size to match dpi
					// and so if we need text rubber band then doesn't matter because our image is too big now
					// so set border to false as well
					boundThisImage=false;
				}
				
				// While a text rubber band is being drawn, non-stamp items and unrotated stamps
				// render with empty text. When isAllowStampRubberband holds, the draw type is
				// already STAMP, so the inner test does not fire and the stamp keeps its text.
				if (drawing && allowTextRubberband)
				{
					if (isAllowStampRubberband())
					{
						if (getDrawType() != STAMP)
						{
							if (finalText==null)
							{
								finalText="";
							}
						}
					}
					else if ((getDrawType() != STAMP) || (this.textInnerAngle==0))
					{
						finalText="";
					}
				}

				int textAligment=getTextAlignment();
				int extTextAlignment=getExtendedTextAlignment();
				
				// Strike-through and underline are laid out against the page size; new fonts use
				// the size chosen by getPageSizeAnnotRender instead.
				Dimension strikeUnderlinSize=null;
				strikeUnderlinSize =pageSize;
				if (isNewFont())
				{
					strikeUnderlinSize=getPageSizeAnnotRender(apParse,ih,textBorderDimension,pageNumberWhereLast);
				}
				 
				// Renders the text with linesBytes passed as the first argument. imageSize,
				// displaySize, charBounds, textImageArea and the per-character arrays are filled
				// as outputs.
				lines=
						jiFontImage.getTextImage(
								linesBytes, 
								finalText, 
								font, 
								transparent, //need to know if we should paint the background color or not
								lineTransparent, 
								color, 
								fillColor, 
								imageRotation,flip,invert,getTextScale()*imageScale,
								imageSize,displaySize,
								charBounds,
								textImageArea,
								boundThisImage,
								charX,charY,charW,charH,charKey,selStart,selEnd,
								saveCharPolys,
								trigger,
								apParse,
								parentId,captureImage,maxOriginalBitLevel,colorBackground,false,strikeUnderlinSize,textScale,
								textBorderDimension,cropAdjustW,cropAdjustH,origTextBorderDimension,this,previousRotation,previousFlip,yresScale,xresScale,strikeThrough,underline,textAligment,extTextAlignment);

				if (linesBytes != null)
				{
					imageLineColor=linesBytes.getBorderColor(); // save this for display purposes
				}				
				// With a rubber band, angled text takes the rendered size as its box; when rotated
				// resizing is configured, this applies only to angles that are not right angles.
				// Unrotated text that may grow in height gets a taller box when the scaled render
				// exceeds the current one: 40 pixels at textScale 1.5 is 60, so a box 50 high
				// becomes 60 high and keeps its width.
				if (this.allowTextRubberband)
				{
					if (this.textInnerAngle !=0)
					{
						if (jiDocumentConfig.isSet(parentId,jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION))
						{
							if ((textInnerAngle != 90) && (textInnerAngle != 180) && (textInnerAngle != 270))
							{
								this.textRubberBandWidth=imageSize.width;
								this.textRubberBandHeight=imageSize.height;
							}
						}
						else
						{
							this.textRubberBandWidth=imageSize.width;
							this.textRubberBandHeight=imageSize.height;
						}
					}
					else if (isAllowTextRubberbandHeightAdjust())
					{
						//don't alter the width just alter the height
						jiDimension d=getTextBorderDimension();
						long originalHeight=(long) (imageSize.height*textScale);
						if (originalHeight>d.height)
						{
							long w=d.width;
							long h=originalHeight;
							setTextRectangle(w,h);
						}
					}
				}

				// The rendered lines carry the item's border colour and width for later drawing.
				if ((lines != null) && (saveCharPolys))
				{
					lines.setBorderColor(borderColor);
					lines.setBorderWidth(borderWidth);
				}

				// Each character gets a bar 2 pixels wide at its x position, spanning its height,
				// used as the caret shape; widths below 2 are raised to 2.
				if ((lines != null) && (saveCharPolys))
				{
					for (int loop=0;loop<charPoly.length;loop++)
					{
						charW[loop]=Math.max(charW[loop],2);
						
						charPoly[loop]=new jiPolygon();
						charPoly[loop].addPoint(charX[loop],charY[loop]);
						charPoly[loop].addPoint(charX[loop]+2,charY[loop]);
						charPoly[loop].addPoint(charX[loop]+2,charY[loop]+charH[loop]);
						charPoly[loop].addPoint(charX[loop],charY[loop]+charH[loop]);
					}
				}
				
				if ((lines !=null) && (saveCharPolys))
				{
					if (lines.hasData())
					{
						// just to make sure that the direction is correct for the rotation needed
						if ((this.textInnerAngle != 0) || (getDisplayRotation() != 0))
						{
							double rotate=this.textInnerAngle+(360-this.getDisplayRotation());
							int oldWidth=lines.getLineWidth();
							int oldHeight=lines.getNumLines();
							jiRamLineBytes rotated=jiRotate.rotateLineBytes(rotate,lines,charPoly,charBounds,apParse.getComponent(),parentId,captureImage,new Point(0,0),"ImageAdjust");
							// When rotation produced a new buffer, the old one is released, and
							// linesBytes is forgotten if it was that buffer, so it is never
							// released twice.
							if ((rotated != null) && (rotated != lines))
							{
								lines.releaseResources(1);
								if (lines==linesBytes)
								{
									linesBytes=null;
								}
								lines=rotated;
							}
						}
						
						int lineWidth=lines.getScaledLineWidth();
						int numLines=lines.getScaledNumLines();
						int numLineInts=lines.getLineInts(0,0,lineWidth,boundThisImage).length;

						// The cache file is obtained once per item and gives a fresh temporary
						// name for each render.
						if (fileCache==null) fileCache=jiCacheFile.getCacheFile(parentId);
						
						savedIntsFilename=fileCache.getTempFilenameUncrypted();
						jiFile tempFile=null;
						boolean useBytes=false; 
						if (useBytes)
						{
							int bufferStartPos=0;
							
							{
								final int size=200*1024;
								tempFile=jiFileFactory.get().createInstance(savedIntsFilename,true,true,size,false,parentId);
								int fileCount=0;
								// write in blocks of file buffers
								if (numLineInts > 0)
								{
									fileCount=Math.max(size/numLineInts,1);
								}
								byte[] data=null;
								int myLines=0;
								bufferStartPos=0;
								data=new byte[fileCount*numLineInts];
								for (int loop=0;loop<numLines;loop++)
								{
									try
									{
										byte[] lineData=lines.getScaledLineBytes(loop,0,numLineInts,boundThisImage);
										System.arraycopy(lineData,0,data,bufferStartPos,Math.min(numLineInts,data.length-bufferStartPos));
										bufferStartPos+=numLineInts;
									}
									catch(Exception ex)
									{
										break;
									}
									myLines++;
									if (myLines < fileCount)
									{
										tempFile.write(data,0,myLines*numLineInts);
										myLines=0;
										bufferStartPos=0;
									}
								}
								if (myLines > 0)
								{
									tempFile.write(data,0,myLines*numLineInts);
								}
							}
							
							fileWritten=true;
						}
						else
						{
							int bufferStartPos=0;
							
							// Nothing is written while tooBig is set; tooBig was cleared at the
							// start of this render.
							if (!tooBig)
							{
								// write in blocks of 200K
								final int size=200*1024;
								tempFile=jiFileFactory.get().createInstance(savedIntsFilename,true,true,size,false,parentId);
								int fileCount=0;
								// Lines per 200K block at 4 bytes per int: 1000 ints per line
								// gives 51 lines, and never fewer than 1.
								if (numLineInts > 0)
								{
									fileCount=Math.max(size/(numLineInts*4),1);
								}
								int[] data=null;
								int myLines=0;
								bufferStartPos=0;
								data=new int[fileCount*numLineInts];
								for (int loop=0;loop<numLines;loop++)
								{
									try
									{
										int[] lineData=lines.getLineInts(loop,0,numLineInts,boundThisImage);
										System.arraycopy(lineData,0,data,bufferStartPos,Math.min(numLineInts,data.length-bufferStartPos));
										bufferStartPos+=numLineInts;
									}
									catch(Exception ex)
									{
										break;
									}
									myLines++;
									if (myLines < fileCount)
									{
										tempFile.write(data,0,myLines*numLineInts);
										myLines=0;
										bufferStartPos=0;
									}
								}
								if (myLines > 0)
								{
									tempFile.write(data,0,myLines*numLineInts);
								}
								fileWritten=true;
							}
						}
						// The file must be closed before the jiRenderFile reads it.
						if (tempFile != null) tempFile.close();
						jiRenderFile render;
						if (useBytes)
						{
							render = new jiRenderFile(savedIntsFilename,numLineInts,numLines,numLineInts,numLines,8,transparentColor,trigger,parentId);
							render.setColorModel(lines.getColorModel());
						}
						else
						{
							// A 24-bit render over the ints just written, numLineInts wide and
							// numLines high, with transparentColor passed along.
							render = new jiRenderFile(savedIntsFilename,numLineInts,numLines,numLineInts,numLines,24,transparentColor,trigger,parentId);
						}
					
						// The previous render and image are released before the new render takes
						// their place, and reworkImage is cleared because the image now matches
						// the text.
						releaseImage(annotRender); 
						jiGraphicsUtils.releaseImage(annotImage); annotImage=null;
						
						annotRender=render;
						reworkImage=false;
					}

					// Passes the new character positions to the text entry, so cursor movement
					// matches the drawn text.
					setTextPositions(apParse);
				}

				// Sizes are turned to the rotated footprint. When the inner angle plus the display
				// rotation (less 360 if above 360) is 90, 180 or 270, the display size loses one
				// pixel in each direction.
				if ((textInnerAngle != 0) || (getDisplayRotation() != 0))
				{
					imageSize=jiRotate.getRotatedDimensions(textInnerAngle,imageSize,new Point(0,0),new Point(),0,0);
					displaySize=jiRotate.getRotatedDimensions(textInnerAngle,displaySize,new Point(0,0),new Point(),0,0);
					double rotate=this.textInnerAngle+this.getDisplayRotation();
					if (rotate > 360) rotate=rotate-360;
					if ((rotate==90) || (rotate==270) || (rotate==180))
					{
						displaySize.width--; displaySize.height--;
					}
				}
				this.w=imageSize.width;
				this.h=imageSize.height;
				this.scaledImageWidth=displaySize.width;
				this.scaledImageHeight=displaySize.height;

				// The caret bar is a fifteenth of the font width and at least 1 (font width 30
				// gives 2), and it widens the item so the bar fits after the last character.
				this.barSize=Math.max(font.getFontWidth()/15,1);
				this.w=this.getW()+this.barSize;


				releasePrintingResources2();
				
				// Capture renders keep their lines in savedImage2, which are not released below;
				// any earlier savedImage2 was freed just before.
				if (captureImage) 
				{
					savedImage2=lines;
					fileWritten=false;
				}
		
				// Once the lines are on disk, the copy in memory is released, and linesBytes is
				// cleared when it is the same buffer.
				if (fileWritten && (lines != null))
				{
					lines.releaseResources(10);
					if (lines==linesBytes)
					{
						linesBytes=null;
					}
					lines=null;
				}
				// If character polygons were requested and no image resulted at all, the render is
				// marked as too big.
				if ((saveCharPolys) && (annotImage == null) && (annotRender==null))
				{
					tooBig=true;
				}
			}

			// Text is at least one bar wide and one font height high; the maximum width in
			// characters is set on first use.
			if (aType==TEXT)
			{
				w=Math.max(this.getW(),barSize);
				h=Math.max(this.getH(),font.getFontHeight());
				if (getMaxWidthChars()==0)
				{
					setMaxWC(apParse.getComponent(),null);
				}
			}

			// The unscaled image is preferred over the render file.
			if (annotImage !=null)
			{
				return annotImage;
			}
			else if (annotRender !=null)
			{
				return getImage(annotRender);
			}
			else
			{
				return null;
			}
		}
		else
		{
			// Stamp and image path: a rescale is needed when the image or display scale changed,
			// or when the displayed size differs from the last resized size.
			Dimension size=new Dimension((int)(this.getW()),(int)(this.getH()));
			boolean resize=(this.lastImageScale==imageScale) && (this.lastDisplayScale==displayScale) && (lastResizedImageSize != null) && (lastResizedImageSize.equals(size)) ? false : true;
			if (resize || (this.scaledAnnotRender==null))
			{
				this.lastDisplayScale=displayScale;
				this.lastImageScale=imageScale;

				// create an integer version of the image
				if (linesInts==null)
				{
					// Source pixels are copied into jiRamLineInts only once per image, one row at
					// a time; setImage and releaseScaledImage clear linesInts, so a new image is
					// grabbed again.
					boolean useBytes=false; 
					linesInts=new jiRamLineInts((int)this.ih,(int)this.iw,jiUtil.getBandBytesTrigger(captureImage,pdfImage,true,parentId),parentId,captureImage,annotImagePixelDepth,useBytes);
					Image annotImage;
					if (this.annotImage !=null) 
					{
						annotImage=this.annotImage;
					}
					else if (annotRender !=null)
					{
						annotImage=getImage(annotRender);
					}
					else
					{
						annotImage=null;
					}
					int[] intData=new int[(int)this.iw];
					jiGrabContext grabContext=jiPixelGrabberToDIB.startGrab(annotImage,parentId,true);
					int heightToCopy=1;
					for (int y=0;y<this.ih;y++)
					{
						jiPixelGrabberToDIB.grabPixels(parentId,annotImage,grabContext,0,y,(int)this.iw,heightToCopy,(int)this.iw,intData);

						// Pixels whose RGB equals the transparent colour have their alpha zeroed:
						// opaque white 0xFFFFFFFF with a white transparent colour becomes
						// 0x00FFFFFF.
						if (transparentColor != null)
						{
							int r=transparentColor.getRed(); int g=transparentColor.getGreen(); int b=transparentColor.getBlue();
							for (int loop=0;loop<(int)this.iw;loop++)
							{
								int red,green,blue;
								red=(intData[loop] & 0x00FF0000) >> 16;
								green=(intData[loop] & 0x0000FF00) >> 8;
								blue=(intData[loop] & 0x000000FF);

								if ((red==r) && (green==g) && (blue==b))
								{
									// set alpha to 0
									intData[loop]=intData[loop] & 0x00FFFFFF;
								}
							}
						}
						linesInts.setLineInts(y,intData);
					}
					jiPixelGrabberToDIB.endGrab(annotImage,grabContext);
				}
				// we want the annotation scale x scale y
				double xScale=0,yScale=0;
				// Each scale is the displayed size over the source size, times the display scale:
				// width 100 from a 200-pixel source at display scale 1.5 gives 0.75.
				xScale=1;
				int image_width=(int)getW();
				int image_height=(int)getH();
				xScale=(double)image_width/(double)(this.iw);
				yScale=(double)image_height/(double)(this.ih);
				xScale=xScale*displayScale;
				yScale=yScale*displayScale;
				// set new data
				lastResizedImageSize=size;
				lastResizedRotation=getDisplayRotation();
				// lastInternalRotation is updated before swapWidthHeight reads it; when the
				// combined rotation turns the image a quarter, the x and y scales are exchanged.
				lastInternalRotation=jiUtil.getValidRotation((this.getDisplayRotation()+this.getRotation()));
				int rotation=(this.getRotation()+imageRotation);
				if (swapWidthHeight(rotation))
				{
					// need to switch scale x y
					double temp=0;
					temp=xScale; xScale=yScale; yScale=temp;
				}
				
				// The newer stamp method sizes the output from source size times scale; the other
				// method uses the displayed size times the display scale.
				if (newAnnStampMethod)
				{
					linesInts.setParameters(this.rotation,this.lastImageFlip,xScale,yScale,(int)(this.iw*xScale),(int)(this.ih*yScale));
				}
				else
				{
					linesInts.setParameters(this.rotation,this.lastImageFlip,xScale,yScale,(int)(image_width*this.lastDisplayScale),(int)(image_height*this.lastDisplayScale));
				}
				int intsUsedWidth=linesInts.getScaledLineWidth();
				int intsUsedHeight=linesInts.getScaledNumLines();
				
				int numLineInts=linesInts.getLineInts(0,0,intsUsedWidth).length;

				// The scaled ints are written to a file only when requested; otherwise the
				// previous scaled render, if any, is returned.
				if (saveCharPolys)
				{
					if (fileCache==null) fileCache=jiCacheFile.getCacheFile(parentId);
					savedIntsFilename=fileCache.getTempFilenameUncrypted();
					final int size200K=200*1024;
					jiFile tempFile=jiFileFactory.get().createInstance(savedIntsFilename,true,true,size200K,false,parentId);
					// Lines per 200K write: 500 ints per line gives 204800/2000 = 102, and a full
					// buffer is flushed before the next line is copied in.
					int fileCount=Math.max(size200K/(4*numLineInts),1);
					int myLines=0;
					int[] data=new int[numLineInts*fileCount];
					for (int loop=0;loop<intsUsedHeight;loop++)
					{
						if (myLines >= fileCount)
						{
							tempFile.write(data);
							myLines=0;
						}
						System.arraycopy(linesInts.getLineInts(loop,0,numLineInts),0,data,myLines*numLineInts,numLineInts);
						myLines++;
					}
					if (myLines > 0)
					{
						tempFile.write(data,0,myLines*numLineInts);
					}
					tempFile.close();

					jiRenderFile render=new jiRenderFile(savedIntsFilename,numLineInts,intsUsedHeight,numLineInts,intsUsedHeight,24,transparentColor,trigger,parentId);
					
					releaseImage(scaledAnnotRender); 
					scaledAnnotRender=render;
				}
				
				// The scaled size is recorded for getScaledSize even when no file is written.
				scaledImageWidth=numLineInts;
				scaledImageHeight=intsUsedHeight;
			}
			if (scaledAnnotRender !=null)
			{
				return getImage(scaledAnnotRender);
			}
			else
			{
				return null;
			}
		}
	}
	
	/**
	 * Works out how the text rubber band maps onto the scaled page, only when the band is allowed,
	 * no reset is pending and both sides are at least 1. The box is taken as at least 20 pixels a
	 * side (1 for thumbnails) and scaled through imageFrame. The adjust factors are the scaled
	 * size over the band size, so a 200 by 100 band scaled to 300 by 150 gives 1.5 and 1.5.
	 */
	private void getCrop(jiImageHeader ih,jiAnnotate imageFrame,CropInfo info) {
		if ((isAllowTextRubberband()) && 
				(!resetTextRectangleNextPaint) && 
				(textRubberBandWidth >=1) && 
				(textRubberBandHeight >=1))
		{
			jiDimension textBorderDimension=null;
			jiDimension origTextBorderDimension=null;
			double cropAdjustW=0;
			double cropAdjustH=0;
			
			// work out the crop rectangle of the text rubber band on the scaled page
			
			if (isNewFont())
			{
				// New fonts measure against the size recorded by resetOrigTextRectangle when there
				// is one.
				jiDimension origRubberBand=getOrigTextRectangle();
				
				if (origRubberBand !=null)
				{
					origTextBorderDimension=new jiDimension(origRubberBand);
				}
				else
				{
					origTextBorderDimension=new jiDimension(textRubberBandWidth,textRubberBandHeight);
				}
			}
			else
			{
				origTextBorderDimension=new jiDimension(textRubberBandWidth,textRubberBandHeight);
			}
			
			long w=0,h=0;
			
			//thumbnail fix as creating super small textrectangle
			if (isThumbnail())
			{
				w=Math.max(getTextBorderWidth(),1);
				h=Math.max(getTextBorderHeight(),1);
			}
			else
			{
				w=Math.max(getTextBorderWidth(),20);
				h=Math.max(getTextBorderHeight(),20);
			}
			
			jiPoint origin=getXY();
			
			jiRectangle textRectangle=new jiRectangle(origin.x,origin.y,w,h);
			
			jiRectangle scaledRect=new jiRectangle(imageFrame.scaledRectangle(textRectangle,this,ih));
			w=scaledRect.width;
			h=scaledRect.height;
			
			textBorderDimension=new jiDimension(w,h);
			cropAdjustW=(double)w/(double)textRubberBandWidth;
			cropAdjustH=(double)h/(double)textRubberBandHeight;
			
			info.cropSize=textBorderDimension;
			info.cropAdjustW=cropAdjustW;
			info.cropAdjustH=cropAdjustH;
			info.unscaledCropSize=origTextBorderDimension;
		} 
	}
	
	/**
	 * Builds an AWT image that reads its pixels from the render file through the default toolkit.
	 */
	private static Image getImage(jiRenderFile file)
	{
		return Toolkit.getDefaultToolkit().createImage(file);
	}
	
	public final Dimension getLastResizedImageSize()
	{
		return lastResizedImageSize;
	}

	@Override
	public final int getLastResizedRotation()
	{
		return lastResizedRotation;
	}

	/**
	 * Drops the unscaled text render and image and marks the image as not initialised, but keeps
	 * the temporary file and the scaled render; reworkImage makes the next getImage render again.
	 */
	@Override
	public final void reworkScaledImage()
	{
		reworkImage=true;

		releaseImage(annotRender); annotRender=null;
		jiGraphicsUtils.releaseImage(annotImage); annotImage=null;
		imageWasInitialized=false;
		freeCharPoly();
		hasImage=false;
	}
	
	/**
	 * Compares the font source name with the fixed tag, ignoring case.
	 */
	public boolean isViewoneBitmap()
	{
		if ("v1bitmap".equalsIgnoreCase(this.getFontSourceName()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Clears each entry but keeps the array, so its length still reflects the last text.
	 */
	private final void freeCharPoly()
	{
		try
		{
			if (charPoly !=null)
			{
				for (int loop=0;loop<charPoly.length;loop++)
				{
					charPoly[loop]=null;
				}
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId,ex);				
		}
	}
	
	/**
	 * Deletes the temporary file of the last render, releases both cached line buffers and sets
	 * reworkImage, so the next request renders again. savedImage is dropped without being
	 * released. Each step logs its own failure, so the later steps still run.
	 */
	@Override
	public final void releaseScaledImage()
	{
		try
		{
			if (savedIntsFilename !=null)
			{
				if ((jiFileUtils.exists(savedIntsFilename)))
				{
					jiFileUtils.delete(savedIntsFilename,parentId);
				}
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId,ex);
		}
		
		savedIntsFilename=null;
		
		try
		{
			if (linesBytes !=null) 
			{
				linesBytes.releaseResources(2);
				linesBytes=null;
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId,ex);
		}
		
		try
		{
			if (linesInts !=null) 
			{
				linesInts.releaseResources();
				linesInts=null;
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId,ex);
		}

		reworkImage=true;
		savedImage=null;
	}
	
	public final boolean isTooBig()
	{
		return tooBig;
	}
	
	/**
	 * get the scaled image for this font into an array of bytes
	 * @param trigger				  the trigger to use to interrupt if being stopped
	 * @param colorModelColors		  if true then the rendered image is kept for reuse
	 * @param printingBitLevel		  the bit level being rendered to (1 dithers the fill colour in)
	 * @param colorBackground		  if the background is in colour
	 * @return						  the rendered text lines
	 */
	protected final jiRamLineBytes getScaledImageByteData(int pageNumberWhere,jiAnnotationParseHelper apParse,jiImageHeader ih,jiStatusListener trigger,boolean colorModelColors,int printingBitLevel,boolean colorBackground,int pageRotation,int pageFlip,Color imageColor,Color imageFillColor,jiAnnotate imageFrame)
	{
		// Renders the text into line bytes for printing or capture, reusing the rotation, flip,
		// inversion and scales recorded by the last getImage, so that call must come first. With
		// colorModelColors set, a cached savedImage is returned directly, and a fresh result is
		// kept there. Non-text items give null, and any exception is logged and gives null.
		try
		{
			if ((colorModelColors==true) && (savedImage != null))
			{
				return savedImage;
			}
			
			if (!isTextResource())
			{
				return null;
			}
			
			try
			{
				// Template substitutions can differ per page, so a page change drops every cached
				// render and forces a new one.
				if ((apParse.getAnnotationSubsitutions() != null) && (isTemplate()) && (pageNumberWhere != this.lastImagePage))
				{
					if (isTextResource())
					{
						this.lastImagePage=pageNumberWhere;
						releaseImage(annotRender); annotRender=null;
						jiGraphicsUtils.releaseImage(annotImage); annotImage=null;
						releaseImage(scaledAnnotRender); scaledAnnotRender=null;
						
						freeCharPoly();
						releaseScaledImage();

						this.reworkImage=true;
					}
				}

				if (reworkImage)
				{
					try
					{
						if (linesBytes !=null)
						{
							// If the flip changed since these bytes were made, they are released,
							// so the render below starts without them.
							if (this.lastTextImageFlip != lastImageFlip)
							{
								linesBytes.releaseResources(3);
								linesBytes=null;
							}
						}
					}
					catch(Exception ex)
					{
						jiLogManager.handleException(parentId,ex);
					}
				}
				
				boolean rendered=false;
				if ((linesBytes == null) || (reworkImage))
				{
					Dimension imageSize=new Dimension();
					Dimension displaySize=new Dimension();
					String finalText=text;
					finalText=performSubstitutions(apParse.getAnnotationSubsitutions(),pageNumberWhere,finalText);
					
					int textLength=jiUtil.getTextLengthInStoreOrder(finalText);
					charX = new int[textLength + 1];
					charY = new int[textLength + 1];
					charW = new int[textLength + 1];
					charH = new int[textLength + 1];
					charKey=new String[textLength + 1];

					tooBig=false;
					this.lastTextImageFlip=lastImageFlip;
					if (imageFillColor==null) imageFillColor=fillColor;
					// One-bit printing with colour model colours dithers the fill colour against
					// the line colour.
					if ((printingBitLevel==1) && (colorModelColors==true))
					{
						imageFillColor=jiUtil.getDitherInFillColor(this.color,imageFillColor);
					}
					
					if (imageColor==null) imageColor=this.color;
					
					initTextEntry();

					int selStart=textEntry.getSelStart();
					int selEnd=textEntry.getSelEnd();
					
					boolean boundThisImage=border;
					
					if (isAllowTextRubberband())
					{
						if (!(isTextEmpty()))
						{
							//border fix if text set for the annotation then no need to use rubber band border width
							boundThisImage=false;
						}
					}
					
					CropInfo info=new CropInfo();
					jiDimension textBorderDimension=null;
					jiDimension origTextBorderDimension=null;
					double cropAdjustW=0;
					double cropAdjustH=0;
					
					getCrop(ih,imageFrame,info);
					
					origTextBorderDimension=info.unscaledCropSize;
					textBorderDimension=info.cropSize;
					cropAdjustW=info.cropAdjustW;	
					cropAdjustH=info.cropAdjustH;	

					if (textBorderDimension !=null)
					{
						// we are now taking an crop image from the whole page image to show our text at the perfect size to match dpi
						// and so if we need text rubber band then doesn't matter because our image is too big now
						// so set border to false as well
						boundThisImage=false;
					}
					double yresScale=1;
					double xresScale=1;
					if (this.yRes !=0) xresScale=this.xRes/this.yRes;
					if (this.yRes > this.xRes)
					{
						if (this.xRes != 0)
						{
							yresScale=this.yRes/this.xRes;
						}
					}
		
					int textAligment=getTextAlignment();
					int extTextAlignment=getExtendedTextAlignment();
					
					Dimension strikeUnderlinSize=null;
					strikeUnderlinSize =pageSize;
					if (isNewFont())
					{
						strikeUnderlinSize=getPageSizeAnnotRender(apParse,ih,textBorderDimension,pageNumberWhere);
					}
						
					linesBytes=jiFontImage.getTextImage(
									linesBytes, 
									finalText, 
									font,
									transparent, 
									lineTransparent, 
									imageColor,
									imageFillColor, 
									this.lastImageRotation,this.lastImageFlip,this.lastImageInvert,this.lastTextScale*this.lastImageScale,
									imageSize,displaySize,
									charBounds,
									textImageArea,
									boundThisImage,
									charX,charY,charW,charH,charKey,selStart,selEnd,
									true, 
									trigger,
									apParse,
									parentId,colorModelColors,printingBitLevel,colorBackground,false,strikeUnderlinSize,textScale,
									textBorderDimension,cropAdjustW,cropAdjustH,origTextBorderDimension,this,pageRotation,pageFlip,yresScale,xresScale,strikeThrough,underline,textAligment,extTextAlignment
									);
					rendered=true;

					if (linesBytes != null)
					{
						imageLineColor=linesBytes.getBorderColor(); // save this for display purposes
					}
						
					// Angled text takes its rendered size as the rubber band, except at right
					// angles when rotated resizing is configured.
					if (allowTextRubberband)
					{
						if (this.textInnerAngle !=0)
						{
							boolean useAngle=false;
							if (jiDocumentConfig.isSet(parentId,jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION))
							{
								if ((textInnerAngle != 90) && (textInnerAngle != 180) && (textInnerAngle != 270))
								{
									useAngle=true;
								}
							}
							else
							{	
								useAngle=true; 
							}
							
							if (useAngle)
							{
								this.textRubberBandWidth=imageSize.width;
								this.textRubberBandHeight=imageSize.height;
							}
						}
					}

					if (linesBytes != null)
					{
						linesBytes.setBorderColor(borderColor);
						linesBytes.setBorderWidth(borderWidth);
					}
				}
					
				// Only a fresh render is rotated, and by the inner angle alone.
				if (((this.textInnerAngle != 0) || (this.getDisplayRotation() != 0)) && (rendered))
				{
					jiRamLineBytes temp2=jiRotate.rotateLineBytes(this.textInnerAngle,linesBytes,null,charBounds,apParse.getComponent(),parentId,colorModelColors,new Point(0,0),"ImageAdjust");
					if (temp2 != null)
					{
						linesBytes=temp2;
					}
				}
					
				this.reworkImage=false;
				setTextPositions(apParse);
				// savedImage is forgotten first when it is this buffer, so
				// releasePrintingResources1 below does not release what is about to be returned.
				if (savedImage==linesBytes)
				{
					savedImage=null;
				}
				releasePrintingResources1();
				
				if (colorModelColors==true)
				{
					savedImage=linesBytes;
				}
	
				return linesBytes;
			}
			catch(Exception ex)
			{
				jiLogManager.handleException(parentId,ex);
				
				return null;
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId,ex);
			
			return null;
		}
	}
	
	
	/**
	 * get the scaled image for this font into an array of integers (doubles the amount of memory for a black and white image compared to bytes)
	 * @return						get integer data for text annotation
	 */
	protected final jiRamLineInts getScaledImageIntData()
	{
		return linesInts;
	}
	
	protected final int getBarSize()
	{
		return barSize;
	}

	/**
	 * Prefers the loaded font, then the font type's own Font, and otherwise returns null.
	 */
	public final Font getActualFont()
	{
		if (font != null)
		{
			return font.getFont();
		}
		else if (fontType != null)
		{
			return fontType.fontIn;
		}
		return null;
	}
	
	public final String getActualFontName()
	{
		if (font != null)
		{
			return jiFontUtilsBase.getFontFamily(font.getFont(),Locale.ENGLISH);
		}
		else if (fontType != null)
		{
			return fontType.fontName;
		}
		return null;
	}
	
	@Override
	public final boolean isItalic()
	{
		if (this.font !=null)
		{
			Font out=this.font.getFont();
			if (out !=null)
			{
				return out.isItalic();
			}
		}
		return false;
	}
	
	/**
	 * Returns 2 when no font is loaded.
	 */
	public final int getFontWidth()
	{
		if (font != null)
		{
			return font.getFontWidth();

		}
		else return 2;
	}

	public final int setTextScaleFromFontHeight(jiAnnotationParseHelper apParse,String parentId,jiStatusListener trigger) throws Exception
	{
		// Looks up the image header for getPageNumber(0) and passes it on.
		ji.image.jiImageHeader ih=(jiImageHeader) apParse.getImageHeader(this.getPageNumber(0),null);
		return setTextScaleFromFontHeight(apParse,ih,parentId,trigger);
	}
	
	public final void clearTextImage()
	{
		clearTextImage(true);
	}
	
	/**
	 * Has no effect for items that are not text resources. Otherwise the text renders and
	 * character polygons are dropped and the image rectangle is reset. clearAll also deletes the
	 * temporary file and line data, while false keeps them and only forces a re-render.
	 */
	@Override
	public final void clearTextImage(boolean clearAll)
	{
		if (isTextResource())
		{			
			releaseImage(annotRender); annotRender=null;
			jiGraphicsUtils.releaseImage(annotImage); annotImage=null;
			releaseImage(scaledAnnotRender); scaledAnnotRender=null;
			freeCharPoly();
			imageRect = new Rectangle();
			if (clearAll)
			{
				releaseScaledImage();
			}
			else
			{
				reworkScaledImage();
			}
		}
	}
	
	@Override
	public final String getCustomToolTip()
	{
		return customToolTip;
	}
	
	/**
	 * Offers the full text as a tooltip only when it was cropped inside a rubber band and is not
	 * empty.
	 */
	@Override
	protected String getCroppedTextTooltip()
	{
		String tooltip=null;
		if ((isTextCropped()==true) && (isAllowTextRubberband())) 
		{
			if (!(jiUtil.isEmpty(getText())))
			{
				tooltip=getText();
			}
		}
		return tooltip;
	}

	/**
	 * checkHyperlink runs before each read, so the inherited value is brought up to date first.
	 */
	@Override
	public final String getHyperlink(jiAnnotationParseHelper apParse)
	{
		checkHyperlink(apParse);
		return super.getHyperlink(apParse);
	}
	
	@Override
	public final boolean hasHyperlinkSettings(jiAnnotationParseHelper apParse)
	{
		checkHyperlink(apParse);
		return super.hasHyperlinkSettings(apParse);
	}
	
	/**
	 * Stores the formatted string and drops the cached object, so getHyperlinkObject parses the
	 * new value; a null argument throws.
	 */
	public final void setHyperlink(jiHyperlink hyperlink)
	{
		this.hyperlink=hyperlink.getFormattedString();
		hyperlinkmObject=null;
	}
	
	/**
	 * Parses the stored string on first use and caches the result; a parse failure is printed and
	 * null is returned, and the next call tries again.
	 */
	public final jiHyperlink getHyperlinkObject()
	{
		jiHyperlink returnValue=null;
		if (hyperlink != null)
		{
			try {
				if (hyperlinkmObject==null)
				{
					hyperlinkmObject=new jiHyperlink(hyperlink,parentId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			returnValue=hyperlinkmObject;
		}
		
		return returnValue;
	}
	
	public  final void setPageSizeChanged(boolean changed)
	{
		pageSizeChanged=changed;
	}
	
	public final boolean isPageSizeChanged()
	{
		return pageSizeChanged;
	}
	
	public final void setPageSize(Dimension pageSize,double w,double h,jiImageHeaderInterface.ImageType type)
	{
		setPageSize(pageSize,w,h,type,false,false);
	}
	
	/**
	 * True only for temporary items of type 1 with coordinate type 1 whose coordinates have not
	 * yet been converted.
	 */
	public final synchronized boolean coordinatesNeedConverting()
	{
		boolean needConversion=false;
		if (isTemporaryAnnotation(1,1))
		{
			needConversion=!temporaryAnnotationCoordinatesConverted; 
		}
		else
		{
			needConversion=false;
		}
		return needConversion;
	}
	
	/**
	 * Previews the converted position without changing the item. For bottom-left temporary
	 * coordinates not yet converted, x and y are divided by the ratio of the recorded resolution
	 * to the new one and rounded: recorded 200 and new 100 give 2, so x 400 becomes 200. Otherwise
	 * the current position is returned. A stored page size takes precedence over newPageSize.
	 */
	public final synchronized jiPoint getTemporaryAnnotationCoordinatesXY(Dimension newPageSize,double newXRes,double newYRes)
	{
		jiPoint returnValue=getXY();
		
		Dimension annotPageSize = pageSize;
		if (annotPageSize != null) 
		{
			newPageSize = annotPageSize;
		}
		
		if ((newPageSize != null) && (isTemporaryAnnotation()) && (this.temporaryAnnotationCoordinateType == COORDTYPE_BOTTOMLEFT))
		{
			if (!temporaryAnnotationCoordinatesConverted)
			{
				try
				{
					double scale = (this.temporaryAnnotationCoordinateResolution / newXRes);
					// use the area size in the page) / scale difference
					double newX = (this.x / scale);
					double newY = (this.y / scale );
					
					returnValue=new jiPoint(Math.round(newX),Math.round(newY));
				}
				catch(Exception ex)
				{
					jiLogManager.handleException(parentId,ex);
				}
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Converts bottom-left coordinates once, and only while no page size is stored. With recorded
	 * resolution 200 and new 100, x 400 becomes 200, and y 400 on a page 1100 high becomes
	 * 1100-200 = 900. w and h are treated as far-corner coordinates: w 800 gives 400-200+4 = 204,
	 * and h 200 gives 1100-100-900+4 = 104. The page size and resolution are stored afterwards
	 * either way.
	 */
	public final synchronized void convertTemporaryAnnotationCoordinates(Dimension newPageSize,double newXRes,double newYRes)
	{
		Dimension annotPageSize = pageSize;
		if (annotPageSize == null)
		{
			if ((isTemporaryAnnotation()) && (this.temporaryAnnotationCoordinateType == COORDTYPE_BOTTOMLEFT))
			{
				try
				{
					double scale = (this.temporaryAnnotationCoordinateResolution / newXRes);
					double newX = (this.x / scale);
					double newY = (this.y / scale );
					double newXRub = (this.getW() / scale);
					double newYRub = (this.getH() / scale);
					// use the area size in the page) / scale difference
					this.x=(long) newX;
					this.y=(long) (newPageSize.height - newY);
					this.w=(long) ((newXRub - this.x) + 4);
					this.h=(long) ((newPageSize.height - newYRub - this.y) + 4);
					this.temporaryAnnotationCoordinatesConverted=true;
				}
				catch(Exception ex)
				{
					jiLogManager.handleException(parentId,ex);
				}
			}
		}
		if (newPageSize != null)
		{
			pageSize=new Dimension(newPageSize);
		}
		else
		{
			pageSize=null;
		}
		
		this.setXYResolution(newXRes,newYRes,jiImageHeaderInterface.ImageType.UNKNOWN);
		
	}

	/**
	 * Moves the item to a new page size. Pending temporary coordinates are converted first. If a
	 * different size replaces a known one, the line width and geometry are scaled by the width and
	 * height ratios and every cached image is dropped. The new size and resolution are stored at
	 * the end, even if scaling failed.
	 */
	public final void setPageSize(Dimension newPageSize,double newXRes,double newYRes,jiImageHeaderInterface.ImageType type,boolean setAlsoOriginalPageSize,boolean onHasperPage)
	{
		try
		{
			if (this.coordinatesNeedConverting())
			{
				this.convertTemporaryAnnotationCoordinates(newPageSize,newXRes,newYRes);
			}
			
			if ((pageSize !=null) && (newPageSize !=null) && (pageSize.equals(newPageSize)==false))
			{
				double scaleWidth=0, scaleHeight=0;
				scaleWidth=(double)newPageSize.width/(double)pageSize.width;
				scaleHeight=(double)newPageSize.height/(double)pageSize.height;
				// The line width scales by the mean of both ratios: 1000x1000 to 2000x1500 gives 2
				// and 1.5, mean 1.75, so width 3 becomes round(5.25) = 5, and never less than 1.
				double average=(scaleWidth+scaleHeight)/2d;
				int newLineWidth=Math.max((int)Math.round(this.lineWidth * average), 1);
				// A zero width stays zero, even though the computed value is at least 1.
				if (this.lineWidth > 0 && newLineWidth > 0)
				{
    				this.lineWidth = newLineWidth;
				}
				
				this.boundingBox=null;
				
				clearTextImage();
			
				reworkScaledImage();
				// Templates, and items with page number -1, also drop their printing buffers.
				if (isTemplate() || (getPageNumberProvider().getPageNumber() == -1))
				{
					releasePrintingResources();
				}

				releaseScaledImage();
				// Text other than notes scales its position on each axis and its text scale by the
				// mean ratio; its rubber band follows the two axes separately.
				if (((isTextResource()) && (aType != NOTE)))
				{
					this.x = Math.round(this.x * scaleWidth);
					this.y = Math.round(this.y * scaleHeight);
					this.textScale=textScale * average;
					if (isAllowTextRubberband())
					{
						this.textRubberBandWidth = Math.round(this.textRubberBandWidth * scaleWidth);
						this.textRubberBandHeight = Math.round(this.textRubberBandHeight * scaleHeight);
					}
				}
				else if ((aType==NOTE) && (poly !=null))
				{
					// Notes rescale only their polygon points here.
					if (poly !=null)
					{
						jiPolygon newPoly=new jiPolygon();
						for (int loop=0;loop<poly.getNumPoints();loop++)
						{
							jiPoint thisPoint=poly.getPoint(loop);
							thisPoint.x=Math.round(thisPoint.x*scaleWidth);
							thisPoint.y=Math.round(thisPoint.y*scaleHeight);
							newPoly.addPoint(thisPoint);
						}
						poly=newPoly;
					}
				}
				else
				{
    				// Lines and arrows scale both end points.
    				if ((aType==LINE) || (aType==ARROW))
    				{
    					this.x = Math.round(this.x * scaleWidth);
    					this.y = Math.round(this.y * scaleHeight);
    					this.x2 = Math.round(this.x2 * scaleWidth);
    					this.y2 = Math.round(this.y2 * scaleHeight);
    				}
    				else if (aType==FREEHAND)
    				{
    					if (poly !=null)
    					{
    						jiPolygon newPoly=new jiPolygon();
    						for (int loop=0;loop<poly.getNumPoints();loop++)
    						{
    							jiPoint thisPoint=poly.getPoint(loop);
    							thisPoint.x=Math.round(thisPoint.x*scaleWidth);
    							thisPoint.y=Math.round(thisPoint.y*scaleHeight);
    							newPoly.addPoint(thisPoint);
    						}
    						poly=newPoly;
    					}
    				}
    				else
    				{
        				// Other shapes scale their position, size and radii on each axis, and any
        				// polygon they hold.
        				this.x=Math.round(this.x * scaleWidth);
    					this.y=Math.round(this.y * scaleHeight);
    					this.w=Math.round(this.w * scaleWidth);
    					this.h=Math.round(this.h * scaleHeight);
    					this.rw=Math.round(this.rw * scaleWidth);
    					this.rh=Math.round(this.rh * scaleHeight);
    					// Image stamps also multiply their scale factor by the mean ratio.
    					if ((getType() == STAMP) && (!isTextResource()))
    					{
    						scaleFactor=scaleFactor * average;
    					}
    					if (poly !=null)
    					{
    						jiPolygon copyPolygon=new jiPolygon();
    						for (int loop=0;loop<poly.getNumPoints();loop++)
    						{
    							jiPoint thisPoint=poly.getPoint(loop);
    							thisPoint.x=Math.round(thisPoint.x*scaleWidth);
    							thisPoint.y=Math.round(thisPoint.y*scaleHeight);
    							copyPolygon.addPoint(thisPoint);
    						}
    						this.poly=copyPolygon;
    					}
    				}
				}
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId,ex);
		}
		// Stored even after a failure above, so the item always records the latest page size.
		if (newPageSize != null)
		{
			pageSize=new Dimension(newPageSize);
		}
		else
		{
			pageSize=null;
		}
		this.setXYResolution(newXRes,newYRes,type);
	}
	
	/**
	 * Notes and freehand hide their active points, stamps show them, and text hides them unless
	 * rubber band resizing is allowed; other types show them.
	 */
	protected final boolean isHideActivePoints()
	{
		boolean returnValue=false;
		
		switch (aType)
		{
			case NOTE:
				returnValue=true;
				break;
			case STAMP:
				returnValue=false;
				break;
			case TEXT:
				returnValue=!(isAllowTextRubberband());
				break;
			case FREEHAND:
				returnValue=true;
				break;
			
		}
		
		return returnValue;
	}
	
	protected final Polygon getNotePolygon(long x,long y,int w,int h)
	{
		return getNotePolygonAction(x,y,w,h);
	}
	
	public final void setDrawing(boolean drawing)
	{
		this.drawing=drawing;
	}
	
	public final boolean isDrawing()
	{
		return drawing;
	}
	
	public final Color getTransparentColor()
	{
		return transparentColor;
	}
	
	/**
	 * For text, the rendered image depends on this colour, so it is marked stale.
	 */
	public final void setTransparentColor(Color color)
	{
		transparentColor=color;
		if (isTextResource()) hasImage=false;
	}
	
	public final Color getImageBorderColor()
	{
		return imageLineColor;
	}

	public final void increaseArrowHead()
	{
		arrowHeadSize++;
	}

	public final void decreaseArrowHead()
	{
		arrowHeadSize=Math.max(1,arrowHeadSize-1);
	}

	/**
	 * Grows by at least 1 (a value of 0 or less counts as 1) and clears the resolution-based
	 * original width.
	 */
	public final void increaseLineWidth(int val)
	{
		lineWidth=lineWidth+Math.max(val,1);
		originalLineWidthUsingResolution=-1;
	}

	/**
	 * Shrinks by at least 1, and never below minLineWidth().
	 */
	public final void decreaseLineWidth(int val)
	{
		lineWidth=Math.max(lineWidth-Math.max(val,1),minLineWidth());
		originalLineWidthUsingResolution=-1;
	}

	/**
	 * remove all history from the buffer - same as textEntry.clearHistory()
	 */
	public final void clearHistory()
	{
		initTextEntry();
		textEntry.clearHistory();;
	}

	/**
	 * record important stages during the authoring cycle so that the text can be user undone if required
	 * just call this before you change or manipulate the text somehow and save the current values 
	 */
	public final void addToTextHistory()
	{
		initTextEntry();
		textEntry.addToTextHistory();
	}

	/**
	 * make the text be as it was before the user committed it - this is not the last key press just the last typed and cold started text
	 * the position will be set to be the starting position
	 */
	public final void restoreLastText(jiAnnotationParseHelper apParse)
	{
		initTextEntry();
		textEntry.restoreLastText((Component)apParse,this.font);
		text=textEntry.getText();
		setTextPositions(apParse);
	}
	
	/**
	 * return the current cursor position in the current text
	 */
	public final int getCursorPosition()
	{
		initTextEntry();
		return textEntry.getCurrentChar();
	}
	
	/**
	 * save the cursor position in the current text
	 */
	public final void saveCursorPosition()
	{
		initTextEntry();
		textEntry.saveCursorPosition();
	}

	/**
	 * Restore the cursor position in the current text
	 */
	public final void restoreCursorPosition()
	{
		initTextEntry();
		textEntry.restoreCursorPosition();
	}
	
	@Override
	public final void setText(jiAnnotationParseHelper apParse,String newText)
	{
		setText(apParse,newText,null);
	}
	
	/**
	 * replace text with a new instance of the text
	 * @param newText		the new text to set
	 */
	@Override
	public final void setText(jiAnnotationParseHelper apParse,String newText,jiStatusListener trigger)
	{		

		// Items other than notes that enforce a text limit refuse over-limit text unless it
		// shortens existing text. With limit 10 and 15 characters held, 12 characters are accepted
		// and 16 refused; with nothing held, any over-limit text is refused.
		if (!(jiUtil.isEmpty(newText)))
		{
			if ((aType != NOTE) && (forceTextLimit==true) && ((jiDocumentConfig.getInt(parentId,jiDocumentConfig.ANNOTATION_TEXT_LIMIT) > 0) && (newText.length() > jiDocumentConfig.getInt(parentId,jiDocumentConfig.ANNOTATION_TEXT_LIMIT))))
			{
				if (jiUtil.isEmpty(text))
				{
					// over the limit and nothing set yet so don't set the value
					return;
				}
				else
				{
					if (newText.length()>=text.length())
					{
						return;
					}
				}
			}
		}
		
			
		// The permitted form of the new text decides whether anything changed; an empty current
		// text always counts as changed.
		String changedProperties=permittedText(newText);
		
		initTextEntry();
		
		if (jiUtil.isEmpty(text) || !text.equals(changedProperties))
		{
			text=permittedText(newText);
			textEntry.setText(text);
			// Text resources drop every cached render and the temporary file, since the glyphs
			// must be drawn again.
			if (isTextResource())
			{
				releaseImage(annotRender); annotRender=null;
				jiGraphicsUtils.releaseImage(annotImage); annotImage=null;
				releaseImage(scaledAnnotRender); scaledAnnotRender=null;
				freeCharPoly();
				releaseScaledImage();
			}
			// After the text changes, the selection is reset and the character positions are
			// passed to the text entry.
			resetSelection();
			setTextPositions(apParse);		
		}
	}
	
	/**
	 * With no parse helper, the text entry receives no component.
	 */
	private final void setTextPositions(jiAnnotationParseHelper apParse)
	{
		initTextEntry();
		textEntry.setTextPositions(
			((apParse==null) ? null:apParse.getComponent()),
			charX,
			charY,
			charW,
			charH,
			font);
	}

	private final void setMaxWC(Component comp, char[] text)
	{
		initTextEntry();
		textEntry.setMaxWC(comp,font);
	}

	public final boolean isCharAtEnd()
	{
		initTextEntry();
		return textEntry.isCharAtEnd();
	}
	
	protected final int getCurrentChar()
	{
		initTextEntry();	
		return textEntry.getCurrentChar();
	}

	public final int getMaxWidthChars()
	{
		initTextEntry();
		return textEntry.getMaxWidthChars();
	}
	
	public final int getNumLines()
	{
		initTextEntry();
		return textEntry.getNumLines();
	}
	
	public final int getNumChars()
	{
		initTextEntry();
		return textEntry.length();
	}
	
	/**
	 * move the current position in the text to the top left hand side
	 */
	public final void homeChar(boolean clearSelection)
	{
		initTextEntry();
		// Each cursor movement returns true when the text entry changed, and the text image is
		// then cleared so the caret and selection are drawn again; the same pattern repeats in the
		// methods below.
		if (textEntry.homeChar(clearSelection))
		{
			this.clearTextImage();
		}
	}

	/**
	 * Converts the mouse point to coordinates relative to the bounding box before asking the text
	 * entry, so the bounding box must be set.
	 */
	public final int getClosestCharPos(Point mousePos)
	{	
		initTextEntry();
		jiRectangle bounds=boundingBox.getBounds();
		return textEntry.getClosestCharPos(new Point((int)(mousePos.x-bounds.x),(int)(mousePos.y-bounds.y)));
	}
	
	/**
	 * move the mouse(current character position) to the end of the current text entry.
	 */
	public final void endChar(boolean clearSelection)
	{
		initTextEntry();
		if (textEntry.endChar(clearSelection))
		{
			this.clearTextImage();
		}
	}

    public final void endOfLine(boolean clearSelection)
	{    	
    	initTextEntry();

		if (textEntry.endOfLine(clearSelection))
		{
			this.clearTextImage();
		}
	}	
	
	public final void startOfLine(boolean clearSelection)
	{    	
		initTextEntry();

		if (textEntry.startOfLine(clearSelection))
		{
			this.clearTextImage();
			
		}
	}

	/**
	 * move the mouse(current character position) to the previous character in the current text entry.
	 */
	public final void previousChar(boolean clearSelection)
	{
		initTextEntry();

		if (textEntry.previousChar(clearSelection))
		{
			this.clearTextImage();
			
		}
	}
	
	/**
	 * move the mouse(current character position) to the previous word in the current text entry.
	 */
	public final void previousWord(boolean clearSelection)
	{
		initTextEntry();

		if (textEntry.previousWord(clearSelection))
		{
			this.clearTextImage();
			
		}
	}

	/**
	 * move the mouse(current character position) to the next character in the current text entry.
	 */
	public final void nextChar(boolean clearSelection)
	{
		initTextEntry();

		if (textEntry.nextChar(clearSelection))
		{
			this.clearTextImage();
			
		}
	}

	/**
	 * move the mouse(current character position) to the next word in the current text entry.
	 */
	public final void nextWord(boolean clearSelection)
	{
		initTextEntry();

		if (textEntry.nextWord(clearSelection))
		{
			this.clearTextImage();
		}
	}

	public final void setSelection(String selection)
	{
		initTextEntry();
		textEntry.setSelection(selection);
	}

	public final int getSelStart()
	{
		initTextEntry();
		return textEntry.getSelStart();
	}

	public final int getSelEnd()
	{
		initTextEntry();
		return textEntry.getSelEnd();
	}

	public final void previousLine(boolean clearSelection)
	{
		initTextEntry();
		if (textEntry.previousLine(clearSelection))
		{
			this.clearTextImage();
		}
	}

	public final void nextLine(boolean clearSelection)
	{
		initTextEntry();
		if (textEntry.nextLine(clearSelection))
		{
			this.clearTextImage();
		}
	}

	public final void setCurrentCharPos(int newPos)
	{
		initTextEntry();
		textEntry.setCurrentCharPos(newPos);
	}

	public final int getTextlength()
	{
		// Null text counts as length 0.
		if (text !=null) return text.length();
		else return 0;
	}

	protected final void setZChecked(boolean b)
	{
		zChecked = b;
	}

	protected final boolean isZChecked()
	{
		return zChecked;
	}

	public final void setFilled(boolean b)
	{
		filled = b;
	}

	protected final boolean isCloseLoop()
	{
		return closeLoop;
	}

	protected final void setCloseLoop(boolean c)
	{
		closeLoop = c;
	}

	protected final void setSizingRect(boolean c)
	{
		allowSizingRect = c;
	}

	protected final boolean isSizingRect()
	{
		return allowSizingRect;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	public final void setEnabled(boolean enabled)
	{
		this.enabled=enabled;
	}

	public final void setRulerValue(double value)
	{
		this.rulerValue=value;
	}

	public final double getRulerValue()
	{
		return rulerValue;
	}

	public final void setAngleValue(double value)
	{
		this.angleValue=value;
	}

	public final double getAngleValue()
	{
		return angleValue;
	}

	/**
	 * Applies substitutions for text and note items with non-empty text. Entries for this page, or
	 * with a negative page, apply, and each replaces its key throughout the text. A value that
	 * matches the configured empty delimiter after jiUtil.toLowerCaseInCode is set to an empty
	 * string in the shared map entry itself, so it stays empty afterwards. Failures are logged,
	 * and the partly substituted text is returned.
	 */
	private final String performSubstitutions(Map<String,jiSubstitution> substitutions, int pageWhere,String text2Parse)
	{
		String finalText=text2Parse;
		
		try 
		{
			if (substitutions !=null)
			{
				if (((aType==TEXT) || (aType==NOTE)))
				{
					if (jiUtil.isEmpty(finalText)==false)
					{
						String userEmptyDelim=jiConfig.getStr(jiConfig.ANNOTATION_EMPTY_DELIMITER,parentId);
	
						for (jiSubstitution substitution : substitutions.values()) {
	
							if ((substitution.page==pageWhere) || (substitution.page<0))
							{
								if (substitution.value != null)
								{
									if (jiUtil.toLowerCaseInCode(substitution.value,4,parentId).equals(userEmptyDelim))
									{
										substitution.value="";
									}
								}
								finalText=jiUtil.strReplace(finalText,substitution.key,substitution.value);
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			jiLogManager.handleException(parentId,ex);
		}
		return finalText;
	}

	/**
	 * Items that are not text resources always count as empty; otherwise text that trims to
	 * nothing is empty.
	 */
	public final boolean isTextEmpty()
	{
		boolean returnValue=true;
		
		if (isTextResource())
		{
			if (this.getText() !=null)
			{
				if (jiUtil.strTrim(this.getText()).length() > 0)
				{
					returnValue=false;
				}
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Takes the image location from the stamp text and splits off a trailing <...> suffix, whose
	 * contents jiUtil.getColor turns into extractedColor, so "a.png<255,0,0>" gives "a.png". A
	 * null location throws inside the try; the exception is logged and null is returned.
	 */
	public final String getImageFile()
	{
		String image=null;
		extractedColor=null;
		// extract embedded information about the image from string
		image=ImageStampUtils.getImageStampURLFromResource(text);
		try {
			if (image.endsWith(">"))
			{
				for (int loop=image.length()-1;loop>=0;loop--)
				{
					if (image.charAt(loop)=='<')
					{
						String othervalues=image.substring(loop+1,image.length()-1);
						image=image.substring(0,loop);
						// setup the other values
						extractedColor=jiUtil.getColor(othervalues);
					}
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId,e);
		}
		return image;
	}
	
	protected final Color getExtractedColor()
	{
		if (overrideExtractedColor != null)
		{
			return overrideExtractedColor;
		}

		return extractedColor;
	}
	
	/**
	 * Replaces the colour suffix in the text: any trailing <...> is removed and, for a non-null
	 * colour, the new RGB is appended, so red turns "a.png<0,0,255>" into "a.png<255,0,0>". Null
	 * leaves the text with no suffix. The colour also takes precedence over the extracted one.
	 */
	public final void setExtractedColor(Color c)
	{
		overrideExtractedColor=c;
		
		try 
		{
			text=jiUtil.strTrim(text);
	
			if (text.endsWith(">"))
			{
				for (int loop=text.length()-1;loop>=0;loop--)
				{
					if (text.charAt(loop)=='<')
					{
						text=text.substring(0,loop);
	
						break;
					}
				}
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId,ex);			
		}
		
		if (overrideExtractedColor != null)
		{
			text=text + "<" + overrideExtractedColor.getRed() + "," + overrideExtractedColor.getGreen() + "," + overrideExtractedColor.getBlue() +   ">";
		}
	}

	@Override
	public void setPoly(jiPolygon poly)
	{
		setNewPolygon(poly);
	}
	
	/**
	 * Set a new polygon for this annotation
	 * @param poly		a Polygon for this annoation
	 */
	public final void setNewPolygon(Polygon poly)
	{
		// Replaces the polygon only when the item already has one, and resets the bounding box;
		// otherwise the call has no effect.
		if (this.poly !=null)
		{
			this.poly=new jiPolygon(poly);
			boundingBox=null;  
		}
	}
	
	/**
	 * The text counts as rotated when it has a rotation that did not come from the loaded data.
	 */
	@Override
	public final boolean isFileNetTextAnnotationRotated()
	{
		boolean isRotated=false;
		
		if (this.isFileNetTextAnnotation())
		{
			isRotated=(this.isRotationSetFromLoad()==false) && (this.getTextRotation() != 0);		
		}
		
		return isRotated;
	}
	
	/**
	 * Rejects only items whose width and height are both zero or less. Polygons use their bounds.
	 * Lines have negative extents flipped first, so (10,50) to (10,10) gives width 0 and height 40
	 * and passes. Ovals use a box twice the radii. CUSTOM, SOLID_TEXT, ANNOTINFO, and text, stamps
	 * and notes without a polygon always pass.
	 */
	@Override
	public final boolean isSizeOK()
	{
		jiRectangle sq=null;

		if (aType==CUSTOM)
		{
			return true;
		}
		else if (aType==SOLID_TEXT)
		{
			return true;
		}
		else if (aType==ANNOTINFO)
		{
			return true;
		}
		else
		{
			if (poly != null)
			{
				sq=new jiRectangle(poly.getBounds());
			}
			else
			{
				if ((aType == TEXT) || (aType==STAMP) || (aType==NOTE))
				{
					return true;
				}
				else
				{
					if ((aType==LINE) || (aType==ARROW))
					{
						long x1=this.x; long y1=this.y; long w=this.x2-this.x; long h=this.y2-this.y;
						if (w < 0) {x1=x1+w; w=-w;}
						if (h < 0) {y1=y1+h; h=-h;}
						sq=new jiRectangle(x1,y1,w,h);
					}
					else if (this.aType==OVAL)
					{
						//do an oval bounding box
						sq=new jiRectangle(x-rw/2,y-rh/2,rw*2,rh*2); 
					}
					else
					{
						//rect
						sq=new jiRectangle(this.x,this.y,this.getW(),this.getH());
					}
				}
			}
		}
		
		if ((sq.width<=0) && (sq.height<=0))
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	//get the actual notepad rectangles
	// so that we can decide what rectangle will be used to calculate the initial /source rectangle
	public final jiRectangle getSourceRectangle()
	{
		jiRectangle rect;
		
			rect=new jiRectangle(x,y,this.getW(),this.getH());
		
		
		return rect; 
	}
	
	public final double getLastScale()
	{
		return this.lastImageScale;
	}
	
	public final double getLastDisplayScale()
	{
		return this.lastDisplayScale;
	}
	
	public final int getSourceWidth()
	{
		return (int)this.getW();
	}
	
	public final int getSourceHeight()
	{
		return (int)this.getH();
	}
	
	public final void setWH(long w,long h)
	{
		this.w=w;
		this.h=h;
		boundingBox=null;
	}
		
	@Override
	public final void setRadiusWH(long w,long h)
	{ 
		super.setRadiusWH(w,h);
		boundingBox=null;
	}
	
	/**
	 * Get a Shape of the current annotation
	 * @param ih				the image header
	 * @param yRes				the resolution to scale redactions to
	 * @param pageNumberAnnotationForThumb	the base width used to work out the resolution
	 * @param pageOffset		the page offset
	 * @return					the Shape of this annotation
	 */
	public Shape getShape(jiImageHeader ih,double yRes,int pageNumberAnnotationForThumb,Point pageOffset)
	{
		// Returns null for types with no case; computing xRes also updates the item's xRes field.
		Shape shape=null;
		double xRes=getFixedXResolutions(ih,yRes,pageNumberAnnotationForThumb,this.getPageSize());
		
		switch(this.getType())
		{
			case RECTANGLE: //converted to polygon
				shape=rect2poly(this.getRectangle().getRect());
				break;
			// Redactions are converted from pixels by multiplying by yRes over xRes.
			case REDACT:
				Rectangle temp=getRectangle().getRect();
				shape=scalePixelsToDpi(temp, xRes, yRes);
				break;
			case LINE: // converted to polygon
				Point xy1=this.getXY().getPoint();
				Point xy2=this.getXY2().getPoint();
				shape=line2poly(xy1, xy2, this.lineWidth);
				break;
			case OVAL:
				ovalToPoly();
				// falls through to use the polygon
			case POLYGON: //already a polygon
				shape=getPolygon();
				break;
			case REDACTPOLY:
				shape=scalePixelsToDpi(this.getPolygon(), xRes, yRes);
				break;
			case OPEN_POLYGON://is a poylgon with line thickness
				shape=this.getPolygon();
				break;
			case FREEHAND: //is a polygon
				shape=getPolygon();
				break;
		}
		
		return shape;
	}

	/**
	 * Multiplies every coordinate by yRes/xRes and truncates, so at x resolution 300 and yRes 100,
	 * x 600 becomes 200. A Rectangle passed in is changed in place; shapes of any other kind give
	 * null.
	 */
	private Polygon scalePixelsToDpi(Shape shape, double xRes, double yRes) {
		Polygon polygon=null;
		if(shape instanceof Rectangle){
			final Rectangle rect = (Rectangle) shape;
			rect.x=(int)(rect.x/xRes*yRes);
			rect.y=(int)(rect.y/xRes*yRes);
			rect.width=(int)(rect.width/xRes*yRes);
			rect.height=(int)(rect.height/xRes*yRes);
			polygon=rect2poly(rect);
		}
		if(shape instanceof Polygon){
			polygon = scalePolyPixelsToDpi((Polygon) shape,xRes,yRes);
		}
		return polygon;
	}
	
	/**
	 * Scale a polygon to a new resolution
	 *
	*/
	private Polygon scalePolyPixelsToDpi(Polygon poly,double xRes, double yRes){
		
		// Builds a new polygon from the scaled points and leaves the input unchanged.
		Polygon p=null;
		Polygon polygon = new Polygon();
		final int length = poly.npoints;
		final int[] xpoints2 = new int[length];
		final int[] ypoints2 = new int[length];
		for (int i = 0; i < length; i++) {
			xpoints2[i]=(int)(poly.xpoints[i]/xRes*yRes);
			ypoints2[i]=(int)(poly.ypoints[i]/xRes*yRes);			
		}
		p = new Polygon(xpoints2,ypoints2,length);
		return p;
	}
	
	/**
	 * This method creates a Polygon representing a line that has been drawn
	 * @param p1 coordinates of first point
	 * @param p2 coordinates of second point
	 * @param lineWidth lineWidth of line being drawn
	 * @return Polygon representing the line as a filled area
	 */

	private Polygon line2poly(Point p1, Point p2, int lineWidth)
	{
		//This is the line with screen/printer coordinates
		Line2D.Double line = new Line2D.Double(p1,p2);

		// Move the end points of the line perpendicular to it by half the
		// line width on each side. The 0.5 is added so that rounding is done properly.
		double xd = line.x2 - line.x1;
		// The offset is the perpendicular unit vector times half the width, rounded away from
		// zero. For (0,0) to (10,0) with width 4, q is 0.2 and the offset is (0,2), giving corners
		// (0,2), (0,-2), (10,-2) and (10,2).
		double yd = line.y2 - line.y1;
		double q = lineWidth/ (2.0 * Math.sqrt(xd*xd + yd*yd));
		double myx = -q*yd;
		double myy = q*xd;
		myx = myx + (myx > 0.0 ? 0.5 : -0.5);
		myy = myy + (myy > 0.0 ? 0.5 : -0.5);
		int movex = (int) myx;
		int movey = (int) myy;

		int [] xpoints = new int[4];
		int [] ypoints = new int[4];

		xpoints[0] = (int) (line.x1 + movex);
		ypoints[0] = (int) (line.y1 +movey);

		xpoints[1] = (int) (line.x1 - movex);
		ypoints[1] = (int) (line.y1 - movey);

		xpoints[2] = (int) (line.x2 - movex);
		ypoints[2] = (int) (line.y2 - movey);

		xpoints[3] = (int) (line.x2 + movex);
		ypoints[3] = (int) (line.y2 + movey);

		return new Polygon(xpoints, ypoints, xpoints.length);
	}

	/**
	 * Corners in the order top-left, top-right, bottom-right, bottom-left, truncated to int.
	 */
	private Polygon rect2poly(Rectangle rect){
		int[] xpoints= new int[]{
				(int)rect.getX(),
				(int)(rect.getX()+rect.getWidth()),
				(int)(rect.getX()+rect.getWidth()),
				(int)rect.getX()
		};
		
		int[] ypoints= new int[]{
				(int)rect.getY(),
				(int)rect.getY(),
				(int)(rect.getY()+rect.getHeight()),
				(int)(rect.getY()+rect.getHeight())
		};
		
		return new Polygon(xpoints,ypoints, xpoints.length);
	}
	/**
	 * Get a polygon representation of a circle/oval
	 * @return		a polygon
	 */
	private Polygon ovalToPoly()
	{
		// Samples the ellipse around (x, y) with radii rw and rh, placing a point about every 3
		// pixels of the larger circumference and keeping the count between 2 and 360: radius 30
		// gives 2*pi*30/3, about 62 points.
		Polygon poly = new Polygon();

		int x=(int)this.x;
		int y=(int)this.y;
		int rw=(int)this.rw;
		int rh=(int)this.rh;
		// Calculate number of points to map out the ellipse 
		int pointsonarc=Math.min(Math.max((int)(2*Math.PI*Math.max(rw,rh)/3),2),360);
		
		for(int a=0;a<pointsonarc;a++)
		{
			double alpha=a*2.0*Math.PI/pointsonarc;
			int vy=y+(int)(rh*Math.sin(alpha));
			int vx=x+(int)(rw*Math.cos(alpha));
			poly.addPoint(vx,vy);
		}

		return poly;
	}
	
	protected final void setBoundingBox(jiRectangle boundingBox)
	{
		this.boundingBox=boundingBox;
		
	}
	
	public final jiRectangle getBoundingBox()
	{
		return new jiRectangle(boundingBox);
	}
	
	protected final void setActiveBoundingBox(jiRectangle activeBounding)
	{
		this.activeBoundingBox=activeBounding;
	}
	
	protected final jiRectangle getActiveBoundingBox()
	{
		return new jiRectangle(activeBoundingBox);
	}
	
	
	public final void clearItemScreenBounds()
	{
		itemScreenBounds=null;
	}
	
	public final void setItemScreenBounds(long x,long y,long w, long h)
	{
		// Also widens the accumulated last image bounds.
		itemScreenBounds=new jiRectangle(x,y,w,h);
		this.setLastImageBounds(itemScreenBounds);
	}

	public final jiRectangle getItemScreenBounds()
	{
		return new jiRectangle(itemScreenBounds);
	}
	
	public final jiDimension getScaledSize()
	{
		return new jiDimension(scaledImageWidth,scaledImageHeight);
	}
	
	public final jiPoint getOriginalXY()
	{
		return new jiPoint(xOrig,yOrig);
	}
	
	public final long getOriginalX()
	{
		return xOrig;
	}

	public final void setOriginalX(long x)
	{
		xOrig=x;
	}

	public final long getOriginalY()
	{
		return yOrig;
	}
	
	public final void setOriginalY(long y)
	{
		yOrig=y;
	}

	/**
	 * Equality by signature, which includes the text history; a null item is never equal.
	 */
	public final boolean equals(ji.annotate.api.jiAnnotationItem otherItem,jiAnnotationParseHelper apParse)
	{
		if (otherItem != null)
		{
			String thisSignature=otherItem.getSignature(apParse);
			String otherSignature=getSignature(apParse);
			if (thisSignature.equals(otherSignature))
			{
				return true;
			}
		}
		
		return false;
	}

	public final void setDeleting(boolean deleting)
	{
		this.deleting=deleting;
	}
	
	public final boolean isDeleting()
	{
		return deleting;
	}
	
	public final void setSelectedArea(int selectedArea)
	{
		this.selectedArea=selectedArea;
	}
	
	protected final int getSelectedArea()
	{
		return this.selectedArea;
	}
	
	public final boolean clearSelectedArea()
	{
		boolean returnValue=false;
		
		if (selectedArea >= 0)
		{
			returnValue=true;
			selectedArea=-1;
		}
		
		return returnValue;
	}

	protected final void addSelectionPoint(long x,long y,long w,long h)
	{
		selectionAreas.add(new jiRectangle(x,y,w,h));
	}
	
	protected final jiRectangle getSelectionPoint(int number)
	{
		if (selectionAreas.size() > number) return (selectionAreas.get(number));
		return null;
	}
	
	protected final int getNumSelectionPoints()
	{
		return selectionAreas.size();
	}
	
	protected final void resetSelectionAreas()
	{
		this.selectionAreas.clear();
	}
	
	protected final void addSelectionMapping(int selectionId,int indexId)
	{
		// Keyed by indexId, so a second mapping for the same index replaces the first.
		selectionMappings.put(indexId,selectionId);
	}
	
	protected final int getSelectionMapping(int indexId)
	{
		Integer temp=selectionMappings.get(indexId);
		if (temp==null) return -1;
		else return temp;
	}
	
	protected final void clearSelectionMappings()
	{
		selectionMappings.clear();
	}
	
	protected final  void resetBounding()
	{
		boundingBox=null;
	}
	
	/**
	 * set the actual image rectangle of the item
	 * @param rect
	 */
	public final void setActualImageRectangle(Rectangle rect)
	{
		// A null rectangle is ignored; otherwise the unrotated copy is recomputed.
		if (rect !=null)
		{
			imageRect=new Rectangle(rect);
			calculateUnrotatedImageRectangle();
		}
	}

	public final void calculateUnrotatedImageRectangle()
	{
		if (imageRect !=null)
		{
			int displayRotation=getDisplayRotation();
			
			this.imageRectUnrotated=new Rectangle(imageRect);
			// For display rotations of 90 or 270, width and height are exchanged.
			if ((displayRotation==90) || (displayRotation==270))
			{
				int tempW=imageRectUnrotated.width;
				imageRectUnrotated.width=imageRectUnrotated.height;
				imageRectUnrotated.height=tempW;
			}
		}
	}
	
	@Override
	public final Rectangle getActualImageRectangle()
	{
		return imageRect;
	}
	
	@Override
	public final Rectangle getUnrotatedImageRectangle()
	{
		return imageRectUnrotated;
	}

	public final String getSelection()
	{
		initTextEntry();
		return textEntry.getSelection();
	}
	
	/**
	 * Moves the item by dx and dy. For documents that pass jiUtil's document-type check on
	 * parentId, a move that would leave the image is refused and nothing moves: a rectangle at x
	 * 10 with width 50 on an image 100 wide refuses dx 45, since 105 >= 100. Types without a case
	 * stay in place but report true. The bounding box is reset in every case.
	 */
	public final boolean translateDelta(ji.image.jiImageHeader imageHeader,int dx,int dy)
	{
		boolean returnValue=true;
		
		int imageHeight=jiAnnotate.getImageHeight(imageHeader);
		int imageWidth=jiAnnotate.getImageWidth(imageHeader);
		
		switch (this.getDrawType())
		{
			case OVAL:
			case RECTANGLE:
				
				if (jiUtil.isFileNET(this.parentId))
				{
					if ((x+dx) < 0) returnValue=false;
					if ((y+dy) < 0) returnValue=false;
					if (imageHeader != null)
					{
						if ((x+dx+getW()) >= imageWidth) returnValue=false;
						if ((y+dy+getH()) >= imageHeight) returnValue=false;
					}
				}
				
				if (returnValue)
				{
					x=x+dx;
					y=y+dy;
				}
				break;
			case ARROW:
			case LINE:
				
				if (jiUtil.isFileNET(this.parentId))
				{
					if ((x+dx) < 0) returnValue=false;
					if ((y+dy) < 0) returnValue=false;
					if ((x2+dx) < 0) returnValue=false;
					if ((y2+dy) < 0) returnValue=false;
					if (imageHeader != null)
					{
						// Both end points are tested with the item's width and height added.
						if ((x+dx+getW()) >= imageWidth) returnValue=false;
						if ((y+dy+getH()) >= imageHeight) returnValue=false;
						if ((x2+dx+getW()) >= imageWidth) returnValue=false;
						if ((y2+dy+getH()) >= imageHeight) returnValue=false;
					}
				}
				
				if (returnValue)
				{
					x=x+dx;
					y=y+dy;
					x2=x2+dx;
					y2=y2+dy;
				}
				break;
			case POLYGON:
			case OPEN_POLYGON:
				Rectangle rectActual = this.poly.getBounds();
				
				if (jiUtil.isFileNET(this.parentId))
				{
					if ((rectActual.x+dx) < 0) returnValue=false;
					if ((rectActual.y+dy) < 0) returnValue=false;
					if (imageHeader != null)
					{
						if ((rectActual.x+dx+rectActual.width) >= imageWidth) returnValue=false;
						if ((rectActual.y+dy+rectActual.height) >= imageHeight) returnValue=false;
					}
				}
				if (returnValue)
				{
					poly.translate(dx,dy);
				}

				break;
			case TEXT:
			case STAMP:
				if (jiUtil.isFileNET(this.parentId))
				{
					if ((x+dx) < 0) returnValue=false;
					if ((y+dy) < 0) returnValue=false;
				}
				if (returnValue)
				{
					x=x+dx;
					y=y+dy;
				}
				break;
		}

		boundingBox=null;
		return returnValue;
	}
	
	/**
	 * Stored as a new polygon; null also resets both reference sizes to 1.0.
	 */
	protected final void setReferencePoly(jiPolygon polygon)
	{
		if (polygon != null)
		{
			referencePoly=new jiPolygon(polygon);
		}
		else
		{
			referencePoly=null;
			refSizeW=1.0;
			refSizeH=1.0;
		}
	}
	
	protected final jiPolygon getReferencePoly()
	{
		return referencePoly;
	}
	
	protected final void setReferenceSizeW(double size)
	{
		this.refSizeW=size;
	}
	
	protected final double getReferenceSizeW()
	{
		return this.refSizeW;
	}

	protected final void setReferenceSizeH(double size)
	{
		this.refSizeH=size;
	}
	
	protected final double getReferenceSizeH()
	{
		return this.refSizeH;
	}
	
	@Override
	public final ji.annotate.api.jiAnnotationItem getCopyInactive(jiAnnotationParseHelper apParse)
	{
		return (jiAnnotationItem)getCopy(apParse);
	}
		
	@Override
	public final ji.annotate.api.jiAnnotationItem getCopy(jiAnnotationParseHelper apParse)
	{
		// Makes a new item with the same label and security model, in apParse's document when one
		// is given. copyProperties copies the inherited state, and this class's fields follow.
		// Private render caches and line buffers are not copied, so the copy renders its own
		// image, while clipArea and the selection rectangles are shared. Failures are logged and
		// the partly filled copy is returned.
		jiAnnotationItem myCopy=new jiAnnotationItem(label,((apParse != null) ? apParse.getParentId():parentId),fnSystem,securityModel);
	
		try
		{
			copyProperties(myCopy,apParse);
	
			myCopy.temporaryID=this.temporaryID;
			myCopy.temporaryAnnotation=this.temporaryAnnotation;
			myCopy.temporaryAnnotationType=this.temporaryAnnotationType;
			myCopy.temporaryAnnotationCoordinateResolution=this.temporaryAnnotationCoordinateResolution;
			myCopy.temporaryAnnotationCoordinateType=this.temporaryAnnotationCoordinateType;
			myCopy.temporaryAnnotationCoordinatesConverted=this.temporaryAnnotationCoordinatesConverted;
			myCopy.temporaryPageModeAnnotation=this.temporaryPageModeAnnotation;
			myCopy.pageModeAnnotationCopy=this.pageModeAnnotationCopy;
			myCopy.pageRotationAnnotation=this.pageRotationAnnotation;
			myCopy.selectedArea=this.selectedArea;
			myCopy.refSizeW=this.refSizeW;
			myCopy.refSizeH=this.refSizeH;
			myCopy.lastImageRotation=this.lastImageRotation;
			myCopy.lastInternalRotation=this.lastInternalRotation;
			myCopy.imageSetFirstTime=this.imageSetFirstTime;
			myCopy.scaleFactorProcessed=this.scaleFactorProcessed;
			myCopy.nowVisible=this.nowVisible;
			myCopy.annotImagePixelDepth=this.annotImagePixelDepth;
			myCopy.selected=this.selected;
			myCopy.textImageArea=new Rectangle(this.textImageArea);
			myCopy.justCreated=this.justCreated;
			myCopy.setTextPositions(apParse);
			myCopy.imageRect=new Rectangle(this.imageRect);
			myCopy.imageRectUnrotated=new Rectangle(this.imageRectUnrotated);
			myCopy.autoScaleImage=this.autoScaleImage;
			myCopy.autoScaleScale=this.autoScaleScale;
			myCopy.autoScaleEnhanceMode=this.autoScaleEnhanceMode;
			myCopy.canAutoScaleImage=this.canAutoScaleImage;
			myCopy.sourceImageSize.width=this.sourceImageSize.width;
			myCopy.sourceImageSize.height=this.sourceImageSize.height;
			myCopy.overrideExtractedColor=this.overrideExtractedColor;
			myCopy.imageLineColor=this.imageLineColor;
			myCopy.allowAutoResize=this.allowAutoResize;
	
			// Both items share the same clip Rectangle object.
			myCopy.clipArea=this.clipArea;
			myCopy.ignoreClip=this.ignoreClip;
			myCopy.ignoreNextClip=this.ignoreNextClip;
			
			myCopy.allowBoundingPoints=this.allowBoundingPoints;
			myCopy.boundingPointsShowing=this.boundingPointsShowing;
			myCopy.lastBorderColorUsed=this.lastBorderColorUsed;
			myCopy.lastBorderX1Used=this.lastBorderX1Used;
			myCopy.lastBorderX2Used=this.lastBorderX2Used;
			myCopy.lastBorderY1Used=this.lastBorderY1Used;
			myCopy.lastBorderY2Used=this.lastBorderY2Used;
			myCopy.allowToolPanelClear=this.allowToolPanelClear;
			
			myCopy.textBorderShowing=this.textBorderShowing;
			
			myCopy.activeImageBorder=this.activeImageBorder;
			myCopy.drawnDone=this.drawnDone;
			myCopy.annotationValid=this.annotationValid;
			myCopy.tooSmall=this.tooSmall;
			myCopy.autoResize=this.autoResize;
			myCopy.restart=this.restart;
			
			myCopy.isWangInternalImage=this.isWangInternalImage;
			myCopy.wangAnnotationsNumber=this.wangAnnotationsNumber;
			
			// Each optional polygon or rectangle is copied in its own try, so one failure does not
			// stop the rest.
			try
			{
				if (lastActiveRect !=null) myCopy.lastActiveRect=this.lastActiveRect.getCopy();
			}
			catch(Exception ex)
			{
				//NO LOGGER - NOT NEEDED HERE
			}
			try
			{
				if (poly1 !=null)myCopy.poly1=this.poly1.getCopy();
			}
			catch(Exception ex)
			{
				//NO LOGGER - NOT NEEDED HERE
			}
			try
			{
				if (poly2 !=null) myCopy.poly2=this.poly2.getCopy();
			}
			catch(Exception ex)
			{
				//NO LOGGER - NOT NEEDED HERE
			}
			try
			{
				if (editBarPoly !=null) myCopy.editBarPoly=this.editBarPoly.getCopy();
			}
			catch(Exception ex)
			{
				//NO LOGGER - NOT NEEDED HERE
			}
			try
			{
				if (editBarPolyClip !=null) myCopy.editBarPolyClip=new Rectangle(this.editBarPolyClip);
			}
			catch(Exception ex)
			{
				//NO LOGGER - NOT NEEDED HERE
			}

			
			try
			{
				if (referencePoly!=null) myCopy.referencePoly=this.referencePoly.getCopy();
			}
			catch(Exception ex)
			{
				//NO LOGGER - NOT NEEDED HERE
			}
			
			try
			{
				if (activeBoundingBox != null) myCopy.activeBoundingBox=this.activeBoundingBox.getCopy();
			}
			catch(Exception ex)
			{
				//NO LOGGER - NOT NEEDED HERE
			}

			try
			{
				if (selectionAreas != null) 
				{
					myCopy.selectionAreas.addAll(this.selectionAreas);
				}
			}
			catch(Exception ex)
			{
				jiLogManager.handleException(parentId,ex);
			}
			
			initTextEntry();
			// The copy takes this item's text history.
			myCopy.setHistoryCopy(this.textEntry);
			
			try
			{
				if (selectionMappings != null) myCopy.selectionMappings.putAll(this.selectionMappings);
			}
			catch(Exception ex)
			{
				jiLogManager.handleException(parentId,ex);
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId,ex);
		}
		return myCopy;
	}
	
	/**
	 * As getCopy; with ignoreZOrder the copy keeps its own place in the z order instead of
	 * taking this item's (used for the copies of a page mode annotation on other pages).
	 */
	public final ji.annotate.api.jiAnnotationItem getCopy(jiAnnotationParseHelper apParse, boolean ignoreZOrder)
	{
		// The inherited flag is OR-ed in for the duration of the call, so an outer request to
		// ignore z order is kept, and it is restored in finally even if copying throws.
		boolean saved = copyIgnoresZOrder;
		copyIgnoresZOrder = saved || ignoreZOrder;
		try
		{
			return getCopy(apParse);
		}
		finally
		{
			copyIgnoresZOrder = saved;
		}
	}

	public final void setHistoryCopy(jiTextEntry copy)
	{
		initTextEntry();
		textEntry.setHistoryCopy(copy);
	}
	
	public final boolean isDestAreaSet()
	{
	    // True only when both sizes are positive and the scale factor is exactly 1.
	    if (this.destHeight>0 && this.destWidth>0 && this.scaleFactor==1)
	    {
	        return true;
	    }
        return false;
	}
	
	public final int getDestHeight()
	{
		return destHeight;
	}
	
	public final int getDestWidth()
	{
		return destWidth;
	}

	public final void setDestHeight(int height)
	{
		destHeight=height;
	}
	
	public final void setDestWidth(int width)
	{
		destWidth=width;
	}
	
	public final boolean releasePrintingResources()
	{
		// Both buffers are always released; the result is true if either was present, and the text
		// image is cleared as well.
		boolean returnValue=releasePrintingResources1();
		returnValue=(releasePrintingResources2())? true:returnValue;
		
		clearTextImage();
		
		return returnValue;
	}
	
	private final boolean releasePrintingResources1()
	{
		boolean returnValue=true;
		
		try
		{
			if (savedImage !=null)
			{
				savedImage.releaseResources(4);
				savedImage=null;
			}
			else
			{
				returnValue=false;
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId,ex);
			returnValue=false;
		}
		
		return returnValue;
	}
	
	private final boolean releasePrintingResources2()
	{
		boolean returnValue=true;
		
		try
		{
			if (savedImage2 !=null)
			{
				savedImage2.releaseResources(5);
				savedImage2=null;
			}
			else
			{
				returnValue=false;
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId,ex);
			returnValue=false;
		}
		
		return returnValue;
	}
	
	
	private final void releaseTextEntry()
	{
		try
		{
			if (textEntry !=null)
			{
				textEntry.releaseResources();
				textEntry=null;
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId,ex);
		}
	}
	
	/**
	 * Release any resource for this annotation
	 */
	@Override
	public final void releaseResources()
	{
		try
		{
			// Inherited resources go first, then the printing buffers, renders, deletable image
			// files, the last font copy, polygons, selection areas and the text entry. The font is
			// released last, outside the try, so that step still runs if an earlier one failed.
			super.releaseResources();
			
			referencePoly=null;
			releasePrintingResources();
			
			releaseImage(annotRender); annotRender=null;
			jiGraphicsUtils.releaseImage(annotImage); annotImage=null;
			releaseImage(scaledAnnotRender); scaledAnnotRender=null;
			lastActiveRect=null;
			
			releaseWangResources();
	
			try
			{
				if (lastFontType !=null)
				{
					lastFontType.releaseResources();;
					lastFontType=null;
				}
			}
			catch(Exception ex)
			{
				jiLogManager.handleException(parentId,ex);
			}
			freeCharPoly();
			fileCache=null;
	
			poly1=null;
			poly2=null;
			editBarPoly=null;
			editBarPolyClip=null;
			lastBorderColorUsed=null;
			
			resetSelectionAreas();
			
			releaseTextEntry();
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId,ex);
		}

		// release the font that was used for the annotation (if we had one)
		releaseFont();
	}
	
	public void releaseWangResources()
	{
		// For internal images, or items flagged to delete their resource, that are not text: the
		// image path taken from the text has a leading "file:" stripped ("file:/tmp/x.png" becomes
		// "/tmp/x.png"), and the file is deleted if present. Failures are logged only when tracing
		// is on.
		if ((isWangInternalImage || deleteResourceOnExit) && !this.isTextResource())
		{
			if (this.text != null)
			{
				try
				{
					String image=getImageFile();
					
					// need to delink file://
					if (image.startsWith("file:"))
					{
						image=image.substring(5);
					}
					
					if (image != null)
					{
						if (jiFileUtils.exists(image))
						{
							jiFileUtils.delete(image,parentId);
						}
					}
				}
				catch(Exception ex)
				{
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
					{
						jiLogManager.logText(parentId,"Unable to delete cache file: "+getImageFile());
					}
				}
			}
		}
	}

	public final void setSaving(boolean saving)
	{
		savingAnnotations=saving;
	}

	/**
	 * Upper-cases with the English locale, so the match does not depend on the default locale; a
	 * null name throws.
	 */
	public final static boolean isValidCreateJavascriptAnnotationType(String annotationType)
	{
		boolean returnValue=false;
		annotationType=annotationType.toUpperCase(Locale.ENGLISH);
		for (int loop=0;loop<validCreateJavascriptAnnotationTypeNames.length;loop++)
		{
			if (annotationType.equals(validCreateJavascriptAnnotationTypeNames[loop]))
			{
				returnValue=true;
				break;
			}
		}
		
		// Any name starting with STAMPMENU is accepted, whether or not it is in the list.
		if (annotationType.startsWith("STAMPMENU"))
		{
			returnValue = true;
		}
		
		return returnValue;
	}

	public final void setWangInternalImage(boolean wangInternal,int wangAnnoNumber)
	{
		isWangInternalImage=wangInternal;
		this.wangAnnotationsNumber=wangAnnoNumber;
	}
	
	@Override
	public final boolean isWangInternalImage()
	{
		return isWangInternalImage;
	}
	
	public final int getWangAnnotationNumber()
	{
		return wangAnnotationsNumber;
	}
	
	/**
	 * return if the annotation has color or is it just black and white
	 * @return
	 */
	public boolean isColor()
	{
		// For shape types, text and text stamps, the result is true when any of the border, last
		// border, transparent, line or fill colours is set and is neither pure black nor pure
		// white: a red line gives true, while all black, white or null gives false. Image stamps
		// are always colour, the meta types never are, and other types default to true.
		boolean returnValue=true;
		Color[] colors=new Color[]{borderColor,lastBorderColor,transparentColor,color,fillColor};

		switch (aType)
		{
			case LINE:
			case RECTANGLE:
			case OVAL:
			case POLYGON:
			case OPEN_POLYGON:
			case ARROW:
			case HIGHLIGHT:
			case HIGHLIGHTPOLY:
			case REDACT:
			case REDACTPOLY:
			case FREEHAND:
			
				boolean color=true;
				for (int loop=0;loop<colors.length;loop++)
				{
					if (isBlackAndWhite(colors[loop]) == false)
					{
						color=false;
						break;
					}
				}
				
				returnValue=(color==false);
				break;
				
			case TEXT: 
				
				color=true;
				
				for (int loop=0;loop<colors.length;loop++)
				{
					if (isBlackAndWhite(colors[loop]) == false)
					{
						color=false;
						break;
					}
				}
				
				returnValue=(color==false);
				break;
			case STAMP:
				
				if (this.isTextResource())
				{
					color=true;
					
					for (int loop=0;loop<colors.length;loop++)
					{
						if (isBlackAndWhite(colors[loop]) == false)
						{
							color=false;
							break;
						}
					}
					
					returnValue=(color==false);
				}
				else
				{
					returnValue=true;
				}
				break;
			case VERSION: 
			case DOCUMENT: 
			case CUSTOM: 
			case ANNOTINFO: 				
				returnValue=false;
				break;
		}

		return returnValue;
	}

	/**
	 * Null counts as black and white.
	 */
	private boolean isBlackAndWhite(Color color)
	{
		boolean returnValue=true;
		
		if ((color != null) && (!color.equals(Color.black)) && (!color.equals(Color.white)))
		{
			returnValue=false;
		}
		return returnValue;
	}
	
	
	private final void setPercentageWidthHeight(final int pageW, final int pageH) 
	{
		// Only a scale factor other than 1 changes the size, to the source size times that factor,
		// so 200 by 100 at 0.5 gives 100 by 50.
		if (this.scaleFactor !=1)
		{
		  this.w=(int)(this.iw * this.scaleFactor);  
		  this.h=(int)(this.ih * this.scaleFactor);
		}
	}
	    
	/**
	 * Returns 0 when either value is 0 or less; 50 of 200 gives 25.0.
	 */
	private final double getPercentOf(long precentage,int percentOf) 
	{
		double result=0;
		if ((precentage > 0) && (percentOf > 0)) 
		{
			result = ((double)precentage/(double)percentOf) * 100.0;
		}	    
		return result;
	}
	
	public final boolean isMovableOnly()
	{
		return movableOnly;
	}
	
	public final void setMovableOnly()
	{
		// Leaves the item movable and hideable but turns off create, delete, print and security
		// changes, keeping modify and execute.
		movableOnly=true;
		this.allowHide=true;
		this.secure.setCreate(false);
		this.secure.setDelete(false);
		this.secure.setModify(true);
		this.secure.setPrint(false);
		this.secure.setModifySecurity(false);
		this.secure.setExecute(true);
	}

	/**
	 * Copies a rotation saved on load, the current rotation and the created and modified stamps
	 * from itemWithTruth wherever they differ.
	 */
	public final void updatePageRotationAnnotation(jiAnnotationItem itemWithTruth)
	{
		// update a copy with the saved values after rotation
		if (itemWithTruth.isRotationSetFromLoad())
		{
			this.setRotationOnLoad(itemWithTruth.getOriginalRotation());
		}
		if (itemWithTruth.getRotation() !=this.getRotation())
		{
			this.setRotation(itemWithTruth.getRotation());
		}
		if (itemWithTruth.getCreatedDate().equals(this.getCreatedDate())==false)
		{
			this.setCreatedDate(itemWithTruth.getCreatedDate(),itemWithTruth.getCreatedId(),itemWithTruth.getCreatedByUser());
		}
		if (itemWithTruth.getModifiedDate().equals(this.getModifiedDate())==false)
		{
			this.setModifiedDate(itemWithTruth.getModifiedDate(),itemWithTruth.getModifiedId());
		}

	}
	
	/**
	 * return if this annotation creates a text image when redrawing after drawing
	 * @return	true if it does else false
	 */
	public boolean isActiveAfterDraw()
	{
		// Only text and stamps return true.
		boolean returnValue=false;
		
		if ((this.getType()==TEXT) || (this.getType()==STAMP))
		{
			returnValue=true;
		}
		
		return returnValue;
	}
	
	/**
	 * Reports whether a rendered image or render file is cached right now; this is separate from
	 * the hasImage field.
	 */
	public boolean hasImage()
	{
		return ((annotImage !=null) || (annotRender !=null));
	}
	
	
	/**
	 * Get the origin of the item
	 * @return	the jiPoint representing the origin for the item
	 */
	public jiPoint getItemOrigin()
	{
		// Positioned types give their (x, y), and polygon types give a new point at their first
		// vertex, which must exist; other types give null.
		jiPoint p=null;
		
		switch (aType)
		{
		case RECTANGLE:
		case HIGHLIGHT:
		case REDACT:
		case LINE:
		case OVAL:
	    case STAMP:
	    case TEXT:
	    case NOTE:
	    case CUSTOM:
	    case ARROW:
	    	p=getXY();
			break;
		case POLYGON:
		case OPEN_POLYGON:
		case REDACTPOLY:
		case HIGHLIGHTPOLY:
		case FREEHAND:
			jiPoint firstPoly=poly.getPoint(0);
			p=new jiPoint(firstPoly.x,firstPoly.y);
			break;
		}	
		return p;
	}
	
	
	/**
	 * Move the item back by the given offset
	 * @param x		the x offset to remove
	 * @param y		the y offset to remove
	 */
	public void adjustPosition(long x,long y)
	{
		// Subtracts the offset from the position. Polygons are rebuilt point by point, and lines
		// move both ends. Unlisted types stay where they are.
		switch (aType)
		{
		case RECTANGLE:
		case HIGHLIGHT:
		case REDACT:
		case OVAL:
	    case STAMP:
	    case TEXT:
	    case NOTE:
	    case CUSTOM:
	    	this.x-=x;this.y-=y;
			break;
		case POLYGON:
		case OPEN_POLYGON:
		case REDACTPOLY:
		case HIGHLIGHTPOLY:
		case FREEHAND:
			jiPolygon tip=new jiPolygon();
			for(int a=0;a<poly.npoints;a++)
			{
				jiPoint np=poly.getPoint(a);
				tip.addPoint((int)(np.x-x),(int)(np.y-y));
			}
			poly=tip;
			break;
		case LINE:
		case ARROW:
			this.x-=x;this.y-=y;x2-=x;y2-=y;
	    	break;
		}	
	}
	
	
	/**When we are being dragged we just take off the item origin from the item delta*/
	public void setXYBoundsPosition(long x,long y)
	{
		// -1 on an axis keeps that coordinate. Rectangles, ovals, stamps and text move their
		// origin to (x, y). Polygons, open polygons and lines shift so the corner of their bounds
		// lands on (x, y), so bounds at 50 and x 80 shift every point by 30.
		switch (getDrawType())
		{
		case RECTANGLE:
		case OVAL: 
		case STAMP:
		case TEXT: 
			if (x==-1) x=this.x; 
			if (y==-1) y=this.y;
			setXY(x,y);
			break;
		case OPEN_POLYGON: //is a polygon with line thickness		
		case POLYGON:{
			jiRectangle bounds=getItemBounds();
			if (x==-1) x=0; else x-=bounds.x;
			if (y==-1) y=0; else y-=bounds.y;
			jiPolygon tip=new jiPolygon();
			for(int a=0;a<poly.npoints;a++)
			{
				jiPoint np=poly.getPoint(a);
				tip.addPoint((int)(np.x+x),(int)(np.y+y));
			}
			this.poly=tip;
		}break;	
		case LINE:
		case ARROW: {
			jiRectangle bounds=getItemBounds();
			if (x==-1) x=0; else x-=bounds.x;
			if (y==-1) y=0; else y-=bounds.y;
			jiPoint xy1=getXY();
			jiPoint xy2=getXY2();
			xy1.x+=x; xy1.y+=y; xy2.x+=x; xy2.y+=y;
			setXY(xy1.x,xy1.y);  setXY2(xy2.x,xy2.y);
		}break;	
		default: break;
		}	
	}
	
	/**Set our X Y from an original annotation*/
	public void resetPosition(ji.annotate.api.jiAnnotationItem original)
	{
		// Polygon types take the original's polygon object itself, so later changes to either one
		// show in both.
		jiAbstractAnnotationItem origAnnoCaption=(jiAbstractAnnotationItem)original;
		switch (this.aType)
		{
		case RECTANGLE:
		case HIGHLIGHT:
		case REDACT:
		case OVAL:
	    case STAMP:
	    case TEXT:
	    case NOTE:
	    case CUSTOM:
	    	setXY(origAnnoCaption.getX(),origAnnoCaption.getY());
			break;
		case POLYGON:
		case OPEN_POLYGON:
		case REDACTPOLY:
		case HIGHLIGHTPOLY:
		case FREEHAND:
			poly= origAnnoCaption.poly;
			break;
		case LINE:
		case ARROW: {
	    	setXY(origAnnoCaption.getX(),origAnnoCaption.getY());
			this.x2=origAnnoCaption.x2;this.y2=origAnnoCaption.y2;
		}break;
		default: break;
		}	
	}

	/**Proves that we might have moved*/
	public boolean hasPositionChanged(ji.annotate.api.jiAnnotationItem orignal)
	{
		// A difference of up to one pixel is ignored: original x 100 with current 101 is not
		// moved, but 102 is. Polygons compare only their first point.
		jiAbstractAnnotationItem origAnnoCaption=(jiAbstractAnnotationItem)orignal;
		boolean moved=false;
		switch (this.aType)
		{
		case RECTANGLE:
		case HIGHLIGHT:
		case REDACT:
		case OVAL:
	    case STAMP:
	    case TEXT:
	    case NOTE:
	    case CUSTOM:
			if (x <origAnnoCaption.x-1 || x >origAnnoCaption.x+1 || y <origAnnoCaption.y-1 || y >origAnnoCaption.y+1) moved=true;
			break;
		case POLYGON:
		case OPEN_POLYGON:
		case REDACTPOLY:
		case HIGHLIGHTPOLY:
		case FREEHAND:
			jiPoint stp=poly.getPoint(0); jiPoint dtp=origAnnoCaption.poly.getPoint(0);
			if (stp.x <dtp.x-1 || stp.x  >dtp.x+1 || stp.y  <dtp.y-1 || stp.y  >dtp.y+1) 
				moved=true;
			break;
		case LINE:
		case ARROW: {
			if (x <origAnnoCaption.x-1 || x >origAnnoCaption.x+1 || y <origAnnoCaption.y-1 || y >origAnnoCaption.y+1 || 
				x2<origAnnoCaption.x2-1|| x2>origAnnoCaption.x2+1|| y2<origAnnoCaption.y2-1|| y2>origAnnoCaption.y2+1) moved=true;
		}break;
		}
		return moved;
	}
	
	/**
	 * initialise the text entry
	 */
	protected final void initTextEntry()
	{
		// Creates the entry on first use, and whenever text is set it pushes that text into the
		// entry again, so the text field stays the source of truth. Every textEntry caller in this
		// class runs this first.
		try
		{
			if (textEntry==null)
			{
				textEntry=new jiTextEntry(parentId);
			}
			
			if (text != null)
			{
				textEntry.setText(text);
			}
		}
		catch(Exception ex)
		{
			jiLogManager.handleException(parentId,ex);			
		}
	}
	
	/**
	 * reset the selection 
	 */
	@Override
	public final void resetSelection()
	{
		// With rotated resizing configured, the image is cleared only if resetting changed the
		// selection; otherwise an existing selection is reset and the image is always cleared.
		initTextEntry();
		
		if (jiDocumentConfig.isSet(parentId,jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION))
		{
			if (textEntry.resetSelection())
			{
				this.clearTextImage(true);
			}
		}
		else
		{
			if (textEntry.length() > 0) textEntry.resetSelection();
			
			this.clearTextImage(true);
		}
	}
	
	@Override
	public String getSignature(jiAnnotationParseHelper apParse)
	{
		// The text history signature is appended, so items that differ only in their edit history
		// compare unequal in equals.
		String signature=super.getSignature(apParse);
		
		initTextEntry();
		
		signature=signature+textEntry.getHistorySignature();
		
		return signature;
	}
	
	@Override
	public boolean getBurn()
	{
		// Temporary items never burn.
		if (this.isTemporaryAnnotation())
		{
			return false;
		}
		else
		{
			return super.getBurn();
		}
	}
	
	@Override
	public final int getDrawType()
	{
		return this.drawType;
	}
	
	@Override
	public boolean canCopyAnnotation(String targetParentId)
	{
		// Temporary items can be copied only within the same document.
		boolean returnValue=true;
		
		if (this.isTemporaryAnnotation())
		{
			returnValue=false;
		}
		
		if (returnValue==false)
		{
			// copying on the same doc is allowed
			returnValue=targetParentId.equals(this.parentId);
		}
		
		return returnValue;
	}
	
	@Override
	public double getScaleFactor()
	{
		// Recomputed from the current width over the source width whenever both are positive, and
		// stored: width 150 from a 300-pixel source gives 0.5. Otherwise the stored value is
		// returned.
		final long w=getW();
		if (w>0 && iw>0)
		{
			scaleFactor=(double) w/ (double)iw;
		}
		return scaleFactor;
	}
	
    @Override
    public void copyProperties(
    		ji.annotate.api.jiAnnotationItem annoToUpdate,jiAnnotationParseHelper apParse)
    {
    	// For items of this class, the source pixel size and the recorded rubber band size are
    	// carried over as well.
    	super.copyProperties(annoToUpdate,apParse);
    	
    	if (annoToUpdate instanceof jiAnnotationItem)
    	{
    		jiAnnotationItem annoItem=(jiAnnotationItem)annoToUpdate;
        	
    		annoItem.iw=iw;
    		annoItem.ih=ih;
    		annoItem.origTextRubberBandWidth=origTextRubberBandWidth;
    		annoItem.origTextRubberBandHeight=origTextRubberBandHeight;
    	}
    }
    
    @Override
    public void resetOrigTextRectangle()
    {
    	// Records the current rubber band size as the original, which getOrigTextRectangle and
    	// getCrop read.
    	origTextRubberBandWidth=textRubberBandWidth;
    	origTextRubberBandHeight=textRubberBandHeight;
    }

	@Override
	public boolean isDocumentPagePropertiesSet() {
		// An x resolution of -1 marks the page properties as not yet set.
		return (this.xRes != -1);
	}
	
	@Override
	public boolean isValidSaveAnnotation()
	{
		// Refused when the inherited check fails, when the item is temporary, or when it is marked
		// invalid.
		boolean returnValue=true;
		if (super.isValidSaveAnnotation()==false)
		{
			returnValue=false;
		}
		
		if (returnValue == true)
		{
			if (this.isTemporaryAnnotation())
			{
				returnValue=false;
			}
		}
		
		if (returnValue == true)
		{
			if (isAnnotationValid()==false)
			{
				returnValue=false;
			}
		}
		
		return returnValue;
	}
	
	@Override
	public Point getLocation()
	{
		return new Point((int)this.x,(int)this.y);
	}


	public void setPDFAnnot(boolean isAnnot) {
		PDFAnnot= isAnnot;
	}
		
	public void setCallOutAnnot(boolean isCallout) {
		textCallout=isCallout;
	}
    
    public void setTitle(String t) {
		this.title=t;	
	
	}
	public String getTitle() {
		return this.title;	
	}

	
	
	/**
	 * Output of getCrop; when getCrop skips the crop, the sizes stay null and the factors 0, which
	 * the callers treat as no crop.
	 */
	private class CropInfo
	{
		public jiDimension cropSize;
		public double cropAdjustW;
		public double cropAdjustH;
		public jiDimension unscaledCropSize; 
	}
}
