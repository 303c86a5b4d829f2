/*
 * Builds java.net URLs for the daejaredact scheme, each served by a redaction Handler given the
 * platform service, its parent id, the request parameters and extra URL details. Only the
 * whole-document overload builds a URL; the paged overload always throws
 * UnsupportedOperationException.
 */
package com.ibm.dv.net;

import com.ibm.dv.server.ViewOnePlatformService;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import ji.net.CustomURLFactory;
import ji.server.protocol.daejaredact.Handler;
import ji.server.util.jiServerModuleException;

public class RedactionURLFactoryInternal
    implements CustomURLFactory {

    /**
     * Must be non-null by the time createURL runs, because its parent id is read there.
     */
    private ViewOnePlatformService platform;

    public RedactionURLFactoryInternal(ViewOnePlatformService platform)
        throws jiServerModuleException {
        this.platform = platform;
    }

    @Override
    public URL createURL(String url,
        Map<String, Serializable> parameters,
        Map<String, String> additionalURLDetails)
        throws MalformedURLException {

        // Only the prefix is checked, and a null url is not rejected here.
        if ((url != null) && !url.startsWith("daejaredact")) {
            throw new MalformedURLException("Invalid redaction url: " + url);
        }

        Handler redactHandler =
            new Handler(platform, parameters,
                platform.getParentId(), additionalURLDetails);

        // The explicit handler serves this URL's connections, so no global protocol handler
        // registration is needed.
        URL u = new URL(null, url, redactHandler);

        return u;
    }

    @Override
    public URL createURL(String url,
        Map<String, Serializable> parameters,
        Map<String, String> additionalURLDetails,
        int pageNo)
        throws MalformedURLException {
        throw new UnsupportedOperationException("Single page request method is not implemented");
    }
}
