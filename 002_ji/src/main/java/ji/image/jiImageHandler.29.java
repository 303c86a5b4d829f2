package ji.image;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import ji.conversation.control.jiInputRequiredException;
import ji.document.datasource.FileLocalDocumentSource;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.document.jiSearchingCriteria;
import ji.filter.jiFilter;
import ji.filter.jiFilterFactory;
import ji.filter.jiFilterHeader;
import ji.filter.output.ImageGetter;
import ji.io.jiFile;
import ji.io.jiFileRead;
import ji.net.jiNetCache;
import ji.util.jiConfig;
import ji.util.jiMimeTypes;
import ji.util.jiQuotedPrintable;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiClientBurnerListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class jiImageHandler extends jiPanel
    implements AdjustmentListener, jiStatusListener, ActionListener, jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter{
	private int scale = 2;										// Scale to display image
	private jiFileRead ras;										// I/O object
	
	private jiFilter fileFilter;								// Filter to load and save image (file)
	
	private jiImageHeader imageHeader;							// Image header object

    private jiClientBurnerListener burnListener;				// External annotation burner
    private int burnStartPercentComplete;			// Burning start percentage
    private int burnEndPercentComplete;				// Burning end percentage
    	
	private int page;											// Current page no. for document.
	/**
	 * Forwarded to the filter on every header detection and header load.
	 */
	private boolean forceRenderFileCaching = false;				// Is temporary file caching on? 

	private Dimension thumbSize;								// Thumbnail size in use  
	
	private boolean lastFileWasCached;							// Is the last loaded file from the cache? 
	private boolean checkLastPageCache = true;					// Set to false if you want to prohibit checking for a cached file  

	private boolean backgroundImageEnabled = true;				// This can be set to false if when a background image is set you do not want you image to be merged with that background
	
	private jiStatusListener statusListener;					// Status listener for getFile wait screens 
	
	private String filename;									// The filename for the image file (may be file or URL)
	private LocalDocumentSource localFilename;				// The local source of the image file
    private final jiDocument parent;								// The parent of the image handler object
    private boolean printing;									// Is this being called from a print handler?
    private int lastPage;										// The last page in the document (if known)
	
    private Object fullFilename;
	private jiNetCache netCache;								// Network cache object
	private boolean thumbnail;									// Are we loading a thumbnail or the full image?								
	private boolean netCacheAborted;							// Was the network cache abort button pressed?
	private boolean allowNetAbort;								// Allow caches abort button to be pressed
	
	private String spoolMessage;								// Message to put up when printing file
	private final boolean tempWorker;								// Is this a temporary image handler created to save, print or convert an image? 
	private Throwable getOpenError;								// Error to show instead of opening the file
	private boolean separateThumbnails;							// True if thumbnails are loaded separately from full image
	private int customPageCount;								// Custom page count
	private boolean retrieveCustomThumbs;						// Store custom document thumbnails as well as full images?
	
	private jiStatusListener docListener;						// The document listener for getFile wait screen 
	
	private String newTimeType;									// Time type of the last loaded file
	private String newMimeType;									// Mime type by file extension of the last loaded file 
	private String newFullMimeType;								// Mime type of the last loaded file
	private Map<String,String> newCustomParameterValues;	// Custom parameter values of the last loaded file
	private long startNetTime;									// Start time of network loading (in ms)
	private long totalNetTime;									// Total time spent in network loading (in ms)
	private long newChecksum;									// Current checksum of the last loaded file
			  
	private long networkByteCount;
	private boolean alreadyOutputLog;
      
    private Object backgroundImage;
    private Object[] backgroundImages;	                              
    private MergeScale mergeScaleOption = MergeScale.SCALE_DEFAULT;
    
    private int backPage = 1;
    
    private String burnListenerMsgPrefix;
               
    /**
     * True when this handler shows an annotation image on top of a document image
     */
    public boolean isAnnotationImageStampHandler;    

// Detect the file type and load the matching header
	  private jiImageHeader detectHeader(Object fullFilename, int pageNumber) throws Exception {
		jiImageHeader retVal = null;
		
		String originalMimeType = null;
		String originalFilter = null;
		String originalModule = null;
		String originalFormat = null;
		
		if (newCustomParameterValues != null) {
			originalMimeType = newCustomParameterValues.get("originalmimetype"); //$NON-NLS-1$
			originalFilter = newCustomParameterValues.get("originalfilter"); //$NON-NLS-1$
			originalModule = newCustomParameterValues.get("originalmodule"); //$NON-NLS-1$
			originalFormat = newCustomParameterValues.get("originalformat"); //$NON-NLS-1$
			
	        String streamerUrl = jiDocumentConfig.getDocumentConfig(parentId).getStr(jiDocumentConfig.STREAMER_URL);
	        
			String pageCountStr= newCustomParameterValues.get("pagecount"); //$NON-NLS-1$
			if (originalMimeType != null && jiUtil.isEmpty(streamerUrl)) {
				jiLogManager.logText(parentId, strRes(1807));
				throw new Exception(strRes(1807));
			} else if (pageCountStr != null && jiUtil.isEmpty(streamerUrl)) {
				jiLogManager.logText(parentId, "The streamerURL HTML parameter should be set or the setStreamerURL javascript function should be called before attempting to stream a document");
			}
		}
		
   	  retVal = jiFilterFactory.detectFilter(fullFilename, ras, filename, localFilename, this, parent, newMimeType, 
   			  				   newFullMimeType, parentId, thumbnail, thumbSize.width, 
   			  				   thumbSize.height, pageNumber, true, getViewMode(), getSize(), printing, true, forceRenderFileCaching, newCustomParameterValues, false, 
   			  				   false, isPageError(), null, originalFilter, originalModule, originalFormat, originalMimeType);
   	
      return retVal;   	  
	}

	// Load the image header ready to load the image itself
	private jiImageHeader loadImageHeaderForPage(int pageNumber, boolean fullLoad, LocalDocumentSource cacheFile) throws Exception {
		jiImageHeader retVal = null;
		
		if (fileFilter == null) {
			return retVal;
		}
		
		retVal = fileFilter.loadImageHeader(new jiFilterHeader(fullFilename, ras, filename, cacheFile,
												statusListener, pageNumber, thumbnail, newMimeType, newFullMimeType,
												parent, thumbnail, thumbSize.width, thumbSize.height,
												parentId, getViewMode(), getSize(), printing, forceRenderFileCaching, isRenderPDFAnnotations()
												, newCustomParameterValues
												, isAnnotationImageStampHandler
												)
		                            	 , !fullLoad);
		return retVal;
	}
	
	@Override
	public final boolean isThumbnailImageFileInCache(int thumbPageNumber)
	  {
	  boolean retVal = false;
	  Object filename = fullFilename;
  
	  try
		{
		  if (filename instanceof String)
		    {
			if (customPageCount > 0)
			  filename = generateCustomPagePath(filename.toString(), thumbPageNumber, true, thumbnail);
	
				if (!jiUtil.isURL((String)filename))
					return false;

		      retVal = isThumbnailImageFileInCache(new URL((String)filename));
		    }
		    else
            {
		      if (customPageCount > 0)
                filename = new URL(generateCustomPagePath(""+filename, thumbPageNumber, true, thumbnail));

		      retVal = isThumbnailImageFileInCache(new URL(filename.toString()));
             }
		}
	  catch (Exception e2)
		{
	          e2.printStackTrace();
		}
	  
	  return retVal;
	  }

	@Override
	public final URL getServerSearchURL(jiSearchingCriteria data, boolean isCancelOperation) {
		// Returns null unless the document is searchable and uses program-generated pages. The
		// thumb, thumbsize and page parameters are stripped so the search covers the whole
		// document rather than one page.
		String searchText = null;
		URL retVal = null;		
		String fname = null;

		try {
			if (!parent.isDocumentSearchable() || !isUsingCustomPages())
				return retVal;

			fname = fullFilename.toString();

			fname = generateCustomURL(fname, "thumb=", null); //$NON-NLS-1$
			fname = generateCustomURL(fname, "thumbsize=", null); //$NON-NLS-1$

			fname = generateCustomURL(fname, "page=", null); //$NON-NLS-1$

			// A cancel carries the local find id twice, as cancelsearch and as lid, and sends no
			// search terms.
			if (isCancelOperation) {
				fname = generateCustomURL(fname, "cancelsearch=", "" + data.getLocalFindId()); //$NON-NLS-1$
				fname = generateCustomURL(fname, "lid=", "" + data.getLocalFindId()); //$NON-NLS-1$
			} else {
				// With searchEnc=qp the text is quoted-printable encoded and then URL-escaped. If
				// encoding fails, the text is sent only URL-escaped and the error is logged.
				if (data.isEncodeOnWire()) {
					fname = generateCustomURL(fname, "searchEnc=", "qp"); //$NON-NLS-1$ //$NON-NLS-2$
					try {
						searchText = jiQuotedPrintable.encodeString(data.getSearchText());
						searchText = jiUtil.encodeURLEscape(searchText);
						fname = generateCustomURL(fname, "search=", searchText); //$NON-NLS-1$
					} catch (Exception ee) {
						searchText = jiUtil.encodeURLEscape(data.getSearchText());
						fname = generateCustomURL(fname, "search=", searchText); //$NON-NLS-1$
						jiLogManager.handleException(parentId, ee);
					}
				} else {
					searchText = jiUtil.encodeURLEscape(data.getSearchText());
					fname = generateCustomURL(fname, "search=", searchText); //$NON-NLS-1$
				}
				fname = generateCustomURL(fname, "lid=", "" + data.getLocalFindId()); //$NON-NLS-1$
				if (data.isCaseSensitive()) {
					fname = generateCustomURL(fname, "casesensitive=", "true"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (data.isWholeWord()) {
					fname = generateCustomURL(fname, "wholeword=", "true"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (data.isMultiple()) {
					fname = generateCustomURL(fname, "multiple=", "true"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}

			if (!jiUtil.isURL(fname))
				return retVal;

			retVal = new URL(fname);
		} catch (Exception ee) {
			jiLogManager.handleException(parentId, ee);
		}

		return retVal;
	}

	@Override
	public final Object getCustomPage(int pageNumber, boolean getThumb) {
		Object retVal = null;
		Object filename = null;
		
		filename = fullFilename;
		
		try {
		  if (filename instanceof String)
		    {
			  String pageFileName = (String)filename;
			  if (isUsingCustomPages()) {
		        pageFileName = generateCustomPagePath(pageFileName.toString(), pageNumber, true, getThumb);
			  }

				if (jiUtil.isURL(pageFileName)) {
					retVal = new URL(pageFileName);
				} else {
					retVal = pageFileName;
				}
		    }
		  else
			{
			  if (customPageCount > 0)
				filename = new URL(generateCustomPagePath(""+filename, pageNumber, true, getThumb));

			  retVal = new URL(filename.toString());
			}
		}
	  catch (Exception e2)
		{
	          jiLogManager.handleException(parentId, e2);
		}
		
		return retVal;
	}
	  
//  Is the specified URL to the thumbnail of the image file page in the cache?
								private boolean isThumbnailImageFileInCache(URL filename)
{
	  LocalDocumentSource retVal = null;
	  
	  try
	    {
	      retVal = netCache.testFileCache(2, filename, allowNetAbort, true, getPageDescription(), parent, this, this);
	    }
	  catch (Exception e2)
	    {
	    	return false;
	    }

	  return retVal!= null;
}

// If the user is using a program generated full filename add the page. Otherwise if this is an image by itself just return the filename
private String generateCustomPagePath(String filename, int page, boolean forceCustom, boolean getThumb)
{
 String retVal = filename;

 if (page > 1 || forceCustom || lastPage > 1 || tempWorker) {
	 retVal = ji.image.jiImageHandler.generateCustomURL(filename,"page=",""+ page); //$NON-NLS-1$ //$NON-NLS-2$
       
       // A full-page request strips thumb and thumbsize. Otherwise a URL left over from a
       // thumbnail request would fetch the thumbnail again.
       if (retrieveCustomThumbs)
         {
           if (getThumb)
             {
	            if (parent != null) {
	              Dimension thumbSize = parent.getThumbnailSize();
	              if (thumbSize != null)
	            	  retVal = ji.image.jiImageHandler.generateCustomURL(retVal, "thumbsize=", ""+ thumbSize.width); //$NON-NLS-1$
	            }
	            retVal = ji.image.jiImageHandler.generateCustomURL(retVal, "thumb=", "1"); //$NON-NLS-1$ //$NON-NLS-2$
             }
           else
             {
             	retVal = ji.image.jiImageHandler.generateCustomURL(retVal, "thumbsize=", null); //$NON-NLS-1$
             	retVal = ji.image.jiImageHandler.generateCustomURL(retVal, "thumb=", null); //$NON-NLS-1$
             }
         }
     }

 return retVal;
} 

//Add a parameter to a URL by name and value. If the value is not set just remove any previous !
public static final String generateCustomURL(String oldURL, String parameter, String value)
{
 String retVal = oldURL;

 try
   {
     String lowerOldURL = retVal.toLowerCase();
     String lowerSearchString = parameter.toLowerCase();
     int subIndex = lowerOldURL.indexOf(lowerSearchString);
     if (subIndex >= 0)
	  {
	    	String actualParamName = retVal.substring(subIndex, subIndex + parameter.length());
	    	int nextAmpIndex = lowerOldURL.indexOf("&", subIndex+parameter.length()); //$NON-NLS-1$
	    	if (nextAmpIndex < 0)
	          {
	            if (value != null)
	              retVal = retVal.substring(0, subIndex) + actualParamName + value;
	            else
	              retVal = retVal.substring(0, subIndex - 1);
	          }
	    	else
	          {
	            if (value != null)
	              retVal = retVal.substring(0, subIndex) + actualParamName + value + retVal.substring(nextAmpIndex);
	            else
              {
		            // A '?' before the parameter has to survive, so the '&' after it is the
		            // character dropped instead.
		            if (retVal.charAt(subIndex-1) == '?')
		              retVal = retVal.substring(0, subIndex) + retVal.substring(nextAmpIndex+1);
	            	else
		              retVal = retVal.substring(0, subIndex-1) + retVal.substring(nextAmpIndex);
		          }
	          }
	       } 
		    else if (value != null)
	       {
	          if (lowerOldURL.indexOf("?") < 0)  //$NON-NLS-1$
	            retVal = retVal + "?" + parameter + value; //$NON-NLS-1$
	          else
	            retVal = retVal + "&" + parameter + value; //$NON-NLS-1$
	       }
   }
 catch (Exception e)
   {
     e.printStackTrace();
   }

 return(retVal);
} 

/**
 * Blocks while the parent is changing page, polling every 10 ms. isStopping is checked only on
 * entry; inside the loop, only an abort of the network cache ends the wait early.
 */
private void waitForPage()
{
 if ((parent.isSettingPage() && !isStopping() && !netCacheAborted))
   {
     if (jiLogManager.monitorWaitLoops)
 		{
       jiLogManager.logText(parentId, thumbnail+":Waiting 4..."); //$NON-NLS-1$
       jiUtil.showTrace();
 		}
     while (parent.isSettingPage() && !netCacheAborted)
       jiBaseUtil.sleep(10, 81, parentId);
     if (jiLogManager.monitorWaitLoops)
			jiLogManager.logText(parentId, thumbnail+":Waiting 4."); //$NON-NLS-1$
   }
}

// Get the image file for a URL via the network cache
private LocalDocumentSource getImageFile(URL filename, boolean fireEvent)
{
	LocalDocumentSource retVal = null;

    // The checksum is switched on just for this one fetch and off again afterwards, so later
    // fetches are not checksummed. newChecksum changes only when the option is set.
    if (jiConfig.isSet(jiConfig.CALCULATE_FILE_CRC32CHECKSUM, parentId)) {
        netCache.setCalculateFileChecksum(true);
    }

    retVal = getImageFile(0, filename, false, null, fireEvent);

    if (jiConfig.isSet(jiConfig.CALCULATE_FILE_CRC32CHECKSUM, parentId)) {
        newChecksum = netCache.getFileChecksum();
        netCache.setCalculateFileChecksum(false);
    }
			
	return retVal;
}

// Get an image file on URL through the network cache
private LocalDocumentSource getImageFile(int locatorType, URL filename, boolean logException, jiStatusListener statusListener, boolean fireEvent)
    {
      Throwable e = null;
      LocalDocumentSource retVal = null;

      try
        {
          if (checkLastPageCache)
            lastFileWasCached = false;

          // Custom parameters from the previous file are dropped first. This stops them applying
          // to a file whose response carries none.
          this.releaseCustomParameterValues();

          if (jiLogManager.monitorWaitLoops)
            jiLogManager.logText(parentId, thumbnail + ":Waiting IHGIF1..."); //$NON-NLS-1$

          newMimeType = null;
          newTimeType = null;
          // A pending open error replaces the download with an error image and no network access
          // happens. scale is reset to 2 whenever an error image is substituted.
          if (getOpenError != null)
            {
              retVal = jiUtil2.getOpenErrorFile(getOpenError, filename, parent, parentId);
              if (retVal != null)
                scale = 2;
              newMimeType = retVal.getExtension();
              this.newFullMimeType = newMimeType;
            }
          else
            {
              if (jiLogManager.monitorWaitLoops)
                jiLogManager.logText(parentId, thumbnail + ":Waiting IHGIF2..."); //$NON-NLS-1$

              // The cache is tried first; the network is used only when nothing is cached.
              retVal = netCache.getCachedFileURL(filename, allowNetAbort, true, getPageDescription(), parent, false, statusListener);
              if (checkLastPageCache)
                lastFileWasCached = netCache.isLastFileCached();
              
              if (retVal == null)
                {
                  netCache.setHideRetievalText(thumbnail);
                  // View modes 5 and 6, separately loaded thumbnails and printing download without
                  // the per-page progress texts.
                  if ((getViewMode() == 5 || getViewMode() == 6) || (thumbnail && separateThumbnails) || printing)
                    retVal = netCache.getFile(locatorType, filename, null, allowNetAbort, true, getPageDescription(), null, null, false, parent, this, this);
                  else
                    retVal = netCache.getFile(locatorType, filename, null, allowNetAbort, true, getPageDescription(), strRes(1094)+" "+page+"...", strRes(1095)+" "+page+"...", true, parent, this, this); //$NON-NLS-1$
                }

              if (jiLogManager.monitorWaitLoops)
                jiLogManager.logText(parentId, thumbnail + ":Waiting IHGIF3..."); //$NON-NLS-1$
              
              if (!netCacheAborted && retVal != null)
                {
                  newTimeType = netCache.getTimeType();
                  newMimeType = netCache.getMimeType();
                  this.newFullMimeType = netCache.getFullMimeType();
                  if (jiUtil2.isPro(parentId))
                  {
                    String cpValues = netCache.getCustomParameters();
                    if (cpValues != null)
                      this.newCustomParameterValues = jiNetCache.parseCustomParameters(cpValues);
                  }
                  // Network start and total times are captured only until the log has been written
                  // once. The byte count is refreshed on every fetch.
                  if (!alreadyOutputLog)
                    {
                      startNetTime = netCache.getStartNetworkTime();
                      totalNetTime = netCache.getTotalNetworkTime();
                    }
                  networkByteCount = netCache.getNetworkByteCount();
                  if (retVal != null && printing)
                    if (spoolMessage != null)
                      showPrintStatus(spoolMessage);
                }
            }
        }

      catch (Exception e2)
        {
          e = e2;
          if (fireEvent)
            {
              // 63 for thumbnails, 62 for full pages
              int eventId = 62;
              if (isThumbnail())
                eventId = 63;
              parent.fireJSEvent(new jiJavaScriptEvent(this, eventId, page, e.toString(), jiUtil.getCurrentKey()));
            }

          if (logException)
            jiLogManager.handleException(parentId, e2);

          if (jiLogManager.monitorWaitLoops)
            jiLogManager.logText(parentId, thumbnail + ":Waiting IHGIF4..."); //$NON-NLS-1$

          // A user abort is not counted as a page error and does not set the global image error.
          // It shows the abort message instead.
          if (netCacheAborted)
            {
              retVal = jiUtil2.getOpenErrorFile(new Exception(strRes(253)), filename, parent, parentId);
              if (retVal != null)
                scale = 2;
              newMimeType = retVal.getExtension();
              this.newFullMimeType = newMimeType;
             setPageError(false);
            }
          else
            {
              jiUtil2.setImageOK(false);
              jiUtil2.setImageError(e.toString());
              retVal = jiUtil2.getOpenErrorFile(e, filename, parent, parentId);
              setPageError(true);
              newMimeType = retVal.getExtension();
              this.newFullMimeType = newMimeType;

              if (retVal != null)
                scale = 2;
            }
        }
      finally
        {
          // Retrieval text is hidden only while a thumbnail is fetched. It must be restored on
          // every exit path, including exceptions.
          netCache.setHideRetievalText(false);
        }
      if (jiLogManager.monitorWaitLoops)
	        jiLogManager.logText(parentId, thumbnail + ":Waiting IHGIF5..."); //$NON-NLS-1$

      return retVal;
   }

// Get an image file from a file path
    private LocalDocumentSource getImageFile(String filename, String fullMimeType, boolean fireEvent)
    throws FileNotFoundException
    {
      LocalDocumentSource retVal = null;

      if (jiConfig.isSet(jiConfig.CALCULATE_FILE_CRC32CHECKSUM, parentId)) {
    	netCache.setCalculateFileChecksum(true);
      }
      retVal = getImageFile(0, filename, fullMimeType, false, null, fireEvent);
      if (jiConfig.isSet(jiConfig.CALCULATE_FILE_CRC32CHECKSUM, parentId)) {
        newChecksum = netCache.getFileChecksum();
        netCache.setCalculateFileChecksum(false);
      }
        
      return retVal;
    }
    
    /**
     * clear() also empties the map for any other holder of the same reference, not just this
     * field.
     */
    private final void releaseCustomParameterValues() {
    	try {
    		if (newCustomParameterValues != null) {
    			newCustomParameterValues.clear();
                newCustomParameterValues = null;
    		}
    	} catch (Exception ee) {
    		jiLogManager.handleException(parentId, ee);
    	}
    }

    private LocalDocumentSource getImageFile(int locatorType, String filename, String fullMimeType, boolean logException, jiStatusListener statusListener, boolean fireEvent)
    throws FileNotFoundException
    {
      Throwable e = null;
      LocalDocumentSource retVal = null;

      try
        {
          this.releaseCustomParameterValues();
    	  if (checkLastPageCache)
            lastFileWasCached = false;

          // A local file involves no network, so the counters are zeroed rather than left from the
          // previous load.
          startNetTime = totalNetTime = networkByteCount = 0;
          // A page marker after '#' is not part of the file path and would make the file lookup
          // fail.
          if (jiUtil.urlHasPageMarker(filename, parentId))
			{
        		filename = 	filename.substring(0, filename.indexOf('#'));
			}
          	
          if (getOpenError != null)
            {
              retVal = jiUtil2.getOpenErrorFile(getOpenError, filename, parent, parentId);
              if (retVal != null)
                scale = 2;
              else
                retVal = new FileLocalDocumentSource(filename);
              newMimeType = retVal.getExtension();
              this.newFullMimeType = newMimeType;
            }
          else
            {
              retVal = netCache.getFile(filename, getPageDescription(), parent, this);
              
	          if (!retVal.exists(parentId))
	            {
	            	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
	            		jiLogManager.logText(parentId, thumbnail + ":FileNotFoundException: #1: " + retVal); //$NON-NLS-1$
	              throw new FileNotFoundException(retVal.getLoggingName());
	            }
	          
              if (checkLastPageCache)
                lastFileWasCached = netCache.isLastFileCached();

              newTimeType = netCache.getTimeType();
              newMimeType = netCache.getMimeType();
              this.newFullMimeType = netCache.getFullMimeType();
              
              // A mime type supplied by the caller overrides the detected one. Its extension
              // becomes newMimeType, or the full type itself when no extension is known.
              if (fullMimeType != null)
            	{
            	  this.newFullMimeType = fullMimeType;
                  newMimeType = jiMimeTypes.getFileExtension(newFullMimeType);
                  if (newMimeType == null)
                  	newMimeType = newFullMimeType;
            	}
              
              if (jiUtil2.isPro(parentId))
              {
            	  String cpValues = netCache.getCustomParameters();
            	  if (cpValues != null)
            		  this.newCustomParameterValues = jiNetCache.parseCustomParameters(cpValues);
              }

              if (printing && spoolMessage != null)
                showPrintStatus(spoolMessage);
            }
        }
      catch (Exception e2)
        {
          e = e2;
          if (fireEvent)
            {
              // 63 for thumbnails, 62 for full pages
              int eventId = 62;
              if (isThumbnail())
                eventId = 63;
              parent.fireJSEvent(new jiJavaScriptEvent(this, eventId, page, e.toString(), jiUtil.getCurrentKey()));
            }

          if (logException)
          jiLogManager.handleException(parentId, e2);
          jiUtil2.setImageOK(false);
          jiUtil2.setImageError(e.toString());
          // A missing file reaches the caller as FileNotFoundException. The event is fired and the
          // global image error is set first. Any other failure becomes an error image.
          if (e instanceof FileNotFoundException)
            throw (FileNotFoundException) e;
          retVal = jiUtil2.getOpenErrorFile(e, filename, parent, parentId);
          newMimeType = retVal.getExtension();
          this.newFullMimeType = newMimeType;
          if (retVal != null)
            scale = 2;
        }

      return retVal;
    }
    
	@Override
	public final LocalDocumentSource getCacheFile() {
		return localFilename;
	}

	@Override
	public final void setMergeOption(MergeScale mergeScaleOption) {
		// Only SAME and NONE are kept; null and every other option become SCALE_DEFAULT.
		if (mergeScaleOption == null) {
			this.mergeScaleOption = MergeScale.SCALE_DEFAULT;
		} else {
			switch (mergeScaleOption) {
			case SAME:
			case NONE:
				this.mergeScaleOption = mergeScaleOption;
				break;
			
			default:
				this.mergeScaleOption = MergeScale.SCALE_DEFAULT;
				break;
			}
		}
	}

	@Override
	public final MergeScale getMergeOption() {
		return mergeScaleOption;
	}

	@Override
	public final void setBackgroundImage(Object backgroundImage, int backPage) {
		// Use either backgroundImage or backgroundImages not both
		if (backgroundImage != null) {
			backgroundImages = null;
		}
		this.backPage  = backPage;
		this.backgroundImage = backgroundImage;
	}
	
	@Override
	public final boolean isBackgroundImageEnabled() {
		return backgroundImageEnabled;
	}
	
	@Override
	public final void setBackgroundImageEnabled(boolean backgroundImageEnabled) {
		this.backgroundImageEnabled = backgroundImageEnabled;
	}
	
	@Override
	public int getBackgroundPage() {
		return backPage;
	}
	
	@Override
	public final Object getBackgroundImage() {
		return backgroundImage;
	}
	
	@Override
	public Object[] getBackgroundImages() {
		return backgroundImages;
	}
	
	@Override
	public boolean hasBackgroundImage() {
		return backgroundImage != null || backgroundImages != null;
	}
	
	@Override
	public final void setBackgroundImages(Object[] backgroundImages, int backPage) {
		// Use either backgroundImage or backgroundImages not both
		if (backgroundImages != null) {
			backgroundImage = null;
		}
		this.backPage  = backPage;
		this.backgroundImages = backgroundImages;
	}
	
	@Override
	public final int getPixelDepth() {
		// Falls back to a depth of 1 while no header is loaded.
		try {
			return imageHeader.pixelDepth;
		} catch (Exception ee) {}
		return 1;
	}
	
	@Override
	public final void setBurnListener(jiClientBurnerListener burner, String msgPrefix, int startComplete, int endComplete) {
        this.burnListener = burner;
        this.burnListenerMsgPrefix = msgPrefix;
        this.burnStartPercentComplete = startComplete;
        this.burnEndPercentComplete = endComplete;
	}

	  @Override
     public final boolean[] save(boolean[] annotOutputs, jiFile fileName, Object volumeID, boolean warnOverwrite, boolean asTiff, boolean useServerOpt, int rotate, int inFormat, boolean printingJob, Properties crossDoc) throws jiInputRequiredException
    {
			// rotate and inFormat travel in the x and y of the rectangle, with zero width and
			// height. The trim-box flag is set to true.
			return save(annotOutputs, fileName, volumeID, warnOverwrite, asTiff, useServerOpt, new Rectangle(rotate, inFormat), true, printingJob, crossDoc);
    }

    @Override
	public final boolean[] save(boolean[] annotOutputs, jiFile fileName, Object volumeID, boolean warnOverwrite, boolean asTiff, boolean useServerOpt, Rectangle selScaleRect, boolean pdfTrimBoxUsed, boolean printingJob, Properties crossDoc) throws jiInputRequiredException
    {
		// Saves at scale 1.0 with the document listener receiving status.
		return save(annotOutputs, fileName, volumeID, warnOverwrite, asTiff, useServerOpt, selScaleRect, pdfTrimBoxUsed, printingJob, crossDoc, 1.0, 0, docListener);
    }
    
}
