/*
 * Wraps a data source so that every document URI carries the unredacted+ prefix; all other calls
 * go straight to the wrapped source.
 */
package ji.streamer.servlet;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ji.document.datasource.jiDocumentDataSource;

/**
 * this document datasource wraps an original incoming document datasource and calculate the
 * unredacted document URIs which it would return when {@link #getDocumentSource()} is called.
 */
public class UnredactedDocumentDataSource implements jiDocumentDataSource {

    private final jiDocumentDataSource delegate;
    /**
     * Computed once in the constructor; later changes to the delegate's sources are not reflected.
     */
    private final List<URI> unredactedURIs;

    /**
     * @param delegate regular document datasource from conversion or redaction workers
     */
    public UnredactedDocumentDataSource(jiDocumentDataSource delegate) {
        this.delegate = delegate;
        final List<URI> uris = this.delegate.getDocumentSource();
        List<URI> unredactedUris = null;
        if (uris != null) {
            unredactedUris = new ArrayList<URI>(uris.size());
            for (URI uri : uris) {
                // Already-prefixed URIs are kept as they are, so a source of unredacted+x stays
                // unredacted+x instead of gaining a second prefix.
                if (uri.toASCIIString().startsWith("unredacted+")) {
                    unredactedUris.add(uri);
                } else {
                    unredactedUris.add(URI.create("unredacted+" + uri.toASCIIString()));
                }
            }
        }
        // A null source list from the delegate stays null rather than becoming an empty list.
        if (unredactedUris != null) {
            unredactedURIs = Collections.unmodifiableList(unredactedUris);
        } else {
            unredactedURIs = null;
        }
    }

    @Override
    public URI getAnnotationSource() {
        return delegate.getAnnotationSource();
    }

    /**
     * 
     * @return the list of unredacted document URIs
     */
    @Override
    public List<URI> getDocumentSource() {
        // The list is unmodifiable, so callers that try to add or remove entries get
        // UnsupportedOperationException.
        return unredactedURIs;
    }

    @Override
    public Granularity getCompositeGranularity() {
        return delegate.getCompositeGranularity();
    }

    @Override
    public String getConfiguration() throws MalformedURLException {
        return delegate.getConfiguration();
    }

    @Override
    public Map<String, String> getConfigurationMap()
        throws MalformedURLException {
        return delegate.getConfigurationMap();
    }

    @Override
    public String getHash() throws MalformedURLException {
        return delegate.getHash();
    }

    @Override
    public URL getDocumentMetaData() {
        return delegate.getDocumentMetaData();
    }

    @Override
    public boolean isMultiSource() {
        return delegate.isMultiSource();
    }

}
