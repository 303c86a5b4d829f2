package ji.image;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.util.List;
import java.util.Vector;
import ji.annotate.jiAnnotateUtils;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotations;
import ji.awt.jiKeyEnumeration;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.jiFilter;
import ji.filter.output.ImageGetter;
import ji.graphic.jiScrollbar;
import ji.image.dib.jiDIBCache;
import ji.render.jiRender;
import ji.util.jiConfig;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiPageEvent;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

public class jiImageHandler extends jiPanel
	implements AdjustmentListener, jiStatusListener, ActionListener,
			   jiDispatchListener, jiJavaScriptFirer, 
			   ji.image.api.jiImageHandler, ImageGetter
{
	/** cache stuff - cache */
	public jiDIBCache dibCache;				// cache object used with jiImageHandler	

	/** the page rendering and navigation stuff */
	private jiViewState states;
	private jiFilter fileFilter;  		// filter payload from custom filter.
	private jiImageHeader imageHeader;
	private int page;						// the current page for this ImageHandler	

	private jiScrollbar nScroll;			// ...This is the page tracker and scrollbar
	private boolean clearStatesEnabled = true;
	private boolean nScrollAdded;			// the scrollbar nscroll has been added
	private boolean imageDrawn;				// an image has been drawn
	private boolean validateEnabled = true;
	private jiRender renderer;				// renderer for the current image
	private jiDIBRead readOnlyDIB;
	private final jiDocument parent;		// reference back to the jiDocument

	/** flags and temp holders for multithread actions */
	private boolean printing;               // is there print activity (not user view render)
	private int lastPage;					// last page rendered
	boolean showPrintAbort;					// managing the print abort popup
	private Object[] currentPages;			// the current page objects
	private boolean thumbnail;				// is this jiImageHandler a thumbnail	
	private boolean keepAdjustments;		// use adjustments on temp images
	private final boolean tempWorker;       // temporary worker handler
	private boolean abortThumbs; 			// flag used for stopping a thumbs operation
	private boolean docIsLocal;             // the document is local			
	private boolean abortPrint; 			// flag used for stopping a main view print operation
	
	/** ImageParent performed operations (Brightness, Contrast, Luminance) */
	private int brightness = -1;            // unset value to start brightness
	private int contrast = -1;			    // unset value to start contrast
	private int luminance = -1;	 		    // unset value to start luminance

	protected boolean closing;   	  		// set while the handler is closing

	/** File annotation objects */
	private jiAnnotations annotations;
	
	private final jiDrawZone drawZone;
	private boolean maintainHighlight;		// clear the area highlight on adjustments
	private long selectedFindId = -1;		// selected findId
	private long moveToSelectedFindIdOnPageChange = -1;
	private int selectedFindIndex = -1;
	private boolean userAdmin;				// is the user a super user
	
	/** printing variables for the page separator sheet */
	private boolean printingSeparator;			// a separator is being printed
	private boolean forcePageReload;			// forces the page to be reloaded
	private boolean forceThumbReload;			// forces the thumbnails to be reloaded

	private Object annotationsSource;			// source for annotations
	private boolean backoffPage;				// reverting a page due to failure

	private final jiDIB createNewDib(String sFileName)
	{
		int page = this.page;
		
		jiImageHandler.getPage0base(page);
		try
		{
			if (currentPages != null && page == 0)
			{
				int total = 1;
			}
		}
		catch (Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
		}

		// create a dib to hold the rendered jiDrawZone.
		return new jiDIB(parentId, sFileName);
	}
	
	/**
	 * Returns null unless decompression caching is on, so callers must handle null.
	 */
	private final jiDIBRead getDib(int page, String file)
	{
		if (isCacheDecomp())
		{
			return dibCache.get(file, parentId); 		
		}
		return null; // do nothing
	}
	
	/**
	 * Only DIBs that are not cached are closed; cached ones are left to the cache.
	 */
	private final void closeDIB()
	{
		if (readOnlyDIB != null && !readOnlyDIB.isCached()) 
		{
			 readOnlyDIB.close(); 
		}
	}

	/** brightness, contrast, luminance getters */
	public int getBrightness()
	{
		jiTransformation xform = getCurrentPageTransformation();

		if (xform != null)
		{
			return xform.brightness; 
		}	
		return brightness;  
	}
	
	public int getContrast()
	{ 
		jiTransformation xform = getCurrentPageTransformation();

		if (xform != null)
		{
			return xform.contrast;
		}
		return contrast;
	}
		
	public int getImageMidpoint()
	{
		if (imageHeader != null)
		{
			return (renderer != null) ? renderer.getImageMidpoint() : 0;
		}
		return 0;
	}

	public int getLuminance()
	{
		jiTransformation xform = getCurrentPageTransformation();

		if (xform != null)
		{
			return xform.luminance;
		}	
		return luminance;
	}
	
	public final void setBrightness(int bright)
	{
		if (maintainHighlight)
		{
			clearAreaHighlight();
		}

		// Clamps to 0..512, so 600 becomes 512 and -5 becomes 0; the unset value -1 cannot be set
		// again through here.
		brightness = Math.min(bright, 512);
		brightness = Math.max(brightness, 0);
		// The transformation is created before it is fetched so the value is kept per page; if
		// none exists, only the field holds it.
		initCurrentPageTransformation();

		jiTransformation xform = getCurrentPageTransformation();

		if (xform != null)
		{
			xform.brightness = brightness;
		}		
		redraw(false);
	}
	
	public final void setContrast(int contrast)
	{
		if (maintainHighlight)
		{
			clearAreaHighlight();
		}

		this.contrast = Math.min(contrast, 512);
		this.contrast = Math.max(this.contrast, 0);
		initCurrentPageTransformation();

		jiTransformation xform = getCurrentPageTransformation();

		if (xform != null)
		{
			xform.contrast = this.contrast;
		}		
		redraw(false);
	}
	
	public final void setLuminance(int lum)
	{
		if (maintainHighlight)
		{
			clearAreaHighlight();
		}

		this.luminance = Math.min(lum, 512);
		this.luminance = Math.max(this.luminance, 0);
		initCurrentPageTransformation();

		jiTransformation xform = getCurrentPageTransformation();

		if (xform != null)
		{
			xform.luminance = this.luminance;
		}		
		redraw(false);
	}
	
	/**
	 * Unlike the single setters, this does not clear the area highlight.
	 */
	public final void setImageParameters(int bright, int contrast, int lum)
	{
		this.brightness = Math.min(bright, 512);
		this.brightness = Math.max(this.brightness, 0);
		
		this.contrast = Math.min(contrast, 512);
		this.contrast = Math.max(this.contrast, 0);
		
		this.luminance = Math.min(lum, 512);
		this.luminance = Math.max(this.luminance, 0);

		initCurrentPageTransformation();

		jiTransformation xform = getCurrentPageTransformation();

		if (xform != null)
		{
			xform.brightness = this.brightness;
			xform.contrast = this.contrast;
			xform.luminance = this.luminance;
		}

		// Thumbnails only update the processing hints; other handlers redraw at once.
		if (isThumbnail())
		{
			setIPHints();
		}
		else
		{
			redraw(false);  // immediate redraw.
		}
	}
	
	
	public void redraw(boolean clearStates)
	{
		redraw(clearStates, true); 
	}

	/**
		render the generated image
	*/
	public void redraw(boolean clearStates, boolean resetImage)
	{
		// Does nothing until an image is drawn, a header is present and the handler is not
		// closing.
		if (imageDrawn && imageHeader != null && !closing) // there is an image
		{
			boolean clearedStates = false;
			
			if (states != null) // there are states to apply
			{
				// States are applied before any clearing or hint setup so they take part in this
				// render.
				processStates(page);
				clearedStates = true;
			}
			
			if (clearStates)
			{
				if (imageHeader != null)
				{
					if (!imageHeader.imageIsTransparent)
					{
						clearIfSmall();
					}
				}
				else
				{
					clearIfSmall();
				}
			}

			// Hints are set before the image is reset or flushed so that generate uses the new
			// values.
			setIPHints();  // set up the image processing engine
			
			if (resetImage)
			{
				resetImage();
			}
			else
			{
				flushTempImage();
			}

			if (clearedStates)
			{
				clearStatesEnabled = false;
			}
			try
			{
				// validateEnabled is false only for the duration of generate.
				validateEnabled = false;
				generate(true);
				validateEnabled = true;
			}
			catch (Exception ex)
			{
				jiLogManager.handleException(parentId, ex);
			}
		}	
	}
	
	public final boolean isImageDrawn()
	{
		return imageDrawn;
	}

	//-----------------------------------------------------------------
	private final void closeRender()
	{
		if (renderer != null) 
		{ 
			renderer.close(); 
		}		
	}

	/**
		useNewColorModel
		asks the renderer to use a new color model.
	*/
	public final void useNewColorModel()
	{
		try
		{			
			if (renderer != null)
			{
				renderer.useNewColorModel();
			}
		}
		catch (Exception ex) 
		{ 
			jiLogManager.handleException(parentId, ex);
		}
	}

	public final void setKeepPageAdjustments(boolean flag)
	{
		keepAdjustments = flag;
	}	

	public final boolean isKeepPageAdjustments()
	{
		return keepAdjustments;
	}

	/**
		resetPage
		marks the page number of this image handler as unset (-1).
	*/
	public final void resetPage()
	{
		// -1 marks the page as unset.
		page = -1;
	}
	
	public final jiFilter getFilter()
	{
		return fileFilter;
	}
	
	private void setFilter(jiFilter filter)
	{
		fileFilter = filter;
	}

	/**
	 * Sets both flags, so the main page reloads as well as the thumbnails.
	 */
	public final void setForceThumbLoad()
	{
		forcePageReload = true;
		forceThumbReload = true;
	}
	
	public final void saveAnnotationsForPage(int page)
	{
		saveAnnotationsForPage(page, false);
	}
	
	public final void saveAnnotationsForPage(int page, boolean noUndo)
	{
		try
		{
			// Saves only while annotation streaming is on; exceptions are printed and not
			// rethrown.
			if (jiUtil2.isAnnotationStreamEnabled(parentId))
			{
				jiAnnotations annotations = getAnnotations();
				
				if (annotations != null)
				{
					// Undo is recorded by default. With streaming undo configured and noUndo
					// false, it is recorded only when items on this page were updated.
					boolean needsUndo = true;
					
					if (jiConfig.isSet(jiConfig.ANNOTATION_STREAMING_UNDO, parentId) 
						&& !noUndo)
					{
						/**
							check whether annotations on this page
							have been updated
						*/
						needsUndo = annotations.isItemsUpdatedOnPage(parent, page);
					}
					
					// save the annotations of this page into the cache file
					jiAnnotateUtils.saveAnnotationsInCacheFile(
						page, (jiAnnotations) annotations.getAnnotations(page, parent), // subgroup of annotations
						parent.getCurrentDoc(), parentId, userAdmin, parent, parent, 
						docIsLocal, needsUndo
					);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}	
	}
	
	public final void reloadAnnotationsForFindResults(int page)
	{
		try
		{
			// -1 stands for the current page.
			if (page == -1)
			{
				page = getPage();
			}
			// find is true, so no download runs and only the find markers are refreshed.
			loadAnnotationsForThisPage(page, getAnnotations(), true, true);
		}
		catch (Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
		}
	}

	/**
		loadAnnotationsForThisPage
		get the annotations for this page if there
		are any.
	*/
	private final boolean loadAnnotationsForThisPage(
		int page, jiAnnotations annotations, boolean forceDownload, boolean find)
		throws Exception
	{
		boolean bAnnotationsDownloaded = false;

		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
		{
			jiLogManager.logText(parentId,
				"loading annotations for page "+page+
				" is thumb:"+isThumbnail()+
				" find: "+find
			);
		}		

		if (getAnnotations() == null)
		{
			return bAnnotationsDownloaded;
		}

		/** 
			synchronize on annotations, they are loaded and
			accessed from several threads.
		*/
		synchronized (annotations) 
		{
			// Cleared on every load, so only a failure in this call can leave backoffPage set.
			backoffPage = false;
			
			// Find reloads, local documents and non-streamed annotations skip the download; only
			// the find highlighting below is rebuilt.
			if (!find && jiUtil2.isAnnotationStreamEnabled(parentId) && 
				!docIsLocal)
			{
				try
				{
					if (jiAnnotateUtils.downloadAnnotations(
						jiAnnotateUtils.getAnnotationsPageUrl(annotationsSource, page,
						jiUtil2.isAnnotationStreamEnabled(parentId)), 
						page, lastPage, annotations, docIsLocal, parentId, 
						parent.getInt(jiDocumentConfig.FILENET_SYSTEM), 
						parent, userAdmin, forceDownload, printingSeparator, true))
					{
						try
						{	
							// Print and temporary-worker loads fire no status; only a main-view
							// load reports true to the caller.
							if (!(printing || tempWorker))
							{
								if (thumbnail)
								{
									setStatus(new jiStatusEvent(this, 19));	
								}
								else
								{
									bAnnotationsDownloaded = true;
									setStatus(new jiStatusEvent(this, 20));
								}
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
				catch (Exception e)
				{
					// On a print, a failure aborts the print and is rethrown; with empty messages
					// suppressed it is swallowed and printing goes on.
					if (printing)
					{ 
						if (!parent.isSuppressEmptyMessages())
						{
							jiUtil2.setRetrievalText("");
							setStatus(new jiStatusEvent(this, 10, ""));
							abortPrint = true;  
							showPrintAbort = false;
							throw e;  					
						}
					}				
					else 
					{
						/**
							Error loading the page annotations (nonprinting):
							go back to the last page loaded.
						*/ 
						if (lastPage > 0) {
							if (!parent.isSuppressEmptyMessages()) {
								backoffPage = true; 
								// Reverts the current page before the reload below, so the
								// annotation download, the scrollbar and the forced reload all use
								// the previous page.
								this.page = lastPage;            
								jiUtil2.setRetrievalText("");
								setStatus(new jiStatusEvent(this, 10, ""));
								forcePageReload = true;
								
								try 
								{
									/**
										reload the annotations of the page
										that is moved back to
									*/
									if (jiUtil2.isAnnotationStreamEnabled(parentId)) 
									{
										jiAnnotateUtils.downloadAnnotations(
											jiAnnotateUtils.getAnnotationsPageUrl(annotationsSource,
											this.page,
											jiUtil2.isAnnotationStreamEnabled(parentId)), this.page, 
											-2, annotations, docIsLocal, parentId, 
											parent.getInt(jiDocumentConfig.FILENET_SYSTEM), 
											parent, userAdmin, forceDownload, printingSeparator, true);								
									}							
								} 
								catch (Exception ex3) 
								{
									jiLogManager.handleException(parentId, ex3);					
								}
								if (nScrollAdded) 
								{
									nScroll.updateValue(this.page);
								}
								if (thumbnail) 
								{
									abortThumbs = true; 
								}
							}
						}
					}
				}
			}  //jiUtil2.isAnnotationStreamEnabled(parentId)
			
			/** at this point we need to make sure all the temporarys are current. */
			if (parent.isAllowFind())
			{
				// 0 leaves find highlights off and any other value turns them on. Views 0, 5 and 6
				// never highlight; views 1 to 4 highlight only in thumbs display mode 4.
				int status = 0;
				
				if (!parent.isSet(jiDocumentConfig.SEARCH_RESULTS_ALWAYS_VISIBLE))
				{
					// Clears find markers on every page (-1), not just this one, before the status
					// is worked out.
					removeFindSelections(parentId);	
		            switch (parent.getView())
					{	
						case 0:
						case 5:
						case 6:
						{
							status = 0;	
					        break;
						}
						case 1:
						case 2:
						case 3:
						case 4:
						{
				            status = parent.getThumbsDisplayMode() == 4 ? 1 : 0;
							break;
						}
						default:
							break;
					}
				}
				else
				{
					// With results always visible, highlighting is on regardless of view.
					status = 1;
				}
				
				if (parent != null && 
					(!thumbnail || 
					 parent.isSet(jiDocumentConfig.SEARCH_RESULTS_ALWAYS_VISIBLE)))
				{
					// turn on highlighting.
					if (!tempWorker && !printing && status != 0)
					{
						/** make sure the current find selection is highlighted */
						jiAnnotationItem findAnnot = null;
						int currentFindId = parent.getCurrentFindId();
						
						if (currentFindId != -1)
						{
							findAnnot = jiAnnotateUtils.findTemporaryAnnotationMarker(
								annotations, currentFindId, page, parentId);
						}
						
						// The markers for this page are rebuilt only when the current find marker
						// is not already on it; types 2 and 1 are cleared first so results are not
						// added twice.
						if (findAnnot == null) 
						{
							if (annotations != null)
							{
								annotations.clearTemporaryAnnotations(2, parentId, page);
								
								annotations.clearTemporaryAnnotations(1, parentId, page);
							}

							/** sets the findResults */
							Vector findResults = parent.getFindResults(page);
							if (findResults != null && findResults.size() > 0) 
							{
								jiAnnotations ants = jiAnnotateUtils.convertFindResultsToAnnotations(
									parentId, imageHeader, page, findResults, 
									parent.getInt(jiDocumentConfig.FILENET_SYSTEM), 
									parent, currentFindId);
								
								if (ants != null && ants.getCount() > 0)
								{
									annotations.addAnnotations(ants, parent);
								}
							}
							
							/** highlighting the current selection */
							if (selectedFindId >= 0)
							{
								/**
									update the line width for the currently selected item
								*/
								jiAnnotationItem selectedAnnot = (jiAnnotationItem) 
									jiAnnotateUtils.findNextTemporaryAnnotation(annotations,
										selectedFindId, parentId);
								
								if (selectedAnnot != null)
								{
									/** clear the previous selection, then set the lineWidth */
									removeCurrentFindResult();
									selectedAnnot.setLineWidth(parent.getFindResultHighlightWidth());
									parent.setFindResultSelection(selectedFindIndex);
								}
							}	
						}
					}
				}
			}
		} // end sync on annotations.
		
		return bAnnotationsDownloaded;
	}

	/**
	 * Returns null when there are no annotations; the list holds what the type 1 clear removed.
	 */
	public final List<Integer> removeFindSelections(String parentId)
	{
		List<Integer> deleteList = null;
		jiAnnotations ants = getAnnotations();
	
		if (ants != null)
		{
			ants.clearTemporaryAnnotations(2, parentId, -1);
			deleteList = ants.clearTemporaryAnnotations(1, parentId, -1);
		}	
		return deleteList;
	}
	
	/**
	 * showNextFindResult
	 * - selects the find result and moves to it
	 */
	public final void showNextFindResult(int page, int findIndex, 
		long findId, boolean focusOnly)
	{
		/**
			the page of the previous selection and the target page
		*/
		int lastPage = -1, pageToMove = -1;
		
		try
		{
			selectedFindId = findId;
			selectedFindIndex = findIndex;
	
			if (parent != null)
			{
				parent.setFindResultSelection(findIndex);
			}

			if (!focusOnly)
			{
				/** 
					turn off the border of the old selection and
					remember its page.
				*/
				lastPage = removeCurrentFindResult();
				pageToMove = page;
				/** if the page does not match move page to the new page */
				if (page != this.page)
				{
					/** set up the marker then move the page. */
					moveToSelectedFindIdOnPageChange = -2;
					
					try 
					{
						firePageChanged(new jiPageEvent(
							drawZone, 1, page, 0));	
					} 
					catch (Exception ex) 
					{
						jiLogManager.handleException(parentId, ex);
					}
				}
				else
				{
					moveToFindResultAnnotation(findId);
				}
			}
			else
			{
				/** only draw the focus in the search list */
				if (parent != null)
				{
					parent.drawSearchListFocus();
				}
			}

			// update the old page to remove the highlight of the previous selection.
			if (!focusOnly && lastPage != -1 && (lastPage != pageToMove))   
			{
				fireDisplayUpdate(new jiDisplayEvent(this, 28, lastPage));
			}	
		}
		catch (Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
		}
	}
	
	/**
		removes the highlight border of the current find result
		and returns its page, or -1 if there is none.
	*/
	private int removeCurrentFindResult()
	{
		int lastPage = -1;

		try
		{
			jiAnnotations ants = getAnnotations();
							
			if (ants != null)
			{
				synchronized (ants)
				{
					jiKeyEnumeration en = ants.getKeys();
					while (en.hasMoreElements())
					{
						String key = en.nextElement();

						if (key != null)
						{
							jiAnnotationItem item = (jiAnnotationItem) ants.getAnnotation(key);

							if (item != null &&
								item.isTemporaryAnnotation(1) &&
								item.getLineWidth() != 0)
							{
								item.setLineWidth(0);
								lastPage = item.getPageNumber(-1);
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
		}
		
		return lastPage;
	}

	private final void moveToFindResultAnnotation(long findId)
	{
		try
		{
			jiAnnotations ants = getAnnotations();
			
			// A negative findId or no annotations does nothing.
			if (findId >= 0 && ants != null)
			{
				jiAnnotationItem item = null;
				
				synchronized (ants)
				{
					item = jiAnnotateUtils.findNextTemporaryAnnotation(ants,
						findId, parentId);
					if (item != null)
					{
						item.setLineWidth(parent.getFindResultHighlightWidth()); 
						moveToAnnotation((jiAnnotationItem)item);
					}
				}
			}
		}
		catch (Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
		}
	}

	/**
		setPage
	*/
	public void setPage(int page, int n) throws Exception
	{
		// Passes true for the third argument of setPage.
		setPage(page, n, true);
	}
}
