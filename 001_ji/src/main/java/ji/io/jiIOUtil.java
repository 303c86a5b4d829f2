package ji.io;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import ji.logging.jiLogger;

import valritor.logging.jiLogManager;

/**
 * Static stream helpers; the class cannot be subclassed.
 */
public final class jiIOUtil {

	public static final int DEFAULT_BUFFER_SIZE = 16 * 1024;

	public static final int pipe(final InputStream is, final OutputStream os) throws IOException {
		return pipe(is, os, DEFAULT_BUFFER_SIZE);
	}
	public static final int pipe(final InputStream is, final OutputStream os, final int bufferSize) throws IOException {
		return pipe(is, os, bufferSize, false);
	}
	public static final int pipe(final InputStream is, final OutputStream os, final int bufferSize, final boolean flush) throws IOException {
		return pipe(is, os, bufferSize, flush,null,null);
	}

	public static final int pipe(final InputStream is, final OutputStream os, final boolean flush) throws IOException {
		return pipe(is, os, DEFAULT_BUFFER_SIZE, flush,null,null);
	}

	/**
	 * Copies until end of stream or until aborter reports an abort, and returns the byte count.
	 * Buffer sizes of zero or less are rejected. A null os just counts and logs, and a null logger
	 * skips logging. The count is an int, so it overflows for streams of 2 GiB or more.
	 */
	public static final int pipe(final InputStream is, final OutputStream os, final int bufferSize, final boolean flush, final jiLogger logger, final AbortRequest aborter)
		throws IOException {
		if (bufferSize <= 0) {
			throw new IllegalArgumentException("Buffer size must be greater than zero.");
		}

		final byte[] buffer = new byte[bufferSize];
		int n = 0;
		int c = 0;
		while ((aborter == null || !aborter.isAborted()) && (n = is.read(buffer)) != -1) {
			c += n;
			if(logger != null) {
				// Logs the chunk decoded with the platform charset, so binary content is logged as
				// garbled text.
				logger.log(new String(buffer, 0, n));
			}
			if(os != null) {
				os.write(buffer, 0, n);
				if (flush) {
					os.flush();
				}
			}
		}
		return c;
	}

	/**
	 * Same copy loop as the stream version, but between file handles. There is no abort check and
	 * no flush.
	 */
	public static final int pipe(final jiFileRead fis, final jiFile fos, final int bufferSize) throws IOException {
		if (bufferSize <= 0) {
			throw new IllegalArgumentException("Buffer size must be greater than zero.");
		}

		final byte[] buffer = new byte[bufferSize];
		int n = 0;
		int c = 0;
		while ((n = fis.read(buffer)) != -1) {
			c += n;
			fos.write(buffer, 0, n);
		}
		return c;
	}

	public static final int pipe(final InputStream is, final jiFile fos, final int bufferSize) throws IOException {
		if (bufferSize <= 0) {
			throw new IllegalArgumentException("Buffer size must be greater than zero.");
		}

		final byte[] buffer = new byte[bufferSize];
		int n = 0;
		int c = 0;
		while ((n = is.read(buffer)) != -1) {
			c += n;
			fos.write(buffer, 0, n);
		}
		return c;
	}

	// Copies at most effectiveSize bytes, flushing after each chunk
	public static final int pipe(final InputStream in, final OutputStream out, int maxSize, long effectiveSize) throws IOException {
		final byte[] buffer = effectiveSize < maxSize ? new byte[(int) effectiveSize] : new byte[maxSize];
		int n = -1;
		long n2 = 0;
		int buffsize = buffer.length;
		if (buffsize > 0) {
			while ((n = in.read(buffer, 0, buffsize)) != -1) {
				n2 += n;
				effectiveSize -= n;
				out.write(buffer, 0, n);
				// Shrinks the next read so the total never exceeds effectiveSize. With a 1000-byte
				// buffer and 1500 to copy, the first read takes 1000 and the second asks for 500.
				if (effectiveSize < buffer.length) {
					buffsize = (int) effectiveSize;
				}
				out.flush();
				if (effectiveSize == 0) {
					break;
				}
			}
		}
		return (int) n2;
	}

