package ji.document;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import ji.document.datasource.FileLocalDocumentSource;
import ji.document.datasource.LocalDocumentSource;
import ji.document.datasource.jiDocumentDS;
import ji.editmode.EditMode;
import ji.filter.jiFilterContext;
import ji.filter.jiFilterFactory;
import ji.filter.office.jiFilterOffice;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiUpdatePanel;
import ji.image.jiImageHeader;
import ji.image.jiTransformation;
import ji.io.jiFileFactory;
import ji.io.jiFileRead;
import ji.logging.jiLogger;
import ji.net.jiExtendedFileData;
import ji.net.jiNetCache;
import ji.util.jiConfig;
import ji.util.jiResourceLocationUtils;
import ji.util.jiUtil;
import ji.v1base.jiPanel;
import ji.v1event.jiCleanUp;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiSearchEvent;
import ji.v1event.jiSearchListener;
import ji.v1event.jiStatusListener;
import ji.v1event.jiStatusListenerWrapper;
import valritor.logging.jiLogManager;
import valritor.util.jiExtensionUtil;

public class jiDocument extends jiPanel implements ActionListener, jiPageListener, jiStatusListener, jiDisplayListener, jiClipListener, jiJavaScriptListener, jiCleanUp, ItemListener, jiDispatchListener, jiDocumentListener, jiUpdatePanel, jiJavaScriptFirer, jiSearchCallback, jiSearchListener, jiDocumentDS, jiFilterContext, jiLogger {

	/**
	 * Starts true, so rendering stays held until renderSignal or setRenderSignal runs. It is read
	 * and written only through the synchronized methods below because the flag is shared between
	 * threads.
	 */
	private boolean waitingForRenderSignal = true;
	/**
	 * -1 means no open request source is recorded, and resetOpenRequestSource restores it.
	 */
	private int openRequestSource = -1;
	/** the configuration option manager */
	private jiDocumentConfig config;
	protected final jiDocHandler document;
	private jiDocumentMenusConfig documentMenus;
	
	private boolean searchOptionsCaseSensitivity;
	private boolean searchOptionsWholeWord;
	private boolean searchOptionsMultiple;
	String parentId;
	
    private boolean xyStates;
    private int printPageCount;
    private boolean printingVisible;
    private int lastPrintY;
    private boolean allowAttachmentTreeDisplay=true;

    private EditMode burnMode;
    private jiStatusListener statusListener;
	
	public final int getClosedListIndex(jiAbstractConfig.ClosedStringListConfig key)
	{
		return config.getClosedListIndex(key);
	}
	
	public final boolean isClosedListIndex(jiAbstractConfig.ClosedStringListConfig key, int index)
	{
		return config.getClosedListIndex(key) == index;
	}
	
	public final String[] getStrArray(jiAbstractConfig.StringArrayConfig key)
	{
		return config.getStrArray(key);
	}
	
	public final void setInt(jiAbstractConfig.IntegerConfig key, int value)
	{
		config.setInt(key, value);
	}
	
	public final int getInt(jiAbstractConfig.IntegerConfig key)
	{
		return config.getInt(key);
	}
	
	public final long getLong(jiAbstractConfig.LongConfig key)
	{
		return config.getLong(key);
	}
	
	public final double getDouble(jiAbstractConfig.DoubleConfig key)
	{
		return config.getDouble(key);
	}
	
	public final void setLong(jiAbstractConfig.LongConfig key, long value)
	{
		config.setLong(key, value);
	}
	
	/** Get the config properties that differ from their default.
	 */
	public final String getPropertyValues(){
		return config.getPropertyValues();
	}
	
	public final void setDocConfigProperties(Map<String, String> properties)
	{
		config.setProperties(properties);
	}
	
	public final void resetDocConfigProperties(@SuppressWarnings("rawtypes") Hashtable properties)
	{
		config.reset(properties);
	}
	
	/** Streams the non-default document configuration.
	 * @param valuePrefix A string to prepend to the value entries.
	 * @param javaScriptVarName The name to give to the JavaScript variable.
	 */
	public final String streamViewerConfig(String valuePrefix, String javaScriptVarName) throws Exception{
		IConfigWriter writer = new jiConfigWriter(javaScriptVarName, valuePrefix);
		config.streamNonDefaultParamsAsXML(writer);
		return writer.getOutput();
	}

	public void renderSignal() {
		renderCallAction();
	}

