/*
 * Declares the contract for an image viewing component: integer codes for scaling, rotation and
 * view layout, string keys sharing a CUSTOM_ prefix, magnification limits, and abstract methods
 * for display, printing, annotations, paging, saving and listeners. Every member is either a
 * constant or an abstract method, so the interface holds no state; callers reach an implementation
 * through this type and go through asComponent when they need the AWT Component. Overloads pair a
 * short form with a longer form that takes extra flags. Several methods declare checked exceptions
 * that callers must catch or rethrow.
 */
package ji.image.api;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotationItemDefaults;
import ji.annotate.jiAnnotations;
import ji.awt.jiDimension;
import ji.awt.jiRectangle;
import ji.conversation.control.jiInputRequiredException;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiAttachmentData;
import ji.document.jiDocument;
import ji.document.jiSearchingCriteria;
import ji.filter.jiFilter;
import ji.font.jiFontListItem;
import ji.image.ColorInfo;
import ji.image.ImageOutputStreamGetter;
import ji.image.MergeScale;
import ji.image.jiImageHeader;
import ji.image.jiTransformation;
import ji.image.jiViewState;
import ji.io.jiFile;
import ji.io.jiFileRead;
import ji.net.jiNetCache;
import ji.v1event.jiClientBurnerListener;
import ji.v1event.jiClipEvent;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchEvent;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiJavaScriptEvent;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

/**
 * This interface is used as the main handle for the image component.
 */
public interface jiImageHandler
{
    /**
     * Scale codes. 0 through 3 run consecutively and SCALE_EDGE_TO_EDGE jumps to 10, so code must
     * not treat them as a dense range or use them as array indexes. setScale takes a plain int, so
     * the compiler accepts any value, not only these. Interface fields are implicitly public
     * static final compile-time constants, so their values are inlined into calling classes and a
     * change needs those classes recompiled.
     */
    public static final int SCALE_FTOH = 0;
    
    public static final int SCALE_FTOW = 1;
    
    public static final int SCALE_BEST_FIT = 2;
    
    public static final int SCALE_ZOOM = 3;
    
    public static final int SCALE_EDGE_TO_EDGE = 10;
    
    /**
     * Rotation codes equal their angle in degrees, in steps of 90, so a value can be used directly
     * as degrees. setRotation, setRotationForPage, setRotationAll and getRotation all use plain
     * int, so the type does not limit values to these four.
     */
    public static final int ROTATION_0 = 0;
    
    public static final int ROTATION_90 = 90;
    
    public static final int ROTATION_180 = 180;
    
    public static final int ROTATION_270 = 270;
    
    /**
     * View layout codes, consecutive from 0 to 6, for use with setViewMode and getViewMode.
     * FULLPAGE shares the value 0 with SCALE_FTOH and ROTATION_0, so a bare int does not show
     * which group it belongs to.
     */
    public static final int FULLPAGE = 0;
    
    public static final int THUMBS_WEST = 1;
    
    public static final int THUMBS_NORTH = 2;
    
    public static final int THUMBS_EAST = 3;
    
    public static final int THUMBS_SOUTH = 4;
    
    public static final int THUMBS_ONLY = 5;
    
    public static final int TWO_PAGE = 6;
    
    /**
     * String keys grouped by the CUSTOM_ prefix. Being compile-time constants, they are inlined
     * wherever they are referenced, so renaming a value silently desynchronises any class that is
     * not recompiled.
     */
    public static final String CUSTOM_PAGE_MARKER = "page";
    
    public static final String CUSTOM_THUMBNAIL_MARKER = "thumb";
    
    public static final String CUSTOM_THUMBNAIL_SIZE_MARKER = "thumbsize";
    
    public static final String CUSTOM_SEARCH_MARKER = "search";
    
    public static final String CUSTOM_SEARCH_ENCODING = "searchEnc";
    
    public static final String CUSTOM_QUOTED_PRINTABLE = "qp";
    
    public static final String CUSTOM_SEARCH_LOCAL_ID_MARKER = "lid";
    
    public static final String CUSTOM_SEARCH_CASESENSITIVE_MARKER = "casesensitive";
    
    public static final String CUSTOM_SEARCH_WHOLEWORD_MARKER = "wholeword";
    
    public static final String CUSTOM_SEARCH_CANCEL_MARKER = "cancelsearch";
    
    /**
     * Magnification limits: minMagFactor 2 is below maxMagFactor 25, and zoomTrigger 20 falls
     * between them. setMagFactor takes a plain int, so staying within 2..25 is up to the caller or
     * the implementation.
     */
    public static final int minMagFactor = 2;
    
    public static final int maxMagFactor = 25;
    
    public static final int zoomTrigger = 20;
    
    jiDocument getParentDocument();
    
    void setPrintingSeparator(boolean printingSeparator);
    
    void setPrintOriginalSize(boolean printOriginalSize);
    
    boolean isPrintOriginalSize();
    
    /**
     * Takes four int values followed by two booleans; with six positional primitives, argument
     * order is easy to get wrong at call sites, and the compiler cannot catch a swapped int.
     */
    void setOverlay(boolean booOverlay, int magenta, int cyan, int yellow,
            int alpha, boolean merge, boolean first);
    
    boolean isOverlay();
    
    boolean isEnablePageSelect();
    
    /**
     * Matches the KeyListener method signature, but jiImageHandler extends no interface, so an
     * implementation is not a KeyListener through this type alone.
     */
    void keyPressed(KeyEvent evt);
    
    void showTrial();

    void setEnhanceToolsVisible(boolean enhanceToolsVisible);
    
    void setAnnotateEditAllowed(boolean annotateEditAllowed);
    
    boolean isAnnotateEditAllowed();
    
    void setAnnotToolsVisible(boolean annotToolsVisible);
    
    void setImageToolsVisible(boolean imageToolsVisible);
    
    boolean isImageToolsVisible();
    
    boolean isAnnotToolsVisible();
    
    void setDescription(String str);
    
    String getDescription();
    
