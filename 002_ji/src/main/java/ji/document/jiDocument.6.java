package ji.document;

import java.applet.AppletContext;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import ji.annotate.jiAnnotationItemDefaults;
import ji.awt.jiThread;
import ji.document.datasource.jiDocumentDS;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.font.jiFontUtilsBase;
import ji.graphic.jiUpdatePanel;
import ji.image.jiImageHeaderInterface;
import ji.logging.jiLogger;
import ji.util.jiConfig;
import ji.util.jiNameValue;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.JavaScriptEventCallback;
import ji.v1event.jiCleanUp;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiJavaScriptEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiSearchListener;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class jiDocument extends jiPanel implements 
	ActionListener, jiPageListener, jiStatusListener, jiDisplayListener, 
	jiClipListener, jiJavaScriptListener, jiCleanUp, ItemListener, 
	jiDispatchListener, jiDocumentListener, jiUpdatePanel, jiJavaScriptFirer, 
	jiSearchCallback, jiSearchListener, jiDocumentDS, jiFilterContext, jiLogger
{
	private jiDocumentConfig config;							//configuration
	protected final jiDocHandler document;					    //main image/thumbs handler
	private jiDocumentMenusConfig documentMenus;               //menus handler
	private jiMagnifierKeyShortcutsConfig magKeys;				//magnifier key shortcuts
	private boolean infoAvailable = true;						//info in menu bar
	boolean docIsNewWindow;                                     //document is in a new window
	private boolean initialised;								//we are initialised
	private boolean stopping;									//we are stopping
	private boolean jsEventsEnabled = true;						//fire javascript events
	private AppletContext appletContext;						//applet context
	private URL hyperLinkURL;									//hyperlink
	private URL[] hyperLinks;									//hyperlinks
	private boolean hyperLinkDoubleClick;						//hyperlink opened on double click
	public boolean buttonsWorking;								//whether buttons are working
	private boolean stopped;									//we are stopped
	private boolean flipAvailable;								//whether flip is available
	private boolean saveAttachmentsAvailable;                   //allow save of attachments
	private boolean adjustAvailable = true;						//whether adjust is available in menu
	private boolean magAvailable = true;						//whether magnifier is available in menu
	private boolean zoom100Available = true;					//whether zoom 100% is available
	private boolean enabled = true;								//whether document is enabled
	private boolean annotationUpdatedEventAlreadyFired;			//whether event fired
	private boolean appletClosing;								//we are closing
	private List<jiJavaScriptListener> jsListeners;				//javascript listeners
	private jiThread controlsThread;							//thread for controls
	/**
	 * Takes the value of adjustAvailable at construction, which is true, so this field must stay
	 * declared after adjustAvailable.
	 */
	private boolean adjustVisible = adjustAvailable;
	
	//adjust controls visibility by pixel limit
	private jiAdjustControlsVisible[] adjustControlsVisible;
	
	private boolean hidingTransparencyButton;
	String parentId;
	private boolean allowFireOpen;
	private int lastPage;
		
	/**
	 * Holds which adjust controls show for selections of up to pixelLimit pixels.
	 */
	class jiAdjustControlsVisible
	{
		int pixelLimit = 32; //selection pixels count
		boolean brightness = true; //brightness
		boolean contrast = true; //contrast
		boolean luminance = true; //luminance
		
		//constructor for given values
		public jiAdjustControlsVisible(int pixelLimit,   //pixel count 
		    boolean brightness,                        //brightness
		    boolean contrast,                          //contrast
		    boolean luminance)                         //luminance
		{
		    this.pixelLimit = pixelLimit;
		    this.brightness = brightness;
		    this.contrast = contrast;
		    this.luminance = luminance;
		}
		
		//copy constructor
		public jiAdjustControlsVisible(jiAdjustControlsVisible control)
		{
		    pixelLimit = control.pixelLimit;
		    brightness = control.brightness;
		    contrast = control.contrast;
		    luminance = control.luminance;
		}
	}
	
	//stop the applet - release all data
	private void destroy()
	{
		if (!stopped)
		{						
			try
			{ 
				if (jiLogManager.showClose || 
				    jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
				{
				    jiLogManager.logText(parentId, 
				        docIsNewWindow+": Destroy1");					
				}
					
				//set state
				stopped = true;
				appletClosing = true;
				stopping = true;
				hidingTransparencyButton = false;
				
				if (jiLogManager.showClose || 
				    jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
				{
				    jiLogManager.logText(parentId, 
				        docIsNewWindow+": Destroy2");					
				}
																
				try
				{
					try
					{
						if ((jiLogManager.showClose && controlsThread != null) || 
						    jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
						{
						    jiLogManager.logText(parentId, 
						        docIsNewWindow+": Destroy2a");					
						}
						
						//wait for thread to finish
						while (controlsThread != null)
						{
							jiBaseUtil.sleep(10, 6, parentId);	
						}
					}
					catch (Exception e)
					{
						jiLogManager.handleException(parentId, e);
					}
										
					if (jiLogManager.showClose || 
					    jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
					{
					    jiLogManager.logText(parentId, 
					        docIsNewWindow+": Destroy2b");					
					}
					
					//release all bits and pieces
					releaseControls();
				}
				catch (Exception e)
				{
					jiLogManager.handleException(parentId, e);
				}
	
				if (jiLogManager.showClose || 
				    jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
				{
				    jiLogManager.logText(parentId, 
				        docIsNewWindow+": Destroy3");					
				}
									
				//clear network cache
				clearNetCache();
				 
				if (jiLogManager.showClose || 
				    jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
				{
				    jiLogManager.logText(parentId, 
				        docIsNewWindow+": Destroy4");					
				}
																			
				appletClosing = false;
			}
			catch (Exception e)
			{
	    		jiLogManager.handleException(parentId, e);
			}
			finally
			{
				// Resets the closing flags even when a step above threw, while stopped stays true.
				appletClosing = false;
    			stopping = false;
			}
		}
		
		if (jiLogManager.showClose || 
		    jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
		{
		    jiLogManager.logText(parentId, 
		        docIsNewWindow+": Destroy10");					
		}
	}
	
	//whether Excel hidden cells are supported
	private boolean isHiddenCellsSupport() 
	{
		if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.EXCEL_HIDDEN_CELLS_SUPPORT)) return true;
		return false;
	}
		
	//text on PDF
	private boolean isClipCopyTextArea()
	{
		// Area mode and line mode exclude each other, and both are false when PDF text extraction
		// is off.
		return jiDocumentConfig.isSet(parentId, jiDocumentConfig.ENABLE_PDF_TEXT_EXTRACTION) && 
			!jiDocumentConfig.isSet(parentId, jiDocumentConfig.TEXT_SELECTION_LINE_MODE);
	}
	
	//text on PDF
	private boolean isClipCopyTextLines()
	{
		return jiDocumentConfig.isSet(parentId, jiDocumentConfig.ENABLE_PDF_TEXT_EXTRACTION) && 
			jiDocumentConfig.isSet(parentId, jiDocumentConfig.TEXT_SELECTION_LINE_MODE);
	}
	
	//change annotation text stamp text
	public final boolean changeAnnotationStampText(
	    String newAnnotationText,      //new text
	    int itemToChangeId             //item to change
		)
	{
		boolean rc = false;
		
		if (documentMenus != null)
		{
			rc = documentMenus.changeAnnotationStampText(
			    newAnnotationText,itemToChangeId,
				10);
		}
		
		return rc;
	}
	
	//remove text stamps created by user
	public final void clearAnnotationStamps()
	{
		if (documentMenus != null)
		{
			documentMenus.clearAnnotationStamps(10);
		}
	}
	
	//remove an annotation stamp
	public final boolean removeAnnotationStamp(int index)
	{
		boolean rc = false;
		
		if (documentMenus != null)
		{
			rc = documentMenus.removeAnnotationStamp(index, 10);
		}
		
		return rc;
	}
	
	//insert text stamp
	public boolean insertAnnotationStamp(
	    String stampText,          //stamp text
	    int page,                  //page we are on
	    String documentContentOption,    //document content option
	    String options,            //options
	    String defaultSubject,     //default subject
	    String status              //status
	    )
	{
		jiAnnotationItemDefaults itemDefaults = 
		    new jiAnnotationItemDefaults();
		
		// The defaults are applied first and the font size is set next, so that the decoded stamp
		// properties can override both. The decoded result replaces itemDefaults.
		itemDefaults.useDefaults();
		itemDefaults.fontHeight = jiFontUtilsBase.getDefaultTextStampFontSize();
		itemDefaults = jiAnnotationStampMenu.decodeAnnotationProperties(
		    parentId,
		    stampText, 
	        itemDefaults,
	        documentContentOption,
	        options,
	        defaultSubject,
	        status);
		return insertAnnotationStamp(stampText, page, itemDefaults);
	}
	
	//insert a stamp
	private final boolean insertAnnotationStamp(
	    String stampText,        //stamp text
	    int page,                       //page we are on
		jiAnnotationItemDefaults itemDefaults //defaults
		)
	{
		boolean result = false;
		
		// Without a menus handler, no stamp is inserted and false is returned. The other stamp
		// methods likewise return false, 0 or null in that case.
		if (documentMenus != null)
		{
			result = documentMenus.insertAnnotationStamp(
			    stampText, page, itemDefaults, 10);
		}
		
		return result;
	}
	
	
	public final int addSignatureStamp(
	    String alias,
	    String reason,
	    jiAnnotationItemDefaults defaults)
	{
		int rc = 0;
		
		if (documentMenus != null)
		{
			rc = documentMenus.addSignatureStamp(
			    alias, reason, 
			    defaults, getOriginalDocument(), 10);
		}
		
		return rc;
	}	
				
	//set default stamps
	public void setDefaultStampMenus()
	{	
		if (documentMenus != null)
		{
			documentMenus.setDefaultStampMenus(this);
		}
	}
	
	//get custom annotation stamps
	private Vector getCustomAnnotRedactStamps()
	{
		if (documentMenus != null)
		{
		    return documentMenus.getCustomAnnotStamps(9);
		}
		
		return null;
	}
		
	/**
	 * enabled or not
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
		
	@Override
	public boolean isEnabled()
	{
		return enabled;
	}


	public final void setPrintAcceleratorMessages(boolean on) {};
		
	
	//whether print dialog is visible
	public final boolean isPrintDialog()
	{
		return isSet(jiDocumentConfig.PRINT_DIALOG);
	}
	
	
	public final void makeThumbnailVisible(int thumbIndex)
	{
		// Exceptions are logged and not passed to the caller.
		try
		{
			if (document != null) document.makeThumbnailVisible(thumbIndex);
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
	}	
	
	/**
	 * set save all options
	 */
	public void setSaveAllOptions(boolean saveAllOptions)
	{
	    boolean doRevalidateComponents = false;
	    
		if (!buttonsWorking && isDocumentOpen())
		{
			buttonsWorking = true;
			doRevalidateComponents = true;
		}

		if (doRevalidateComponents) 
		{
			buttonsWorking = false;
			revalidateComponents();
		}
	}
	
	//set whether attachments can be saved
	public void setSaveAttachmentsAvailable(boolean saveAttachmentsAvailable)
	{
		this.saveAttachmentsAvailable = saveAttachmentsAvailable;
		isSaveAttachmentsAvailable();
	}
	
	/**
	 * set flip options
	 */
	public void setFlipOptions(boolean flip)
	{
	    boolean doRevalidateComponents = false;
	    
		// buttonsWorking acts as a re-entry guard. Only the outermost call, made while a document
		// is open, revalidates the components, and calls nested inside it skip that step.
		if (!buttonsWorking && isDocumentOpen())
		{
			buttonsWorking = true;
			doRevalidateComponents = true;
		}
		
		flipAvailable = flip;
		
		if (doRevalidateComponents) 
		{
			buttonsWorking = false;
			revalidateComponents();
		}
	}
	
	//whether flip is available
	public boolean isFlipOptions()
	{
		return flipAvailable;
	}
			
	/**
	 * set info options
	 */
	public void setInfoOptions(boolean info)
	{
	    boolean doRevalidateComponents = false;
	    
		if (!buttonsWorking && isDocumentOpen())
		{
			buttonsWorking = true;
			doRevalidateComponents = true;
		}
		
		infoAvailable = info;
		
		// Disabling writes false into the SHOW_INFO setting for this parentId. Enabling does not
		// write it back.
		if (infoAvailable)
		{
			jiConfig.isSet(jiConfig.SHOW_INFO, parentId);
		}
		else
		{
			jiConfig.init(jiDocumentConfig.SHOW_INFO, false, parentId);
		}
		
		if (doRevalidateComponents) 
		{
			buttonsWorking = false;
			revalidateComponents();
		}
	}
	
	//whether info is available
	public boolean isInfoOptions()
	{
		return infoAvailable;
	}
	
	//whether Clips panel available
	public final boolean isClipLibraryOptions()
	{
		return isClipOptions() && isClipLibraryAvailable();
	}
	
	//whether Clips panel available
	public final boolean isClipOptions()
	{
		return isSet(jiDocumentConfig.CLIP_OPTIONS);
	}

	//set controls visibility by pixel count
	public void setAdjustControlsVisible(jiAdjustControlsVisible[] controlsVisible)
	{
		try
		{
			// Copies each entry into the existing array, which must already be at least as long as
			// the input. On an exception the entries already copied stay in place and the error is
			// only logged.
			for (int i = 0; i < controlsVisible.length; i++)
			{
				this.adjustControlsVisible[i] = new jiAdjustControlsVisible(controlsVisible[i]);
			}
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
	}
	
	//set controls visibility by pixel count
	public void setAdjustControlsVisible(
	        int pixels,                //selection pixels count
			boolean brightness,        //brightness visible
			boolean contrast,          //contrast visible
			boolean luminance)         //luminance visible
	{
		if (adjustControlsVisible != null)
		{
			int index = 0;
			
			// Buckets the pixel count into one of four entries, for example 6 pixels goes to index
			// 2 and anything above 8 goes to index 3. The array must therefore hold at least four
			// entries.
			if (pixels <= 1) index = 0;
			else if (pixels <= 4) index = 1;
			else if (pixels <= 8) index = 2;
			else index = 3;
			
			adjustControlsVisible[index].brightness = brightness;
			adjustControlsVisible[index].contrast = contrast;
			adjustControlsVisible[index].luminance = luminance;
		}
	}
	
	//get controls visibility for pixel count
	private final jiAdjustControlsVisible getAdjustControlsVisible(int pixels)
	{
		jiAdjustControlsVisible rc = 
			new jiAdjustControlsVisible(32, true, true, true);
		
		if (adjustControlsVisible != null)
		{
			for (int i = 0; i < adjustControlsVisible.length; i++)
			{
				if (pixels <= adjustControlsVisible[i].pixelLimit)
				{
					return adjustControlsVisible[i];
				}
			}
		}
		else return rc;
		
		return rc;
	}
	
	/**
	 * set adjust options
	 */
	public void setAdjustOptions(boolean adjust)
	{
	    boolean doRevalidateComponents = false;
	    
		if (!buttonsWorking && isDocumentOpen())
		{
			buttonsWorking = true;
			doRevalidateComponents = true;
		}
		
		adjustAvailable = adjust;
		
		// Disabling hides the adjust controls at once. Enabling shows them only after
		// initialisation.
		if (!adjustAvailable) 
		{
			adjustVisible = false;
			setAdjustVisible(false);
		}
		else if (initialised) 
		{
			adjustVisible = true;
			setAdjustVisible(true);
		}
		
		if (doRevalidateComponents) 
		{
			buttonsWorking = false;
			revalidateComponents();
		}
	}
	
	/**
	 * whether its pro version
	 */
	public final boolean isPro()
	{
		return jiUtil2.isPro(parentId);
	}
	
	//whether adjust is available
	public boolean isAdjustOptions()
	{
		return adjustAvailable;
	}
	
	/**
	 * set magnifier options
	 */
	public void setMagOptions(boolean mag)
	{
		boolean doRevalidateComponents = false;
	    
		if (!buttonsWorking && isDocumentOpen())
		{
			buttonsWorking = true;
			doRevalidateComponents = true;
		}
		
		magAvailable = mag;
		setupMagKeys();
		
		if (doRevalidateComponents)
		{
			buttonsWorking = false; 
			revalidateComponents();
		}
	}
	
	//set up mag keys
	private void setupMagKeys()
	{
		// Needs documentMenus to be set. The shortcuts are rebuilt on each call from its key
		// decoder and the current config.
		magKeys = new jiMagnifierKeyShortcutsConfig(
		    documentMenus.getKeyDecoder(), config);	
	}
	
	//determine toolId for key pressed
	public String getMagnifierToolIdForKey(int modifiers, int key)
	{
		// Returns null until setupMagKeys has run.
		if (magKeys != null)
		{
			return magKeys.getToolIdForKey(this, modifiers, key);
		}
				
	    return null;	
	}
	
	//whether magnifier is available
	public boolean isMagOptions()
	{
		return magAvailable;
	}
	
	/**
	 * set 100% zoom option
	 */
	public void setZoom100Options(boolean zoom100)
	{
	    boolean doRevalidateComponents = false;
	    
		if (!buttonsWorking && isDocumentOpen())
		{
			buttonsWorking = true;
			doRevalidateComponents = true;
		}
		
		zoom100Available = zoom100;
		setZoom100ButtonsVisible(zoom100Available);	
		
		if (doRevalidateComponents) 
		{
			buttonsWorking = false;
			revalidateComponents();
		}	
	}
	
	//make 100% buttons visible
	public void setZoom100ButtonsVisible(boolean visible)
	{
		
	}
	
	//whether 100% zoom is available
	public boolean isZoom100Options()
	{	
		return zoom100Available;
	}
	
	/**
	 * pass a hyperlink
	 */
	public final void setHyperLink(URL hyperLink, AppletContext ac, boolean doubleClick)
	{
		// Stores the caller's URL reference without copying it.
		appletContext = ac;
		hyperLinkDoubleClick = doubleClick;				
		hyperLinkURL = hyperLink;
	}
	
	/**
	 * pass hyperlinks
	 */
	public final void setHyperLinks(URL[] hyperLinks, AppletContext ac, boolean doubleClick)
	{
		appletContext = ac;
		hyperLinkDoubleClick = doubleClick;				
		// Copies the elements into a new array, so later changes to the caller's array do not
		// affect the stored links. A null array throws here.
		this.hyperLinks = new URL[hyperLinks.length];
		for (int i = 0; i < hyperLinks.length; i++)
		{
			this.hyperLinks[i] = hyperLinks[i];
		}
	}
		
	/**
	 * remove a javascript listener
	 */
	public final void removeJSListener(jiJavaScriptListener listener)
	{
		// Safe to call before any listener has been added.
		if (jsListeners != null && jsListeners.contains(listener))
		{
			jsListeners.remove(listener);
		}
	}
	
	/**
	 * pass an event listener
	 */
	public final void addJSListener(jiJavaScriptListener listener)
	{
		// The listener list is created on first use, and a listener already in it is not added
		// again.
		if (jsListeners == null)
		{
			jsListeners = new ArrayList<jiJavaScriptListener>();
		}
		
		if (!jsListeners.contains(listener))
		{
			jsListeners.add(listener);	
		}
	}

	public final String fireJSEvent(
	    Object source, 
	    int id, 
	    String message, 
	    int page, 
	    int pageCount, 
	    int startX, 
	    int startY)
	{
		return fireJSEvent(source, id,  
		    message, page, pageCount, startX, startY, null, null);
	}	
	
	//fire a javascript event
	public final String fireJSEvent(Object source, int id, 
	    String message, int page, int pageCount, int startX, 
	    int startY, String customServerResponse, 
	    JavaScriptEventCallback callback)
	{
		// The resolution stays -1 when the page has no image header.
		double xResolution = -1.0;
		double yResolution = -1.0;
		jiImageHeaderInterface imh = getImageHeader(page, false);
		
		if (imh != null)
		{
			xResolution = imh.getXResolution();
			yResolution = imh.getYResolution();
		}
		
		switch (id)
		{
			//events whose message is passed unchanged
			case 11:
			case 23:
			case 24:
			case 25:
			case 26:
			case 28:
			case 29:
			case 51:
			case 59:
			case 60:
			case 65:
			case 66:
			case 67:
			case 72:
			case 73:
				return fireJSEvent(
				    new jiJavaScriptEvent(source, id, page, message, 
	    		    jiUtil.getCurrentKey(), xResolution, yResolution),
	    		    startX, startY, false);
			//events that may carry a custom server response
			case 48:
			case 52:
				jiJavaScriptEvent event = new jiJavaScriptEvent(source, id, page, message, 
	    		    jiUtil.getCurrentKey(), xResolution, yResolution);
				if (customServerResponse != null)
				{
					event.addParameter("customServerResponse", customServerResponse);
				}
	    		return fireJSEvent(event, startX, startY, false);
			// Cases 69 to 71 read the drag rectangle from document, so document must not be null.
			// Case 69 sends a size of 0 by 0 with the origin only.
			case 69:
				message = message + ": page "+page+ " of "+pageCount;
				return fireJSEvent(
				    new jiJavaScriptEvent(source, id, page, message, 
	    		    jiUtil.getCurrentKey(), xResolution, yResolution, 0, 0,
	    		    document.getDragRectangleOrigin()), startX, startY, false);	
			case 70:
				message = message + ": page "+page+ " of "+pageCount;
				return fireJSEvent(
				    new jiJavaScriptEvent(source, id, page, message, 
	    		    jiUtil.getCurrentKey(), xResolution, yResolution, 
	    		    document.getDragRectangle().width, 
	    		    document.getDragRectangle().height,
	    		    document.getDragRectangleOrigin()), startX, startY, false);	
			case 71:
				message = message + ": page "+page+ " of "+pageCount;
				return fireJSEvent(
				    new jiJavaScriptEvent(source, id, page, message, 
	    		    jiUtil.getCurrentKey(), xResolution, yResolution, 
	    		    document.getDragRectangle().width, 
	    		    document.getDragRectangle().height,
	    		    document.getDragRectangleOrigin(),
	    		    document.getDragRectangleEndStatus()), startX, startY, false);	
			// Only this branch appends the page text and attaches the callback. For example,
			// message "x" on page 2 of 5 becomes "x: page 2 of 5". The other branches drop the
			// callback.
			default:
			    jiJavaScriptEvent jsEvent = new jiJavaScriptEvent(source, id, page, 
		            message + ": page "+page+ " of "+pageCount, jiUtil.getCurrentKey(), 
		            xResolution, yResolution);
				jsEvent.setCallback(callback);
				return fireJSEvent(jsEvent, startX, startY, false);
		}
	}
			
	
	private boolean isVetoJSEvent(Object source, int id, int jsEventId)
	{
		boolean isVeto = false;
		
		//veto if annotations have not been saved
		switch (id)
		{
			case 24:
			case 33:			
				isVeto = isAnnotationsChanged();
				break;
			case 30:	
			case 32:
				isVeto = annotationUpdatedEventAlreadyFired;
				break;
		}
				
		return isVeto;
	}	
	
	//fire a javascript event
	public final String fireJSEvent_JSON(Object source, 
	    int id, 
	    String message, 
	    int page, 
	    int pageCount, 
	    int startX, 
	    int startY,
	    List<jiNameValue> parameters,
	    JavaScriptEventCallback callback)
	{
		double xResolution = -1.0;
		double yResolution = -1.0;
		jiImageHeaderInterface imh = getImageHeader(page, false);
		
		if (imh != null)
		{
			xResolution = imh.getXResolution();
			yResolution = imh.getYResolution();
		}
		
		jiJavaScriptEvent event = new jiJavaScriptEvent(source, id, page, message, 
	    		    jiUtil.getCurrentKey(), xResolution, yResolution);
		event.setCallback(callback);
		// Parameters are added in list order, and a null list adds none.
		if (parameters != null)
		{
		    for (jiNameValue nv : parameters)
		    {
		        event.addParameter(nv.getName(), nv.getValue());
		    }
		}
		return fireJSEvent(event, startX, startY, false);		
	}
	
	private boolean processKeys = true;		//process keys
	
	//set whether keys are processed
	public final void setProcessKeys(boolean processKeys)
	{
		this.processKeys = processKeys;
	}
		
	private boolean trackMouseMove;
	
	//whether to send mouse move events - default is false
	public void setTrackMouseMove(boolean trackMouseMove)
	{
		this.trackMouseMove = trackMouseMove;
	}
		
	protected final String fireJSEvent(jiJavaScriptEvent event, 
	    int startX, int startY, boolean vetoOnly)
	{
		if (jsEventsEnabled)
		{
			try
			{
				//mouse move events only when tracked
				if (event.getId() == 68 && !trackMouseMove) return null;
					 
				boolean fireEvent = true;
				boolean prefetch = false;
									
				//open event is fired once per allowance
				if (event.getId() == 5)
				{
					if (allowFireOpen)
					{
						allowFireOpen = false;	
					}
					else return null;
				}

				if (event.getId() == 9) 
				{
					prefetch = true;
				}
				
				//events positioned on the image or thumbnails
				if (event.getId() == 7
					|| event.getId() == 8
					|| event.getId() == 68
					|| event.getId() == 14
					|| event.getId() == 15
					|| event.getId() == 69
					|| event.getId() == 70
					|| event.getId() == 71)
				{
					try
					{
						// Positioned events are dropped when no document is open, unless only a
						// veto check is wanted.
						if (!isDocumentOpen() && !vetoOnly)
						{
							fireEvent = false;
						}
						else
						{
							String sourceId = event.getSourceId();
							
							if (sourceId != null)
							{
								sourceId = sourceId.toLowerCase(Locale.ENGLISH);
							
								if (sourceId.toLowerCase(Locale.ENGLISH).equals("image"))
								{
									try
									{
										Point p = document.getImagePoint(startX, startY);
										// Takes the larger of the rendered size and the image
										// size. For example, with a render width of 800 and an
										// image width of 1200, x values up to 1200 pass. The
										// bounds include the edge, so p.x equal to maxWidth still
										// fires.
										int maxHeight = Math.max(document.getImageRenderHeight(), getImageHeight());
										int maxWidth = Math.max(document.getImageRenderWidth(), getImageWidth());
										
										if (p.x < 0) fireEvent = false;
										else if (p.x > maxWidth)  fireEvent = false;
										
										if (p.y < 0) fireEvent = false;
										else if (p.y > maxHeight)  fireEvent = false;
										
										if (fireEvent)
										{
											event.setPoint(p);
											event.setZoom(getZoom());
											event.setRotation(getRotation());
									
											event.setFilename(getCurrentPageObject());
										}
									}
									catch (Exception e)
									{
										jiLogManager.handleException(parentId, e);
									}
								}
								else if (sourceId.toLowerCase().equals("thumbs"))
								{
								    event.setPoint(document.getImagePoint(startX, startY));
									event.setZoom(getZoom());
									event.setRotation(getRotation());
									
									event.setFilename(getCurrentPageObject());							
								}
							}
						}
					}
					catch (Exception e)
					{
						jiLogManager.handleException(parentId, e);
					}
				}
				
				String vetoInfoReason = null;
				if (fireEvent) 
				{
					vetoInfoReason = fireJSEvent(event);
				}
				
				// The prefetch runs after the event has fired, whatever string it returned, and
				// lastPage records that page.
				if (prefetch)
				{
					performPrefetch(event.getPage(), false);	
					lastPage = event.getPage();
				}
				
				// Holds the veto or info string from the listeners, or null when the event was
				// suppressed.
				return vetoInfoReason;
			}
			catch (Exception e)
			{
				jiLogManager.handleException(parentId, e);
				return null;
			}
		}
		else return null;
	}
}
