package ji.annotate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ji.document.jiDocument;
import ji.net.jiNetCache;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

/**
 * The FileNet users and groups offered when the security of an annotation is edited, read from
 * the list file the configuration names: one name to a line, blank lines and lines starting
 * with '#' left out.
 */
public class jiFNSecurityUsers {

    private final String configFile;
    private final List<String> names = new ArrayList<String>();
    private boolean loaded = false;

    public jiFNSecurityUsers(String configFile) {
        this.configFile = configFile;
    }

    /**
     * Reads the list. The file is taken as a URL, or as a file path when it is not one.
     *
     * @return true when the list was read
     */
    public boolean load(jiDocument document, jiStatusListener statusListener, jiNetCache netCache, String encoding) {
        // Clearing first means a failed or skipped load leaves isLoaded false; names read before a
        // failure midway stay in the list.
        names.clear();
        loaded = false;
        if (configFile == null || configFile.trim().length() == 0) {
            return false;
        }
        String logId = document == null ? null : document.getParentId();
        InputStream in = null;
        try {
            // Only a text with no known protocol falls back to a file path; a valid URL that fails
            // to open is not retried as a file.
            try {
                in = new URL(configFile.trim()).openStream();
            } catch (java.net.MalformedURLException e) {
                in = new FileInputStream(new File(configFile.trim()));
            }
            // A null encoding means UTF-8; an unknown encoding name fails here and is logged like
            // a read error.
            BufferedReader r = new BufferedReader(new InputStreamReader(in, encoding == null ? "UTF-8" : encoding));
            String line;
            while ((line = r.readLine()) != null) {
                // Trimming comes first, so an indented "#" line is still a comment.
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    names.add(line);
                }
            }
            loaded = true;
        } catch (Exception e) {
            jiLogManager.handleException(logId, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    jiLogManager.handleException(logId, e);
                }
            }
        }
        return loaded;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** The users and groups read, in file order. */
    public List<String> getNames() {
        // A read-only view, not a copy: a later load or releaseResources changes what holders of
        // it see.
        return Collections.unmodifiableList(names);
    }

    public void releaseResources() {
        names.clear();
        loaded = false;
    }
}
