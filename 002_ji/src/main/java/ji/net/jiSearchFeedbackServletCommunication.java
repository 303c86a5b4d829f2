package ji.net;

import java.net.URL;
import java.net.URLConnection;

import ji.res.jiMsg;
import ji.v1event.jiFeedbackEvent;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 * Provides a servlet communication object specialized for text search requests.
 */
public class jiSearchFeedbackServletCommunication extends jiFeedbackServletCommunication
{
	public static final String COMMAND_PROPERTY_SEPARATOR = "!";
	public static final String COMMAND_COORDINATE_SEPARATOR = ",";
	private boolean cancelRequest = false;

	/**
	 * Construct a new feedback communication object.
	 * @param serverURL The url to send a search request to
	 * @param sl The jiStatusListener this object communicates with
	 * @param parentId The document identifier of the parent document
	 */
	public jiSearchFeedbackServletCommunication(final URL serverURL, final jiStatusListener sl, final String parentId)
	{
		super(serverURL, sl, parentId);
	}

	/**
	 * Fire feedback notification for this Object, translating the feedback type
	 * into a status event type and message.
	 * @param feedbackType The type of feedback
	 * @param percent The percent complete value for this segment of the transaction
	 * @param msg2 The message for this feedback event
	 */
	public void fireFeedback(final int feedbackType, final int percent, final String msg2)
	{
		int type2 = -1;
		int percent2 = percent;
		String msg = msg2;
		// Maps feedback codes 1 to 9 onto status event types; any other code is passed on with
		// type -1 and the caller's percent and message unchanged.
		switch (feedbackType)
		{
			case 1:
				type2 = jiFeedbackEvent.STATUS;
				percent2 = 0;
				msg = jiMsg.strRes(jiMsgConstants.searchStreamerConnect, parentId);
				break;
			case 2:
				type2 = jiFeedbackEvent.STATUS;
				percent2 = 0;
				msg = jiMsg.strRes(jiMsgConstants.searchStreamerSending, parentId);
				break;
			// Unlike codes 1 and 2, the caller's percent is kept.
			case 3:
				type2 = jiFeedbackEvent.STATUS;
				msg = jiMsg.strRes(jiMsgConstants.searchStreamerReceiving, parentId);
				break;
			// Progress updates keep the caller's percent and message.
			case 4:
				type2 = jiFeedbackEvent.RESULT;
				break;
			case 5:
				type2 = jiFeedbackEvent.STATUS;
				percent2 = 100;
				msg = jiMsg.strRes(jiMsgConstants.searchStreamerSuccess, parentId);
				break;
			case 6:
				type2 = jiFeedbackEvent.COMPLETED_OK;
				percent2 = 100;
				break;
			case 7:
				type2 = jiFeedbackEvent.COMPLETED_FAILURE;
				percent2 = 100;
				break;
			case 8:
				type2 = jiFeedbackEvent.INIT;
				break;
			case 9:
				type2 = jiFeedbackEvent.COMPLETED_USER_CANCELLED;
				percent2 = 100;
				break;
		}
		fireFeedbackEvent(type2, percent2, msg);
	}

	/**
	 * Gets the message to be displayed when a file search is aborted.
	 * @return The abort message
	 */
	protected String getAbortMessage()
	{
		return jiMsg.strRes(jiMsgConstants.searchStreamerCancelled, parentId);
	}

	protected String getLogPrefix()
	{
		return "Streamer Text Search";
	}

	protected boolean isCancelOnShutdown()
	{
		return true;
	}

	/**
	 * @see jiServerClient
	 */
	public boolean isLogging()
	{
		return (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ||
				jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER));
	}

	protected void setConnectionHeaders(final URLConnection conn,
			final boolean closableConnection, final String password) throws Exception
	{
		super.setConnectionHeaders(conn, closableConnection, password);
	}

	protected int getReadTimeout()
	{
		// -1 is returned here instead of a real read timeout.
		return -1;
	}
}