	/** Render the current document once the page has been set.
	 */
	public void renderCallAction() {
		// Order matters. The page must be set before the flag is cleared, and the flag is cleared
		// before generateNow, so anything that checks isWaitingForRenderSignal during generation
		// sees false.
		document.waitForSettingPage();
		setRenderSignal();
		document.generateNow();
	}
	
	/** Reset the render signal so the viewer waits for it again.
	 */
	public synchronized void resetRenderSignal(){
		waitingForRenderSignal = true;
	}
	
	/** Set the render signal or allow viewer rendering.
	 */
	public synchronized void setRenderSignal() {
		waitingForRenderSignal = false;
	}
	
	/** Returns true if the viewer is waiting for the render signal.
	 */
	public synchronized boolean isWaitingForRenderSignal(){
		return waitingForRenderSignal;
	}

	public final void setFillingDibFlag(boolean flag)
	{
		if(document!=null){
			document.setFillingDibFlag(flag);
		}
	}

	public final boolean isFillingDib()
	{
		if(document!=null){
			return document.isFillingDib();
		}
		return false;
	}

	/**
	 * Used to decide how much memory to try to allocate for buffered image in
	 * PDF to image processing.
	 */
	public final int getPDFDibMemoryBuffer(int scaleFactor, jiLogger logger, int minFreeMemory) {
		// The stored value is in kilobytes, and anything under 100 is treated as unset and
		// replaced by 1024 KB. With that default and scaleFactor 2 the request is 1024 * 1024 * 2
		// = 2,097,152 bytes.
		long memBuf = getInt(jiDocumentConfig.PDF_DIB_MEMORYBUFFER);
		String mode = "Stored";
		if (memBuf < 100) {
			mode = "Default";
			memBuf = 1024L;
		}
		memBuf *= (1024 * scaleFactor);

		if (logger != null) {
			logger.log("" + mode + " PDF Dib Memory: " + (memBuf) + " Bytes");
		}

		long freeMem = jiUtil.getAvailableMemory(parentId);

		// if we have an idea of how much mem we are using make sure we don't
		// allocate more than 75% of free memory
		if (freeMem > 1 && memBuf - minFreeMemory > freeMem) {
			memBuf = (long) (freeMem * .75);

			if (logger != null) {
				logger.log("Not enough memory for requested PDF Dib Memory, using : "
										+ (memBuf) + " Bytes");
			}
		}
		return (int) memBuf;
	}
	
	public final Color getFindResultAnnotationColor()
	{
		Color color = null;
		
		// Falls back to the typed default when the configured string cannot be converted, and
		// returns null if both fail, so callers must handle null.
		try {
			color = jiUtil.getColor(getStr(jiDocumentConfig.FINDRESULT_ANNOTATIONCOLOR));
		}
		catch (Exception ex) {
			try{
				color = jiUtil.getColor(jiDocumentConfig.FINDRESULT_ANNOTATIONCOLOR.getTypedDefault());
			}catch (Exception ex2){
				jiLogManager.handleException(parentId, ex2);
			}
		}
		
		return color;
	}
	
	public final Color getFindResultHighlightColor()
	{
		Color color = null;
		
		try {
			color = jiUtil.getColor(getStr(jiDocumentConfig.FINDRESULT_HIGHLIGHTCOLOR));
		}
		catch (Exception ex) {
			try {
				color = jiUtil.getColor(jiDocumentConfig.FINDRESULT_HIGHLIGHTCOLOR.getDefault());
			}
			catch (Exception ex2) {
				jiLogManager.handleException(parentId, ex2);
			}
		}
		
		return color;
	}
	
	public final int getFindResultHighlightWidth()
	{
		int width = getInt(jiDocumentConfig.FINDRESULT_HIGHLIGHT_WIDTH);
		
		// Widths outside 1..50, such as 0 or 60, revert to the default.
		if(width<1||width>50) width = jiDocumentConfig.FINDRESULT_HIGHLIGHT_WIDTH.getTypedDefault();
		
		return width;
	}

	private String strLastSaveDir; 
	private String strLastSaveFile; 
	private int saveNumActual;
	@Override
	public void searchUpdate(jiSearchEvent searchEvent)
	{
		// Event ids are 0 find, 1 cancel, 2 previous, 3 next, 5 clear term and results. Any other
		// id, including 4, is ignored.
		switch(searchEvent.getId())
		{
			case 0: // find
				// Earlier results are removed before a new find so highlights from the previous
				// term do not remain.
				removeFindResults(false, parentId);
				performFind(searchEvent.getSearchText(), searchOptionsCaseSensitivity, searchOptionsWholeWord, searchOptionsMultiple);
				break;
			case 1: cancelFind(); break; // cancel
			case 2: showNextFindResult(false, searchEvent.isKeyPressed()); break; // previous result
			case 3: showNextFindResult(true, searchEvent.isKeyPressed()); break; // next result
			case 5: document.clearSearchTerm(); removeFindResults(false, parentId);break; // remove results
			default: break;
		}
		
	}
	
