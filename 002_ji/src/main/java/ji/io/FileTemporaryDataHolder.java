/*
 * Stores temporary data in a cache temp file through a RandomAccessFile and its FileChannel. Reads
 * and writes go through a single memory-mapped window of up to chunkSize bytes, held in mapped and
 * starting at mappedSectionStart. getBufferForByte and getAllData replace that window as needed.
 * writeChunk, replaceContents, close and reopen unmap it before touching the channel, using the
 * JVM's buffer cleaner when it is reachable. An optional absoluteLength caps how far new windows
 * may reach.
 */
package ji.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

import valritor.io.jiCacheFile;

public class FileTemporaryDataHolder implements TemporaryDataHolder {

    /**
     * Size of each mapped window.
     */
    private final long chunkSize;
    /**
     * Optional upper bound on the data length; null means no bound.
     */
    private final Long absoluteLength;

    private FileChannel chan;
    private MappedByteBuffer mapped;
    /**
     * File offset of mapped's index 0; null exactly when mapped is null.
     */
    private Long mappedSectionStart;

    private final String filename;
    private RandomAccessFile raf;

    public FileTemporaryDataHolder(String resourceName, String encryptionXXX, Long absoluteLength, long chunkSize) throws IOException {
        filename = jiCacheFile.getCacheFile(resourceName).getTempFilename(false, encryptionXXX);
        raf = new RandomAccessFile(filename, "rw");
        chan = raf.getChannel();
        this.chunkSize = chunkSize;
        this.absoluteLength = absoluteLength;
    }

