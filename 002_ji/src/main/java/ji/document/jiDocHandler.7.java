package ji.document;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Map;
import ji.annotate.jiAnnotations;
import ji.document.datasource.ImageLocalDocumentSource;
import ji.document.datasource.LocalDocumentSource;
import ji.filter.jiFilter;
import ji.filter.jiFilterAnnotationsMigrateable;
import ji.filter.jiFilterFactory;
import ji.filter.jiFilterImport;
import ji.filter.jiWorksheetFilter;
import ji.image.jiImageHeader;
import ji.io.jiCacheObject;
import ji.io.jiCacheObjectInterface;
import ji.io.jiFileFactory;
import ji.io.jiFileFormatException;
import ji.io.jiFileRead;
import ji.io.jiPrefs;
import ji.net.jiNetCache;
import ji.util.CommonUtil;
import ji.util.jiConfig;
import ji.util.jiMimeTypes;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiNavigationListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class jiDocHandler extends jiPanel implements jiStatusListener,
    jiPageListener,jiDisplayListener,jiClipListener,ActionListener,jiDispatchListener,jiNavigationListener{

	public Object currentDoc;
	private int viewMode = -1;
	private int lastScale=-1;
	public jiFileRead ras;
	public jiNetCache netCache;
	private boolean booStates;
	public jiFilter fileFilter;
	public jiFilter openingFilter;

	private int page;
	private int numPages;
	private boolean docBusy;

	private Object thumbnails;
	private Object[] thumbnailPages;

	private boolean closing;
	private boolean opening;
	private LocalDocumentSource localFile;
	private static jiCacheObjectInterface<String, String> documents;


	public Object[] currentPages;

	private boolean docIsLocal;
	private boolean wasClosed;

	public String parentId;
	private jiPrefs prefs;
	final ji.image.api.jiImageHandler fullPage;
	private boolean multipleFiles;
	private Dimension thumbSize;

	int customNumPages;
	boolean useCustomThumbs;

	private jiFilter origFilter;
	private jiImageHeader origHeader;

	private String customParameters;


	private boolean allowInitThumbs;

	String thumbsInitMimeType;
	Object thumbsDocument;
	Object thumbsThumbnails;
	Object[] thumbspages;
	Object[] ThumbsThumbnailPages;
	String thumbsFullMimeType;
	boolean thumbsLocal;



	/**
	 * Replaces the current document with docSource. Returns at once if the handler is busy, and
	 * otherwise waits for any open or close in progress. On failure it closes the partly opened
	 * document (unless delayThumbs) and rethrows. With delayThumbs the current document and its
	 * thumbnail state are left alone, and thumbnail setup is parked in the thumbs fields.
	 */
	private final void openNewDocument(final Object docSource,final String srcExtension,final String mimeType,int pageNum,Object[] pages,Object thumbnails,Object[] thumbnailPages,jiDocument dd,boolean local,int paramStart,boolean noInitError,final boolean delayThumbs) throws Exception{

		String mimeType1="None",mimeType2="Undefined";
		String serverVersion=null,serverUserVersion=null,serverError=null;
		String content=null;
		String dateTime="";
		Map customparams=null;
		long startNetTime=0L;
		long totalNetTime=0L;
		long length=0L;
		boolean forceAlt=false;
		long crcCheckSum=0;
		openingFilter=null;
		// This check runs before opening is set, so a busy handler returns with only openingFilter
		// cleared.
		if(docBusy) return;

		if(!delayThumbs) releaseInitThumbsObjects(); // don't do this if were creating thumbs on open



		// The cache is static and shared by all handlers; it is created once with the parentId of
		// the first handler that opens a document.
		if(documents==null) documents=new jiCacheObject<>(parentId);

		try{
			// wait if we are busy
			while(opening) jiBaseUtil.sleep(100,137,parentId);
			while(closing) jiBaseUtil.sleep(100,138,parentId);

			opening=true;

			if(!delayThumbs && ras!=null) close(dd,false);
			initNetCache();

			setFullPage=false;

			page=pageNum;
			customNumPages=0;
			customParameters=null;
			useCustomThumbs=false;

			docIsLocal=local;
			multipleFiles=false;
			if(pages!=null){
				if(pages.length>1) multipleFiles=true;
				// One flag per page. Only index 0 is filled, once the filter is loaded.
				loadedAndIsTIFCompatible=new boolean[pages.length];
			}

			boolean wasIOError=false;

			Object localObj=docSource;
			// Image sources skip the network fetch, and no file reader is created for them later.
			if(docSource instanceof Image){
				localFile=new ImageLocalDocumentSource();
			}
			else{
				try{

					 if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)){
						 String name;
					 	if(localObj instanceof LocalDocumentSource)name=((LocalDocumentSource)localObj).getLoggingName();
					 	else name=localObj.toString();

					 	if(!jiUtil.isEmpty(name)){
							jiLogManager.logText(parentId, "");
							jiLogManager.logText(parentId, "Opening ..." + name);
							jiLogManager.logText(parentId, "");
					 	}
					 }
				}catch(Exception exx){
					jiLogManager.handleException(parentId,exx);
				}

				jiUtil.perfLog.maxFilePointer=0L;
				jiUtil.perfLog.startNetTime=0L;
				jiUtil.perfLog.totalNetTime=0L;
				jiUtil.perfLog.totalTimeNetToDisplay=0L;

				if(!noInitError) setPageError(false);

				// ok - get the file
				try{
					Object fileObj=localObj;
					if (localObj instanceof LocalDocumentSource) {
						localFile = (LocalDocumentSource) localObj;
						String fname=localFile.getOriginalSource();
						if(srcExtension!=null) fname+=srcExtension;

							// For attachments the original source, without srcExtension, is tried
							// as a URL first. If it is not one, the file is fetched here and
							// fileObj is nulled so neither branch below runs. forceAlt keeps the
							// network mime types over the caller's.
							if (fname.contains("#attach=")){
								//Attachment
								String urlStr=localFile.getOriginalSource();
								fileObj = jiUtil.getURL(null, urlStr, parentId);
								if(!(fileObj instanceof URL)){
								    localFile = netCache.getFile(fname, localFile, getDescription(), dd, this);
								    fileObj=null;
								}
								forceAlt=true;
							}
					}

					if(fileObj instanceof String){
						String fname=(String)fileObj;
						if(srcExtension!=null) fname+=srcExtension;
						localFile = netCache.getFile(fname,getDescription(), dd,this);
					}else if(fileObj instanceof URL){
						URL url=(URL)fileObj;

                        // Streamer rewriting applies only when the open request source is -1. The
                        // rewritten URL becomes localObj and so the header filename.
                        if (dd.getOpenRequestSource() == -1) {
                            url = processStreamerURL(url, pageNum, isMultipleFilesMode(), parentId, true);
                        }

						localFile = netCache.getFile(0, getFirstPageURL(url,paramStart),null, true,true, getDescription(),getConnectingMessage(),getReadingMessage(),true,dd,this,(jiJavaScriptFirer)fullPage);

						localObj=url;
						content=netCache.getContent();
					}

				}
				catch(Exception e){
					// Once the handler has been closed, errors are swallowed. On a server or while
					// burning they propagate. If a redirect is configured they become
					// FileNotFoundException. Otherwise an error placeholder file is opened and the
					// page is flagged as an error.
					jiLogManager.handleException(parentId,e);
					if(!multipleFiles) fireJSEvent(61,e.toString(),false);
					if(!wasClosed){
						String strJSAtionName=null;

						if(e instanceof FileNotFoundException){
							strJSAtionName=dd.getRedirectNotFound();

						}
						else{
							strJSAtionName=dd.getRedirectOpenError();
						}
						if(CommonUtil.isServer() || dd.isBurning()){
							throw e;
						}
						else if(!jiUtil.isEmpty(strJSAtionName)){
							throw new FileNotFoundException(e.getMessage());
						}
						else{
							localFile = jiUtil2.getOpenErrorFile(e,docSource,dd,parentId);
						}

						setPageError(true);
					}
				}

				startNetTime=netCache.getStartNetworkTime();
				totalNetTime=netCache.getTotalNetworkTime();
				length=netCache.getNetworkByteCount();

				if(!wasClosed){
					if(fullPage.isPageError()) wasIOError=true;
					dateTime=netCache.getTimeType();

					if(jiUtil2.isPro(parentId)){
						customParameters=netCache.getCustomParameters();
						serverVersion=netCache.getServerVersion();
						serverUserVersion=netCache.getServerUserVersion();
						serverError=netCache.getServerError();
					}else{
						// This local hides the field, so without Pro the field stays null and the
						// custom parameters are never parsed below.
						String customParameters=netCache.getCustomParameters();
						if(!jiUtil.isEmpty(customParameters)){
							jiLogManager.logText(parentId, "** HTTP custom paramaters are only available for Pro (" + customParameters  +") **");
						}
					}
				// After an IO error the type comes from the local file's extension. A caller-given
				// mimeType still wins: mimeType1 becomes its extension, falling back to the full
				// type.
				if(noInitError || wasIOError){
					mimeType1=localFile.getExtension();
					mimeType2=mimeType1;
					if(mimeType!=null){
						mimeType2=mimeType;
						mimeType1=jiMimeTypes.getFileExtension(mimeType);
						if(mimeType1==null) mimeType1=mimeType2;
					}
				}else{
					mimeType1=netCache.getMimeType();
					mimeType2=netCache.getFullMimeType();

					if(mimeType!=null && !forceAlt){
						mimeType2=mimeType;
						mimeType1=jiMimeTypes.getFileExtension(mimeType);
						if(mimeType1==null) mimeType1=mimeType2;
					}
				}


				if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)){
					jiLogManager.logText(parentId, "File meta : Time = "+dateTime);
					jiLogManager.logText(parentId, "File meta : Mime(1) = "+mimeType1);
					jiLogManager.logText(parentId, "File meta : Mime(2) = "+mimeType2);
					jiLogManager.logText(parentId, "File meta : Custom = "+customParameters);
					if(!jiUtil.isEmpty(serverVersion)) jiLogManager.logText(parentId, "File meta : Server Version = "+serverVersion);
					if(!jiUtil.isEmpty(serverError)) jiLogManager.logText(parentId, "Server error: "+serverError);
				}
				}
			}

			// The checksum is read once and calculation is then switched off for later fetches.
			if(jiConfig.isSet(jiConfig.CALCULATE_FILE_CRC32CHECKSUM,parentId)){
				crcCheckSum = netCache.getFileChecksum();
				netCache.setCalculateFileChecksum(false);
			}

			if(localFile!=null && !wasClosed){

				if(ras!=null) ras.close();
				if(!(localObj instanceof Image)){
					ras=jiFileFactory.get().createInstance(localFile,false,false,0,parentId);
				}
			}else{
				// No file, or closed during the fetch: the handler is shut and the call returns
				// without an exception.
				if(!delayThumbs) close(dd,false);
				return;
			}

			// cache document, pages and image page
			currentDoc=docSource;
			currentPages=pages;

			if(!delayThumbs){
				this.thumbnails=thumbnails;
				this.thumbnailPages=thumbnailPages;
			}

			if(docSource instanceof LocalDocumentSource){
				registerDocument(((LocalDocumentSource)docSource).getOriginalSource());
			}else {
				registerDocument(docSource.toString());
			}

			// A test open stops after the file is fetched and registered, before any filter is
			// loaded.
			if(localObj==null || dd.isTestOpen()){
				if(!delayThumbs) close(dd,false);
				return;
			}

			jiImageHeader header=null;

			fullPage.setUseCustomPageCount(0,true);
			fullPage.setUseCustomThumbs(false);
			fullPage.setNotAborted();

			// open the main document
			if(localObj instanceof Image){
				fileFilter=new jiFilterImport();

				header=((jiFilterImport)fileFilter).loadImageHeader((Image)localObj,(localObj).toString(),this,dd);

			} else {
					// PDF memory limiting is forced only for documents in the same window that are
					// not embedded images.
					if ((!dd.isNewWindow()) && dd.isSet(jiDocumentConfig.FORCE_OPTIMIZE_PDF_ON) && (!dd.isEmbeddedImageDocument()))
						prefs.setAutoLimitPDFMemory(true);

					String customMimeType=null;
					String customFilter=null;
					String customModule=null;
					String customFormat=null;

					if(customParameters !=null) customparams= jiNetCache.parseCustomParameters(customParameters);
					if(customparams!=null){
						customMimeType =(String)customparams.get("originalmimetype");
						customFilter=(String) customparams.get("originalfilter");
						customModule=(String) customparams.get("originalmodule");
						customFormat=(String) customparams.get("originalformat");

						String streamerUrl=null;
						String count=null;
						streamerUrl = jiDocumentConfig.getDocumentConfig(this.parentId).getStr(jiDocumentConfig.STREAMER_URL);
						count=(String) customparams.get("pagecount");


						// A server-converted document cannot be shown without a streamer URL, so
						// this aborts the open. A page count alone only logs a warning.
						if(customMimeType !=null && jiUtil.isEmpty(streamerUrl)){
							jiLogManager.logText(parentId, strRes(1807));
							throw new Exception(strRes(1807));
						}else if (count!=null && jiUtil.isEmpty(streamerUrl)){
							jiLogManager.logText(parentId,"The streamerURL HTML parameter should be set or the setStreamerURL javascript function should be called before attempting to stream a document");
						}
					}


					String fname = localObj instanceof LocalDocumentSource ?
							((LocalDocumentSource) localObj).getOriginalSource()
							: localObj.toString();
					header = jiFilterFactory.detectFilter(localObj,ras,fname,localFile,this, dd,mimeType1,
							mimeType2,parentId,false,
							thumbSize.width,thumbSize.height, pageNum, false,
							viewMode,getSize(),
							false,jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PERFORMANCE),false, customparams,false,false,(noInitError||wasIOError),null,customFilter,customModule,customFormat,customMimeType);


					if(header!=null){
						fileFilter=header.fileFilter;
						// Annotation parsing and version checks apply only to single-file
						// documents.
						if(fileFilter instanceof jiFilterAnnotationsMigrateable && !isMultipleFiles()){
							if(jiDocumentConfig.isSet(parentId, jiDocumentConfig.DISABLE_ANNOT_INFO)){
								boolean forceShowAnnots = false;
								if(fileFilter instanceof jiWorksheetFilter){
									forceShowAnnots = ((jiWorksheetFilter)fileFilter).isForcedPageMode();
								}

							 	// XLS in sheet view: annotations only in page mode or when forced
							 	if(!isSheetViewMode() || forceShowAnnots){
									fullPage.checkAnnotationParsing(fileFilter,header,localObj,ras,fname,localFile,this,false,dd,mimeType1,mimeType2,parentId,false,thumbSize.width,thumbSize.height,pageNum,false,viewMode,getSize(),false,jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PERFORMANCE),false,customparams,false,false, (noInitError||wasIOError));
								}
							}else{
								// The version check may return a different header, which replaces
								// the detected one.
								header=fullPage.checkAnnotationsVersion(fileFilter,header,localObj,ras,fname,localFile,this,false,dd,mimeType1,mimeType2,parentId,false,thumbSize.width,thumbSize.height,pageNum,false,viewMode,getSize(),false,jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PERFORMANCE),false,customparams,false,false, (noInitError||wasIOError));
							}
						}
					}
				// Reaching the outer catch here closes the document and rethrows.
				if(header==null){
					throw new Exception ("Filter load failed");
				}
				fileFilter=header.fileFilter;
				origHeader = header;
				origFilter = header.fileFilter;


				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
				{
				  jiLogManager.logText(parentId, "Loaded filter: " + fileFilter.getFilterName());
				}

				if(loadedAndIsTIFCompatible!=null)loadedAndIsTIFCompatible[0]=fileFilter.canSaveAnnotations();
				// The filter is kept in fileFilter and origFilter and detached from the header.
				header.fileFilter=null;


			}

			header.strContent=content;
			header.timeType=dateTime;

			// On a server the filter's mime type is kept unless it is "Undefined". Elsewhere the
			// fetched or caller types always overwrite it.
			if(CommonUtil.isServer()){
				if(mimeType1!=null && header.mimeType.equals("Undefined")){
					header.mimeType=mimeType1;
					header.fullMimeType=mimeType2;
				}
			}else{
				header.mimeType=mimeType1;
				header.fullMimeType=mimeType2;
			}

			header.startNetTime=startNetTime;
			header.totalNetTime=totalNetTime;
			header.networkLength=length;
			jiUtil.perfLog.startNetTime=header.startNetTime;
			jiUtil.perfLog.totalNetTime=header.totalNetTime;
			jiUtil.perfLog.totalTimeNetToDisplay=0L;

			if(localObj instanceof LocalDocumentSource){
				header.filename=((LocalDocumentSource)localObj).getOriginalSource();
			}else {
				header.filename=localObj.toString();
			}
			header.localFilename=localFile;

			if(jiConfig.isSet(jiConfig.CALCULATE_FILE_CRC32CHECKSUM,parentId)){
				header.crc32checksumFile=crcCheckSum;
			}

			fullPage.setUseCustomPageCount(0,true);

			if(!jiUtil.isEmpty(serverVersion)){
				header.serverVersion=serverVersion;
			}
			if(!jiUtil.isEmpty(serverUserVersion)){
				header.serverUserVersion=serverUserVersion;
			}
			if(!jiUtil.isEmpty(serverError)){
				header.serverError=serverError;
			}

			// An explicit page list fixes the page count. Server custom parameters are honoured
			// only for a single source.
			if(this.currentPages!=null){
				// given pages handler is multiple page
				numPages=this.currentPages.length;
			}
			else{
				// document may be multiple pages but of one file ie MultiPage-TIF
				numPages=header.getNumPages();
				String docBrowserURL;

				if(customparams!=null){
					if(jiNetCache.getCustomBoolean(parentId, customparams,"burn")){
						// A server-requested burn registers a redaction URL and reinitialises with
						// the burner document id.
						docBrowserURL=header.filename;
						if(!jiUtil.isEmpty(docBrowserURL)){
							char c='?';
							if(docBrowserURL.indexOf('?')>-1)c='&';
							docBrowserURL+=c+"cmd=redact"+c+"burn=true";
							dd.setServerAnnotationBurnHandler(docBrowserURL,false);
							// force to burn...
							if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))jiLogManager.logText(parentId, "Redaction URL set from server:  " +docBrowserURL);
							dd.init(jiDocumentConfig.BURNER_DOCID,true);
						}
					}

					header.customPixelDepth =jiNetCache.getCustomPixelDepth(parentId,customparams);


					String tmpTotalBytes=(String) customparams.get("sourcelength");
					if(!jiUtil.isEmpty(tmpTotalBytes)){
						// A source length is accepted only with the streamed documents licence. An
						// unparsable value becomes 0.
						if(!jiUtil2.isStreamedDocumentsLicAvailable(parentId)) throw new jiFileFormatException(1357);
						header.sourceLength=jiUtil.parseLong(tmpTotalBytes,0L);


					}
					tmpTotalBytes=(String) customparams.get("pagecount");
					if(!jiUtil.isEmpty(tmpTotalBytes)){
						// A positive page count overrides the filter's count and switches to
						// multiple-files mode. For example, "12" gives 12 pages. Completeness
						// defaults to true.
						customNumPages=jiUtil.parseInt(tmpTotalBytes,0);
						if(customNumPages>0){
							numPages=customNumPages;
							header.setNumPages(numPages);
							header.customNumPages=customNumPages;
							multipleFiles =true;
							boolean complete=jiUtil.parseBoolean((String)customparams.get("pagecountcomplete"),true);
							fullPage.setUseCustomPageCount(customNumPages, complete);

							// Any non-empty value turns separate thumbnails on, including "false".
							if(!jiUtil.isEmpty((String) customparams.get("separatethumbs")))useCustomThumbs=true;
							fullPage.setUseCustomThumbs(useCustomThumbs);

						}
					}
					tmpTotalBytes=(String) customparams.get("searchable");
					if(!jiUtil.isEmpty(tmpTotalBytes)){
						customDocumentSearch=jiUtil.parseBoolean(tmpTotalBytes,false);
					}
				}


			}

			// The previous scale is reapplied only when one was recorded, that is when it is 0 or
			// more.
			if(!booStates) {
				if ( lastScale >= 0 ){
					setScale(lastScale);
				}
			}

				fullPage.setDocument(ras,header.filename,header.filename,localFile,this.currentPages,this.currentPages,(thumbnails!=null),fileFilter,header,netCache,annotationLabel, this.currentDoc,this.docIsLocal,(noInitError || wasIOError));
			try{
				// finally we can position on some annotation
				if(annotationLabel!=null){
					jiAnnotations a=getAnnotations();
					if(a!=null){
						ji.annotate.api.jiAnnotationItem ai=a.getAnnotationByLabel(annotationLabel);
						if (ai!=null){
							// The page of the labelled annotation replaces the requested page.
							// Failures are printed and the requested page is kept.
							pageNum = ai.getPageNumber(-1);
						}
					}
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}

			// In view mode 0, or with delayThumbs, thumbnails are not built now. The arguments are
			// stored and allowInitThumbs is set so they can be built later.
			if(viewMode!=0){
				if(!delayThumbs)
					initThumbs(viewMode,mimeType1,pageNum,docSource,pages,thumbnails,thumbnailPages,dd,local,mimeType2,header,noInitError || wasIOError);
				else {
					thumbsInitMimeType = mimeType1;
					thumbsDocument = docSource;
					thumbspages = pages;
					thumbsThumbnails = thumbnails;
					ThumbsThumbnailPages = thumbnailPages;
					thumbsLocal = local;
					thumbsFullMimeType = mimeType2;
					allowInitThumbs = true;
				}

			} else {
				thumbsInitMimeType = mimeType1;
				thumbsDocument = docSource;
				thumbspages = pages;
				thumbsThumbnails = thumbnails;
				ThumbsThumbnailPages = thumbnailPages;
				thumbsLocal = local;
				thumbsFullMimeType = mimeType2;
				allowInitThumbs = true;
			}

			// Clamps to the range 1 to the page count. For example, page 9 of 5 gives 5 and page 0
			// gives 1. A page count of 0 also ends at 1.
			if(pageNum>getNumPages())	this.page=getNumPages();
			else this.page=pageNum;

			this.page = Math.max(this.page, 1);

			try{
				// The last-page cache check is off only while positioning; the finally block
				// restores it even if setPage throws.
				fullPage.setCheckLastpPageCached(false);
				if(viewMode == 0)
					fullPage.setPage(this.page,lastScale);
				else {
					// Other view modes show the full page later, keyed on this flag.
					setFullPage=true;
				}
			}
			finally{
				fullPage.setCheckLastpPageCached(true);
			}

			try{
				// Repaint is held off while the opened state and view mode change, and restored
				// even if a step throws.
				fullPage.setAllowRepaint(false);
				setOpened(true);
				setViewMode(viewMode);
				fullPage.setDocumentVisible(true);
				fullPage.setDisplayBounds(true);
			}
			finally{
				fullPage.setAllowRepaint(true);
			}

			if(fileFilter instanceof jiWorksheetFilter){
				if(jiDocumentConfig.isSet(parentId, jiDocumentConfig.EXCEL_HIDDEN_CELLS_SUPPORT) && !isShowHiddenCells()){
					adjustAnnotationsForHiddenCells(getAnnotations(), true);
				}

				if(!isMultipleFiles()){
					jiWorksheetFilter wsFilter = (jiWorksheetFilter) fileFilter;
					if(!isSheetViewMode() || wsFilter.isForcedPageMode()){
						switchToPageModeAnnotations();
					}
				}
			}



		} catch(Exception e){
			if(!delayThumbs) close(dd,false);
			throw e;

		}finally {
			// Clears the flag on every exit, including the early returns taken after a failed
			// fetch or a test open.
			opening = false;
		}
	}

	private boolean setFullPage;

private String annotationLabel;
private boolean customDocumentSearch;
private boolean[] loadedAndIsTIFCompatible;

}