	/**
	 * Check if the thumb view location(int value) is set.
	 * @param intMode
	 * @return true if set
	 */
	public final boolean isDisplayThumbnailView(int intMode)
	{
		// The setting is a comma-separated list matched case-insensitively as thumbsleft=1,
		// thumbstop=2, thumbsright=3, thumbsbottom=4, thumbsonly=5. Tokens are not trimmed, and
		// unrecognised tokens map to -1, so an intMode of -1 matches any unknown token.
		String p = getStr(jiDocumentConfig.DISPLAY_SEARCHBOX_THUMBNAIL_VIEW);
		
		StringTokenizer st = new StringTokenizer(p, ",");
		
		while(st.hasMoreTokens())
		{
			int intVal = -1;
			String s = st.nextToken();
			
			if(s.toLowerCase().equals("thumbsleft")) intVal = 1; 
			if(s.toLowerCase().equals("thumbsright")) intVal = 3; 
			if(s.toLowerCase().equals("thumbstop")) intVal = 2; 
			if(s.toLowerCase().equals("thumbsbottom")) intVal = 4; 
			if(s.toLowerCase().equals("thumbsonly")) intVal = 5; 
			
			if(intVal == intMode) return true;
		}
		return false;
	}
	
    /** Return true if the annotations are drawn using the image in absolute coordinates. */
    public final boolean isAbsoluteXYStates() {
        return xyStates;
    }
    
    public final void setPrintPageCount(int count) {
        printPageCount = count;
    }
    
    public final void incrementPrintPageCount() {
        ++printPageCount;
    }
    
    public final int getPrintPageCount() {
        return printPageCount;
    }
    
    public final boolean isPrintingVisible() {
        return printingVisible;
    }

    public final void setPrintingVisible(boolean printingVisible) {
        this.printingVisible = printingVisible;
    }

	public final void setLastPrintY(int lastPrintY) {
		this.lastPrintY = lastPrintY;
	}

	public final int getLastPrintY() {
		return lastPrintY;
	}

	public final int getOrientationStatusMode()
	{
		return config.getOrientationStatus(isFileNET());
	}
	
	public final String getAttachmentTreeSelectMode()
	{
		return config.getAttachmentTreeSelectMode();
	}
	
	public final String getAttachmentTreeDblClickMode()
	{
		return config.getAttachmentTreeDblClickMode();
	}
	
	private void setAllowAttachmentTreeDisplay(boolean allow)
	{
		allowAttachmentTreeDisplay = allow;
	}
	
	public final boolean isDisplayAttachmentsAllowed()
	{
		// In multiple-files mode attachments show only when custom pages exist. Both attachment
		// settings must also be on, and setAllowAttachmentTreeDisplay must not have turned display
		// off.
		return (!isMultipleFilesMode()||document.getCustomNumPages()>0)&& jiConfig.isSet(jiConfig.FILE_ATTACHMENT_VIEWING_ENABLED, parentId) && jiConfig.isSet(jiConfig.FILE_ATTACHMENT_HANDLING,parentId) && allowAttachmentTreeDisplay;
	}
	
