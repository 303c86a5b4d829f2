package ji.document;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import ji.annotate.jiAnnotations;
import ji.awt.jiThreadFactory;
import ji.document.datasource.LocalDocumentSource;
import ji.document.datasource.jiDocumentDS;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiUpdatePanel;
import ji.logging.jiLogger;
import ji.net.jiSearchFeedbackServletCommunication;
import ji.res.jiMsg;
import ji.util.jiFindResultItem;
import ji.util.jiURLFragmentUtil;
import ji.util.jiURLParameterUtil;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiCleanUp;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiSearchListener;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

/** 
 *  The Java Imaging Document Panel may be added to either a standard Java AWT
 *  or Swing type application.
 *  The default document panel is a complete document imaging solution, showing
 *  either thumbnail or page view images and offering a range of filters etc.
 */
public class jiDocument extends jiPanel implements ActionListener,
												   jiPageListener,
												   jiStatusListener,
												   jiDisplayListener,
												   jiClipListener,
												   jiJavaScriptListener,
												   jiCleanUp,
												   ItemListener,
												   jiDispatchListener,
												   jiDocumentListener,
												   jiUpdatePanel,
												   jiJavaScriptFirer,
												   jiSearchCallback,
												   jiSearchListener,
												   jiDocumentDS,
                                                   jiFilterContext,
                                                   jiLogger {

	private jiDocumentConfig config;
	
    protected final jiDocHandler document;

	private		boolean			annotationPromptDone,
								jbInitInProgress,
								settingCanPrintMono;
	
	private URL									serverAnnotationHandler;
	private boolean								hideAnnotationToolbar;
	private Object annotationsSource;
	
	private boolean printOriginalSizeOverride;
	private boolean printOriginalSizeOverrideValue = true;
	
	private boolean canPrintMono = true;
	
	private boolean emptyClipboardOnClose = true,
			        emptyClipboardOnClosePreference = true,
			        emptyClipboardOnCloseDefined;

	
	//attachment (email)
	jiDocAnnotation		docAnnot;
	String				parentId;
	private String		attachmentId;
	
	//resources
	private int 		docResources, docResourcesRetrieved;

	//find
	final FindData	currentFindData = new FindData();
	private int		lastFindResultsOffset;
	int				findResultSelection			= -1;

	private final Vector<jiFindResultItem>	findResults  = new Vector<>();

	class FindServerCancelThread implements Runnable {

		final private jiDocument parent;
		final private jiSearchingCriteria searchCriteria;
		
		FindServerCancelThread(jiDocument parent, final jiSearchingCriteria searchCriteria){
			this.parent = parent;
			this.searchCriteria = searchCriteria;
		}

		@Override
		public void run() {
			if (document.isDocumentSearchableOnServer()){
				final URL serverURL = parent.getServerSearchURL(searchCriteria, true);
				// If the cancel request cannot be sent, the find is finished with end status 2.
				if(!new jiSearchFeedbackServletCommunication(serverURL, jiDocument.this, parentId).sendToServer(null, parent, false, null)) {
					findFinished(searchCriteria, -1, 2);
				}
			}
		}		
	}
	
    
    /**
     * Makes this a greyscale print.
     * @param mono if true set to greyscale
     */
    public final void setPrintMono(boolean mono) {
        if(document != null) {
            // When mono printing is not allowed, the request is forced to false. Preferences are
            // only written outside initialisation.
            if(canPrintMono) {
                document.setPrintMono(mono);
                if(!jbInitInProgress) {
                	getPrefs().setPrintMono(mono);
                }
            }
            else {
                document.setPrintMono(false);
                if(!jbInitInProgress) {
                	getPrefs().setPrintMono(false);
                }
            }
        }
    }

    /**
     * @return true unless greyscale printing is selected
     */
    public final boolean isPrintColor() {
    	return !isPrintMono();
    }

	/**
	 * Allows setting of print colour on. Only switching colour on has an effect;
	 * for greyscale printing setPrintMono(true) should be called instead.
	 * @param color Set printing colour on or off
	 */
   	public final void setPrintColor(boolean color) {
   		// Only a true value has an effect.
   		if(document != null && color) {
   	        document.setPrintMono(false);
   	        if(!jbInitInProgress) {
            	getPrefs().setPrintMono(false);
            }
   		}
   	}
    

    public final void setPrintOriginalSize(boolean bOriginalSize) {
        if(document != null) {
            document.setPrintOriginalSize(bOriginalSize);
            if(!jbInitInProgress) {
            	getPrefs().setPrintOriginalSize(bOriginalSize);
            }
        }
    }
    
    /**
     * 
     * @param override if true overide the default printer sizing to original sizing of the image
     */
    public final void setPrintOriginalSizeOverride(boolean override) {
    	this.printOriginalSizeOverride = override;
    }
    
    /**
     * 
     * @param originalSizing the overriding value of the default printer sizing to original sizing of the image
     */
    public final void setPrintOriginalSizeOverrideValue(boolean originalSizing) {
    	this.printOriginalSizeOverrideValue = originalSizing;
    }

    /**
     * The actual visualisation (eg CheckBox) of the Print at Original Size button visibility
     * @param visible the visible state
     */
    public final void setCanPrintOriginalSizeVisible(boolean visible) {
    	//not implemented
    }

    
    /**
     * 
     * @return the state of whether print at original size is to be used
     */
    public final boolean getPrintOriginalSize() {
    	// An explicit override takes precedence over the stored preference, which defaults to
    	// false.
    	if ( this.printOriginalSizeOverride ) {
    		return printOriginalSizeOverrideValue;
    	}
		return getPrefs().getPrintOriginalSize(false);
    }
    
    
    /**
     * @return whether mono printing may be selected
     */
    public final boolean isCanPrintMono() {
        return canPrintMono;
    }
    
    public final void setCanPrintMono(boolean flag) {
        // The flag guards against re-entry while the document applies the change. The finally
        // block always clears it.
        if(!settingCanPrintMono) {
            settingCanPrintMono = true;
            try {
                if(canPrintMono != flag) {
	                document.setCanPrintMono(flag);
	                // Only updated after the document call returns, so an exception leaves the
	                // previous value in place.
	                canPrintMono = flag;
	                if(!flag && document != null) {
	                    document.setPrintMono(false);
	                }
                }
            }
            catch (Exception argh) {
            	jiLogManager.handleException(parentId, argh);
            }
            finally {
                settingCanPrintMono = false;
            }
        }
    }
    
    /**
     * Marks whether the empty-clipboard-on-close setting has been defined.
     * @param flag
     */
    public final void setEmptyClipboardOnCloseDefined(boolean flag) {
        this.emptyClipboardOnCloseDefined = flag;        
    }
        
    /**
     * On close of the document empty the clipboard it has associated if selected. 
     * @param flag
     */
    public final void setEmptyClipboardOnClose(boolean flag) {
    	try {
            // The field is set before the document call, so isEmptyClipboardOnClose reflects the
            // request even if that call fails.
            this.emptyClipboardOnClose = flag;
            if (document != null) {
                document.setEmptyClipboardOnClose(flag);
            } 
    	} catch (Exception e) {
    		jiLogManager.handleException(parentId, e);
    	}
    }
    
    /**
     * Whether the clipboard is to be emptied, or not, as part of the close procedure.
     * @return flag
     */
    public final boolean isEmptyClipboardOnClose() {
        return this.emptyClipboardOnClose;
    }

    private final void setEmptyClipboardOnClosePreference(boolean flag) {
    	try {
            this.emptyClipboardOnClosePreference = flag;
            if(this.getPrefs() != null) {
            	this.getPrefs().setEmptyClipOnClose(emptyClipboardOnClosePreference);
            }
            if (document != null) {
                document.setEmptyClipboardOnClosePreference(emptyClipboardOnClosePreference);
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        } 
    }

    private final boolean isEmptyClipboardOnClosePreference() {
    	return this.emptyClipboardOnClosePreference;
    }

    /**
     * 
     * @param hide set the annotation toolbar hidden
     */
    public final void setHideAnnotationToolbar(boolean hide) {
    	hideAnnotationToolbar = hide;
    }
    
    /**
     * 
     * @return whether the annotation toolbar is to be hidden
     */
    public final boolean isHideAnnotationToolbar() {
    	return hideAnnotationToolbar;
    }
    
    /**
     * Allows auto download of images in email, ie calls to remote images.
     * @param flag
     */
	public void setShowExternalEmailImages(boolean flag){
	  config.setBoolean(jiDocumentConfig.SHOW_EXTERNAL_EMAIL_IMAGES, flag);
	}
        
	/**
	 * Copies the given configuration into the document's configuration
	 * @param config
	 */
	public void initDocumentConfig(jiDocumentConfig config) {
		 this.config.copyFrom(config);
	}
	

	
	/**
	 * True if the document reports any annotation update or any page has updated annotations.
	 * False when there is no document.
	 */
	private final boolean isAnnotationsReallyUpdated() {
		if(document != null) {
			
			//reply true if the document reports annotations updated,
			//else fall back to the finer per-page check
			if(!document.isAnnotationsUpdated()) {
				return isUpdatedAnnotationPages();
			}
			else {
				return true;
			}
		}
		return false;
	}
	
	private boolean hasAnnotationsOutOfBounds(){
		if(document != null) { 
			return document.hasAnnotationsOutOfBounds();
		}
		return false;
	}
    
	/**
	 * Suppress or display annotations
	 * @param flag true for show
	 */
    public final void setShowAnnots(boolean flag) {
        docSetShowAnnots(flag);
    }
    
    /**
     * True if annotations are being displayed, else false for annotations
     * suppressed
     */
    public final boolean isShowAnnots() {
        if(document != null) {
            return document.isShowAnnots();
        } 
        return false;
    }

    @Override
    public final boolean isShowBurnOnlyAnnots() {
    	if (document != null) {
            return document.isShowBurnOnlyAnnots();
        } 
        return false;
    }
    
    /**
     * Suppress or display annotations
     * @param flag true for show
     */
    final void docSetShowAnnots(boolean flag) {
        try {
	    	document.setShowAnnots(flag);
        } catch (Exception e) {
        	jiLogManager.handleException(parentId, e);
        }
    }

    private final void docSetShowBurnOnlyAnnots(boolean flag) {
 	   try {
 		   document.setShowBurnOnlyAnnots(flag);
 	   } catch (Exception e) {
 		   jiLogManager.handleException(parentId, e);
 	   }       
 	}
    
    /**
     * A method that can be used by calling JavaScript to
     * query whether a document is currently open 
     * @param id the document id
     * @return flag
     */
    public final boolean isDocumentRegistered(String id){
        if(document != null) {
            return document.isDocumentRegistered(id);
        }
        return false;
    }
    
    /**
     * A method that can be used by calling JavaScript to
     * query the number of times a document is currently open 
     * @param id the document id
     * @return the number of current usages (0-n)
     */
    public final int getDocumentRegisteredUsage(String id){
        if(document != null) {
            return document.getDocumentRegisteredUsage(id);
        }
        return 0;
    }


	private boolean autoPaging, loopAutoPaging, autoPagingAlways;
	private int autoPagingMillisecs = 50;

	/**
	 * Defines whether images of pages in this document will be auto
	 * scrolled
	 * @param autoPage true for auto scroll
	 * @param millisecs milliseconds delay between pages
	 * @param loopAutoPaging loop to page 1 on reaching last page
	 */
    public final void setAutoPaging(boolean autoPage, int millisecs, boolean loopAutoPaging){
    	autoPaging = autoPage;
    	this.autoPagingMillisecs = millisecs;
    	this.loopAutoPaging = loopAutoPaging;
    }

    /**
     * Defines whether images of pages in this document will always be auto
     * scrolled.
     * @param autoPageAlways
     */
    public final void setAutoPagingAlways(boolean autoPageAlways){
    	this.autoPagingAlways = autoPageAlways;
    }
	
	/**
	 * Adds to the counts of resources that the document needs to load
	 * over and above the source stream.
	 * @param addTotal resources to add to the total
	 * @param addLoaded resources to add to the retrieved count
	 * @param total not used
	 */
	public final void addResourceCounts(int addTotal, int addLoaded, int total) {
		// Counts only ever accumulate here. The third argument is ignored.
		docResources += addTotal;
		docResourcesRetrieved += addLoaded;
	}
	
	/**
	 * @return int url resource count
	 */
	public final int getResourcesCount(){ return docResources; }
	
	public final int getResourcesRetrieved(){ return docResourcesRetrieved; }
	
	
	@Override
	public final boolean isDraggingSelectedAnnotation() {
		return document.isDraggingSelectedAnnotation();
	}
	
    
	/**
	 * Records the page range of the find.
	 */
	@Override
	public void initFind(ji.filter.search.jiSearchCriteria searchCriteria, int startPage, int endPage) {
		// Written under the lock because updateFindProgress reads the range from other threads.
		synchronized(currentFindData) {
			currentFindData.start          = startPage;
	        currentFindData.end            = endPage;
		}
	}
	
	/**
	 * We provide an expandable array of search results.
	 * @param page
	 * @param subResults
	 * @param containingAnnot
	 * @param searchCriteria
	 * @param findType
	 * @param finalPagePercentage
	 */
	@Override
	public final void addFindResult(int page, List subResults, String containingAnnot, ji.filter.search.jiSearchCriteria searchCriteria,
									final int findType, final double finalPagePercentage) {

		try {
			// Results that arrive after the find has been cancelled or superseded are dropped. The
			// rest are kept in arrival order.
			if(isDocumentSearchable() && !isFindCancelled(searchCriteria)) {
	        	findResults.addElement(new jiFindResultItem(page, subResults, containingAnnot, findType, finalPagePercentage));
			}
		}
    	catch (Exception e) {
    		jiLogManager.handleException(parentId, e);
    	}
    }

	
	public final void updateFindStatusFromServer(int progress, jiSearchingCriteria searchCriteria) {
		synchronized(currentFindData) {
        	// Server status is ignored for any find other than the current one.
        	if(currentFindData.isCurrentFind(searchCriteria)) {
				updateFindProgress(progress, searchCriteria);
				appendSearchResults(null, searchCriteria, true); //force update
			}
		}
	}

	
	/**
	 * End the results of a find action.
	 * @param searchCriteria
	 * @param foundCount
	 * @param endStatus
	 */
	public final void endAddFindResult(jiSearchingCriteria searchCriteria, int foundCount, int endStatus) {
		
		// Status 1 appends nothing. Statuses 2 and 3 each append a single message and force an
		// update. Any other status appends nothing. Progress is cleared and the results refreshed
		// in every case.
		switch (endStatus) {
			case 1 :
				appendSearchResults(null, searchCriteria);
				break;
				
			case 2 :
				final String[] error = {strRes(1356)};
				appendSearchResults(error, searchCriteria, true);
				break;
				
			case 3 :
				final String[] message = {strRes(1355)};
				appendSearchResults(message, searchCriteria, true);
				break;
		}
		
			updateFindProgress(-1.0, searchCriteria);
			updateFindResults(searchCriteria);
	}

	@Override
	public final boolean isFindCancelled(ji.filter.search.jiSearchCriteria searchCriteria) {
		// Shutting down or closing counts as cancelled. Otherwise any criteria that are not the
		// current find are cancelled.
		if(isShuttingDown() || isClosing()) {
			return true;
		}
		synchronized(currentFindData) {
			return !currentFindData.isCurrentFind(searchCriteria);
		}
	}
    
	private void cancelFind(int docPageNum, ji.filter.search.jiSearchCriteria searchCriteria, int endStatus) {

		jiSearchingCriteria searchingCriteria = null;
		
		// The current criteria are captured before resetFind, because the reset discards them. The
		// find is only reset when the given criteria are still the current find.
		synchronized(currentFindData) {
			searchingCriteria = currentFindData.getCurrentSearchingCriteria(); 
			if(searchCriteria != null && currentFindData.isCurrentFind(searchCriteria)) {
				currentFindData.resetFind();
			}
		}

		//tell the server only if this is a server search
		if(endStatus != 1) {
			if(searchingCriteria != null && searchingCriteria.isSearchingRemotely()) {
				jiThreadFactory.createAndStart(parentId, new FindServerCancelThread(this, searchingCriteria));
			}
		}

		setSearchPercentage(-1f);

		// docPageNum is passed through as the found count.
		endAddFindResult(searchingCriteria, docPageNum, endStatus);
		showFirstFindResult();
	}
	
	/**
	 * The action of the find can be traced. A progress percentage
	 * is made available for any display that adds a progress feedback;
	 * -1 removes it
	 * @param pageOrPixelPercentageFinished
	 */
	@Override
	public final void updateFindProgress(double pageOrPixelPercentageFinished, ji.filter.search.jiSearchCriteria searchCriteria) {
		//may be cancelled from the worker thread, as indeed may be current
		if(isDocumentSearchable()) {
			int start = 0;
			int end   = 0;
			boolean current = false;
			// The range and current flag are read together under the lock, then used outside it.
			synchronized(currentFindData) {
				start = currentFindData.start;
				end   = currentFindData.end;
				current = currentFindData.isCurrentFind(searchCriteria);
			}
			// -1 is always passed through, even for a find that is no longer current, so the
			// progress display can always be removed.
			if(current || pageOrPixelPercentageFinished == -1) {
				// The value is only treated as a page number when both range ends are positive.
				// Otherwise it is passed on as an already computed percentage.
				if(pageOrPixelPercentageFinished != -1 && start > 0 && end > 0) {
					int page = (int)pageOrPixelPercentageFinished;
					// Converts a page number into a percentage of the inclusive page range
					// start..end. For example, start 3, end 7 and page 5 give 100 / 5 * 3 = 60.
					double numPages = 100.0 / (end - (start - 1)) * (page - (start - 1));
					pageOrPixelPercentageFinished = numPages;
				}
				setSearchPercentage(pageOrPixelPercentageFinished);
			}
		}
	}
        
	
	
    /**
     * Called for each find on each page in turn. Populates and maintains a list of
     * results that may be output to the foundResultsList list component
     * @param searchCriteria
     */
	@Override
	public final void updateFindResults(ji.filter.search.jiSearchCriteria searchCriteria) {
try {
		if(!isDocumentSearchable()) return;
		synchronized(currentFindData) {
			if(currentFindData.isCurrentFind(searchCriteria)) {
	        	int numResults = findResults.size();
	        	if(numResults > 0) {
	        		//populate the display text fields into a string array
	        		int lastIdx = numResults - lastFindResultsOffset;
	        		// Only results added since the last call are appended, starting at
	        		// lastFindResultsOffset. For example, with 12 results and an offset of 8, the
	        		// strings for indices 8 to 11 are sent and the offset becomes 12.
	        		if(lastIdx > 0) {
		        		String[] results = new String[lastIdx];
			        	for(int i = 0; i < lastIdx; i++) {
			        		jiFindResultItem foundResult = findResults.elementAt(i + lastFindResultsOffset);
			        		// Each display string joins the result text, page and id with fixed
			        		// marker tokens between them.
			        		String foundFileName = foundResult.getResultDisplayText(parentId) + "<#v1page36#>" + 
			        							   foundResult.page + "<#v1id24#>" +
			        							   foundResult.id;
			        		results[i] = foundFileName;
			        	}
						appendSearchResults(results, searchCriteria);
	        		}
	        		//store last recorded offset of find pool
	        		lastFindResultsOffset = numResults;
	        	}
	        	else {
					appendSearchResults(null, searchCriteria);
				}
			}
        }
}catch (Exception e) {
	jiLogManager.handleException(parentId, e);
}
	}
	
	

	
	
	/**
	 * Return the message that feeds back to the interface when a search has been perfomed.
	 * This is a method designed to help create feedback and progress messages via
	 * the Swing or AWT layer, rather than the host HTML interface
	 * 
	 * @param criteria
	 * @return String progress message
	 */
	public final String getCurrentSearchProgressMessage(ji.filter.search.jiSearchCriteria criteria) {
		
		String message = null;
		
		synchronized(currentFindData) {
		  	
			// Checked in order of precedence: a stale find first, then a server search with no
			// status yet, then the last server message, then the default message.
			if(!currentFindData.isCurrentFind(criteria)) {
				
				message = jiMsg.strRes(1297, parentId);
			}
			else if(isDocumentSearchableOnServer() && !currentFindData.hasFirstServerStatus) {
				
				message = jiMsg.strRes(1334, parentId);
			}
			else if(currentFindData.getLastServerMessage() != null) {
				
		    	message = currentFindData.getLastServerMessage(); 
			}
			else {

				message = jiMsg.strRes(1333, parentId);
			}
		}

		return message;
	}

	
	/**
	 * Set search area to focus
	 */
	public final void drawSearchListFocus(){
		try {
			if(document != null) {
				document.drawSearchListFocus();
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * Get the results as a Vector
	 * @param docPageNum the page to collect results for, or -1 for all results
	 *        whose annotation has not been generated
	 * @return
	 */
	public final Vector getFindResults(int docPageNum) {
		// Never returns null; it is empty when nothing matches or the document is not searchable.
		Vector filteredResult = new Vector();	
		try {
			if(isDocumentSearchable()) {
	        	int numResults = findResults.size();
	        	for(int i = 0; i < numResults; i++) {
	    			jiFindResultItem foundResult = findResults.elementAt(i);
	    			// -1 selects every result whose annotation has not been generated, whatever
	    			// its page.
	    			if(docPageNum == -1) {
	        			if(!foundResult.hasAnnotationBeenGenerated) {
	        				filteredResult.addElement(foundResult);
	        			}
	        		}
	        		else if(foundResult.page == docPageNum) {
	        			filteredResult.addElement(foundResult);
	        		}
	    		}
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		return filteredResult;
	}

	
	private final void clearDownFindResults() {
		try {
			findResults.removeAllElements();
			// The offset is reset together with the list. A stale offset larger than the new list
			// size would make updateFindResults skip every new result.
			lastFindResultsOffset = 0;
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}
	
	private final List<Integer> getPagesWithAnnotations() {
		
		// Returns null rather than an empty list when no page is annotated. Pages are checked from
		// 1 to totalPages inclusive.
		List<Integer> annotatedPages = null;
		
		int totalPages = getNumPages(true);
		 
		jiAnnotations annotations = (jiAnnotations) getAnnotations();
		
		if(annotations != null && annotations.getCount() > 0) {
		
			for(int i = 1; i <= totalPages; i++) {
				if(annotations.getCount(i) > 0) {
					if(annotatedPages == null) {
						annotatedPages = new ArrayList<Integer>();
					}
					annotatedPages.add(i);
				}
			}
		}
		
		return annotatedPages;
	}
	
	
	/**
	 * Returns null rather than an empty list when no result page has a generated thumbnail.
	 */
	private final List<Integer> getGeneratedThumbsWithSearchResults() {
		
		List<Integer> pagesWithSearchHits = null;
		
		try {
            	
        	int numResults = findResults.size();
        	int lastPage = -1;
       		
        	for(int i = 0; i < numResults; i++) {
    			int foundPage = findResults.elementAt(i).page;
    			
    			if(document.isThumbnailGenerated(foundPage)) {
    				if(pagesWithSearchHits == null) {
    					pagesWithSearchHits = new ArrayList<Integer>();
    				}
    				// Duplicates are skipped by tracking the highest page seen, which assumes
    				// results arrive in ascending page order. Pages 2, 2, 5, 3 give [2, 5]; the
    				// later 3 is dropped.
    				if(foundPage > lastPage){
    					pagesWithSearchHits.add(foundPage);
    					lastPage = foundPage;
    				}
    			}
    		}
		}
		catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		
		return pagesWithSearchHits;
	}
	
	/**
	 * Cancels the current find
	 */
	public final void cancelFind() {
		
		cancelFindAction();
	}
	
	
    final void cancelFindAction() {
		jiSearchingCriteria searchingCriteria = null;
		if(currentFindData != null) {
			searchingCriteria = currentFindData.getCurrentSearchingCriteria();
		}
		// Cancelling from outside uses end status 3 and page -1.
		cancelFind(-1, searchingCriteria, 3); 
	}
    

	
    /**
     * Clears the document's search term and then passes on to removeFindResults.
     * @param keepVisibleHighlights
     * @param numResultsCallingListener
     */
    public final void clearFindResults(boolean keepVisibleHighlights, String numResultsCallingListener) {
   		clearFindResultsAction(keepVisibleHighlights, numResultsCallingListener);
    }

    
    public final void clearFindResultsAction(boolean keepVisibleHighlights, String numResultsCallingListener) {

		document.clearSearchTerm();
		removeFindResults(keepVisibleHighlights, numResultsCallingListener);
	}

    
    
    public final void removeFindResults(boolean keepVisibleHighlights, String numResultsCallingListener) {
    }
	
    
    public final void showFirstFindResult() {
    }

    
    public final void openAttachmentsMainDocument(final Object urlObject, final int transition) {
    	// Clears the attachment id before the root document is opened.
    	attachmentId = null;
    	document.openAttachmentRootDocument(urlObject, transition, this);
    }
    

    /**
     * Open the attachment from eg email.
     * @param urlObject
     * @param transition
     */
    public final void openAttachment(final Object urlObject, final int transition) {
    	 
    	String originalUrl = null;
		// A LocalDocumentSource supplies its original source, from which the attachment fragment
		// is read.
		if(urlObject instanceof LocalDocumentSource) {
	    	originalUrl = ((LocalDocumentSource)urlObject).getOriginalSource();
		}
		else if(urlObject != null){
			originalUrl = urlObject.toString();
		}
    	 
		attachmentId = jiURLFragmentUtil.getFragment(originalUrl, getStr(jiDocumentConfig.ATTACHMENT_PARAMETER_NAME));
		document.openAttachment(urlObject, transition, this);
    }
    
    
    
    final void prepareForAttachmentLoad() {
        
    	// The annotation in progress is ended before the annotations are cleared.
    	docAnnot.endAnnotation();
        
        //trash the annotations
        clearAnnotations();
        clearAnnotationRestore();
    }
    

    final void openAnnotations(final Object urlObject, int hashIdx, boolean replacing) {
    annotationPromptDone = false;

    boolean isFromFile = true;
    // Only String or URL sources are expected. A String source is always treated as coming from a
    // file.
    if(!(urlObject instanceof String)) {
    	isFromFile = jiUtil.isLocalURL((URL)urlObject);
    }

    // A non-local source with no annotations source configured loads nothing.
    if((annotationsSource == null) && !isFromFile){
    	return;
    }

    // Editing is switched off when replacing from a file or without attachment annotations.
    // Otherwise it needs both annotate permission and the ANNOTATE_EDIT setting. If neither
    // applies, the edit flag keeps its previous value.
    if(replacing && (isFromFile || !isAttachmentAnnots(isFromFile))){
    	document.setAnnotateEditAllowed(false);
    }
    else if (jiUtil2.isAnnotateAllowed(parentId)){
	    boolean allowEdit = isSet(jiDocumentConfig.ANNOTATE_EDIT);
	
	    allowEdit = !(isFromFile && replacing) && allowEdit;
	
	    document.setAnnotateEditAllowed(allowEdit);
    }

    try {
	    // Replacing from a file drops both the annotations source and the server handler.
	    if(isFromFile && replacing) {
	    	annotationsSource = null;
			serverAnnotationHandler = null;
	    
	    }//first we check if there's an attachment specification
	    else if(replacing && jiDocumentConfig.isSet(parentId, jiDocumentConfig.ATTACHMENT_ANNOTATIONS, 1)){
	    	updateAnnotationHandlingForAttachment(urlObject, annotationsSource);
	    }
	    else {
	    	// The attachment parameter is stripped so annotations are requested for the main
	    	// document.
	    	if(annotationsSource != null) {
		    	if(annotationsSource instanceof URL) {
		    		annotationsSource = new URL(jiURLParameterUtil.removeParameter(annotationsSource.toString(), getStr(jiDocumentConfig.ATTACHMENT_PARAMETER_NAME)));
		    	}
		    	else if(annotationsSource instanceof String) {
		    		annotationsSource = jiURLParameterUtil.removeParameter(annotationsSource.toString(), getStr(jiDocumentConfig.ATTACHMENT_PARAMETER_NAME));
		    	}
		    	
	    	}
	    	if(serverAnnotationHandler != null) {
				serverAnnotationHandler = new URL(jiURLParameterUtil.removeParameter(serverAnnotationHandler.toString(), getStr(jiDocumentConfig.ATTACHMENT_PARAMETER_NAME)));
			}
	    }
	    // Annotations are only loaded when a source exists, or on a first local load.
	    if((annotationsSource != null) || (!replacing && isFromFile)) {

	    	loadAnnotationsForDocumentAction(null, false, 1, true);
	    	if(!jiUtil2.isAnnotationStreamEnabled(parentId)){
	    		loadAnnotationsForDocument(urlObject, isFromFile, hashIdx, replacing);
	    	}
	    }
    }
    catch (Exception e) {
    	jiLogManager.handleException(parentId, e);
    }
    	
    }

    public final void showNextFindResult(boolean reverse, boolean advance) {
    	showNextFindResultAction(reverse, advance);
    }

    /**
     * Moves the find result selection forwards, or backwards if reverse, and shows it.
     * @param reverse step backwards through the results
     * @param advance move the selection on from the current result
     */
    public final void showNextFindResultAction(boolean reverse, boolean advance) {
    	try {
    		if(isDocumentSearchable()) {
    			int numResults = findResults.size();
    			if(numResults > 0) {
    				int viewMode = document.getViewMode();
    				//results are not stepped through in view modes 5 and 6
    				if(viewMode != 5 && viewMode != 6) {
    					if(!reverse) {
    						// The first call selects result 0 in either direction. Without
    						// advance, the current selection is re-shown after clamping.
    						if(findResultSelection < 0) {
    							findResultSelection = 0;
    						}
    						else {
    							if(advance) {
    								findResultSelection++;
    							}
    							// The selection is clamped rather than wrapped. With 3 results and
    							// the selection at 2, advancing stays at 2.
    							if(findResultSelection >= numResults) {
    								findResultSelection = numResults - 1;
    							}
    						}
    					}
    					else if(findResultSelection < 0) {
    						findResultSelection = 0;
    					}
    					else {
    						if(advance) {
    							findResultSelection--;
    						}
    						if(findResultSelection < 0) {
    							findResultSelection = 0;
    						}
    					}
    					if(findResultSelection >= 0) {
    						jiFindResultItem foundResult = findResults.elementAt(findResultSelection);
    						document.showNextFindResult(foundResult.page, findResultSelection, foundResult.id, advance);
    					}
    				}
    			}
    		}
    	} catch (Exception e) {
    		jiLogManager.handleException(parentId, e);
    	}
    }

    /**
     * Selects and shows the find result with the given id.
     * @param resultId
     */
    public final void showFindResult(long resultId) {
    	try {
    		if(isDocumentSearchable()) {
    			int numResults = findResults.size();
    			// Negative ids are ignored. An id with no match leaves the selection unchanged.
    			if(numResults > 0 && resultId >= 0L) {
    				for(int i = 0; i < numResults; i++) {
    					jiFindResultItem foundResult = findResults.elementAt(i);
    					if(foundResult.id == resultId) {
    						findResultSelection = i;
    						document.showNextFindResult(foundResult.page, findResultSelection, foundResult.id, false);
    						return;
    					}
    				}
    			}
    		}
    	} catch (Exception e) {
    		jiLogManager.handleException(parentId, e);
    	}
    }

}
