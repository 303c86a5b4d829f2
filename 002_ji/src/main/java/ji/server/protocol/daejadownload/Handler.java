/*
 * Supplies URL connections for a download. The constructor captures the context data map, platform
 * service, configuration map and page number. Each openConnection call passes them, with the
 * requested URL, to a new DownloadURLConnection, so every connection opened through one handler
 * shares these same objects.
 */
package ji.server.protocol.daejadownload;

import com.ibm.dv.server.ViewOnePlatformService;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;

import ji.server.burner.DownloadURLConnection;

public class Handler extends URLStreamHandler
{
	private  Map<String, Serializable> contextDataMap = null;
	private ViewOnePlatformService viewonePlatformService = null;
	private Map<String, String> config;
    /**
     * Set once in the constructor, so every connection from this handler gets the same page
     * number.
     */
    private int pageNumber = 0;


    public Handler(Map<String, Serializable> contextDataMap, ViewOnePlatformService viewonePlatformService, Map<String, String> config, int pageNumber)
    {
    	this.viewonePlatformService = viewonePlatformService;
    	this.contextDataMap = contextDataMap;
    	this.config = config;
        this.pageNumber = pageNumber;
	}

    protected URLConnection openConnection(URL url)
			throws IOException {
		return new DownloadURLConnection(url,contextDataMap, viewonePlatformService, config,pageNumber);
	}
}
