package ji.net;

import java.io.File;

import ji.io.jiPushbackInputStream;
import ji.net.multipart.Multipart;
import ji.net.multipart.MultipartInlineContentHandler;
import ji.net.multipart.jiAbstractContentHandlerFactory;

import valritor.logging.jiLogManager;

/**
 * Content handler factory that keeps a buffer directory and creates jiMimeContentHandlers.
 */
public class jiNetCacheContentHandlerFactory extends jiAbstractContentHandlerFactory {
	
	private static final boolean DEBUG = false;
	
	private File dir;
	private String cachedFileName;
	/**
	 * Central point for creating jiContentHandlers.
	 * @param dir java.io.File work area to store temp file
	 */
	public jiNetCacheContentHandlerFactory(File dir, String cachedFileName)
	{
		this(dir, null, cachedFileName);
	}
	
	public jiNetCacheContentHandlerFactory(File dir, MultipartInlineContentHandler inLineHandler, String cachedFileName)
	{
		super(inLineHandler, cachedFileName);
		this.dir = dir;
		// The directory is created only when the path is missing. A path that exists as a plain
		// file is accepted without error.
		if (!this.dir.exists() && !this.dir.isDirectory())
		{
			this.dir.mkdirs();
			// The result of mkdirs is not used; the check is whether the path exists afterwards.
			if (!this.dir.exists())
				throw new IllegalStateException("Unable use create buffer area in " + this.dir.getAbsolutePath());
		}
	}
/**
 * Implements createHandler from parent.
 * Return instance of jiMimeContentHandler
 */
	@Override
	public ji.net.multipart.jiContentHandler createHandler(Multipart multipart)
	{
		// Every handler is a new jiMimeContentHandler. The multipart argument is not used.
		return new jiMimeContentHandler(false, this);
	}

	public void writeCacheFile(Multipart multipart, long read, jiPushbackInputStream stream)
	{
		try
		{
			((jiStreamerMimeFeedback)inlineHandler).writeCacheFile(multipart, read, stream);
		}catch(Exception ex)
		{
			// Failures are logged under the cached file name and not rethrown, so callers are not
			// told.
			jiLogManager.handleException(cachedFileName, ex);
		}
	}

}
