/*
 * Supplies URL connections for redaction. The constructor captures the platform service, context
 * data map and configuration map, and each openConnection call passes them, with the URL, to a new
 * RedactionURLConnection.
 */
package ji.server.protocol.daejaredact;

import com.ibm.dv.server.ViewOnePlatformService;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;

import ji.server.burner.RedactionURLConnection;

public class Handler extends URLStreamHandler
{
	private  Map<String, Serializable> contextDataMap = null;
	private  Map<String, String> config;
	private ViewOnePlatformService viewonePlatformService = null;

	
	public Handler(ViewOnePlatformService viewonePlatformService, Map<String, Serializable> contextDataMap, String repositoryId, Map<String, String> config)
	{
		this.viewonePlatformService = viewonePlatformService;
		this.contextDataMap = contextDataMap;
		this.config = config;
	}
	
	
	
    /**
     * A fresh connection is built on every call; the handler keeps no per-connection state.
     */
    protected URLConnection openConnection(URL url)
			throws IOException {
		return new RedactionURLConnection(url, viewonePlatformService,contextDataMap, config);
	}
}
