/*
 * Adapts a polling worker client to a viewer document while annotations are burned. before
 * disables the document and stops the retrieval text from being hidden, saving the old flag.
 * guaranteedAfter restores that flag, posts status event 10 and re-enables the document. Each
 * WorkingStatus update becomes retrieval text and a status event carrying its percent. Errors
 * raise JS event 52.
 */
package ji.document;

import java.net.URL;

import ji.annotate.jiWrappedXMLAnnotationEncoder;
import ji.util.jiUtil2;
import ji.v1event.jiStatusEvent;
import ji.worker.ErrorWorkerStatus;
import ji.worker.WorkerStatus;
import ji.worker.WorkingStatus;

import valritor.logging.jiLogManager;

/**
 * Implementation that polls a worker service for status on annotation burn.
 */
public abstract class jiPollingWorkerClient extends PollingWorkerClient
{
	protected final jiDocument myParent;
	
	public jiPollingWorkerClient(jiDocument aParent, URL redactHost)
	{
		super(redactHost, aParent.getParentId());
		myParent = aParent;
	}
	
	protected void sendFeedback(WorkerStatus status)
	{
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
		{
			String message = "ViewONE PollingClient: " + status.getLogMessage();
			jiLogManager.logText(parentId, myParent.docIsNewWindow + ": " + message);
		}
		if (status instanceof WorkingStatus)
		{
			WorkingStatus s = (WorkingStatus)status;
			String message = s.getMessage();
			jiUtil2.setRetrievalText(message);
			// The cast truncates, so 42.9 percent is shown as 42.
			int percent = (int)s.getPercentComplete();
			myParent.document.setStatus(new jiStatusEvent(this, 17, message, percent));
		}
	}
	
	protected int getReadTimeout()
	{
		return jiDocumentConfig.getInt(parentId, jiDocumentConfig.REDACTION_HTTP_READTIMEOUT);
	}
	
	/**
	 * Holds the value saved by before so that guaranteedAfter can restore it. If before has not
	 * run, the field's default of false is restored.
	 */
	private boolean oldAllowHideRetrievalText;
	protected void before()
	{
		oldAllowHideRetrievalText = myParent.allowHideRetrievalText;
		myParent.allowHideRetrievalText = false;
		myParent.setEnabled(false);
	}
	
	protected void guaranteedAfter()
	{
		myParent.allowHideRetrievalText = oldAllowHideRetrievalText;
		myParent.statusChanged(new jiStatusEvent(this, 10));
		myParent.setEnabled(true);
	}
	
	/**
	 * Cleared at the start of each poll and reported by isLoop.
	 */
	private boolean loop;
	protected void beforeEach()
	{
		loop = false;
	}
		
	protected abstract jiWrappedXMLAnnotationEncoder getAnnotationEncoder();
	
	protected boolean isLoop()
	{
		return loop;
	}
	
	protected boolean isGZip()
	{
		return myParent.isSet(jiDocumentConfig.ANNOTATION_BURN_COMPRESSXML);
	}
	
	protected void error(ErrorWorkerStatus status)
	{
		// A null status still fires the failure event, just without a message.
		if (status == null)
		{
			myParent.fireJSEvent(this, 52, "annotationburn: failed", -1, -1, 0, 0, null, null);
		}
		else
		{
			String message = status.getMessage();
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
			{
				jiLogManager.logText(parentId, "Redaction Failed: " + status.getLogMessage());
				jiLogManager.logText(parentId, "Redaction Failed: " + message);
			}
			myParent.fireJSEvent(this, 52, "annotationburn: failed", -1, -1, 0, 0, message, null);
		}
	}
}
