package ji.server.tar;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import valritor.logging.jiLogManager;

/**
 * Extracts tar archives (ustar, with GNU long names and pax path records), optionally gzipped,
 * keeping the execute permission of the entries.
 */
public final class jiTarGZip
{
	private static final int BLOCK = 512;

	private jiTarGZip()
	{
	}

	/**
	 * Extracts every entry of a tar archive into a directory. Entries that would land outside the
	 * directory are refused.
	 *
	 * @param tarFile the archive.
	 * @param targetDir the directory to extract to; created when missing.
	 * @param gzipped whether the archive is gzip compressed.
	 * @param parentId for logging.
	 * @return true when all entries were extracted.
	 */
	public static boolean getFilesFromTar(String tarFile, String targetDir, boolean gzipped, String parentId)
	{
		InputStream in = null;
		try
		{
			// Canonical, so the startsWith checks on entries compare canonical paths with
			// canonical paths.
			File root = new File(targetDir).getCanonicalFile();
			if (!root.isDirectory() && !root.mkdirs())
			{
				throw new IOException("Cannot create " + root);
			}
			in = new BufferedInputStream(new FileInputStream(tarFile), 65536);
			if (gzipped)
			{
				in = new GZIPInputStream(in, 65536);
			}
			// On any IOException the method returns false, and entries already extracted stay on
			// disk.
			extract(in, root);
			return true;
		}
		catch (IOException e)
		{
			jiLogManager.handleException(parentId, e);
			return false;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					// nothing more to do
				}
			}
		}
	}

	private static void extract(InputStream in, File root) throws IOException
	{
		byte[] header = new byte[BLOCK];
		String longName = null;
		String longLink = null;
		while (true)
		{
			if (!readBlock(in, header))
			{
				return; // archive ends without trailer
			}
			if (isZero(header))
			{
				return; // end of archive
			}
			// Standard ustar header offsets: name 0, mode 100, size 124, type 156, link name 157,
			// magic 257, prefix 345.
			String name = string(header, 0, 100);
			int mode = (int)octal(header, 100, 8);
			long size = octal(header, 124, 12);
			char type = (char)header[156];
			String linkName = string(header, 157, 100);
			// Trimmed because GNU tar writes "ustar" followed by spaces; a prefix "a/b" and name
			// "c.txt" give "a/b/c.txt".
			if ("ustar".equals(string(header, 257, 6).trim()))
			{
				String prefix = string(header, 345, 155);
				if (prefix.length() > 0)
				{
					name = prefix + "/" + name;
				}
			}
			// 'L', 'K' and 'x' records apply only to the next real entry and are cleared after it;
			// 'g' records are read and ignored.
			if (type == 'L' || type == 'K' || type == 'x' || type == 'g')
			{
				byte[] data = readData(in, size);
				if (type == 'L')
				{
					longName = string(data, 0, data.length);
				}
				else if (type == 'K')
				{
					longLink = string(data, 0, data.length);
				}
				else if (type == 'x')
				{
					String path = paxValue(data, "path");
					if (path != null)
					{
						longName = path;
					}
					String link = paxValue(data, "linkpath");
					if (link != null)
					{
						longLink = link;
					}
				}
				continue;
			}
			if (longName != null)
			{
				name = longName;
				longName = null;
			}
			if (longLink != null)
			{
				linkName = longLink;
				longLink = null;
			}
			// An entry outside the root aborts the whole extraction.
			File target = resolve(root, name);
			switch (type)
			{
				case '5':
					if (!target.isDirectory() && !target.mkdirs())
					{
						throw new IOException("Cannot create " + target);
					}
					skip(in, size);
					break;
				case '2':
				{
					skip(in, size);
					Path link = target.toPath();
					// Resolved against the link's own directory: "../y" in "x/l" points to "y" and
					// is stored relative to the link.
					Path dest = link.getParent().resolve(linkName).normalize();
					if (!dest.startsWith(root.toPath()))
					{
						throw new IOException("Link outside of target directory: " + name);
					}
					mkParent(target);
					Files.deleteIfExists(link);
					Files.createSymbolicLink(link, link.getParent().relativize(dest));
					break;
				}
				case '1':
				{
					skip(in, size);
					// A hard link target is taken relative to the archive root, not to the link's
					// directory.
					File src = resolve(root, linkName);
					mkParent(target);
					Files.deleteIfExists(target.toPath());
					Files.createLink(target.toPath(), src.toPath());
					break;
				}
				case '0':
				case '\0':
				case '7':
				{
					mkParent(target);
					OutputStream out = new FileOutputStream(target);
					try
					{
						copy(in, out, size);
					}
					finally
					{
						out.close();
					}
					skipPadding(in, size);
					// Any execute bit makes the file executable: mode 0744 gives owner-only, 0755
					// gives everyone.
					if ((mode & 0111) != 0)
					{
						target.setExecutable(true, (mode & 0011) == 0);
					}
					break;
				}
				default:
					// devices, fifos and unknown types are not extracted
					skip(in, size);
					break;
			}
		}
	}

	private static File resolve(File root, String name) throws IOException
	{
		File f = new File(root, name).getCanonicalFile();
		if (!f.toPath().startsWith(root.toPath()))
		{
			throw new IOException("Entry outside of target directory: " + name);
		}
		return f;
	}

	private static void mkParent(File f) throws IOException
	{
		File p = f.getParentFile();
		if (p != null && !p.isDirectory() && !p.mkdirs())
		{
			throw new IOException("Cannot create " + p);
		}
	}

	private static String paxValue(byte[] data, String key)
	{
		// records are "<length> <key>=<value>\n"
		int pos = 0;
		while (pos < data.length)
		{
			int sp = pos;
			while (sp < data.length && data[sp] != ' ')
			{
				sp++;
			}
			if (sp >= data.length)
			{
				break;
			}
			int len;
			try
			{
				len = Integer.parseInt(new String(data, pos, sp - pos, StandardCharsets.US_ASCII));
			}
			catch (NumberFormatException e)
			{
				break;
			}
			if (len <= 0 || pos + len > data.length)
			{
				break;
			}
			// The length counts the whole record, including its digits and the newline: "11
			// path=ab\n" yields "path=ab".
			String rec = new String(data, sp + 1, pos + len - sp - 2, StandardCharsets.UTF_8);
			int eq = rec.indexOf('=');
			if (eq > 0 && rec.substring(0, eq).equals(key))
			{
				return rec.substring(eq + 1);
			}
			pos += len;
		}
		return null;
	}

	private static boolean readBlock(InputStream in, byte[] b) throws IOException
	{
		int off = 0;
		while (off < b.length)
		{
			int n = in.read(b, off, b.length - off);
			if (n < 0)
			{
				if (off == 0)
				{
					// A clean end at a block boundary counts as end of archive; a partial block
					// throws.
					return false;
				}
				throw new EOFException("Truncated tar header");
			}
			off += n;
		}
		return true;
	}

	private static byte[] readData(InputStream in, long size) throws IOException
	{
		if (size < 0 || size > Integer.MAX_VALUE)
		{
			throw new IOException("Invalid tar entry size " + size);
		}
		byte[] data = new byte[(int)size];
		int off = 0;
		while (off < data.length)
		{
			int n = in.read(data, off, data.length - off);
			if (n < 0)
			{
				throw new EOFException("Truncated tar entry");
			}
			off += n;
		}
		skipPadding(in, size);
		return data;
	}

	private static void copy(InputStream in, OutputStream out, long size) throws IOException
	{
		byte[] buf = new byte[65536];
		long left = size;
		while (left > 0)
		{
			int n = in.read(buf, 0, (int)Math.min(buf.length, left));
			if (n < 0)
			{
				throw new EOFException("Truncated tar entry");
			}
			out.write(buf, 0, n);
			left -= n;
		}
	}

	private static void skip(InputStream in, long size) throws IOException
	{
		skipFully(in, size);
		skipPadding(in, size);
	}

	private static void skipPadding(InputStream in, long size) throws IOException
	{
		// Data is padded to 512-byte blocks: a size of 700 leaves 188 bytes in its last block, so
		// 324 bytes are skipped.
		long rem = size % BLOCK;
		if (rem != 0)
		{
			skipFully(in, BLOCK - rem);
		}
	}

	private static void skipFully(InputStream in, long n) throws IOException
	{
		while (n > 0)
		{
			long s = in.skip(n);
			if (s <= 0)
			{
				// skip may return 0 without reaching the end, so one byte is read to tell end of
				// stream from a stalled skip.
				if (in.read() < 0)
				{
					throw new EOFException("Truncated tar entry");
				}
				s = 1;
			}
			n -= s;
		}
	}

	private static boolean isZero(byte[] b)
	{
		for (byte x : b)
		{
			if (x != 0)
			{
				return false;
			}
		}
		return true;
	}

	private static String string(byte[] b, int off, int len)
	{
		int end = off;
		while (end < off + len && b[end] != 0)
		{
			end++;
		}
		return new String(b, off, end - off, StandardCharsets.UTF_8);
	}

	private static long octal(byte[] b, int off, int len)
	{
		// A set high bit marks base-256; otherwise leading spaces and NULs are skipped and
		// "0000644 " reads as 420.
		if ((b[off] & 0x80) != 0)
		{
			// base-256 encoding for large values
			long v = b[off] & 0x7f;
			for (int i = off + 1; i < off + len; i++)
			{
				v = (v << 8) | (b[i] & 0xff);
			}
			return v;
		}
		long v = 0;
		for (int i = off; i < off + len; i++)
		{
			byte c = b[i];
			if (c == 0 || c == ' ')
			{
				if (v != 0)
				{
					break;
				}
				continue;
			}
			if (c < '0' || c > '7')
			{
				break;
			}
			v = (v << 3) + (c - '0');
		}
		return v;
	}
}
