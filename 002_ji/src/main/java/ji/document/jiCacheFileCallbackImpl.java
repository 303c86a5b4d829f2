package ji.document;

import java.io.File;
import java.io.IOException;

import valritor.io.jiBaseCacheFile;
import valritor.logging.jiLogManager;

/**
 * File operations of the viewer's cache, on the local file system. Cache file names are
 * obfuscated when the viewer's configuration asks for it; messages go to the viewer's log.
 */
public class jiCacheFileCallbackImpl implements jiBaseCacheFile.CacheFileCallback {

    private final String parentId;

    public jiCacheFileCallbackImpl(String parentId) {
        this.parentId = parentId;
    }

    /** True while a document configuration is held for the viewer id. */
    @Override
    public boolean isActive(String pid) {
        return jiAbstractConfig.getDocumentConfig(pid == null ? parentId : pid) != null;
    }

    @Override
    public void displayMessage(String msg) {
        jiLogManager.logText(parentId, msg);
    }

    @Override
    public boolean exists(String dir, String pid) {
        return new File(dir).exists();
    }

    @Override
    public boolean mkdirs(String dir, String pid) throws IOException {
        File f = new File(dir);
        return f.mkdirs() || f.isDirectory();
    }

    @Override
    public boolean isDirectory(String filename, String pid) throws IOException {
        return new File(filename).isDirectory();
    }

    @Override
    public boolean delete(String filename, String pid) throws IOException {
        File f = new File(filename);
        return !f.exists() || f.delete();
    }

    /** With exceptionOnly, a failed delete is logged instead of reported. */
    @Override
    public boolean delete(String filename, String pid, boolean exceptionOnly) throws IOException {
        boolean deleted = delete(filename, pid);
        if (!deleted && exceptionOnly) {
            jiLogManager.logText(pid == null ? parentId : pid, "Could not delete " + filename);
            return true;
        }
        return deleted;
    }

    @Override
    public boolean isObfuscate(String pid) {
        jiDocumentConfig config = jiAbstractConfig.getDocumentConfig(pid == null ? parentId : pid);
        return config != null && config.isSet(jiDocumentConfig.OBFUSCATE);
    }
}
