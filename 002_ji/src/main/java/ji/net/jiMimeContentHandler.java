package ji.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import ji.io.jiFile;

/**
 * Content handler for a MIME part; the content methods do nothing.
 * Holds an optional cached file.
 */
public class jiMimeContentHandler implements ji.net.multipart.jiContentHandler {
	private static final boolean DEBUG = false;

	private jiFile cachedFile;
	
/**
 * Both arguments are ignored; the cached file is only set through setCachedFile.
 */
public jiMimeContentHandler(boolean deleteCachedFileOnClose, jiNetCacheContentHandlerFactory cacheManager)
{
	super();
}
@Override
public void addContent(byte[] bytes, int start, int length) throws IOException
{
}
public void addContent(byte[] bytes) throws java.io.IOException
{
}
@Override
public void setSourceFilename(String sourceFilename)
{
}
@Override
public void close() throws java.io.IOException
{
}
@Override
public void endContent()
{
}
@Override
public byte[] getBytes() throws java.io.IOException
{
	// Always null; getInputStream then returns an empty stream.
	return null;
}
public jiFile getCachedFile() {
	return cachedFile;
}
@Override
public java.io.InputStream getInputStream() throws java.io.IOException  {
	return getInputStream(false);
}
public java.io.InputStream getInputStream(boolean streamCachedFile) throws java.io.IOException  {
	// streamCachedFile is ignored. When getBytes returns null, an empty stream is returned.
	byte[] bytes = getBytes();
	return new ByteArrayInputStream(bytes != null ? bytes : new byte[0]);
}
@Override
public long getSize() throws java.io.IOException  {
	// Always 0, whatever was added.
	return 0;
}
@Override
public void setContentType(String contentType)
{
}
@Override
public void stream(java.io.OutputStream outputStream) throws java.io.IOException
{
}
public void setCachedFile(jiFile cachedFile) {
	this.cachedFile = cachedFile;
}
}
