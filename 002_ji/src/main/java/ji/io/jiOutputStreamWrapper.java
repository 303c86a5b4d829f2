/*
 * Adapts a jiFile to java.io.OutputStream: each write, flush and close is passed to the file. Any
 * exception the file throws is logged under the file's parent id and rethrown as an IOException,
 * unchanged if it already is one.
 */
package ji.io;

import java.io.IOException;
import java.io.OutputStream;

import valritor.logging.jiLogManager;

public class jiOutputStreamWrapper extends OutputStream
{
    private final jiFile fileObject;
    long lastMark=0;

    public jiOutputStreamWrapper(jiFile file)
    {
        fileObject=file;
    }

    /**
     * Always throws. It logs first so every cause is recorded, then passes IOExceptions through as
     * they are and wraps anything else, so callers only ever see IOException.
     */
    private void throwIOException(Throwable e) throws IOException {
        jiLogManager.handleException(fileObject.getParentId(),e);
        if (e instanceof IOException) {
            throw (IOException) e;
        }
        throw new IOException(e);
    }

    /**
    Write a single byte to the underlying file.
    */

    public final void write(int value) throws IOException
    {
        try {
            // The cast keeps only the low eight bits of value, as OutputStream.write(int)
            // requires; e.g. 0x1FF is written as 0xFF.
            fileObject.writeByte((byte)value);
        } catch (Exception e) {
            throwIOException(e);
        }
    }

    /**
    Flush the underlying file.
    */

    public final void flush() throws IOException
    {
        try {
            fileObject.flush();
        } catch (Exception e) {
            throwIOException(e);
        }
    }
    public final void write(byte[] buffer, int offset, int len) throws IOException {
        try {
            fileObject.write(buffer, offset,len);
        } catch (Exception e) {
            throwIOException(e);
        }
    }
    public final void write(byte[] buffer) throws IOException {
        try {
            // A null buffer throws NullPointerException inside the try, so it too is logged and
            // rethrown wrapped in an IOException.
            fileObject.write(buffer, 0, buffer.length);
        } catch (Exception e) {
            throwIOException(e);
        }
    }

    /**
    Close the underlying file.
    */


    public final void close() throws IOException
    {
        try {
            fileObject.close();
        } catch (Exception e) {
            throwIOException(e);
        }
	}

}
