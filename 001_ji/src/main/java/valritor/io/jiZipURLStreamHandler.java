/*
 * Serves "jar" URL entries from one shared jiZip instead of opening the named archive.
 * openConnection builds an inner connection that reads the enclosing handler's zip field and is
 * handed the logger. No work happens at connect time. Only getInputStream splits the URL path at
 * the first "!", drops one leading slash or backslash from the entry name, and asks the zip for
 * that entry. Any other protocol, or a path without "!", yields null rather than an exception.
 */
package valritor.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import valritor.zip.jiZip;

/**
 * A custom URLStreamHandler which serves the entries of "jar" URLs from a
 * jiZip instance.
 * 
 */
public class jiZipURLStreamHandler extends URLStreamHandler {

    private jiZip zip;

    private StreamHandleLogger logger;

    public jiZipURLStreamHandler(jiZip zip, StreamHandleLogger logger) {
        this.zip = zip;
        this.logger = logger;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.net.URLStreamHandler#openConnection(java.net.URL)
     */
    protected URLConnection openConnection(URL url) throws IOException {
        // A new connection is made per URL; each one shares this handler's zip.
        return new jiJarFileURLConnection(url, logger);
    }

    private class jiJarFileURLConnection extends URLConnection {

        private StreamHandleLogger logger;

        public jiJarFileURLConnection(URL url, StreamHandleLogger logger) throws IOException {
            super(url);
            this.logger = logger;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.net.URLConnection#connect()
         */
        public void connect() throws IOException {
            // Nothing is opened here; the entry is looked up lazily in getInputStream.
            return;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.net.URLConnection#getInputStream()
         */
        public InputStream getInputStream() throws IOException {
            String protocol = url.getProtocol();
            if (logger.isLogEx()) {
                logger.log("Getting inputstream for " + url);
            }
            if ("jar".equals(protocol)) {
                String file = url.getPath();
                // For a URL whose path is "file:/a.jar!/x/y.class", pos marks the "!", so the
                // entry is "/x/y.class" and becomes "x/y.class" after the slash is stripped.
                int pos = file.indexOf("!");
                if (pos > -1) {
                    String jar = file.substring(0, pos);
                    String entryName = file.substring(pos + 1, file.length());

                    InputStream toReturn = null;

                    if (logger.isLogEx()) {
                        logger.log("Finding " + entryName + " in " + zip.getFile());
                    }
                    if (zip != null) {
                        // Only one leading separator is removed, since zip entry names have none.
                        if (entryName.startsWith("/") || entryName.startsWith("\\")) {
                            entryName = entryName.substring(1);
                        }
                        toReturn = zip.getInputStreamFromZipWithHeader(entryName);
                    }
                    return toReturn;
                }
            }
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.net.URLConnection#getContentLength()
         */
        public int getContentLength() {
            // -1 reports the length as unknown, so readers must read to end of stream.
            return -1;
        }
    }

    /**
     * isLogEx gates the extra per-request messages written in getInputStream.
     */
    public interface StreamHandleLogger {
        public void log(String message);

        public boolean isLogEx();

        public boolean isLog();
    }
}
