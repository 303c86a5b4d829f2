package pdf.splitter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Destination of the shared resources that a partial writer stores apart from the page, by name.
 */
public interface ResourceWriter
{
    /**
     * @param key the resource name.
     * @return true when the resource is not stored yet.
     * @throws IOException the store could not be queried.
     */
    boolean pageResourceNeedsWriting(String key) throws IOException;

    /**
     * @param key the resource name.
     * @return a stream to write the resource to, completed by close(); null when it cannot be
     *         written.
     * @throws IOException the store could not be opened.
     */
    OutputStream getPageResourceOutputStream(String key) throws IOException;
}