    String getPageDescription();
    
    void setAllowEnhanceDuringPrinting(boolean enhance);
    
    void setThumbnail(boolean thumbnail);
    
    boolean isThumbnail();
    
    void setViewMode(int mode);
    
    int getViewMode();
    
    void setGenerateEnabled(boolean generateEnabled);
    
    boolean isGenerateEnabled();
    
    Image getTempImage();
    
    /**
     * Overloaded with a boolean form; the no-argument form is a separate abstract method, so each
     * implementation defines how the two relate.
     */
    boolean isTempImageNull();
    
    boolean isTempImageNull(boolean isGenerateImage);
    
    /**
     * flushTempImageInternal and flushTempImage are two distinct abstract methods with no declared
     * link between them.
     */
    void flushTempImageInternal();
    
    void flushTempImage();
    
    jiImageHeader getImageHeader();
    
    String getFilename();
    
    void releaseImageResources();
    
    void setStopping(boolean stopping);
    
    void setDrawingEnabled(boolean flag);
    
    void setCurrentOpenDoc(jiFileRead file);
    
    void setPrintProcessor(boolean printProcessor);
    
    void setFullPrint(boolean full_print);
    
    boolean isFullPrint();
    
    /**
     * The one-argument form sits beside a form that adds a refreshImage flag; getStates returns
     * the same jiViewState type that both forms accept.
     */
    void setStates(jiViewState state);
    
    void setStates(jiViewState state, boolean refreshImage);
    
    jiViewState getStates();
    
    void setScale(int mode);
    
    void setPageScrollVisible(boolean vis);
    
    boolean isPageScrollVisible();
    
    /**
     * Declares a raw checked Exception, as does reopenRas, so every caller must catch Exception or
     * declare it.
     */
    void temporarilyCloseRas() throws Exception;
    
    void reopenRas() throws Exception;
    
    boolean isRasFile(String filename);
    
    /**
     * Listener registration comes in add/remove pairs taking the same parameter type (page,
     * action, status, JavaScript, display and clip listeners). Removal needs the same reference
     * that was added.
     */
    void removejiPageListener(jiPageListener jpl);
    
	
    void dispatchEvent(jiDispatchEvent je);
    
    void addjiPageListener(jiPageListener jpl);
    
    void removeActionListener(ActionListener al);
    
    void addActionListener(ActionListener al);
    
    int getScale();
    
    void setCursor(Cursor c);
    
    /**
     * Area actions are plain int codes; isAreaAction queries a code and setAreaAction turns the
     * same code on or off through its boolean.
     */
    boolean isAreaAction(int action);
    
    void setAreaAction(boolean set, int action);
    
    void endAreaRectActionUser(int mode);
    
    Point getDragRectangleOrigin();
    
    void setDragRectangleOrigin(Point dragRectangleOrigin);
    
    /**
     * The getter returns a Dimension, while the setter takes width and height as two separate ints
     * rather than a Dimension.
     */
    Dimension getDragRectangle();
    
    void setDragRectangle(int dragWidth, int dragHeight);
    
    int getDragRectangleEndStatus();
    
    void showAreaHighlight();
    
    boolean isClipCopied();
    
    boolean isAreaZoomed();
    
    boolean isHighlighted();
    
    void setClipCopyDone();
    
    void setRenderText(boolean renderText);
    
    /**
     * The int getters getHScroll and getVScroll sit beside double-returning getHScrollAbs and
     * getVScrollAbs; these are separate members, so mixing an int value from one with a double
     * from the other is not declared equivalent.
     */
    void setHScroll(int hScrollPercent);
    
    int getHScroll();
    
    double getHScrollAbs();
    
    void setVScroll(int vScrollPercent);
    
    int getVScroll();
    
    double getVScrollAbs();
    
    /**
     * Zoom is a double here, while scale modes use the int codes above; setZoomRate and
     * getZoomRate are separate members also typed double.
     */
    void setZoom(double zoom);
    
    double getZoom();
    
    boolean isTransparent();
    
    void setKeepScroll(boolean mode);
    
    boolean isKeepScroll();
    
    void setKeepScrollPercent(boolean mode);
    
    boolean isKeepScrollPercent();
    
    void setPrintLabels(boolean mode);
    
    boolean isPrintLabels();
    
    void setShowProgress(boolean mode);
    
    /**
     * zoom100, zoomIn and zoomOut each return a boolean rather than void, so callers can test the
     * outcome of each call.
     */
    boolean zoom100();
    
    void setZoomRate(double d);
    
    double getZoomRate();
    
    boolean zoomIn();
    
    boolean zoomOut();
    
    void setUseRendered(boolean useRendered);
    
    /**
     * setBackground, validate, setCursor, repaint, paint, update, getSize and setEnabled use the
     * same signatures as the java.awt.Component methods. Because this is an interface, none of
     * them is tied to Component unless an implementation also extends it.
     */
    void setBackground(Color color);
    
    void validate();
    
    void setScrollbars(boolean scrollbars);
    
    boolean isScrollbars();
    
    void startScrollLink();
    
    void repaintAfterLast();
    
    void adjustmentValueChanged(AdjustmentEvent e);
    
    void waitForRender();
    
    void waitForRenderOld();
    
    boolean isRenderBusy();
    
    boolean waitForRenderThread();
    
    boolean isGenerateBusy();
    
    /**
     * Takes x and y deltas as ints and returns a boolean result.
     */
    boolean scrollImage(int dx, int dy);
    
    void waitUntilNotBusy();
    
    void scrollNorth();
    
    void scrollSouth();
    
    void scrollWest();
    
    void scrollEast();
    
    /**
     * Returns boolean and takes no argument; it is a different member from setScrollbars(boolean),
     * which differs only in letter case and parameter list.
     */
    boolean setScrollBars();
    
    void setForceShowPrintAbort(boolean b);
    
    boolean isOriginalPDF();
    
    boolean isPDF();
    
    boolean isOriginalDOCX();
    
    boolean isDOCX();
    
    boolean isOriginalPPTX();
    
