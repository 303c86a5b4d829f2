package ji.image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ji.annotate.AnnotationMacroSubstitution;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotations;
import ji.awt.jiDimension;
import ji.awt.jiKeyEnumeration;
import ji.awt.jiRectangle;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.DelayedPageCountProvider;
import ji.filter.jiFilter;
import ji.filter.jiWorksheetFilter;
import ji.filter.output.ImageGetter;
import ji.graphic.jiScrollbar;
import ji.util.jiConfig;
import ji.util.jiNameValue;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiPageEvent;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

//*********************************************************************************************
/**
	With this class, you will be able to display an image on the screen. From here, you can work with
	and navigate around a specific image.
*/
//*********************************************************************************************
public class jiImageHandler extends jiPanel
	implements AdjustmentListener, jiStatusListener, ActionListener, jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler,ImageGetter
{
	// Used to cache page headers; records dimensions, depth and whether the page has been
	// updated or not.
	private class jiPageHeader
	{
		int width=0;
		int height=0;
		int pixelDepth=0;
		boolean firstTime=true;
	}

	private int numPages;		// The number of pages in the image
	private jiImageHeader imageHeader;		// For multi-page stuff.       
	private int page;				// Current page that this class is viewing
	private boolean painting;
	private boolean allowZeroPercent=true;
	private jiRectangle dar;	// Destination area. See description for jiRectangle.
	private jiScrollbar nScroll;					// Used to display different pages.
	boolean nScrollNeeded;					// Indicator used to show that the page scrollbar(nScroll) will need to appear at some point.
	private boolean printing;
	private final jiDocument parent;
	private boolean showStatusEnabled=true;
	private boolean myStatusIsEnabled=true;
	private Object[] currentPages;
	/** Cache of jiImageHeaders **/
	private final Map<Integer, jiImageHeader> imageHeaders=new ConcurrentHashMap<Integer, jiImageHeader>();
	protected boolean closing;			// Indicates that the images have been closed (no messages should be displayed)
	private boolean aborted;			// Indicates that the images have been aborted
	private jiPageHeader[] pageHeaders;
	private boolean[] selectedPages;		// List of selected pages by user
	protected Rectangle visRect;		// Viewable space
	private jiFilter fileFilter;	// Specific handler for making images 
	private boolean doEditAnnot;
	private boolean canSelectAnnotation=true;
	private int numSelectedAnnotations;
	protected jiAnnotate annotationProcessor;
	private jiAnnotations annotations;
	private boolean drawingAnnotation;
	private boolean selectingAnnotation;
	private boolean selectEnabled=true;
	private final jiDimension lastPageSize=new jiDimension(0L,0L);	// Keep track of last page we painted. Used to see if we need to rerender page or not.
	private String tipText;
	private double scaleFactor=1.0;
	private int lastPercent;
	private int customPageCount;

	private jiStatusListener docListener;
	private boolean userAdmin;	// Used to check if user is in admin mode for viewing annotations
	private String userId;

	private boolean enablePageSelect=true;
	private final boolean accuratePageCountSupport;
	
	private boolean addScrollAllowed=true;	// Indicates whether circumstances allow us to add scrollbars.
								
	
	/**
	 * Returns the annotation under the point that a click may act on, or null. Returns null if
	 * there are no annotations or the point is outside visRect. doEditAnnot is reset on every call
	 * and is set only when a type 8 item is returned through an edit path.
	 */
	jiAnnotationItem clickableAnnotation(Point point,boolean dblClick)
	{
		jiAnnotationItem item=null;
		jiAnnotations annot_manager=getAnnotations();
		if((annot_manager!=null)&&(hasSomeAnnotations())&&(visRect!=null)&&(visRect.contains(point)))	// if no annotations returns null
		{
			doEditAnnot=false;
			getAnnotationParams();
			initAnnotationProcessor();
			jiAnnotationItem old=null;
			boolean includeNonDisplay=true;
			boolean includeNonMaster=true;
			// A single click looks only at selected annotations, and a double click looks at all
			// of them.
			boolean selectedOnly=!dblClick;
			boolean longClipboard=false;
				
			item=annotationProcessor.selectAnnotation(old,imageHeader,point.x,point.y,annot_manager,scaleFactor,dar,dar,getFullImageRotation(),getFullImageFlip(),
			includeNonDisplay,includeNonMaster,page,selectedOnly,longClipboard,false,parent);
		
			if(item != null)
			{
				// If the user is an annotation editor:
				// -They should always be able to double-click edit/move/select/return any annotation
				// -They should always be able to edit/move/select/return hyperlink anchors
				if(isAnnotationEditor())
				{
					if(parent.isAnnotationsEditingMode()==true)
					{
						// An editor in editing mode gets any item on a double click. On a single
						// click, the editor gets type 8 items (marked for editing) or items whose
						// burn state may be toggled by double-click.
						if(dblClick==true)
							return item;

						switch(item.getType())
						{
							case 8:
								doEditAnnot=true;
								return item;

							default:
								if (jiAnnotate.isCanToggleBurnDblClick(parent, item)==true)
									return item;
						}
					}
					else
					{
						if((item.getType()==8) && (item.isCanActivate(userId, userAdmin)==true || item.isCanDisplay(userId, userAdmin)))
							return item;
					}
				}
				else
				{
					// With edit rights, only type 8 items are returned; any other type falls
					// through to null. Without edit rights, only type 8 items that may be
					// activated or displayed are returned.
					if(item.isCanEdit(userId, userAdmin)==true)
					{
						switch(item.getType())
						{
							case 8:
								doEditAnnot=true;
								return item;
								
							default:
								break;
						}
					}
					else
					{
						if((item.getType()==8) && (item.isCanActivate(userId, userAdmin)==true || item.isCanDisplay(userId, userAdmin)))
							return item;
					}
				}
			}

			// If no annotation is handled, return null.
			item=null;

		}

		return item;
	}

	/**
		@param e this is a mouse event that was caused by an annotation
	*/
	private final void clickAnnotation(MouseEvent e,Point point,int pageNum)
	{
	}

	/**
		Select the annotation specified in the string handed in. For example, if I
		had an annotation called "MYANNOT", then selectAnnotation("MYANNOT") would
		be okay.
		<p>
		@param label is the name of the annotation which we can select
		@return True if we were able to select an annotation
	*/
	@Override
	public final boolean selectAnnotation(String label)
	{
		try
		{
			if(label == null)
				return false;

			// Returns false when no annotation has this label. Exceptions are reported to the
			// parent as annotation parse errors.
			jiAnnotationItem item=getAnnotationOnLabel(label);
			if (item==null)
				return false;
			else
				return selectAnnotation(item,false,0);
		}
		catch(Exception e)
		{
			parent.setAnnotationParseError(e.toString());
			e.printStackTrace(); return false;
		}
	}

	/**
	Select the annotation that the mouse is hovering over, or deselect all annotations
	if there is none.

	@param event the mouse event
	@return True if an annotation was selected, or false otherwise.
	*/
	private final boolean selectAnnotation(MouseEvent event)
	{
		boolean selected = false;
	
	   try
	   {
		// Selection is skipped during printing, generation or painting, and when selection is
		// disabled. Rendering must finish first so the hit test uses the drawn page.
		if(!printing && !isGenerating() && !painting && canSelectAnnotation)
		{
			try
			{
				waitForRendering();

				if(!drawingAnnotation && !isPrinting() && isPageHasAnnotations())
				{
					jiAnnotationItem item=mouseHoveredAnnotation(event.getPoint(), true, true);
					if(item!=null)
					{
						// Ctrl, shift or alt keeps the other annotations selected
						selected = selectAnnotation(item,
								(event.getModifiers()&2)>0||
								(event.getModifiers()&1)>0||
								(event.getModifiers()&8)>0, event.getModifiers());
						// A successful annotation selection turns off page selection for this
						// handler.
						if(selected == true)
							enablePageSelect=false;
					}
					else
						deselectAnnotations();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	   }
	   catch(Exception e)
	   {
		  jiLogManager.handleException(parentId, e);
	   }

	   return selected;
	}
	
	/**
	 	Select all annotations on the current page.
	 */
	@Override
	public final void selectAnnotationsOnPage()
	{
		try
		{
		// Runs only when left-mouse annotation selection is configured. Modifier 1 is passed so
		// the check in selectAnnotation does not reject the item.
		if(!jiConfig.isSet(jiConfig.ALLOW_ANNOTATION_SELECT_LEFT_MOUSE, parentId))
			return;

		// Loop through all annotations
			jiAnnotations annotations=getAnnotations();
		if(annotations != null)
		{
			jiKeyEnumeration enumer = annotations.getKeys();
			Object key;
			while (enumer.hasMoreElements())
			{
				key = enumer.nextElement();
				jiAnnotationItem item=(jiAnnotationItem)annotations.getAnnotation(key);

				if(item != null)
				{
					int page = item.getPageNumber(getPage());
					if(page==getPage())
						selectAnnotation(item, true, 1);
				}
			}
		}
		}
		catch(Exception e)
		{
			e.printStackTrace(); return;
		}
	}

	/**
	Select the annotation that was found. This routine will also toggle whether this item is selected or not. <br>
	<br>
	1) If the annotation is currently selected and the toggle parameter indicates that the item will remain selected, then the
	   selected flag for this item will be set to false. <br>
	2) If annotation is currently selected and toggle is false, then all of the annotations on the page will become deselected. <br>
	3) If this annotation isn't currently selected and the toggle is false, then all of the annotations will be deselected and
	   this one will become selected. <br>
	4) If this annotation isn't currently selected and the toggle parameter is true, then this annotation will become selected.
	<p>
	@param toggle Leave the annotation selected
	@param modifiers The mouse event modifiers
	@return True if an annotation was selected or false otherwise.
	*/
	private final boolean selectAnnotation(jiAnnotationItem item, boolean toggle, int modifiers)
	{
		boolean selected = false;
		try
		{
			if(item==null)
				return false;
	
			// Are we already selecting an annotation?
			if(selectingAnnotation == true)
				return false;
	
			boolean selectable=item.isSelectable();
			
			
			// With left-mouse selection configured, the item is selectable only when modifier bit
			// 1 is present.
			if(jiConfig.isSet(jiConfig.ALLOW_ANNOTATION_SELECT_LEFT_MOUSE, parentId)==true)
			{
				if((modifiers & 1)==0)
					selectable=false;
	   	}
	
			if(selectable)
			{
				// Is this annotation selected at this point?
				if(item.isSelected()==true)
				{
					// Does selection maintain when we are toggling?
					if(toggle==false)
					{
						// Toggle off the selection
						deselectAnnotations();
		
					}
					else 
					{
						// Deselect this item because we toggled again
						clearSelectedAnnotations(true);
						item.setSelected(false);
						numSelectedAnnotations--;
						// Event 29 reports a deselection and event 28 a selection, each with the
						// annotation's page and label.
						fireJSEvent(new jiJavaScriptEvent(this, 29, item.getPageNumber(getPage()), item.getLabel(), 0));	
						showSelectedAnnotations(true);
					}	
				}
				else 
				{
					// Clear all other selected annots if doesnt maintain when toggled
					if(!toggle)
						deselectAnnotations();
					
					// Select this item
					item.setSelected(true);
					selected = true;
					numSelectedAnnotations++;
					fireJSEvent(new jiJavaScriptEvent(this, 28, item.getPageNumber(getPage()), item.getLabel(), 0));
					showSelectedAnnotations(true);
					
					// Navigate to page where annot is, if not on the same page
					if(item.getPageNumber(getPage())!=getPage()) 
						firePageChanged(new jiPageEvent(this, 1, item.getPageNumber(getPage()), 0 ));
	
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	
		return selected;
	}

	@Override
	public final void setSelectEnabled(boolean b)
	{
		this.selectEnabled=b;
	}

	private final void showPageStatus(int pageno)
	{
	}

	@Override
	public final void showPageStatusAction(int pageNum)
	{
	}


	//****************************************************************************
	/**
	 * Update a specific page with the specified updateRequiredPageCount
	 * 
	 * @param pageNumber
	 * @param updateRequiredPageCount
	 */
	//****************************************************************************
	@Override
	public final void updatePage(int pageNumber, int updateRequiredPageCount){
		try {

			//Get the image header
			jiImageHeader imageHeader = getImageHeader(pageNumber);

			//Update the updateRequiredPageCount to the required value
			if(imageHeader!=null && imageHeader.updateRequiredPageCount > -2){
				//only change if different
				if(imageHeader.updateRequiredPageCount != updateRequiredPageCount){
					imageHeader.updateRequiredPageCount = updateRequiredPageCount;
				}
				if (pageNumber==getPage())
				{
					generate(true);
				}
			}

		}
		catch(Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * Re-calculate page count / scroll-bars
	 */
	@Override
	public final void refreshPageCount(boolean recursive, boolean isWorkSheet)
	{
		 // Pages are reset only for a worksheet filter on a worksheet refresh. Every other case
		 // keeps cached data through setupPages.
		 if (this.fileFilter instanceof jiWorksheetFilter && isWorkSheet){
			 resetPages();
		 }else{
			 setupPages(recursive);
		 } 
	}

	//****************************************************************************
	/**
	 * Set the number of pages in this filter
	 */
	//****************************************************************************
	private final void setupPages(boolean recursive) {
		try {
			setupPages_internal();
		}
		catch (Throwable e){ //If PageCount fails, or anything else, just try again.
			if (recursive){
				try {
					setupPages_internal();
				}catch (Throwable e1){
					if (recursive){
						setupPages_internal();
					}
				}
			}
		}
	}
	/**
	 * Recomputes the page count and resizes every per-page structure to match it. Existing page
	 * headers and selections are kept, unlike in resetPages. The count comes from the first source
	 * present: currentPages, then a custom page count on the header, then the filter or header
	 * count.
	 */
	private final void setupPages_internal() {
		int i = 0;

		// Did we possibly customize the number of pages?
		int numPages=0;
		if(this.currentPages!=null)
			numPages=this.currentPages.length;
		else if(imageHeader!=null)
		{
			if(imageHeader.customNumPages>0)
			{
				numPages = imageHeader.customNumPages;
				customPageCount=imageHeader.customNumPages;
			}
			else
				numPages = getNumPages();
		}
		else
		{
			boolean accurate = false;
			int minPages = 0;
			boolean reportStatus = false;
			// With no image header yet, this asks for a non-accurate count without status reports,
			// so it does not block waiting for the final page.
			numPages=getNumPages(accurate,minPages,reportStatus);
		}

		// getNumPages can return -1 when its wait is interrupted, and a negative array size would
		// throw below.
		if(numPages < 0)
			numPages = 0;

		// Set up page sizes to cache
		if(pageHeaders==null)
			pageHeaders=new jiPageHeader[numPages];
		else
		{
			if(numPages != pageHeaders.length)
			{
				// Arrays.copyOf truncates when the count shrinks and pads with nulls when it
				// grows, so cached headers for the surviving pages are kept.
				pageHeaders = Arrays.copyOf(pageHeaders,numPages);				
			}
		}

		jiAnnotations annot_manager=getAnnotations();
		if(annot_manager!=null)
			annot_manager.setNumPages(numPages, this, !isUpdatingPageCount(), true);

		nScrollNeeded=false;

		// Update the page scrollbar once an image header exists
		if (imageHeader != null)
		{
			// Save the size of this image page
			lastPageSize.width=getImageWidth();
			lastPageSize.height=getImageHeight();

			// Change the position of our marker
			int page = getPage();
			if (page < 1)
				page = 1;
			else
				if (page > numPages)
					page = numPages;

			if(jiConfig.isSet(jiConfig.ACCURATE_PAGE_COUNT_SUPPORT, parentId))
			{
				if(nScroll != null)
				{
					synchronized (nScroll) {
						nScroll.setMaximum(numPages);
						nScroll.setVisibleAmount(1);
						nScrollNeeded=false;
					}
				}
			}
			else
			{
				nScroll.setMaximum(numPages);
				nScroll.setVisibleAmount(1);
				nScrollNeeded=false;
			}
		}

		try
		{

			if(this.selectedPages==null)
				selectedPages = new boolean[numPages];
			else {
				synchronized(this.selectedPages) {
					if(numPages != this.selectedPages.length) {
						// Selections on surviving pages are kept, and any added pages start
						// unselected.
						selectedPages = Arrays.copyOf(selectedPages,numPages);
					}
				}
			}

		}
		catch(Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}

		// The field is assigned only after the arrays are resized, so getNumPages paths that
		// return numPages never report more pages than the arrays hold.
		this.numPages=numPages;
		if(jiConfig.isSet(jiConfig.ACCURATE_PAGE_COUNT_SUPPORT, parentId) && addScrollAllowed)
			addScrollBars();

 		setScrollPositions();	
	}
	/**
	 * Unlike setupPages, this discards all cached page headers, selections and cached image
	 * headers. With neither currentPages nor an image header, the count becomes 0.
	 */
	private final void resetPages() {
		// Did we possibly customize the number of pages?
		int numPages=0;
		if(this.currentPages!=null)
			numPages=this.currentPages.length;
		else if(imageHeader!=null)
		{
			if(imageHeader.customNumPages>0)
			{
				numPages = imageHeader.customNumPages;
				customPageCount=imageHeader.customNumPages;
			}
			else
				numPages = getNumPages();
		}

		this.numPages=numPages;

		// Set up page sizes to cache
		pageHeaders=new jiPageHeader[numPages];

		jiAnnotations annot_manager=getAnnotations();
		if(annot_manager!=null)
			annot_manager.setNumPages(numPages, this, !isUpdatingPageCount(), false);

		imageHeaders.clear();
		nScrollNeeded=false;

		// Update the page scrollbar once an image header exists
		if (imageHeader != null)
		{
			// Save the size of this image page
			lastPageSize.width=getImageWidth();
			lastPageSize.height=getImageHeight();

			// Change the position of our marker
			int page = getPage();
			if (page < 1)
				page = 1;
			else
				if (page > numPages)
					page = numPages;

				if(jiConfig.isSet(jiConfig.ACCURATE_PAGE_COUNT_SUPPORT, parentId)){
					if(nScroll != null){
						synchronized(nScroll)
						{
							nScroll.setMaximum(numPages);
							nScroll.setVisibleAmount(1);
							nScrollNeeded=false;
						}

					}
				}
				else
				{
					nScroll.setMaximum(numPages);
					nScroll.setVisibleAmount(1);
					nScrollNeeded=false;
				}
		}


		try
		{
			selectedPages = new boolean[numPages];
		}
		catch(Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}

		if(jiConfig.isSet(jiConfig.ACCURATE_PAGE_COUNT_SUPPORT, parentId) && addScrollAllowed)
			addScrollBars();

		setScrollPositions();
	}

	

	/**
	 * 
	 * @return true if using customPageCount (could be 0 if customPageCount set but updating)
	 */
	@Override
	public final boolean isUsingCustomPages()
	{
		return customPageCount>0;
	}
	
	/**
	 * Get the number of pages, either in the last filter (multi-page) or 
	 * wait for that number to increase
	 * 
	 * @return the total number of pages in the filter
	 */
	@Override
	public int getNumPages()
	{
		// Only printing needs the final count, so printing waits for the last page while other
		// callers may get a partial count.
		boolean accurate = printing;
		int minPages = 0;
		boolean reportStatus = true;
		
		return getNumPages(accurate,minPages,reportStatus);
	}
	
	
	@Override
	public boolean isMultiPage()
	{
		boolean accurate = true;
		int minPages = 2;
		boolean reportStatus = false;
		int pages = getNumPages(accurate,minPages,reportStatus);
		
		return pages > 1;
	}


	/**
	 * Return the number of pages in the last filter (multi-page)
	 * If accurate is set to false, then you should invoke this method again, or it may be 
	 * returning the number of pages step by step as they are downloaded
	 * 
	 * @param accurate True if we want to return when number of pages found is the final number, and not
	 * a temporary value.
	 * @param pages Return when this many pages are reached if > 0.
	 * @param reportStatus report the page count status while waiting.
	 * @return The number of pages in the last filter
	 */
	@Override
	public  int getNumPages(boolean accurate, int pages, boolean reportStatus)
	{
		int numPageTotal=0;
		
		//Get local copy of the image header
		jiImageHeader ih=imageHeader;	
		numPageTotal=getNumPages(fileFilter, ih, accurate, pages, false, reportStatus);
		
		//If still zero, then wait and try again
		if (numPageTotal==0 && ih==null)
		{
			// Wait until a page has been set
			waitForSettingPage();
			
			ih=imageHeader;
			numPageTotal=getNumPages(fileFilter, ih, accurate, pages, false, reportStatus);
		}
		
		return numPageTotal;
	}

	/**
	 * Order of precedence: a custom page count, then currentPages, then the filter's delayed page
	 * count provider, then the header. If none is available, the result is 0.
	 */
	public int getNumPages(jiFilter thisFilter, jiImageHeader ih, boolean accurate, int pages, boolean isSnapshot, boolean reportStatus){
		int numPageTotal=0;

		if(this.isUsingCustomPages())
		{
			// While the count is being updated or a print is running, the custom count is
			// returned. Otherwise the numPages field set by setupPages is used.
			if(isUpdatingPageCount() || printing)
			{
				if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
					jiLogManager.logText(parentId, "Using customPageCount ("+customPageCount+").");
				return customPageCount;
			}
			else
			{
				if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
					jiLogManager.logText(parentId, "Using numPages ("+numPages+").");
				return numPages;
			}
		}
		
		if(this.currentPages!=null)
		{
			numPageTotal=this.currentPages.length;
			
			if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
			{
				if(numPageTotal < pages)
					jiLogManager.logText(parentId, "returning currentPages.length("+numPageTotal+") even though "+pages+"was specified as a minimum.");
				else
					jiLogManager.logText(parentId, "Returning numPages as currentPages.length.");
			}
		}
		// NEW JIFILTER MULTIPAGE
		else if (thisFilter != null && thisFilter.getDelayedPageCountProvider() != null)
		{
			DelayedPageCountProvider dppc = thisFilter.getDelayedPageCountProvider();
			// Waiting happens only when the document config allows accurate counts and the caller
			// asked for one. Otherwise the count found so far is returned.
			if (accuratePageCountSupport && accurate)
			{
				if (dppc.lastPageFound())
				{
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
						jiLogManager.logText(parentId, "Last page has been found in filter page count.");
					
					numPageTotal=dppc.getPageCount();
				}
				else
				{
					try
					{
						long lastReport = 0;
						// Polls every 100 ms until the last page is found, the parent shuts down
						// or isAborted says to stop. After a stop, the partial count is returned.
						while(!dppc.lastPageFound()  && !this.parent.isShuttingDown() && !isAborted(thisFilter,isSnapshot))
						{
							// A positive pages value lets the caller stop early. For example,
							// isMultiPage passes 2 and returns as soon as a second page exists.
							if (pages > 0 && dppc.getPageCount() >= pages)
							{
								if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
									jiLogManager.logText(parentId, "Page count has been found to be higher than needed on filter.");

								return dppc.getPageCount();
							}

							//Report status is up to calling function, but shouldn't really be sent if we already have the page count
							if (!dppc.lastPageFound() && reportStatus && System.currentTimeMillis()-lastReport>500)
							{									
								final String status=strRes(337)+" "+strRes(373) +" " +dppc.getPageCount();
								setStatus(new jiStatusEvent(this, 9, status));
								lastReport = System.currentTimeMillis();
							}

							try{Thread.sleep(100);}catch(InterruptedException ie){
								jiLogManager.handleException(parentId, ie);
								// Restores the interrupt flag and returns -1, which
								// setupPages_internal clamps to 0.
								Thread.currentThread().interrupt();
								return -1;
							}
						}
					}
					finally
					{
						if (reportStatus)
							setStatus(new jiStatusEvent(this, 10, null));
					}
		
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
					{
						if (dppc.lastPageFound())
							jiLogManager.logText(parentId, "Page count has finished on filter.");
						else if (this.parent.isShuttingDown())
							jiLogManager.logText(parentId, "Parent is shutting down.");
						else if (isAborted(thisFilter,isSnapshot))
							jiLogManager.logText(parentId, "Page count aborted or filter closed.");
						else
							jiLogManager.logText(parentId, "Page count failed randomly.");
					}
					
					numPageTotal=dppc.getPageCount();
				}
			}
			else
			{
				// Log to system
				if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
				{
					String inaccurate = "";
					if( !accurate )
						inaccurate = " as requested";
					
					jiLogManager.logText(parentId, "Returning potentially inaccurate page count from filter"+inaccurate+".");
				}

				//This is as requested, even if it is not accurate.
				numPageTotal=dppc.getPageCount();
			}
		}
		else if(ih!=null)
		{
			jiImageHeader rih=ih;
			if (accuratePageCountSupport && accurate)
			{
				if(rih.lastPageFound==true)
				{
					if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
						jiLogManager.logText(parentId, "Last page has been found in header page count.");
					numPageTotal=rih.getNumPages();
				}
				else
				{
					try
					{
						long lastReport = 0;
						// Unlike the filter loop, this also stops when this handler or the parent
						// is closing, the image is no longer open, or it was aborted.
						while(rih.lastPageFound==false
								&& this.parent.isShuttingDown()==false
								&& closing==false
								&& isOpen()==true
								&& aborted==false
								&& this.parent.isClosing()==false)
						{
							if (pages > 0 && rih.getNumPages() >= pages)
							{
								if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
									jiLogManager.logText(parentId, "Page count has been found to be higher than needed on header.");
								return rih.getNumPages();
							}

							//Report status is up to calling function, but shouldn't really be sent if we already have the page count
							if (!rih.lastPageFound && reportStatus && System.currentTimeMillis()-lastReport>500)
							{									
								final String status=strRes(337)+" "+strRes(373) +" " +rih.getNumPages();
								setStatus(new jiStatusEvent(this, 9, status));
								lastReport = System.currentTimeMillis();
							}
							
							// Waits on the header's monitor for up to 100 ms, so a notify on the
							// header wakes this loop before the timeout.
							synchronized(rih)
							{
								try
								{
									rih.wait(100);
								}
								catch  (java.lang.InterruptedException ie)
								{
									// The interrupt is logged and the wait continues on the next
									// loop pass.
									jiLogManager.handleException(parentId, ie);
								}
							}
						}
					}
					finally
					{
						if (reportStatus)
							setStatus(new jiStatusEvent(this, 10, null));
					}
					
					if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
					{
						if (rih.lastPageFound)
							jiLogManager.logText(parentId, "Page count has finished on header.");
						else
							jiLogManager.logText(parentId, "Page count aborted or header closed.");
					}
					
					numPageTotal=rih.getNumPages();
				}
			}
			else
			{
				// Log to system
				if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
				{
					String inaccurate = "";
					if( !accurate )
						inaccurate = " as requested.";
					
					jiLogManager.logText(parentId, "Returning potentially inaccurate page count"+inaccurate+".");
				}

				//This is as requested, even if it is not accurate.
				numPageTotal=rih.getNumPages();
			}
		}
		else
		{
			if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
			{
				String problem="Problems: ";
				if(thisFilter==null)
					problem+="thisFilter is null, ";
				else
					if(thisFilter.getDelayedPageCountProvider()==null)
						problem+="thisFilter not an instance of jiDelayedPageCountProvider, ";
				if(ih==null)
					problem+="ih is null";

				jiLogManager.logText(parentId, problem);
			}
	}

		return numPageTotal;
	}

	// Checks whether the page count should stop waiting on the filter
	private boolean isAborted(jiFilter thisFilter, boolean isSnapshot)
	{
		// With OLD_FILTER_ABORT_CHECK set, snapshots ask the filter itself, and other filters also
		// stop on aborted. Without it, only closing stops the wait.
		if(parent.isSet(jiDocumentConfig.OLD_FILTER_ABORT_CHECK))
		{
			if(isSnapshot)
				return thisFilter.isAborted(null, parentId);
			return closing || aborted;
		}
		return closing;
	}

	@Override
	public final void statusChanged(jiStatusEvent event)
	{
		// Status id 14 goes only to the document listener and is dropped when there is none. All
		// other ids go through setStatus.
		if(event.getId()==14)
		{
			if(docListener!=null)
				setDocListenerStatus(docListener, event);
		}
		else
			setStatus(event);
	}

	@Override
	public final void setDocListenerStatus(jiStatusListener listener, jiStatusEvent event)
	{
		// A relay agent id of 0 is replaced with 1 before forwarding, so the event carries a
		// nonzero relay id.
		if(event.getRelayAgentId()==0)
			event.setRelayAgentId(1);

		if(listener!=null)
			listener.statusChanged(event);
	}

	@Override
	public final void setEnableStatus(boolean enabled)
	{
		this.myStatusIsEnabled=enabled;
	}

	private final void showAnnotationStatus(jiAnnotationItem item, String tip)
	{
		// A tip equal to tipText is skipped. A null tip still fires the tooltip event, since
		// showStatus ignores null.
		if(tip != null && tip.equals(tipText))
			return;

		showStatus(tip);
		AnnotationMacroSubstitution substitution=new AnnotationMacroSubstitution(item, parent);
		ArrayList list=new ArrayList<>();
		list.add(new jiNameValue("type", "annotation"));
		list.add(new jiNameValue("id", String.valueOf(item.getId())));
		JSStatusCallback callback=new JSStatusCallback(substitution, this);
		parent.fireJSEvent_JSON(item, 74, "tooltipShow", parent.getPage(), parent.getNumPages(), 1, 1, list, callback);
	}

	@Override
	public final void showStatus(String message)
	{
		try
		{
			if(message!=null && showStatusEnabled && myStatusIsEnabled)
				setStatus(new jiStatusEvent(this, 1, message));
		}
		catch(Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
	}

	@Override
	public final void showPercent(int percent)
	{
		try
		{
			// Repeated values are suppressed. When zero is suppressed, lastPercent is left
			// unchanged, so a later nonzero value is still shown.
			if(showStatusEnabled && this.lastPercent!=percent)
			{
				boolean show=true;
				if(percent==0 && !allowZeroPercent)
					show=false;

				if(show)
				{
					this.lastPercent=percent;
					setStatus(new jiStatusEvent(this, 4, ""+percent));
				}
			}
		}
		catch(Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
	}

}
