package valritor.io;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Access to one archive used by the jar classloader to locate classes and resources.
 */
public interface JarClassloaderJarFile {
    /**
     * Should the code search for files inside the nested jar.
     * Uncompresed embedded jars can't search them as a path. Can only be either a file
     * on the system root of the jar, or a file inside a compresed jar inside the 
     * uncompressed jar.
     */
    public void setSearchUncompressedEmbeddedArchives(boolean search);

    public void open(File f) throws IOException;

    public void close();

    public URL getURL(String name) throws IOException;

    /**
     * Check if the archive is stored as in memory. Meaning it would not be
     * extracted to  disk and its contents should be loaded directly from memory.
     */
    public boolean isMemoryBased();

    /**
     * Frees memory held for an in-memory archive. Implementations that read from disk may do
     * nothing.
     */
    public void releaseMemory() throws IOException;

    /**
     * Time in milliseconds of the last lookup, or 0 if no lookup has been made yet.
     */
    public long getLastAccessed();
}
