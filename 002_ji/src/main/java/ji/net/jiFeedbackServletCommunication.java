package ji.net;

import java.awt.Component;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ji.awt.jiThreadFactory;
import ji.http.HTTPHeaders;
import ji.http.jiHttpHeaders;
import ji.io.jiIOUtil;
import ji.v1event.jiFeedbackEvent;
import ji.v1event.jiFeedbackListener;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

/**
 * Sends a request to a servlet and reads its feedback response (status lines, progress, results
 * and data) through a {@link jiFeedbackParser}, passing it on to the status listener and the
 * feedback listeners.
 */
public class jiFeedbackServletCommunication implements jiServerClient
{
	protected final URL serverURL;
	protected final jiStatusListener listener;
	protected final String parentId;
	protected jiFeedbackParser parser;
	protected final Map<String, String> feedbackData = new HashMap<String, String>();
	private final List<jiFeedbackListener> feedbackListeners = new CopyOnWriteArrayList<jiFeedbackListener>();
	private volatile boolean cancelled;
	private volatile boolean finished;

	public jiFeedbackServletCommunication(URL serverURL, jiStatusListener listener, String parentId)
	{
		this.serverURL = serverURL;
		this.listener = listener;
		this.parentId = parentId;
	}

	public final void addFeedbackListener(jiFeedbackListener l)
	{
		if (l != null && !feedbackListeners.contains(l))
		{
			feedbackListeners.add(l);
		}
	}

	public final void removeFeedbackListener(jiFeedbackListener l)
	{
		feedbackListeners.remove(l);
	}

	public final Map<String, String> getFeedbackData()
	{
		return feedbackData;
	}

	/**
	 * Sends the request: a POST of the data when there is any, otherwise a GET.
	 * @param wait run the request on this thread; otherwise it runs on its own thread
	 * @return whether the request could be made (when waiting: whether it completed)
	 */
	public boolean sendToServer(final String postData, final Component parent, final boolean wait, final String password)
	{
		if (serverURL == null)
		{
			return false;
		}
		Runnable job = new Runnable()
		{
			public void run()
			{
				communicate(postData, password);
			}
		};
		if (wait)
		{
			job.run();
			return finished && !cancelled;
		}
		try
		{
			jiThreadFactory.createAndStart(parentId, getLogPrefix(), job);
			return true;
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
			return false;
		}
	}

	private void communicate(String postData, String password)
	{
		URLConnection conn = null;
		try
		{
			fireFeedbackEvent(jiFeedbackEvent.INIT, 0, null);
			conn = serverURL.openConnection();
			int timeout = getReadTimeout();
			if (timeout > 0)
			{
				conn.setReadTimeout(timeout);
			}
			conn.setUseCaches(false);
			setConnectionHeaders(conn, true, password);
			if (postData != null)
			{
				conn.setDoOutput(true);
				byte[] body = postData.getBytes(StandardCharsets.UTF_8);
				try (OutputStream out = conn.getOutputStream())
				{
					out.write(body);
				}
			}
			HTTPHeaders headers = new jiHttpHeaders(conn);
			if (conn instanceof HttpURLConnection && ((HttpURLConnection) conn).getResponseCode() >= 400)
			{
				log("Server error " + ((HttpURLConnection) conn).getResponseCode() + " from " + serverURL);
				fireFeedbackEvent(jiFeedbackEvent.COMPLETED_FAILURE, 100, headers.getHttpErrorMessage());
				return;
			}
			setParser(headers);
			InputStream in = conn.getInputStream();
			try
			{
				parser.handleContent(in);
			}
			finally
			{
				jiIOUtil.closeQuietly(in);
			}
			finished = true;
			if (cancelled)
			{
				fireFeedbackEvent(jiFeedbackEvent.COMPLETED_USER_CANCELLED, 100, getAbortMessage());
			}
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
			fireFeedbackEvent(jiFeedbackEvent.COMPLETED_FAILURE, 100, e.getMessage());
		}
		finally
		{
			if (conn instanceof HttpURLConnection && (cancelled && isCancelOnShutdown()))
			{
				((HttpURLConnection) conn).disconnect();
			}
		}
	}

	/** Picks the parser for the response's content type. */
	protected void setParser(HTTPHeaders headers) throws Exception
	{
		parser = new jiFeedbackParser(this, headers.getContentType(), parentId);
	}

	/**
	 * Sets the viewer's client headers on the request.
	 * @param closableConnection the connection is closed after the response
	 * @param requestKey a key of the request (a password or a cache id), for subclasses
	 */
	protected void setConnectionHeaders(URLConnection conn, boolean closableConnection, String requestKey) throws Exception
	{
		jiURLConnectionUtil.setClientConnectionHeaders(conn, parentId);
		conn.setRequestProperty("Accept", jiFeedbackListener.VIEWONE_RESPONSE);
		if (closableConnection)
		{
			conn.setRequestProperty("Connection", "close");
		}
	}

	/** The read timeout in milliseconds; 0 or less for none. */
	protected int getReadTimeout()
	{
		return 0;
	}

	protected String getAbortMessage()
	{
		return null;
	}

	protected String getLogPrefix()
	{
		return "Servlet Feedback";
	}

	/** Whether a cancelled request drops its connection. */
	protected boolean isCancelOnShutdown()
	{
		return false;
	}

	public void cancelRequest()
	{
		cancelled = true;
	}

	public void releaseResources()
	{
		feedbackListeners.clear();
		feedbackData.clear();
		parser = null;
	}

	protected final void fireFeedbackEvent(int type, int percent, String message)
	{
		jiFeedbackEvent ev = new jiFeedbackEvent(this, type, percent, message);
		for (jiFeedbackListener l : feedbackListeners)
		{
			try
			{
				l.feedbackReceived(ev);
			}
			catch (Exception e)
			{
				jiLogManager.handleException(parentId, e);
			}
		}
	}

	// ------------------------------------------------------------------ jiServerClient

	public boolean isRequestCancelled()
	{
		return cancelled;
	}

	public boolean isLogging()
	{
		return jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET);
	}

	public void log(String message)
	{
		jiLogManager.logText(parentId, getLogPrefix() + ": " + message);
	}

	public void setStatus(int statusType, String status, int percentage, boolean remove, boolean isRetrievalMsg)
	{
		if (listener != null)
		{
			listener.statusChanged(new jiStatusEvent(this, statusType, remove ? "" : status, percentage, !isRetrievalMsg));
		}
	}

	public void fireFeedback(int feedbackType, int percent, String msg)
	{
		fireFeedbackEvent(feedbackType, percent, msg);
	}

	public void setInputRequest(String prompt)
	{
		fireFeedbackEvent(jiFeedbackEvent.INPUT_REQUIRED, 0, prompt);
	}

	public void handleData(String name, String value)
	{
		feedbackData.put(name, value);
	}
}
