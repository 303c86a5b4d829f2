package ji.document;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemListener;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import ji.annotate.api.jiFNCeSecWrapper;
import ji.awt.jiThread;
import ji.awt.jiThreadFactory;
import ji.document.datasource.jiDocumentDS;
import ji.filter.jiDecoderEnvironment;
import ji.filter.jiFilter;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiAdjustTool;
import ji.graphic.jiUpdatePanel;
import ji.io.jiPrefs;
import ji.logging.jiLogger;
import ji.util.jiConfig;
import ji.util.jiConnectionUtil;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.util.jiViewerEnvironment;
import ji.v1base.jiPanel;
import ji.v1event.jiCleanUp;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchEvent;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDispatcher;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiJavaScriptEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiSearchListener;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class jiDocument extends jiPanel implements ActionListener, jiPageListener, jiStatusListener, jiDisplayListener,
jiClipListener, jiJavaScriptListener, jiCleanUp, ItemListener, jiDispatchListener, jiDocumentListener, jiUpdatePanel,
jiJavaScriptFirer, jiSearchCallback, jiSearchListener, jiDocumentDS, jiFilterContext, jiLogger
{
	// Main Canvas, where documents are displayed.
	protected final jiDocHandler document;

    // Timeout tracking.
    private long timeoutMillis = 0;
    /**
     * This is an absolute deadline in epoch milliseconds. 0 stops the timeout loop.
     */
    private long timeoutTimer = 0;
    private jiThread timeoutThread;
    private boolean timedOut = false;

    /**
     * Indicates if this document is shown in a new window
     */
    boolean docIsNewWindow = false;
    
    /**
     * Content of the "keepAlive" parameter, if any
     */
    private String keepAlive = null;
    
    /**
     * Time between keepalive commands
     */
    private int keepAliveTime = 0;
    
    /**
     * Thread for keeping an HTTP connection to the server alive
     */
    private jiThread keepAliveThread = null;
        
	/**
	 * Countdown used by the retrieval text Thread.
	 */
	private int retrievalTextCount = 100;
	
	/**
	 * Flag to tell workerThread to stop.
	 */
	private boolean stopping;
	
	/**
	 * Flag so actions can check for a busy workerThread.
	 */
	private boolean workerBusy;
	
	/**
	 * To avoid race with page# text box when no page change is required.
	 */
	private AtomicInteger newPage = new AtomicInteger();
	/**
	 * This returns the page being switched to, or the page being viewed when no change is pending.
	 */
	public int getPageProposedOrViewing() {return newPage.get();}
	private int newView;
	private int printPageNum;
	
	/**
	 * indicates the viewer is closing
	 */
	private boolean closing;
	
	private boolean controlsThreadEnabled;
	
	// Use these to capture values when thread is invoked.
	// Avoids the need to synchronize with buttons.
	private boolean selectedPagesCopy[];
	/**
	 * This is the count that goes with selectedPagesCopy, captured when the print command is
	 * queued.
	 */
	private int numSelectedCopy;

	/**
	 * Used by retrieval text Thread.
	 */
	private transient jiThread retrievalTextThread;
	private jiThread controlsThread;
	
	/**
	 * Tracking last image adjust time; for delayed update.
	 */
	private long lastAdjustTime;
	
	/**
	 * Controls whether or not the retrieval text may be hidden by the retrieval text thread.
	 */
	private boolean allowHideText = true;
	
	/**
	 * Identifier of the viewer environment this document belongs to.
	 */
	String parentId;
	
	/**
	 * True when this instance of the viewer is in EDITING mode and is able to create or modify annotations
	 */
	protected AtomicBoolean isAnnotationsEditingMode = new AtomicBoolean();
	/**
	 * The flag is atomic so worker threads read the latest mode.
	 */
	public final void setAnnotationsEditingMode(boolean editingMode) {isAnnotationsEditingMode.set(editingMode);}

	public final boolean isAnnotationsEditingMode() {return isAnnotationsEditingMode.get();}
	
	private final AtomicBoolean showingRetrievalText = new AtomicBoolean(false);

	/**
	 * -1 means no final value has been captured since the controls thread last started.
	 */
	private int finalBrightness = -1;
	private int finalContrast = -1;
	private int finalLuminance = -1;
	
	jiDispatcher eventDispatcher;
	jiAdjustTool adjustTool;
	
	
	public jiFilter getFullPageFileFilter() {return getDocHandler().getFullPageFileFilter();}
	
	public boolean isUseFilterDefinedRotation(boolean minAngleDefined) {return true;}
	
	//======================================================================
	// jiDecodeEnvironment
	//======================================================================

	public jiPrefs getPrefs() {return jiViewerEnvironment.getEnvironment(parentId).getPrefs();}
	
	public String tryToGetPassword(jiDecoderEnvironment.PasswordCallback passwordCallback) throws Exception
	{
		// The cached password comes only from the "pdfOpenPassword" input parameter. It is
		// returned only if the callback accepts it.
		if (isSet(jiDocumentConfig.CACHE_PASSWORDS))
		{
			String input = getInputParameter("pdfOpenPassword");
			if (input != null)
			{
				// We found one and it's valid.
				if (passwordCallback.isValid(input)) return input;
			}
		}
		
		// Password was not found or was not valid, we cancelled.
		// NOTE: does NOT add to JavaScript OPEN_CANCELED bit.
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) log("Document will not be opened.");
		
		// null means no usable password, and the document is not opened.
		return null;
	}
	
	public String decryptPassword(String password) throws Exception
	{
		return jiUtil.decryptPassword(password);
	}
	
	public String encryptPassword(String password) throws Exception
	{
		return jiUtil.encryptPassword(password);
	}
	
	//======================================================================
	// jiFNCeAccountDS
	//======================================================================
	
	public jiFNCeSecWrapper getCeSecurityWrapper() {return jiUtil.getCeSecurityWrapper(parentId, this);}
	
	//======================================================================
	// jiAnnotationDS
	//======================================================================
	
	public String getDefaultAnnotationEncoding() {return jiUtil.getDefaultEncoding(parentId);}

	/**
	 * <code>saveFileInfo</code> is a holder class for data associated with toolbar save buttons
	 * (FileName, Encryption).  Either menu item or button event can have unique encryption setting.
	 */
	class SaveFile
	{
		/**
		 * This is the name the toolbar item saves under.
		 */
		String filename;
		/**
		 * This is the encryption override for this item, which can differ between the menu item
		 * and the button.
		 */
		String overrideType;
		
		SaveFile(String name,String override)
		{
			filename = name;
			overrideType = override;
		}
	}
	
	
	//////////////////////////////////////////////
	// Class: jiControlsAdjustment
	//////////////////////////////////////////////
	
	class jiControlsAdjustment implements AdjustmentListener
	{
		public final void adjustmentValueChanged(AdjustmentEvent event)
		{
			jiUtil.yield();
			
			try
			{
				// Once the document is closed or the tool is hidden, the controls are ended
				// instead of adjusted.
				if (closing || !isDocumentOpen() || !adjustTool.isVisible())
				{
					//Disable all of the controls.
					endControls();
					return;
				}
				
				// This is read by jiControlsThread for its 400ms quiet-time check.
				lastAdjustTime = System.currentTimeMillis();
				
				//Start another thread if one isn't already running.
				if (controlsThreadEnabled)
				{
					//Cannot cancel the Nief adjustment once it is started, 
					//so we should end the controls!
					if (event.getValue() == adjustTool.getLastAdjustment())
					{
						// The thread resets these to -1 when it starts, so only the first final
						// event after that is captured. Later events do not overwrite the values.
						if (finalBrightness < 0) {finalBrightness = adjustTool.getBrightness();}
						if (finalContrast < 0) {finalContrast = adjustTool.getContrast();}
						if (finalLuminance < 0) {finalLuminance = adjustTool.getLuminance();}
						
						//Stop the update area from changing.
						endControls();
						
						//Final adjustment.
						updateImageParameters();
					}
					else if (controlsThread == null)
					{
						//Create and run the Thread.
						controlsThread = jiThreadFactory.createAndStart(parentId, new jiControlsThread());					
					}
				}
				else
				{
					// Without the background thread, every adjustment is applied at once with the
					// current tool values.
					finalBrightness = adjustTool.getBrightness();
					finalContrast = adjustTool.getContrast();
					finalLuminance = adjustTool.getLuminance();
					
					//Stop the update area from changing.
					endControls();
					
					//Make the adjustment now.
					updateImageParameters();
				}
			}
			catch (Exception e) {e.printStackTrace();}
		}
	}	
	
	
	///////////////////////////////////////////
	// Class jiControlsThread
	///////////////////////////////////////////
	
	class jiControlsThread implements Runnable
	{
		public final void run()
		{
			// These are snapshots taken at start, so the finally block can tell whether any
			// control moved during the run.
			int oldBrightness = 0, oldContrast = 0, oldLuminance = 0;
			
			try
			{
				//set to disable all control buttons
				adjustTool.setButtonsEnabled(false);
				
				//Use a copy of the totals.
				oldBrightness = adjustTool.getBrightness();
				oldContrast = adjustTool.getContrast();
				oldLuminance = adjustTool.getLuminance();
				
				//Reset the Thread shared int.
				finalBrightness = -1;
				finalContrast = -1;
				finalLuminance = -1;
				
				// The loop runs only while the tool is still being scrolled and nothing is closing
				// or stopping. Clearing controlsThread elsewhere also ends it after the current
				// 50ms sleep.
				while (controlsThread != null && !closing && !stopping &&
						document != null && isDocumentOpen() && adjustTool.isVisible() && adjustTool.isScrolling())
				{
					//Sleep (this could throw an Exception).
					jiBaseUtil.sleep(50, 31,parentId);
					
					//Display the intermediate filter.
					if (document != null && document.isImageDrawn() &&
							System.currentTimeMillis() - lastAdjustTime > 400)
					{
						updateImageParameters();
					}
				}				
			}
			catch (Exception e1) 
			{
            	jiLogManager.handleException(parentId,e1);
				
			}
			finally
			{
				//Do we have to make the change again?
				boolean currentControlUnchanged = true;
				
				// This runs even after an exception. The buttons are re-enabled only if the final
				// update returns false or no control changed since the thread started.
				int newBrightness = adjustTool.getBrightness();
				int newContrast = adjustTool.getContrast();
				int newLuminance = adjustTool.getLuminance();
				
				if (newBrightness != oldBrightness) {currentControlUnchanged = false;}
				if (newContrast != oldContrast) {currentControlUnchanged = false;}
				if (newLuminance != oldLuminance) {currentControlUnchanged = false;}
				
				//THIS IS IMPORTANT!!!! Mark the controlsThread as ended!
				controlsThread = null;
				
				//Do the final adjustment.
				if (!updateImageParameters() || currentControlUnchanged)
				{
					//Enable the control buttons again.
					adjustTool.setButtonsEnabled(true);
				}
			}
		}
	}
	
	
	///////////////////////////////////////////
	// Class jiHideRetrievalTextThread
	///////////////////////////////////////////

	class jiHideRetrievalTextThread implements Runnable
	{
		long milliseconds = 0;
		
		public jiHideRetrievalTextThread(long ms) {milliseconds = ms;}
		
		public void run()
		{
	        try
	        {
	            // Setup the retrievalTextCount (running down by 1 per 10ms).
	        	initRetrievalTextTime();
	        	
	            // A positive duration is timed by the wall clock. Otherwise the countdown is used,
	            // where each count is one 10ms sleep, so a count of 100 lasts at least about one
	            // second.
	            if (milliseconds > 0)
	            {
	                //Are we using the actual milliseconds?
	            	long startTime = System.currentTimeMillis(); 
	            	
	            	// Both loops end early once showingRetrievalText is cleared.
	            	while (System.currentTimeMillis() - startTime < milliseconds && showingRetrievalText.get())
	            	{
	            		jiBaseUtil.sleep(10, 30,parentId);
	            	}
	                // This marks the countdown as spent after a timed wait.
	                retrievalTextCount = 0;
	            }
	            else
	            {
	            	while (retrievalTextCount > 0 && showingRetrievalText.get())
		            {
	            		jiBaseUtil.sleep(10, 30,parentId);
	            		retrievalTextCount--;
		            }
	            }
	        }
	        catch (Exception e1) 
	        {
	        	jiLogManager.handleException(parentId,e1);
	        }
	        finally
	        {
				//Stick in queue so it will get done and can possibly repaint the viewer.
				if (allowHideText && eventDispatcher != null)
		        {
					jiStatusEvent statusEvent = new jiStatusEvent(this, 13);
		        	eventDispatcher.addToQueue(new jiDispatchEvent(this, statusEvent, true));
		        }
		        // This is cleared in finally, so it is reset even when the wait fails.
		        retrievalTextThread = null;
	        }
	    }
	}
	
	///////////////////////////////////////////
	// Class jiCloseDocumentThread
	///////////////////////////////////////////
	
	class jiCloseDocumentThread implements Runnable
	{
		public jiCloseDocumentThread() {}
		
		public void run()
		{
			// This closes without the flag set, on whatever thread runs this Runnable.
			closeDocument(false);
		}
	}	
	

    /** Flags set when a document or annotation load is to be aborted. **/
    private boolean abortDocumentLoad;
    private boolean abortAnnotLoad;
    
    // Auto Paging engine variables.
    private int autoPagingMillisecs = 50;
    
    private jiThread workingThread;
    private boolean closingAction;
    
	//////////////////////////////////////////////////////////////////
	// Class: jiWorkerThread
	//////////////////////////////////////////////////////////////////
     
    class jiWorkerThread implements Runnable
    {
    	private int threadPageNumber 			= -1;
        private Object threadDocument 			= null;
        private boolean threadAllowAttachmentTreeDisplay = true;        
        private boolean threadVisible 			= false;

        private int workerCommand = -1;
        
        /**
         * These are the command codes accepted by run(). Only the codes listed in the switch have
         * an effect.
         */
        public static final int	VIEW_MODE_ACTION = 3;
        public static final int	PRINT_PAGE_ACTION = 8;
        public static final int	PRINT_DOC_ACTION = 9;

        public static final int PRINT_SELECTED_ACTION = 17;		//print selected pages
        public static final int PRINT_VISIBLE_ACTION = 18;		//print visible portion of the page

        public static final int PRINT_TRANSFORMED_ACTION = 24;

        public static final int CLEAN_UP = 28;

    	public jiWorkerThread(int command)
    	{
            workerCommand = command;
    	}
    	
    	public jiWorkerThread(jiDocument document,boolean visible,
    			Object newDocument,int pageNumber,boolean allowAttachmentTreeDisplay,int action)
        {
            this(action);
            // Kept for asynchronous use, so no result copy needs saving.
            threadPageNumber = pageNumber;
            threadVisible = visible;
            threadDocument = newDocument;
            threadAllowAttachmentTreeDisplay = allowAttachmentTreeDisplay;
        }

        public void run()
        {
            try
            {
            	// workerBusy stays true for the whole command, and the finally block clears it and
            	// workingThread even on failure.
            	workerBusy = true;
            	
            	// There is no default case. An unknown command does nothing but still sets and
            	// clears workerBusy.
            	switch (workerCommand)
                {
                    case VIEW_MODE_ACTION:
                        setViewModeAction(newView);
                        break;
                    case PRINT_PAGE_ACTION:
						initPrintHeader();
						// printPageNum is 1-based and the array is sized to the page count. For
						// example, page 3 of 5 sets temp[2]. A page number outside 1..count
						// throws, and the exception is logged below.
						boolean [] temp = new boolean[getNumPages(true)];
						temp[printPageNum-1] = true;
                    	
                    	//We'll set the focus back if possible.
                        document.print(false, 1, temp, saveFocusButton());
                        break;
                        
                    case PRINT_DOC_ACTION:
						initPrintHeader();
                        
                        //We'll set the focus back if possible.
                        document.print(true, 0, null, saveFocusButton());
                        break;
                                                
                    case PRINT_SELECTED_ACTION:
						initPrintHeader();
						document.print(false, numSelectedCopy, selectedPagesCopy, saveFocusButton());
						break;
                    case PRINT_VISIBLE_ACTION:
    					initPrintHeader();
    					document.printVisible(this, saveFocusButton());
    					break;
                    case PRINT_TRANSFORMED_ACTION:
        				initPrintHeader();
        				document.printTransformed(this, saveFocusButton());
        				break;
                    case CLEAN_UP:
                    	cleanUpAction();
                    	break;
                }
            }
            catch (Exception e1) 
            {
            	jiLogManager.handleException(parentId,e1);
            }
            finally
            {
            	workerBusy = false;
            	workingThread = null;
            }
        }
    }
    

    ////////////////////////////////////////////////////////////////////////
    // Class: jiKeepAlive
    ////////////////////////////////////////////////////////////////////////

    /**
     * run the javascript command contained in "keepAlive", or pull a URL if any
     * The time interval between successive keep alives is controlled by keepAliveTime
     */
    class jiKeepAlive implements Runnable
    {
    	public void run()
    	{
    		try
    		{
	    		// Checks happen every 250ms, so intervals are rounded up to that. For example,
	    		// keepAliveTime 1000 fires after 4 sleeps. A keepAliveTime of 0 or less fires on
	    		// every check.
	    		final int GRANULARITY = 250; // internal check will take place every 250ms
	    		int remTimeUp = keepAliveTime; // millisecs left before running the keepAlive stuff

	    		// The thread ends only when keepAlive becomes null. An empty keepAlive keeps the
	    		// thread alive but sends nothing.
	    		while (keepAlive != null)
	    		{
	    			jiBaseUtil.sleep(GRANULARITY, 2006,parentId);
	    					
	    			remTimeUp -= GRANULARITY;
		    		
	    			if (remTimeUp <= 0 && !jiUtil.isEmpty(keepAlive))
	    			{
	    				remTimeUp = keepAliveTime;

	    				// Everything after the first "javascript:" is run. For example, "x
	    				// javascript:foo()" runs "foo()".
	    				int idxJS = keepAlive.indexOf("javascript:");
	    				
	    				if (idxJS >= 0) // found javascript command
	    				{
	    					try
	        				{
		    					// extract the part that contains javascript
	    						String toRun = keepAlive.substring(idxJS + "javascript:".length());

	    						fireJSEvent(this, 41, toRun, getPage(), getNumPages(), 0, 0);
	        				}
	        				catch (Exception ex)
	        				{
	            				jiLogManager.logText(parentId, docIsNewWindow + ": *** keepAlive Error with " + keepAlive);
	            				ex.printStackTrace();
	        				}
	    				}
	    				else // it is URL
	    				{	
	        				try
	        				{
	        	        		String docPath = jiUtil2.getCodeBase(parentId);
	        	        		
	        	    			//Now we have all the information we need.
	        	    			Object url = jiUtil.getURL(docPath,keepAlive,parentId);
	        	    			
	        	    			// If the value does not resolve to a URL, the thread stops for
	        	    			// good, and finally clears keepAliveThread.
	        	    			if (url instanceof URL)
	        	    			{
		        	    			//URL, so hand off to connection.
		        					URLConnection connection = null;
		        					// The response is read and then discarded; only the request
		        					// itself matters.
		        					Object data = null;
		        					
		        					try
		        				    {
		        						//Get a URLConnection.
		        				        connection = jiConnectionUtil.connectURLRetrieveDataOnly((URL)url, false,parentId, -1);
		        				        
		            	            	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
		            	            		jiLogManager.logText(parentId, "Connection: Retrieving " + url.toString() + "...");
		        				        
		        				        //We'll use this data even if it is null.
		        				        data = jiConnectionUtil.readFromConnection(connection, null, null,parentId, true);
		        				    }
		        					catch (Exception ex)
		        					{
		        	            		jiLogManager.logText(parentId, docIsNewWindow + ": *** keepAlive Error with " + keepAlive);
		        	            		ex.printStackTrace();
		        	            	}
		        					
		        					//Make sure data gets cleaned up.
		        					data = null;
	        	    			}
	        	    			else // bad URL
	        	    			{
	        	            		jiLogManager.logText(parentId,
	        	            			docIsNewWindow + ": *** keepAlive not a valid URL! (" + keepAlive + ")");
	        	            			return;
	        	            	}
	        				}	
	        				catch (Exception e1)
	        				{
	        					e1.printStackTrace();
	        				}
	    				}
	    			}
	    		}
    		}
            catch (Exception e) 
            {
            	jiLogManager.handleException(parentId,e);
            }
    		finally {keepAliveThread = null;}
    	}
    }
    
    

	////////////////////////////////////////////////////////////////////////////////
	// Class jiAutoPager
	////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Background Thread to auto page the currently loaded document.
     */
    class jiAutoPager implements Runnable
    {
    	public void run()
    	{
    	    try
    	    {
    			// Each run sleeps once and advances at most one page.
    			jiBaseUtil.sleep(autoPagingMillisecs, 2873,parentId);
    			
    			if (isAutoPaging())
    			{
    				jiConfig.init(jiConfig.CLEAR_ON_PAGECHANGE, false,parentId);
    				
    				// This waits for any pending page change before reading the current page, so
    				// the increment starts from the settled page.
    				waitForSettingPage();
    				
    				setPage(getPage() + 1);
    			}
    	    }
    	    catch (Exception e)
    	    {
    	    	jiLogManager.handleException(parentId,e);
    	    }
    	}
    }    
    
    ////////////////////////////////////////////////////////////////////////////////
    // Class jiNewWindJSUpdate
    ////////////////////////////////////////////////////////////////////////////////

    /*
     * Forwards JavaScript events from a new window, marked as such.
     */
    class jiNewWindJSUpdate implements jiJavaScriptListener
    {
    	public final String javaScriptUpdate(jiJavaScriptEvent jsUpdate)
    	{
    		if (!closingAction)
    		{
        		// Events with id 21 are not forwarded from the new window. Nothing is forwarded
        		// while a closing action is in progress.
        		if (jsUpdate.getId()!=21)
        		{
	                jsUpdate.setNW(true);
	                return fireJSEvent(jsUpdate);
        		}
        		else
        			return null;
    		}
    		else
    			return null;
    	}
    }

    
    /**
     * Closes and disables the document once no user activity has been seen for timeoutMillis.
     */
    class jiTimeoutRunnable implements Runnable
    {
    	/********************************************************************
    	 * Default Constructor
         ********************************************************************/
        
        public jiTimeoutRunnable() {}
    	
    	/********************************************************************
    	 * Thread run method.
         ********************************************************************/
        
        public void run()
        {
    		try
    		{
    			// The loop stops when the timeout is disabled (0 or less), no deadline is set, or
    			// the timeout has already fired.
    			while (timeoutMillis > 0 && timeoutTimer > 0 && !timedOut)
    			{
    				long lastTime = 0;
    		        
    		        // The latest of the mouse, key and operation times becomes the last activity.
    		        // For example, a key at 10,000 with a 60,000ms timeout moves the deadline to
    		        // 70,000.
    		        if (jiUtil.lastMouseEvent > 0) {lastTime = jiUtil.lastMouseEvent;}
    		        if (jiUtil.lastKeyEvent > 0 && jiUtil.lastKeyEvent > lastTime) {lastTime = jiUtil.lastKeyEvent;}
    		        if (jiUtil.lastOperation > 0 && jiUtil.lastOperation > lastTime) {lastTime = jiUtil.lastOperation;}
    		        
    		        if (lastTime > 0 && timeoutTimer != lastTime + timeoutMillis) {timeoutTimer = lastTime + timeoutMillis;}
    		        
    				if (System.currentTimeMillis() >= timeoutTimer)
    				{
    					// Page and count are read before closeDocument, so the timeout event
    					// reports the state from before the close.
    					int page = getPage();
    			        int numPages = getNumPages();
    			        
    					// This is set first so the loop exits after this pass.
    					timedOut = true;
    		        	closeDocument(false);

    		        	//Disable the document.
    					setEnabled(false);
    		        	showStatus(strRes(149));
    		        	   
    		        	//Fire the OnTimeout event before the repaint.
    					fireJSEvent(this, 10, "timeout", page, numPages, 0, 0);

    					//Might as well do a repaint.
    					repaint();
    				}
    				else
    				{
    					// The deadline is checked once per second, so closing can lag it by up to
    					// about a second.
    					jiBaseUtil.sleep(1000, 18,parentId);
    				}
    			}
    		}
    		finally {timeoutThread = null;}
    	}
    }
    
    /**
     * Object for the annotation load thread
     */
    private annotationLoadThread annLoadThreadObject = null;
    
    /**
	 * Handles annotation load, on a separate thread.
	 */
    private jiThread annLoadThread = null;
    
    /**
     * Loads annotations off the calling thread. On failure it flags both loads as aborted.
     */
    class annotationLoadThread implements Runnable
    {
    	Object newDocument = null;
    	boolean isLocal = false;
    	int pageNumber = 0;
    	boolean isAttachment = false;
    	
    	public final void abort()
    	{
    	}
    	
    	public annotationLoadThread(Object newDocument, boolean isLocal, int pageNumber, boolean isAttachment)
    	{
    		this.newDocument = newDocument;
    		this.isLocal = isLocal;
    		this.pageNumber = pageNumber;
    		this.isAttachment = isAttachment;
    	}
     
    	public void run()
    	{
    		try
    		{
		    	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ||
		    		jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DECOMP))
	            {
		    		jiLogManager.logText(parentId, docIsNewWindow + ": Loading annotations in thread...");
	            }
			 
	    		// perform the load
		    	loadAnnotationsForDocumentAction(newDocument, isLocal, pageNumber, isAttachment);
		    	
		    	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ||
		    		jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DECOMP))
	            {
		    		jiLogManager.logText(parentId, docIsNewWindow + ": Loaded annotations in thread.");
	            }
    		}
    		catch (Exception e)
    		{
    			// Any failure aborts both the document load and the annotation load.
    			e.printStackTrace();
    			
    			// abort the document and annotation load
    			abortDocumentLoad = true;
    			abortAnnotLoad = true;
    		}
    		finally
    		{
    				// References are dropped in finally, so a failed load also clears
    				// annLoadThreadObject and annLoadThread.
    				newDocument = null;
    			
    			// thread has completed
    			annLoadThreadObject = null;
    			annLoadThread = null;
    		}
    	}
    }
    
}
