package ji.filter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Each method returns null for a reference it cannot resolve. Only resolve throws IOException, and
 * only for a read error.
 */
public interface ResourceResolver {
    /**
     * Resolves an external resource given a reference.
     *
     * @param ref the local or remote reference.
     * @return the resolved InputStream or null if the reference could not be resolved.
     * @throws IOException if there was an error reading the data.
     */
    public InputStream resolve(String ref) throws IOException;

    /**
     * Returns the identifier represented by the given reference.
     *
     * @param ref the local or remote reference.
     * @return the identifier represented by the given reference, or null if the reference could not be resolved.
     */
    public String getId(String ref);

    /**
     * Returns the mime type of the resource identified by the given reference.
     * @return the mime type of the resource identified by the given reference, or null if the reference could not be resolved.
     */
    public String getMimeType(String ref);
}
