package ji.net.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;

import ji.http.HTTPHeaders;
import ji.logging.jiLogger;
import ji.util.jiIndexedParameterMap;

/**
 * jiContentHeadersImpl is an implementation of the {@link MultipartHeaders}
 * interface.
 *
 */
public class jiContentHeadersImpl implements MultipartHeaders
{
	private final static byte	CR	= 0x0d;
	private final static byte	LF	= 0x0a;


	private final jiIndexedParameterMap	headers;
	private Boolean						quotedPrintable			= null;
	private final jiLogger				logger;


	/**
	 * Constructor for jiContentHeadersImpl.
	 *
	 * @param logger jLogger
	 */
	public jiContentHeadersImpl(jiLogger logger)
	{
		// The flags passed to jiIndexedParameterMap decide key lookup and ordering. stream() and
		// the iterator follow that map's order.
		headers = new jiIndexedParameterMap(false, true, false);
		this.logger = logger;
	}

	/**
	 * Retrieves the number of headers in this header collection.
	 *
	 * @return int
	 */
	public int getHeaderCount()
	{
		return headers.size();
	}

	/**
	 * Retrieves an iterator of all headers as MultipartHeader objects.
	 *
	 * @return Iterator<MultipartHeader>
	 */
	public Iterator<MultipartHeader> getHeaderIterator()
	{
		// The iterator looks each key up again through getHeader, so the map must not change while
		// it is in use. remove() silently does nothing.
		return new Iterator<MultipartHeader>()
				{
					@SuppressWarnings("unchecked")
					Iterator<String> keys = headers.keySet().iterator();

					public boolean hasNext()
					{
						return keys.hasNext();
					}
					public MultipartHeader next()
					{
						return getHeader(keys.next());
					}
					public void remove()
					{
						// not supported
					}
				};
	}

	/**
	 * The headers list returns true if it is empty, i.e. it contains no
	 * headers.
	 *
	 * @return boolean
	 */
	public boolean isEmpty()
	{
		return headers.isEmpty();
	}

    /**
     * Adds a header object to this header collection.
     *
     * @param header MultipartHeader
     * @return The added MultipartHeader.
     */
    public MultipartHeader addHeader(MultipartHeader header)
    {
        if(!header.isValid())
			throw new java.lang.IllegalArgumentException("Invalid content header: missing id or value - "+header);

        // A header with an existing id replaces the old one. The return value is whatever put
        // returns, which need not be the added header.
        return (MultipartHeader)headers.put(header.getId(), header);
    }

	/**
	 * Adds the headers in the supplied HTTP headers to this header
	 * collection.
	 *
	 * @param headers HTTPHeaders
	 */
	public void addHeaders(HTTPHeaders headers)
	{
		for(Enumeration<String> headerNames=headers.getHeaderNames();headerNames.hasMoreElements();)
		{
			String headerName = headerNames.nextElement();
			MultipartHeader header = new jiContentHeaderImpl(headerName, headers.getHeader(headerName));
			// Invalid headers are skipped here, whereas addHeader alone would throw for them.
			if(header.isValid())
				addHeader(header);
		}
	}

	/**
	 * Returns true if the specified header is present in this collection.
	 *
	 * @param name The name of the header.
	 * @return boolean
	 */
	public boolean isHeaderPresent(String name)
	{
		return headers.containsKey(name);
	}

	/**
	 * Returns the specified MultipartHeader object.
	 *
	 * @param name The name of the header
	 * @return MultipartHeader
	 */
	public MultipartHeader getHeader(String name)
	{
		return (MultipartHeader)headers.get(name);
	}

	/**
	 * Returns the value of a specified header.
	 *
	 * @param name The name of the header.
	 * @return String
	 */
	public String getHeaderValue(String name)
	{
		MultipartHeader header = (MultipartHeader)headers.get(name);
		return null == header ? null : header.getValue();
	}

	/**
	 * Returns true if the specified attribute is present for this header.  For
	 * example, given the following Content-Type header:
	 * Content-Type: text/xml; charset=UTF-8 we have a header identifier of
	 * "Content-Type" with the value of "text/xml", and attribute identifier of
	 * "charset" and attribute value of "UTF-8".
	 *
	 * @param name The name of the header.
	 * @param attributeName String
	 * @return boolean
	 */
	public boolean isAttributePresent(String name, String attributeName)
	{
		return null != getAttribute(name, attributeName);
	}

	/**
	 * Returns the value of a specified header attribute.
	 *
	 * @param name The name of the header
	 * @param attributeName String
	 * @return String
	 */
	public String getAttribute(String name, String attributeName)
	{
		String attr = null;
		MultipartHeader header = (MultipartHeader)headers.get(name);
		if(null != header)
			attr = header.getAttribute(attributeName);

		return attr;
	}

	/**
	 * Returns the specified attribute of the specified header as a long value.
	 * An exception is thrown if the attribute is missing or does not contain
	 * a long value.
	 *
	 * @param name String The name of the header
	 * @param attributeName String The name of the attribute
	 * @return long
	 * @throws MultipartException
	 */
	public long getLongAttribute(String name, String attributeName) throws MultipartException
	{
		String attribute = getAttribute(name, attributeName);

		// The -1 is never returned: a missing attribute and an unparsable one both throw instead.
		long result = -1;

		if(null == attribute)
			throw MultipartException.missingValue(name+": "+attributeName);

		try
		{
			result = Long.parseLong(attribute);
		}
		catch(NumberFormatException nfe)
		{
			throw MultipartException.invalidValue(name+": "+attributeName+"="+attribute);
		}

		return result;
	}

