package ji.filter.external;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ji.document.datasource.FileLocalDocumentSource;
import ji.document.datasource.LocalDocumentSource;
import ji.filter.WritableDocumentSource;
import ji.secure.EncryptionFilterOutputStream;

import valritor.io.jiCacheFile;

/**
 * Collects decoder output in one temp file from the cache of parentId, then exposes it for
 * reading. The file exists until releaseResources.
 */
public class FilterExternalWritableDocumentSourceImpl implements WritableDocumentSource {

    private String filename;
    private OutputStream os;
	private LocalDocumentSource source;
	private String parentId;


    public FilterExternalWritableDocumentSourceImpl(String parentId) {
    	this.parentId = parentId;
    }

	public OutputStream getOutputStream() {
        // The file is created on the first call, and later calls return the same stream. If it
        // cannot be opened, null is returned with filename still set, so the next call tries a new
        // temp name.
        if (os == null) {
            filename = jiCacheFile.getCacheFile(parentId).getTempFilename();
            try {
                os = new BufferedOutputStream(new FileOutputStream(new File(filename)));
                if (isEncrypted(filename)) {
                    os = new EncryptionFilterOutputStream(os);
                }
            } catch (FileNotFoundException x) {

            }
        }

        return os;
	}

	public LocalDocumentSource getLocalDocumentSource() {
        // getOutputStream must have been called first.
        if (filename == null) {
            throw new NullPointerException("filename is null");
        }

        if (os != null) {  // close output stream to ensure all data has been flushed and closed properly
            try {
                os.flush();
            } catch (IOException x) {
            }
            try {
                os.close();
            } catch (IOException x) {
            }
            os = null;
        }

        // create a local document source to map memory to file
        source = new FileLocalDocumentSource(new File(filename));

        return source;
	}

	// This should be called when this object is destroyed or to ensure a temp file is deleted.
	// The shared file system will call this when LocalDocument is being released from cache.
	public void releaseResources() {
        if (os != null) {  // close output stream to ensure all data has been flushed and closed properly
            try {
                os.flush();
            } catch (IOException x) {
            }
            try {
                os.close();
            } catch (IOException x) {
            }
            os = null;
        }
        // Clearing filename afterwards makes a second call do nothing.
        if (filename != null) {
            File f = new File(filename);
            if (f.exists()) {
                f.delete();
            }
        }
        filename = null;
	}

    public boolean isEncrypted(String filename) {
        // Encryption is chosen from the name alone: any temp name containing both "xe" and "tmp".
        if (filename.contains("xe") && filename.contains("tmp")) {
            return true;
        } else {
            return false;
        }
    }
}
