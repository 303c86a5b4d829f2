package ji.document;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import ji.annotate.jiAnnotateUtils;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotations;
import ji.document.datasource.jiDocumentDS;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiUpdatePanel;
import ji.logging.jiLogger;
import ji.res.jiMsg;
import ji.util.jiConfig;
import ji.util.jiRangeParser;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiCleanUp;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchEvent;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiSearchListener;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.ProductBranding;

public class jiDocument extends jiPanel implements 
         ActionListener,jiPageListener,jiStatusListener,jiDisplayListener,
		 jiClipListener,jiJavaScriptListener,jiCleanUp,ItemListener,jiDispatchListener,
		 jiDocumentListener,jiUpdatePanel,jiJavaScriptFirer,jiSearchCallback,jiSearchListener,
		 jiDocumentDS,jiFilterContext,jiLogger {
   protected final jiDocHandler	document;
   private boolean 			showAnnotationsToolbar;
   
   boolean		docIsNewWindow;			// true when the document runs in a new window
   private boolean 		jbInitInProgress;
   private boolean		initialised;
   private boolean		stopping;
   private boolean		stopped;
   private boolean		annotationsRetrieved;
   private boolean		allowSysColor = true;				

   /**
    * Each listener instance handles an event only once, since the event is marked consumed before
    * any work. With dispatch handling on, the event is queued, and the third argument is true only
    * for status id 4; with it off, the event is processed at once.
    */
   class jiDocStatusListener implements jiStatusListener {
      @Override
      public final void statusChanged(jiStatusEvent event) {
	     if(!event.isConsumed(this)) {
		    event.consume(this);
		    if(jiUtil.isDispatchHandlerEnabled(jiDocument.this)) {
			   if(jiDocument.this.eventDispatcher!=null)
			      jiDocument.this.eventDispatcher.addToQueue(new jiDispatchEvent(this,event,event.getId()==4));
		    } else jiDocument.this.processDocStatusEvent(event);
	     }
      }
   }

   /**
    * Local FileNET documents need local annotations to be allowed. Attachment documents defer to
    * the attachment setting.
    */
   private boolean internalIsAnnotate() {
	  if(isFileNET() && docIsLocal && !isAllowLocalAnnots())
		 return(false);
	  if(isAttachmentDocument())
		 return(isAttachmentAnnots(docIsLocal));
	  return(true);
   }

   /**
    * In the old tests, && binds before ||, so for FileNET a document that allows local annotations
    * passes without a licence check. In the new tests the licence is always required.
    */
   private final boolean isAnnotateOK() {
	  if(isSet(jiDocumentConfig.OLD_ANNOTATIONTESTS)) {
		 if(isFileNET())
			return(!docIsLocal && jiUtil2.isAnnotLicAvailable(parentId) || isAllowLocalAnnots());
		 return(jiUtil2.isAnnotLicAvailable(parentId));
	  }
	  if(jiUtil2.isAnnotLicAvailable(parentId)) {
		 if(isFileNET() && docIsLocal && !isAllowLocalAnnots())
			return(false);
		 return(true);
	  }
	  return(false);
   }

   public final boolean isAnnotateEditAllowed() {
	  if(isSet(jiDocumentConfig.OLD_ANNOTATIONTESTS)) {
		 if(isFileNET()) {
			if(isAttachmentDocument())
			   return(!docIsLocal && isAttachmentAnnots(docIsLocal) && jiUtil2.isAnnotateAllowed(parentId));
			// This reads as (not local and edit allowed by the document) or local annotations
			// allowed.
			return(!docIsLocal && document.isAnnotateEditAllowed() || isAllowLocalAnnots());
		 }
		 if(isAttachmentDocument())
			return(isAttachmentAnnots(docIsLocal));
		 return(document.isAnnotateEditAllowed());
	  }
	  if(document.isAnnotateEditAllowed())
		 return(internalIsAnnotate());
	  return(false);
   }

   protected final void setAnnotationsRetrieved(boolean flag) {
	  annotationsRetrieved = flag;
   }

   protected final boolean isAnnotationsRetrieved() {
	  return(annotationsRetrieved);
   }
   
   private boolean			annotationsChanged;
   private boolean			annotationUpdatedEventAlreadyFired;
   private boolean			annotationsChangedAtLeastOnce;
   private boolean			appletClosing;
   private boolean			maintaintRestore = true;
    
   /**
    * Releases the restore copy. If annotations were marked changed and maintaintRestore is set,
    * the following setAnnotationsChanged(false) takes a fresh copy through initAnnotCopy.
    */
   public final void clearAnnotationRestore() {
	try {
	   if(annotationCopy!=null) {
	      annotationCopy.releaseResources();
	      annotationCopy = null;
	      setAnnotationsChanged			    (false);
	   }
	} catch(Exception e) {
	   jiLogManager.handleException(parentId,e);
	}
   }

   /**
    * The cached flag is refreshed from isAnnotationsReallyUpdated on every call, so a value stored
    * by setAnnotationsChanged can be replaced here.
    */
   protected final boolean isAnnotationsChanged() {
      annotationsChanged = isAnnotationsReallyUpdated();
      return(annotationsChanged);
   }

   private final void setAnnotationRestoreCopy(jiAnnotations annots) {
	  annotationCopy = annots;
   }

   private final jiAnnotations getAnnotationRestoreCopy() {
	  return(annotationCopy);
   }

   protected jiAnnotations		annotationCopy;
   private Object				annotationsSource;
   
   /**
    * Sets the changed flag. When it turns on, the annotations-updated event (32) fires once per
    * change cycle. With JS_ANNOTATIONUPDATED_ONSAVEABLEONLY it fires only if a real update is also
    * detected; otherwise it fires only on a false-to-true change.
    */
   protected final void setAnnotationsChanged(boolean flag) {
	boolean saveChanged = annotationsChanged;
	annotationsChanged = flag;
	if(flag) {
	   annotationsChangedAtLeastOnce = true;
	   annotationsRetrieved			 = false;

	   boolean fireEvent = false;
	   if(jiConfig.isSet(jiConfig.JS_ANNOTATIONUPDATED_ONSAVEABLEONLY, parentId)) {
		  if(!annotationUpdatedEventAlreadyFired) {
			 // This call also overwrites annotationsChanged with the result of
			 // isAnnotationsReallyUpdated.
			 if(isAnnotationsChanged())
				fireEvent = true;
		  }
	   } else {
		  if(!saveChanged)
		     fireEvent = true;
	   }
	   
	   if(fireEvent) {
		  annotationUpdatedEventAlreadyFired = true;
		  fireJSEvent(this,32,"annotations updated",getPage(),getNumPages(),0,0);
	   }
	} else {
	   // Clearing re-arms the event, drops the tracked pages and resets the document flag.
	   annotationUpdatedEventAlreadyFired = false;
	   try {
	      if(annotatePagesUpdated!=null)
		     annotatePagesUpdated = null;
		  if(document!=null)
		     document.setAnnotationsChanged(false);
		  // Take a new restore baseline only if annotations had been marked changed.
		  if(maintaintRestore && saveChanged)
		     initAnnotCopy();
	   } catch(Exception e) {
		  jiLogManager.handleException(parentId,e);
	   }
	}
   }

   /**
    * Reloads the attachment's annotations only at ATTACHMENT_ANNOTATIONS level 2. Streaming is
    * passed as false.
    */
   public final void syncAnnotationsDisplayed() {
	  if(jiDocumentConfig.isSet(parentId,jiDocumentConfig.ATTACHMENT_ANNOTATIONS,2)) {
		 document.setAnnotations(annotations.getAnnotations(this,attachmentId),annotationsSource,false);
		 enableAnnotationButtons();
	  }
   }

   /**
    * Changed pages are stored for streamed undo before the list is dropped and the changed state
    * is cleared.
    */
   public final void clearUpdatedAnnotationPagesWithUpdate() {
	try {
	   if(jiConfig.isSet(jiConfig.ANNOTATION_STREAMING_UNDO,parentId) && jiUtil2.isAnnotationStreamEnabled(parentId))
		  jiAnnotateUtils.storeChangedAnnotations(getUpdatedAnnotationPages(),this,parentId);
	   annotatePagesUpdated = null;
	   setAnnotationsChanged(false);
	   enableAnnotationButtons();
	} catch(Exception e) {
	   jiLogManager.handleException(parentId,e);
	}
   }

   /**
    * Pages are recorded only when annotation streaming is enabled. The list is created on first
    * use and may hold the same page more than once.
    */
   public final void rememberUpdatedAnnotationPage(int page) {
	  // Note: we do not remember every time annotations changed,
	  // only when some are actually updated.
	  if(jiUtil2.isAnnotationStreamEnabled(parentId)) {
	     if(annotatePagesUpdated==null)
		    annotatePagesUpdated = new ArrayList<>();
		 annotatePagesUpdated.add(Integer.valueOf(page));
      }
   }

   private final boolean isUpdatedAnnotationPages() {
	   return(annotatePagesUpdated != null && !annotatePagesUpdated.isEmpty());
   }

   public final List<Integer> getUpdatedAnnotationPages() {
	   return (annotatePagesUpdated);
   }
   
   protected final void initAnnotCopy() {
	  try {
	     if(document!=null)
	        annotationCopy = document.getAnnotationsCopy();
	  } catch(Exception e) {
	     jiLogManager.handleException(parentId,e);
	  }
   }

   /**
    * Reverts the annotations to the copy taken at the last clear point. Nothing happens unless
    * editing is allowed, a copy exists and isAnnotationsChanged reports a change.
    */
   private final void restoreAnnotations() {
	 try {
	    if(isAnnotateAllowed() && isAnnotateEditAllowed() && annotationCopy!=null) {
		   if(isAnnotationsChanged()) {
			  clearThumbs();
			  ji.annotate.api.jiAnnotations anns = getAnnotations();
			  boolean [] pageFlags = new boolean[getNumPages()];
			  Vector pagesToUpdate = new Vector();
			  int page;
	
			  // Identify pages to rebuild
			  boolean saveRotation = isFileNET() && isSet(jiDocumentConfig.FILENET_SAVE_IMAGEROTATION);
			  Vector allRots = null;
			  // Collect the pages to redraw before the copy is applied, since the status of each
			  // annotation is read from the current set. Page numbers are 1-based, so page 3 sets
			  // pageFlags[2]; -1, -2 and -3 are skipped, and each page is queued only once.
			  for(int i=0; i < anns.getCount(); i++) {
				  jiAnnotationItem ann = (jiAnnotationItem)anns.getAnnotationAt(i);
				  page = ann.getPageNumber(-1);
				  // Page rotation annotations are kept aside and never queued as pages to redraw.
				  if(ann.isPageRotationAnnotation()) {
					 if(allRots==null)
						allRots = new Vector();
					 allRots.addElement(ann);
				  } else {
	                 if(ann.getStatus()!=0 &&
	                    page!=-1 && page!=-2 &&
						page!=-3 && !pageFlags[page-1] && (page!=-1)) {
	                    pageFlags[page-1] = true;
	                    pagesToUpdate.addElement(Integer.valueOf(page));
	                 }
				  }
			  }
			  // Streamed undo must restore from the tracked page list before that list is dropped.
			  if(jiConfig.isSet(jiConfig.ANNOTATION_STREAMING_UNDO,parentId) && jiUtil2.isAnnotationStreamEnabled(parentId)) {
				 jiAnnotateUtils.restoreChangedAnnotations(getUpdatedAnnotationPages(),this,parentId);
				 annotatePagesUpdated = null;
			  }

		      boolean streamAnnotations = jiUtil2.isAnnotationStreamEnabled(parentId);
	   	      document.setAnnotations(annotationCopy,annotationsSource,streamAnnotations);
			  // Reapply only rotations that differ from their original after setAnnotations has
			  // replaced the set, then regenerate so the rotation shows.
			  if(saveRotation) {
				 // Now restore rotation annotations on top
				 jiAnnotationItem ann;
				 if(allRots!=null) {
					for(int i=0; i < allRots.size(); i++) {
						ann = (jiAnnotationItem)allRots.get(i);
						if(ann.getRotation()!=ann.getOriginalRotation())
		 		           document.setPageRotationAnnotation(ann);
					}
				 }
				 document.generate();
			  }

			  if(isWorksheetDocument()) {
			     if(jiDocumentConfig.isSet(parentId,jiDocumentConfig.EXCEL_HIDDEN_CELLS_SUPPORT) && !isShowHiddenCells())
				    adjustAnnotationsForHiddenCells((jiAnnotations)getAnnotations(),true);
			     if(!isSheetViewMode()) {
			        switchToPageModeAnnotations();
				    document.generate();
				 }
			  }
	
			  // Clear the changed state before the thumbnails refresh and before the restored
			  // event fires.
			  setAnnotationsChanged(false);
			  enableAnnotationButtons();

			  if(pagesToUpdate!=null)
		         updateThumbnails(pagesToUpdate.iterator(),true);
			  fireJSEvent(this,33,"annotations restored",getPage(),getNumPages(),0,0);
		   }
		}
	 } catch(Exception e) {
	    jiLogManager.handleException(parentId,e);
	 }
   }

   public final jiAnnotationItem getFullPageRotationAnnotation(int page, boolean removeFromAnnots) {
	  return(document.getFullPageRotationAnnotation(page,removeFromAnnots));
   }

   /**
    * Builds a page list such as "2,5,7" from pages 2, 5 and 7 and sends a delayed bulk display
    * event (72) for those ranges. Any negative page stops the scan and sends event 28 instead. If
    * no page is collected, no event is sent.
    */
   public final void updateThumbnails(Iterator<Integer> i, boolean useImagesOverride) {
	  // Note-the JS EVENT is for displayUpdate - so DO NOT UPDATE HERE!
	  jiDisplayEvent displayEvent = null;
	   
	  Object object = null;
	  Integer pagei;
	  int     pageno;
	  String  pages = "";
	  
	  if(i!=null) {
		 while(i.hasNext()) {
			pagei = (Integer)i.next();
			if(pagei!=null) {
			   pageno = pagei.intValue();
			   if(pageno >= 0)
				  pages += ((int)pageno)+",";
			   else {
			      displayEvent = new jiDisplayEvent(this,28,-1);
			      break;
			   }
			}
		 }
	  }
	  if(displayEvent==null) {
		 // nothing to update
		 if(pages.length()==0)
			return;
	  	 // Strip the trailing comma before range parsing.
	  	 pages = pages.substring(0,pages.length()-1);
	  	
	  	 jiRangeParser prg = new jiRangeParser(pages);
	  	 displayEvent = new jiDisplayEvent(this,72,-1);
		 object = displayEvent.createBulkObject(prg.getRangeIterator(),true);
	  	 displayEvent.setObject(object);
		 displayEvent.setDelayed(true);
	  }
	  displayUpdate(displayEvent);
   }

   public static final Dimension getAnnotationNoteSize() {
	 return(new Dimension(jiUtil.getNoteWidth(),jiUtil.getNoteHeight()));
   }
   public static final void setAnnotationNoteSize(Dimension textSize) {
	  jiUtil.setNoteSize(textSize);
   }
   public static final void setAnnotationNoteSize(double fontSizeWidth, double fontSizeHeight) {
      jiUtil.setNoteSize(fontSizeWidth,fontSizeHeight);
   }

   jiDocAnnotation			docAnnot;
   String					parentId;
   private String           attachmentId;   

   private boolean			allowAnnotationKeys = true;
   public void setAnnotationKeys(boolean flag) {
	  allowAnnotationKeys = flag;
   }
   public boolean isAnnotationKeys() {
	  return(allowAnnotationKeys);
   }
   
   private boolean			docIsLocal;

   private List<Integer>	     annotatePagesUpdated;
   
   private ClientInterfaceLayer	clientInterface;

   private jiAnnotations		 annotations;     
   
   /**
    * Keys are refused when annotation keys are off or the check throws. Key details are logged
    * only with key tracing on.
    */
   private boolean isProcessAnnotationKey(KeyEvent event) {
	 try {
		if(!allowAnnotationKeys)
		   return(false);
		boolean isOK = document.isProcessAnnotationKey(event);
		if(isOK) {
		   if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_KEYS)) {
			  if(event.getModifiers()!=0)
				 jiLogManager.logText(parentId,docIsNewWindow+": KeyPressed: "+event.getKeyCode()+"("+KeyEvent.getKeyModifiersText(event.getModifiers())+"/"+event.getKeyChar()+"-"+ KeyEvent.getKeyText(event.getKeyCode())+")");
			  else jiLogManager.logText(parentId,docIsNewWindow+": KeyPressed: "+event.getKeyCode()+"("+event.getKeyChar()+"-"+ KeyEvent.getKeyText(event.getKeyCode())+")");
		   }
		}
		return(isOK);
	 } catch(Exception e) {
		return(false);
	 }
   }
   
   private boolean isSelectingAnnotation() {
	  try {
		 return(document.isSelectingAnnotation());
	  } catch(Exception e) {
		 return(false);
	  }
   }
   
   /**
    * Turning selection on starts annselect only if annotations exist and none is already being
    * selected. Otherwise the drawing is refreshed. Turning it off ends the current annotation
    * before ending the selection.
    */
   private final void setAnnotationSelection(boolean flag) {
     try {
	    if(isAnnotationEditor()) {
			if(flag) {
			   if(hasSomeAnnotations()) {
		          if(!isSelectingAnnotation()) {
		             docAnnot.startAnnotationId("annselect",new Point(0,0));
					 docAnnot.handleAnnotationControl(15,null,null,new Point(0,0),0,null,null,null,null);
				  } else showDrawAnnotation();
			    }
			} else {
			   docAnnot.endAnnotation();
			   endAnnotationSelection();
			   showDrawAnnotation();
			}
		}			 
	 } catch(Exception e_grp) {
		jiLogManager.handleException(parentId,e_grp);
	 }
   }
   
   private final boolean isSustainAnnotation() {
     try {
	    return(document.isSustainAnnotation());
	 } catch(Exception e_grp) {
		jiLogManager.handleException(parentId,e_grp);
		return(false);
	 }
   }

   private final void endAnnotationSelection() {
	 try {
		document.endAnnotationSelection();
	 } catch(Exception e_grp) {
		jiLogManager.handleException(parentId,e_grp);
	 }
   }
   
   /**
    * Treated as folded when there are no preferences or reading them fails.
    */
   private final boolean isAnnotsFolded() {
	 boolean isFolded = true;
	 try {
	    if(getPrefs()==null)
	 	   isFolded = true;
	    else isFolded = getPrefs().getToolPanel3Fold(false);
	 } catch(Exception e) {
		jiLogManager.handleException(parentId,e);
	 }
	 return(isFolded);
   }
   
   private final void setAnnotationEditor(boolean flag, boolean alwaysDo, boolean saveInProps) {
     try {
	   // Applies the editor state only when it changes, unless alwaysDo forces it.
	   boolean processIt = (document.isAnnotationEditor()!=flag || alwaysDo) ? true : false;
	   int     toolPanel1Position = 0;
	   int     toolPanel2Position = 0;
	   if(processIt) {
		  showAnnotationsToolbar = flag;
          setAnnotationsEditingMode(flag);
		  document.setAnnotationEditor(flag);
	   }
	 } catch(Exception e_grp) {
		jiLogManager.handleException(parentId,e_grp);
	 }
   }
   
   /**
    * Returns false when editing is not allowed or the document throws.
    */
   private final boolean isAnnotationEditor() {
	 try {
	    if(!isAnnotateEditAllowed())
	       return(false);
		return(document.isAnnotationEditor());
	 } catch(Exception e_grp) {
		return(false);
	 }
   }
   
   private final boolean hasSomeAnnotationsOnPage(int page) {
	 try {
	    if(!isAnnotateEditAllowed())
	       return(false);
		return(document.hasSomeAnnotationsOnPage(page));
	 } catch(Exception e_grp) {
		return(false);
	 }
   }
   
   private final boolean hasSomeAnnotations() {
	   return(hasSomeAnnotations(false));
   }

   /**
    * Returns false when editing is not allowed or the query throws. allAnnotations is passed
    * through unchanged.
    */
   private final boolean hasSomeAnnotations(boolean allAnnotations) {
	 try {
	    if(!isAnnotateEditAllowed())
	       return(false);
		return(document.hasSomeAnnotations(allAnnotations));
	 } catch(Exception e_grp) {
		return(false);
	 }
   }
   
   private final void hideRetrievalText(long delay) {
	 hideRetrievalText(false,delay);
   }
   
   private final void hideRetrievalText(boolean forceHide) {
       hideRetrievalText(forceHide,0L);
   }

   private final void hideRetrievalText(boolean forceHide, long delay) {
   }
   
   /**
    * Runs its body only once. initialised is set before the try, so a failed init is not retried.
    */
   protected void jbInit() throws Exception {
	  if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
		 jiLogManager.logText(parentId,docIsNewWindow+": jbInit0");
	  if(initialised) {
	  } else {
	     // Only the first document to initialise claims the focus parent id.
	     if(jiUtil.getFocusParentId()==null)
		    jiUtil.setFocusParentId(parentId);    
	     initialised = true;
    	        
	     try {
		    ProductBranding.setV1Loading(true);
	  	 
			jbInitInProgress = true;
		 
			// Wait for any previous thread before the stop and closing flags are reset.
			waitForPrevThread();

			appletClosing  			= false;
   		    stopped		   			= false;
	   	    stopping	   			= false;

			if(!docIsNewWindow && allowSysColor)
			   jiUtil2.applyBackground(this,parentId); 

   		    setVisibleImageKeys(true,true,true,true,true,true,true,true,true,true,true);
		    setLayout(null);
		    if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
		       jiLogManager.logText(parentId,"jiDoc - jb2");
  
		    // The image handler - let it do its own business here...
		    if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
			   jiLogManager.logText(parentId,docIsNewWindow+": jiDoc - init step 2");
		    document.initGUI();		   				// internal GUI for document
		    document.seNewWindow(docIsNewWindow);

	 	    if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
       		   jiLogManager.logText(parentId,"jiDoc - jb3");
		    try {
   			   document.setStopping(false);
		    } catch(Exception ex_z) {
		       jiLogManager.handleException(parentId,ex_z);
		    }
		    if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
		      	jiLogManager.logText(parentId,"jiDoc - jb31");
	  
		    // Status events pass through the wrapper so they can be queued on the dispatcher. The
		    // other listeners receive this object directly.
		    document.addjiStatusListener	  (new jiDocStatusListener());
		    document.addjiPageListener	      (this);
		    document.addjiDisplayListener     (this);
		    document.addjiClipListener        (this);
		    document.addJSListenerImage		  (this);

 		    if(!docIsNewWindow)
 			   jiUtil2.addJSListenerToFocusManager(parentId,this);

		    if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
		       jiLogManager.logText(parentId,"jiDoc - jb33");
		   
		       init(jiDocumentConfig.SHOW_FOCUS_BORDER,false);
	             
			     setFocusBorder(isSet(jiDocumentConfig.SHOW_FOCUS_BORDER));

		       if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
		         	jiLogManager.logText(parentId,"jiDoc - jb34");
                
		       add(document);
                
		       setInsets(new Insets(0,0,0,0));
                
		       if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
		      	jiLogManager.logText(parentId,"jiDoc - jb4");

		       // Preference defaults: 120x120 thumbnails, white background, black foreground.
		       setThumbnailSize  (getPrefs().getThumbsSize	   (new Dimension(120,120)));
	           setImageBackColor (getPrefs().getImageBackColor (Color.white));
	           setImageForeColor (getPrefs().getImageForeColor (Color.black));

	           setPrintOriginalSize(getPrefs().getPrintOriginalSize(false));
	           // The mono print preference is applied only when mono printing is possible.
	           if(isCanPrintMono())
	              setPrintMono(getPrefs().getPrintMono			(false));

	           if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
		          jiLogManager.logText(parentId,"jiDoc - jb8");

		    createAdjustTool(parentId);
		    // docAnnot stays null until this point, and the selection methods use it.
		    docAnnot = new jiDocAnnotation(this,parentId);
		    
		    clientInterface = new ClientInterfaceLayer(this);
		    if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
			   jiLogManager.logText(parentId,"jiDoc - init done");
        } finally {
		   // Clear the loading state even when initialisation throws.
		   jbInitInProgress = false;
		   ProductBranding.setV1Loading(false);
	    }

	    if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
			jiLogManager.logText(parentId,"jiDoc - jb9");
	  }
   }
    
   String strRes(int resId) {
	 return(jiMsg.strRes(resId,parentId));
   }
   private String strConversion(String msg) {
	 return(jiUtil.convertNumbers(msg));
   }
}
