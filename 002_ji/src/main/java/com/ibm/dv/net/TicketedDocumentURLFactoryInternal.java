/*
 * Builds java.net URLs for the daejagetticketteddocument scheme, each served by an
 * UploadUrlHandler that gets the document info manager, the request parameters and the logger held
 * here. The paged overload ignores pageNo and builds the same URL as the three-argument one.
 */
package com.ibm.dv.net;

import com.ibm.dv.server.uploader.url.UploadUrlHandler;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import ji.logging.jiLogger;
import ji.net.CustomURLFactory;
import ji.streamer.servlet.DocInfoManager;

public class TicketedDocumentURLFactoryInternal
    implements CustomURLFactory {

    private final DocInfoManager docInfoManager;

    private jiLogger logger;

    public TicketedDocumentURLFactoryInternal(DocInfoManager docInfoManager, jiLogger _logger) {
        this.docInfoManager = docInfoManager;
        this.logger = _logger;
    }

    @Override
    public URL createURL(String url,
        Map<String, Serializable> parameters,
        Map<String, String> additionalURLDetails)
        throws MalformedURLException {

        // Only the prefix is checked; a null url skips the check and reaches the URL constructor
        // as it is.
        if ((url != null) &&
            !url.startsWith("daejagetticketteddocument")) {
            throw new MalformedURLException("Invalid ticketed document url: " + url);
        }

        // additionalURLDetails is not handed to this handler, so it has no effect on the URL.
        UploadUrlHandler ticketedDocUrlHandler = new UploadUrlHandler(docInfoManager, parameters,
            logger);
        URL u = new URL(null, url, ticketedDocUrlHandler);

        return u;
    }

    @Override
    public URL createURL(String url,
        Map<String, Serializable> parameters,
        Map<String, String> additionalURLDetails,
        int pageNo)
        throws MalformedURLException {
        // pageNo is dropped, so every page request yields the whole-document URL.
        return createURL(url, parameters, additionalURLDetails);
    }

}
