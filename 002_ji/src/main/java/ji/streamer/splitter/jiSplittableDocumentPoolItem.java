package ji.streamer.splitter;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ji.document.datasource.LocalDocumentSource;
import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiAttachmentData;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.io.Entitlement;
import ji.io.jiFileFormatException;
import ji.io.jiMemoryPrefs;
import ji.io.jiPrefs;
import ji.io.jiTemporaryFileCreator;
import ji.io.jiTemporaryFileCreatorImpl;
import ji.logging.jiLogger;
import ji.net.multipart.jiMimeTypes;
import ji.pool.jiPoolItem;
import ji.pool.jiPoolItemCriteria;
import ji.res.jiMsg;
import ji.server.util.jiServletPropertyUtil;
import ji.streamer.cache.DocumentSourceIterable;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceKey;
import ji.streamer.servlet.RenderInformation;
import ji.toolkit.jiToolkit;
import ji.toolkit.jiToolkitImpl;
import ji.util.jiConfig;
import ji.util.jiURLFragmentUtil;
import ji.util.jiUtil;
import ji.util.jiViewerEnvironment;

import valritor.logging.jiLogManager;

/**
 * STREAMER Pool Item.
 * this is a container class, which may hold an jiToolkit object
 * all the document handling is done on the jiToolkit object
 *
 */
public class jiSplittableDocumentPoolItem implements jiPoolItem, jiLogger
{
    private static final AtomicInteger IDCOUNT = new AtomicInteger();
    private jiToolkit doc;
    private jiLogger logger;

    protected final String myId;

    private final AtomicBoolean docLoaded = new AtomicBoolean();
    protected final jiSplittableDocumentDefaults defaults;
    private ResourceHandler resourceHandler;
    private jiDocumentDataSource dataSource;

    private boolean hasHadPageCountRequest;

    private boolean streamable = true;
    private jiToolkitWrapper wrapper;
	/**
	 * Lock, should not leave frozen.
	 */
	private final Lock lock = new ReentrantLock();

    /**
     * Constructor, initialises this pool item with its source data.
     *
     * @param defaults   jiToolkit default settings
     */
    public jiSplittableDocumentPoolItem(jiSplittableDocumentDefaults defaults)
    {
        this.defaults = defaults;
        // Ids come from a process-wide counter, so they stay unique across all items; the id also
        // keys the viewer environment and log writer.
        this.myId = "splitpool-" + IDCOUNT.getAndIncrement();


    }

         /**
          * Closes the document and clears the per-request state.
          */
         @Override
         public void expire()
         {
         	// The finally block clears per-request state even if closing throws, so the next
         	// initCriteria starts from a blank item.
         	lock.lock();
         	try
         	{
         		closeDoc();
         	}
         	finally
         	{
	            this.documentSourceIterable = null;
	            this.resourceHandler = null;
	            this.hasHadPageCountRequest = false;
	            this.dataSource = null;
	            lock.unlock();
         	}
       }


    private void closeDoc()
    {
    	// Cleared first so that, even if closing fails, the next getDocument with render
    	// information reloads the document.
    	docLoaded.set(false);


         log("expiring " + getId());
        try
        {
        	if (wrapper != null)
        	{
        		wrapper.closeAlways();
        	}
        }
        catch (Throwable ex)
         {
             jiLogManager.handleException(myId, ex);
         }
         //The iterable is only set once a document has been loaded internally.
         if (documentSourceIterable != null && resourceHandler != null)
         {
             //The doc is no longer being used - we can clean up the document sources.
             try
             {
                 if (documentSourceIterable.isMultipart())
                 {
                     documentSourceIterable.releaseAllDocumentSources();
                 }
                 else
                 {
                     resourceHandler.releaseDocumentSource(ResourceKey.DOCUMENT);
                 }
             }
             catch (Throwable ex)
             {
                 jiLogManager.handleException(myId, ex);
             }
         }
    }

    /**
     * get the wrapped jiToolkit object.
     *
     * @return the jiToolkit
     */
    @Override
    public jiToolkit getItem()
    {
        return doc;
    }

    protected boolean parseFileForSplitting()
    {
        return true;
    }

    /**
         * Return the document attachment data.
         *
         * @return the attachment data, or null if there is no document
         */
        public jiAttachmentData[]  getDocumentAttachments()
        {
            jiAttachmentData[] attach = null;
            if (doc != null)
            {
                attach = doc.loadAttachments();
            }

            return attach;
        }

