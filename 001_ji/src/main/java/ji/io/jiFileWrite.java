package ji.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writable file handle with explicit seek and typed writes.
 */
public interface jiFileWrite extends Closeable {

    void setEncryptedTempState(boolean encryptedTempState);


    boolean isWriteable();

    void flush() throws IOException;

    String getFilename();

    void write(byte[] b) throws IOException;

    void write(byte[] b, int off, int len) throws IOException;

    void write(int[] values) throws IOException;

    /**
     * Takes start and end indexes rather than an offset and a length.
     */
    void write(int[] values, int start, int end) throws IOException;

    void write(long[] values) throws IOException;

    void writeByte(byte b) throws IOException;

    void writeInt(int n) throws IOException;

    void writeLong(long l) throws IOException;

    /**
     * Takes an int, but the name indicates a short is written.
     */
    void writeShort(int i) throws IOException;

    void write(short[] b, int off, int len) throws IOException;

    void seek(long pos) throws IOException;

    void seekEnd() throws IOException;

    long getFilePointer() throws IOException;
}
