package ji.document.datasource;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ji.logging.jiLogger;
import valritor.util.jiParameterProvider;

/**
 * Document data source read from request parameters: "filename" names one document, or
 * "page1", "page2", ... name one source for each page; "annotationFile" names the annotations
 * and "documentMetaData" the metadata. Relative names are taken against the code base.
 */
public class jiDefaultDocumentDataSource implements jiDocumentDataSource {

    public static final String FILENAME = "filename";
    public static final String PAGE_PREFIX = "page";
    public static final String ANNOTATION_FILE = "annotationFile";
    public static final String METADATA = "documentMetaData";

    protected URI annotationSource;
    protected final List<URI> documentSource = new ArrayList<URI>();
    protected Granularity granularity = Granularity.DOCUMENT;
    protected URL metaData;
    protected String hash;
    protected boolean spaceCheckEnabled;

    /**
     * Left with no sources and DOCUMENT granularity until parse fills it.
     */
    jiDefaultDocumentDataSource() {
    }

    public jiDefaultDocumentDataSource(URI annotationSource, URI documentSource) {
        this.annotationSource = annotationSource;
        // A null source leaves the list empty, so getDocumentSource returns null.
        if (documentSource != null) {
            this.documentSource.add(documentSource);
        }
    }

    public jiDefaultDocumentDataSource(URI annotationSource, List<URI> documentSources) {
        this.annotationSource = annotationSource;
        if (documentSources != null) {
            this.documentSource.addAll(documentSources);
        }
        // One source or none counts as a whole document.
        this.granularity = this.documentSource.size() > 1 ? Granularity.PAGE : Granularity.DOCUMENT;
    }

    /**
     * Reads the sources from the parameters. A name that is not a valid address is reported to
     * the application log and left out.
     */
    public void parse(URL codebase, jiParameterProvider params, jiLogger applicationLog, jiLogger debugLog,
            boolean spaceCheckEnabled) {
        this.spaceCheckEnabled = spaceCheckEnabled;
        // The sources change, so the cached hash must be worked out again.
        this.hash = null;
        documentSource.clear();
        String file = params.getParameterWithDefault(FILENAME, null);
        // "filename" wins: page parameters are not read when it is set.
        if (file != null) {
            addSource(toURI(FILENAME, file, codebase, applicationLog, debugLog));
            granularity = Granularity.DOCUMENT;
        } else {
            // Pages are read from 1 up to the first missing number: with page1 and page3 only
            // page1 is read. An invalid entry is dropped, so the later ones move up a number in
            // the configuration.
            for (int page = 1;; page++) {
                String p = params.getParameterWithDefault(PAGE_PREFIX + page, null);
                if (p == null) {
                    break;
                }
                addSource(toURI(PAGE_PREFIX + page, p, codebase, applicationLog, debugLog));
            }
            // PAGE even when no page parameter, or just one, is given.
            granularity = Granularity.PAGE;
        }
        String annot = params.getParameterWithDefault(ANNOTATION_FILE, null);
        // Unlike update, a missing parameter clears the earlier value.
        annotationSource = annot == null ? null : toURI(ANNOTATION_FILE, annot, codebase, applicationLog, debugLog);
        String meta = params.getParameterWithDefault(METADATA, null);
        URI metaUri = meta == null ? null : toURI(METADATA, meta, codebase, applicationLog, debugLog);
        try {
            // toURL throws IllegalArgumentException for a URI that is not absolute, as a relative
            // name gives when there is no code base.
            metaData = metaUri == null ? null : metaUri.toURL();
        } catch (MalformedURLException | IllegalArgumentException e) {
            log(applicationLog, METADATA + "=" + meta, e);
            metaData = null;
        }
    }

