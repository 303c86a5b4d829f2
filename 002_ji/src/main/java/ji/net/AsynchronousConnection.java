/*
 * Contract for opening an input stream that reports to a URLCallback.
 */
package ji.net;

import java.io.IOException;
import java.io.InputStream;

public interface AsynchronousConnection {

    InputStream getInputStream(URLCallback callback) throws IOException;
}
