package ji.server.servlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.io.jiIOUtil;
import ji.logging.jiLogger;
import ji.res.jiMsg;
import ji.server.util.ServletPathUtil;
import ji.server.util.jiPropertyUtil;
import ji.server.util.jiServerModuleException;
import ji.streamer.servlet.SizeUnitTime;
import ji.streamer.servlet.jiAbstractViewoneServlet;
import ji.util.ServiceException;
import ji.util.jiBase64;
import ji.util.jiMacroFilterInputStream;
import ji.util.jiTimeUtil;
import ji.util.jiURLParameterUtil;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;
import valritor.util.jiStringReplacer;
import valritor.res.jiMsgConstants;

/**
 * Session based collection of client console logs
 * 
 */
public class ClientLoggerServlet extends jiAbstractViewoneServlet
{
	private static final long serialVersionUID = -5853136541054799584L;

	// the location where the information about the logging java script entry point is located. This parameter will be
	// used to specify the location of the generated JS vi the replace clause below.
	private static final String JAVASCRIPT_FILE_PARAM = "##JAVASCRIPT_FILE##";
	// the location of the URL where the logging information is expected to be collected from the client
	private static final String LOGURL_PARAM = "##LOGURL##";

	// the HTML content that will be sent down to the client when the client log page is requested
	private static final String defaultHTML = "<!doctype html>"//
			+ "<html>" //
			+ "<head>" //
			+ "   <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">" //
			+ "   <title>Client Console Log</title>" //
			+ "   <script defer=\"true\" type=\"text/javascript\" language=\"javascript\" src=\"" + JAVASCRIPT_FILE_PARAM + "\"></script>" //
			+ "</head>"//
			+ "<body>" //
			+ "   <div id=\"logText\" logurl=\"" + LOGURL_PARAM + "\"></div>" //
			+ "</body>" //
			+ "</html>";

	// the mapping used to decode the encoded message references sent from the client
	private Properties logMapP;
	// the last modification time of the logMap file that was loaded (in milliseconds)
	private long logMessagesLastModified;
	// the location of the top level jiserver. Controlled using the parameter of the same name on this servlet
	private String ajaxLocation;
	// interface provided for extraction of the JS logMap from jar file if needed
	private jiServerResources resources;
	// the directory in which the logs are to be collected
	private File logDir;
	// the log replacement time passed to the log collector (in milliseconds)
	private long logReplacementTime = 60000;
	// the object responsible for collecting log file information
	private CollectLogs collectlogs;
	// the set of log file names
	private HashSet<String> logFileNameSet;