    boolean isPPTX();

    void updateAnnotationBurnMode();
    
    /**
     * Matches ActionListener.actionPerformed, but jiImageHandler does not extend ActionListener,
     * so passing an implementation where an ActionListener is required needs a cast or an adapter.
     */
    void actionPerformed(ActionEvent evt);
    
    String[] getPageLabels();
    
    Color[] getPageLabelColors();
    
    void setPageLabelNullifier(String pageLabelNullifier);
    
    String getPageLabelNullifier();
    
    /**
     * Takes a parallel pair of arrays. The getters getPageLabels and getPageLabelColors return the
     * same two array types separately; the signature itself ties their lengths together by no
     * means.
     */
    void setLabels(String[] pageLabels, Color[] pageLabelColors);
    
    void resetBounds();
    
    void setOuterBorderStyle(int x);
    
    int getOuterBorderStyle();
    
    void setBorderStyle(int x);
    
    int getBorderStyle();
    
    void setShadowWidth(int x);
    
    int getShadowWidth();
    
    void setDocumentVisible(boolean documentVisible);
    
    boolean getDocumentVisible();
    
    void setAllowRepaint(boolean allowRepaint);
    
    void repaint();
    
    /**
     * paint and update take the Graphics to draw on; paintComponentNow and paintComponentNowAction
     * are further abstract methods with the same single parameter.
     */
    void paint(Graphics g);
    
    void update(Graphics g);
    
    void paintComponentNow(Graphics g);
    
    void paintComponentNowAction(Graphics g);
    
    void setAnnotRefreshEnabled(boolean annotRefreshEnabled);
    
    void setPrintingBitSream(boolean printingBitStream);
    
    boolean isPrintingBitSream();
    
    void setPrintObject(boolean printObject);
    
    void setPrinting(boolean printing);
    
    boolean isPrinting();
    
    boolean isAbortThumbs();
    
    void setAbortThumbs(boolean abortThumbs);
    
    boolean isAborted();
    
    boolean isAbortPrint();
    
    void setPrintingVisibleBands(boolean printingVisibleBands);
    
    void printStart();
    
    void setPrintMono(boolean printMono);
    
    boolean isPrintMono();
    
    void setPrintHeaderFontHeight(int i);
    
    void setPrintHeaderHeight(int printHeaderHeight);
    
    int getPrintHeaderHeight();
    
    void setPrintTrailerHeight(int x);
    
    int getPrintTrailerHeight();
    
    void setPrintGenerated(boolean printGenerated);
    
    void setGeneratingEnabled(boolean generatingEnabled);
    
    boolean isPrintGenerated();
    
    void setPrintAbortTimer(long lastTime);
    
    long getPrintAbortTimer();
    
    void printEnd();
    
    void setPrintedVisibleOnly(boolean printedVisibleOnly);
    
    void setPrintAbort(boolean printAbort);
    
    void nextPrintAbortPic();
    
    void setPrintAbortPic(int start);
    
    void setAutoPrintRes(boolean autoPrintRes);
    
    void setPrintVisibleOnly(boolean printVisibleOnly);
    
    void setPrintWholePage(boolean printWholePage);
    
    boolean isPrintWholePage();
    
    void setEnablePrintHeader(boolean enablePrintHeader);
    
    void setPrintHeader(String printHeader);
    
    void setImageTooLargePrintHeader(String printHeader);
    
    void setAllowPrintHeader(boolean allowPrintHeader);
    
    String getPrintTrailer();
    
    String getPrintHeader(boolean multipleWarning);
    
    void setPrintingSize(jiRectangle r);
    
    jiRectangle getPrintingSize();
    
    void setPrintArea(jiRectangle r);
    
    void setCopyingImage(boolean isCopyingImage, boolean showProgress);
    
    void setClipCopyStatusEnabled(boolean clipCopyStatusEnabled);
    
    void setClipCopy(boolean isClipCopy);
    
    void emptyClipboard();
    
    Object getAnnotationsSource();
    
    void copySourceToClipboardAction(jiDocument document);
    
    void copyToClipboardAction(jiDocument document);
    
    void copyVisibleToClipboardAction(jiDocument document);
    
    void showPrintStatus(String s);
    
    void releasePrintingResources(boolean clean);
    
    /**
     * Eight positional parameters, including three booleans in a row and a trailing boolean;
     * argument order must be checked carefully at call sites because the compiler cannot catch
     * swapped booleans.
     */
    void printPage(Graphics g, int pageIndex, Dimension dims,
            boolean showPrinting, boolean extStat, int orientation,
            Rectangle printClip, boolean printTransformed);
    
    void setFirePrintPage(boolean firePrintPage);
    
    void print(Graphics g);
    
    double getPrinterImageRatio();
    
    void setPrinterImageRatio(double printerImageRatio);
    
    void printDirect(Graphics g);
    
    void setPageSize(jiDimension size);
    
    int getPrintAbortPicTime();
    
    boolean isImageWasCached();
    
    Dimension getRenderedSize();
    
    void clearFilterAbort();
    
    boolean isFilterAborted();
    
    void setClearThumbnailsOnNextOpen(boolean clearThumbnailsOnNextOpen);
    
    /**
     * Declares a raw checked Exception. The Rectangle and ColorInfo parameters are object
     * references, so callers may pass null unless the implementation rejects it.
     */
    Image getRenderedImage(boolean keepDIB, boolean directImage, Rectangle toUse,
            boolean useCache, ColorInfo info) throws Exception;
    
    boolean isGettingRenderedImage();
    
    /**
     * Also declares a raw checked Exception, unlike flushDIBs, which declares none.
     */
    void getDIBOnly(boolean useJIRenderWorker) throws Exception;
    
    void flushDIBs();
    
    void resetCurrentPage();
    
    void flushRenderedImage();
    
    void clearImage();
    
    int getNumAnnotations(int pageNumber, int type);
    
    jiAnnotationItem getAnnotationOnLabel(String key);
    
    void setShowPrintStatus(boolean showPrintStatus);
    
