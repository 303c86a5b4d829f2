package valritor.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * A JarFile whose entries cannot be read: {@link #getInputStream(ZipEntry)} always returns null.
 */
public class jiJarFile extends JarFile
{

	/**
	 * Creates a new JarFile from a given file.
	 *
	 * @param	file
	 *              the jar file to open
	 */
	public jiJarFile (final File file)
		throws IOException
	{
		// The file is opened and its entries listed as for any JarFile. Only reading entry content
		// is suppressed.
		super (file);
	}

	@Override
	public InputStream getInputStream (final ZipEntry zipEntry)
		throws IOException
	{
		// Callers get null rather than an exception, so they must check the result for null.
		return null;
	}
}