	public ClientLoggerServlet()
	{
		super();
	}

	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		jiLogger logger = jiLogManager.getLogger(parentId);
		// pick up the configured log replacement time
		logReplacementTime = jiPropertyUtil.getTime(getConfigurationProperties(), false, "logReplacementTime", logReplacementTime, SizeUnitTime.MILLISECONDS, 0, logger);
		ajaxLocation = config.getInitParameter("jiserverLocation");
		// make sure the ajax location ends with a slash
		if (!jiUtil.isEmpty(ajaxLocation) && !ajaxLocation.endsWith("/"))
		{
			ajaxLocation += '/';
		}
		try
		{
			resources = new jiServerResources(parentId, this, getConfigurationProperties());
			// setup the directory into which the client logs will be collected
			File logs = getTemporaryDirectory(config.getServletContext(), "logs");
			if (!logs.exists())
			{
				try
				{
					logs.mkdirs();
					if (!logs.exists())
					{
						throw new jiServerModuleException("Could not create log directory: " + logs.getAbsolutePath());
					}
				}
				catch (Exception e)
				{
					throw new jiServerModuleException("Could not create directory to contain client logs: " + logs.getAbsolutePath() + " - " + e.toString());
				}
			}
			else
			{
				// clear out all the files in the directory
				String[] fileName = logs.list();
				if (fileName != null)
				{
					for (int j = 0; j < fileName.length; j++)
					{
						File logFile = new File(logs, fileName[j]);
						try
						{
							logFile.delete();
						}
						catch (Exception e)
						{
							// ignore files that cannot be deleted
						}
					}
				}
			}
			// set the directory that this servlet will focus on 
			logDir = logs;
			// to test whether the abstract parameters are set before accessing them to avoid errors
			boolean logFileSet = getConfigurationProperties().contains("logfile");
			boolean zipLogLocationSet = getConfigurationProperties().contains("zipLogLocation");
			// the location to which the log file will be collected
			String logFileName = null;
			if (logFileSet)
			{
				// and the file name to which the process information will be collected
				logFileName = ServletPathUtil.getLogFileNameAndProcessParam(getServletName(), getServerLicenseName(), configurationProperties, parentId, getServletContext(),
						jiAbstractViewoneServlet.getVersionInfo(parentId));
			}
			// the location where the zip file will be placed
			String zipLogLocation = null;
			if (zipLogLocationSet)
			{
				zipLogLocation = getConfigurationProperties().getProperty("zipLogLocation");
			}
			// construct the entity responsible for collecting the logs
			collectlogs = CollectLogs.validateAndInitialiseLocations(logFileSet, zipLogLocationSet, logFileName, zipLogLocation, logReplacementTime);
			logFileNameSet = new HashSet<String>();
		}
		catch (Exception se)
		{
			jiLogManager.handleException(null, se);
			throw new ServletException("Unable to start: " + se.getMessage(), se);
		}
	}

	@Override
	public void destroy()
	{
		resources = null;
		logDir = null;
		super.destroy();
	}

	@Override
	protected void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		addCrossOriginResourceSharingHeaders(request, response, true);
		super.doOptions(request, response);
	}

	// doGet works out which log file has been assigned to this session and sends file data back to the client, or
	// sends the logging bootstrap page.
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		addCrossOriginResourceSharingHeaders(request, response, false);
		try
		{
			String actValue = request.getParameter("act");
			if (actValue != null)
			{
				String actCommand = actValue.toLowerCase(Locale.ENGLISH);
				// This may create a new session log file as a side effect, even for a read
				// request.
				File clientLogFile = getLogFile(request);
				if (clientLogFile != null)
				{
					if ("collect".equals(actCommand))
					{
						collectLogs(response, clientLogFile);
					}
					else if ("updating".equals(actCommand) || "download".equals(actCommand))
					{
						// stream this content into the response where the content can be changed in size
						sendLogContent(request, response, actCommand, clientLogFile);
					}
				}
				else
				{
					// Reached only when the log file could not be created; an act value other than
					// the known three with an existing file gets an empty reply.
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			}
			else
			{
				// otherwise the user is wanting the page that loads the logging Java script
				sendLoggingBootstrap(request, response);
			}
		}
		catch (Exception ex)
		{
			jiLogManager.handleException(getParentId(), ex);
		}

	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		addCrossOriginResourceSharingHeaders(request, response, false);
		// getSession creates a session if there is none, so the id is not null in practice and
		// each browser session writes its own log file.
		String sessionId = request.getSession().getId();
		if (sessionId != null)
		{
			String actValue = request.getParameter("act");
			// delete may have been requested
			if ("delete".equals(actValue))
			{
				deleteLog(request, response);
			}
			else
			{
				// otherwise, let's upload and decode this information
				addLogContent(request, response, sessionId);
			}
		}
	}

	// add log contents this will process the chunks of information pushed from the client.
	private void addLogContent(HttpServletRequest request, HttpServletResponse response, String sessionId)
	{
		try
		{
			// get ready to write to the log file associated with the session (which might involved the allocation of one
			// in the log directory)
			File logFile = getLogFile(request);
			boolean refreshLogs = request.getParameter("refresh") == null ? false : true;
			String characterSet = request.getCharacterEncoding();
			if (characterSet == null)
			{
				characterSet = "UTF-8";
			}
			if (logFile != null && logFile.canWrite())
			{
				OutputStreamWriter logWriter = null;
				try
				{
					// The map is reloaded when the file on disk is newer, when it was never
					// loaded, or when the client sends any refresh parameter, whatever its value.
					if (logMapOutOfDate("resources/logMap/logMap.properties") || logMapP == null || refreshLogs)
					{
						// (re)load the log map
						logMapP = new Properties();
						InputStream is = getAjaxResource("resources/logMap/logMap.properties");
						// A missing resource leaves an empty map, and every macro is then replaced
						// with null.
						if (is != null)
						{
							try
							{
								logMapP.load(is);
							}
							finally
							{
								jiIOUtil.closeQuietly(is);
							}
						}
					}
					// macros in the request body are base64 encoded indexes that are replaced with the mapped text
					ServletInputStream in = request.getInputStream();
					jiMacroFilterInputStream macroStream = new jiMacroFilterInputStream(in, new jiMacroFilterInputStream.MacroReplacementProvider()
					{
						@Override
						public String getReplacement(String macroValue)
						{
							// Each macro is a base64 number used as the key into the log map, so
							// the client sends short indexes instead of the full message text.
							int valueAsInt = jiBase64.decode(macroValue);
							return logMapP.getProperty(String.valueOf(valueAsInt));
						}
					});
					BufferedReader logStreamReader = new BufferedReader(new InputStreamReader(macroStream, characterSet));
					boolean append = true;
					// Opened in append mode so each chunk posted by the client is added after the
					// previous ones in the session file.
					logWriter = new OutputStreamWriter(new FileOutputStream(logFile, append), characterSet);
					jiIOUtil.pipe(logStreamReader, logWriter, 1024);
				}
				catch (IOException e2)
				{
					jiLogManager.handleException(sessionId, e2);
				}
				finally
				{
					jiIOUtil.closeQuietly(logWriter);
				}
			}
		}
		catch (Exception c2)
		{
			jiLogManager.handleException(sessionId, c2);
		}
	}

	// works out the file that can be used to write log information to
	private File getLogFile(HttpServletRequest request)
	{
		Object logListenerObj = request.getSession().getAttribute("logfilelistener");
		ClientLogSessionBindingListener listener = null;
		// The listener is kept in the session, so one session keeps one log file across requests.
		if (logListenerObj != null && logListenerObj instanceof ClientLogSessionBindingListener)
		{
			listener = (ClientLogSessionBindingListener) logListenerObj;
		}
		else
		{
			listener = new ClientLogSessionBindingListener();
			listener.setParentId(getParentId());
			request.getSession().setAttribute("logfilelistener", listener);
		}
		File clientLogFile = null;
		if (listener.hasLogFile())
		{
			clientLogFile = listener.getLogFile();
		}
		else
		{
			try
			{
				// createTempFile gives each new session a unique file name, so sessions never
				// write into each other's logs.
				clientLogFile = File.createTempFile("clientLog", ".log", logDir);
				listener.setLogFile(clientLogFile);
			}
			catch (IOException ie)
			{
				StringBuilder msg = new StringBuilder();
				msg.append("Couldn't create client log file .");
				if (logDir != null && !logDir.exists()) msg.append("Location does not exist:  " + logDir.getAbsolutePath());
				log(msg.toString(), ie);
			}
		}
		return clientLogFile;
	}

	// deleteLog clears the log file of the current session
	protected void deleteLog(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		response.setContentType("text/html; charset=UTF-8");
		File clientLogFile = getLogFile(request);
		// getLogFile may return null when the file cannot be created, and this line would then
		// throw NullPointerException.
		if (clientLogFile.exists())
		{
			// delete and recreate the empty Client log file
			clientLogFile.delete();
			// Deleting and recreating leaves an empty file under the same name, so the session
			// listener still points at a valid path.
			clientLogFile.createNewFile();
			FileOutputStream fOutput = new FileOutputStream(clientLogFile);
			try
			{
				String msg = "Log Cleared at " + jiUtil.getFixedFormatDateTime(jiTimeUtil.getNow(), Locale.ENGLISH) + "\n";
				fOutput.write(msg.getBytes("UTF8"));
			}
			finally
			{
				jiIOUtil.closeQuietly(fOutput);
			}
		}
	}

	/**
	 * @see ji.streamer.servlet.jiAbstractViewoneServlet#getServerLicenseName()
	 */
	@Override
	protected String getServerLicenseName()
	{
		return "Client Logging";
	}

	@Override
	protected String getVersionLabel()
	{
		return null;
	}

	/**
	 * @see ji.streamer.servlet.jiAbstractViewoneServlet#isValidClient(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected boolean isValidClient(HttpServletRequest request)
	{
		return true;
	}

	// checks whether the log map file has been modified since it was last loaded
	private boolean logMapOutOfDate(String logMapPath)
	{
		boolean outOfDate = false;
		if (ajaxLocation != null)
		{
			String fullPath = ajaxLocation + "/viewone_ajax/" + logMapPath;
			File logMapFile = new File(fullPath);

			if (logMapFile.exists())
			{
				// The stored time only moves forward, so the first call that sees a newer file
				// reports out of date and later calls do not until the file changes again.
				if (logMapFile.lastModified() > logMessagesLastModified)
				{
					outOfDate = true;
					logMessagesLastModified = logMapFile.lastModified();
				}
			}
		}
		return outOfDate;
	}

	// get a stream on an ajax resource
	private InputStream getAjaxResource(String resource) throws IOException, ServiceException
	{
		String path = "ji/server/viewone_ajax/" + resource;
		// With a configured location the resource is read from disk under it; otherwise the path
		// under ji/server/viewone_ajax is handed to the resource extractor.
		if (ajaxLocation != null)
		{
			path = ajaxLocation + "/viewone_ajax/" + resource;
		}
		return resources.extractResourceStream(path);
	}

	// sendLogContent supports updating and download actions
	private void sendLogContent(HttpServletRequest request, HttpServletResponse response, String actCommand, File clientLogfile) throws IOException
	{
		// for "download" streams the whole file
		// for "updating" honours the requested byte range
		boolean download = "download".equals(actCommand);
		String finished = request.getParameter("finished");
		boolean finishedDownload = (finished != null && finished.equals("true")) ? true : false;
		long logLength = clientLogfile.length();

		int startByte = 0;
		String headerRange = null;
		boolean isPartialContent = false;
		boolean noContents = logLength == 0 ? true : false;
		response.setContentType("text/plain; charset=UTF-8"); // refresh/download are both "text/plain"
		if (!download)
		{
			headerRange = request.getHeader("Range");
		}
		// don't check if there are no contents already
		if (!noContents && headerRange != null && headerRange.startsWith("bytes"))
		{
			isPartialContent = true;
			String contentSize = "*";
			// find the beginning of the range
			int eqIndex = headerRange.indexOf('=');
			int dash = headerRange.indexOf('-', eqIndex);
			// Just the start offset is read; for example "bytes=100-" or "bytes=100-200" both give
			// 100, and any end value sent is ignored. Text without '=' or '-' makes parseInt
			// throw, which doGet logs.
			startByte = Integer.parseInt(headerRange.substring(eqIndex + 1, dash));

			// The length is cast to int, so offsets are only right for logs below 2 GB.
			int endByte = (int) logLength - 1;
			if (finishedDownload)
			{
				// The total size is reported only when the client says it has finished; until then
				// "*" marks a log that may still grow.
				contentSize = "" + logLength;
			}

			// When the start is not before the last byte, the reply is 204 with no bytes, which
			// the client treats as "nothing new yet" rather than an error. For example, a 101 byte
			// log requested from 100 gives end 100 and nothing is sent.
			if (endByte > startByte)
			{
				headerRange = "bytes " + startByte + "-" + endByte + "/" + contentSize;
			}
			else
			{
				// no content to send right now there may be content later
				headerRange = "bytes " + startByte + "-" + startByte + "/" + contentSize;
				noContents = true;
			}
		}

		response.setHeader("Content-Type", "text/plain");
		if (noContents) // nothing to send this time round
		{
			// tell the client there is nothing to display, this is not an error
			response.setStatus(HttpServletResponse.SC_NO_CONTENT); // send the No Content header
			response.setContentLength(0);
		}
		else
		{
			if (isPartialContent)
			{
				// tell the client the range that this response represents
				response.setHeader("Content-Range", headerRange);
				response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT); // set the Partial Content response header
			}
			else if (download)
			{
				response.setHeader("Content-Disposition", "attachment; filename=log.txt"); // SC_OK on download
			}
			// startByte is 0 for a full download, so the whole file is returned.
			byte[] logContentBytes = getFileData(clientLogfile, startByte, logLength);
			response.setContentLength(logContentBytes.length);
			ServletOutputStream os = response.getOutputStream();
			os.write(logContentBytes);
			os.flush();
		}
	}

	// return a copy of the content of this file. The 'lastPointerLocation' is the offset used for progressive loading of
	// the log. The zero offset of the file can be passed as the lastPointerLocation below.
	private byte[] getFileData(File file, int lastPointerLocation, long currentLength) throws IOException
	{
		byte[] fileData = null;
		FileInputStream fIS = null;
		try
		{
			fIS = new FileInputStream(file);
			// i is the index of the last byte; a start past it returns null.
			int i = (int) currentLength - 1;
			if (i < lastPointerLocation)
			{
				// there is nothing to read
				return null;
			}
			else
			{
				fileData = new byte[i - lastPointerLocation + 1];
				// The return values of skip and read are not checked, so a short skip or read
				// leaves part of the array unfilled with zeros.
				fIS.skip(lastPointerLocation);
				fIS.read(fileData);
			}
		}
		finally
		{
			try
			{
				if (fIS != null) fIS.close();
			}
			catch (Exception e)
			{
				jiLogManager.handleException("", e);
			}
		}
		return fileData;
	}

	// -------------------------------
	// Collects the logs and returns a message describing the result to the client.
	// -------------------------------

	private void collectLogs(HttpServletResponse response, File clientLogFile) throws IOException
	{
		response.addHeader("Content-Type", "text/plain;charset=UTF-8");
		String logCollectionMessage = null;
		try
		{
			logCollectionMessage = collectlogs.collectLogs(clientLogFile, parentId);
		}
		catch (IOException e)
		{
			// On failure the client gets a localised message from resource 1973 instead of the
			// collection result.
			logCollectionMessage = jiMsg.strRes(jiMsgConstants.zipLogErrorOccured, parentId);
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_EXCEPTION))
			{
				jiLogManager.logText(parentId, "Failed to create zip of log files");
			}
			jiLogManager.handleException(parentId, e);
		}

		// put the output on the print stream
		PrintWriter out = new PrintWriter(response.getOutputStream(), true);
		out.write(logCollectionMessage);
		out.close();
	}

	// ---------------------------------
	// If the file is called 'clientlog.html' then an HTML page is returned that loads the logging Java script. The
	// request query has 'op=com.viewone.clientlogger' added to it to reference the script.
	private void sendLoggingBootstrap(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String file = request.getParameter("file");
		if (file == null || file.length() == 0)
		{
			file = request.getPathInfo();
		}

		if (file != null && file.indexOf("clientlog.html") != -1)
		{
			// The whole query is kept, minus file, as the log URL, and op is added or replaced to
			// form the script URL loaded by the page.
			String query = "?" + request.getQueryString();
			query = jiURLParameterUtil.removeParameter(query, "file");
			String jsPath = jiURLParameterUtil.addOrReplaceParameter(query, "op", "com.viewone.clientlogger");
			// return default HTML
			String response_html = defaultHTML;
			// Both values are attribute encoded because they come from the request query and are
			// placed inside quoted HTML attributes.
			response_html = jiStringReplacer.replace(response_html, LOGURL_PARAM, encodeHtmlAttribute(query));
			response_html = jiStringReplacer.replace(response_html, JAVASCRIPT_FILE_PARAM, encodeHtmlAttribute(jsPath));
			response.setContentType("text/html");
			// The length is counted in characters; this matches the bytes sent only while the page
			// holds single byte characters.
			response.setContentLength(response_html.length());
			PrintWriter out = new PrintWriter(response.getOutputStream(), true);
			out.write(response_html);
			out.close();
		}
		else
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	// encode a value for use inside a quoted HTML attribute
	private static String encodeHtmlAttribute(String value)
	{
		// Null gives an empty attribute rather than the text "null".
		if (value == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&#39;");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}

}
