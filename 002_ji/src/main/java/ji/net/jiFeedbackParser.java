/*
 * Reads a server response stream, splits it into lines and turns each line into calls on the
 * jiServerClient: status, progress feedback, data values, input requests and log output.
 * handleContent collects characters until a '\n', checks for cancellation, optionally decodes
 * quoted-printable text, then passes the line to parseData. parseData keeps only the last line of
 * what it is given and splits it on ':' into operation keywords and their arguments. A
 * MessageParser rejoins the remaining tokens with ':' so that a message may itself contain colons.
 * The MIME type given to the constructor fixes both decoding choices for the parser's lifetime.
 */
package ji.net;

import java.io.InputStream;
import java.util.StringTokenizer;

import ji.logging.jiLogManagerProxy;
import ji.logging.jiLogger;
import ji.util.jiQuotedPrintable;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

/**
 * Parses the feedback from the server.
 */
public class jiFeedbackParser
{
	protected final boolean quotedPrintable;
	private final boolean decodeURLEscape;
	protected final jiServerClient serverClient;
	protected final String parentId;
	protected final jiLogger logger;

public jiFeedbackParser(jiServerClient client, String mimeValue, String parentId)
{
	this.serverClient = client;
	this.parentId = parentId;
	// Only "text/v1-response" turns on quoted-printable decoding; any other value, null included,
	// leaves it off.
	if ("text/v1-response".equals(mimeValue))
		quotedPrintable = true;
	else
		quotedPrintable = false;
		
	// URL-escape decoding is on for every type except "text/v1-multipart-response", so a null type
	// also enables it.
	if ("text/v1-multipart-response".equals(mimeValue))
		decodeURLEscape = false;
	else
		decodeURLEscape = true;
	logger = new jiLogManagerProxy(parentId);
}

/**
 *
 * Read the inputStream and parse each complete line
 */
public void handleContent(InputStream is)
	throws Exception
{
	final byte[] b = new byte[1024];
	StringBuffer strBuf = new StringBuffer();
	int count = 0;

	// get first byte
	int i = is.read();
	// An empty stream returns -1 here, so no line is parsed.
	if (i > -1)
	{
		strBuf.append((char)i);
		byte[] decodedBuf = null;
		while ((count = is.read(b,0,b.length)) != -1)
		{
			for (i = 0; i < count; i++)
			{
				// Bytes are widened to char one at a time with no charset decoding, so multi-byte
				// characters are not reassembled.
				strBuf.append((char)b[i]);
				// if we have a complete line e.g. ends on '\n'
				// parse it
				if (b[i] == '\n')
				{
					// Cancellation is checked before each line is parsed, so the rest of the
					// buffer is dropped once the request is cancelled.
					if (serverClient.isRequestCancelled())
						return; // cancelled
					if (quotedPrintable)
					{
						String decodedData = jiQuotedPrintable.decodeString(strBuf.toString());
						parseData(decodedData);
					}else
						parseData(strBuf.toString());
					// Text after the last '\n' is still in this buffer when the stream ends and is
					// never parsed.
					strBuf = new StringBuffer();
				}
			}
			if (serverClient.isRequestCancelled())
				return; // cancelled
		}
		if (serverClient.isRequestCancelled())
			return; // cancelled
	}
}
public boolean isAttachmentPresent()
{
	return false;
}
public void close() 
{
}

public void saveAttachment() throws Exception
{
}
/**
 * Parse the feedback data
 */
protected final void parseData(byte[] buf, int numberRead)
{
	// Any value other than -1 is ignored; the whole buffer is converted with the default charset.
	if (numberRead == -1) return;
	parseData(new String(buf));
}
/**
 * Parse the feedback data
 */
protected void parseData(String feedbackData)
{
	if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))	
		jiLogManager.logText(parentId, "raw feedbackData: " + feedbackData);
	if (serverClient.isLogging())
	{
		serverClient.log("received message: " + feedbackData);
		if (decodeURLEscape)
		{
			try
			{
				// Replacing '+' with a space after decoding affects only this logged copy, not the
				// data that is parsed.
				serverClient.log("decoded received message: " + jiUtil.strReplace(jiUtil.decodeURLEscape(feedbackData), "+", " "));
			}catch(Exception ex)
			{
				serverClient.log("Unable to decode message: " + feedbackData);
			}
		}
	}

