package ji.server.repository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import ji.io.jiIOUtil;
import ji.net.multipart.jiContentHandler;

/**
 * Instances of this class represent uploaded documents.
 * 
 */
public class jiControlDoc implements HttpSessionBindingListener, Serializable, jiContentHandler {

    private static final long serialVersionUID = 1L;
    /**
     * MIME type associated with control documents.
     */
    public static final String MIME_TYPE = "application/octet-stream";
    
    /**
     * Default timeout in milliseconds to wait for a document that has not yet been uploaded.
     */
    private static final int DOC_ID_TIMEOUT_DEFAULT__MS = 120000;

    /**
     * Prefix used for control document IDs.
     */
    public static final String CONTROL_DOC_PREFIX = "iviewProControlDoc_";
    
    /**
     * The timeout is kept in milliseconds and is always positive once the constructor has run.
     */
    private final int docIdTimeout;

    private final File docFile;
    private State state;

    /**
     * This field is transient because an open file handle cannot be serialized; after
     * deserialization, addContent() reopens the file.
     */
    private transient RandomAccessFile randFile;
    private String mimeType;
    private String filename = "uploaded";
    
    /**
     * Creates a new control doc instance wrapping the specified file.
     * @param docFile a handle to the File to be used for the document data
     * @param docTimeOut Milliseconds to wait for the document; the default is used if not positive
     */
	public jiControlDoc(final File docFile, final Integer docTimeOut)
    {
        this.docFile = docFile;
        // A file that is already on disk is taken to be complete, so a reloaded document can be
        // streamed without waiting.
        if (!this.docFile.exists())
        {
            state = State.NEW;
        }
        else
        {
            //otherwise the file exists and we are based on existing data.
            state = State.SAVED;
        }

	    // Auto-unboxing means a null docTimeOut throws NullPointerException. A zero or negative
	    // value gives the default of 120000 ms, which is two minutes.
	    docIdTimeout = docTimeOut > 0 ? docTimeOut : DOC_ID_TIMEOUT_DEFAULT__MS;
    }
    
    /**
     * @return opModule name for this doc type.
     */
    public String getOpModule()
    {
        return "upload";
    }
    
    /**
     * Set as uploaded and cached.
     */
    public void setUploaded(){
    	state = State.CACHED;
    }
	
    /**
     * Mark document as invalid.
     */
    public void setInvalid(){
    	state = State.INVALID;
    }
    
    /**
     * Sets the mime type of the document.
     * @param mimeType as uploaded by the client
     */
    public void setContentType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Empty implementation.
     * @param event ignored
     */
    public void valueBound(HttpSessionBindingEvent event) {
    }
    
    /**
     * Called when the document is unbound from the HTTP session.
     * 
     * Cleans up the file resources used by this document.
     * @param event ignored
     */
    public void valueUnbound(HttpSessionBindingEvent event) {
        try {
            close();
        } catch (IOException e) {
            // wasn't open, it happens
        }

        // The backing file is deleted whenever the document leaves the session, even if it was
        // never opened.
        docFile.delete();
    }

    /**
     * Adds data to this document.
     * 
     * Documents data is buffered as it is uploaded and so the process of uploading a document
     * relies on a call to {@link jiControlDoc#endContent()} to indicate that all content has
     * been received.
     * @param bytes buffer
     * @param offset offset within the buffer
     * @param length number bytes to be written (after offset)
     * @throws IOException if there is an error writing to the temporary file.
     */
    public synchronized void addContent(byte[] bytes, int offset, int length) throws IOException {
    	// The state is set to SAVING first, so readers keep waiting through a partial upload.
    	state = State.SAVING;
    	
        if (null == randFile) {
            randFile = new RandomAccessFile(docFile, "rw");
            // This appends to any existing data, so content written before a close and reopen is
            // kept.
            randFile.seek(randFile.length());
        }

        randFile.write(bytes, offset, length);
        
        // Waiting readers are woken but go back to waiting, because the state is still SAVING.
        notifyAll();
    }

    /**
     * Indicates that all content has been uploaded.
     */
    public synchronized void endContent()
    {
    	// The state is set to SAVED before the close. If the close fails, the RuntimeException
    	// propagates before notifyAll(), and waiters only see the change when their timeout
    	// expires.
    	state = State.SAVED;

    	try {
    		close();
    	} catch (IOException e) {
    		throw new RuntimeException(e);
    	}

    	notifyAll();
    }

    /**
     * Waits until the document is saved or the timeout runs out.
     * @return whether the document is saved
     */
    public synchronized boolean waitForAvailable(){

    	// If document being saved or doesn't exist then wait
		if (state == State.NEW || state == State.SAVING){
			long startTime = System.currentTimeMillis();

			boolean firstTime = true;
			long dTime = docIdTimeout;
			// The remaining time is recalculated from the start after every wake-up, so spurious
			// or early wake-ups cannot extend the total wait. For example, with a 120000 ms
			// timeout, a wake-up at 50000 ms leaves a wait of 70000 ms.
			while ((state == State.NEW  || state == State.SAVING) && dTime > 0) {
				if (!firstTime) {
					long currentTime = System.currentTimeMillis();
					dTime = docIdTimeout - (currentTime - startTime);
				} else {
					firstTime = false;
				}

				try {
					// An interrupt is swallowed and the loop simply carries on waiting.
					if (dTime > 0) wait(dTime);
				} catch (InterruptedException e) {
					// wake up
				}
			}
		}

		// CACHED and INVALID both count as not available. The same is true when the timeout runs
		// out during SAVING.
		return state == State.SAVED;
    }
    
    /** Implements {@link jiContentHandler#stream(OutputStream)} by wrapping the file.
     * @param os the stream to stream the document's content to
     * @throws IOException if there is a problem writing to the supplied stream
     */
    public synchronized void stream(OutputStream os) throws IOException {
    	// The result is ignored, so after a timeout a partial or empty file is still streamed.
    	waitForAvailable();

        jiIOUtil.streamFile(docFile, os, "");
	}

    /**
     * Implements {@link jiContentHandler#getSize()} by indicating the size of the file on disk.
     * @return document size in bytes
     */
	public long getSize() throws IOException {
	    return docFile.length();
	}

	/**
	 * @return the name of the file holding the document
	 */
	public String getFilename(){
		return docFile.getName();
	}
	
	public long getModifiedDate() {
		return docFile.lastModified();
	}
	
    /** 
     * Closes this control document and associated file resources.
     * @throws IOException if there is an error closing the file.
     */
    public void close() throws IOException {
        // Calling close twice does nothing the second time, which valueUnbound relies on.
        if (null != randFile) {
            randFile.close();
        }

        randFile = null;
    }

    public byte[] getBytes() throws IOException {
        // Content can only be read through stream(); these accessors always throw.
        throw new UnsupportedOperationException();
    }

    public InputStream getInputStream() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public String getMimeType() {
	    return mimeType;
	}

    public void setSourceFilename(String filename)
    {
        this.filename = filename;
    }
    
    public String getSourceFilename()
    {
        return filename;
    }

	/**
	 * Gets a reference to the temporary file being used to store the document.
	 * @return the File used to store the document
	 */
	public File getTempFile() {
		return docFile;
	}

	/** 
	 * Tests whether the doc is invalid.
	 * @return whether the document is invalid
	 */
	public boolean isInvalid() {
		return state == State.INVALID;
	}

	/**
	 * The document state.
	 */
	private static enum State {NEW, SAVING, SAVED, INVALID, CACHED}

}
