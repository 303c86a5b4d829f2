/*
 * Declares the document cache contract used by the streamer: a registry of DocInfoInternal entries
 * by key, lookup of each document's ResourceHandler, release of all resources for a servlet
 * context, and purging of one document. It also holds default and minimum cache settings as text
 * values with unit suffixes.
 */
package ji.streamer.cache;

import java.io.IOException;

import javax.servlet.ServletContext;

import ji.streamer.servlet.documents.DocInfoInternal;

public interface DocCache {
    public static final boolean DEFAULT_CACHE_EMPTYONRESTART = false;
    public static final String DEFAULT_CACHE_CHECKTIME = "1h";
    public static final String DEFAULT_CACHE_SIZELIMIT = "100mb";
    public static final String DEFAULT_CACHE_AGELIMIT = "1d";

    public static final String MIN_CACHE_CHECKTIME = "30s";
    public static final String MIN_CACHE_SIZELIMIT = "10mb";
    public static final String MIN_CACHE_AGELIMIT = "5ms";

    /**
     * The expiry thread calls this with restoreFromDisk set to false.
     */
    public DocInfoInternal retrieveFromRegistry(String documentKey, boolean restoreFromDisk);

    public void putInRegistry(String documentKey, String docURL, DocInfoInternal docInfo);

    public ResourceHandler getResourceHandler(String docKey) throws IOException;

    public void releaseResources(ServletContext servletContext) throws IOException;

    /**
     * The boolean result is ignored by the expiry thread.
     */
    public boolean purgeResources(String docKey);
}