    void setAnnotationEncoding(String annotationEncoding);
    
    /**
     * Reference sizes are set and read per annotation item as doubles, with separate width and
     * height members.
     */
    void setAnnotRefSizeW(jiAnnotationItem annot, double w);
    
    void setAnnotRefSizeH(jiAnnotationItem annot, double h);
    
    double getAnnotRefSizeW(jiAnnotationItem annot);
    
    double getAnnotRefSizeH(jiAnnotationItem annot);
    
    void setPrintVisHighRes(boolean printVisHighRes);
    
    boolean isPrintVisHighRes();
    
    void setPrintOrCopyVisibleArea(boolean isPrintOrCopyVisibleArea);
    
    boolean isPerformanceLogging();
    
    void updateMagnifierInThread();
    
    void setDrawActualImage(boolean drawActualImage);
    
    void clearTemporaryLabel();
    
    void setRenderHihRes(boolean renderHighRes);
    
    /**
     * The plain form declares no checked exception, while drawImageAreaWorker with the same
     * parameters declares InterruptedException, so only callers of the worker form must handle
     * interruption.
     */
    void drawImageArea(Graphics g, Rectangle drawArea, boolean updateImage);
    
    void drawImageAreaWorker(Graphics g, Rectangle drawArea, boolean updateImage)
    throws InterruptedException;
    
    void setNSRatio(double d);
    
    double getNSRatio();
    
    void setPAScroll(int x, int y);
    
    int getPAScrollX();
    
    int getPAScrollY();
    
    void setCachePrintedPage(boolean cachePrintedPage, Dimension dim);
    
    void drawCachedPrintedImage(Graphics g, Rectangle destImage, Dimension size);
    
    Rectangle getImageDisplayArea();
    
    Rectangle getImageVisibleArea();
    
    jiRectangle getPrintArea();
    
    boolean hasSomeAnnotations();
    
    boolean hasSomeAnnotationsOnPage(int page);
    
    boolean hasSomeDisplayableAnnotations(boolean forPrint);
    
    boolean hasSomeDisplayableAnnotations(boolean forPrint,
            boolean wantBlankout);
    
    /**
     * The query form declares a raw checked Exception, while processAnnotationKey and
     * processAnnotationKeyQueue with the same KeyEvent parameter declare none.
     */
    boolean isProcessAnnotationKey(KeyEvent keyEvent) throws Exception;
    
    void processAnnotationKey(KeyEvent keyEvent);
    
    void processAnnotationKeyQueue(KeyEvent keyEvent);
    
    int getKeyEventCount();
    
    /**
     * Three ways to obtain annotations: no argument, a page number, or getAnnotationsCopy. They
     * are distinct members, and nothing in the declarations says which one returns a shared
     * instance.
     */
    jiAnnotations getAnnotations();
    
    jiAnnotations getAnnotations(int pageNumber);
    
    jiAnnotations getAnnotationsCopy();
    
    void setAllowXML(boolean allowXML);
    
    boolean isAllowXML();
    
    /**
     * Returns a boolean; the merge flag and the untyped Object source are passed through with the
     * new jiAnnotations.
     */
    boolean setAnnotations(jiAnnotations newAnnotations, Object annotationsSource,
            boolean merge);
    
    void setUserId(String u);
    
    String getUserId();
    
    void setUserAdmin(boolean t);
    
    boolean isUserAdmin();
    
    void setPageError(boolean pageError);
    
    boolean isPageError();
    
    void setItemDefaults(jiAnnotationItemDefaults itemDefaults);
    
    jiAnnotationItemDefaults getItemDefaults();
    
    void setHighlightType(int highlightType);
    
    int getHighlightType();
    
    void clearAnnotationHistories();
    
    /**
     * Deletion has three overloads: by String label here, and by jiAnnotationItem with or without
     * the fireEvnt and sendJS flags further down.
     */
    boolean deleteAnnotation(String label);
    
    boolean deleteAllAnnotations(int type, int pageNo);
    
    boolean addAnnotation(String id, String annotStr);
    
    /**
     * The third String is the encoding of annotStr, passed alongside it, and redraw is a separate
     * flag.
     */
    boolean modifyAnnotation(String label, String annotStr, String encoding,
            boolean redraw);
    
    void redrawPage(boolean updateThumb);
    
    /**
     * Eleven positional parameters, including three consecutive Strings after label; argument
     * order is easy to confuse, and the compiler cannot flag swapped Strings.
     */
    boolean startAnnotation(int type, Color onColor, Color offColor,
            String pattern, jiFontListItem font, int align, int width, String label,
            String tags, String assocLabel, jiAnnotationItemDefaults annotDefs);
    
    int getDrawingAnnotationType();
    
    /**
     * saveAnnotation has three overloads: one boolean, two booleans, and an item with two
     * booleans. The one-boolean and two-boolean forms differ only in arity, so dropping an
     * argument silently selects a different overload.
     */
    void saveAnnotation(boolean fromServer);
    
    void saveAnnotation(boolean force, boolean finishedAction);
    
    void saveAnnotation(jiAnnotationItem annotationItem, boolean force,
            boolean finishedAction);
    
    void saveAnnotationActive(boolean draw);
    
    void saveAnnotationInDraw(boolean interruptAnnotationEdit,
            boolean finishedAction, jiAnnotationItem annotationItem);
    
    void saveAnnotationGeneral(jiAnnotationItem annotationItem,
            boolean interruptAnnotationEdit);
    
    boolean isSustainAnnotation();
    
    void setSustainAnnotation(boolean sustainAnnotation);
    
    boolean isSelectingAnnotation();
    
    void endAnnotationSelection();
    
    void endAnnotation();
    
    void clearProcessingAnnotation();
    
    /**
     * The boolean form overloads the no-argument endAnnotation above.
     */
    void endAnnotation(boolean justDeleteInProcess);
    
    void setAnnotationEditor(boolean annotationEditor);
    
    boolean isAnnotationEditor();
    
