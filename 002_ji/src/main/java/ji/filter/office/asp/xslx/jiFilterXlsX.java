package ji.filter.office.asp.xslx;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.concurrent.locks.Lock;

import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotationLayout;
import ji.annotate.jiAnnotations;
import ji.awt.jiKeyEnumeration;
import ji.awt.jiPoint;
import ji.awt.jiRectangle;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiAbstractConfig;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.jiAbstractFilter;
import ji.filter.jiChildFilter;
import ji.filter.jiChildFilterProvider;
import ji.filter.jiEmbeddedImageDecoder;
import ji.filter.jiFilter;
import ji.filter.jiFilterAnnotationsMigrateable;
import ji.filter.jiFilterContext;
import ji.filter.jiFilterFactory;
import ji.filter.jiFilterVersion;
import ji.filter.jiWorksheetFilter;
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

public class jiFilterXlsX
  extends jiFilterOffice
  implements jiWorksheetFilter, jiFilterVersion, jiFilterAnnotationsMigrateable, jiChildFilterProvider
{
  private static final String    logPrefix         = "[MSExcel] ";
  private static final String    filterName        = "Excel Filter";
  public static final String     moduleName        = "Microsoft Excel";
  public static final String     formatXls         = "Microsoft Excel 1997-2003";
  public static final String     formatXlsx        = "Microsoft Excel 2007";
  public static final String     mimeTypeXls       = "xls";
  public static final String     mimeTypeXlsm      = "xlsm";
  public static final String     mimeTypeXlsx      = "xlsx";
  public static final String     fullMimeTypeXlsNonStd = "application/msexcel";                                  // slightly non-standard but we tolerate
  public static final String     fullMimeTypeXls   = "application/vnd.ms-excel";
  public static final String     fullMimeTypeXlsx  = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
  jiFilterContext                parent;

  private static final String[]  arSupportedExtensions = { mimeTypeXls, mimeTypeXlsm, mimeTypeXlsx };
  private static final String[]  arSupportedMimeTypes  = { fullMimeTypeXls, fullMimeTypeXlsNonStd, fullMimeTypeXlsx };
  
  private boolean forcedPageMode = false;
  private boolean forcedPageModeSet = false;  // performance optimisation

  // Constructors -------------------------------------------------------------------
  
  public jiFilterXlsX( String id, jiFilterContext parent )
  {
    super(parent);
    this.parentId = id;
    this.parent = parent;
    prefs = parent.getPrefs();
  }


  // Abstract overriders ------------------------------------------------------------

  public String getLogPrefix()
  {
    return logPrefix;
  }

  public String getFilterName()
  {
    return "jiFilterXlsX " + getUserVisibleVersion();
  }

  public int getPageEntity()  
  {
    int entity;
    
    // Entity 2 selects sheets and 1 pages, following the current view mode.
    if (isSheetViewMode())
      entity = 2;  // sheet entity
    else
      entity = 1;  // page entity

    return entity;
  }

  public String getAnnotationsFilterId()
  {
    return jiFilterFactory.getFilterId(15, parentId);
  }

  public String getUserVisibleFilterName( String primaryFilterId )
  {
    return moduleName + " " + getUserVisibleVersion();
  }

  public String getUserVisibleVersion()
  {
    return jiFilterXlsxVersion.userVisibleVersion;
  }

  public int getMajorVersion()
  {
    return jiFilterXlsxVersion.majorVersion;
  }

  public int getMinorVersion()
  {
    return jiFilterXlsxVersion.minorVersion;
  }

  // jiFilter overrides -------------------------------------------------------------

  public boolean isLicensed( String privateKey )
  {
    return jiUtil2.isMSExcelLicAvailable( privateKey );
  }

  public boolean isEnabled( String filterId )
  {
    return jiConfig.isSet( jiConfig.ASP_XLSX_FILTER_ENABLED, filterId );
  }

  /**
   * 23 is the fallback index that migrateAnnotations checks as the previous filter.
   */
  public int getFallbackFilterIndex()
  {
    return 23;
  }
  
  public boolean isFallbackFilterLicensed( String privateKey )
  {
    // The fallback is the Universal Viewing filter, so check its licence.
    return jiUtil2.isUniversalViewingLicAvailable( privateKey );
  }

  
  public boolean supportsResolutionChange()
  {
    return true;
  }
  

  protected jiOfficeDecoder createDecoderInternal( jiEmbeddedImageDecoder embeddedDecoder, jiFilterContext context )
    throws Exception
  {
    return new jiXlsxBandDecoder( parentId, context, this, embeddedDecoder );
  }

  // Overriders ---------------------------------------------------------------------

  public static final boolean isDefinitelySupportedMimeTypeOrExtension( String extension, String mimeType, boolean webContent )
  {
    // Web content is never claimed here; a real mime type wins over the extension.
    if (webContent)
      return false;
    else
    if (!jiUtil.isMimetypeDefinedNotExtension( mimeType ))
      return isStaticDefinitelySupportedExtension( extension );
    else
      return isStaticDefinitelySupportedMimeType( mimeType );
  }

  private static boolean isStaticDefinitelySupportedExtension( String checkedExtension )
  {
    if (checkedExtension == null)
      return false;

    // This is a prefix match, so "xlsb" matches through "xls"; a null extension is never
    // supported.
    for (int filterExtIdx = 0; filterExtIdx < arSupportedExtensions.length; filterExtIdx++)
    {
      if (checkedExtension.startsWith( arSupportedExtensions[filterExtIdx] ))
        return true;
    }
    return false;
  }


  private static boolean isStaticDefinitelySupportedMimeType( String checkedMimeType )
  {
    return jiUtil.isSuppliedMimeType( checkedMimeType, arSupportedMimeTypes );
  }



  /**
   * This method is called by the filter dispatch framework to check if this filter can render a
   * particular file, using the file type detected from the contents of the file.
   * 
   * @param read Local stream or URL->stream stream
   * @param fileName String
   * @param mimeType String
   * @param parent jiFilterContext
   * @param getMimeTypeFromStream boolean
   * @return int 1 if the file type is one handled by this filter, 0 if not, 6 on error
   */
  public final int isFileType( jiFileRead read, String fileName,
      String mimeType, jiFilterContext parent, boolean getMimeTypeFromStream,
      String pathToLocal, LocalDocumentSource source, jiStatusListener listener,
      boolean forceMimeTypeCheck )
  {
    int ok = 0;

    try
    {
      // File types 6 and 7 are accepted; any exception is reported as 6, meaning error, not as not
      // supported.
      int fileTypeToNotify = getFileType( read );

      if (fileTypeToNotify == 6 || fileTypeToNotify == 7)
        ok = 1;
    }
    catch (Exception e)
    {
      jiLogManager.handleException( parentId, e );
      ok = 6;
    }
      
    return ok; 
  }
  

  /**
   * 
   * Get image boundaries for all the pages in this sheet.
   * 
   * @return
   */
  public Rectangle[] getPageBoundries( int sheet )
  {
    Rectangle[] pageBoundries = null;

    jiExcelRenderer renderer = (jiExcelRenderer)decoder.getRenderer();

    try
    {
      // A renderer failure leaves the array null or partly filled with nulls.
      pageBoundries = new Rectangle[renderer.getSheetPageCount(sheet)];
      for( int i=0; i<pageBoundries.length; i++ )
        pageBoundries[i] = renderer.getPageBoundries( sheet, i, getResolution() );
    }
    catch( Exception e )
    {
      jiLogManager.handleException( parentId, e );
    }

    return pageBoundries;
  }

  /**
   * Are grid lines to be included in the rendering?
   */
  public boolean isShowGridlines()
  {
    jiExcelRenderer renderer = (jiExcelRenderer)decoder.getRenderer();

    try
    {
      return renderer.isShowGridlines();
    }
    catch( Exception e )
    {
      jiLogManager.handleException( parentId, e );
      return false;
    }
  }

  /**
   * Set whether grid lines are included in the rendering
   * @param showGridlines
   */
  public void setShowGridlines( boolean showGridlines )
  {
    try
    {
      jiExcelRenderer renderer = (jiExcelRenderer)decoder.getRenderer();

      log( "Setting show gridlines to " + (showGridlines ? "on" : "off") );

      // The gridlines setting is stored in the document config (1 off, 2 on), not sent to the
      // renderer; the renderer read here is unused.
      int includeGridlines = 1;
      if( showGridlines )
        includeGridlines = 2;

      jiDocumentConfig.setClosedStringList( parentId, jiDocumentConfig.EXCEL_GRIDLINES, includeGridlines );

    }
    catch( Exception e )
    {
      jiLogManager.handleException( parentId, e );
    }
  }

  /**
   * Get the filter configuration parameters for this filter.
   */
  public jiAbstractConfig.Config[] getFilterConfigParams()
  {
    return new jiAbstractConfig.Config[] { jiDocumentConfig.EXCEL_GRIDLINES };
  }


  /**
   * Should we be rendering in sheet or page mode?
   * @return
   */
  public boolean isSheetViewMode()
  {
    // A missing decoder or renderer, or forced page mode, means page mode; a renderer error means
    // sheet mode.
    if( decoder == null )
      return false;  // this may be called before a decoder has been created
    
    jiExcelRenderer renderer = (jiExcelRenderer)decoder.getRenderer();

    // Page mode has been forced if a sheet has already been set up for the 'Sheet N' sheet view mode. 
    if( renderer == null || isForcedPageMode() )
      return false;

    try
    {
      return renderer.isSheetViewMode();
    }
    catch( Exception e )
    {
      jiLogManager.handleException( parentId, e );
      return true;
    }
  }

  /**
   * Set whether we render using page mode (paginated) or sheet mode
   * (scrolled).
   * @param sheetViewMode
   */
  public void setSheetViewMode( boolean sheetViewMode )
  {
    jiExcelRenderer renderer = (jiExcelRenderer)decoder.getRenderer();

    log( "Setting view mode to " + (sheetViewMode ? "sheet" : "page") );

    try
    {
      renderer.setSheetViewMode( sheetViewMode );
    }
    catch( Exception e )
    {
      jiLogManager.handleException( parentId, e );
    }
  }

  /**
   * Are the hidden cells shown in the rendered output?
   * @return
   */
  public boolean isShowHiddenCells()
  {
    jiExcelRenderer renderer = (jiExcelRenderer)decoder.getRenderer();

    try
    {
      return renderer.isShowHiddenCells();
    }
    catch( Exception e )
    {
      jiLogManager.handleException( parentId, e );
      return false;
    }
  }

  /**
   * Shows any hidden cells in the document
   */
  public void showHiddenCells()
  {
    jiExcelRenderer renderer = (jiExcelRenderer)decoder.getRenderer();

    try
    {
      renderer.showHiddenCells();
    }
    catch( Exception e )
    {
      jiLogManager.handleException( parentId, e );
    }
  }

  /**
   * Hides any hidden cells in the document
   */
  public void hideHiddenCells()
  {
    jiExcelRenderer renderer = (jiExcelRenderer)decoder.getRenderer();

    try
    {
      renderer.hideHiddenCells();
    }
    catch( Exception e )
    {
      jiLogManager.handleException( parentId, e );
    }
  }

  /**
   * Switch between showing hidden cells and not.
   * @param showHiddenCells
   */
  public void setShowHiddenCells( boolean showHiddenCells )
  {
    jiExcelRenderer renderer = (jiExcelRenderer)decoder.getRenderer();

    log( "Setting show hidden cells to " + (showHiddenCells ? "on" : "off") );

    try
    {
      renderer.setShowHiddenCells( showHiddenCells );
    }
    catch( Exception e )
    {
      jiLogManager.handleException( parentId, e );
    }
  }

  /**
   * Does this workbook have hidden cells? We can use this to decide whether to
   * provide an interface to reveal them.
   * @return
   */
  public boolean isHiddenCellsPresent()
  {
    boolean isHiddenCells = false;

    jiExcelRenderer renderer = (jiExcelRenderer)decoder.getRenderer();

    try
    {
      isHiddenCells = renderer.isHiddenCellsPresent();
    }
    catch( Exception e )
    {
      jiLogManager.handleException( parentId, e );
    }

    return isHiddenCells;
  }

  /**
   * Return the page names for the sheet view - will be used only if isSheetViewMode() is true. 
   * @param pageNum
   * @return
   */
  public String getFilterPageName( int pageNum )
  {
    jiExcelRenderer renderer = (jiExcelRenderer)decoder.getRenderer();

    if( isSheetViewMode() )
    {
      try
      {
        // The page number is used as a sheet index, since each page is a sheet in sheet view.
        return renderer.getSheetName( pageNum );
      }
      catch( Exception e )
      {
        jiLogManager.handleException( parentId, e );
      }
    }
    return null;
  }

  public int getCurrentSheetForPage( int page )
  {
    jiExcelRenderer renderer = (jiExcelRenderer)decoder.getRenderer();

    try
    {
      return renderer.getSheetForPage( page );
    }
    catch( Exception e )
    {
      jiLogManager.handleException( parentId, e );
    }

    // -1 signals a renderer failure to callers, as in the methods below.
    return -1;
  }


  // Page or real sheet pagination.

  /*
   * (non-Javadoc)
   * @see ji.filter.jiWorksheetFilter#getWorksheetPageCount(int)
   */
  public int getWorksheetPageCount( int sheetNum )
  {
    jiExcelRenderer renderer = (jiExcelRenderer)decoder.getRenderer();

    try
    {
      return renderer.getSheetPageCount( sheetNum );
    }
    catch( Exception e )
    {
      jiLogManager.handleException( parentId, e );
    }

    return -1;
  }

  public int getFirstPageForWorksheet( int sheetNum )
  {
    jiExcelRenderer renderer = (jiExcelRenderer)decoder.getRenderer();

    try
    {
      return renderer.getFirstPageForSheet( sheetNum );
    }
    catch( Exception e )
    {
      jiLogManager.handleException( parentId, e );
    }

    return -1;
  }

  public int getPageForAnnnotation( int sheet, jiPoint coordinate )
  {
    jiExcelRenderer renderer = (jiExcelRenderer)decoder.getRenderer();

    try
    {
      return renderer.getPageForCoordinate( sheet, coordinate.x, coordinate.y, getResolution() );
    }
    catch( Exception e )
    {
      jiLogManager.handleException( parentId, e );
    }

    return -1;
  }

  public jiAnnotationLayout getSheetLayoutForPage( int page )
  {
    String layoutStr = null;
    jiAnnotationLayout pageLayout = null;

    jiExcelRenderer renderer = (jiExcelRenderer)decoder.getRenderer();

    try
    {
      layoutStr = renderer.getSheetLayoutForPage( page, getResolution() );
    }
    catch( Exception e )
    {
      jiLogManager.handleException( parentId, e );
    }

    // The layout string is comma separated: page,x,y,width,height and an optional sixth flag where
    // 1 means out of bounds. With fewer than five fields or non-numeric fields this throws; it is
    // not caught.
    if( layoutStr != null )
    {
      pageLayout = new jiAnnotationLayout();
      String[] layoutArray = layoutStr.split( "," );
      pageLayout.setPage( Integer.parseInt( layoutArray[0] ) );
      pageLayout.setX( Long.parseLong( layoutArray[1] ) );
      pageLayout.setY( Long.parseLong( layoutArray[2] ) );
      pageLayout.setWidth( Integer.parseInt( layoutArray[3] ) );
      pageLayout.setHeight( Integer.parseInt( layoutArray[4] ) );

      boolean isAnnotationPageOutOfBounds = false;
      if( layoutArray.length > 5 )
      {
        isAnnotationPageOutOfBounds = Integer.parseInt( layoutArray[5] ) == 1;
      }

      pageLayout.setAnnotationPageOutOfBounds( isAnnotationPageOutOfBounds );
    }

    return pageLayout;
  }

  public boolean isForcedPageMode()
  {
    // Just get the renderer's opinion once.
    if (forcedPageModeSet)
      return forcedPageMode;
    else
    {
      jiExcelRenderer renderer = (jiExcelRenderer)decoder.getRenderer();
  
      try
      {
        if (renderer != null)
        {
          forcedPageMode = renderer.isForcedPageMode();
          forcedPageModeSet = true;
        }
      }
      catch( Exception e )
      {
        jiLogManager.handleException( parentId, e );
      }
      return forcedPageMode;
    }
  }

  
  /**
   * Check if the layout of the document has changed and if so adjust the annotations accordingly
   */
  public boolean migrateAnnotations( jiAnnotations annots, jiImageHeader[] prevPages, String prevFilterId,
                                         String prevDisplayMode, boolean retainAnnotationTop, Object filterSpecificURLParams,
                                         boolean isAnnotationMigrationForPageN, int pageNumber )
  {
    if (isAnnotationMigrationForPageN)
    {
      return migrateAnnotationsPageN (annots, prevPages, prevFilterId, prevDisplayMode, retainAnnotationTop, filterSpecificURLParams, pageNumber);
    }
    return migrateAnnotations(annots, prevPages, prevFilterId, prevDisplayMode, retainAnnotationTop);
  }

  /**
   * Check if the layout of the document has changed and if so adjust the annotations accordingly
   */
  public boolean migrateAnnotations( jiAnnotations annots, jiImageHeader[] prevPages, String prevFilterId,
                                         String prevDisplayMode, boolean retainAnnotationTop )
  {
    boolean filterWasChanged = false;

    // Migration only happens when the previous filter was the fallback (index 23, Universal
    // Viewing); for any other previous filter the annotations stay untouched and false is
    // returned.
    if (prevFilterId.equals( jiFilterFactory.getFilterId(23, parentId )) )
    {
      jiAnnotations migratedAnnots = new jiAnnotations( parentId );

      jiKeyEnumeration keys = annots.getKeys();
      jiDocument document = jiUtil.getParent( parentId );

      while( keys.hasMoreElements() )
      {
        jiAnnotationItem annotation = (jiAnnotationItem)annots.getAnnotation( keys.nextElement() );
        if( annotation.isDrawableType() )
        {
          int pageNum = annotation.getPageNumber( -1 );
          // A null layout (renderer failure) makes the reads below throw; the loop assumes every
          // drawable annotation's page maps to a layout.
          jiAnnotationLayout layout = getSheetLayoutForPage( pageNum );

          jiAnnotationItem migratedAnnot = (jiAnnotationItem)annotation.getCopy( document );

          jiPoint origin = annotation.getItemOrigin();
          migratedAnnot.setTemporaryAnnotation( false, 0 );

          migratedAnnot.setPageNumber( layout.getPage() );

          Dimension adjustedPageSize = new Dimension( layout.getWidth(), layout.getHeight() );
          migratedAnnot.setPageSizeOnly( adjustedPageSize, layout.getPage() );

          // Out-of-bounds annotations are not offset by the layout origin; they are pinned at a
          // fixed vertical spot instead, near the top or near the bottom.
          if( layout.isAnnotationPageOutOfBounds() )
          {
            int rotation = annotation.getRotation();

            jiRectangle itemBounds = migratedAnnot.getItemBounds();
            if( retainAnnotationTop )
            {
              // The top margin is 10; for 180 or 270 degree rotation the text border height is
              // added, because the box then extends upward from its origin: 10 + 100 = 110 by
              // default.
              long heightOfBoundingBox = 10;
              long textBorderHeight = 100;   // a reasonable default if we don't have actual border measurements
              long height = 100;   // a reasonable default if we don't have actual bounds measurements

              boolean isTextBox = annotation.isTextResource();
              // Only text boxes with a measured border replace the 100 defaults. Note that height
              // is taken from the border width and is not used afterwards.
              if( isTextBox && annotation.getTextBorderWidth() > 0)
              {
                height = annotation.getTextBorderWidth();
                textBorderHeight = annotation.getTextBorderHeight();
              }

              if( rotation == 180 || rotation == 270 )
              {
                heightOfBoundingBox += textBorderHeight;
              }

              migratedAnnot.setXYBoundsPosition( -1, heightOfBoundingBox );
            }
            else
            {
              long heightOfBoundingBox = 10;

              // A zero-height item gets 100 so it still sits above the bottom: on a 1000-high page
              // it is placed at 1000 - 10 - 100 = 890.
              if (itemBounds.height == 0)
              {
                itemBounds.height = 100;
              }

              migratedAnnot.setXYBoundsPosition( -1, adjustedPageSize.height - heightOfBoundingBox - itemBounds.height );
            }
          }
          else
          {
            // Layout X/Y are the page's offset within the sheet, so subtracting them converts
            // sheet coordinates to page coordinates.
            migratedAnnot.adjustPosition( 0L - layout.getX(), 0L - layout.getY() );  // subtract the x and y of the layout
          }

          migratedAnnot.setStatus( 1 );
          try
          {
            migratedAnnots.addAnnotation( migratedAnnot, false, document );
          }
          catch( Exception e )
          {
            jiLogManager.handleException( parentId, e );
          }
          // Set per migrated drawable annotation; when none are drawable the result is false, yet
          // the set is still replaced below.
          filterWasChanged = true;
        }
        else
        {
          // Its contents are not a drawable type, so keep it as-is.
          try
          {
            migratedAnnots.addAnnotation( annotation, false, document );
          }
          catch( Exception e )
          {
            jiLogManager.handleException( parentId, e );
          }
        }

      }
      // Non-drawable annotations are kept as the original objects, so only the drawable ones are
      // replaced by their migrated copies.
      annots.removeAll();
      try
      {
        // Annotations are swapped in only after all are built; a failure here leaves annots empty.
        annots.addAnnotations( migratedAnnots, 0, false, document );
      }
      catch( Exception e )
      {
        jiLogManager.handleException( parentId, e );
      }
    }
    return filterWasChanged;
  }

  /**
   * Moves annotations to their correct positions when the hidden cells are or are not being shown.
   * @param annots
   * @param isMigratingToNoHiddenCells
   */
  public void adjustAnnotationsForHiddenCells( jiAnnotations annots, boolean isMigratingToNoHiddenCells )
  {
    jiExcelRenderer renderer = (jiExcelRenderer)decoder.getRenderer();

    jiAnnotations migratedAnnots = new jiAnnotations( parentId );

    jiKeyEnumeration keys = annots.getKeys();
    jiDocument document = jiUtil.getParent( parentId );

    while( keys.hasMoreElements() )
    {
      jiAnnotationItem annotation = (jiAnnotationItem)annots.getAnnotation( keys.nextElement() );
      jiAnnotationItem migratedAnnot = (jiAnnotationItem)annotation.getCopy( document );
      // Every annotation is copied, but only drawable ones get a position shift.
      if( annotation.isDrawableType() )
      {
        jiPoint origin = annotation.getItemOrigin();

        jiPoint adjustment = new jiPoint();
        try
        {
          // If the renderer throws, the adjustment stays (0,0) and the annotation is kept where it
          // is.
          adjustment = renderer.getHiddenCellAdjustment( annotation.getPageNumber( -1 ), origin, getResolution() );
        }
        catch( Exception e )
        {
          jiLogManager.handleException( parentId, e );
        }

        // The renderer reports the shift for hiding cells; negating it undoes that shift when
        // hidden cells are shown again.
        if( !isMigratingToNoHiddenCells)
        {
          // We are migrating back towards the original state
          adjustment.x = 0 - adjustment.x;
          adjustment.y = 0 - adjustment.y;
        }

        log( annotation.getLabel() + " - adjustment: " + adjustment.x + "," + adjustment.y );

        migratedAnnot.adjustPosition( adjustment.x, adjustment.y );  // Apply the difference caused by the hidden cells.

      }

      try
      {
        migratedAnnots.addAnnotation( migratedAnnot, false, document );
      }
      catch( Exception e )
      {
        jiLogManager.handleException( parentId, e );
      }
    }

    // The original set is emptied and refilled with copies, so callers holding old items keep
    // stale objects.
    annots.removeAll();
    try
    {
      annots.addAnnotations( migratedAnnots, 0, false, document );
    }
    catch( Exception e )
    {
      jiLogManager.handleException( parentId, e );
    }
  }
  
  
  /**
   * Check if the layout of the document has changed and if so adjust the annotations accordingly.
   * This version does it page per page instead of adjusting all of it. It also doesn't adjust based on the sheet.
   */
  public boolean migrateAnnotationsPageN(  jiAnnotations annots, jiImageHeader[] prevPages, String prevFilterId,
                                         String prevDisplayMode, boolean retainAnnotationTop, Object filterSpecificURLParams, int pageNumber )
  {
    boolean filterWasChanged = false;

    if (prevFilterId.equals( jiFilterFactory.getFilterId(23, parentId )) )
    {
      // Only prevPages[0] is consulted; an empty array throws here.
      jiImageHeader previousPage = prevPages[0];

      jiAnnotations migratedAnnots = new jiAnnotations( parentId );

      jiKeyEnumeration keys = annots.getKeys();
      jiDocument document = jiUtil.getParent( parentId );
      
      int actualPageNum = getActualPage(filterSpecificURLParams);
      
      jiExcelRenderer renderer = (jiExcelRenderer)decoder.getRenderer();

      while( keys.hasMoreElements() )
      {
        jiAnnotationItem annotation = (jiAnnotationItem)annots.getAnnotation( keys.nextElement() );
        
        int pageNum = annotation.getPageNumber( -1 );
        
        // Only drawable annotations on the first previous page are migrated; all others are kept
        // as the original objects, not copies.
        if( pageNum != previousPage.pageNumber || !annotation.isDrawableType() )
        {
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
          {
            jiLogManager.logText( parentId, "page<N> - Not adjusting annotations for page "+pageNum);
          }
          // This isn't the annotation from the page we're dealing with, or its contents are not a drawable type, so keep it as-is. 
          try
          {
            migratedAnnots.addAnnotation( annotation, false, document );
          }
          catch( Exception e )
          {
            jiLogManager.handleException( parentId, e );
          }
          continue;
        }
      
        jiAnnotationItem migratedAnnot = (jiAnnotationItem)annotation.getCopy( document );
        jiPoint origin = annotation.getItemOrigin();
        
        migratedAnnot.setTemporaryAnnotation( false, 0 );

        Dimension adjustedPageSize = null;
        try
        {
          // Pixel size is points/72*resolution, cut to an int only at the end: 600pt at 96dpi
          // gives 800. If the renderer throws, the size stays null and the width read below fails.
          adjustedPageSize = new Dimension( (int)(renderer.getPageWidth( actualPageNum )/72*getResolution()), (int)(renderer.getPageHeight( actualPageNum )/72*getResolution()) );
        }
        catch( Exception e )
        {
          e.printStackTrace();
        }
         
        migratedAnnot.setPageSizeOnly( adjustedPageSize, pageNum );
        
        // move the annotation back if its origin lies beyond the page size
        long offsetX = 0;
        long offsetY = 0;
        
        if (origin.x > adjustedPageSize.width)
        {
          // When the origin lies past the page edge it moves by origin minus half the page size:
          // origin.x 1500 on a 1000-wide page gives an offset of 1000.
          offsetX = origin.x - adjustedPageSize.width/2;  // what's the specific offset to use? just halving it for now
          filterWasChanged = true;
        }
        if (origin.y > adjustedPageSize.height )
        {
          offsetY = origin.y - adjustedPageSize.height/2; // what's the specific offset to use? just halving it for now
          filterWasChanged = true;
        }
        // filterWasChanged is never reset within the loop, so once one annotation is moved every
        // later annotation on this page is shifted and marked changed too, even with zero offsets.
        if (filterWasChanged)
        {
          migratedAnnot.adjustPosition( offsetX, offsetY );
          migratedAnnot.setStatus( 1 );
        }
        
        try
        {
          migratedAnnots.addAnnotation( migratedAnnot, false, document );
        }
        catch( Exception e )
        {
          jiLogManager.handleException( parentId, e );
        }
      }
      annots.removeAll();
      try
      {
        annots.addAnnotations( migratedAnnots, 0, false, document );
      }
      catch( Exception e )
      {
        jiLogManager.handleException( parentId, e );
      }
    }
    return filterWasChanged;
  }
  
  
  private int getActualPage(Object filterSpecificURLParams)
  {
    // Falls back to page 1 when no parameters are given or the URL holds no page (-1).
    int pageNumber = 1;
    int actualPageNum = -1;
    
    // handle the page number parameters here
    if (filterSpecificURLParams != null)
    {
      actualPageNum = jiUtil.extractPageFromURLWithDefault( filterSpecificURLParams, -1, parentId );
      if (actualPageNum != -1)
      {
        pageNumber = actualPageNum;
      }
    }
    return pageNumber;
  }
  
  protected jiImageHeaderInterface.ImageType getImageType()
  {
    return jiImageHeaderInterface.ImageType.XLSX;
  }
  
  public boolean isDirectRenderSupported()
  {
    return false;
  }

  public jiFilter createChild()
  {
    // The child shares this decoder; its lock and decoder lookup defer to the parent, so both must
    // not be closed separately.
    jiFilterXlsX child = new jiFilterXlsXChild( parentId, parent, this );
    child.decoder = this.decoder;
    return child;
  }

  private class jiFilterXlsXChild extends jiFilterXlsX implements jiChildFilter
  {
    private final jiAbstractFilter parentFilter;

    public jiFilterXlsXChild(String id, jiFilterContext context, jiAbstractFilter parent)
    {
      super( id, context );
      this.parentFilter = parent;
    }

    protected jiOfficeDecoder getOrCreateDecoder( 
        String pathToLocal, String password, jiStatusListener listener, String primaryFilterId, jiDocument parent )
      throws Exception
    {
        // Never creates a decoder; it returns the one shared from the parent filter.
        return decoder;
    }

    public Lock getLock()
    {
      // Using the parent's lock serialises access to the shared decoder.
      return parentFilter.getLock();
    }
    
    public String getLogPrefix()
    {
      return "[MSExcelT]";
    }
  }
}