    @Override
    public void run() {
        try {
            delete();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void delete() throws IOException {
      close();
      if (!new File(filename).delete()) {
          throw new IOException("Cannot delete file " + filename);
      }
    }

    @Override
    public long getLength() throws IOException {
        // A READ_WRITE mapping past the end grows the file, so the window's limit marks the real
        // end. For example, a window at 100 with capacity 50 and limit 20 gives 120, while
        // chan.size() would report 150.
        if (mapped != null && mapped.limit() < mapped.capacity()) {
            return mappedSectionStart + mapped.limit();
        }
        return chan.size();
    }

    @Override public void writeChunk(ByteBuffer chunk, long pos) throws IOException {
      // Need to close & unmap mapped file, regardless of whether we're writing to it.
      if (mapped != null) {
        // Flushes edits made through the window to the file before unmapping, so the channel write
        // is not mixed with unwritten mapped changes.
        mapped.force();
        cleanMapped();
      }

      // In all cases just do the write without using "mapped"
      // But we've had to wait to uncache that first.
      chan.write(chunk, pos);
    }

    @Override
    public ByteBuffer getAllData() throws IOException {
      long sz = chan.size();

      // The existing mapping is reused only if it starts at 0 and covers the whole current file.
      if (mappedSectionStart == null || mapped == null || mappedSectionStart != 0 || mapped.capacity() < sz) {
        cleanMapped();

        mapped = chan.map(FileChannel.MapMode.READ_WRITE, 0, sz);
        mappedSectionStart = Long.valueOf(0);
      }

      return mapped;
    }

    @Override
    public boolean isEmpty() {
      try {
        // A non-zero channel position counts as not empty, even when the size is 0.
        return (chan.position() > 0) ? false : chan.size() <= 0;
      } catch (IOException e) {
        throw new RuntimeException(e.getMessage());
      }
    }

    @Override
    public void replaceContents(InputStream src) throws IOException {
      // Unmaps before truncating, then refills from offset 0 with the whole stream.
      cleanMapped();
      chan.truncate(0);
      ReadableByteChannel in = Channels.newChannel(src);
      chan.transferFrom(in, 0, Long.MAX_VALUE);
    }

    @Override
    public ByteBuffer getBufferForByte(long pos) throws IOException {
      // Remaps when there is no window or pos falls outside [start, start + capacity).
      if ( (mappedSectionStart == null) || (mapped == null) || (pos < mappedSectionStart) || (pos >= mappedSectionStart + mapped.capacity())) {
        long sz = chan.size();
        if (pos < sz) {
          // Puts the window's end at the file's end where possible. With size 1000, chunk 256 and
          // pos 900, start is 744 and position is 156; a file shorter than chunkSize is mapped
          // whole from 0.
          long start = Math.min(pos, sz-chunkSize);
          long length = chunkSize;
          if (start < 0) {
            start = 0;
            length = sz;
          }
          cleanMapped();
          mapped = chan.map(FileChannel.MapMode.READ_WRITE, start, length);
          mappedSectionStart = Long.valueOf(start);

          mapped.position((int)(pos - start));
        } else {
          // New write - mapped is null or before or after this segment.
          long length = chunkSize;
          // Here pos is at or past the current size, so a window for new data starts at pos. With
          // absoluteLength 1000, pos 900 and chunk 256, the length is 100.
          if (absoluteLength != null) {
            if (pos > absoluteLength.longValue()) throw new IllegalStateException();

            long maxLength = absoluteLength.longValue() - pos;
            if (maxLength < chunkSize) {
              length = maxLength;
            }
          }
          cleanMapped();
          mapped = chan.map(FileChannel.MapMode.READ_WRITE, pos, length);
          // Because pos >= sz in this branch, the limit is 0, which makes getLength report pos
          // until written bytes move the limit.
          mapped.limit((int)Math.min(Math.max(0L, sz - pos), length));
          mapped.position(0);
          mappedSectionStart = Long.valueOf(pos);
        }

      } else {
        // The limit is raised first, because a buffer position may not exceed its limit.
        if (pos > (mappedSectionStart + mapped.limit())) {
          mapped.limit((int)(pos-mappedSectionStart.longValue()));
        }
        mapped.position((int)(pos-mappedSectionStart.longValue()));
      }

      return mapped;
    }

    /**
     * Unmapping is done through the buffer's cleaner, when available:
     *
     *    Cleaner cleaner = ((sun.nio.ch.DirectBuffer)bb).cleaner();
     *    if (cleaner != null) cleaner.clean();
     */
    private static final Method CLEANER;
    private static final Method CLEAN;

    // Do this magic to avoid CLASSNOTFOUND when not running on a Sun VM
    static {
        Method m1 = null;
        Method m2 = null;
        try {
            m1 = Class.forName("sun.nio.ch.DirectBuffer").getMethod("cleaner");
            Class<?> cleanerClass = Class.forName("sun.misc.Cleaner");
            m2 = cleanerClass.getMethod("clean");
        } catch (Throwable e)  {
        }

        CLEANER = m1;
        CLEAN = m2;
    }

    public void cleanMapped() {
        // The mapping and its start are cleared even when unmapping is unavailable or fails.
        if (CLEAN != null && CLEANER != null && mapped != null) {
            try {
                Object cleaner = CLEANER.invoke(mapped);
                CLEAN.invoke(cleaner);
            } catch (Throwable e) {
                // Not much we can do about this - buffers that cannot be unmapped will be left open until GC.
            }
        }
        mapped = null;
        mappedSectionStart = null;
    }


    @Override
    public void close()  throws IOException {
      // Unmaps first, then closes the channel and the file.
      cleanMapped();
      chan.close();
      raf.close();
    }

    @Override
    public boolean isClosed()  {
      return (raf == null) || (chan == null) ? true : !chan.isOpen();
    }

    @Override
    public void reopen() throws IOException {
        if (filename == null) throw new NullPointerException();
        // Only reopens when the channel is closed; "rw" keeps the existing content.
        if (!chan.isOpen()) {
            cleanMapped();
            raf = new RandomAccessFile(filename, "rw");
            chan = raf.getChannel();
        }
    }

    @Override
    public void flush() throws IOException {
      // Pushes mapped edits first, then the channel's content and metadata.
      if (mapped != null) mapped.force();
      if (chan.isOpen()) chan.force(true);
    }
}
