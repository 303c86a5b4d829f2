package ji.io;

import java.io.Closeable;
import java.io.IOException;

import ji.document.datasource.LocalDocumentSource;

/**
 * Readable file handle that can be released temporarily and reopened later, and that tracks its
 * file pointer.
 */
public interface jiFileRead extends Closeable, jiRandomAccess {
    boolean eof() throws IOException;

    long getFilePointer() throws IOException;

    long getLengthExcludingExtension() throws IOException;

    long getMaxFilePointer();

    String getParentId();

    boolean isExtended();

    boolean isOpen();

    /**
     * True between temporarilyClose and reopen.
     */
    boolean isTemporarilyClosed();

    int read(int[] array) throws IOException;

    int read(int[] array, int offset, int len) throws IOException;

    int read(long[] array) throws IOException;

    int read(long[] array, int offset, int len) throws IOException;

    byte readByte() throws IOException;

    int readInt() throws IOException;

    String readLine() throws IOException;

    String readLineASCII() throws IOException;
    /**
     * maxlen caps how many characters are read for one line.
     */
    String readLineASCII(int maxlen) throws IOException; 

    long readLong() throws IOException;

    int readUnsignedByte() throws IOException;

    void releaseResources();

    void reopen();

    void seekEnd() throws IOException;

    void setRead(boolean read);

    void skip(int skip) throws IOException;

    void temporarilyClose();

    short readShort() throws IOException;

    int read(short[] array, int offset, int len) throws IOException;

    int skipBytes(int skip) throws IOException;

    int readUnsignedShort() throws IOException;

    int readByteAsInt() throws IOException;

    /**
     * Returns a separate handle for reading that cannot write back.
     */
    jiFileRead readOnlyCopy() throws IOException;
    /**
     * Page-number based calls mirror those of LocalDocumentSource.
     */
    boolean exists(String pageNo);

    long getLength(String pageNo) throws IOException;

    String getUniqueIdentifier();

    void showCheckSum(String type, String output) throws IOException;

    LocalDocumentSource getDocumentSource();

    String getLoggingName();

    void delete(String pageNo) throws IOException;
}
