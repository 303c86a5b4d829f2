package ji.image;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.awt.jiRectangle;
import ji.awt.jiThread;
import ji.filter.jiFilter;
import ji.filter.output.ImageGetter;
import ji.graphic.jiBorder;
import ji.graphic.jiScrollbar;
import ji.image.dib.jiDIBCache;
import ji.io.jiFileFactory;
import ji.io.jiFileRead;
import ji.io.jiPrefs;
import ji.v1base.jiPanel;
import ji.v1event.jiClientBurnerListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiPageListener;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;

/**
 * Panel that receives adjustment, status, action and dispatch events and fires JavaScript events.
 * It also acts as the jiImageHandler API type and as an ImageGetter. Its state is held in many
 * plain fields, and crazyToString lists them one by one. A new field therefore also needs an entry
 * there if the listing is to stay complete.
 */
public class jiImageHandler
extends jiPanel implements AdjustmentListener,jiStatusListener, ActionListener,
                           jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter {

 /**
  * Scale setting of the handler
  */
  private int scale = 2;

 /**
  * The file cache
  */
  private jiCacheFile fileCache;

 /**
  * The DIB cache
  */
  public jiDIBCache dibCache;

 /** 
  * Rate of zooming for zoom in 
  */
  private double zoomRateIn = 25;
 /** Rate of zooming for zoom out
  */
  private double zoomRateOut = 25;

 /**
  * The magnifying thread
  */
  private jiThread magThread;

 /**
  * The magnifying factor for the magnifier
  */
  private int magFactor = 3;

 /**
  * The render width
  */
  private int rWidth;

 /**
  * The render height
  */
  private int rHeight;

 /**
  * Ability to re-instate magnifier when printing is completed or aborted
  */
  private boolean allowReinstateMag = false;

  // --- image enhancements ---

 /**
  * Flag to indicate enhancement toolbar is 
  * operable
  */
  private boolean enhanceTool = true;

 /**
  * Flag to indicate annotation toolbar is
  * operable
  */
  private boolean annotTool = true;

 /**
  * Flag to indicate when the magnifier can be drawn
  */
  private boolean magDrawable = false;

 /**
  * Flag marking of image area is being painted
  */
  private boolean painting2 = false;

 /**
  * Flag that the image is printed fully
  */
  private boolean fullPrint = false;

 /**
  * Flag that annotations are being saved
  */
  private boolean savingAnnot = false;

 /**
  * Flag that indicates when a highlighter is shown in the image
  */
  private boolean showingHighLight = false;

 /**
  * Flag that indicates whether an XOR highlight is shown
  */
  private boolean showingXORHighLight = false;

 /**
  * Defines if the magnifier image can be updated
  */
  private boolean magUpdateEnabled = false;

 /**
  * The tip text
  */
  private String tipText = null;

 /**
  * Signals if the Java Script document is visible
  */
  private boolean docVisible = false;

 /**
  * Flag that enables Java Script
  */
  private boolean jsEnabled = true;

  /**
   * Has no starting value, so it stays null until assigned. crazyToString prints it as states=null
   * in that case.
   */
  private jiViewState states;

  /**
   * The file factory for file operations
   */
  private final jiFileFactory fileFactory = jiFileFactory.get();


  /**
   * Null until assigned. Code that reads ras has to allow for no reader being present yet.
   */
  private jiFileRead ras;

  /**
   * Kept apart from ras, in the same way that initialFileFilter and initialImageHeader are kept
   * apart from fileFilter and imageHeader. Assigning the current reader leaves this one unchanged.
   */
  private jiFileRead initialRas;

  /**
   * Starts at 1, while page and initialPage start at 0 as int defaults. Any comparison between
   * these fields must allow for the different starting values.
   */
  private int initialRasPage = 1;


 /**
  * Set of action listeners
  */
  private Set<ActionListener> actionListeners;


  // --- image file information ---

  private jiFilter fileFilter, initialFileFilter;

 /**
  * The image header of the image
  */
  private jiImageHeader imageHeader, initialImageHeader;

 /**
  * The bounds of the image display area
  */
  protected final Rectangle displayBounds = new Rectangle();

 /**
  * Records the previous size of the image area 
  */
  private Dimension windowSize = new Dimension(0, 0);

 /**
  * Flag that printing uses the given settings
  */
  private boolean printWithSettings;

 /**
  * Flag that indicates that the image is showing in original size
  */
  private boolean originalSize;

 /**
  * Records the last tip shown
  */
  private String lastTip;


 /**
  * Listener for burn progress
  */
  private jiClientBurnerListener burnListener;
 
  /**
   * where the burn listener's percentage begins
   */
  private int burnStartPercentComplete;

  /**
   * where the burn listener's percentage ends
   */
  private int burnEndPercentComplete;
  


 /**
  * Set until the first call to set the page
  */
  private boolean setPageFirstCall = true;


 /**
  * The checksum of the last rendered portion of the image
  */
  private final RenderedChecksum lastRenderedChecksum = new RenderedChecksum();
 
 /** 
  * The scale factor of the image
  */
  private double zoom = 1;

 /**
  * The current page number
  */
  private int page;

 /**
  * Relative centre position of the image view
  */
  private double centerXr, centerYr;

 /**
  * The dimensions of the sides of the image
  */
  private final Dimension imageSides = new Dimension(0, 0);

 /**
  * The rotation of the image
  */
  private int rotation;

 /**
  * The flip status of the image
  */
  private int flip;

 /**
  * Set when user has the mouse dragging 
  */
  private boolean dragging;

 /**
  * Flag is set while zooming
  */
  private boolean zooming;

 /**
  * Location of the mouse as it drags
  */
  private Point dragPoint = new Point(0, 0);

 /**
  * Absolute position of the drag origin
  */
  private Point dragPointAbs;

 /**
  * Point of a mouse press in the image area
  */
  private Point areaPoint = new Point(0, 0);

 /**
  * The last point recorded
  */
  private final Point lastPoint = new Point(0, 0);

 /**
  * Filename of the page image
  */
  private String pageImageFilename;

 /**
  * Enables the mouse to drag the image to change view
  */
  private boolean draggingEnabled = true;

 /**
  * Flag that is set while awaiting a render
  */
  private boolean waitingForRender;

 /**
  * Indicates that the display image is being processed
  */
  private final AtomicBoolean processingDisplayImage = new AtomicBoolean(false);

 /**
  * Flag to disable aborting
  */
  private boolean noAbort;

 /**
  * Extra label size
  */
  private int labelExtra;  

  // --- last rendered image settings ---

 /**
  * The last rendered page rectangle
  */
  private final jiRectangle lastRenderedPageRectangle = new jiRectangle();

  /**
   * Companion to lastRenderedPageRectangle. Like the other last-rendered rectangles it is final,
   * so the field always refers to the same jiRectangle created here.
   */
  private final jiRectangle lastRenderedPageBounds = new jiRectangle();

 /**
  * The area of the image that was last rendered
  */
  private final jiRectangle lastRenderedRectangle = new jiRectangle();

 /**
  * The bounds of the image at the last render
  */
  protected final jiRectangle lastRenderedBounds = new jiRectangle();

 /**
  * Saved copy of the last rendered rectangle
  */
  private final jiRectangle slastRenderedRectangle = new jiRectangle();

 /**
  * Saved copy of the last rendered bounds
  */
  private final jiRectangle slastRenderedBounds = new jiRectangle();

 /**
  * Second saved copy of the last rendered rectangle
  */
  private final jiRectangle s2lastRenderedRectangle = new jiRectangle();
 
 /**
  * Second saved copy of the last rendered bounds
  */
  private final jiRectangle s2lastRenderedBounds = new jiRectangle();
  


  // --- other control flags ---

 /**
  * Set while a thumbnail update is checked
  */
  private boolean checkingThumbUpdate;

 /**
  * The enhance mode; -1 when not set
  */
  private int enhanceModeValue = -1;

 /**
  * Flag to indicate that annotations are shown in save mode
  */
  private boolean showAnnotsInSaveMode = true;

 /**
  * Flag to indicate that burns are restricted to just the annotations 
  */
  private boolean showBurnAnnotationsOnlyInBurnMode;

 /**
  * The image stub
  */
  private ImageStub imageStub;

 /**
  * Forces caching of rendered files
  */
  private boolean forceRenderFileCaching;

  /**
   * Final, so the image area keeps the same jiBorder for the life of the handler. This border is
   * separate from magBorder.
   */
  private final jiBorder imageBorder = new jiBorder();

 /**
  * The listeners to page changes
  */
  private Set<jiPageListener> jiPageListeners;

 /**
  * Signature of the current annotation set.
  */
  private String currentAnnotationSignature;


 /**
  * The scrollbar objects
  */
  private jiScrollbar vScroll, hScroll, nScroll;

 /**
  * Flag for the vertical scrollbar
  */
  private boolean verticalBar;

  // allows annotations to be redrawn
  private boolean allowAnnotRedraw = true;

  //The flag that allows repainting of the image when done
  private boolean allowRepaint = true;

  //A flag that can be set during a paint routine to not allow repainting of the image
  //during the procedure
  private boolean allowRepaintOverride = true; 

  //Determines whether image is regenerated or not
  private boolean forceRegen = true;

 /**
  * Size for rendering of the thumbnails
  */
  private Dimension thumbSize;

 /**
  * Flag for the horizontal scrollbar
  */
  private boolean horizontalBar;

 /**
  * The width of the scrollbars
  */
  private int scrollbarWidth = 18;

 /**
  * Determines whether the scrollbars should be revealed at all
  */
  private boolean scrollBars = true;


 /**
  * Determines whether the last file to appear on the image viewer was in cache or not
  */
  private boolean lastFileWasCached;

 /**
  * Flag that a check of the last page cache should be done
  */
  private boolean checkLastPageCache = true;

 /**
  * Position where the mouse was last pressed
  */
  private Point mousePressedPoint = new Point();

 /**
  * Defines whether adjustments are processed
  */
  private boolean adjustmentEnabled = true;


 /**
  * Flag that enables selection
  */
  private boolean selectEnabled = true;


 /**
  * Flag that the image area is cleared before painting
  */
  private boolean clearImageArea = true;

 /**
  * A flag to indicate that an annotation is being ended
  */
  private boolean endingAnnot;
  /**
   * Separate from painting2. Unlike processingDisplayImage it is a plain boolean, so it offers no
   * atomic test-and-set.
   */
  private boolean painting;

 /**
  * This can be disabled to turn off the header tag rotation
  */
  private boolean allowHeaderTagsRotation = true;

 /**
  * This can be disabled to turn off the header tag flip
  */
  private boolean allowHeaderTagsFlip = true;

 /**
  * Determines whether or not the image data should be kept locally.  Use with caution!
  */
  public boolean keepImageData;
 
 /**
  * The initial page
  */
  private int initialPage;

 /**
  * The length of the pages array
  */
  private int pagesArrayLength;

 /**
  * Panel used for the magnifier
  */
  private jiPanel magStub;


  // --- MAGNIFIER SPECIFIC ---

 /**
  * The magnifier image, including the border
  */
  private Image magAreaImage;
  /**
   * Earlier magnifier image, kept alongside magAreaImage and paired with oldMagAreaPoint.
   * Replacing magAreaImage leaves this field unchanged.
   */
  private Image oldMagAreaImage;

 /**
  * The previous magnifier area point
  */
  private Point oldMagAreaPoint;

 /**
  * The border of the magnifier
  */
  private final jiBorder magBorder = new jiBorder();

 /**
  * The magnifier area display point
  */
  private final Point magAreaPoint = new Point(0, 0); 
  

 /**
  * Flag for the magnifier outline
  */
  private boolean magOutline;

 /**
  * Indicates that the magnifier window is visible
  */
  private boolean magVisible;

  //set while mouse input is processed
  private boolean processingMouse;

 /**
  * Set while visible bands are printed
  */
  private boolean printingVisibleBands;

 /**
  * Flag indicating that the magnifier is being drawn
  */
  private boolean drawingMag;


 /**
  * The point on which the magnifier view centres
  */
  private final Point magPoint = new Point(0 ,0);


 /**
  * The size of the display of the magnifier data, before the border is added
  */
  private int magAreaInternalWidth = 50;
  /**
   * Together with magAreaInternalWidth this gives a starting internal area of 50 by 50, before the
   * border is added.
   */
  private int magAreaInternalHeight = 50;


 /**
  * The size of the magnifier, with border and image included in it
  */
  private int magAreaWidth;
  /**
   * magAreaWidth and magAreaHeight have no starting value and are 0 until set. Their comment says
   * they include the border, unlike the internal 50 by 50 size.
   */
  private int magAreaHeight;
  

  // Keep a prefs instance
  private jiPrefs prefs;

  /**
   * Whether the mag window size has been set
   */
  private boolean magWindowBoundsSet;

  /**
   * Whether the mag factor has been set
   */
  private boolean magFactorSet;

  /**
   * Indicates whether only annotations are overlaid
   */
  private boolean overlayAnnotsOnly;

  /**
   * Flag for a delayed paint
   */
  private boolean delayedPaint;

  /**
   * Horizontal offset for drawing the magnifier
   */
  private int magDrawOffsetX;


 // Lists the state of all fields
 public String crazyToString() 
  {
    // Builds a one-line listing of the handler's fields as name=value pairs, separated by ", ".
    // The method has its own name, so it runs only when called by name. Printing the handler or
    // joining it into a string does not invoke it. A single StringBuilder collects all the pieces,
    // so no intermediate String is made for each field.
    StringBuilder builder = new StringBuilder();
    // The bracket opened here is closed by the last append. Every later entry starts with ", ", so
    // no separator comes before the first field. With scale at its starting value the output
    // begins "jiImageHandler [scale=2, ".
    builder.append("jiImageHandler [scale=");
    builder.append(scale);
    builder.append(", fileCache=");
    // append(Object) writes "null" for a null reference, so an object field that was never
    // assigned shows as fileCache=null rather than throwing. Only calls that dereference a field
    // first, such as entrySet(), can fail.
    builder.append(fileCache);
    builder.append(", dibCache=");
    builder.append(dibCache);
    builder.append(", zoomRateIn=");
    // zoomRateIn is a double, so its starting value of 25 prints as 25.0.
    builder.append(zoomRateIn);
    builder.append(", zoomRateOut=");
    builder.append(zoomRateOut);
    builder.append(", magThread=");
    builder.append(magThread);
    builder.append(", magFactor=");
    builder.append(magFactor);
    builder.append(", rWidth=");
    builder.append(rWidth);
    builder.append(", rHeight=");
    builder.append(rHeight);
    builder.append(", allowReinstateMag=");
    builder.append(allowReinstateMag);
    builder.append(", magDrawable=");
    builder.append(magDrawable);
    builder.append(", enhanceTool=");
    builder.append(enhanceTool);
    builder.append(", annotTool=");
    builder.append(annotTool);
    builder.append(", painting2=");
    builder.append(painting2);
    builder.append(", fullPrint=");
    builder.append(fullPrint);
    builder.append(", savingAnnot=");
    builder.append(savingAnnot);
    builder.append(", showingHighLight=");
    builder.append(showingHighLight);
    builder.append(", showingXORHighLight=");
    builder.append(showingXORHighLight);
    builder.append(", magUpdateEnabled=");
    builder.append(magUpdateEnabled);
    builder.append(", tipText=");
    builder.append(tipText);
    builder.append(", docVisible=");
    builder.append(docVisible);
    builder.append(", jsEnabled=");
    builder.append(jsEnabled);
    builder.append(", states=");
    builder.append(states);
    builder.append(", fileFactory=");
    builder.append(fileFactory);
    builder.append(", ras=");
    builder.append(ras);
    builder.append(", initialRas=");
    builder.append(initialRas);
    builder.append(", initialRasPage=");
    builder.append(initialRasPage);
    builder.append(", actionListeners=");
    // A standard Set prints its members in brackets, so an empty set shows as []. A set field that
    // was never created prints null.
    builder.append(actionListeners);
    builder.append(", fileFilter=");
    builder.append(fileFilter);
    builder.append(", initialFileFilter=");
    builder.append(initialFileFilter);
    builder.append(", imageHeader=");
    builder.append(imageHeader);
    builder.append(", initialImageHeader=");
    builder.append(initialImageHeader);
    builder.append(", displayBounds=");
    // A fresh java.awt.Rectangle prints as java.awt.Rectangle[x=0,y=0,width=0,height=0]. The value
    // is read as it stands, with no copy taken.
    builder.append(displayBounds);
    builder.append(", windowSize=");
    // windowSize starts as java.awt.Dimension[width=0,height=0]. It can be reassigned, so the
    // object printed is whichever one the field refers to at this point.
    builder.append(windowSize);
    builder.append(", printWithSettings=");
    builder.append(printWithSettings);
    builder.append(", originalSize=");
    builder.append(originalSize);
    builder.append(", lastTip=");
    builder.append(lastTip);
    builder.append(", burnListener=");
    builder.append(burnListener);
    builder.append(", burnStartPercentComplete=");
    builder.append(burnStartPercentComplete);
    builder.append(", burnEndPercentComplete=");
    builder.append(burnEndPercentComplete);
    builder.append(", setPageFirstCall=");
    builder.append(setPageFirstCall);
    builder.append(", lastRenderedChecksum=");
    // This field is final and is created with the handler, so this entry never prints null. Its
    // text comes from RenderedChecksum's own toString.
    builder.append(lastRenderedChecksum);
    builder.append(", zoom=");
    // zoom is a double, so its starting value of 1 prints as 1.0. centerXr and centerYr start at
    // 0.0.
    builder.append(zoom);
    builder.append(", page=");
    builder.append(page);
    builder.append(", centerXr=");
    builder.append(centerXr);
    builder.append(", centerYr=");
    builder.append(centerYr);
    builder.append(", imageSides=");
    builder.append(imageSides);
    builder.append(", rotation=");
    builder.append(rotation);
    builder.append(", flip=");
    builder.append(flip);
    builder.append(", dragging=");
    builder.append(dragging);
    builder.append(", zooming=");
    builder.append(zooming);
    builder.append(", dragPoint=");
    // dragPoint starts as java.awt.Point[x=0,y=0]. dragPointAbs has no starting value and prints
    // null until it is assigned.
    builder.append(dragPoint);
    builder.append(", dragPointAbs=");
    builder.append(dragPointAbs);
    builder.append(", areaPoint=");
    builder.append(areaPoint);
    builder.append(", lastPoint=");
    builder.append(lastPoint);
    builder.append(", pageImageFilename=");
    builder.append(pageImageFilename);
    builder.append(", draggingEnabled=");
    builder.append(draggingEnabled);
    builder.append(", waitingForRender=");
    builder.append(waitingForRender);
    builder.append(", processingDisplayImage=");
    // An AtomicBoolean prints its value at the moment of this call, true or false. Another thread
    // may change it before the rest of the dump is built.
    builder.append(processingDisplayImage);
    builder.append(", noAbort=");
    builder.append(noAbort);
    builder.append(", labelExtra=");
    builder.append(labelExtra);
    builder.append(", lastRenderedPageRectangle=");
    builder.append(lastRenderedPageRectangle);
    builder.append(", lastRenderedPageBounds=");
    builder.append(lastRenderedPageBounds);
    builder.append(", lastRenderedRectangle=");
    builder.append(lastRenderedRectangle);
    builder.append(", lastRenderedBounds=");
    builder.append(lastRenderedBounds);
    builder.append(", slastRenderedRectangle=");
    builder.append(slastRenderedRectangle);
    builder.append(", slastRenderedBounds=");
    builder.append(slastRenderedBounds);
    builder.append(", s2lastRenderedRectangle=");
    builder.append(s2lastRenderedRectangle);
    builder.append(", s2lastRenderedBounds=");
    builder.append(s2lastRenderedBounds);
    builder.append(", checkingThumbUpdate=");
    builder.append(checkingThumbUpdate);
    builder.append(", enhanceModeValue=");
    builder.append(enhanceModeValue);
    builder.append(", showAnnotsInSaveMode=");
    builder.append(showAnnotsInSaveMode);
    builder.append(", showBurnAnnotationsOnlyInBurnMode=");
    builder.append(showBurnAnnotationsOnlyInBurnMode);
    builder.append(", imageStub=");
    builder.append(imageStub);
    builder.append(", forceRenderFileCaching=");
    builder.append(forceRenderFileCaching);
    builder.append(", imageBorder=");
    builder.append(imageBorder);
    builder.append(", jiPageListeners=");
    builder.append(jiPageListeners);
    builder.append(", currentAnnotationSignature=");
    builder.append(currentAnnotationSignature);
    builder.append(", vScroll=");
    builder.append(vScroll);
    builder.append(", hScroll=");
    builder.append(hScroll);
    builder.append(", nScroll=");
    builder.append(nScroll);
    builder.append(", verticalBar=");
    builder.append(verticalBar);
    builder.append(", allowAnnotRedraw=");
    builder.append(allowAnnotRedraw);
    builder.append(", allowRepaint=");
    builder.append(allowRepaint);
    builder.append(", allowRepaintOverride=");
    builder.append(allowRepaintOverride);
    builder.append(", forceRegen=");
    builder.append(forceRegen);
    builder.append(", thumbSize=");
    builder.append(thumbSize);
    builder.append(", horizontalBar=");
    builder.append(horizontalBar);
    builder.append(", scrollbarWidth=");
    builder.append(scrollbarWidth);
    builder.append(", scrollBars=");
    builder.append(scrollBars);
    builder.append(", lastFileWasCached=");
    builder.append(lastFileWasCached);
    builder.append(", checkLastPageCache=");
    builder.append(checkLastPageCache);
    builder.append(", mousePressedPoint=");
    builder.append(mousePressedPoint);
    builder.append(", adjustmentEnabled=");
    builder.append(adjustmentEnabled);
    builder.append(", selectEnabled=");
    builder.append(selectEnabled);
    builder.append(", clearImageArea=");
    builder.append(clearImageArea);
    builder.append(", endingAnnot=");
    builder.append(endingAnnot);
    builder.append(", painting=");
    builder.append(painting);
    builder.append(", allowHeaderTagsRotation=");
    builder.append(allowHeaderTagsRotation);
    builder.append(", allowHeaderTagsFlip=");
    builder.append(allowHeaderTagsFlip);
    builder.append(", keepImageData=");
    builder.append(keepImageData);
    builder.append(", initialPage=");
    builder.append(initialPage);
    builder.append(", pagesArrayLength=");
    builder.append(pagesArrayLength);
    builder.append(", magStub=");
    builder.append(magStub);
    builder.append(", magAreaImage=");
    builder.append(magAreaImage);
    builder.append(", oldMagAreaImage=");
    builder.append(oldMagAreaImage);
    builder.append(", oldMagAreaPoint=");
    builder.append(oldMagAreaPoint);
    builder.append(", magBorder=");
    builder.append(magBorder);
    builder.append(", magAreaPoint=");
    builder.append(magAreaPoint);
    builder.append(", magOutline=");
    builder.append(magOutline);
    builder.append(", magVisible=");
    builder.append(magVisible);
    builder.append(", processingMouse=");
    builder.append(processingMouse);
    builder.append(", printingVisibleBands=");
    builder.append(printingVisibleBands);
    builder.append(", drawingMag=");
    builder.append(drawingMag);
    builder.append(", magPoint=");
    builder.append(magPoint);
    builder.append(", magAreaInternalWidth=");
    builder.append(magAreaInternalWidth);
    builder.append(", magAreaInternalHeight=");
    builder.append(magAreaInternalHeight);
    builder.append(", magAreaWidth=");
    builder.append(magAreaWidth);
    builder.append(", magAreaHeight=");
    builder.append(magAreaHeight);
    builder.append(", prefs=");
    builder.append(prefs);
    builder.append(", magWindowBoundsSet=");
    builder.append(magWindowBoundsSet);
    builder.append(", magFactorSet=");
    builder.append(magFactorSet);
    builder.append(", overlayAnnotsOnly=");
    builder.append(overlayAnnotsOnly);
    builder.append(", delayedPaint=");
    builder.append(delayedPaint);
    builder.append(", magFrameBounds=");
    builder.append(magFrameBounds);
    builder.append(", magBounds=");
    builder.append(magBounds);
    builder.append(", magArea=");
    builder.append(magArea);
    builder.append(", magDrawOffsetX=");
    builder.append(magDrawOffsetX);
    builder.append(", magDrawOffsetY=");
    builder.append(magDrawOffsetY);
    builder.append(", backgroundImageEnabled=");
    builder.append(backgroundImageEnabled);
    builder.append(", noErrorFile=");
    builder.append(noErrorFile);
    builder.append(", absoluteScroll=");
    builder.append(absoluteScroll);
    builder.append(", pixelScroll=");
    builder.append(pixelScroll);
    builder.append(", clearStatesEnabled=");
    builder.append(clearStatesEnabled);
    builder.append(", imageStatus=");
    builder.append(imageStatus);
    builder.append(", statusListener=");
    builder.append(statusListener);
    builder.append(", jiStatusListeners=");
    builder.append(jiStatusListeners);
    builder.append(", dibInProcess=");
    builder.append(dibInProcess);
    builder.append(", allowEditAnnotate=");
    builder.append(allowEditAnnotate);
    builder.append(", processingTextAnnot=");
    builder.append(processingTextAnnot);
    builder.append(", drawImage=");
    builder.append(drawImage);
    builder.append(", printProcessor=");
    builder.append(printProcessor);
    builder.append(", jiDisplayListeners=");
    builder.append(jiDisplayListeners);
    builder.append(", jiClipListeners=");
    builder.append(jiClipListeners);
    builder.append(", jsListeners=");
    builder.append(jsListeners);
    builder.append(", documentFilename=");
    builder.append(documentFilename);
    builder.append(", copyingAreaCLip=");
    builder.append(copyingAreaCLip);
    builder.append(", doAnnotations=");
    builder.append(doAnnotations);
    builder.append(", testedAnnotations=");
    builder.append(testedAnnotations);
    builder.append(", setScrollValue=");
    builder.append(setScrollValue);
    builder.append(", draggingAnnotation=");
    builder.append(draggingAnnotation);
    builder.append(", generatingFlag=");
    builder.append(generatingFlag);
    builder.append(", vScrollAdded=");
    builder.append(vScrollAdded);
    builder.append(", hScrollAdded=");
    builder.append(hScrollAdded);
    builder.append(", vAddedOnce=");
    builder.append(vAddedOnce);
    builder.append(", hAddedOnce=");
    builder.append(hAddedOnce);
    builder.append(", nAddedOnce=");
    builder.append(nAddedOnce);
    builder.append(", tAddedOnce=");
    builder.append(tAddedOnce);
    builder.append(", magUpThread=");
    builder.append(magUpThread);
    builder.append(", nScrollAdded=");
    builder.append(nScrollAdded);
    builder.append(", hToolbarAdded=");
    builder.append(hToolbarAdded);
    builder.append(", vScrollNeeded=");
    builder.append(vScrollNeeded);
    builder.append(", hScrollNeeded=");
    builder.append(hScrollNeeded);
    builder.append(", nScrollNeeded=");
    builder.append(nScrollNeeded);
    builder.append(", enabled=");
    builder.append(enabled);
    builder.append(", renderUpdates=");
    builder.append(renderUpdates);
    builder.append(", doClipAreaCopy=");
    builder.append(doClipAreaCopy);
    builder.append(", doClipTextAreaCopy=");
    builder.append(doClipTextAreaCopy);
    builder.append(", doClipTextLinesCopy=");
    builder.append(doClipTextLinesCopy);
    builder.append(", oldZoomArea=");
    builder.append(oldZoomArea);
    builder.append(", visRect=");
    builder.append(visRect);
    builder.append(", displayArea=");
    builder.append(displayArea);
    builder.append(", displayRect=");
    builder.append(displayRect);
    builder.append(", imageRect=");
    builder.append(imageRect);
    builder.append(", imageComplete=");
    builder.append(imageComplete);
    builder.append(", imageDrawnOnce=");
    builder.append(imageDrawnOnce);
    builder.append(", imageDrawn=");
    builder.append(imageDrawn);
    builder.append(", oldMouseDragPoint=");
    builder.append(oldMouseDragPoint);
    builder.append(", repaintAfterAdjust=");
    builder.append(repaintAfterAdjust);
    builder.append(", useTextSubstitutions=");
    builder.append(useTextSubstitutions);
    builder.append(", annScrollBorder=");
    // annScrollBorder is printed as the constant 5. No field is read for it here.
    builder.append(5);
    builder.append(", translateIXtoDX=");
    // Arrays.toString prints the elements rather than the array's type and hash code, so {3, 7}
    // shows as [3, 7]. A null array prints as null and does not throw. The other array fields
    // below are printed the same way.
    builder.append(Arrays.toString(translateIXtoDX));
    builder.append(", translateIYtoDY=");
    builder.append(Arrays.toString(translateIYtoDY));
    builder.append(", printingDirect=");
    builder.append(printingDirect);
    builder.append(", aborted=");
    builder.append(aborted);
    builder.append(", oldTranslationWidth=");
    builder.append(oldTranslationWidth);
    builder.append(", oldTranslationHeight=");
    builder.append(oldTranslationHeight);
    builder.append(", selectionAreas=");
    builder.append(selectionAreas);
    builder.append(", tempImage=");
    builder.append(tempImage);
    builder.append(", selectingAnnotation=");
    builder.append(selectingAnnotation);
    builder.append(", selectedAreaAction=");
    builder.append(selectedAreaAction);
    builder.append(", dragRectangle=");
    builder.append(dragRectangle);
    builder.append(", dragRectangleOrigin=");
    builder.append(dragRectangleOrigin);
    builder.append(", dragRectangleEndStatus=");
    builder.append(dragRectangleEndStatus);
    builder.append(", areaHighlight=");
    builder.append(areaHighlight);
    builder.append(", allowHighLightInPaint=");
    builder.append(allowHighLightInPaint);
    builder.append(", lastAreaHighlight=");
    builder.append(lastAreaHighlight);
    builder.append(", highlightDrawn=");
    builder.append(highlightDrawn);
    builder.append(", highlightOffscreen=");
    builder.append(highlightOffscreen);
    builder.append(", revertScrollEnabled=");
    builder.append(revertScrollEnabled);
    builder.append(", validateEnabled=");
    builder.append(validateEnabled);
    builder.append(", scrolling=");
    builder.append(scrolling);
    builder.append(", filename=");
    builder.append(filename);
    builder.append(", generaterEnabled=");
    builder.append(generaterEnabled);
    builder.append(", editingAnnotations=");
    builder.append(editingAnnotations);
    builder.append(", processingDisplayUpdate=");
    builder.append(processingDisplayUpdate);
    builder.append(", processingFireDisplayUpdate=");
    builder.append(processingFireDisplayUpdate);
    builder.append(", usePrintBrightness=");
    builder.append(usePrintBrightness);
    builder.append(", printOrCopyVisibleArea=");
    builder.append(printOrCopyVisibleArea);
    builder.append(", maxZoom=");
    builder.append(maxZoom);
    builder.append(", minZoom=");
    builder.append(minZoom);
    builder.append(", annotationInDraw=");
    builder.append(annotationInDraw);
    builder.append(", ia=");
    builder.append(ia);
    builder.append(", maxWidth=");
    builder.append(maxWidth);
    builder.append(", maxHeight=");
    builder.append(maxHeight);
    builder.append(", lastNoneZoomScale=");
    builder.append(lastNoneZoomScale);
    builder.append(", openingDoc=");
    builder.append(openingDoc);
    builder.append(", addScrollAllowed=");
    builder.append(addScrollAllowed);
    builder.append(", keepScroll=");
    builder.append(keepScroll);
    builder.append(", keepScrollPercent=");
    builder.append(keepScrollPercent);
    builder.append(", hScrollPercent=");
    builder.append(hScrollPercent);
    builder.append(", globalCurrentPage=");
    builder.append(globalCurrentPage);
    builder.append(", vScrollPercent=");
    builder.append(vScrollPercent);
    builder.append(", renderer=");
    builder.append(renderer);
    builder.append(", renderSettings=");
    builder.append(renderSettings);
    builder.append(", readOnlyDIB=");
    builder.append(readOnlyDIB);
    builder.append(", asyncDibWorker=");
    builder.append(asyncDibWorker);
    builder.append(", aborting=");
    builder.append(aborting);
    builder.append(", pageChanged=");
    builder.append(pageChanged);
    builder.append(", registered=");
    builder.append(registered);
    builder.append(", spooled=");
    builder.append(spooled);
    builder.append(", skipMouseRelease=");
    builder.append(skipMouseRelease);
    builder.append(", clipCopied=");
    builder.append(clipCopied);
    builder.append(", areaWasZoomed=");
    builder.append(areaWasZoomed);
    builder.append(", renderThread=");
    builder.append(renderThread);
    builder.append(", renderingImageInProcess=");
    builder.append(renderingImageInProcess);
    builder.append(", abortingDIB=");
    builder.append(abortingDIB);
    builder.append(", drawActualImage=");
    builder.append(drawActualImage);
    builder.append(", drawOK=");
    builder.append(drawOK);
    builder.append(", pageLabelNullifier=");
    builder.append(pageLabelNullifier);
    builder.append(", lastPageSize=");
    builder.append(lastPageSize);
    builder.append(", lastPageDiffAspect=");
    builder.append(lastPageDiffAspect);
    builder.append(", oldDisplayBounds=");
    builder.append(oldDisplayBounds);
    builder.append(", oldDisplayArea=");
    builder.append(oldDisplayArea);
    builder.append(", localFilename=");
    builder.append(localFilename);
    builder.append(", draggingSelectedAnnotation=");
    builder.append(draggingSelectedAnnotation);
    builder.append(", draggingSelectedAnnotationItem=");
    builder.append(draggingSelectedAnnotationItem);
    builder.append(", fillingDibLocally=");
    builder.append(fillingDibLocally);
    builder.append(", showNumScroll=");
    builder.append(showNumScroll);
    builder.append(", generatingDib=");
    builder.append(generatingDib);
    builder.append(", setCopyPositions=");
    builder.append(setCopyPositions);
    builder.append(", parent=");
    builder.append(parent);
    builder.append(", hToolbarInitialized=");
    builder.append(hToolbarInitialized);
    builder.append(", imageTools=");
    builder.append(imageTools);
    builder.append(", printing=");
    builder.append(printing);
    builder.append(", printObject=");
    builder.append(printObject);
    builder.append(", lastPage=");
    builder.append(lastPage);
    builder.append(", tipShowing=");
    builder.append(tipShowing);
    builder.append(", printerImageRatio=");
    builder.append(printerImageRatio);
    builder.append(", allowZeroPercent=");
    builder.append(allowZeroPercent);
    builder.append(", showPrintAbort=");
    builder.append(showPrintAbort);
    builder.append(", updatingMagImage=");
    builder.append(updatingMagImage);
    builder.append(", printedFilename=");
    builder.append(printedFilename);
    builder.append(", printArea=");
    builder.append(printArea);
    builder.append(", printWidth=");
    builder.append(printWidth);
    builder.append(", pageLabels=");
    builder.append(Arrays.toString(pageLabels));
    builder.append(", labelColors=");
    builder.append(Arrays.toString(labelColors));
    builder.append(", processingBoundsAction=");
    builder.append(processingBoundsAction);
    builder.append(", printHeight=");
    builder.append(printHeight);
    builder.append(", showStatusEnabled=");
    builder.append(showStatusEnabled);
    builder.append(", imageWasCached=");
    builder.append(imageWasCached);
    builder.append(", showPageLabels=");
    builder.append(showPageLabels);
    builder.append(", printPageLabels=");
    builder.append(printPageLabels);
    builder.append(", extendedStatus=");
    builder.append(extendedStatus);
    builder.append(", serviceTransformation=");
    builder.append(serviceTransformation);
    builder.append(", generateEnabled=");
    builder.append(generateEnabled);
    builder.append(", currentPages=");
    builder.append(Arrays.toString(currentPages));
    builder.append(", fullPages=");
    builder.append(Arrays.toString(fullPages));
    builder.append(", fullFilename=");
    builder.append(fullFilename);
    builder.append(", netCache=");
    builder.append(netCache);
    builder.append(", numPages=");
    builder.append(numPages);
    builder.append(", thumbnail=");
    builder.append(thumbnail);
    builder.append(", doMagUpdate=");
    builder.append(doMagUpdate);
    builder.append(", pageHeaders=");
    builder.append(Arrays.toString(pageHeaders));
    builder.append(", imageHeaders=");
    // imageHeaders must not be null here. Calling entrySet() on a null reference throws
    // NullPointerException, and that ends the whole dump. Arrays passed to Arrays.toString do not
    // have this problem. The entry set is copied into an array so Arrays.toString can print it.
    // For the standard map classes each entry shows as key=value, in the map's own iteration
    // order.
    builder.append(Arrays.toString(imageHeaders.entrySet().toArray()));
    builder.append(", netCacheAborted=");
    builder.append(netCacheAborted);
    builder.append(", drawingAnns1=");
    builder.append(drawingAnns1);
    builder.append(", drawAnnWaitLock=");
    // This lock, like the other locks listed further on, is only printed and never acquired. No
    // read in this method holds any lock. Fields that other threads update can therefore show an
    // out-of-date value, or a mix of values from before and after a change.
    builder.append(drawAnnWaitLock);
    builder.append(", extraRender=");
    builder.append(extraRender);
    builder.append(", printReduction=");
    builder.append(printReduction);
    builder.append(", allowEnhanceDuringPrinting=");
    builder.append(allowEnhanceDuringPrinting);
    builder.append(", printHiRes=");
    builder.append(printHiRes);
    builder.append(", fireDisplayOnRepaint=");
    builder.append(fireDisplayOnRepaint);
    builder.append(", allowNetAbort=");
    builder.append(allowNetAbort);
    builder.append(", displayEvent=");
    builder.append(displayEvent);
    builder.append(", drawEnabled=");
    builder.append(drawEnabled);
    builder.append(", showRenderProgress=");
    builder.append(showRenderProgress);
    builder.append(", viewMode=");
    builder.append(viewMode);
    builder.append(", hideNextRenderProgress=");
    builder.append(hideNextRenderProgress);
    builder.append(", tipTimer=");
    builder.append(tipTimer);
    builder.append(", trialPicAdded=");
    builder.append(trialPicAdded);
    builder.append(", settingScroll=");
    builder.append(settingScroll);
    builder.append(", annotationKeysRegistered=");
    builder.append(annotationKeysRegistered);
    builder.append(", myStatusIsEnabled=");
    builder.append(myStatusIsEnabled);
    builder.append(", trialImage=");
    builder.append(trialImage);
    builder.append(", trialPicBorder=");
    // trialPicBorder is printed as the constant 1. No field is read for it here.
    builder.append(1);
    builder.append(", trialPicWidth=");
    builder.append(trialPicWidth);
    builder.append(", trialPicHeight=");
    builder.append(trialPicHeight);
    builder.append(", lastMagPoint=");
    builder.append(lastMagPoint);
    builder.append(", nsRatio=");
    builder.append(nsRatio);
    builder.append(", paScrollX=");
    builder.append(paScrollX);
    builder.append(", paScrollY=");
    builder.append(paScrollY);
    builder.append(", drawAnThreadProcess=");
    builder.append(drawAnThreadProcess);
    builder.append(", cachePrintedPage=");
    builder.append(cachePrintedPage);
    builder.append(", printedCacheWrite=");
    builder.append(printedCacheWrite);
    builder.append(", printedCachedFilename=");
    builder.append(printedCachedFilename);
    builder.append(", printedCachedFile=");
    builder.append(printedCachedFile);
    builder.append(", printedPageWidth=");
    builder.append(printedPageWidth);
    builder.append(", printedPageHeight=");
    builder.append(printedPageHeight);
    builder.append(", printedPageDestWidth=");
    builder.append(printedPageDestWidth);
    builder.append(", printedPageDestHeight=");
    builder.append(printedPageDestHeight);
    builder.append(", annotRefreshEnabled=");
    builder.append(annotRefreshEnabled);
    builder.append(", waitingForAnnotations=");
    builder.append(waitingForAnnotations);
    builder.append(", stopping=");
    builder.append(stopping);
    builder.append(", trialVis=");
    builder.append(trialVis);
    builder.append(", numVis=");
    builder.append(numVis);
    builder.append(", tempVis=");
    builder.append(tempVis);
    builder.append(", drawingAnnotTool=");
    builder.append(drawingAnnotTool);
    builder.append(", renderText=");
    builder.append(renderText);
    builder.append(", zoomTo100=");
    builder.append(zoomTo100);
    builder.append(", annotationsChanged=");
    builder.append(annotationsChanged);
    builder.append(", browserPrint=");
    builder.append(browserPrint);
    builder.append(", draggingSelDisplayAmountX=");
    builder.append(draggingSelDisplayAmountX);
    builder.append(", draggingSelDisplayAmountY=");
    builder.append(draggingSelDisplayAmountY);
    builder.append(", printClipBounds=");
    builder.append(printClipBounds);
    builder.append(", printingSize=");
    builder.append(printingSize);
    builder.append(", printingImageSize=");
    builder.append(printingImageSize);
    builder.append(", printingButtonThread=");
    builder.append(printingButtonThread);
    builder.append(", boundsThread=");
    builder.append(boundsThread);
    builder.append(", processingBounds=");
    builder.append(processingBounds);
    builder.append(", keepAdjustments=");
    builder.append(keepAdjustments);
    builder.append(", canReleasePageTransformations=");
    builder.append(canReleasePageTransformations);
    builder.append(", drawBehindAnnotEnabled=");
    builder.append(drawBehindAnnotEnabled);
    builder.append(", spoolMessage=");
    builder.append(spoolMessage);
    builder.append(", released=");
    builder.append(released);
    builder.append(", mouseDown=");
    builder.append(mouseDown);
    builder.append(", mouseDownAbsolute=");
    builder.append(mouseDownAbsolute);
    builder.append(", combinePages=");
    builder.append(Arrays.toString(combinePages));
    builder.append(", strCombinedKey=");
    builder.append(strCombinedKey);
    builder.append(", strCombinedStatus=");
    builder.append(strCombinedStatus);
    builder.append(", strCombStatus=");
    builder.append(strCombStatus);
    builder.append(", combineImages=");
    builder.append(combineImages);
    builder.append(", combiningPage=");
    builder.append(combiningPage);
    builder.append(", firstGenerate=");
    builder.append(firstGenerate);
    builder.append(", annHighlightType=");
    builder.append(annHighlightType);
    builder.append(", annDefaults=");
    builder.append(annDefaults);
    builder.append(", booKeyGenerated=");
    builder.append(booKeyGenerated);
    builder.append(", canDrag=");
    builder.append(canDrag);
    builder.append(", tempWorker=");
    builder.append(tempWorker);
    builder.append(", tempSaveWorker=");
    builder.append(tempSaveWorker);
    builder.append(", printingBitStream=");
    builder.append(printingBitStream);
    builder.append(", imageDrawingClipped=");
    builder.append(imageDrawingClipped);
    builder.append(", imageDrawingClippedClear=");
    builder.append(imageDrawingClippedClear);
    builder.append(", apThreadBusy=");
    builder.append(apThreadBusy);
    builder.append(", apuThreadBusy=");
    builder.append(apuThreadBusy);
    builder.append(", settingScrollPercents=");
    builder.append(settingScrollPercents);
    builder.append(", selectedPages=");
    builder.append(Arrays.toString(selectedPages));
    builder.append(", labelArea=");
    builder.append(labelArea);
    builder.append(", temporaryLabelArea=");
    builder.append(temporaryLabelArea);
    builder.append(", lastTemporaryLabelArea=");
    builder.append(lastTemporaryLabelArea);
    builder.append(", strCurrentOpenDoc=");
    builder.append(strCurrentOpenDoc);
    builder.append(", roiWidthLongs=");
    builder.append(roiWidthLongs);
    builder.append(", myInstance=");
    builder.append(myInstance);
    builder.append(", booTopDown=");
    builder.append(booTopDown);
    builder.append(", booOverlay=");
    builder.append(booOverlay);
    builder.append(", frameTitleHeight=");
    builder.append(frameTitleHeight);
    builder.append(", monoRed=");
    builder.append(monoRed);
    builder.append(", abortThumbs=");
    builder.append(abortThumbs);
    builder.append(", grabbedImageId=");
    builder.append(grabbedImageId);
    builder.append(", progressRendered=");
    builder.append(progressRendered);
    builder.append(", monoGreen=");
    builder.append(monoGreen);
    builder.append(", monoBlue=");
    builder.append(monoBlue);
    builder.append(", monoAlpha=");
    builder.append(monoAlpha);
    builder.append(", monoMerge=");
    builder.append(monoMerge);
    builder.append(", monoFirst=");
    builder.append(monoFirst);
    builder.append(", redrawingAnnot=");
    builder.append(redrawingAnnot);
    builder.append(", justChangedMode=");
    builder.append(justChangedMode);
    builder.append(", printCachedHeaderOffset=");
    builder.append(printCachedHeaderOffset);
    builder.append(", printedCacheHeaderOffsetValue=");
    builder.append(printedCacheHeaderOffsetValue);
    builder.append(", docIsLocal=");
    builder.append(docIsLocal);
    builder.append(", printCachedHeaderDone=");
    builder.append(printCachedHeaderDone);
    builder.append(", settingMag=");
    builder.append(settingMag);
    builder.append(", stopBoundsRecursion=");
    builder.append(stopBoundsRecursion);
    builder.append(", autoPrintRes=");
    builder.append(autoPrintRes);
    builder.append(", printVisibleOnly=");
    builder.append(printVisibleOnly);
    builder.append(", tipsEnabled=");
    builder.append(tipsEnabled);
    builder.append(", annotImageOverlay=");
    builder.append(annotImageOverlay);
    builder.append(", myEnhanceState=");
    builder.append(myEnhanceState);
    builder.append(", annContextThread=");
    builder.append(annContextThread);
    builder.append(", saveDibs=");
    builder.append(saveDibs);
    builder.append(", scaleFactor=");
    builder.append(scaleFactor);
    builder.append(", dar=");
    builder.append(dar);
    builder.append(", dBounds=");
    builder.append(dBounds);
    builder.append(", saveError=");
    builder.append(saveError);
    builder.append(", pageSize=");
    builder.append(pageSize);
    builder.append(", renderHihRes=");
    builder.append(renderHihRes);
    builder.append(", renderRes=");
    builder.append(renderRes);
    builder.append(", useRendered=");
    builder.append(useRendered);
    builder.append(", abortPrint=");
    builder.append(abortPrint);
    builder.append(", printAbortTimer=");
    builder.append(printAbortTimer);
    builder.append(", lastPercent=");
    builder.append(lastPercent);
    builder.append(", canRepaintImage=");
    builder.append(canRepaintImage);
    builder.append(", printedVisibleOnly=");
    builder.append(printedVisibleOnly);
    builder.append(", firePrintPage=");
    builder.append(firePrintPage);
    builder.append(", printGenerated=");
    builder.append(printGenerated);
    builder.append(", doEditAnnot=");
    builder.append(doEditAnnot);
    builder.append(", allowPrintHeader=");
    builder.append(allowPrintHeader);
    builder.append(", printHeaderEnabled=");
    builder.append(printHeaderEnabled);
    builder.append(", renderPermitted=");
    builder.append(renderPermitted);
    builder.append(", drawAreaLock1=");
    builder.append(drawAreaLock1);
    builder.append(", renderPageLock=");
    builder.append(renderPageLock);
    builder.append(", lastProcessedBounds=");
    builder.append(lastProcessedBounds);
    builder.append(", drawingAnnotation=");
    builder.append(drawingAnnotation);
    builder.append(", usingDefaultCursor=");
    builder.append(usingDefaultCursor);
    builder.append(", sustainAnnotationSelection=");
    builder.append(sustainAnnotationSelection);
    builder.append(", drawingAnnotationType=");
    builder.append(drawingAnnotationType);
    builder.append(", printWholePage=");
    builder.append(printWholePage);
    builder.append(", numSelectedAnnotations=");
    builder.append(numSelectedAnnotations);
    builder.append(", transMin=");
    builder.append(transMin);
    builder.append(", printHeader=");
    builder.append(printHeader);
    builder.append(", imageTooLargePrintHeaderOverride=");
    builder.append(imageTooLargePrintHeaderOverride);
    builder.append(", printHeaderHeight=");
    builder.append(printHeaderHeight);
    builder.append(", printHeaderFontHeight=");
    builder.append(printHeaderFontHeight);
    builder.append(", printTrailerHeight=");
    builder.append(printTrailerHeight);
    builder.append(", currentTransform=");
    builder.append(currentTransform);
    builder.append(", appliedTransforms=");
    builder.append(appliedTransforms);
    builder.append(", booNormalised=");
    builder.append(booNormalised);
    builder.append(", doShowHighlight=");
    builder.append(doShowHighlight);
    builder.append(", brightness=");
    builder.append(brightness);
    builder.append(", contrast=");
    builder.append(contrast);
    builder.append(", luminance=");
    builder.append(luminance);
    builder.append(", closing=");
    builder.append(closing);
    builder.append(", doneDragRepaint=");
    builder.append(doneDragRepaint);
    builder.append(", justSavedAnnotation=");
    builder.append(justSavedAnnotation);
    builder.append(", lngAutoResWidth=");
    builder.append(lngAutoResWidth);
    builder.append(", lngAutoResHeight=");
    builder.append(lngAutoResHeight);
    builder.append(", boundsTimer=");
    builder.append(boundsTimer);
    builder.append(", getOpenError=");
    builder.append(getOpenError);
    builder.append(", annotationProcessor=");
    builder.append(annotationProcessor);
    builder.append(", annotationProcessorOld=");
    builder.append(annotationProcessorOld);
    builder.append(", pYoffset=");
    builder.append(pYoffset);
    builder.append(", printedTopHeader=");
    builder.append(printedTopHeader);
    builder.append(", pageTransformations=");
    // pageTransformations follows the same rule as imageHeaders. It must be non-null, or this line
    // throws NullPointerException and no string is returned.
    builder.append(Arrays.toString(pageTransformations.entrySet().toArray()));
    builder.append(", reuseSetPageParameters=");
    builder.append(reuseSetPageParameters);
    builder.append(", grabAllowed=");
    builder.append(grabAllowed);
    builder.append(", tipX=");
    builder.append(tipX);
    builder.append(", tipY=");
    builder.append(tipY);
    builder.append(", annotations=");
    builder.append(annotations);
    builder.append(", annCopy=");
    builder.append(annCopy);
    builder.append(", pageModeAnnotations=");
    builder.append(pageModeAnnotations);
    builder.append(", sheetModeAnnotations=");
    builder.append(sheetModeAnnotations);
    builder.append(", mouseInside=");
    builder.append(mouseInside);
    builder.append(", forceAnnotPositions=");
    builder.append(forceAnnotPositions);
    builder.append(", copyingImage=");
    builder.append(copyingImage);
    builder.append(", settingPage=");
    builder.append(settingPage);
    builder.append(", renderThumbAsFull=");
    builder.append(renderThumbAsFull);
    builder.append(", showEnhanceEnabled=");
    builder.append(showEnhanceEnabled);
    builder.append(", clipCopy=");
    builder.append(clipCopy);
    builder.append(", copyStatusEnabled=");
    builder.append(copyStatusEnabled);
    builder.append(", fillingDIBInProgress=");
    builder.append(fillingDIBInProgress);
    builder.append(", editingProperties=");
    builder.append(editingProperties);
    builder.append(", separateThumbnails=");
    builder.append(separateThumbnails);
    builder.append(", customPageCount=");
    builder.append(customPageCount);
    builder.append(", retrieveCustomThumbs=");
    builder.append(retrieveCustomThumbs);
    builder.append(", drawZone=");
    builder.append(drawZone);
    builder.append(", registeredKeys=");
    builder.append(registeredKeys);
    builder.append(", docListener=");
    builder.append(docListener);
    builder.append(", processingExposed=");
    builder.append(processingExposed);
    builder.append(", prefetchedAnnotations=");
    builder.append(prefetchedAnnotations);
    builder.append(", useAnnotationCopy=");
    builder.append(useAnnotationCopy);
    builder.append(", maintainHighlight=");
    builder.append(maintainHighlight);
    builder.append(", fireOpenedEventOnPaint=");
    builder.append(fireOpenedEventOnPaint);
    builder.append(", intLines=");
    builder.append(intLines);
    builder.append(", byteLines=");
    builder.append(byteLines);
    builder.append(", tempIntLines=");
    builder.append(tempIntLines);
    builder.append(", tempByteLines=");
    builder.append(tempByteLines);
    builder.append(", imageAreaZoomed=");
    builder.append(imageAreaZoomed);
    builder.append(", copyingArea=");
    builder.append(copyingArea);
    builder.append(", annotationEncoding=");
    builder.append(annotationEncoding);
    builder.append(", gettingRenderImage=");
    builder.append(gettingRenderImage);
    builder.append(", bandBytes=");
    builder.append(bandBytes);
    builder.append(", bandInts=");
    builder.append(bandInts);
    builder.append(", newTimeType=");
    builder.append(newTimeType);
    builder.append(", newMimeType=");
    builder.append(newMimeType);
    builder.append(", newFullMimeType=");
    builder.append(newFullMimeType);
    builder.append(", newCustomParameterValues=");
    builder.append(newCustomParameterValues);
    builder.append(", startNetTime=");
    builder.append(startNetTime);
    builder.append(", totalNetTime=");
    builder.append(totalNetTime);
    builder.append(", newChecksum=");
    builder.append(newChecksum);
    builder.append(", networkByteCount=");
    builder.append(networkByteCount);
    builder.append(", scrollDragging=");
    builder.append(scrollDragging);
    builder.append(", focusShownAnnotation=");
    builder.append(focusShownAnnotation);
    builder.append(", canSelectAnnotation=");
    builder.append(canSelectAnnotation);
    builder.append(", secureBlankout=");
    builder.append(secureBlankout);
    builder.append(", grayscale=");
    builder.append(grayscale);
    builder.append(", alreadyOutputLog=");
    builder.append(alreadyOutputLog);
    builder.append(", imageBackColor=");
    builder.append(imageBackColor);
    builder.append(", imageForeColor=");
    builder.append(imageForeColor);
    builder.append(", doCopyAnnotations=");
    builder.append(doCopyAnnotations);
    builder.append(", forceShowPrintAbort=");
    builder.append(forceShowPrintAbort);
    builder.append(", showPrintStatusText=");
    builder.append(showPrintStatusText);
    builder.append(", allowXML=");
    builder.append(allowXML);
    builder.append(", description=");
    builder.append(description);
    builder.append(", selectedFindId=");
    builder.append(selectedFindId);
    builder.append(", moveToSelectedFindIdOnPageChange=");
    builder.append(moveToSelectedFindIdOnPageChange);
    builder.append(", selectedFindIndex=");
    builder.append(selectedFindIndex);
    builder.append(", textThread=");
    builder.append(textThread);
    builder.append(", userAdmin=");
    builder.append(userAdmin);
    builder.append(", enablePageSelect=");
    builder.append(enablePageSelect);
    builder.append(", printTransformed=");
    builder.append(printTransformed);
    builder.append(", printingSeparator=");
    builder.append(printingSeparator);
    builder.append(", forcePageReload=");
    builder.append(forcePageReload);
    builder.append(", forceThumbReload=");
    builder.append(forceThumbReload);
    builder.append(", userId=");
    builder.append(userId);
    builder.append(", pageFocus=");
    builder.append(pageFocus);
    builder.append(", updateMagPrefsThread=");
    builder.append(updateMagPrefsThread);
    builder.append(", eventDispatcher=");
    builder.append(eventDispatcher);
    builder.append(", keyDispatcher=");
    builder.append(keyDispatcher);
    builder.append(", paintDispatcher=");
    builder.append(paintDispatcher);
    builder.append(", printAsMono=");
    builder.append(printAsMono);
    builder.append(", autoEnhanceStateEnabled=");
    builder.append(autoEnhanceStateEnabled);
    builder.append(", startedAnnotation=");
    builder.append(startedAnnotation);
    builder.append(", backgroundImage=");
    builder.append(backgroundImage);
    builder.append(", backgroundImages=");
    builder.append(Arrays.toString(backgroundImages));
    builder.append(", overrideImageForeColor=");
    builder.append(overrideImageForeColor);
    builder.append(", overrideImageForeColors=");
    builder.append(Arrays.toString(overrideImageForeColors));
    builder.append(", docIsNewWindow=");
    builder.append(docIsNewWindow);
    builder.append(", redrawAborted=");
    builder.append(redrawAborted);
    builder.append(", redrawAbortedRect=");
    builder.append(redrawAbortedRect);
    builder.append(", annotationsSource=");
    builder.append(annotationsSource);
    builder.append(", backoffPage=");
    builder.append(backoffPage);
    builder.append(", mergeScaleOption=");
    builder.append(mergeScaleOption);
    builder.append(", document=");
    builder.append(document);
    builder.append(", backPage=");
    builder.append(backPage);
    builder.append(", renderTime=");
    builder.append(renderTime);
    builder.append(", sourceLength=");
    builder.append(sourceLength);
    builder.append(", serverVersion=");
    builder.append(serverVersion);
    builder.append(", serverError=");
    builder.append(serverError);
    builder.append(", decompTime=");
    builder.append(decompTime);
    builder.append(", strTempraryLabel=");
    builder.append(strTempraryLabel);
    builder.append(", paintLockLocal=");
    builder.append(paintLockLocal);
    builder.append(", pageLockLocal=");
    builder.append(pageLockLocal);
    builder.append(", magLock=");
    builder.append(magLock);
    builder.append(", saveAnnotLock=");
    builder.append(saveAnnotLock);
    builder.append(", delayedRestartAnnThread=");
    builder.append(delayedRestartAnnThread);
    builder.append(", annotationInDrawSynch=");
    builder.append(annotationInDrawSynch);
    builder.append(", startAnnotationSynch=");
    builder.append(startAnnotationSynch);
    builder.append(", synchedAnnot=");
    builder.append(synchedAnnot);
    builder.append(", delayAnnotationStart=");
    builder.append(delayAnnotationStart);
    builder.append(", mouseIsDragging=");
    builder.append(mouseIsDragging);
    builder.append(", pageWasChanged=");
    builder.append(pageWasChanged);
    builder.append(", clearThumbnails=");
    builder.append(clearThumbnails);
    builder.append(", pageError=");
    builder.append(pageError);
    builder.append(", burnListenerMsgPrefix=");
    builder.append(burnListenerMsgPrefix);
    builder.append(", hasReorderedNoteIdsOnMultiPageImages=");
    builder.append(hasReorderedNoteIdsOnMultiPageImages);
    builder.append(", isAnnotationImageStampHandler=");
    builder.append(isAnnotationImageStampHandler);
    builder.append(", accuratePageCountSupport=");
    builder.append(accuratePageCountSupport);
    builder.append(", clearImage=");
    builder.append(clearImage);
    builder.append(", workaroundForDodgyPrinterDrivers=");
    builder.append(workaroundForDodgyPrinterDrivers);
    builder.append(", redrawBumpThread=");
    builder.append(redrawBumpThread);
    builder.append(", lastBump=");
    builder.append(lastBump);
    builder.append(", updatingPageCount=");
    builder.append(updatingPageCount);
    builder.append(", renderAlpha=");
    builder.append(renderAlpha);
    builder.append(", parentId=");
    builder.append(parentId);
    builder.append(", doGradient=");
    builder.append(doGradient);
    
    // Closes the bracket opened after the class name. A field added to this listing belongs before
    // this line, written as ", name=" followed by its value.
    builder.append("]");
    // A new string is built on every call and nothing is cached. The listing covers 575 fields
    // through 1151 append calls, so the cost grows with every field added.
    return builder.toString();
  }

}
