package com.renririx.opc;

import com.renririx.io.ControlledCloseInputStream;
import com.renririx.io.StreamCopier;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * @member  private                     is
 * @member  passthrough private static  cacheExtentions
 * @member  private     Hashtable       streams
 * @member  private     int             cacheBytes
 * @method  public                      PackageReader(InputStream)
 * @method  public      InputStream     getInputStream(String)
 * @method  private     InputStream     doGetInputStream(String)
 * @method  private     void            cacheParts()
 * @method  private     boolean         isCacheable(String)
 * @method  private     void            cachePart(String,InputStream)
 */

public class PackageReader
{
	/**
	 * Always markable: a ByteArrayInputStream copy or a wrapper over a markable caller stream.
	 * Each archive scan rewinds it to its start.
	 */
	private InputStream               is;
	private static final String[]   cacheExtentions     = {"xml", "rels"};
	private Hashtable               streams             = new Hashtable();
	private int	                    cacheBytes          = 0;

	public PackageReader(InputStream in)
	{
		// A null or non-markable stream is copied fully into memory. Any exception during the copy
		// is dropped, and the bytes copied so far are used.
		if((in==null) || (!in.markSupported()))
		{
			ByteArrayOutputStream bavs = new ByteArrayOutputStream();
			try {
				StreamCopier.copy(in, bavs);
			}
			catch (Exception e) {}
				is = new ByteArrayInputStream(bavs.toByteArray());
		}
		else
		{
			is = new ControlledCloseInputStream(in, false);
		}
		try {
			is.mark(Integer.MAX_VALUE);
			// Only ZIP packages (starting with "PK") are cached
			if ((is.read()!=0x50) || (is.read()!=0x4b))
			{
				return;
			}
			is.reset();
			cacheParts();
			is.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized because every uncached lookup rewinds and reads the one shared stream.
	 */
	public synchronized InputStream getInputStream(String partName)
	{
		if (is==null) {
			return null;
		}
		// Cached parts come back as a fresh ByteArrayInputStream on each call, so callers read
		// them independently.
		if (streams.containsKey(partName)) {
			return new ByteArrayInputStream((byte[]) streams.get(partName));
		}
		return doGetInputStream(partName);
	}

	/**
	 * Get stream for a part.
	 */
	private InputStream doGetInputStream(String partName)
	{
		InputStream in;
		if (partName==null || partName.trim().equals(""))
		{
			return null;
		}
		try {
			is.reset();
			ZipInputStream zin = new ZipInputStream(is);
			ZipEntry entry = null;
			while ((entry = zin.getNextEntry()) != null)
			{
				if (entry.getName().equals(partName)) {
					ByteArrayOutputStream bavs = new ByteArrayOutputStream();
					StreamCopier.copy(zin, bavs);
					in = new ByteArrayInputStream(bavs.toByteArray());
					return in;
				}
				zin.closeEntry();
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Cache each part as raw load.
	 */
	private void cacheParts()
	{
		try
		{
			is.reset();
			ZipInputStream		zin	= new ZipInputStream(is);
			ZipEntry 			entry = null;

			while ((entry = zin.getNextEntry()) != null)
			{
				String name = entry.getName();
				if (isCacheable(name))
					cachePart(name,zin);
				zin.closeEntry();
			}
		}
		catch (IOException ie) {}
	}

	/**
	 * Checks whether the part name has one of the cacheable extensions.
	 */
	private boolean isCacheable(String partName)
	{
		for (int i=0;i<cacheExtentions.length;i++)
		{
			// Only the text after the last dot counts, case-insensitively: "_rels/.rels" and
			// "a.XML" qualify, a name with no dot never does.
			int r = partName.lastIndexOf('.');
			if(r > -1)
			{
				if (partName.substring(r+1).equalsIgnoreCase(cacheExtentions[i]))
					return true;
			}
		}
		return false;
	}

	/**
	 * Cache the contents of a part.
	 */
	private void cachePart(String name, InputStream stream)
	{
		try
		{
			ByteArrayOutputStream bavs = new ByteArrayOutputStream();
			// Copies only the rest of the current entry, because the ZipInputStream stops reads at
			// the entry boundary.
			StreamCopier.copy(stream,bavs);
			byte[] data = bavs.toByteArray();
			streams.put(name,data);
			cacheBytes += data.length;
		}
		catch (Exception e) {}
	}

}
