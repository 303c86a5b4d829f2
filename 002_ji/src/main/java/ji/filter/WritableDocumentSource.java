package ji.filter;

import java.io.OutputStream;

import ji.document.datasource.LocalDocumentSource;

/**
 * @see WritableLocalDocumentSourceFactory
 */
public interface WritableDocumentSource {

    /**
     * OutputStream to write document data into.
     * @return OutputStream
     */
    OutputStream getOutputStream();

    /**
     * Returns resulting document source after successful write.
     * @return LocalDocumentSource
     */
    LocalDocumentSource getLocalDocumentSource();

    /**
     * Closes and permanently removes resources used by this object.
     */
    void releaseResources();
}
