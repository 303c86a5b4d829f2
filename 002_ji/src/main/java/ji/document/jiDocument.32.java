package ji.document;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.net.URL;
import ji.annotate.jiAnnotationItemDefaults;
import ji.awt.jiThread;
import ji.document.datasource.LocalDocumentSource;
import ji.document.datasource.jiDocumentDS;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiUpdatePanel;
import ji.logging.jiLogger;
import ji.net.jiSearchFeedbackServletCommunication;
import ji.util.CommonUtil;
import ji.util.jiUtil;
import ji.v1base.jiPanel;
import ji.v1event.jiCleanUp;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchEvent;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDispatcher;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiSearchListener;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class jiDocument extends jiPanel implements ActionListener, jiPageListener, jiStatusListener
	, jiDisplayListener, jiClipListener, jiJavaScriptListener, jiCleanUp, ItemListener, jiDispatchListener
	, jiDocumentListener, jiUpdatePanel, jiJavaScriptFirer, jiSearchCallback, jiSearchListener, jiDocumentDS
	, jiFilterContext, jiLogger
{
	protected final jiDocHandler document; /* document holder */

	// this document can go into external window (has window toolbar)
	boolean docIsNewWindow = false;

	private boolean appletStoppedFinally = false;

	/**
	 * This document is really closing
	 */
	private boolean closing = false;

	private boolean savingAnnotations = false;
	private boolean rememberNoSave;

	String parentId = null; /* unique id */

	private boolean appletStopped = false;

	jiDispatcher eventDispatcher;

	private jiThread burningThread;

	private boolean savingDocument = false;

	class jiBurnThread implements Runnable
	{
		boolean withWait = false;
		boolean promptUser = true;
		boolean closing = false;
		public jiBurnThread(boolean withWait,boolean promptUser,boolean closing)
		{
			this.withWait = withWait;
			this.promptUser = promptUser;
			this.closing = closing;
		}
		@Override
		public void run()
		{
			try {
				jiDocument.this.burnAnnotationsAction(withWait,promptUser);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally {
				// Cleared even when the burn throws, so a later burn can start a new thread.
				burningThread = null;
			}
		}
		
	}
	
	static public class PageLocator 
	{
		public LocalDocumentSource ds;
		public int pageNumber;
		/**
		 * Null until a caller sets it, and getMimetype returns it as is.
		 */
		public String localMimetype = null;
		public String getMimetype() { return localMimetype; }
		public LocalDocumentSource getDocumentSource() { return ds; }
	};
	
	class jiSaveAnnotations
	{
		boolean withPageList;
		Object curDoc;
		jiStatusListener listener;
		jiDocument parent;
		URL serverAHandler; boolean checkResponse;
		String params;
		String postPrefixIn;
		boolean promptUser;

		public jiSaveAnnotations(Object iCurDoc,jiStatusListener iListener
				,jiDocument iParent
				,URL iServerAHandler,String iParams,String iPostPrefixIn,boolean iCheckResponse
				,boolean promptUser,boolean withPageList)
		{
			this.withPageList = withPageList;
			curDoc = iCurDoc; listener = iListener; parent = iParent; serverAHandler = iServerAHandler;
			params = iParams; this.postPrefixIn = iPostPrefixIn; checkResponse = iCheckResponse;
			this.promptUser = promptUser;
		}

		public void doSend()
		{
			try {
				// With neither a String document nor a handler URL nothing is saved, but the
				// finally block still runs and clears savingAnnotations.
				if ((curDoc instanceof String) || (serverAHandler != null)){
					boolean autoSaveAnnotations = false;
					boolean promptToSave = true;
					boolean alwaysSaveAnnotations = isSet(jiDocumentConfig.ANNOTATION_SAVE_ALWAYS);
					// FileNet forces alwaysSaveAnnotations, which lets cansave hold after the
					// applet stopped, yet it also blocks the stopped-finally auto-save on the
					// prompt path.
					if (isFileNET()) alwaysSaveAnnotations = true;
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
						jiLogManager.logText(parentId,docIsNewWindow+": Applet stopped: "+appletStopped
								+" stopped finally: "+appletStoppedFinally);
					// If not prompt user
					if (!isSet(jiDocumentConfig.ANNOTATION_AUTO_PROMPT)
							&&!(parent.isAttachmentDocument() && parent.isNewWindow())
							){
						autoSaveAnnotations = false;
					}
					else if (!isSet(jiDocumentConfig.ANNOTATION_AUTO_SAVE) 
							&& (!appletStopped
							|| alwaysSaveAnnotations)
							){
						if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) 
							jiLogManager.logText(parentId,docIsNewWindow+": With prompt: "+promptToSave+", promptUser: "+promptUser);
						if (promptToSave) {
							if (promptUser) {
								if (!autoSaveAnnotations) {
									if (appletStoppedFinally) {
										if (!isFileNET()) {
											autoSaveAnnotations = true;
										}
									}
								}
								if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) 
									jiLogManager.logText(parentId,docIsNewWindow+": autosave2: "+autoSaveAnnotations);
								if (appletStopped && !autoSaveAnnotations) {
									// Records that the applet stopped without saving on this
									// prompted path.
									rememberNoSave = true;
								}
							}
						}
					} else {
						autoSaveAnnotations = true;
					}

					// After the applet stops, saving is allowed only when ANNOTATION_SAVE_ALWAYS
					// is set or the document is FileNet.
					boolean cansave = !appletStopped || alwaysSaveAnnotations;
					
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) 
						jiLogManager.logText(parentId,docIsNewWindow+": cansave: "+cansave+", appletStopped: "
							+appletStopped+", alwaysSaveAnnotations: "+alwaysSaveAnnotations);

					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) 
						jiLogManager.logText(parentId,docIsNewWindow+": Annotation save status: cs "+cansave+" ds "+autoSaveAnnotations);
					if (autoSaveAnnotations && cansave){
						if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) 
							jiLogManager.logText(parentId,docIsNewWindow+": Saving");
						parent.mergeAndSaveAnnotations(checkResponse);
					}
				}
			} catch (Exception e) {
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) 
					jiLogManager.logText(parentId,docIsNewWindow+": save ann failed");
				jiLogManager.handleException(parentId, e);
			}
			finally
			{
				// References are dropped before the wait below, so they are released even while
				// this thread blocks.
				curDoc = null;
				listener = null;
				parent = null;
				serverAHandler = null;
				params = null;
				postPrefixIn = null;
				// Wait for document save
				while (savingDocument)
				{
					// Polls every 10 ms with no timeout, so savingAnnotations stays true until
					// savingDocument clears, also after a failed save.
					jiBaseUtil.sleep(10,88,parentId);
				}
				// OK can allow
				savingAnnotations = false;
			}
		}
	}
	public class FindData {
		int nextFindId = 0;
		boolean hasFirstServerStatus = false;
		jiSearchingCriteria currentSearchingCriteria;
		jiSearchingCriteria finishedSearchCriteria;
		String lastMessage;
		public int start,end;
		
		public final synchronized void resetFind()
		{
			hasFirstServerStatus = false;
			// The running criteria is kept as finished, so getCurrentFindId still returns its id
			// after a reset.
			finishedSearchCriteria = currentSearchingCriteria;
			currentSearchingCriteria = null;
			lastMessage = null;
		}
		public final synchronized jiSearchingCriteria setNewFindCriteria(jiSearchCriteria criteria) 
		{
			int id;
			// Find server findids are negative
			if (CommonUtil.isServer())
			{
				// Server find ids run downward from -2 (-2, -3, -4, …) and client ids run upward
				// from 0, so an id never falls on -1, the "no find" value below.
				if (nextFindId > -2) nextFindId = -2;
				id = nextFindId;
				nextFindId--;
			}
			else {
				id = nextFindId;
				nextFindId++;
			}
			// Starting a new find drops the finished criteria and message, so only the new id is
			// reported from here on.
			finishedSearchCriteria = null;
			lastMessage = null;
			currentSearchingCriteria = new jiSearchingCriteria(criteria.getSearchText() , id);
			currentSearchingCriteria.setCaseSensitivity(criteria.isCaseSensitive());
			currentSearchingCriteria.setWholeWord(criteria.isWholeWord());
			currentSearchingCriteria.setMultiple(criteria.isMultiple());
			currentSearchingCriteria.setEncodeOnWire(criteria.isEncodeOnWire());
			return currentSearchingCriteria;
		}
		public synchronized boolean isCurrentFind(ji.filter.search.jiSearchCriteria criteria) {
			if (currentSearchingCriteria != null) {				
				return currentSearchingCriteria.equals(criteria);
			}
			return false;
		}
		public synchronized jiSearchingCriteria getCurrentSearchingCriteria() {
			return this.currentSearchingCriteria;
		}
		public synchronized jiSearchingCriteria getFinishedSearchCriteria() {
			return this.finishedSearchCriteria;
		}
		/**
		 * Get the localFindId value of either the last finished criteria or the current searching criteria
		 * 
		 * @return (current criteria's localFindId value)
		 */
		public synchronized int getCurrentFindId() {
			// Stays -1 only when there is neither a current nor a finished criteria.
			int localFindId = -1;
			jiSearchingCriteria criteria = getCurrentSearchingCriteria(); 
			if (criteria == null) {
				criteria = getFinishedSearchCriteria(); 
			}
			if (criteria != null) {
				localFindId = criteria.getLocalFindId();
			}
			return localFindId;
		}
		public String getLastServerMessage()
		{
			return lastMessage;
		}
	}
	class FindServerCancelThread implements Runnable
	{
		private final jiDocument parent;
		private final jiSearchingCriteria searchCriteria;
		
		FindServerCancelThread(jiDocument iParent,jiSearchingCriteria iSearchCriteria)
		{
			parent = iParent;
			searchCriteria = iSearchCriteria;
		}

		@Override
		public void run() {
			if (document.isDocumentSearchableOnServer())
			{
				URL serverSearchURL = parent.getServerSearchURL(searchCriteria,true);
				// Send cancel
				jiSearchFeedbackServletCommunication sfsc = 
					new jiSearchFeedbackServletCommunication(serverSearchURL,jiDocument.this,parentId);
				// When the cancel request cannot be sent, the search is ended locally through
				// findFinished instead.
				if (!sfsc.sendToServer(null,parent,false
					,null))
				{
					// Couldn't send
					jiDocument.this.findFinished(searchCriteria,-1,2);
				}
			}
		}
		
	}

	private class AnnotationActionEvent extends ActionEvent {
		private final jiAnnotationItemDefaults annDefaults;

		private AnnotationActionEvent(Object source, int id, String command,jiAnnotationItemDefaults iDefaults) {
			super(source, id, command);
			annDefaults = iDefaults;
		}

		/**
		 * @return the annDefaults
		 */
		private jiAnnotationItemDefaults getAnnotationDefaults() {
			return this.annDefaults;
		}
	}

	class jiPerformAction implements Runnable{
		String cmd;int modifiers;Point point; ActionEvent evt;
		public jiPerformAction(String iCmd,int  iModifiers, Point iPoint, ActionEvent iEvt){
			cmd = iCmd; modifiers = iModifiers; point = iPoint;
			evt = iEvt;
		}
		public void run(){
			try {
				performActionNow(cmd,modifiers,point,evt);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Fields are nulled after the action so the runnable holds no event or point once
				// it has run.
				cmd = null; point = null; evt = null;
			}
		}
	}
	class jiDocStatusListener implements jiStatusListener
	{
		public final void statusChanged(jiStatusEvent e)
		{
			// Consuming the event first means this listener handles it once even if it reaches it
			// again.
			if (!e.isConsumed(this))
			{
				e.consume(this);
				// Process dispatch events through handler, async
				if (jiUtil.isDispatchHandlerEnabled(jiDocument.this))
				{
					// With dispatch handling on but no dispatcher, the event is consumed and not
					// processed.
					if (eventDispatcher != null)
					{
						// The last argument is true only for status events with id 4.
						eventDispatcher.addToQueue(new jiDispatchEvent(this,e,e.getId() == 4));
					}
				}
				// Process synchronous
				else	
				{
					processDocStatusEvent(e);
				}
			}
		}
	}
	class jiAdjustControlsVisible
	{

		int pixelLimit = 32;
		boolean brightness = true,contrast = true,luminance = true;
		public jiAdjustControlsVisible(int iPixelLimit,boolean iBrightness,boolean iContrast,boolean iLuminance)
		{
			pixelLimit = iPixelLimit; brightness = iBrightness; contrast = iContrast; luminance = iLuminance;
		}
		/**
		 * Copies every setting, so changes to the copy leave the source unchanged.
		 */
		public jiAdjustControlsVisible(jiAdjustControlsVisible ac)
		{
			pixelLimit = ac.pixelLimit; brightness = ac.brightness; contrast = ac.contrast;
			luminance = ac.luminance;
		}
	}
}