    /**
     * Pages can be selected one at a time with a boolean, or all at once through a boolean array
     * in selectPages.
     */
    void selectPage(int pageNum, boolean selected);
    
    void selectPageFocus(int pageNum);
    
    int getSelectPageFocus();
    
    void selectPages(boolean[] selectedPages);
    
    void clearSelection();
    
    void setUseCustomThumbs(boolean useCustomThumbs);
    
    void setUseCustomPageCount(int customNumPages, boolean accurate);
    
    boolean isDocLocal();
    
    /**
     * Sixteen parameters, several typed Object or Object arrays, with a raw checked Exception. The
     * array parameters use C-style declarators, which Java accepts as equivalent to Object[].
     */
    void setDocument(jiFileRead jfr, String cacheFilename,
            Object fileNetDocObj, LocalDocumentSource source,
            Object fileNetPageObjs[], Object fileNetPageLabels[],
            boolean containerRefreshed, jiFilter handler, jiImageHeader header,
            jiNetCache ic, String filePassword, Object applet,
            boolean useengine, boolean forceEncoding) throws Exception;
    
    void saved(String fileName, int page);
    
    void setJSEnabled(boolean jsEnabled);
    
    Dimension getRenderedPageSize();
    
    /**
     * registerDocument, documentInUse and unregisterDocument all key on the same filename String,
     * so callers must pass identical strings for the three to match.
     */
    void registerDocument(String filename);
    
    boolean documentInUse(String filename);
    
    void unregisterDocument(String filename);
    
    /**
     * Per-page transformations are held in a map keyed by boxed Integer page numbers;
     * getPageParameters returns the same map type that the setter accepts.
     */
    void setPageParameters(Map<Integer, jiTransformation> p);
    
    void reuseSetPageParameters();
    
    Map<Integer, jiTransformation> getPageParameters();
    
    int getRotationTransformation(int pageNumber);
    
    int getFlipTransformation(int pageNumber);
    
    Object getCurrentPageObject();
    
    String[] getPageObjects();
    
    jiFileRead getCurrentOpenFilename();
    
    String getMimeType();
    
    void setClipCopyArea(boolean selectingClipCopyArea);
    
    void setClipCopyTextArea(boolean selectingClipCopyAreaForText);
    
    void setClipCopyTextLines(boolean selectingClipCopyTextAreaForLines);
    
    void setCheckLastpPageCached(boolean b);
    
    void close();
    
    void clearRenderedCache();
    
    void setCanReleasePageTransformations(boolean canReleasePageTransformations);
    
    boolean isOpen();
    
    void setDrawEnabled(boolean drawEnabled);
    
    boolean isDrawEnabled();
    
    boolean isMultipleFiles();
    
    LocalDocumentSource currentLocalFile();
    
    jiImageHeader getImageHeader(int pageNum);
    
    /**
     * Declares a raw checked Exception; initGeneration and doRun declare none.
     */
    void generate(boolean force) throws Exception;
    
    void initGeneration();
    
    void doRun(int pageNumber, boolean keepThread);
    
    boolean isGeneratingDib();
    
    void setGeneratingDib(boolean generatingDib);
    
    void setPrintedFilename(String printedFilename);
    
    /**
     * Brightness, contrast and luminance each have single setters and getters, and
     * setImageParameters sets all three in one call; getImageMidpoint has no matching setter.
     */
    int getBrightness();
    
    int getContrast();
    
    int getImageMidpoint();
    
    int getLuminance();
    
    void setBrightness(int i);
    
    void setContrast(int i);
    
    void setLuminance(int i);
    
    void setImageParameters(int brightness, int contrast, int luminance);
    
    void redraw(boolean clearStates);
    
    void redraw(boolean clearStates, boolean resetImage);
    
    boolean isImageDrawn();
    
    void useNewColorModel();
    
    void setKeepPageAdjustments(boolean b);
    
    boolean isKeepPageAdjustments();
    
    void resetPage();
    
    jiFilter getFilter();
    
    void setForceThumbLoad();
    
    void saveAnnotationsForPage(int pageNum);
    
    void saveAnnotationsForPage(int pageNum, boolean force);
    
    void reloadAnnotationsForFindResults(int pageNum);
    
    /**
     * Returns a List of boxed Integers for the given parent id.
     */
    List<Integer> removeFindSelections(String parentId);
    
    void showNextFindResult(int page, int findIndex,
            long findId, boolean focusOnly);
    
    /**
     * Both setPage overloads declare a raw checked Exception; the three-argument form adds
     * forceReload.
     */
    void setPage(int page, int total) throws Exception;
    
    void setPage(int pageNumber, int total, boolean forceReload) throws Exception;
    
    boolean isThumbnailImageFileInCache(int pageNum);
    
    /**
     * Builds a java.net.URL from the search criteria and a cancel flag.
     */
    URL getServerSearchURL(jiSearchingCriteria data,
            boolean isCancelOperation);
    
    Object getCustomPage(int pageNumber, boolean getThumb);
    
    LocalDocumentSource getCacheFile();
    
    void setMergeOption(MergeScale option);
    
    MergeScale getMergeOption();
    
    /**
     * A single background image plus page pairs with setBackgroundImages, which takes an array and
     * a page; the images are typed as plain Object.
     */
    void setBackgroundImage(Object backgroundImage, int backPage);
    
    boolean isBackgroundImageEnabled();
    
    void setBackgroundImageEnabled(boolean backgroundImageEnabled);
    
    int getBackgroundPage();
    
    Object getBackgroundImage();
    
    Object[] getBackgroundImages();
    
    boolean hasBackgroundImage();
    
    void setBackgroundImages(Object o[], int backgroundPage);
    
    int getPixelDepth();
    
    /**
     * Takes a listener, a message prefix String and two int bounds in order: start then end.
     */
    void setBurnListener(jiClientBurnerListener burner, String msgPrefix,
            int startComplete, int endComplete);
    
    String getSaveError();
    
    boolean isSave();
    
    boolean isTIFCompatible();
    
    int getPage();
    
