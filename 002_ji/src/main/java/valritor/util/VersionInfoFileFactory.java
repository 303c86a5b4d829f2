package valritor.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;

/** A factory to use for instantiating a jiVersionInfo object from
 * a local version file and cached server version information.
 * The server version information is only loaded once; the
 * cachedServerVerInfo and versionFailed fields support this.
 */

public class VersionInfoFileFactory
{
	
	/**
	 * Cached server version.info content.
	 */
	public static byte[] cachedServerVerInfo = null;
    
	/**
	 * This flag is set when an attempt to load the server version information
	 * did not succeed.
	 */
	public static boolean versionFailed = false;
    
	/**
	 * Load the server version information using the given loader, unless it is already cached.
	 * cachedServerVerInfo is set as a side-effect of this.
	 * @param filename The version file name.
	 * @param serverCodebaseURL The server codebase URL. 
	 * @param fileLoaderInterface The loader to use to load the file.
	 * @return A String description of the exception, or null if everything worked ok.
	 */
	public static final String loadVersionInfo(String filename, URL serverCodebaseURL, FileLoaderInterface fileLoaderInterface) {
	   String errStr = null;
	   
	   // Once the server information is cached, later calls return null without loading again.
	   if (cachedServerVerInfo == null) { // If version has not been loaded
		   try {
		      // Other exceptions from the loader are not caught here and reach the caller.
		      cachedServerVerInfo = fileLoaderInterface.loadFile();
		   }
	       catch (FileNotFoundException fnfe)
	       {
	    	  // No versions file found on the server
	    	  errStr = fnfe.getMessage();
	          // Some exceptions have no message, so toString gives at least the exception class
	          // name.
	          if (errStr == null) 
	             errStr = fnfe.toString();
	       }
	       catch (MalformedURLException mue)
	       {
	          errStr = mue.getMessage();
	          if (errStr == null) 
	             errStr = mue.toString();
	          // Returning from here still runs the finally block, so versionFailed is set.
	          return errStr;
	       } finally {
	    	   // mark the failure so that loading is not retried
	    	   if (cachedServerVerInfo == null) {
	               // versionFailed is set but not read in this class. A null cache still triggers
	               // another load on the next call.
	               versionFailed  = true;
	    	   }
	       }
		}
		return errStr;
	}

	/**
     * Get version information from a version file in the local directory
     * and the server version information.
     * @param serverCodebaseURL The server codebase URL.
     * @param local The local directory path, used to look for a version file.
     * @param filename The version file name.
     * @param fileLoaderInterface The loader to use to load the server version information.
     * @return The version information, or null if the server version information could not be loaded.
     */
	public static final jiVersionInfo getVersionInfo(URL serverCodebaseURL, String local, String filename, FileLoaderInterface fileLoaderInterface) {
		jiVersionInfo result = null;
		byte[] currentVerInfo = null;
		
		try {
			// Example: a local directory "/tmp/v1" gives "/tmp/v1/" followed by the version file
			// name.
			String currentVerFilePath = local + "/" + jiVersionInfoUtil.getV1VersionFilename();
			if ((new File(currentVerFilePath)).exists()) {
				RandomAccessFile raf = new RandomAccessFile(currentVerFilePath, "r");
				try {
					// The file length is cast to int, and a single read call may fill fewer bytes
					// than the array holds.
					currentVerInfo = new byte[(int)raf.length()];
					raf.read(currentVerInfo);
				} finally {
					// The close call is in the finally block so the file is closed even when the
					// read throws.
					raf.close(); // Exceptions here are caught by the outer try.
				}
			}
		} catch (Exception e) {
			// A local read failure is only printed, and the code continues with currentVerInfo
			// still null.
			e.printStackTrace();
		}
		
		String error = loadVersionInfo(filename, serverCodebaseURL, fileLoaderInterface);
		// A null cache with no error means the loader returned null.
		if (error == null && cachedServerVerInfo != null) {
			try {
				// currentVerInfo may be null here if there is no local file.
				result = new jiVersionInfo(currentVerInfo, cachedServerVerInfo, filename);
			} catch (jiDataCorruptedException ex) {
				ex.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Loader for the server version file. Implementations report a missing file or a bad URL
	 * through these exceptions.
	 */
	public interface FileLoaderInterface {
		/**
		 * Loads the version information file.
		 * @return The file contents.
		 */
		public byte[] loadFile()
				throws  FileNotFoundException, MalformedURLException;
	}
}
