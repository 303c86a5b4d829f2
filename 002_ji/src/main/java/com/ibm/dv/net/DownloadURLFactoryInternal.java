/*
 * Builds java.net URLs for the daejadownload scheme, each served by a download Handler that
 * carries the caller's parameters, extra URL details and the platform service. The three-argument
 * overload delegates to the paged one, which checks the prefix and attaches the handler.
 */
package com.ibm.dv.net;

import com.ibm.dv.server.ViewOnePlatformService;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import ji.net.CustomURLFactory;
import ji.server.protocol.daejadownload.Handler;
import ji.server.util.jiServerModuleException;

public class DownloadURLFactoryInternal
    implements CustomURLFactory {

    private final ViewOnePlatformService platform;

    public DownloadURLFactoryInternal(ViewOnePlatformService platform)
        throws jiServerModuleException {

        this.platform = platform;

    }

    @Override
    public URL createURL(String url,
        Map<String, Serializable> parameters,
        Map<String, String> additionalURLDetails)
        throws MalformedURLException {

        return createURL(url, parameters, additionalURLDetails, -1);
    }

    @Override
    public URL createURL(String url,
        Map<String, Serializable> parameters,
        Map<String, String> additionalURLDetails, int pageNo)
        throws MalformedURLException {

        // A null url skips this check and goes straight to the URL constructor.
        if ((url != null) && !url.startsWith("daejadownload")) {
            throw new MalformedURLException("Invalid redaction url: " + url);
        }

        // pageNo is not passed on; the handler always receives -1, so both overloads build the
        // same URL.
        Handler downloadHandler = new Handler(parameters, platform, additionalURLDetails, -1);
        // Passing the handler here makes the URL use it directly, so the scheme needs no globally
        // registered handler.
        URL u = new URL(null, url, downloadHandler);

        return u;
    }
}