    /**
     * Overloaded with a boolean form; the Rectangle form pairs with getDisplayBounds.
     */
    void setDisplayBounds(Rectangle bounds);
    
    Rectangle getDisplayBounds();
    
    void setDisplayBounds(boolean partialOK);
    
    void setIPHints();
    
    void setAutoEnhanceStateEnabled(boolean autoEnhance);
    
    Point getDisplayPoint(Point p, Rectangle r);
    
    Rectangle getVisRect();
    
    double getXRes();
    
    double getYRes();
    
    void setPrintReduction(double printReduction);
    
    void getDisplayParameters();
    
    Rectangle calculateVisRect();
    
    Dimension getSize();
    
    /**
     * Image point lookups come as two-int and two-int-plus-Rectangle overloads; the rotated and
     * unrotated variants below are separate members.
     */
    Point getImagePoint(int x, int y);
    
    Point getImagePoint(int x, int y, Rectangle r);
    
    Rectangle getUnrotatedImageRect(Rectangle inRect, boolean accountForScrollBars);
    
    Rectangle getDisplayArea();
    
    Point getUnrotatedImagePoint(int x, int y);
    
    long getSourceLength();
    
    String getServerVersion();
    
    String getServerUserVersion();
    
    String getServerError();
    
    long getRenderTime();
    
    long getDecompressionTime();
    
    Point getRotatedImagePoint(int x, int y);
    
    Point getRotatedDisplayPoint(int x, int y);
    
    /**
     * Unlike the two-int form above it, this overload takes long coordinates and a jiRectangle.
     */
    Point getRotatedDisplayPoint(long x, long y, jiRectangle r);
    
    Dimension getImageSize();
    
    Rectangle getImageRect(Rectangle rect, Rectangle distFromOrigin);
    
    /**
     * The mouse methods match MouseListener and MouseMotionListener signatures, but the interface
     * extends neither, so implementations need a cast or adapter to register as those listeners.
     */
    void mouseClicked(MouseEvent evt);
    
    void setMouseInside(boolean mouseInside);
    
    void mouseEntered(MouseEvent evt);
    
    void mouseReleased(MouseEvent evt);
    
    boolean isMouseDown();
    
    void setMouseDown(boolean mouseDown);
    
    void zoomImageArea(Rectangle imageArea, boolean gotoEnabled, int timeout);
    
    void setZoomAreaRect(int x, int y, int w, int h);
    
    void zoomAreaAction(boolean reset, boolean paste, boolean forceNorm);
    
    int getRenderWidth();
    
    int getRenderHeight();
    
    long getImageHeight();
    
    boolean isText();
    
    boolean isTextLimited();
    
    double getImageXResolution();
    
    double getImageYResolution();
    
    long getImageWidth();
    
    boolean isUndo();
    
    void setServiceTransformation(String path);
    
    String getTransformationHistory();
    
    String getUndoHelp();
    
    void undo();
    
    void mouseExited(MouseEvent evt);
    
    void requestFocus2();
    
    void mousePressed(MouseEvent evt);
    
    boolean isDraggingSelectedAnnotation();
    
    void mouseDragged(MouseEvent evt);
    
    /**
     * Returns a boolean and carries a force flag beside the x and y ints.
     */
    boolean moveImage(int x, int y, boolean force);
    
    String getSelectedAnnotations();
    
    /**
     * Returns an array of items for the given page; getSelectedAnnotations instead returns a
     * single String.
     */
    jiAnnotationItem[] getSelectedAnnotationsArray(int pageToUse);
    
    void mouseMoved(MouseEvent evt);
    
    
    void editStickyNote(jiAnnotationItem annot, boolean doCommitStickyNote,
            boolean doActivateNote);
    
    void closeStickyNoteDialogs();
    
    boolean isFillingDIB();
    
    void cancelDialog(boolean selectingAnnotation);
    
    void toggleAnnotationBurnAction(jiAnnotationItem item, boolean doBurn);
    
    int prefetchFont(jiAnnotationItem annot, jiFontListItem annotFont);
    
    void toggleAnnotationBurn(jiAnnotationItem annot, boolean doBurn);
    
    void setAnnotationsChanged(boolean mode);
    
    void fireAnnotationUpdated(jiAnnotationItem annot);
    
    boolean deleteAnnotation(jiAnnotationItem annot);

    boolean deleteAnnotation(jiAnnotationItem annot, boolean fireEvnt,
            boolean sendJS);
    
    void resizeAnnotation(jiAnnotationItem annot, double scale,
            jiImageHeader header);
    
    boolean selectAnnotation(String label);
    
    void selectAnnotationsOnPage();
    
    void setSelectEnabled(boolean selectEnabled);
    
    void showPageStatusAction(int pageNumber);
    
    void refreshPageCount(boolean recursive, boolean isWorkSheet);
    
    void updatePage(int newPage, int index);
    
    boolean isUsingCustomPages();
    
    int getNumPages();
    
    boolean isMultiPage();
    
    /**
     * The three-argument overload takes an accuracy flag, a page count and a status flag, while
     * the no-argument form takes nothing.
     */
    int getNumPages(boolean accurate, int pages, boolean reportStatus);
    
    void statusChanged(jiStatusEvent se);
    
    void setDocListenerStatus(jiStatusListener docListener,
                    jiStatusEvent se);
    
    void setEnableStatus(boolean enableStatus);
    
    void showStatus(String s);
    
    void showPercent(int i);
    
    void setStatus(jiStatusEvent event);
    
    boolean isUpdatingPageCount();
    
    void removejiStatusListener(jiStatusListener statusListener);
    
    void addjiStatusListener(jiStatusListener statusListener);
    
    void setImageGrayscale(boolean grayscale);
    
    boolean isImageGrayscale();
    
    Color getImageBackColor();
    
    void setImageBackColor(Color imageBackColor);
    
    Color getImageForeColor();
    
    void setOverrideImageForeColor(Color overrideImageForeColor);
    
    Color getOverrideImageForeColor();
    