/*
**	only the last line of the data is parsed
*/
	StringTokenizer st = new StringTokenizer(feedbackData,"\n");
	String line = null;
	// Only the last line counts: "Status:10\nStatus:50\n" is handled as "Status:50".
	while (st.hasMoreTokens())
	{
		line = st.nextToken();
	}
	if (line != null)
	{
    	// StringTokenizer skips empty tokens, so "::" acts as a single separator.
    	st = new StringTokenizer(line,":");

		String op, s1;
    	// The MessageParser shares st and consumes every remaining token, so once any branch reads
    	// a message the loop ends.
    	MessageParser mp = null;
		while (st.hasMoreTokens())
		{
			op = st.nextToken();
/*
**	Completion
*/
			if (op.equalsIgnoreCase("Completion"))
			{
				s1 = null;

				if (st.hasMoreTokens())
				{
					s1 = st.nextToken();
					if (mp == null)
						mp = new MessageParser(st, decodeURLEscape);
					String message = mp.getMessage();
					if (s1.equalsIgnoreCase("OK"))
					{
						// Each recognised completion word maps to a fixed status code, progress
						// value and pair of flags; only OK passes true as the fourth argument.
						serverClient.setStatus(6, message, 100, true, true);
					}
					else if (s1.equalsIgnoreCase("FAILED"))
					{
						serverClient.setStatus(7, message, 100, false, true);
					}
					else if (s1.equalsIgnoreCase("input"))
					{
						serverClient.setStatus(12, message, 0, false, false);
					}
					else if (s1.equalsIgnoreCase("TERMINAL"))
					{
						serverClient.setStatus(10, message, 100, false, true);
					}
					else if (s1.equalsIgnoreCase("CANCELLED"))
					{
						serverClient.setStatus(9, message, 100, false, true);
					}
					else
					{
						serverClient.log("Unrecognised command from server: " + s1);
					}
				}
			}
/*
**	Status
*/
			else if (op.equalsIgnoreCase("Status"))
			{
				if (st.hasMoreTokens())
				{
					s1 = st.nextToken();
					try
					{
						// "Status:40:Copying" gives fireFeedback(4, 40, "Copying"); a non-numeric
						// value prints a stack trace, and the next token is then read as an
						// operation.
						int j = Integer.parseInt(s1);
						if (st.hasMoreTokens())
						{
							if (mp == null)
								mp = new MessageParser(st, decodeURLEscape);
							String message = mp.getMessage();
    						// Because tokens are rejoined with ':', "Status:10:displayurl:abc"
    						// yields the message "displayurl:abc" and the url "abc".
    						if (message.startsWith("displayurl:"))
    						{
							    String url = message.substring("displayurl:".length());
							    serverClient.fireFeedback(11, 0, url.trim());
							}else
							{
								serverClient.fireFeedback(4, j, message);
						    }
						}
						else
						{
							serverClient.fireFeedback(4, j, null);
						}
					}
					catch (NumberFormatException ex)
					{
						ex.printStackTrace();
					}
				}
			}
/*
**	Data
*/
        	else if (op.equalsIgnoreCase("data"))
			{
				if (st.hasMoreTokens())
				{
					String name = st.nextToken();
					if ("URL".equalsIgnoreCase(name))
					{
						if (mp == null)
							mp = new MessageParser(st, decodeURLEscape);
						String message = mp.getMessage();
						if (!jiUtil.isEmpty(message))
						{
							serverClient.fireFeedback(11, 0, message);
						}
					}
					else if("input".equalsIgnoreCase(name) && st.hasMoreElements())
					{	
						// input value for the user to resupply
					    String inputName = st.nextToken();
					    if (!jiUtil.isEmpty(inputName) )
					      serverClient.setInputRequest(inputName);
					}
					else if (st.hasMoreTokens())
					{
						// Any other name expects a value token; a name with no value
						// is ignored.
						String value = st.nextToken();
						if (!jiUtil.isEmpty(value))
						{
							// Only one token is taken as the value, so "data:k:a:b" calls
							// handleData("k", "a"), and "b" is then read as an operation and
							// matches nothing.
							serverClient.handleData(name, value);
						}
					}
				}
			}
/*
**	Init
*/
			else if (op.equalsIgnoreCase("init"))
			{
				if (st.hasMoreTokens())
				{
					// Unlike Status, a non-numeric value here throws NumberFormatException out of
					// parseData.
					int j = Integer.parseInt(st.nextToken());
					serverClient.fireFeedback(8, 0, ""+j);
				}
			}
/*
**	LOG
*/
			else if (op.equalsIgnoreCase("LOG"))
			{
				if (st.hasMoreTokens())
				{
					String name = st.nextToken();
					if (mp == null)
						mp = new MessageParser(st, decodeURLEscape);
					String message = mp.getMessage();
					if (message != null)
					{
						// The name is matched case-sensitively, while the operation keyword is
						// not; any name other than "LOG" or "Trace" is logged under the exception
						// trace setting.
						if ("LOG".equals(name))
						{
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SERVER_RESPONSE))	
								jiLogManager.logText(parentId, message);
						}else
						if ("Trace".equals(name))
						{
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))	
								jiLogManager.logText(parentId, message);
						}else
						{
							if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_EXCEPTION))	
							    jiLogManager.logText(parentId, message);
						}
					}
				}
			}
		}
    }	
}
	/**
	 * Joins every token still left in the shared tokenizer into one message, decoding URL escapes
	 * when asked.
	 */
	private class MessageParser
	{
		StringTokenizer tok;
		boolean urlEscape;
		MessageParser(StringTokenizer st, boolean urlEscape)
		{
			tok = st;
			this.urlEscape = urlEscape;
		}
		String getMessage()
		{
            String message = null;
            // Returns null when no tokens remain; if decoding fails, the joined text is returned
            // undecoded.
            if (tok.hasMoreTokens())
            {
			    StringBuffer msg = new StringBuffer(tok.nextToken());
			    while (tok.hasMoreTokens())
			    {
				    msg.append(":").append(tok.nextToken());
			    }
				try
				{
		    		if (urlEscape)
		    			message = jiUtil.decodeURLEscape(msg.toString());
					else
						message = msg.toString();
		        }catch(Exception ex)
		        {message = msg.toString();}
		    }
			return message;
		}
	}
}
