package ji.net;

import java.net.URL;

import ji.v1event.jiFeedbackEvent;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

/**
 * The feedback of a burn (redaction) request: progress and outcome reported as status events.
 */
public class jiAnnotationBurnServletFeedback extends jiFeedbackServletCommunication
{
	public jiAnnotationBurnServletFeedback(URL url, jiStatusListener listener, String cacheId)
	{
		super(url, listener, cacheId);
	}

	/** Progress goes to the status listener as percent; every feedback also goes to the feedback listeners. */
	@Override
	public void fireFeedback(int feedbackType, int percent, String msg)
	{
		if (feedbackType == jiFeedbackEvent.INIT && listener != null)
		{
			setStatus(jiStatusEvent.PROGRESS, "" + percent, percent, false, false);
		}
		super.fireFeedback(feedbackType, percent, msg);
	}

	@Override
	protected String getLogPrefix()
	{
		return "Burn";
	}
}