    /**
     * Retrieves the document for this pool item.
     * If it hasn't been initialised and the file has been provided in the RenderInformation, then it will be loaded.
     * Also locks the document.
     * If the document has previously been loaded and the RenderInformation provided is null then the document will be closed.
     *
     * @param ent The entitlement (used where no user-specific entitlement is specified)
     * @param config the specified initial configuration for the doc
     * @param dpi the specified resolution to render at if necessary
     * @param limitMemoryUsage   true if the document rendering should be restricted in the memory it can use; false if it cannot be.
     * @param information the details for rendering the document if necessary; can be null to just return the loaded document.
     * @param srcMimetype the original mimetype
     * @param languageCode The language this translation should be used in.
     * @return the document wrapper
     */

    public jiSplittableDocument getDocument(Entitlement ent, jiDocumentConfig config, int dpi, boolean limitMemoryUsage, RenderInformation information, String srcMimetype, String languageCode) throws Exception
    {
		lock.lock();
		try
		{
            if (doc == null)
            {
                doc = createDoc(ent);
            }
            // createDoc returns null on failure; the null wrapper (or a stale one) is then
            // returned without loading.
            if (doc != null)
            {
                //Reset memory prefs left over from a previous use of this doc.
                jiPrefs prefs = jiViewerEnvironment.getEnvironment(doc.getParentId()).getPrefs();
                if (prefs instanceof jiMemoryPrefs){
                    ((jiMemoryPrefs)prefs).reset();
                }
                if (languageCode != null){
                    jiMsg.setLanguage(languageCode, doc.getParentId());
                }
                updateConfig(doc.getDocumentConfig(), config, defaults.getDocConfig(), prefs, dpi, limitMemoryUsage);
                // Loads only once per item: later calls with render information reuse the loaded
                // document until it is closed or expired.
                if (information != null && !docLoaded.get())
                {
                    try
                    {
                        //The doc hasn't been loaded yet; load it only if we have the rendering instructions to do so.
                        loadDocInternal(parseFileForSplitting(), information, srcMimetype);
                    }
                    catch (Exception ex)
                    {
                        // A failed load must not leave half-opened sources held, so the doc is
                        // closed before the exception is rethrown.
                        closeDoc();
                        throw ex;
                    }
                }
                else if (information == null && docLoaded.get())
                {
                    //We are being requested to load the doc with no rendering instructions - this means the doc is no longer required and we can close it.
                    closeDoc();
                }
            }
            return wrapper;
		}
		finally
		{
			lock.unlock();
		}
    }

	/**
     * Applies the STREAMER settings to the given document config and prefs.
     * @param config  the config to update
     * @param newConfig settings to copy into config first; may be null
     * @param docConfig extra properties to apply
     * @param prefs the prefs to update
     * @param dpi the requested resolution
     * @param limitMemoryUsage whether rendering memory should be limited
     */
    public static void updateConfig(jiDocumentConfig config, jiDocumentConfig newConfig, Map<String, String> docConfig, jiPrefs prefs, int dpi, boolean limitMemoryUsage)
    {
        if (newConfig != null)
        {
            config.copyFrom(newConfig);
        }
        // Values set before setProperties act as defaults that docConfig may override.
        config.setBoolean(jiDocumentConfig.ALLOW_CONVERT_ALL_FORMATS_TO_TIFF, true);

        config.setInt(jiConfig.TIFF_COLOR_FORMAT, 5);
        config.setBoolean(jiDocumentConfig.ALLOW_OTF_FONTS, false);
        config.setBoolean(jiDocumentConfig.ALLOW_COLOR_SAVING_IN_TIFF, true);
        config.setBoolean(jiConfig.TIFF_ANTI_ALIAS_THUMBS, true);
        config.setProperties(docConfig);
        //The following are set after docConfig so they cannot be overridden by it.
        config.setBoolean(jiDocumentConfig.SUPPORT_MULTIPLE_SAVE_FORMATS, true);
        config.setBoolean(jiDocumentConfig.LOW_MEM_SUPPORT, true);
        config.setBoolean(jiDocumentConfig.ALLOW_ANNOTATION_AUTOMATIC_LOADING,false);

        // Office resolution tracks the PDF resolution only above 300: for example 400 gives 300
        // for Office, while 150 or 300 both give 200.
        int documentDPI = jiServletPropertyUtil.getNormalizedDocumentDPi(dpi);
        prefs.setAutoLimitPDFMemory(limitMemoryUsage);
        prefs.setPDFResolution(documentDPI);
        prefs.setAutoLimitOfficeMemory(limitMemoryUsage);
        if (documentDPI > 300)
        {
            prefs.setOfficeResolution(documentDPI-100);
        }
        else
        {
            prefs.setOfficeResolution(jiServletPropertyUtil.DEFAULT_VECTOR_DOCUMENT_OFFICE_MIN_DPI);
        }
    }

