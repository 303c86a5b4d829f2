package ji.document;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import ji.annotate.filter.jiAnnotationBurnFilter;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotationParser;
import ji.annotate.jiSimpleXMLAnnotationEncoder;
import ji.document.datasource.jiDocumentDS;
import ji.editmode.EditMode;
import ji.filter.jiFilterContext;
import ji.filter.jiWorksheetFilter;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiUpdatePanel;
import ji.image.jiTransformation;
import ji.image.jiViewState;
import ji.logging.jiLogger;
import ji.res.jiMsg;
import ji.util.jiActionParameterLookup;
import ji.util.jiConfig;
import ji.util.jiResourceLocationUtils;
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

import valritor.io.jiBaseIOUtil;
import valritor.logging.jiLogManager;

/**
 * Document viewer and annotator.
 */


public class jiDocument extends jiPanel implements 	ActionListener,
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

	protected final jiDocHandler document;
	private boolean timedOut;
	public boolean isAjax;
	public int boundsCheckViewMode = -1;

	private final boolean isMultiPage() {
		// With accurate page counts configured the document answers, and no document counts as
		// single page. Otherwise more than one page means multi-page.
		if (jiConfig.isSet(jiConfig.ACCURATE_PAGE_COUNT_SUPPORT,parentId)) {
			if (document != null) return document.isMultiPage();
			else return false;
		} else {
			if (getNumPages()>1) return true;
			else return false;
		}
	}


	private final boolean[] imageKeysVisible = new boolean[11];

	
	private boolean annNeedsSaving;
	private int nwViewMode = -1;
	private boolean started;
	
	
	private jiViewState states;
	
	

	
	private jiAnnotate annotationProcessor;
	String parentId;
	private boolean docIsLocal;
	
	
	private boolean autoPaging;
	
	
	
	/**
	 * Sets the brightness, contrast and luminance of the visible image, each clamped to 0..512.
	 * @param brightness - image brightness
	 * @param contrast - image contrast
	 * @param luminance - image luminance
	 * @param viewUpdate - whether to refresh the control values afterwards
	 */
	private final boolean setImageParameters(int brightness, int contrast, int luminance, boolean viewUpdate) {
		// Preferences keep the raw values, but the document gets each value clamped to 0..512. A
		// brightness of 600 is stored as 600 and applied as 512, and -5 is applied as 0. Returns
		// false only when there is no document, and the control values are still refreshed on
		// request even then.
		boolean success = false;
		if (this.document != null) {
			success = true;
			if (jiConfig.isSet(jiConfig.PERSIST_VIEWPROCESSING_PROPERTIES,this.parentId)) {
				this.getPrefs().setContrast(contrast);
				this.getPrefs().setBrightness(brightness);
				this.getPrefs().setLuminance(luminance);
			}
			this.document.setImageParameters(
				Math.min(Math.max(brightness, 0), 512), 
				Math.min(Math.max(contrast, 0), 512), 
				Math.min(Math.max(luminance, 0), 512));
		}//end if();
		if (viewUpdate) {
			this.showControlValues();
		}//end if();
		return success;
	}//end setImageParameters();


	/**
	 * Sets up the complete set of image or document page the view params for a document (which may be composed of multiple pages.)
	 * @param  defaults - map of integer page to jiTransformation object
	 */
	public final void setPageParameters(Map<Integer, jiTransformation> defaults){
		if (this.document != null) this.document.setPageParameters(defaults);
	}//end setPageParameters();
	
	
	private void reuseSetPageParameters(){
		if (this.document!=null)
			this.document.reuseSetPageParameters();
	}//end reuseSetPageParameters();
	
	
	/**
	 * Returns the complete set of image or document page view params for a document (which may be composed of multiple pages.)
	 * @return Map this map is of integer page number to jiTransformation objects.  The transformation has the page parameters.
	 */
	public final Map<Integer, jiTransformation> getPageParameters(){
		if (this.document != null) return this.document.getPageParameters();
		else return null;
	}//end getPageParameters();
	
	
	public final void setView(int swv) {
		setViewMode(swv);
	}//end setView();

	public final void setNWView(int nwvMode) {
		nwViewMode = nwvMode;
	}//end setNWView();
	
	public final void setThumbsDisplayMode(int thumbsDisplay) {
		// Acts only when the mode changes.
		if (thumbsDisplay != this.getThumbsDisplayMode())
			setThumbsDisplayModeAction(thumbsDisplay);
	}//end setThumbsDisplayMode();

	
	@Override
	public Component add(Component c) {
		return super.add(c);
	}
	final void setThumbsDisplayModeAction(int thumbsDisplay) {
	}//end setThumbsDisplayModeAction();

	private final void updateDisplayModeButtonImages(int thumbsDisplay){
	}//end updateDisplayModeButtonImages();	
	
	
	public final int getThumbsDisplayMode() {
		try {
			// Falls back to the default mode when there is no document or the document throws.
			if (document!=null) return document.getThumbsDisplayMode();
		} catch (Exception e) {

			jiLogManager.handleException(parentId, e);
		}
		return this.getDefaultThumbsDisplayMode();
	}//end getThumbsDisplayMode();
	
	
	public final void setViewMode(int view) {
		setViewInThread(view);
	}//end setViewMode();

	
	private final void setViewModeAction(int view) {
		endControls();		
		// Applies only when both bounds-check settings are set and auto paging is on. Otherwise
		// the requested view goes straight to the document, which must be non-null.
		if (isSet(jiDocumentConfig.FILENET_TEST_ANNOTATION_COORDINATE_BOUNDS)
			&&	isSet(jiDocumentConfig.FILENET_TEST_ANNOTATION_COORDINATE_BOUNDS_ALLPAGES)
			&&	autoPaging){
			// remember the requested view and show view 0 while the bounds are checked
			boundsCheckViewMode = view;
			view = 0;
		}
	
		document.setViewMode(view);


	}//end setViewModeAction();
	
	private final void enableAnnotationButtons(){
		enableAnnotationButtons(false);		
	}//end enableAnnotationButtons();
	
	
	private final void enableAnnotationButtons(boolean force) {
		try {
			// Does nothing until started. Exceptions are logged, not thrown.
			if (!started) return;
			if(isAnnotateAllowed() && showAnnotationsToolbar) {

				boolean showButtons = true;
				boolean editingAnnotationsUI 	=	isEditingAnnotationsUI();
//				enable these buttons only if there is a document which is properly open and being rendered
				showButtons 				=	(document!=null && isDocumentOpen() && !timedOut 
										 			&& document.getViewMode()!=5
													&& document.getViewMode()!=6);

				// Switches the UI and the document into annotation editor mode only on the
				// transition, so repeated calls do not enter it again. The document is non-null
				// here because isEditingAnnotationsUI returns false without one.
				if (editingAnnotationsUI && !document.isAnnotationEditor()){
					setAnnotationsEditingMode(true);		
					document.setAnnotationEditor(true);
							
				}//end if();
				
				boolean imageLoaded		= isImageLoaded();
				boolean enableAnnotationEdit = showButtons  
								&&	editingAnnotationsUI 
								&& isAnnotateEditAllowed()
								&& imageLoaded;
				// Annotation editing is always off for a document opened in a new window.
				if (this.docOpenInNewWindow()) enableAnnotationEdit = false;
				boolean annotsVisible 			= isShowAnnots();
				boolean redactMode = false;
				// With the edit toggle enabled, redaction mode follows the edit mode; otherwise it
				// follows annotation visibility.
				if(getEditToggleEnabled()) {
					redactMode = getEditMode()==ji.editmode.EditMode.REDACT; 
				} else redactMode = isShowAnnots();
				
				boolean hasSomeAnnotations 		= hasSomeAnnotations();
				boolean hasSomeRedactions 		= hasSomeAnnotations(true);
				setAnnotationTypeButtonsEnabled(enableAnnotationEdit, annotsVisible,getEditMode()==EditMode.REDACT,force);

				// Saving is needed only when the buttons are shown, annotating is allowed, the
				// image is loaded and annotations have changed. The server-burn branch below can
				// narrow this further to documents with excluded annotations.
				annNeedsSaving	= showButtons 
								&&	isAnnotateAllowed()	
								&& 	imageLoaded
								&& isAnnotationsChanged();
				
				// The encoder is built only when server burning applies and the document is remote
				// or local redaction is allowed. Only then is the save flag narrowed.
				if (isShowAnnotationBurnButton() && enableAnnotationEdit){
				 if (isServerBurn()
					 &&(!docIsLocal || isSet(jiDocumentConfig.ALLOW_LOCAL_FILE_REDACT))) {
				   	jiSimpleXMLAnnotationEncoder encoder = 
							new jiSimpleXMLAnnotationEncoder(this,this.getAnnotations(),getBurnAnnotationFilter());
						boolean hasUnburntAnnotations = encoder.hasUnburntAnnotations();
						if (!redactMode) hasUnburntAnnotations  = false;

						annNeedsSaving = annNeedsSaving && encoder.hasExcludeAnnotations();
					}//end if();
				}//end if();

			}//end if()
		} catch ( Exception e ) {
			jiLogManager.handleException(parentId, e);
		}

	}//end enableAnnotationButtons();
	
	private boolean isEditingAnnotationsUI(){
		boolean editingAnnotationsUI = false;
		// True only for an open, not timed-out document outside view modes 5 and 6 whose
		// annotations are not folded.
		if(document!=null) {
			if (isDocumentOpen() && !timedOut){
				int viewMode = document.getViewMode();
				if(viewMode!=5 && viewMode!=6){
					editingAnnotationsUI = !isAnnotsFolded();
				}//end if();
			}//end if()
		}//end if();
		return editingAnnotationsUI;
	}//end isEditingAnnotationsUI();
	
	
	private  void setAnnotationTypeButtonsEnabled(boolean enabled, boolean annotationsVisible, boolean redactionsMode, boolean editingAnnotationsUI) {
		if (enabled) {
			// The processor must exist before it is asked whether adding annotations is allowed.
			initAnnotationProcessor();
			annotationProcessor.isAddingAnnotationsAllowed(this);
		}
		
		int annotationType = 0;
		boolean burnableRedaction;
		final boolean useBurnThruDate   = isBurningToPDF();
		final boolean useBurnAllAnnotations = isSet(jiDocumentConfig.BURN_ALL_ANNOTS);
		
		// Only the exact strings "hide" and "disable" take effect. Any other setting leaves
		// non-burnable buttons shown and enabled.
		boolean hideInvalidAnnotationButtons = getStr(jiDocumentConfig.BURNMODE_INVALIDANNOTATION_DISPLAY).equals("hide");  
		boolean disableInvalidAnnotationButtons = getStr(jiDocumentConfig.BURNMODE_INVALIDANNOTATION_DISPLAY).equals("disable");	
//	  	check to see if annots explicitly turned off		
		boolean oneIsOff = (!enabled || !annotationsVisible);
	      // When annotation editing is off or annotations are hidden, every type counts as
	      // disabled.
	      for (int n=0; n<jiDocAnnotation.annotationTypeCmds.length; n++) {
			final String annotationCommand = jiDocAnnotation.annotationTypeCmds[n];
	        final boolean isEnabled = oneIsOff==false;
	    	boolean isVisible = 		   !isAnnotationButtonInHideList(annotationCommand);
	        
			if (isVisible){
				final String annotTypeName = jiActionParameterLookup.lookupAnnotTypeNameFromCmdName(annotationCommand,parentId,true);
				
				burnableRedaction =	true;	
				// Burnability is checked only in redaction mode, with "burnable" defaulting to
				// false. Outside redaction mode burnableRedaction stays true, so the disable check
				// below never applies there.
				if (redactionsMode) {
					burnableRedaction = jiAnnotationBurnFilter.isValidBurnAnnotation( jiAnnotationItem.intTypeFromStr(annotTypeName),
																	jiAnnotationParser.isAttributeSet(
																		getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_DEFAULTS),
																		null,annotTypeName,"burnable",false,parentId), 
																	useBurnAllAnnotations, 
																	useBurnThruDate);
				}//end if();

				if (redactionsMode && hideInvalidAnnotationButtons && !burnableRedaction) {  //hide invalid
					isVisible = false;				
				}else if (! redactionsMode){							
					isVisible = isVisible && (jiAnnotationParser.isAttributeSet(
											getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_DEFAULTS),null,
													annotTypeName,"saveable",true,parentId));
				}//end if();
 				if(isVisible && isEnabled && disableInvalidAnnotationButtons && !burnableRedaction) { //disable invalid
					int disabledState = 0;
				}//end if();
			}//end if();
			
		}//end for();
		
		
	}//end setAnnotationTypeButtonsEnabled();
	
	public final boolean isAnnotationsUpdated() {
		return annNeedsSaving;
	}

	private boolean isWorksheetDocument() {
		if (document.fileFilter != null & document.fileFilter instanceof jiWorksheetFilter)
			return true;
		return false;
	} //end isWorksheetDocument

	
	public final int getView() {
		
		// A saved view state takes precedence; without one the document must be non-null.
		if(this.states!=null) return this.states.view;
		else return document.getViewMode();
	}//end getView();

	public boolean isThumnailView() {
		int view = this.getView();
		// Views 1 to 5 count as thumbnail views; 0, 6 and any other value do not.
		if(view==5 
			|| view==2
			|| view==4
			|| view==3
	  		|| view==1)		
			return true;
		else return false;		
	}//end isThumnailView();
	
	
	
	public void setDocNButtonEnabledDefault(final String buttonName, final boolean enabled) {

	}//end setDocNButtonEnabledDefault();


	
	private boolean enhanceSet;
	private boolean enhanceSetting;
	private int enhanceStateSetValue;
	private boolean enhanceSetValue = true;

	/**
	 * Until setEnhanceStateAndMode has run, the stored preference is used and anything outside
	 * 1..3 reads as 0. After that, or without preferences, the document decides. If that throws,
	 * e.g. before the image is up, the last value set is returned, or 0 when none was set.
	 */
	public final int getEnhanceState() {
		try{
			int enhanceState = 0;
			if (!this.enhanceSet && this.getPrefs()!=null){
				enhanceState = this.getPrefs().getEnhanceState(0);
				switch(enhanceState){
				case 1:
				case 2:
				case 3:					
						break;
				default: enhanceState = 0;
					break;
				}//end switch();
			}else{
				enhanceState = document.getEnhanceState();
			}
			return enhanceState;	
		}catch(Exception e){
//  	in case image is not up yet and jidoc is not fully instantiated.
			return enhanceStateSetValue;
		}
		
	}//end getEnhanceState();
	
		public final void setEnhanceStateAndMode(boolean enhance, int enhanceMode) {
		this.enhanceSet 		= true;
		this.enhanceSetting		= true;		
		// Modes outside 1..3 become 0, so setEnhanceStateAndMode(true, 7) records mode 0.
		switch(enhanceMode){
			case 1:
			case 2:
			case 3:		
				break;
			default:
				enhanceMode = 0;}
		
		// Recorded here so isEnhance and the fallback in getEnhanceState can answer without the
		// document.
		this.enhanceStateSetValue = enhanceMode;
		this.enhanceSetValue 		= enhance;
		setEnhanceStateAndModeDoc(enhance, enhanceMode);
	}

	
	
	
	final void setEnhanceStateAndModeDoc(boolean enhance, int enhanceMode) {
		setEnhanceStateAndModeInThread(enhanceMode, enhance);
	}

	protected final void setEnhanceStateAndModeAction(boolean enhance, int enhanceMode) {
		try {
			document.setEnhanceStateAndMode(enhance,enhanceMode);
			document.newEnhanceState(true);

			// Preferences are left unchanged for documents opened in a new window and for ajax
			// use.
			if (!this.docIsNewWindow && !this.isAjax())
				this.getPrefs().setEnhanceState(enhanceMode);
			 
		} catch ( Exception e ) {
			jiLogManager.handleException(parentId, e);
		}
	}


	public final boolean isEnhance() {
		// Once setEnhanceStateAndMode has been called, the explicitly set flag wins over the
		// document.
		if(this.enhanceSetting) 
			return enhanceSetValue;
		else if(enhanceStateSetValue>0 && enhanceStateSetValue<4) return true;
		else return document.isEnhance();
	}

	
	
	
	/**
	 * Sets the language for display.
	 * @param code	language code
	 */
	public final void setLanguage(String code) {
		setLanguageAction(code);
	}//end setLanguage()

	
	/**
	 * Sets the language for the ui, unless it is already the current language.
	 * @param code	language code
	 */
	public final void setLanguageAction(String code) {
		try {
			String curLang = ji.res.jiMsg.getLanguage(parentId);
			// The comparison ignores case, so setting "EN" while "en" is current changes nothing.
			if (curLang!=null && curLang.equalsIgnoreCase(code)) return;
			jiMsg.setLanguage(code,parentId);
			
		} catch ( Exception ee ) {
			jiLogManager.handleException(parentId, ee);
		}
	} //end setLanguageAction()

	
	/**
	 * sets thumbs to be retrieved if toggle from full-size image to thumb view.
	 * 	@param	fetchThumbs	whether thumbs are retrieved
	 */
	public final void setRetrieveThumbsOnView(boolean fetchThumbs){
		if (document!=null) document.setRetrieveThumbsOnView(fetchThumbs);
	}//end setRetrieveThumbsOnView();

	
	/**
	 * set whether document should print machine labels on pages
	 */
	public final void setPrintLabels(boolean print){
		if (document!=null) document.setPrintLabels(print);
	}//end setPrintLabels();

	/**
	 * returns whether document prints machine labels on pages
	 */
	public final boolean isPrintLabels(){
		boolean printLabels = false;
		if (document!=null) printLabels = document.isPrintLabels();
		return printLabels;
	}//end isPrintLabels();
		
	
	
	/**
	 * Set the scrollbars of the primary viewing panel.
	 */
	public void setScrollbars(final boolean enable) {
		this.setScrollbarsAction(enable);
	}

	void setScrollbarsAction(final boolean enable) {
		document.setScrollbars(enable);
	}

	/**
	 * Get the state of the scrollbars of the primary viewing panel.
	 */
	public boolean isScrollbars() {
		return document.isScrollbars();
	}
	/**
	 * Set whether scrollbars should always display
	 */
	public static final void setAlwaysShowScrollbars(final boolean always) {
		jiUtil2.setAlwaysShowScrollbars(always);
	}	



	/**
	 * Scroll east, or go to the previous page in view modes 5 and 6
	 */
	public void scrollEast() {
		try {
			if(document.getViewMode()==5
				|| document.getViewMode()==6) {
				previousPage();
			}
			else
				document.scrollEast();
		} catch ( Exception e ) {
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * Scroll west, or go to the next page in view modes 5 and 6
	 */
	public void scrollWest() {
		try {
			if(document.getViewMode()==5
				|| document.getViewMode()==6) {
				nextPage();
			}
			else
				document.scrollWest();
		} catch ( Exception e ) {
			jiLogManager.handleException(parentId, e);
		}
	}
	
	/**
	 * Scroll north, or go to the next page in view modes 5 and 6
	 */
	public void scrollNorth() {
		try {
			if(document.getViewMode()==5
				|| document.getViewMode()==6) {
				nextPage();
			}
			else 
				document.scrollNorth();
		} catch ( Exception e ) {
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * Cancel printing operation
	 */

	public void abortPrinting() {
		try {
			if(document!=null)
				document.abortPrinting();
		} catch ( Exception e ) {
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * Scroll south, or go to the previous page in view modes 5 and 6
	 */
	public void scrollSouth() {
		try {
			if(document.getViewMode()==5
				|| document.getViewMode()==6) {
				previousPage();
			}
			else
				document.scrollSouth();
		} catch ( Exception e ) {
			jiLogManager.handleException(parentId, e);
		}
	}



	/**
	 * Enable or disable panning by dragging
	 */
	public final void setDraggingEnabled(boolean enable) {
		document.setDraggingEnabled(enable);
	}
	/**
	 * Returns whether panning by dragging is enabled
	 */
	public final boolean isDraggingEnabled() {
		return document.isDraggingEnabled();
	}
	

	private boolean imageKeysEnabled   = true;
	private boolean invertKeysEnabled   = true;
	
	public void setImageKeys(final boolean onOff) {
		imageKeysEnabled = onOff;
		// Indices 0 through 9 follow the switch; index 10 is not written here.
		imageKeysVisible[0] = onOff;		
		imageKeysVisible[1] = onOff;		
		imageKeysVisible[2] = onOff;
		imageKeysVisible[3] = onOff;		
		imageKeysVisible[4] = onOff;		
		imageKeysVisible[5] = onOff;
		imageKeysVisible[6] = onOff;		
		imageKeysVisible[7] = onOff;		
		imageKeysVisible[8] = onOff;
		imageKeysVisible[9] = onOff;					
	}
	public boolean isImageKeys() {
		return imageKeysEnabled;
	}
	public void setInvertKeys(final boolean onOff) {
		invertKeysEnabled = onOff;
	}
	public boolean isInvertKeys() {
		return invertKeysEnabled;
	}
	
	
	private boolean fileKeysAvailable   = true;
	/**
	 * Each copies the initial true of fileKeysAvailable. Afterwards the four flags change
	 * independently through their own setters.
	 */
	private boolean fileKeysOpenEnabled   = fileKeysAvailable;
	private boolean fileKeysCloseEnabled   = fileKeysAvailable;
	private boolean fileKeysSaveEnabled   = fileKeysAvailable;
	private boolean fileKeysNewWinEnabled   = fileKeysAvailable;		
	private boolean printKeysEnabled   = true;



	public void setFileKeys(final boolean onOff) {
		fileKeysAvailable = onOff;
		fileKeysOpenEnabled = fileKeysAvailable;
		fileKeysCloseEnabled = fileKeysAvailable;
		fileKeysSaveEnabled = fileKeysAvailable;
		fileKeysNewWinEnabled = fileKeysAvailable;
	}
	public boolean isFileKeys() {
		// True only when the master flag and all four individual file keys are on. Turning off one
		// key makes this false without changing fileKeysAvailable.
		if (fileKeysAvailable==false) return false;
		if (fileKeysOpenEnabled && fileKeysCloseEnabled && fileKeysSaveEnabled && fileKeysNewWinEnabled) return true;
		else return false;
	}


	//------------------------------START BATCH AND DIRECTORY METHODS----------------------------

	// prefixes each file name with its 1-based index
	private static final String[] getDirectoryIndexArray(String[] dirFiles) {
		// For {"a.tif","b.tif"} this yields "1    a.tif" and "2    b.tif", with four spaces after
		// the index.
		final String[] dfs = new String[dirFiles.length];
		for (int n=0; n<dfs.length; n++)
			dfs[n] = (n+1)+"    "+dirFiles[n];
		return dfs;
	}//end getDirectoryIndexArray();
	
	public final void openDirectory(String directory,final int filterMode) {
		try {
			final URL codebase = jiUtil2.getCodeBase(this.parentId);
			final String[] dirFiles = getOpenDirectoryList(directory,filterMode,codebase,parentId);
			// A null list, from nothing found or a failed walk, opens nothing and leaves the index
			// unchanged.
			if (dirFiles!=null) {
//				set the list first so that initial showing of first file works
				 setDocumentIndex(getDirectoryIndexArray(dirFiles));
				 openPages(dirFiles,filterMode);
			} 
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}//end openDirectory();

	public final void openDirectoryJS(String directory,int filterMode) {
		this.openDirectory(directory,filterMode);
	}//end openDirectoryJS();
	
	/**
	 * Recursively collects the files below the given directory.
	 * @return the file paths, or null if none were found
	 */
	private final String[] getOpenDirectoryList(String directory,int filterMode,final URL codebase,String resParentId) {
		String[] openDirectoryList = null;
		try {
			if(directory!=null) {
			 	boolean debugPrint = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DIR);
				Object dirObj = directory;
				if (dirObj!=null) {
					if (dirObj instanceof String) {
						final List<String> dirsToList = new ArrayList<String>();
						final List<String> pendingDirs = new ArrayList<String>();						
						final List<String> pendingFiles = new ArrayList<String>();
						dirsToList.add((String)dirObj);
						String dir = null;
						final String fs = jiResourceLocationUtils.getFileSeparator();
						String[] filesList;
						String filePath;
						int nFiles=0;
						// Breadth-first walk: each pass takes the first queued directory, and
						// subdirectories found are appended to the end. So every file of a
						// directory is listed before any file of its subdirectories. Doubled
						// separators are collapsed when a subdirectory is queued.
						while (dirsToList.size() > 0) {
							dir = (String)dirsToList.get(0);
							dirsToList.remove(0);
							if (debugPrint) jiLogManager.logText(parentId,docIsNewWindow+":  ");
							if (debugPrint) jiLogManager.logText(parentId,docIsNewWindow+": ---------> Directory: "+dir);
							if (debugPrint) jiLogManager.logText(parentId,docIsNewWindow+":  ");
							final String[] dirList = jiBaseIOUtil.list(dir);
							if(dirList!=null) {
								for(int nFile=0; nFile<dirList.length; nFile++) {
									if (jiBaseIOUtil.isDirectory(dir+fs+dirList[nFile])) {// truly is a directory
										dirsToList.add(jiUtil.strReplace(dir+fs+dirList[nFile],fs+fs,fs));
									}//end if();	
									else {
										filePath = dir + fs + dirList[nFile];
										pendingFiles.add(filePath);
										if (debugPrint) jiLogManager.logText(parentId,docIsNewWindow+": File: "+filePath);
									}//end else();
								}//end for();
								while (pendingFiles.size() > 0) {
									filePath = (String)pendingFiles.get(0);
									pendingFiles.remove(0);
									if (!jiUtil.isEmpty(filePath)) {

										pendingDirs.add(filePath);
										nFiles++;
									}//end if();
								}
							}
						}
						// With no files anywhere below the directory, null is returned and
						// openDirectory opens nothing. An exception during the walk also yields
						// null, since the result is assigned only at the end.
						if (nFiles == 0) {
							if (debugPrint) jiLogManager.logText(parentId,directory+" "+ji.res.jiMsg.strRes(628,resParentId));
						} else {
							filesList = new String[pendingDirs.size()];
							int n = 0;
							while (pendingDirs.size() > 0) {
								filePath = (String)pendingDirs.get(0);
								// Collapses doubled forward slashes whatever the platform
								// separator is, e.g. "dir//a.tif" becomes "dir/a.tif".
								filePath = jiUtil.strReplace(filePath,"//","/");
								filesList[n] = filePath;
								n++;
								pendingDirs.remove(0);
							}
							openDirectoryList = filesList;
							if (debugPrint) jiLogManager.logText(parentId,docIsNewWindow+":  ");
							if (debugPrint) jiLogManager.logText(parentId,docIsNewWindow+": Opening  " +filesList.length+ " files...");
							if (debugPrint) jiLogManager.logText(parentId,docIsNewWindow+":  ");
						}//end else();
					} else {
						if (debugPrint) jiLogManager.logText(parentId,directory+":  "		+ji.res.jiMsg.strRes(629,resParentId));	
					}//end else();
				}//end if();
		 	}//end if();
		}catch(Exception ee) {
			ee.printStackTrace();
		}
		return openDirectoryList;
	}//end getOpenDirectoryList();
	




	public void setFileKeyOpen(final boolean onOff) {
		fileKeysOpenEnabled = onOff;
	}
	public boolean isFileKeyOpen() {
		return fileKeysOpenEnabled;
	}
	public void setFileKeyClose(final boolean newVal) {
		fileKeysCloseEnabled = newVal;
	}
	public boolean isFileKeyClose() {
		return fileKeysCloseEnabled;
	}
	public void setFileKeySave(final boolean newVal) {
		fileKeysSaveEnabled = newVal;
	}
	public boolean isFileKeySave() {
		return fileKeysSaveEnabled;
	}
	public void setNewWindowKey(final boolean newVal) {
		fileKeysNewWinEnabled = newVal;
	}
	public boolean isNewWindowKey() {
		return fileKeysNewWinEnabled;
	}
	
	public void setPrintKeys(final boolean onOff) {
		printKeysEnabled = onOff;
	}

	public boolean isMultipleFiles() {
		if (document!=null) return document.isMultipleFiles();
		else return false;
	}
	
	@Override
	public boolean isMultipleFilesMode() {
		if (document!=null) return document.isMultipleFilesMode();
		return false;
	}


		private boolean showAnnotationsToolbar;
	
	boolean docIsNewWindow;
	
}//end class jiDocument
