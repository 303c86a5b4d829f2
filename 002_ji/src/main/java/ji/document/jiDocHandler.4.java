package ji.document;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import ji.annotate.jiAnnotations;
import ji.document.datasource.LocalDocumentSource;
import ji.image.ImageOutputStreamGetter;
import ji.image.jiTransformation;
import ji.net.jiNetCache;
import ji.v1base.jiPanel;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiNavigationListener;
import ji.v1event.jiPageEvent;
import ji.v1event.jiPageListener;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

/**
 * Document view panel that hands almost all display work to the full page image handler. It
 * listens for status, page, display, clip, dispatch and navigation events. Most wrappers catch
 * exceptions and log them under parentId, so callers never see the failure.
 */
public class jiDocHandler extends jiPanel implements jiStatusListener, jiPageListener, jiDisplayListener, jiClipListener, ActionListener, jiDispatchListener, jiNavigationListener
{
	public jiNetCache netCache;

  /**
   * Per-page sources when several files are shown as one document. An entry may be a String, a
   * jiDocument.PageLocator, a LocalDocumentSource or a URL (see currentLocalFile).
   */
  public Object[] currentPages;

  private boolean allowInitThumbs;
  private boolean thumbsInitialised;

	private Rectangle fullPageBounds = new Rectangle(0, 0, 0, 0);

	private int page;
  final ji.image.api.jiImageHandler fullPage;
	/**
	 * Starts at -1 so the first setViewMode call differs from the current mode and always runs the
	 * switch.
	 */
	private int viewMode = -1;
	private boolean booRefreshMode;
	/**
	 * -1 until zoomOut records a scale other than fit-to-page.
	 */
	private int lastScale = -1;
	private boolean updateFP;
  private boolean settingMode;
	private LocalDocumentSource localFile;
	private boolean docIsLocal;
	jiDocument parent;
	public String parentId;
  /**
   * A page change held back until the next mode switch. setViewMode takes its page and then clears
   * it.
   */
  private jiPageEvent delayedPageEvent;
  private boolean multipleFiles;
  /**
   * When non-zero, currentLocalFile skips the per-page lookup in currentPages even if the handler
   * reports multiple files.
   */
  int customNumPages;

