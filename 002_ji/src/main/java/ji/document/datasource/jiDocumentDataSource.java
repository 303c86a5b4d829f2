package ji.document.datasource;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Where a document comes from: its source file or files, its annotations and its metadata, and
 * the configuration text that identifies the request for caching.
 */
public interface jiDocumentDataSource {

    /** Whether the sources are whole documents or one source per page. */
    enum Granularity {
        DOCUMENT, PAGE
    }

    /** Names of document metadata passed as parameters. */
    final class MetaData {

        /** Every metadata parameter name starts with this. */
        public static final String PREFIX = "metadata.";

        private MetaData() {
        }

        public static boolean isMetaData(String name) {
            return name != null && name.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
        }
    }

    /** The annotation source, or null when there is none. */
    URI getAnnotationSource();

    /** The document sources in order, one per page with page granularity; null when there is none. */
    List<URI> getDocumentSource();

    Granularity getCompositeGranularity();

    /** True when the document is made of more than one source. */
    boolean isMultiSource();

    /** The document metadata source, or null. */
    URL getDocumentMetaData();

    /** The configuration as text, one "name=value" line for each setting. */
    String getConfiguration() throws MalformedURLException;

    Map<String, String> getConfigurationMap() throws MalformedURLException;

    /** A hash of the configuration, naming the request in caches. */
    String getHash() throws MalformedURLException;
}
