package ji.server.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.io.jiIOUtil;
import ji.net.multipart.jiMultipartReceiver;
import ji.server.platform.RequiresLicenseProvider;
import ji.util.ServiceException;
import ji.util.jiURLParameterUtil;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

/**
 * ClientEntryPointServlet provides a single point of entry for client requests for javascript resources. The primary
 * function is to match a requested javascript resource (by op parameter or path) to the project that serves it and
 * stream the corresponding javascript stub.
 * 
 */
public class ClientEntryPointServlet extends ClientResourceBaseServlet implements RequiresLicenseProvider
{
	private static final long serialVersionUID = -1L;

	// ---------------------------------------------------------------
	// GWT project definitions

	// HTML viewer
	// This is used in the filename of the project, replaced into URL strings or paths
	private static final String HTMLVIEWER_GWT_PROJECTNAME = "viewone_ajax";
	static final String HTMLVIEWER_OP_METHOD = "ibm.dv.client.viewer"; //$NON-NLS-1$

	static final String JSLOGGER_OP_METHOD = "viewone.clientlogger"; //$NON-NLS-1$
	private static final String JSLOGGER_GWT_PROJECTNAME = "jslogger";

	protected static final String JSVIEWONEAPI_STORED_JSFILE = "ji/server/viewonejsapi/viewone-api.min.js";
	public static final String JSVIEWONEAPI_EXTERNALREFERENCE_JSFILE = "/viewone-api.js";
	static final String JSVIEWONEAPI_OP = "ibm.ecm"; //$NON-NLS-1$
	private static final String JSVIEWONEAPI_DEV_LOCATION = "JSAPI/dist/viewone-api.js";

	static final String PDFJS_STORED_JSFILE = "ji/server/viewonepdfjs/pdf.js";
	public static final String PDFJS_EXTERNALREFERENCE_JSFILE = "/pdf.js";
	private static final String PDFJS_DEV_LOCATION = "PDFJS/dist/pdf.js";

	static final String PDFJS_WORKER_STORED_JSFILE = "ji/server/viewonepdfjs/pdf.worker.js";
	public static final String PDFJS_WORKER_EXTERNALREFERENCE_JSFILE = "/pdf.worker.js";
	private static final String PDFJS_WORKER_DEV_LOCATION = "PDFJS/dist/pdf.worker.js";

	public static final String BASE_URL_PARAM = "##VIEWONE_BASE_URL##";

	/**
	 * Candidates are tried in list order and the first whose matches accepts the op name or path
	 * wins, so a project with a broad match must come after the more specific ones.
	 */
	private static final List<ProjectFile> gwtProjects = Arrays.asList( //
		// HTMLVIEWER
		new GwtProject(HTMLVIEWER_GWT_PROJECTNAME, HTMLVIEWER_OP_METHOD,
			HTMLVIEWER_INTERNALREFERENCE_ARRAY, HTMLVIEWER_EXTERNALREFERENCE_ARRAY, true, true, true), //

		// CORE JS logger
		new GwtProject(JSLOGGER_GWT_PROJECTNAME, JSLOGGER_OP_METHOD, JSLOGGER_INTERNALREFERENCE_ARRAY, JSLOGGER_EXTERNALREFERENCE_ARRAY, false, false, false), //

		// JSVIEWONEAPI
		new ExternalJSProject(JSVIEWONEAPI_STORED_JSFILE, JSVIEWONEAPI_EXTERNALREFERENCE_JSFILE, JSVIEWONEAPI_OP, JSVIEWONEAPI_DEV_LOCATION),

		// PDFJS.Worker
		new ExternalJSProject(PDFJS_WORKER_STORED_JSFILE, PDFJS_WORKER_EXTERNALREFERENCE_JSFILE, null, PDFJS_WORKER_DEV_LOCATION, false)
	);

	// =================================================================