	/**
	 * Reads the headers from the supplied input stream.  The header section
	 * ends with a single blank line terminated by a CRLF combination.
	 *
	 * @param in InputStream
	 * @return boolean
	 * @throws Exception
	 */
	public boolean readHeaders(InputStream in) throws Exception
	{
		String heading = null;
		String line = null;
		boolean valid = true;

		// The loop exits on end of stream, on a failed parse or on the blank line ending the
		// header block. A blank first line ends the section with no headers and returns true.
		while(valid && null != (line = readLine(in)) && !"".equals(line))
		{
			// A line starting with a space or tab continues the previous header, so it is appended
			// to it. Before any header is seen, heading is null and the result begins with the
			// text "null".
			if(line.startsWith(" ") || line.startsWith("\t"))
			{
				heading += line;
				line = null;
			}
			else
			if("".equals(line))
			{
				// Blank line ends the header section
				break;
			}
			else
			if(null == heading)
			{
				heading = line;
				line = null;
			}
			else
			{
				// Heading completed
				valid = parseHeader(heading);
				heading = null;
			}

			// A header is parsed only when the next non-continuation line or the end of the block
			// arrives, so folded lines are joined first.
			if(null != line) heading = line;
		}

		// This parses the last header, which has no following line to complete it.
		if(valid && null != heading)
			valid = parseHeader(heading);

		return valid;
	}

	/**
	 * Reads in the next line of text from the supplied InputStream. Reads
	 * until the CR-LF terminator sequence.
	 *
	 * @param in InputStream
	 * @return String
	 * @throws IOException
	 */
	private String readLine(InputStream in) throws IOException
	{
		byte[] crlf = new byte[1];
		StringBuffer line = new StringBuffer();

		int crIdx = -1;
		int lfIdx = -1;
		int idx = 0;

		// Bytes are read one at a time, so nothing beyond the line terminator is taken from the
		// stream, and the part body stays unread.
		while(1 == in.read(crlf))
		{
			idx++;
			// CR and LF are never added to the line. Any other byte becomes a char with its
			// unsigned value, so bytes at or above 0x80 keep their value.
			if(crlf[0] == CR)
				crIdx = idx;
			else
			if(crlf[0] == LF)
				lfIdx = idx;
			else
				line.append((char)(crlf[0] & 0xff));

			if(lfIdx == -1)
			{
				// Once a CR has been seen, the next byte must be LF. For "a\rb", the CR is at 2
				// and 'b' at 3, so this throws.
				if(crIdx != -1 && idx > crIdx && lfIdx != idx)
					throw new IllegalStateException("Invalid input format:  Content header lines must be terminated with CRLF.");
			}
			else
			if(crIdx == -1)
				throw new IllegalStateException("Invalid LF location:  Content header lines must be terminated with CRLF.");
			else
				break;
		}

		// At end of stream this returns the partial line, or "", never null; the readHeaders loop
		// stops on the empty line.
		return line.toString();
	}

    /**
     * Parses the header value from the supplied String and adds an in-memory
     * ContentHeader object for the parsed header.
     *
     * @param header String
     * @return boolean Returns true if the header parsed and added ok.
     */
    private boolean parseHeader(String header)
    {
		boolean status = false;
        MultipartHeader ch = new jiContentHeaderImpl(header, logger);

		if(ch.isValid())
		{
        	// A header with the same id as an earlier one replaces it.
        	headers.put(ch.getId(), ch);
			status = true;
		}

		return status;
    }

	/**
	 * Retrieves this collection of headers as a String. The headers are
	 * listed one per line.
	 *
	 * @return String
	 */
	public String toString()
	{
		String result = null;

		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			stream(out);
			out.flush();
			result = out.toString();
			out.close();
		}
		catch(IOException ioExcp)
		{
		}

		return result;
	}

    /**
     * Streams each header to the supplied OutputStream.
     *
     * @param out OutputStream
     * @throws IOException
     */
    public void stream(OutputStream out) throws IOException
    {
        Iterator<MultipartHeader> hdrs = (Iterator<MultipartHeader>) (Iterator<?>) headers.values().iterator();
		while(hdrs.hasNext())
		{
			MultipartHeader header = hdrs.next();
			header.stream(out);
		}
    }

	/**
	 * Returns true if this is a container for an attachment.  Determined by the
	 * presence of a Content-Disposition header.  In particular, if the value of
	 * the Content-Disposition header == "attachment", this returns true.
	 *
	 * @return boolean
	 */
	public boolean isAttachment()
	{
		if(headers.containsKey("Content-Disposition"))
		{
			MultipartHeader cdh = (MultipartHeader)headers.get("Content-Disposition");
			return null != cdh ? "attachment".equalsIgnoreCase(cdh.getValue()) : false;
		}

		return false;
	}

	/**
	 * Returns true if this is a multipart document that is encoded as quoted
	 * printable.  Determined by the presence of a Content-Transfer-Encoding
	 * header.  In particular, if the value of the header is equal to
	 * "quoted-printable", then this returns true.
	 *
	 * @return boolean
	 */
	public boolean isQuotedPrintable()
	{
		// The result is cached only after Content-Transfer-Encoding is found. While the header is
		// absent, it is looked up again on each call. A later header change does not reset a
		// cached value.
		if(null == quotedPrintable)
		{
			MultipartHeader cteh = (MultipartHeader)headers.get("Content-Transfer-Encoding");
			if(null != cteh)
				quotedPrintable = "quoted-printable".equalsIgnoreCase(cteh.getValue());
		}

		return null == quotedPrintable ? false : quotedPrintable.booleanValue();
	}

	/**
	 * Clears the list of content headers.  All headers in this collection are
	 * removed.
	 * 
	 */
	public void clear()
	{
		headers.clear();
	}

}
