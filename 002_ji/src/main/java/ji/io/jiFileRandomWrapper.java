/*
 * Adapts a jiFileRead into a RandomAccessChildProvider. Every call is delegated to the wrapped
 * file, and any failure comes back to the caller as an IOException. The wrapper is read-only
 * unless the file is also a jiFileWrite; writes, deleting on close and named child files all
 * depend on that. Children and independent input streams each work on their own jiFileRead, so
 * their file pointers never move this wrapper's pointer.
 */
package ji.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import pdf.io.RandomAccessChild;
import pdf.io.RandomAccessChildProvider;
import pdf.io.RandomAccessFileInputStream;

import valritor.util.jiExtensionUtil;

public class jiFileRandomWrapper implements RandomAccessChildProvider {

    /**
     * Sequence for child file names, shared by every wrapper in the process and advanced only
     * through the synchronized getChildId.
     */
    private static long CHILD = 0;
    protected final jiFileRead file;
    private final String parentId;
    private final boolean deleteOnClose;
    private final boolean readOnly;
    /**
     * Each wrapper, children included, hands out its own lock, so locking a child does not block
     * its parent.
     */
    private Lock lock = new ReentrantLock();

    public jiFileRandomWrapper(jiFileRead file, String parentId) {
        this(file, parentId, false);
    }

    public jiFileRandomWrapper(jiFileRead file, String parentId,
            boolean deleteOnClose) {

        this.file = file;
        this.parentId = parentId;
        // A null file is not a jiFileWrite, so it also makes the wrapper read-only.
        this.readOnly = !(file instanceof jiFileWrite);

        // Deleting needs the filename from jiFileWrite, so a read-only wrapper never deletes on
        // close, whatever the caller asked for.
        if (!readOnly)
            this.deleteOnClose = deleteOnClose;
        else
            this.deleteOnClose = false;

    }

    @Override
    public void close() throws IOException {
        // The file is closed and its resources released before any delete. IOExceptions are
        // wrapped as well, so the caller sees the original only as the cause.
        try {
            if (file != null) {
                file.close();
                file.releaseResources();
            }
            if (deleteOnClose)
                jiFileUtils.delete(
                        ((jiFileWrite) file).getFilename(), parentId);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public void write(int b) throws IOException {
        // The read-only check sits outside the try, so this reaches the caller as an
        // UnsupportedOperationException, not an IOException.
        if (readOnly)
            throw new UnsupportedOperationException();
        // The int is cut to its low eight bits and written as a one-byte array at the file's
        // current pointer.
        try {
            ((jiFileWrite) file).write(new byte[] { (byte) b }, 0, 1);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public long getFilePointer() throws IOException {
        try {
            return file.getFilePointer();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public long length() throws IOException {
        try {
            return file.length();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public int read() throws IOException {
        try {
            return file.read();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            return file.read(b, off, len);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public String readLine() throws IOException {
        try {
            return file.readLine();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public void seek(long pos) throws IOException {
        try {
            file.seek(pos);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (readOnly)
            throw new UnsupportedOperationException();
        try {
            ((jiFileWrite) file).write(b, off, len);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Non-static inner class, so it reaches the outer parentId and readOnly through its own
     * inherited fields. It uses the two-argument constructor, so it never deletes on close, and
     * removal happens only through delete().
     */
    private class jiFileRandomAccessChild extends jiFileRandomWrapper implements
            RandomAccessChild {

        public jiFileRandomAccessChild(jiFileRead read, String parentId) {
            super(read, parentId);
        }

        @Override
        public void delete() throws IOException {
            if (readOnly)
                throw new UnsupportedOperationException();
            try {
                // The name is read before closing, in case the closed file can no longer report
                // it. The order is close, delete by name, then release resources.
                String filename = ((jiFileWrite) file).getFilename();
                file.close();
                jiFileUtils.delete(filename, parentId);
                file.releaseResources();
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

    }

    @Override
    public RandomAccessChild createChild() throws IOException {

        if (readOnly) {
            // A read-only parent can only hand out a fresh read-only view of its own data, not a
            // new file.
            return new jiFileRandomAccessChild(file
                    .readOnlyCopy(), parentId);
        }
        try {
            String filename = ((jiFileWrite) file).getFilename();
            // From here to the end of the try, file is this local java.io.File, which hides the
            // wrapped field.
            File file = new File(filename);
            // The child name is the parent's directory, the parent's name without its first two
            // characters, ".child.", a sequence id, and the extension from jiExtensionUtil.
            // Example: "xxreport.dat" with id 4 gives "report.dat.child.4." followed by that
            // extension.
            String childName = file.getParent() + File.separatorChar
                    + file.getName().substring(2) + ".child." + getChildId()
                    + "." + jiExtensionUtil.getExtension(filename);

            jiFile randomInstance = jiFileFactory
                    .get().createInstance(childName, true, false, 0, parentId);
            return new jiFileRandomAccessChild(randomInstance, parentId);

        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }

    }

    // Returns the next child id; the counter restarts at zero once it reaches Long.MAX_VALUE.
    private synchronized static long getChildId() {
        long id = CHILD++;
        if (id == Long.MAX_VALUE)
            CHILD = 0;
        return id;
    }

    @Override
    public Lock getWriteLock() throws IOException {
        return lock;
    }

    @Override
    public InputStream createIndependentInputStream(long start, long end)
            throws IOException {
        try {

            // A separate jiFileRead is opened so that reading the stream leaves this wrapper's
            // file pointer where it is.
            jiFileRead access;
            if (readOnly) {
                access = file.readOnlyCopy();
            } else {
                String filename = ((jiFileWrite) file).getFilename();
                // For a writable file, the same file is opened again by name through the factory,
                // not copied.
                access = (jiFileRead) jiFileFactory.get()
                        .createInstance(filename, false, false, 0, parentId);
            }
            // The two-argument constructor is used, so closing the stream never deletes the
            // underlying file.
            jiFileRandomWrapper random = new jiFileRandomWrapper(access, parentId);
            InputStream inStream = new RandomAccessFileInputStream(random,
                    start, end) {
                // Closing the stream closes the private wrapper and its jiFileRead. A failure
                // there is logged against parentId and is not thrown.
                @Override
                public void close() {
                    try {
                        random.close();
                    } catch (IOException e) {
                        valritor.logging.jiLogManager.handleException(parentId, e);
                    }
                }
            };
            return inStream;
        } catch (Exception e) {
            // IOExceptions are passed on unchanged; anything else is wrapped.
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException(e);
        }

    }

}