	private boolean clearThumbnails = true;
    public final void zoomOut()
    {
        // 3 is the fit-to-page scale, which is not remembered as the last scale
        if (getScale() != 3)
            lastScale = getScale();

        // Redraw only when the handler reports that it changed the zoom. Zooming out at the limit
        // does no work.
        if (fullPage.zoomOut())
            generateFullPage();
    }
    public final int getScale()
    {
        return fullPage.getScale();
    }
    public final void increaseMagnifierSize()
    {
        fullPage.increaseMagnifierSize();
    }
    public final void increaseMagnifierWidth()
    {
        fullPage.increaseMagnifierWidth();
    }
    public final void decreaseMagnifierWidth()
    {
        fullPage.decreaseMagnifierWidth();
    }
    public final void increaseMagnifierHeight()
    {
        fullPage.increaseMagnifierHeight();
    }
    public final void decreaseMagnifierHeight()
    {
        fullPage.decreaseMagnifierHeight();
    }
    public final void decreaseMagnifierSize()
    {
        fullPage.decreaseMagnifierSize();
    }
    public final void setMagnifier(boolean b, boolean low_quality)
    {
        fullPage.setMagnifier(b, low_quality);
    }
    public final boolean isMagnifier()
    {
        return fullPage.isMagnifier();
    }
    public final void setMagFactor(int value, Object histogram)
    {
        fullPage.setMagFactor(value, histogram);
    }
    public final int getMagFactor()
    {
        return fullPage.getMagFactor();
    }
    public final void setPDFPixelDepth(int value)
    {
        fullPage.setPDFPixelDepth(value);
    }
    public final int getPDFPixelDepth()
    {
        return fullPage.getPDFPixelDepth();
    }
    public final void setPDFResolution(int value)
    {
        fullPage.setPDFResolution(value);
    }
    public final int getPDFResolution()
    {
        return fullPage.getPDFResolution();
    }
    public final void setAutoLimitPDFResolution(boolean value)
    {
        fullPage.setAutoLimitPDFResolution(value);
    }
    public final boolean isAutoLimitPDFResolution()
    {
        return fullPage.isAutoLimitPDFResolution();
    }
    public final void setAutoLimitPDFMemoryValue(int value)
    {
        fullPage.setAutoLimitPDFMemoryValue(value);
    }
    public final int getAutoLimitPDFMemoryValue()
    {
        return fullPage.getAutoLimitPDFMemoryValue();
    }
    public final void setShowGridlines(boolean value)
	{
		fullPage.setShowGridlines(value);
	}
    public final boolean isShowGridlines()
	{
		return fullPage.isShowGridlines();
	}
    public final void setSheetViewMode(boolean value)
	{
        fullPage.setSheetViewMode(value);
        // Sheet view changes how pages are counted, so the page count is rebuilt straight after
        // the switch.
        refreshPageCount(true, true, true);
	}
    public final boolean isForcedPageMode()
    {
        return fullPage.isForcedPageMode();
    }
    public final boolean isSheetViewMode()
    {
        return fullPage.isSheetViewMode();
    }
    public final void switchToPageModeAnnotations()
    {
        try
      {
            fullPage.switchToPageModeAnnotations();
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
    }
    public final void switchToSheetModeAnnotations()
    {
        try
        {
            fullPage.switchToSheetModeAnnotations();
        }
        catch (Exception e)
        {
			jiLogManager.handleException(parentId, e);
        }
    }
    public final void setShowHiddenCells(boolean value)
  {
      fullPage.setShowHiddenCells(value);
  }

    /**
     * Returns false when the handler throws, so callers cannot tell "hidden" from "failed".
     */
    public final boolean isShowHiddenCells()
  {
		try
		{
            return fullPage.isShowHiddenCells();
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
			return false;
		}
  }

    public final void showHiddenCells()
  {
		try
		{
            fullPage.showHiddenCells();
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
  }

    public final void hideHiddenCells()
  {
		try
		{
            fullPage.hideHiddenCells();
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
  }

    public final void adjustAnnotationsForHiddenCells(jiAnnotations colAnn, boolean doNotShift)
  {
		try
		{
            fullPage.adjustAnnotationsForHiddenCells(colAnn, doNotShift);
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
  }

    public final void setOverrideImageForeColor(Color value)
  {
	fullPage.setOverrideImageForeColor(value);
  }

    public final void setOverrideImageForeColors(Color[] value)
  {
	fullPage.setOverrideImageForeColors(value);
  }

    public final void setBackgroundImage(Object image, int pos)
	{
		fullPage.setBackgroundImage(image, pos);
	}

    public final void setBackgroundImages(Object[] images, int pos)
  {
	fullPage.setBackgroundImages(images, pos);
  }

    public final void setMagBounds(Rectangle bounds, Object histogram)
	{
        fullPage.setMagBounds(bounds, histogram);
	}
    public final Rectangle getMagBounds(Object histogram)
	{
        return fullPage.getMagBounds(histogram);
	}
    public final void setAreaZoom(boolean value)
	{
		// No area actions in the thumbnail view modes (5 and 6)
		if (viewMode != 5 && viewMode != 6 && parent.isSet(jiDocumentConfig.AREA_ZOOM_ENABLED))
            fullPage.setAreaAction(value, 1);
	}
    public final boolean isAreaZoom()
	{
        return fullPage.isAreaAction(1);
	}
    public final void setAreaCrop(boolean value)
	{
		if (viewMode != 5 && viewMode != 6 && parent.isSet(jiDocumentConfig.AREA_CROP_ENABLED))
            fullPage.setAreaAction(value, 2);
	}
    public final boolean isAreaCrop()
	{
        return fullPage.isAreaAction(2);
	}
    public void endAreaRectActionUser(int value)
  {
      fullPage.endAreaRectActionUser(value);
  }
    /**
     * Returns false and sets nothing in view modes 5 and 6, so callers can tell the drag rectangle
     * was refused.
     */
    public final boolean setAreaRect(boolean value)
	{
		boolean result = true;
		if (viewMode != 5 && viewMode != 6)
		{
            fullPage.setAreaAction(value, 3);
		}
		else
			result = false;
		return result;
	}
    public final boolean isAreaDragRect()
	{
        return fullPage.isAreaAction(3);
	}
    public Point getDragRectangleOrigin()
  {
      return fullPage.getDragRectangleOrigin();
  }
    public Dimension getDragRectangle()
  {
      return fullPage.getDragRectangle();
  }
    public int getDragRectangleEndStatus()
  {
      return fullPage.getDragRectangleEndStatus();
  }
    public void showAreaHighlight()
	{
        fullPage.showAreaHighlight();
	}
    public final void setKeepScroll(boolean value)
  {
      fullPage.setKeepScroll(value);
  }
    public final boolean isKeepScroll()
  {
      return fullPage.isKeepScroll();
  }
    public final void setKeepScrollPercent(boolean value)
  {
      fullPage.setKeepScrollPercent(value);
  }
    public final boolean isKeepScrollPercent()
  {
      return fullPage.isKeepScrollPercent();
  }
    public final void setFullPrint(boolean value)
  {
      fullPage.setFullPrint(value);
  }
    public final boolean isFullPrint()
  {
      return fullPage.isFullPrint();
  }
    public final void setZoom(double newZoom)
	{
		try
		{
            fullPage.setZoom(newZoom);
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
	}
    public final double getZoom()
  {
      return fullPage.getZoom();
  }
    public final void setHScroll(int value)
	{
        fullPage.setHScroll(value);
	}
    public final int getHScroll()
	{
        return fullPage.getHScroll();
	}
    public final double getHScrollAbs()
  {
      return fullPage.getHScrollAbs();
  }
    public final void setVScroll(int value)
	{
        fullPage.setVScroll(value);
	}
    public final int getVScroll()
	{
        return fullPage.getVScroll();
	}
    public final double getVScrollAbs()
  {
      return fullPage.getVScrollAbs();
  }
    public final void setDraggingEnabled(boolean value)
  {
      fullPage.setDraggingEnabled(value);
  }
    public final boolean isDraggingEnabled()
  {
      return fullPage.isDraggingEnabled();
  }
    public final void setInvert(boolean value)
	{
		try
		{
            fullPage.setInvert(value);
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
	}
    public final boolean isInvert()
	{
        // Reads the transformation of the current page only. Other pages may carry a different
        // invert flag.
        return fullPage.getPageTransformation(getPage()).invert;
	}
  public boolean isMultipleFiles()
  {
      return multipleFiles;
  }
  /**
   * True when the multiple-files flag is set, or when currentPages holds at least one non-null
   * first entry. An empty array or a null first entry counts as single-file.
   */
  public boolean isMultipleFilesMode()
  {
	  if (multipleFiles)
		  return true;
	  if (currentPages != null && currentPages.length > 0 && currentPages[0] != null)
		  return true;
	  return false;
  }
    public boolean isMultiPage()
	{
        return fullPage.isMultiPage();
	}
    public final boolean isOriginalPDF()
  {
      return fullPage.isOriginalPDF();
  }
    public final boolean isPDF()
	{
        return fullPage.isPDF();
	}
	public final boolean isOfficeDocument()
	{
		return isDOCX() || isPPTX();
	}
    public final boolean isDOCX()
	{
        return fullPage.isDOCX();
	}
    public final boolean isOriginalDOCX()
  {
      return fullPage.isOriginalDOCX();
  }
    public final boolean isPPTX()
	{
        return fullPage.isPPTX();
	}
    public final boolean isOriginalPPTX()
  {
      return fullPage.isOriginalPPTX();
  }
    public final void setEnhanceStateAndMode(boolean on, int state, boolean draftMode)
  {
      fullPage.setEnhanceStateAndMode(on, state, draftMode);
  }
    public final void setEnhanceStateAndMode(boolean on, int halftoneMode)
  {
      fullPage.setEnhanceStateAndMode(on, halftoneMode);
  }
    public final int getEnhanceState()
  {
      return fullPage.getEnhanceState();
  }
    public final void newEnhanceState(boolean on)
  {
      fullPage.newEnhanceState(on);
  }
    public final boolean isEnhance()
  {
      return fullPage.isEnhance();
  }
    public final void setPageLabelNullifier(String value)
	{
		fullPage.setPageLabelNullifier(value);
	}
    /**
     * Only the document labels reach the handler. The thumbnail labels and colours are ignored.
     */
    public final void setLabels(String[] docLabels, Color[] docLabelColors, String[] thumbLabels, Color[] docThumbLabelColors)
	{
        fullPage.setLabels(docLabels, docLabelColors);
	}
    public final void setDocLabels(String[] docLabels, Color[] docLabelColors)
  {
	//Do nothing
  }

    public final String[] getPageLabels()
	{
        return fullPage.getPageLabels();
	}
    public final void setDocumentIndex(String[] docIndex)
  {
	//Do nothing
  }


    	public final void appendSearchResults(String[] numFound, ji.filter.search.jiSearchCriteria jiSearchCriteria, boolean enableDrawFoundCells) {
		//Do nothing
	}
	public final void setSearchPercentage(double d) {
		//Do nothing
	}
	public final void clearSearchTerm() {
		//Do nothing
	}
	public final void setSearchText(java.lang.String _text, boolean updateUI) {
		//Do nothing
	}
	public final void clearSearchResults() {
		//Do nothing
	}
	/**
	 * With clearFix set, nothing is removed and null is returned instead of the list.
	 */
	public final List<Integer> removeFindSelections(String sId, boolean clearFix) {
        if (!clearFix)
            return fullPage.removeFindSelections(sId);
        return null;
	}
	public final void drawSearchListFocus() {
		//Do nothing
	}

      public void addDocDocumentIndexItem(String txt, int level) {
		//Do nothing
	}

      public void removeDocDocumentIndexItem(String txt) {
		//Do nothing
	}
      public final void setDocumentNameIndex(String[] docLabels) {
		//Do nothing
	}
      public final String[] getDocumentIndex() {
		//Do nothing
		return null;
	}
      public final String[] getDocumentNameIndex() {
		//Do nothing
		return null;
	}
      /**
       * Always reports doc page 1, whatever setThumbDocPage was given.
       */
      public final int getThumbDocPage() {
		//Do nothing
		return 1;
	}
      public final void setThumbDocPage(int docPage) {
		//Do nothing
	}
      public final Color[] getPageLabelColors() {
        return fullPage.getPageLabelColors();
	}
      public final String[] getThumbLabels() {
		//Do nothing
		return null;
	}
      public final Color[] getThumbLabelColors() {
		//Do nothing
		return null;
	}
      public final String[] getDocThumbLabels() {
		//Do nothing
		return null;
	}
      public final Dimension getThumbsScrollsize(int totalPages, int widthLimit, Dimension thumbSize, boolean reader) {
            //Do nothing
            return null;
	}
      public final Color[] getDocThumbLabelColors() {
		//Do nothing
		return null;
	}
      public final void setRetrieveThumbsOnView(boolean b) {
		//Do nothing
	}
    public final void setPrintLabels(boolean value)
	{
        fullPage.setPrintLabels(value);
	}
    public final boolean isPrintLabels()
	{
        return fullPage.isPrintLabels();
	}
	@Override
	public final void setVisible(boolean visible)
	{
		super.setVisible(visible);
	}
    public final int getBrightness()
	{
        return fullPage.getBrightness();
	}
    public final int getContrast()
	{
        return fullPage.getContrast();
	}
    public int getImageMidpoint()
	{
        return fullPage.getImageMidpoint();
	}
    public final int getLuminance()
	{
        return fullPage.getLuminance();
	}
    public final void setBrightness(int value)
	{
        fullPage.setBrightness(value);
	}
    public final void setContrast(int value)
	{
        fullPage.setContrast(value);
	}
    public final void setLuminance(int value)
	{
        fullPage.setLuminance(value);
	}
    public final void setImageParameters(int brightness, int contrast, int luminance)
	{
		// Set into full page
        fullPage.setImageParameters(brightness, contrast, luminance);
	}
    public final void setCanReleasePageTransformations(boolean value)
  {
      fullPage.setCanReleasePageTransformations(value);
  }
    public final void setPageParameters(Map<Integer, jiTransformation> parm)
  {
      fullPage.setPageParameters(parm);
  }
    public final void reuseSetPageParameters()
  {
      fullPage.reuseSetPageParameters();
  }
    public final Map<Integer, jiTransformation> getPageParameters()
  {
      return fullPage.getPageParameters();
  }
    public void redraw(boolean useBackgroundBuffer)
	{
        fullPage.redraw(useBackgroundBuffer);
	}
    public final boolean isTIFCompatible()
	{
        return fullPage.isTIFCompatible();
	}
    public final int getViewMode()
  {
      return viewMode;
  }
	public final Rectangle getFullPageBounds()
	{
		return fullPageBounds;
	}
	public final void setThumbsDisplayMode(int thumbsMode, boolean setParent)
	{
	}

	/**
	 * The display mode always comes from the parent's default. setThumbsDisplayMode stores
	 * nothing.
	 */
	public final int getThumbsDisplayMode()
	{
	    return parent.getDefaultThumbsDisplayMode();
	}

	/**
	 * The flag is kept here as well as in the handler. If the handler throws, the local copy is
	 * already updated.
	 */
	public final void setClearThumbnailsOnNextOpen(boolean value)
	{
		try
        {
            clearThumbnails = value;
            fullPage.setClearThumbnailsOnNextOpen(value);
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
	}

	public final void setViewMode(int mode)
	{
		setViewMode(mode, false);
	}

	/**
	 * Switches between full page (0), the reader modes (1 to 4) and the thumbnail modes (5, 6).
	 * The switch runs only if the mode changes or a refresh is pending or forced.
	 */
	public final void setViewMode(int mode, boolean forceRefresh)
  {
		// Mode 0 is the full page view; other modes need the thumbnails
		if (!thumbsInitialised && allowInitThumbs && mode != 0)
			initThumbsNow(mode);
		if (this.viewMode != mode || booRefreshMode || forceRefresh)
		{
			try
			{
                boolean doRepaint = false;
                // Leaving a thumbnail mode always needs a repaint, because the reader component
                // was hidden there.
                if (this.viewMode == 5 || this.viewMode == 6)
					doRepaint = true;

                // Marks the switch as in progress for the rest of the class. The finally block
                // clears it even when a step throws.
                settingMode = true;
                // A render can only be running outside the thumbnail modes, so it is aborted only
                // then.
                if (this.viewMode != 5 && this.viewMode != 6)
                    fullPage.abortRender();

                // A page event that arrived before the switch is applied now. updateFP is cleared
                // so that applying it does not also regenerate the full page.
                if (delayedPageEvent != null)
                {
                	this.page = delayedPageEvent.getPage();
                	updateFP = false;
                	doRepaint = true;
                	delayedPageEvent = null;
                }

				// Set current view mode
				this.viewMode = mode;

				// The bounds and image resources from the old mode are dropped before setPositions
				// lays out the new one.
				fullPage.resetBounds();

				fullPage.releaseImageResources();

				setPositions();
				switch (this.viewMode)
				{
					// Only full page view lets the net cache abort a download. The other modes
					// keep downloads running.
					case 0:
						// Allow net cache to abort
						fullPage.setAllowNetAbort(true);
						// Show the magnifier image
						fullPage.showMagnifier();
						fullPage.setViewMode(this.viewMode);
						if (!fullPage.asComponent().isVisible())
							fullPage.asComponent().setVisible(true);
						break;
					case 1:
					case 2:
					case 3:
					case 4:
						// Dont allow net cache to abort
						fullPage.setAllowNetAbort(false);
						// Show the magnifier image
						fullPage.showMagnifier();
						fullPage.setViewMode(this.viewMode);
						if (!fullPage.asComponent().isVisible())
							fullPage.asComponent().setVisible(true);
						break;
                    case 5:
                    case 6:
						// Hide the magnifier image
						fullPage.hideMagnifier();
						// Dont allow net cache to abort
						fullPage.setAllowNetAbort(false);
						// Hide the reader
						if (fullPage.asComponent().isVisible())
							fullPage.asComponent().setVisible(false);
						fullPage.setViewMode(this.viewMode);
						// The split bar is hidden only when entering thumbnail modes. Nothing in
						// this switch shows it again on leaving.
						setSplitBarVisible(false);
						break;
				}

				// Find-result annotations are reloaded for the current page after every switch.
				if (parent.isAllowFind())
					reloadAnnotationsForFindResults(getPage());

				// Cleared only when the switch completes. After an exception the next call retries
				// even with the same mode.
				booRefreshMode = false;
			}
			catch (Exception e)
			{
				jiLogManager.handleException(parentId, e);
			}
			finally
			{
                settingMode = false;
			}
		}
  }

    /**
     * A scrollbar change alters the visible area, so the full page is regenerated at once.
     */
    public void setScrollbars(boolean value)
    {
        try
        {
            fullPage.setScrollbars(value);
            generateFullPage();
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

    public boolean isScrollbars()
    {
        return fullPage.isScrollbars();
    }

	public final void scrollNorth()
	{
        fullPage.scrollNorth();
	}
	public final void scrollSouth()
	{
        fullPage.scrollSouth();
	}
	public final void scrollWest()
	{
        fullPage.scrollWest();
	}
	public final void scrollEast()
	{
        fullPage.scrollEast();
	}

	public final void drawTrialLogo()
	{
        fullPage.drawTrialLogo();
	}

	/**
	 * The one-argument form always passes buttons as false.
	 */
	@Override
	public final void setEnabled(boolean enabled)
	{
		setEnabled(enabled, false);
	}

    public final void selectAnnotationsOnPage()
  {
      try
      {
        fullPage.selectAnnotationsOnPage();
      }
      catch (Exception e)
      {
        jiLogManager.handleException(parentId, e);
      }
  }

    public final void showNextFindResult(int imageX, int imageY, long objName, boolean usePageRelativeCoordinates)
    {
        try
        {
            fullPage.showNextFindResult(imageX, imageY, objName, usePageRelativeCoordinates);
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final void showFirstFindResult()
	{
	}

    public final void reloadAnnotationsForFindResults(int pageToAlwaysAdd)
  {
	try
	{
    fullPage.reloadAnnotationsForFindResults(pageToAlwaysAdd);
	}
    catch (Exception e)
    {
        jiLogManager.handleException(parentId, e);
    }
  }

	public final void setEnabled(boolean enabled, boolean buttons)
    {
        try
        {
            fullPage.setEnabled(enabled, buttons);
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }
    public final boolean getEnabled()
  {
      return fullPage.isEnabled();
  }
	/**
	 * pageNum is 1-based. For example, page 1 reads currentPages[0], and a page past the array
	 * length throws.
	 */
	public LocalDocumentSource currentLocalFile(int pageNum) throws Exception
	{
      if (fullPage.isMultipleFiles() && customNumPages == 0)
      {
        Object pageObj = currentPages[pageNum - 1];
        // A String is fetched by name through the net cache. A PageLocator and a
        // LocalDocumentSource already hold their source.
        if (pageObj instanceof String)
        {
          return netCache.getFile((String)pageObj, getDescription(), parent, this);
        }
        else if (pageObj instanceof jiDocument.PageLocator)
        {
          return ((jiDocument.PageLocator)pageObj).getDocumentSource();
        }
        else if (pageObj instanceof LocalDocumentSource)
        	return (LocalDocumentSource)pageObj;
        else
        {
          // Any other entry is cast to URL and downloaded through the net cache. The handler
          // itself is passed as the JavaScript firer.
          return netCache.getFile(0, (URL)pageObj, true, true, getDescription(), getConnectingMessage(), getReadingMessage(), true, parent, this, (jiJavaScriptFirer)fullPage);
        }
      }
      else if (fullPage.currentLocalFile() == null)
        return localFile;
      return fullPage.currentLocalFile();
	}

	public final boolean[] saveDocument(String filename, String target,              int pages,                 boolean[] booPages,         jiDocument par, boolean flatten, boolean subfolders,         boolean v1DocumentConversion, boolean addtofolder,             boolean copyPDF,                   boolean saveNativeJavaScript, boolean showMetaDataDialog, Properties props) throws Exception
	{
        // Same as the full overload with no conversion rectangle.
        return saveDocument(filename,  target,                   pages,                   booPages,                   par,            flatten, subfolders,                       v1DocumentConversion,                    addtofolder,                        copyPDF, saveNativeJavaScript,                   showMetaDataDialog, props, null);
	}

	public final boolean isDocLocal()
  {
      return docIsLocal;
  }
    public final void saveToImage(ImageOutputStreamGetter out, Rectangle bounds, Color color) throws Exception
    {
        fullPage.saveToImage(out, bounds, color);
    }
    public final boolean[] saveDocument(String filename, String target,              int pages,          boolean[] booPages,                        jiDocument parent,       boolean flatten, boolean subfolders,         boolean v1DocumentConversion, boolean addtofolder,             boolean copyPDF,                   boolean saveNativeJavaScript, boolean showMetaDataDialog, Properties props, Rectangle jiConversionRect) throws Exception
    {
        // Saves at the handler's current zoom. The given parent document is passed a second time
        // as the last argument, and 0 fills the slot in between.
        return saveDocument(filename, target,  pages,   booPages,                   parent, flatten, subfolders,         v1DocumentConversion, addtofolder,             copyPDF,                   saveNativeJavaScript,                                        showMetaDataDialog, props, jiConversionRect, fullPage.getZoom(), 0, parent);
    }


}