	/**
	 * Always closes in, even when the copy fails. The output stream stays open.
	 */
	public static long streamContentQuietly(OutputStream out, long bytesToStream, InputStream in) throws IOException {
		final long n;
		try {
			n = pipe(in, out, 100 * 1024, bytesToStream);
		} finally {
			closeQuietly(in);
		}
		return n;
	}

	public static final void copyFile(final File source, final File to, final String loggingName) throws IOException {
		copyFile(source, to, 512, loggingName);
	}

	public static final void saveToFile(final InputStream in, final File f, final String name) throws FileNotFoundException, IOException {
		final OutputStream fos = new FileOutputStream(f);
		try {
			pipe(in, fos, 1024);
		} finally {
			try {
				fos.close();
			} catch (Exception ex) {
				jiLogManager.handleException(name, ex);
			}
		}
	}

	public static final void streamFile(final File inputFile, final OutputStream out, final String name) throws IOException {
		streamFile(inputFile, out, name, 1024);
	}

	private static final void streamFile(final File inputFile, final OutputStream out, final String name, final int buffersize) throws IOException {

		FileInputStream in = null;
		try {
			in = new FileInputStream(inputFile);

			pipe(in, out, buffersize);
			out.flush();
		} finally {
			closeQuietly(in);
		}
	}

	private static final void copyFile(final File frm, final File to, final int buffersize, final String name) throws IOException {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(frm);
			fos = new FileOutputStream(to);
			pipe(fis, fos, buffersize);
			fos.flush();
		} finally {
			closeQuietly(fis);
			closeQuietly(fos);
		}
	}

	/**
	 * Returns null after logging if the read fails or comes up short. A single read call must fill
	 * the whole array, otherwise the read counts as a mismatch.
	 */
	public static final byte[] getBytes(final File file, final String name) {
		FileInputStream fis = null;
		final long longfileLength = file.length();
		// A byte array index is an int, so larger files cannot be held in one array.
		if (longfileLength > Integer.MAX_VALUE){
			throw new IllegalStateException(
				"File too big to read into memory " + longfileLength + "bytes.");
		}
		try {
			fis = new FileInputStream(file);
			final byte[] bytes = new byte[(int) longfileLength];
			int readn = fis.read(bytes);
			if(readn != bytes.length){
				throw new Exception("Length mismatch for file and bytes read: " + file.getAbsolutePath());
			}
			return bytes;
		} catch (Exception ex) {
			jiLogManager.handleException(name, ex);
			return null;
		} finally {
			closeQuietly(fis);
		}
	}

	// Falls back to the buffered raw stream when the content is not gzipped
	public static final InputStream getUnzippedStream(final InputStream is, String name) {

		final BufferedInputStream bis = new BufferedInputStream(is);
		InputStream retVal = bis;
		// Marks the start so the bytes the GZIP header check consumed can be rewound. The header
		// fits well within 1024 bytes.
		retVal.mark(1024);
		try {
			retVal = new GZIPInputStream((bis));
		} catch (Exception ex) {
			try {
				// Rewinds to the mark so the plain stream is returned from its first byte.
				bis.reset();
			} catch (Exception ex2) {
				jiLogManager.handleException(name, ex2);
			}
			jiLogManager.handleException(name, ex);
		}
		return retVal;
	}

	/**
	 * Ignores null. Logs any Throwable from close instead of rethrowing it.
	 */
	public static final void closeQuietly(final Closeable o) {
		if (o != null) {
			try {
				o.close();
			} catch (Throwable t) {
				jiLogManager.handleException("", t);
			}
		}
	}

	/**
	 * Unlike the byte pipes, this one does not validate bufferSize, so zero or a negative size
	 * fails when the array is created or read.
	 */
	public static final long pipe(final Reader r, final Writer w, final int bufferSize) throws IOException {
		final char[] cbuf = new char[bufferSize];
		int n = 0;
		int c = 0;
		while ((n = r.read(cbuf)) != -1) {
			c += n;
			w.write(cbuf, 0, n);
		}
		return c;
	}

	public interface AbortRequest {
		boolean isAborted();
	}

	/**
	 * The whole file name must match the regex; a partial match is not enough.
	 */
	public static FileFilter filterFilesByName(final String regex) {
		final Pattern compile = Pattern.compile(regex);
		return new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return compile.matcher(pathname.getName()).matches();
			}
		};
	}

}