    /**
     * Takes over only the settings the parameters give, keeping the others: a new "filename"
     * replaces the document source, a new "annotationFile" the annotation source.
     */
    void update(jiParameterProvider params, jiLogger applicationLog, jiLogger debugLog) {
        String file = params.getParameterWithDefault(FILENAME, null);
        if (file != null) {
            // No code base here, so a relative name stays relative. An invalid "filename" keeps
            // the old sources.
            URI uri = toURI(FILENAME, file, null, applicationLog, debugLog);
            if (uri != null) {
                documentSource.clear();
                documentSource.add(uri);
                granularity = Granularity.DOCUMENT;
            }
        }
        String annot = params.getParameterWithDefault(ANNOTATION_FILE, null);
        if (annot != null) {
            // An invalid "annotationFile" clears the annotation source.
            annotationSource = toURI(ANNOTATION_FILE, annot, null, applicationLog, debugLog);
        }
        hash = null;
    }

    private void addSource(URI uri) {
        if (uri != null) {
            documentSource.add(uri);
        }
    }

    private static URI toURI(String name, String value, URL codebase, jiLogger applicationLog, jiLogger debugLog) {
        try {
            URI uri = codebase != null ? new URL(codebase, value.trim()).toURI() : new URI(value.trim());
            if (debugLog != null) {
                debugLog.log(name + "=" + uri);
            }
            return uri;
        } catch (MalformedURLException | URISyntaxException e) {
            log(applicationLog, name + "=" + value, e);
            return null;
        }
    }

    private static void log(jiLogger log, String text, Throwable t) {
        if (log != null) {
            log.log(text, t);
        }
    }

    @Override
    public URI getAnnotationSource() {
        return annotationSource;
    }

    @Override
    public List<URI> getDocumentSource() {
        // Null rather than an empty list when there is no source.
        return documentSource.isEmpty() ? null : Collections.unmodifiableList(documentSource);
    }

    @Override
    public Granularity getCompositeGranularity() {
        return granularity;
    }

    @Override
    public boolean isMultiSource() {
        return documentSource.size() > 1;
    }

    @Override
    public URL getDocumentMetaData() {
        return metaData;
    }

    /** Writes every setting as a "name=value" line; subclasses add theirs after these. */
    protected void appendConfiguration(StringBuffer sb) throws MalformedURLException {
        // The order of the lines is fixed because the hash is taken over this text.
        addConfigParam("granularity", granularity.name(), sb);
        if (granularity == Granularity.DOCUMENT) {
            // A DOCUMENT source writes only its first entry.
            addConfigParam(FILENAME, documentSource.isEmpty() ? null : documentSource.get(0).toString(), sb);
        } else {
            for (int i = 0; i < documentSource.size(); i++) {
                addConfigParam(PAGE_PREFIX + (i + 1), documentSource.get(i).toString(), sb);
            }
        }
        addConfigParam(ANNOTATION_FILE, annotationSource == null ? null : annotationSource.toString(), sb);
        addConfigParam(METADATA, metaData == null ? null : metaData.toString(), sb);
    }

    /** Adds one "name=value" line; a null value is written as an empty value. */
    protected void addConfigParam(String name, String value, StringBuffer sb) {
        sb.append(name).append('=').append(value == null ? "" : value).append('\n');
    }

    @Override
    public String getConfiguration() throws MalformedURLException {
        StringBuffer sb = new StringBuffer();
        appendConfiguration(sb);
        return sb.toString();
    }

    @Override
    public Map<String, String> getConfigurationMap() throws MalformedURLException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String line : getConfiguration().split("\n")) {
            int eq = line.indexOf('=');
            // Split at the first '=', so a value holding '=' stays whole and an empty value gives
            // "".
            if (eq > 0) {
                map.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        return map;
    }

    /** The SHA-256 of the configuration text in hex, worked out once. */
    @Override
    public String getHash() throws MalformedURLException {
        // Cached until parse or update clears it; a subclass changing settings elsewhere has to
        // clear hash itself.
        if (hash == null) {
            try {
                byte[] d = MessageDigest.getInstance("SHA-256").digest(getConfiguration().getBytes(StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder(d.length * 2);
                for (byte b : d) {
                    // The mask undoes sign extension: the byte -1 gives 15 and 15, written "ff".
                    // The result is 64 lowercase hex digits.
                    sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
                }
                hash = sb.toString();
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform must provide SHA-256, so this is not expected to happen.
                throw new IllegalStateException(e);
            }
        }
        return hash;
    }
}
