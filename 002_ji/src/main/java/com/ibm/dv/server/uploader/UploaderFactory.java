package com.ibm.dv.server.uploader;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.server.control.ViewOneInternalUploadServlet;
import ji.server.util.jiURLRemapper;
import ji.streamer.client.jiViewONERequest;
import ji.util.jiURLParameterUtil;

import valritor.logging.jiLogManager;

public class UploaderFactory {

	public static Uploader createUploader(ViewOneInternalUploadServlet servlet,HttpServletRequest request,HttpServletResponse response, 
										  jiViewONERequest viewONERequest, ServletContext context,
										  String connectorLocation, jiURLRemapper urlRemapper,jiLogger logger) throws IOException{

		Uploader uploader = null;

		// The base URI is null when the request URI cannot be parsed, and buildDownloadURL then
		// throws on docUri.toString().
		uploader = new DirectUploader(servlet.getUploadTicket(request,response),getBaseUriString(request, connectorLocation));
	
		return uploader;
	}

	/**
	 * Example: a docUri of ...?op=x&v=1&docId=7 becomes
	 * ...?op=upload.getdocwithticket&docId=<ticket>, because docId is stripped first.
	 */
	public static String buildDownloadURL(String uploadTicket, URI docUri) {
        String result = docUri.toString();
        
        //Ensure that we do not have extra parameters on docUri
        result = jiURLParameterUtil.removeAllParameter(result, "v");
        result = jiURLParameterUtil.removeAllParameter(result, "sa");
        result = jiURLParameterUtil.removeAllParameter(result, "sub_op");
        result = jiURLParameterUtil.removeAllParameter(result, "cl");
        result = jiURLParameterUtil.removeAllParameter(result, "workerid");
        result = jiURLParameterUtil.removeAllParameter(result, "info");
        result = jiURLParameterUtil.removeAllParameter(result, "docId");
        
        // op is removed before being added again so the URL carries exactly one op value.
        result = jiURLParameterUtil.removeAllParameter(result, "op");
        result = jiURLParameterUtil.addParameter(result, "op", "upload.getdocwithticket");
        result = jiURLParameterUtil.addParameter(result, "docId", uploadTicket);
        return result;
	}

	
	/**
	 * Builds the URI of the current request, including its path info and query string.
	 * @param request
	 * @param connectorLocationString passed to the exception handler if the URI cannot be built
	 * @return URI, or null if the URI cannot be built
	 */
	private static URI getBaseUriString(HttpServletRequest request, String connectorLocationString){
		
	//obtain the request remap URL information
	String request_Scheme = request.getScheme(); 
	String request_Host = request.getServerName();
	// The port is always included, even when it is the scheme's default.
	String request_Port = ":"+request.getServerPort();
	String request_ContextPath = request.getContextPath();
	String request_ServletMapping = request.getServletPath();
	String ri = request.getPathInfo();
	// The servlet path and path info come decoded and are quoted where the URI is built; only the
	// query string, which comes encoded, is kept here.
	String request_Info = "";
	String request_Query = request.getQueryString();
	// The query string is appended after the path so the rebuilt URI keeps the original parameters.
	if(request_Query!=null){
		request_Info += "?"+request_Query;
	}

	URI result = null;
	try {
		// The multi-argument constructor quotes what a URI path does not allow, such as a space.
		result = new URI(request_Scheme+"://"+request_Host+request_Port+request_ContextPath+new URI(null, null, request_ServletMapping+((ri==null)?"":ri), null).getRawPath()+request_Info);
	} catch (URISyntaxException e) {
		// The exception is handled here and null is returned instead of throwing.
		jiLogManager.handleException(connectorLocationString,e);
	}

	
	return result;
	
	}
}