    private DocumentSourceIterable documentSourceIterable;

    /**
     * Loads the document as the ResourceKey.DOCUMENT from the resourceHandler, or as a page array if the source is multipart.
     *
     * @param isForParsing whether the file should be parsed for splitting
     * @param information The details to render with (such as which page the doc should be on).
     * @param srcMimetype the original mimetype
     * @throws Exception
     */
    protected void loadDocInternal(boolean isForParsing, RenderInformation information, String srcMimetype) throws Exception
    {

        jiDocument.PageLocator[] pageArray = null;
        LocalDocumentSource lds = null;
        // The streamable flag, wrapper and iterable are rebuilt on every load so nothing carries
        // over from a previous document.
        docLoaded.set(false);  //Necessary, in case this method is called a second time on the doc.
        streamable = true;
        wrapper = new jiToolkitWrapper(this, doc, logger);
        documentSourceIterable = new DocumentSourceIterable(resourceHandler);
        if (!documentSourceIterable.isMultipart())
        {
            lds = resourceHandler.getDocumentSource(ResourceKey.DOCUMENT);
            if (information.getDocInfo() != null && lds != null)
            {
                lds.setLabel(information.getDocInfo().getFilename());
            }
            log("[loadDocInternal] Using original document");
            // lds is logged into setLabel above only when non-null, but a null source is still
            // rejected here.
            if (lds == null)
            {
                throw new jiSplitPageGenerationException("Document repository has returned an invalid file");
            }
            else if (!lds.exists(myId))
            {
                throw new jiSplitPageGenerationException("Document repository has returned a file that doesn't exist (" + lds + ")");
            }
        }
        else
        {
            // Multipart loading maps each entry of the data source list to the iterator's source
            // at the same position, so both must have the same order and length.
            if (dataSource == null)
            {
                throw new jiSplitPageGenerationException("Document source not specified");
            }
            java.util.Iterator iter = documentSourceIterable.iterator();
            int counter = 0;
            ArrayList list = new ArrayList<jiDocument.PageLocator>();
            while (iter.hasNext())
            {
                // The page number comes from the "pageNumber" URL parameter and defaults to 1 when
                // missing or unparseable.
                String pageNumberStr = jiURLFragmentUtil.extractParameterFromURL(dataSource.getDocumentSource().get(counter++).toString(), "pageNumber", "1");
                int pageNumber = jiUtil.parseInt(pageNumberStr, 1);

                jiDocument.PageLocator locator = new jiDocument.PageLocator();
                locator.ds = (LocalDocumentSource)iter.next();
                locator.localMimetype = locator.ds.getMimeType();
                locator.pageNumber = pageNumber;
                list.add(locator);
            }
            pageArray = (jiDocument.PageLocator[])list.toArray(new jiDocument.PageLocator[list.size()]);
        }

        String resourceString = null;

        // dataSource is dereferenced on both paths, so initCriteria must have supplied one before
        // loading.
        java.util.List resList = dataSource.getDocumentSource();
        if (resList.size() > 0)
        {
            resourceString = ((URI)resList.get(0)).toString();
        }
        log("acquired1 " + getId());
        if (pageArray == null)
        {
            log("opening doc: " + lds.getLoggingName());
            String fragment = null;
            if (resourceString != null)
            {
                int attachIndex = resourceString.indexOf("#attach=");
                // An "#attach=" fragment selects an attachment inside the file; it is rejected
                // when the data source granularity is PAGE.
                if (attachIndex != -1)
                {
                    if (dataSource.getCompositeGranularity() == jiDocumentDataSource.Granularity.PAGE)
                    {
                        throw new IllegalArgumentException("Email attachments are not supported with PageN");
                    }
                    fragment = resourceString.substring(attachIndex);
                }
            }
			String srcMime = srcMimetype;
			// The mimetype recorded in the render information takes precedence over the caller's
			// srcMimetype.
			if (information.getOriginalMimeType() != null)
			{
				srcMime = information.getOriginalMimeType();
			}
			try
			{
				wrapper.openLocal(lds, fragment,srcMime, isForParsing, information);
			}
			finally
			{
				// The single source is released straight after opening, whether or not the open
				// succeeds.
				resourceHandler.releaseDocumentSource(ResourceKey.DOCUMENT);
			}

        }
        else
        {
            log("opening page array");
            wrapper.open(pageArray);
        }

        // A doc that fails to open leaves docLoaded false; only an open error starting with
        // "format exception" (case-insensitive) is raised, other failures return normally.
        if (!doc.isDocOpened())
        {
            // Doc not set to anything as it can't open file
            docLoaded.set(false);
            log("unable to open doc: " + doc.getOpenError());
			String openError = doc.getOpenError();
			if (openError != null)
			{
                log ("Can't open document"+resourceString);
				if (openError.toLowerCase().startsWith("format exception"))
				{
					throw new jiFileFormatException(resourceString);
				}
			}
        }
        else
        {
            log("document open: " + resourceString);

            boolean traceNet = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET);
            if (traceNet)
            {
            	log("Checking the document mimetype");
            }
            String mimeType = doc.getImageHeader(1, true).getFullMimeType();
            if(traceNet)
            {
            	log("Document mimetype set: " + mimeType);
            }
            // mark the document as not streamable if its mime type can't be split
            if (!jiMimeTypes.isStreamable(mimeType) || (!isTransformable() && !isSplittableMimeType(mimeType)))
            {
            	String notRecognised = "MIME type " + ((mimeType == null) ? "(empty)" : mimeType) + " is unrecognised for splitting.";
            	log(notRecognised);
            	streamable = false;
            }
            else
            {
            	String recognised = "MIME type " + ((mimeType == null) ? "(empty)" : mimeType) + " is recognised for splitting.";
            	log(recognised);
            }
            docLoaded.set(true);
        }
    }

    /**
     * Matches by substring on the lower-cased type, so any value containing "tif" or "pdf" counts,
     * e.g. "image/tiff-fx".
     */
    public static boolean isSplittableMimeType(String mimeType)
    {
        String[] mimeTypes = new String[] {"tif", "image/tiff", "pdf", "application/pdf"};
        if (mimeType != null)
        {
            for (int counter = 0;counter < mimeTypes.length;counter++)
            {
                String matchType = mimeTypes[counter];
                if (mimeType.toLowerCase().indexOf(matchType) != -1)
                {
                    return true;
                }

            }
        }
        return false;
    }

    public boolean isTransformable()
    {
		if (doc == null)
		{
			return false;
		}
        return ji.util.jiMimeTypes.isTransformable(doc.getFullPageFileFilter());
    }

    /**
     * Creates a new jiToolkit object for this pool item.
     *
     * @param ent entitlement object
     * @return the jiToolkit, or null if it could not be created
     */
    protected jiToolkit createDoc(Entitlement ent) throws Exception
    {
        // Always false here, so failures are logged and null is returned instead of being thrown.
        boolean isAppThread = false;

        log("we need to create a doc object to use");
        try
        {
            jiTemporaryFileCreator tfc = defaults.getTempFileCreator();
            if(tfc == null) {
                //fall back to a null config
                tfc = jiTemporaryFileCreatorImpl.getNullConfig();
            }
            // pass in memory prefs so they can be reset per document
            jiViewerEnvironment.initEnvironment(myId, false, false, true, false, tfc, jiMemoryPrefs.FACTORY.createPrefs(),null);
            jiToolkitImpl d = new jiToolkitImpl(myId, defaults, ent, true);
            jiToolkit toolkit = d;
            logger = d;
            log("acquired2 " + getId());
            try
            {
                // If enabling encrypted local files fails, the new toolkit is closed and released
                // and null is returned.
                toolkit.setEncryptedLocalFiles(defaults.getEncrypted());
            }
            catch (Exception ex)
            {
                if (toolkit != null)
                {
                    toolkit.closeAlways();
                    toolkit.releaseResources();
                }
                toolkit = null;
                if (isAppThread)
                {
                    throw ex;
                }
                else
                {
                    jiLogManager.handleException(getId(), ex);
                }
            }
            return toolkit;
        }
        catch (Throwable ex)
        {
            if (isAppThread)
            {
                if (ex instanceof Exception)
                {
                    throw (Exception)ex;
                }
                else
                {
                    throw new Exception(ex);
                }
            }
            else
            {
                jiLogManager.handleException(getId(), ex);
            }
            return null;
        }
    }

    /**
     * get the Pool item Id.
     *
     * @return      the pool item Id
     */
     @Override
     public String getId()
     {
         return myId;
     }

     @Override
    public void log(String s)
    {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER))
			jiLogManager.logText(myId == null ? "servlet" : myId, s);
    }

    @Override
    public void log(String s, Throwable ex)
    {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER))
        {
            jiLogManager.logText(myId == null ? "servlet" : myId, s);
            jiLogManager.logTraceStackTrace(myId == null ? "servlet" : myId, ex);
        }
    }

    /**
     * clean up any resources held by the jiToolkit object, and the jiLogManager.
     * for more details, see {@link jiToolkit#releaseResources}
     */
     @Override
     public void releaseResources()
     {
		lock.lock();
		try
		{
	         // expire and the lock are reentrant, so calling expire while holding the lock is
	         // allowed.
	         expire();
	         if (doc != null)
	         {
	             try
	             {
	                 doc.stop(true);
	                 doc.appletStoppedFinally();
	                 doc.releaseResources();
	                 doc = null;
	             }
	             catch (Exception ex)
	             {
	                 jiLogManager.handleException(myId, ex);
	             }
	         }
	         dataSource = null;
	         // Removes the log writer registered under this item's id.
	         jiLogManager.setLogWriter(getId(), null);
		}
		finally
		{
			lock.unlock();
		}
     }

     /**
      * get the ji.toolkit.jiToolkit datasource.
      *
      * @return jiToolkit datasource
      */

     public jiDocumentDataSource getDataSource()
     {
         return dataSource;
     }

     @Override
     public void initCriteria(jiPoolItemCriteria criteria_)
     {
         if(criteria_ instanceof jiSplittableDocPoolItemCriteria)
         {
             jiSplittableDocPoolItemCriteria criteria = (jiSplittableDocPoolItemCriteria)criteria_;

             // Once a page count request has been seen, it stays recorded until expire resets it.
             if (!hasHadPageCountRequest)
             {
                hasHadPageCountRequest = criteria.includesPageCount();
             }

             dataSource = criteria.getDataSource();
             resourceHandler = criteria.getResourceHandler();
         }
         else
         {
             jiLogManager.logText(myId, "Trying to initCriteria using " + criteria_.getClass().toString() + " in jiSplittableDocumentPoolItem");
         }
     }

    @Override
    public int getLastUsedPageNumber()
    {
    	if (doc == null)
    	{
    		return -1;
    	}
    	return doc.getPage();
    }

    @Override
	public boolean isPageCountRunningBelow(int page)
	{
    	// If another thread holds the lock the answer errs toward "still counting" rather than
    	// blocking.
    	if (!lock.tryLock())
    	{
    		return true;
    	}
    	try
    	{
        	if (doc == null)
        	{
        		return false;
        	}
        	if (!doc.isDocOpened())
        	{
        		return false;
        	}
        	boolean isBelow = doc.getNumPages(false) < page;
        	if(!isBelow)
        	{
        		return false;
        	}
        	if(!doc.isUpdatingPageCount())
        	{
        		return false;
        	}
        	// A zero timestamp means counting has started without a first update, so it is treated
        	// as still in progress.
        	long lastPageCountUpdateTime = doc.getLastPageCountUpdateTime();
        	if(lastPageCountUpdateTime == 0L)
        	{
        	 return true;
        	}
        	long diff = System.currentTimeMillis() - lastPageCountUpdateTime;
        	// A page count with no update for over 20 seconds (20000 ms) is treated as stalled.
        	if(diff > 1000 * 20)
        	{
        		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_CACHE))
        		{
        			jiLogManager.logText(myId, "isUpdatingPageCount - Page count change not occured in last 20 seconds.");
        		}
        		return false;
        	}
        	return true; //Updating page count and is 'fresh'.
    	}
    	finally
    	{
    		lock.unlock();
    	}
	}



    @Override
    public boolean isExpirable()
    {
    	// A busy item is never expired; otherwise it expires unless it is counting pages with an
    	// update in the last 20 seconds.
    	if (!lock.tryLock())
    	{
    		return false;
    	}
    	try
    	{
        	if(!hasHadPageCountRequest)
        	{
        		return true;
        	}
        	if(doc == null)
        	{
        		return true;
        	}
        	if(!doc.isDocOpened())
        	{
        		return true;
        	}
        	if(!doc.isUpdatingPageCount())
        	{
        		return true;
        	}
        	long lastPageCountUpdateTime = doc.getLastPageCountUpdateTime();
        	if(lastPageCountUpdateTime == 0L)
        	{
        	 return false;
        	}
        	long diff = System.currentTimeMillis() - lastPageCountUpdateTime;
        	if(diff > 1000 * 20)
        	{
        		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_CACHE))
        		{
        			jiLogManager.logText(myId, "isUpdatingPageCount - Page count change not occured in last 20 seconds; expiring.");
        		}
        		return true;
        	}
        	return false; //Updating page count and is 'fresh'.
    	}
    	finally
    	{
    		lock.unlock();
    	}
    }

	/**
	 * Whether or not the document can be streamed, or whether it has to be rendered.
	 * This is set when the document is loaded.
	 * @return Whether or not this document is streamable
	 */
	public boolean isStreamable()
	{
		return streamable;
	}

}
