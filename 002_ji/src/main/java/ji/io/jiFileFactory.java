/*
 * Acts as a singleton entry point that builds file objects through a ladder of createInstance
 * overloads. Each overload fills in default flags and forwards to a fuller one. Path-based
 * overloads end in the ten-argument form, which constructs a new jiFileImpl. Overloads taking a
 * LocalDocumentSource end in their own ten-argument form, which asks the source for its file
 * through getJIFile. Callers reach the shared instance through get, since the constructor is
 * private.
 */
package ji.io;

import java.io.IOException;

import ji.document.datasource.LocalDocumentSource;

public class jiFileFactory {
    /**
     * Created eagerly when the class loads, so get needs no locking and always returns the same
     * object.
     */
    private final static jiFileFactory INSTANCE = new jiFileFactory();

    public static jiFileFactory get() {
        return INSTANCE;
    }

    private jiFileFactory() {
    }

    /**
     * Defaults encryptedTemp to false, then cachingAllowed to true further down the chain.
     */
    public jiFile createInstance(String path, boolean create, boolean enableCache, int defaultCacheSize, String parentPath) throws IOException {
        return createInstance(path, create, enableCache, defaultCacheSize, false, parentPath);
    }

    public jiFile createInstance(String path, boolean create, boolean enableCache, int defaultCacheSize, boolean encryptedTemp, String parentPath, boolean temporary) throws IOException {
        return createInstance(path, create, enableCache, defaultCacheSize, encryptedTemp, true, parentPath, false, temporary, false);
    }

    public jiFile createInstance(String path, boolean create, boolean enableCache, int defaultCacheSize, boolean encryptedTemp, String parentPath) throws IOException {
        return createInstance(path, create, enableCache, defaultCacheSize, encryptedTemp, true, parentPath);
    }

    public jiFile createInstance(String path, boolean create, boolean enableCache, int defaultCacheSize, String parentPath, boolean bookmarks) throws IOException {
        // Bookmark-aware variant, with encryptedTemp false and cachingAllowed true.
        return createInstance(path, create, enableCache, defaultCacheSize, false, true, parentPath, bookmarks);
    }

    public jiFile createInstance(String path, boolean create, boolean enableCache, int defaultCacheSize, boolean encryptedTemp, boolean cachingAllowed, String parentPath) throws IOException {
        // Defaults bookmarks to false.
        return createInstance(path, create, enableCache, defaultCacheSize, encryptedTemp, cachingAllowed, parentPath, false);
    }

    public jiFile createInstance(String path, boolean create, boolean enableCache, int defaultCacheSize, boolean encryptedTemp, boolean cachingAllowed, String parentPath, boolean bookmarks) throws IOException {
        // Defaults compressedTempFile and isInsecure to false.
        return createInstance(path, create, enableCache, defaultCacheSize, encryptedTemp, cachingAllowed, parentPath, bookmarks, false, false);
    }

    public jiFile createInstance(String path, boolean create, boolean enableCache, int defaultCacheSize, boolean encryptedTemp,
                                 boolean cachingAllowed, String parentPath, boolean bookmarks, boolean compressedTempFile, boolean isInsecure) throws IOException {
        // Every path-based variant arrives here, and each call returns a new jiFileImpl, never a
        // cached one.
        return new jiFileImpl(path, create, enableCache, defaultCacheSize, parentPath, bookmarks, compressedTempFile, isInsecure);
    }

    /*
     * methods for local document sources
     */

    public jiFileRead createInstance(LocalDocumentSource documentSource, boolean create, boolean enableCache, int defaultCacheSize, String parentPath) throws IOException {
        // Defaults encryptedTemp to false, then cachingAllowed to true through the next overload.
        return createInstance(documentSource, create, enableCache, defaultCacheSize, false, parentPath);
    }

    public jiFileRead createInstance(LocalDocumentSource documentSource, boolean create, boolean enableCache, int defaultCacheSize, boolean encryptedTemp, String parentPath) throws IOException {
        return createInstance(documentSource, create, enableCache, defaultCacheSize, encryptedTemp, true, parentPath);
    }

    public jiFileRead createInstance(LocalDocumentSource documentSource, boolean create, boolean enableCache, int defaultCacheSize,
                                     boolean encryptedTemp, boolean cachingAllowed, String parentPath, boolean bookmarks, boolean compressedTempFile, boolean isInsecure) throws IOException {
        // The file comes from the document source itself; a null source fails here with
        // NullPointerException.
        return documentSource.getJIFile(create, enableCache, defaultCacheSize, parentPath, bookmarks, false, isInsecure);
    }

    public jiFileRead createInstance(LocalDocumentSource documentSource, boolean create, boolean enableCache, int defaultCacheSize, boolean encryptedTemp, boolean cachingAllowed, String parentPath) throws IOException {
        // Defaults bookmarks to false before the private step.
        return createInstance(documentSource, create, enableCache, defaultCacheSize, encryptedTemp, cachingAllowed, parentPath, false);
    }

    private jiFileRead createInstance(LocalDocumentSource documentSource, boolean create, boolean enableCache, int defaultCacheSize, boolean encryptedTemp, boolean cachingAllowed, String parentPath, boolean bookmarks) throws IOException {
        // A private step used only by the public seven-argument overload; it defaults
        // compressedTempFile and isInsecure to false.
        return createInstance(documentSource, create, enableCache, defaultCacheSize, encryptedTemp, cachingAllowed, parentPath, bookmarks, false, false);
    }
}