    void setOverrideImageForeColors(Color overrideImageForeColors[]);
    
    Color[] getOverrideImageForeColors();
    
    Color getImageForeColorForThisImage();
    
    void setImageForeColor(Color imageForeColor);
    
    void setImageOverlay(boolean imageOverlay);
    
    /**
     * The bulk transforms take a boolean array of selected pages; the per-page forms take a single
     * page number instead.
     */
    void setRotationAll(int rotation, boolean burn, boolean selectedPages[]);
    
    /**
     * Its last parameter is an unnamed-purpose boolean b after the selectedPages array, so
     * argument order needs care at call sites.
     */
    void setFlipAll(boolean horizontal, int totalPages,
            boolean selectedPages[], boolean b);
    
    void setFlipVerticallyAll(boolean total, boolean selectedPages[]);
    
    void setFlipHorizontallyAll(boolean horizontal, boolean selectedPages[]);
    
    void setInvertAll(boolean val, boolean selectedPages[]);
    
    void setRotationForPage(int rotation, int page, boolean repaint);
    
    boolean isFilenetPageRotationAnnotationsUpdated();
    
    boolean isAnnotationsUpdated();
    
    boolean hasAnnotationsOutOfBounds();
    
    void setRotation(int rotation, boolean repaint);
    
    int getFlip();
    
    void setFlip(int flip, boolean repaint);
    
    int getRotation();
    
    void rotateRelative(int page, int rotation);
    
    void rotateRelativeAll(boolean relativeZoom, int rotationAmount,
            boolean selectedPages[]);
    
    void flipRelative(int page, int flip);
    
    void flipRelativeAll(boolean horizontal, int flipAmount,
            boolean selectedPages[]);
    
    void setDraggingEnabled(boolean draggingEnabled);
    
    boolean isDraggingEnabled();
    
    boolean isDragging();
    
    void setInvert(boolean val);
    
    void newEnhanceState(boolean isPrinting);
    
    /**
     * setEnhanceStateAndMode comes in two-argument and three-argument forms, the latter adding
     * redraw; setEnhanceState takes four arguments in a different order, with state first.
     */
    void setEnhanceStateAndMode(boolean enhance, int state);
    
    void setEnhanceStateAndMode(boolean enhance, int state,
            boolean redraw);
    
    void setEnhanceState(int state, boolean redraw, boolean viaToggle,
            boolean enhanceModeChanged);
    
    void setNewWindow(boolean newWindow);
    
    boolean isNewWindow();
    
    int getEnhanceState();
    
    /**
     * Overloaded with a two-boolean form.
     */
    void setEnhance(boolean enhance);
    
    void setEnhance(boolean b, boolean c);
    
    boolean isBurnMode();
    
    boolean isShowAnnots();
    
    boolean isShowBurnOnlyAnnots();
    
    void setShowAnnots(boolean showAnnots);
    
    void setShowBurnOnlyAnnots(boolean showBurnOnlyAnnots);
    
    void regenerateAnnotations();
    
    boolean isEnhance();
    
    void setEnabled(boolean enabled);
    
    void setEnabled(boolean enabled, boolean updateToolsFlag);
    
    boolean isEnabled();
    
    void setAllowNetAbort(boolean b);
    
    boolean isAllowNetAbort();
    
    void abortNetCacheStart();
    
    void abortNetCacheEnd();
    
    /**
     * abort, abortRender and abortForReal each return a boolean; only abortForReal takes an
     * argument.
     */
    boolean abort();
    
    boolean abortRender();
    
    boolean abortForReal(boolean abortViewer);
    
    jiDimension getPageDimension(jiDimension pageSize, int resolution);
    
    void resetImage();
    
    void removeJSListener(jiJavaScriptListener jsListener);
    
    void addJSListener(jiJavaScriptListener jsListener);
    
    /**
     * Spelled with a capital A, unlike addJSListener; it takes another jiImageHandler as its
     * argument rather than a listener.
     */
    void AddJSListeners(jiImageHandler component);
    
    /**
     * Both fireJSEvent overloads return a String, one built from an int type and text, the other
     * from a ready jiJavaScriptEvent.
     */
    String fireJSEvent(int eventType, String annotationText);
    
    String fireJSEvent(jiJavaScriptEvent jse);
    
    boolean isSourceImageArea(EventObject evt);
    
    void removejiDisplayListener(jiDisplayListener jpl);
    
    void addjiDisplayListener(jiDisplayListener jpl);
    
    void removejiClipListener(jiClipListener jcl);
    
    void addjiClipListener(jiClipListener jcl);
    
    void setBusy(boolean flag, String s);
    
    void fireDisplayUpdate(jiDisplayEvent dse);
    
    void fireClipUpdate(jiClipEvent evt);
    
    void removeAnnotations();
    
    void clearAnnotations();
    
    void clearAnnotationsCopy();
    
    void releaseResources();
    
    boolean isRenderingPage();
    
    void waitForImageRender();
    
    void waitForRenderEnd();
    
    void setRenderPermitted(boolean renderPermitted);
    
    /**
     * The int magnification is meant to be read against minMagFactor and maxMagFactor declared
     * above; the Object parameter is untyped.
     */
    void setMagFactor(int magFactor, Object magSource);
    
    int getMagFactor();
    
    /**
     * Width, height and overall size each have increase and decrease members with no parameters.
     */
    void increaseMagnifierWidth();
    
    void decreaseMagnifierWidth();
    
    void increaseMagnifierHeight();
    
    void decreaseMagnifierHeight();
    
    void increaseMagnifierSize();
    
    void decreaseMagnifierSize();
    
    void setMagBounds(Rectangle r, Object magSource);
    
    Rectangle getMagBounds(Object magSource);
    
    boolean isMagnifier();
    
    void setMagnifier(boolean magnifier, boolean frameOpen);
    
    void hideMagnifier();
    
    void showMagnifier();
    
    void updateMagnifier(Point newPoint);
    
    void setPDFPixelDepth(int pdfPixelDepth);
    