	/**
	 * Get the filename for save.
	 * @param fileName
	 * @param overrideType
	 * @param printing
	 * @return filename and override type for save
	 */
	private final SaveFile getSaveFilename(String fileName, String overrideType, boolean printing)
	{
		String retFileName = fileName;
		// A non-null fileName is returned unchanged with overrideType as given. Only a null name
		// runs the derivation below.
		if(retFileName == null)
		{
			// With no save URL and not printing, the document counts as preloaded from the
			// network. An http page clears this below.
			boolean bPreLoadedNet = (getSaveURL() == null) && !printing;
			Object currentDoc = document.getCurrentDoc();
			Object currentPage = document.getCurrentPageObject();
			boolean setFilename = false;

			try
			{
				// Name precedence is the configured default save name, then the attachment or
				// filter name, then the file name of the local page or document path. A path
				// containing ? or & is treated as a network request and is not used as a name.
				if(getStr(jiDocumentConfig.DEFAULT_SAVE_FILE_NAME) != null)
				{
					strLastSaveFile = getStr(jiDocumentConfig.DEFAULT_SAVE_FILE_NAME);
				}
				else
				{
					try {
						//if filename was passed in from file attachment, use that value
						if (currentPage != null) {
							String file = currentPage.toString();
							setFilename = setFilenameFromExtendedDataOrFilter(file);
							//if we're not loading from the network just use the filename
							if (!setFilename && file.indexOf("?") < 0 && file.indexOf("&") < 0) {
								strLastSaveFile = jiResourceLocationUtils.getFilename(file);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if(currentDoc != null && strLastSaveFile == null && currentDoc instanceof String)
					{
                        String file = currentDoc.toString();
						setFilename = setFilenameFromExtendedDataOrFilter(file);
						//if we're not loading from the network just use the filename
						if (!setFilename && file.indexOf("?") < 0 && file.indexOf("&") < 0) {
							File f = new File(file);
							strLastSaveFile = f.getAbsolutePath();
							strLastSaveFile = jiResourceLocationUtils.getFilename(strLastSaveFile);
						}
					}
					if(!setFilename && currentPage != null)
					{
						String strImageType = document.getMimeType();
						if(currentPage.toString().toLowerCase().indexOf("http")>=0)
						{
							String strName = null;
							if(strImageType != null)
								strImageType = jiUtil.strReplace(jiUtil.strReplace(jiUtil.strReplace(strImageType, "jpeg", "jpg"), "tiff", "tif"), "plain", "txt");
							// Only the first query parameter whose key is filename, name, doc,
							// docid, doc-id or image supplies the name, and + becomes a space, so
							// docid=A+1 yields "A 1". Parameters without = are skipped.
							StringTokenizer st = new StringTokenizer(currentPage.toString(), "?&");
							if(st.countTokens() > 1)
							{
								String k;

								while(st.hasMoreTokens())
								{
									String p = st.nextToken();
									StringTokenizer stP = new StringTokenizer(p, "=");
									if(stP.countTokens() > 1)
									{
										k = stP.nextToken().toLowerCase();
										String v = stP.nextToken();
										k = jiUtil.strTrim(jiUtil.strReplace(k, "+", " ")).toLowerCase();
										if(k.toLowerCase().equals("filename") ||
												k.toLowerCase().equals("name") ||
												k.toLowerCase().equals("doc") || 
												k.toLowerCase().equals("docid") || 
												k.toLowerCase().equals("doc-id") || 
												k.toLowerCase().equals("image"))
										{
											strName = jiUtil.strTrim(jiUtil.strReplace(v, "+", " "));
											break;
										}
									}
								}
							}
							// Without a known MIME type no name is built here, and the fallback
							// below uses the document's extension, giving image.<ext>.
							if(strImageType != null)
							{
								if(strName == null) strLastSaveFile = "image." + strImageType;
								else strLastSaveFile = strName + "." + strImageType;
							}
							bPreLoadedNet = false;
						}
						if(strLastSaveFile == null)
						{
							if(currentDoc != null)
							{
								strLastSaveFile = "image." + jiExtensionUtil.getExtension((currentDoc.toString()));
							}
						}
						else if(strLastSaveFile.length() <= 0)
							strLastSaveFile = "image." + jiExtensionUtil.getExtension(document.getCurrentDoc().toString());
					}
				}
				strLastSaveFile = jiUtil.getSafeFilename(strLastSaveFile, true, fileName);
				if(jiUtil.isEmpty(strLastSaveDir) && getPrefs() != null)
					strLastSaveDir = getPrefs().getFileDialogDefaultPath();
				
				if(!bPreLoadedNet)
				{
					if(retFileName == null)
					{
						int intSaveCase = -1; // 1 - every page, 2 - emailed, 3 - selected, 4 - current
						// A saveNumActual of 1 on a multi-page document selects case 2, a count
						// above 1 but below the page count selects case 3, and everything else
						// selects case 4.
						if(getNumPages() > 1 && saveNumActual == 1) intSaveCase = 2;
						else if(saveNumActual > 1 && saveNumActual < getNumPages()) intSaveCase = 3;
						else intSaveCase = 4;

						String oFileName = strLastSaveFile;
						if(jiUtil.isEmpty(getStr(jiDocumentConfig.SAVE_EXTENSION)))
						{
//--------------------------- Begin TIFF saving case ----------------------//
							if(isSet(jiDocumentConfig.SAVEPAGE_ALWAYS_OUTPUT_TIFF))
							{
								if(document.isMultipleFiles()&&!isUsingCustomPages())
									overrideType = "tiff";
								else if(document.isMultipleFiles()&&!isUsingCustomPages())
									overrideType = null;
								else if(document.getImageHeader().isTIFF())
									overrideType = "tiff";
								else
								{
									if(!"tiff".equals(overrideType))
										overrideType = (saveNumActual > 0 && saveNumActual < getNumPages()) ? "tiff" : null;
								}
							}
							else
							{
								if(document.isMultipleFiles()&&!isUsingCustomPages())
								{
									if(intSaveCase != 2) overrideType = "tiff";
								}
								else if(document.isMultipleFiles()&&!isUsingCustomPages())
									overrideType = null;
								else if(document.getImageHeader().isTIFF())
									overrideType = "tiff";
								else
								{
									if(!"tiff".equals(overrideType))
										overrideType = (saveNumActual > 0 && saveNumActual < getNumPages()) ? "tiff" : null;
								}
							}

							if("tiff".equals(overrideType))
							{
								// A name with an extension has it replaced, so scan.jpg becomes
								// scan.tif. A name without a dot gets .tif appended.
								if(oFileName.indexOf('.') > -1)
									oFileName = jiUtil.strReplace(oFileName, jiExtensionUtil.getExtension(oFileName), "tif");
								else oFileName += ".tif";
							}
						}
//--------------------------- Begin PDF conversion case for office documents ----------------------//
						if((document.isOfficeDocument()) && (document.fileFilter instanceof jiFilterOffice))
						{
							// Office documents read through the office filter get a pdf extension
							// when SAVE_OFFICE_TO_PDF is set.
							if(jiConfig.isSet(jiConfig.SAVE_OFFICE_TO_PDF, parentId))
							{
								oFileName = jiUtil.strReplace(oFileName, jiExtensionUtil.getExtension(oFileName), "pdf");
							}
						}
						
						retFileName = null;
						
						strLastSaveDir = null;
						
						if (!jiUtil.isEmpty(strLastSaveDir) && getPrefs() != null)
							getPrefs().setFileDialogDefaultPath(strLastSaveDir);
						if(jiUtil.isEmpty(retFileName)) fireJSEvent(this, 47, "SaveDocument cancelled", getPage(), getNumPages(), 0, 0);
					}
				}
				else
				{
					// For a preloaded network document the page location itself is returned unless
					// an attachment or filter name was found.
					if(!setFilename && currentPage != null)
						retFileName = currentPage.toString();
					else retFileName = strLastSaveFile;
				}
				// Cleared so the next call derives the name again instead of reusing this one.
				strLastSaveFile = null;
			}
			catch(Exception ex){jiLogManager.handleException(parentId, ex);}
		}
		
		return new SaveFile(retFileName, overrideType);
	}
	
	/**
	 * Set the filename for saving based on File Attachment or
	 * JavaScript Filter settings if it is set otherwise return false.
	 * @return true if a filename was found
	 */
	private final boolean setFilenameFromExtendedDataOrFilter(Object file){
		boolean foundName = false;
		
		String filename = getFilenameFromExtendedDataOrFilter(file);
		if(!jiUtil.isEmpty(filename)) {
			foundName = true;
			strLastSaveFile = filename;
		}

		return foundName;
	}
	
	/**
	 * Get the filename for saving based on File Attachment or
	 * JavaScript Filter settings if it is set otherwise return null.
	 * @return the filename or null
	 */
	private final String getFilenameFromExtendedDataOrFilter(Object file){
		String filename = null;
		// Only consulted when attachment handling is on. The save name in the cached extended data
		// wins over the filter's.
		if(jiConfig.isSet(jiConfig.FILE_ATTACHMENT_HANDLING, parentId) && file != null) {
			jiExtendedFileData efData = document.getNetCache().getExtendedData(file.toString(), parentId);
			if(efData != null)
				filename = efData.saveFilename;
			if(filename == null && document.fileFilter != null)
				filename = document.fileFilter.getSaveFilename();
		}
		return filename;
	}

	@Override
	public Component getComponent()
	{
		return this;
	}

	@Override
	public jiStatusListener getStatusListener()
	{
		// Falls back to this document, so callers always get a listener.
		if (statusListener != null)
			return statusListener;
		else
			return this;
	}

	public final void setStatusListener(jiStatusListenerWrapper newStatusListener) {
		this.statusListener = newStatusListener;
		// The wrapper gets this document as its parent listener. Passing null removes the override
		// so getStatusListener returns this again.
		if(newStatusListener != null)
			newStatusListener.setParentListener(this);
	}

	public final String getURLMimetype(URL url) throws Exception {
		String x = null;
		if(url != null)
		{
			jiNetCache netCache = new jiNetCache(parentId);
			LocalDocumentSource downloadedFile = netCache.getFile(0, url, false, true, "", "", "", true, this, this, null);
			x = getMimeType(downloadedFile, url, netCache.getMimeType(), netCache.getFullMimeType());
			// If detection gives no type, the full MIME type reported by the cache is used.
			if (x == null)
			{
				x = netCache.getFullMimeType();
			}
		}
		return x;
	}
	
	public final String getFileMimeType(String fileName) throws Exception {
		FileLocalDocumentSource dataSource = new FileLocalDocumentSource(fileName);
		return getMimeType(dataSource, fileName, null, null);
	}
	
	private final String getMimeType(LocalDocumentSource dataSource, Object file, String mimeType, String fullMimeType) throws Exception {
		String x = null;
		// The reader is closed in finally on every path. Detection errors are logged and yield
		// null.
		jiFileRead fileRead = jiFileFactory.get().createInstance(dataSource, false, false,-1,false, false, parentId, false, false, false);
		try{
			jiImageHeader imageHeader = jiFilterFactory.detectFilter(file, fileRead, file.toString(), dataSource, this, this, mimeType, fullMimeType, parentId, false, -1, -1, 1, true, -1, null, false, false, false, null, false, false, false, null, null, null, null, null);
			if (imageHeader != null)
			{
				x = imageHeader.filterFullMimeType;
			}
		}catch(Exception e){
			jiLogManager.handleException(parentId, e);
			return x;
		}
		finally{
			fileRead.close();
		}
		return x;
	}
	
	/** The view dimensions and color settings that
	 * should be applied to an image before any non-default transformations
	 * are applied.
	 */
	private jiTransformation defaultTransformations = null;

	/** Position and color modes that should applied prior to 
	 *  other non default rotation/color/window/scale states.
	 */
	public final jiTransformation getDefaultTransformation(){
		//create an object on demand
		if(defaultTransformations == null){
			// Created on first use, and every later call returns the same instance, so changes
			// made to it persist.
			defaultTransformations = new jiTransformation(0, false, 0, 256, 256, 256);
		}
		
		return defaultTransformations;
	}
	
	public int getOpenRequestSource() {
		return openRequestSource;
	}
	
	private void resetOpenRequestSource() {
		openRequestSource = -1;
	}
	
	private void setOpenRequestSource(int source) {
		openRequestSource = source;
	}
	
	class SaveFile
	{
		SaveFile(String filename, String overrideType) {
			this.filename = filename;
			this.overrideType = overrideType;
		}
		String filename, overrideType;
	}

	@Override
	public jiDocumentConfig getDocumentConfig() {
		return config;
	}
        
    /**
     * Add the configured Stamps to the jiDocumentMenusConfig.
     *
     * @param stampNames
     * @param stampValues
     * @param location
     */
	 public final void addStampMenus(String[] stampNames, String[] stampValues, String menuName, String location, String stampPath,
	 		boolean ignoreShowProperty) {

	 	try {
            // Does nothing when there are no stamp names or no menu config. Errors are printed,
            // not thrown.
            if (stampNames != null && documentMenus != null) {
                documentMenus.addStampMenus(stampNames, stampValues, menuName, location, stampPath, ignoreShowProperty);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private final boolean isAnnotationButtonInHideList(String button){
        return false;
    }
    
    public final boolean isShowAnnotationSaveButton(){
        if(isAnnotationButtonInHideList("annsave")){
            return false;
        }
        
        // The save button is hidden in redact edit mode.
        return (getEditMode() != EditMode.REDACT);
    }
    
    public final boolean isShowAnnotationBurnButton(){
        if(isAnnotationButtonInHideList("annburn") || !isServerBurn()){
            return false;
        }
        
        // Burn needs server burn and a mixed or redact burn mode. Attachment documents
        // additionally need ENABLE_ATTACHMENT_REDACTION.
        if(burnMode == EditMode.MIXED || burnMode == EditMode.REDACT) {
        	// Attachment documents need ENABLE_ATTACHMENT_REDACTION set
        	return !isAttachmentDocument() || isSet(jiDocumentConfig.ENABLE_ATTACHMENT_REDACTION);
        }
        
        return false;
    }
}