	public ClientEntryPointServlet()
	{
		super();
	}

	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		// Only these stored script paths, with the listed extensions, may be served through the
		// resource sender; the PDF.js main script is permitted here even though it is not in the
		// project list.
		resourceSender.addPermittedResource(JSVIEWONEAPI_STORED_JSFILE, new String[] { ".js", ".v1" });
		resourceSender.addPermittedResource(PDFJS_STORED_JSFILE, new String[] { ".js", ".v1" });
		resourceSender.addPermittedResource(PDFJS_WORKER_STORED_JSFILE, new String[] { ".js", ".v1" });
	}

	@Override
	protected String getServerLicenseName()
	{
		return "Client Entry Point";
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Headers are added before any body is written, because once the stub or the alert starts
		// streaming the response may be committed and headers can no longer change.
		addCrossOriginResourceSharingHeaders(request, response, false);
		ServiceException serviceException = null;
		try
		{
			ProjectFile projectFiles = getJavascriptFile(request);
			if (projectFiles != null)
			{
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
				{
					log("Streaming Javascript stub for " + projectFiles);
				}
				streamJavascriptStub(request, response, projectFiles);
			}
			else
			{
				sendNoService(response);
			}
		}
		catch (ServiceException se)
		{
			serviceException = se;
		}
		// A failure while generating the stub is answered with the same script alert as an unknown
		// request, so the client always receives JavaScript rather than an error page.
		if (serviceException != null)
		{
			sendNoService(response);
		}
	}

	/**
	 * Answers with a tiny script that raises an alert, so a page including it by script tag gets a
	 * visible message instead of a silent load failure.
	 */
	private void sendNoService(HttpServletResponse response) throws IOException
	{
		// alert that there is a problem
		long now = System.currentTimeMillis();
		response.setDateHeader("Date", now);
		// expired one day ago
		long expires = now - 86400000L;
		response.setDateHeader("Expires", expires);
		response.setHeader("pragma", "no-cache");
		response.setHeader("Cache-control", "no-cache, no-store, must-revalidate");

		response.setContentType("text/javascript; charset=UTF-8");
		PrintWriter out = new PrintWriter(response.getOutputStream(), true);
		try
		{
			out.println("alert('Invalid URL - no Service');");
		}
		finally
		{
			jiIOUtil.closeQuietly(out);
		}
	}

	// -------------------------------
	// Now for the actual work

	/**
	 * Match the current request to a Java Script stub in the installation
	 * 
	 * @param request
	 *            - the servlets request
	 * @return the Java script stub to serve
	 */
	private ProjectFile getJavascriptFile(HttpServletRequest request)
	{
		// try matching on the op parameter if set
		String requestedOpName = jiMultipartReceiver.getOpMethod(request.getParameter("op"));
		// Returns null when nothing matches, which doGet turns into the no service alert.
		Iterator<ProjectFile> ii = gwtProjects.iterator();
		String pathInfo = request.getPathInfo();
		while (ii.hasNext())
		{
			ProjectFile currentObject = ii.next();
			if (currentObject.matches(requestedOpName, pathInfo))
			{
				return currentObject;
			}
		}
		return null;
	}

	/**
	 * Write out the Java script served by this servlet.
	 * 
	 * @param request
	 *            - the servlets request
	 * @param response
	 *            - the servlet response
	 * @param projectFiles
	 *            - the project to be served
	 * @throws IOException
	 *             - if the output information cannot be written out
	 * @throws ServiceException
	 *             - if the generation of the project fails for any reason
	 */
	private void streamJavascriptStub(HttpServletRequest request, HttpServletResponse response, ProjectFile projectFiles) throws IOException, ServiceException
	{
		// freeze the current time
		response.setDateHeader("Date", System.currentTimeMillis());
		// by default this javascript stub expires immediately
		response.setDateHeader("Expires", -1);
		response.setHeader("pragma", "no-cache");
		response.setHeader("Cache-control", "no-cache, no-store, must-revalidate");

		response.setContentType("text/javascript; charset=UTF-8");
		// work out the base URL and the license in play for the stub
		String baseUrl = getBaseUrl(request);
		byte[] licenseData = getLicenseData(request);

		// The version values, development mode flag and license bytes are passed through
		// unchanged; the project decides how they are placed in the script.
		projectFiles.writeScriptContents(response, request, baseUrl, getInternalVersionNumber(), getUserVersion(), getUserFullVersion(), developmentMode, licenseData, resourceSender);
	}

	/**
	 * Work out the Base URL by stripping off any unwanted information from the end of the URL and recording the
	 * servers public coordinates.
	 * 
	 * @param request
	 *            - the servlets request
	 * @return the base coordiantes of the server
	 */
	private String getBaseUrl(HttpServletRequest request)
	{
		StringBuilder sb1 = new StringBuilder();
		// Without useFullURL the base is relative to the host, starting at the context path, so
		// the browser resolves it against whatever host it used.
		if (useFullURL)
		{
			sb1.append(request.getScheme()).append("://").append(request.getServerName()).append(":").append(request.getServerPort());
		}
		sb1.append(request.getContextPath());
		sb1.append(request.getServletPath());
		String path = request.getPathInfo();
		if (!jiUtil.isEmpty(path))
		{
			// When the path names one of the served script files, the file name is cut back to its
			// last slash; for example "/a/b/viewone-api.js" becomes "/a/b/", leaving the folder as
			// the base.
			if (strEndsWithListContents(path, HTMLVIEWER_EXTERNALREFERENCE_ARRAY) || path.endsWith(JSVIEWONEAPI_EXTERNALREFERENCE_JSFILE))
			{
				// strip files
				int pos = path.lastIndexOf('/');
				path = path.substring(0, pos + 1);
			}
			sb1.append(path);
		}
		String base = sb1.toString();
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
		{
			jiLogManager.logText(parentId, "Resource entry point base URL:  " + base +". URLRemapper is configured="+(urlRemapper!=null));
		}
		// now pick up all the request parameters
		Enumeration<?> eap = request.getParameterNames();
		// Every request parameter is copied onto the base URL, so requests the stub makes later
		// carry the same parameters as the one that loaded it.
		while (eap.hasMoreElements())
		{
			String currentParam = (String) eap.nextElement();
			base = jiURLParameterUtil.addParameter(base, currentParam, request.getParameter(currentParam));
		}
		return base;
	}

	/**
	 * Test to see if a string ends with any one of the strings found in a list
	 * 
	 * @param testString
	 *            - the string to test
	 * @param endsToFind
	 *            - the list to look for the terminal values in
	 * @return true if the test String ends with any one of the endsToFind
	 */
	private Boolean strEndsWithListContents(String testString, List<String> endsToFind)
	{
		for (String currentEndValue : endsToFind)
		{
			if (testString.endsWith(currentEndValue))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Write out the current license data in byte form
	 * 
	 * @param request
	 *            - the servlets request
	 * @return the information about the license covering the current operation
	 * @throws IOException
	 *             - if the license data cannot be captured
	 */
	private byte[] getLicenseData(HttpServletRequest request) throws IOException
	{
		ByteArrayOutputStream licenseDataOutputStream = new ByteArrayOutputStream();
		try
		{
			// The license bytes are gathered in memory first so a failure raises IOException
			// before any script body reaches the response.
			includeLicenseData(request, licenseDataOutputStream);
		}
		finally
		{
			licenseDataOutputStream.close();
		}
		return licenseDataOutputStream.toByteArray();
	}
}