    void setForcePageReload(boolean forcePageReload);
    
    void forcePageReload();
    
    void checkOutOfBoundsAnnotationCoordinates();
    
    int getPDFPixelDepth();
    
    /**
     * PDF resolution, pixel depth and the auto-limit memory value are plain ints, each with its
     * own setter and getter.
     */
    void setPDFResolution(int pdfResolution);
    
    int getPDFResolution();
    
    void setAutoLimitPDFResolution(boolean autoLimitPDFResolution);
    
    boolean isAutoLimitPDFResolution();
    
    void setAutoLimitPDFMemoryValue(int autoLimitPDFMemoryValue);
    
    int getAutoLimitPDFMemoryValue();
    
    void setShowGridlines(boolean showGridlines);
    
    boolean isShowGridlines();
    
    void setSheetViewMode(boolean sheetViewMode);
    
    boolean isSheetViewMode();
    
    boolean isForcedPageMode();
    
    void createPageModeAnnotation(jiAnnotationItem sheetAnnot);
    
    /**
     * Takes the page-mode item first and the sheet-mode item second; createPageModeAnnotation
     * takes only the sheet item.
     */
    void createSheetModeAnnotation(jiAnnotationItem pageAnnot,
            jiAnnotationItem sheetAnnot);
    
    void switchToPageModeAnnotations();
    
    void switchToSheetModeAnnotations();
    
    void setShowHiddenCells(boolean showHiddenCells);
    
    boolean isShowHiddenCells();
    
    void showHiddenCells();
    
    void hideHiddenCells();
    
    /**
     * The hiding flag sets the direction of the adjustment for the given jiAnnotations.
     */
    void adjustAnnotationsForHiddenCells(jiAnnotations annotations,
            boolean hiding);
    
    long getLastRenderedImageChecksum();
    
    jiTransformation getPageTransformation(int page);
    
    void setFillingDibFlag(boolean fillingDibFlag);

    /**
     * The create flag is passed with the page number; callers should be ready for the returned
     * reference to be null when create is false, unless the implementation guarantees otherwise.
     */
    jiAnnotationItem getFileNetPageRotationAnnotation(int page,
            boolean create);
	
    int getFullImageRotation();
    
    void setPageRotationAnnotation(jiAnnotationItem annot);
    
    int getFullImageFlip();

    void initGUI();
    
    /**
     * First of three save overloads, all returning boolean[] and declaring
     * jiInputRequiredException. This one ends with int rotate and int inFormat before printingJob
     * and crossDoc.
     */
    boolean[] save(boolean[] annotOutputs, jiFile fileName, Object volumeID,
            boolean warnOverwrite, boolean asTiff, boolean useServerOpt,
            int rotate, int inFormat, boolean printingJob, Properties crossDoc)
            throws jiInputRequiredException;
    
    /**
     * Same leading six parameters as the previous overload, but a Rectangle and a boolean replace
     * the two ints, so the argument types select which one is called.
     */
    boolean[] save(boolean[] annotOutputs, jiFile fileName, Object volumeID,
            boolean warnOverwrite, boolean asTiff, boolean useServerOpt,
            Rectangle selScaleRect, boolean pdfTrimBoxUsed, boolean printingJob,
            Properties crossDoc) throws jiInputRequiredException;
    
    /**
     * The third save overload differs in more than the tail: it takes a save-page array, a forced
     * format Object, thirteen parameters in all, and a status listener.
     */
    boolean[] save(boolean[] savePages, jiFile outfile, Object forceSaveFormat,
            boolean forceSaveType, boolean colorPreserve, boolean thumbnailSave,
            Rectangle area, boolean margins, boolean annotate,
            Properties props, double zoomFac, int angle,
            jiStatusListener statusListener) throws jiInputRequiredException;

    /**
     * The declared way to get the AWT Component from this type; the Component-like methods above
     * do not make a jiImageHandler a Component.
     */
    Component asComponent();

    Component initializeHToolbar();

    /**
     * Takes twenty-six parameters with a raw checked Exception; checkAnnotationsVersion below has
     * the identical parameter list but returns a jiImageHeader instead of void.
     */
    void checkAnnotationParsing(jiFilter parser, jiImageHeader h,
            Object fileNetDocObj, jiFileRead jfr, String cacheFilename,
            LocalDocumentSource source, jiStatusListener listener,
            boolean isFileNet, jiDocument document, String xmlObj, String node,
            String pageLabel, boolean toServer, int parseMode, int page,
            int numPages, boolean to16ColorBurn, int pageScaleOption,
            Dimension pageScaleDim, boolean isSave, boolean threadedHiRes,
            boolean isDestroyable, Map<String, String> requestHeader,
            boolean removeAllAnnotations, boolean synchronous,
            boolean regenerating) throws Exception;
    
    jiImageHeader checkAnnotationsVersion(jiFilter parser, jiImageHeader header,
            Object fileNetDocObj, jiFileRead jfr, String cacheFilename,
            LocalDocumentSource source, jiStatusListener listener,
            boolean isFileNet, jiDocument document, String xmlObj, String node,
            String pageLabel, boolean toServer, int parseMode, int page,
            int numPages, boolean to16ColorBurn, int pageScaleOption,
            Dimension pageScaleDim, boolean isSave, boolean threadedHiRes,
            boolean isDestroyable, Map<String, String> requestHeader,
            boolean removeAllAnnotations, boolean synchronous,
            boolean regenerating) throws Exception;

    /**
     * Declares a raw checked Exception; the stream comes from the supplied getter, together with a
     * tile Rectangle and a transparency Color.
     */
    void saveToImage(ImageOutputStreamGetter outStreamGetter, Rectangle burnTile,
            Color transparencyColor) throws Exception;

    void setNotAborted();
    
    /**
     * Takes a C-style Object array declarator, equivalent to Object[].
     */
    void setPageArray(Object pages[]);
    
    /**
     * Draw the trial logo over the image.
     */
    void drawTrialLogo();

    jiAttachmentData[] getAttachmentData();

}
