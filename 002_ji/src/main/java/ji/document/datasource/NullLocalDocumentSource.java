/*
 * Shared do-nothing LocalDocumentSource: every query returns false, zero or null, and every write
 * or delete does nothing.
 */
package ji.document.datasource;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import ji.io.jiFile;
import ji.io.jiFileRead;
import ji.io.jiRandomAccessExtended;

public class NullLocalDocumentSource implements
        LocalDocumentSource
{
	/**
	 * One shared instance; the private constructor stops others from being made.
	 */
	public static final NullLocalDocumentSource INSTANCE = new NullLocalDocumentSource();

	public static NullLocalDocumentSource get() {
		return INSTANCE;
	}

	private NullLocalDocumentSource() {
		// singleton
	}
	
    /**
     * Callers must handle null from most getters, since none of them creates data.
     */
    public boolean isErrorPage()
    {
        return false;
    }


    public String getExtension()
    {
        return null;
    }


    public boolean isSameSource(String fileName)
    {
        return false;
    }


    /**
     * Always reports absent, and getLength reports 0, so callers treat it as empty.
     */
    public boolean exists(String context)
    {
        return false;
    }


    public boolean isEncrypted()
    {
        return false;
    }


    public long getLength() throws IOException
    {
        return 0;
    }


    public String getLoggingName()
    {
        return null;
    }


    public void delete(String context) throws IOException
    {
        // no op
    }


    public void copyToFilesystem(String destFile, String context,
            boolean includeIncernalResources) throws IOException
    {
        // no op
    }


    public String[] readFileAsStringList(boolean deleteFile,
            Component progressAnnouncer, String context, String defaultEncoding,
            boolean checkBOM, boolean checkBOMonCreation) throws IOException
    {
        return null;
    }


    /**
     * Both getJIFile overloads return null instead of a file handle.
     */
    public jiFile getJIFile(boolean forDeletion, boolean readOnly, int bufSize,
            boolean serMode, String context, boolean avoidExtra,
            boolean seqAccess, boolean avoidSeparateFile) throws IOException
    {
        return null;
    }


    public byte[] getContentBytes(String enc)
            throws UnsupportedEncodingException
    {
        return null;
    }


    /**
     * No gzip copy is made; callers get null rather than this instance.
     */
    public LocalDocumentSource getGZippedVersion(boolean deleteOld,
            String context) throws Exception
    {
        return null;
    }


    public boolean isZipped()
    {
        return false;
    }


    public InputStream getInputStream() throws IOException
    {
        return null;
    }


    public String getMimeType()
    {
        return null;
    }


    /**
     * Discards the input without reading or closing it; the caller keeps ownership of the stream.
     */
    public void fullyReplaceContents(InputStream in, String context)
            throws IOException
    {
        // nop
    }


    @Override
    public String getOriginalSource()
    {
        return null;
    }


    public LocalDocumentSource getAnnotSource(jiDocumentDS ds,
            boolean createFolders)
    {
        return null;
    }


    public jiRandomAccessExtended getRandomAccess() throws IOException
    {
        return null;
    }


    public String getUniqueIdentifier()
    {
        return null;
    }


    @Override
    public jiFileRead getJIFile(boolean forDeletion, boolean readOnly,
            int bufSize, String context, boolean serMode,
            boolean avoidExtra, boolean seqAccess) throws IOException
    {
        return null;
    }


	/**
	 * The label is ignored, so getLabel always returns null.
	 */
	public void setLabel(String label) { }


	public String getLabel() {
		return null;
	}

}
