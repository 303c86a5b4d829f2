package ji.util;

import java.io.File;
import java.net.URL;
import java.util.Locale;

import valritor.util.jiBaseUtil;
import valritor.util.jiResourceLocationBaseUtils;
import valritor.util.jiStringReplacer;

/**
 * Extension of valritor.util.jiResourceLocationBaseUtils
 */
public final class jiResourceLocationUtils extends jiResourceLocationBaseUtils
{
	/**
	 * Default constructor made private - you can't instantiate this class.
	 */
	private jiResourceLocationUtils()
	{
		super();
	}
	
	/**
	 * Converts a path name to a file I/O friendly name.
	 * @param filePath path name
	 * @param includeExtension if set to false, remove file's extension (if present)
	 * @return file I/O friendly filename
	 */
	public final static String getFullFilePath(String filePath, boolean includeExtension)
	{
		String returnedPath = getFullFilePath(filePath);
		
		if (!includeExtension)
		{
			returnedPath = removeExtension(returnedPath);
		}
		
		return returnedPath;
	}
	
	/**
	 * Converts a path name to a file I/O friendly name, keeping the file extension.
	 * @param filePath path name
	 * @return file I/O friendly filename
	 */
	public final static String getFullFilePath(String filePath)
	{
		String returnedPath = "";
		
		returnedPath = parseCodes(filePath);
		// Turns a pipe drive marker into a colon, so "C|/dir" becomes "C:/dir".
		returnedPath = jiStringReplacer.replace(returnedPath, "|/", ":/");
		returnedPath = jiStringReplacer.replace(returnedPath, "|\\", ":\\");
		
		// ENGLISH locale keeps the case folding independent of the default locale.
		if (returnedPath.toLowerCase(Locale.ENGLISH).startsWith("file:"))
		{
			try
			{
				URL url = new URL(returnedPath);
				String tmpPath = url.getPath();
				String host = url.getHost();
				
				if (jiBaseUtil.isEmpty(host))
				{
					// With no host, the leading slash before a drive letter is dropped: "file:/C:/x"
					// gives "C:/x".
					returnedPath = (tmpPath.startsWith("/") && tmpPath.length() > 2 && tmpPath.charAt(2) == ':') ? tmpPath.substring(1) : tmpPath;
				}
				else
				{
					// With a host, a network path "//host/path" is built.
					returnedPath = "//" + host + tmpPath;
				}
			}
			catch (Exception e)
			{
				// If the URL cannot be parsed, the first six characters ("file:/") are cut
				// instead.
				returnedPath = returnedPath.substring(6);
			}
		}
		
		return returnedPath;
	}
	
	private static String removeExtension(String filePath)
	{
		String returnedPath = filePath;
		String extension = null;
		
		// The scan stops at the platform separator, so dots in directory names are ignored. A
		// trailing dot with no extension after it leaves the path unchanged.
		for (int i = filePath.length()-1; (i >= 0) && (filePath.charAt(i) != File.separatorChar); --i)
		{
			if (filePath.charAt(i) == '.')
			{
				if (extension != null)
				{
					// extracting file name only if extension found before
					returnedPath = filePath.substring(0, i);
				}
				
				break;
			}
			else
			{
				if (extension != null)
				{
					extension = filePath.charAt(i) + extension;
				}
				else
				{
					extension = new Character(filePath.charAt(i)).toString();
				}
			}
		}
		
		return returnedPath;
	}
	
	/**
	 * This method parses a filename and extracts only the filename, without any directories.
	 * Works with both URI and filenames in the local filesystem.
	 * @param filename to be sanitized.
	 * @return Filename of the requested parameter.
	 */
	public static final String getFilename(String filename)
	{
		String fileName = null;
		int i;
		
		if (filename == null)
		{
			return null;
		}
		filename = parseCodes(filename);
		fileName = "";
		
		String fileSeparator = getFileSeparator();
		for (i = filename.length() - 1;i >= 0; i--)
		{
			// Everything after the last slash, backslash, '?' or platform separator is returned;
			// with none of them present, the whole parsed string is returned.
			if ((filename.charAt(i) == '/') || (filename.charAt(i) == '\\') || (filename.charAt(i) == '?') || (filename.charAt(i) == fileSeparator.charAt(0)))
			{
				break;
			}
			else
			{
				fileName = filename.charAt(i) + fileName;
			}
		}
		
		return fileName;
	}
}
