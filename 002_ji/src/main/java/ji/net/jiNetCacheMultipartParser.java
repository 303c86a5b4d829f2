package ji.net;

import java.io.IOException;

import ji.io.jiPushbackInputStream;
import ji.logging.jiLogger;
import ji.net.multipart.Multipart;
import ji.net.multipart.MultipartException;
import ji.net.multipart.MultipartReceiver;
import ji.net.multipart.jiContentHandler;
import ji.net.multipart.jiMultipartParser;

/**
 * Parser for tracking multipart MIME information being read from an input
 * stream. This implementation is cache-aware: parts that declare a size are
 * written to a cache file through the jiNetCacheContentHandlerFactory.
 */
public class jiNetCacheMultipartParser extends jiMultipartParser
{
	public jiNetCacheMultipartParser(final MultipartReceiver receiver, final jiLogger logger,
			final String parentId)
	{
		super(receiver, logger, parentId);
	}

	/**
	 * @see jiMultipartParser#persistContent
	 */
	protected int persistContent(final Multipart parentPart, final Multipart childPart,
			final String contentType, final jiPushbackInputStream inStream)
			throws MultipartException, IOException
	{
		// A handler is registered for every part, whether or not it declares a size.
		final jiContentHandler handler = receiver.getContentFactory().addHandler(childPart, contentType);
		long size = -1;
		// Only parts that declare a size in Content-Disposition are copied to a cache file first;
		// for others size stays -1.
		if (childPart.getHeaders().isAttributePresent("Content-Disposition", "size"))
		{
			size = childPart.getHeaders().getLongAttribute("Content-Disposition", "size");
			final jiNetCacheContentHandlerFactory factory = (jiNetCacheContentHandlerFactory) (receiver.getContentFactory());
			// This cast assumes the receiver's factory is a jiNetCacheContentHandlerFactory; any
			// other factory type fails here.
			factory.writeCacheFile(childPart, size, inStream);
		}
		return addContent(handler, contentType, inStream, size);
	}
}
