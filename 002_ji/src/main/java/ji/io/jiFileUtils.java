package ji.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ji.document.datasource.ByteBufferLocalDocumentSource;
import ji.document.datasource.LocalDocumentSource;
import ji.document.datasource.NullCacheLifecycleHandler;
import ji.document.jiDocument;
import ji.nio.SingleByteArrayByteBufferProvider;
import ji.util.CommonUtil;
import ji.util.jiCommonUtil;
import ji.util.jiResourceLocationUtils;
import ji.util.jiUtil;
import ji.util.jiViewerEnvironment;

import valritor.io.jiBaseIOUtil;
import valritor.logging.jiLogManager;

/**
 * Utilities class used for misc file handling routines.
 */
public class jiFileUtils {

	/**
	 * Memory-held file elements; lookups and removals go by position in this list, so getElement
	 * records each element's index before removeElement uses it.
	 */
	final static List<jiFileImpl.jiMemoryElement>              fileElements  
	                                                                   = new ArrayList<jiFileImpl.jiMemoryElement>(); 
    public final static Map<String, jiFileImpl> openFiles             = new HashMap<String, jiFileImpl>();  // Cache of open files
	/**
	 * Zero-length array used only as a lock object for openFiles.
	 */
	final static Object[] openFilesSync                               = new Object[0];
	/**
	 * A child directory counts as viewer-created only if one of its entries contains this name
	 * (case-insensitive).
	 */
	final static String DIRECTORY_MARKER_FILENAME                     = "v1.v1";

	/**
	 * Used when no per-parent setting has been stored in encryptedLocalFiles.
	 */
	final static boolean ENCRYPT_LOCAL_FILES_DEFAULT                  = false; 
	// Local file encryption setting per parent
	private static final ConcurrentMap<String, Boolean> encryptedLocalFiles
	                                                                  = new ConcurrentHashMap<String, Boolean>();  

    private static final jiFileFactory fileFactory 
	                                                                  = jiFileFactory.get();
    
	/**
   * Byte array buffer size for local documents.
   */
  public final static int DOCUMENT_SIZE                           = 100 * 1024;

  
	private jiFileUtils() {}
	
	/**
	 * Indicate whether a path represents an encrypted cache file for this viewer.
	 * @param printingClassName Reference to the adapter from which the call originated
	 * @param filename The path of the cache file to check
	 * @return <b>true</b> if the file is a cache file and is encrypted
	 */
	public final static boolean isEncryptedTempFile(String printingClassName, String filename)	{
	  // Stays false when the path is not under the cache path, or when the name after it starts
	  // with neither "xe" nor "x".
	  boolean encrypted = false;
	  int tempFilenameIndex = getTempFilenameIndex(printingClassName, filename);
	  if (tempFilenameIndex > -1) {
	    String substr = filename.substring(tempFilenameIndex);

	    if (substr.startsWith("xe"))  { 
	      encrypted = true;
	    } else if (substr.startsWith("x"))  { 
	      encrypted = false;
	    }
	  }
		return encrypted;
	}

	/**
	 * If the path represents a cache file for this viewer, return its position within the path
	 */
	private final static int getTempFilenameIndex(String printingClassName, String filename) {
	  int index = -1;
		try   {
			String cachePath = jiUtil.getCachePath(printingClassName);
			if (cachePath != null) {
				cachePath = cachePath.toLowerCase();
			}
			if (filename == null || cachePath == null)  { 
				return index;
			}
			
		   	// Backslashes become forward slashes so the prefix test works for Windows and Unix
		   	// style paths alike.
		   	filename  = jiUtil.strReplace(filename,  "\\", "/");
         	cachePath = jiUtil.strReplace(cachePath, "\\", "/");
         	filename  = jiUtil.strReplace(filename,  "\\", "/"); // convert to forward slashes
		   	// The prefix test ignores case on both sides.
		   	if (!filename.toLowerCase().startsWith(cachePath.toLowerCase())) {
		   		return index;
		   	}
              // Skips the separator after the cache path, e.g. cache "/c" and file "/c/xe1" give
              // index 3, which points at "xe1".
              index = (cachePath.length() + 1);
                // Check if file is located in a subdirectory - if so move the index on
                // to get the next character
		   	if (filename.substring(index).lastIndexOf("/") > 0) {
		   		index ++;
		   	}

 
		} catch (Exception e) {
			   jiLogManager.logText(printingClassName, "Encryption problem!");
		     e.printStackTrace();		
		}	
		return index;
	}

  /**
  * Remove ".." specifiers.  Removes the subdir before the .. and removes /.. from the string.
  * For example /a/b/../c/d is turned into /a/c/d.
  * Currently its only removes one level so /a/b/../../c/d is turned into /a/../c/d.
  *
  * @return String representing the file path without .. (double dots) present
  */
  public static final String removeDotDot(String inputStr)
  {
    if (inputStr != null) {
      // Only the first "/.." is handled, so "/a/b/../../c" becomes "/a/../c".
      int index = inputStr.indexOf("/..");
      if (index >= 0) {
        int prevsubdirindex = inputStr.substring(0, index).lastIndexOf("/");  // Find the sub dir
        // A ".." with no slash before it, as in "a/..", leaves the string unchanged.
        if (prevsubdirindex >= 0) {
          inputStr = inputStr.substring(0, prevsubdirindex) +  // remove the subdir as well
                              inputStr.substring(index + 3);    // remove the "/.."
        }
      }
    }
    return inputStr;
  }

	/**
	 * Allocate byte array buffer for processing files - only used for cached data
	 * @param requestedlen Size of buffer required
	 * @param emergencylen Min size of emergency buffer size to use
	 * @param alignmentmultiple Buffer size multiple required
	 * @param printingClassName Reference to the adapter from which the call originated
	 * @return Byte array of the buffer
	 */
	public static byte[] allocateByteBuffer(int requestedlen, int emergencylen, int alignmentmultiple,
            String printingClassName) {
		// The smallest retry size is 1024 even when emergencylen is lower.
		int min = Math.max(emergencylen, 1024);
		int len = requestedlen;
		byte[] retbuf = null;
		// Each OutOfMemoryError halves the request and tries again, until it would drop to the
		// minimum; then the error is rethrown.
		while (retbuf == null) {
			try {
                                // Heap dumps are turned off only around the allocation, since a
                                // failed attempt here is expected and retried.
                                jiCommonUtil.disableHeapDumps();
				retbuf = new byte[len];
				jiCommonUtil.resetDumpOptions();
			} catch (OutOfMemoryError mem) {
				if (len > min) {
					int oldlen = len;
					len = calculateBufferSize (min, alignmentmultiple, len);
	                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)) {                     
	                  jiLogManager.logText(
	                          printingClassName, 
	                          "Memory overflow requesting file buffer of size " +
	                          oldlen + " allocated new size " + len);   
	                } 
				} else {
		             if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)) {                     
		                  jiLogManager.logText(
		                          printingClassName, 
	                          "Memory overflow requesting file buffer of size " +
	                          len + " allocated new size is below threshold of " + min);   
		             }
					throw mem;
				}
			}
		}	
		return retbuf;
	}
	/** Halve the buffer size, not going below the emergency size, and round it up to the alignment multiple */
	static int calculateBufferSize(int emergencylen, int alignmentmultiple,
          int len) {
      // Example: len 10001 and emergencylen 1024 give 5000, then 5000 with alignment 8; 1500 gives
      // 1024.
      len = len / 2;
      if (len < emergencylen) {
              len = emergencylen;
      }
      // Only 1, 2, 4 and 8 are accepted; any other value throws, and this is only reached after an
      // allocation has already failed.
      switch (alignmentmultiple) {
              case 1: 
                      break;
              case 2: 
                      // Rounds up to the next multiple using bit masks, which is valid because the
                      // multiple is a power of two.
                      len = (len + 1) & ~1;
                      break;
              case 4: 
                      len = (len + 3) & ~3;
                      break;
              case 8: 
                      len = (len + 7) & ~7;
                      break;
              default: throw new IllegalArgumentException("Invalid alignment multiple specified");
      }
      return len;
  }
	
	/**
	 * Same retry scheme as allocateByteBuffer, but with no 1024 floor and no logging; an
	 * emergencylen of 0 or less lets len shrink toward zero.
	 */
	public static int[] allocateIntBuffer(int requestedlen, int emergencylen, int alignmentmultiple) {
		int len = requestedlen;
		int[] retbuf = null;
		while (retbuf == null) {
			try {
				jiCommonUtil.disableHeapDumps();
				retbuf = new int[len];
				jiCommonUtil.resetDumpOptions();
			} catch (OutOfMemoryError mem) {
				if (len > emergencylen) {
					len = len / 2;
					if (len < emergencylen) {
						len = emergencylen;
					}
					switch (alignmentmultiple) {
					case 1: 
						break;
					case 2: 
						len = (len + 1) & ~1;
						break;
					case 4: 
						len = (len + 3) & ~3;
						break;
					case 8: 
						len = (len + 7) & ~7;
						break;
					default: throw new IllegalArgumentException("Invalid alignment multiple specified");
					}
				} else {
					throw mem;
				}
			}
		}	
		return retbuf;
	}
	
	/**
	 * Test whether a parentid has been specified.  If no parentid is specified a message is logged.
	 * @param parentid reference to the viewer adapter calling the toolkit
	 */
   final static void testParent(String parentid) {
      try { 
           // Logs only when parentid is null, so the logger receives a null parent id.
           if (parentid == null) {
               jiLogManager.logText(parentid, "jiFileImpl parentId must be specified!");
		   }
      } catch (Exception e) {
         jiLogManager.handleException(parentid, e);
      }
  }

    
	/**
	 * Delete a stored temporary file from memory
	 * @param filename The id of the file to delete
	 * @param parentid The parent id for logging and jiFileImpl access
	 */
  public final static void removeElement(String filename, String parentid) 
  {
    try 
	{
		  if (filename != null) 
		  {
        // getElement stores the element's list position, which remove(int) then uses; the lock is
        // held across both calls so that the list cannot change between them.
        synchronized (fileElements)
        {
        jiFileImpl.jiMemoryElement element = getElement(filename);
			  if (element != null)
			  {
          element.empty();
			    fileElements.remove(element.getIndex());
			  }
        }
		  }
    }
	catch (Exception e) {jiLogManager.handleException(parentid, e);} 
	}
	
	public final static String getCanonicalPath(String filename) {
		try { 
			return new File(filename).getCanonicalPath();
		} catch (Exception e) {
			// Returns the input unchanged when the canonical path cannot be resolved.
			return filename;		}
	} 
  
    /**
     * Delete a file - removes any in-memory copy of the file 
     * and then attempts to delete the file itself.
     * @param filename
     * @param parentId
     * @return <code>true</code> if the file is successfully deleted
     * @throws IOException
     */
	public final static boolean delete(final String filename, final String parentId) throws IOException {
		return delete(filename, parentId, false);
	}
	
    /**
     * Delete a file - optionally deletes all files in subdirectories as well.
     * 
     * @param filename
     * @param parentId
     * @param recursive
     * @return <code>true</code> if the file is successfully deleted
     * @throws IOException
     */
    public final static boolean delete(final String filename, final String parentId, final boolean recursive) 
      throws IOException 
   {
      // Paths starting with "V!RF" are treated as always present and are never deleted.
      if (filename != null && filename.startsWith("V!RF")) {
        return true;
      }  
            boolean isDeleted = false;
            // The in-memory copy is removed first, so it is gone even when no file exists on disk.
            removeElement(filename, parentId);
            try {
                if (exists(filename)) {
                    final File thisFile = new File(filename);
            // A directory's contents have to be cleared before File.delete can remove it.
            if (recursive && thisFile.isDirectory()) {
			    jiUtil.clearDirectory(filename, parentId, recursive);
            }
                    isDeleted = thisFile.delete();
        }
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            }
           return isDeleted;
      }

    /**
     * Rename a file - See alternate method for details.  Does not copy the file
     *
     * @param inputsource Filename of the original file
     * @param outputsource Filename of the new file
     * @param parentId ID of the parent
     * @throws Exception
     */
    public final static void rename(String inputsource, String outputsource, String parentId)
    	throws Exception 
    {
    	rename(inputsource, outputsource, parentId, false);
    }

    /**
	 * Rename/move a file, falling back to copying the content when the rename fails.
	 * The original file is deleted afterwards.
	 *
	 * @param inputsource Filename of the original file
	 * @param outputsource Filename of the new file
	 * @param parentId ID of the parent
	 * @param copy Indicate whether file should be renamed or copied to a new file
	 * @throws Exception
	 */
	public final static void rename(String inputsource, String outputsource, String parentId, boolean copy) throws Exception {

		jiFileImpl.jiMemoryElement inputelement = getElement(inputsource);

	    if (inputelement != null) 
		{
	      // The memory copy takes the new name before any disk work, even if the disk step fails
	      // afterwards.
	      inputelement.rename(outputsource);
	    }		
        
	    // Create directories to new file location
	    try
	    {
          // A failure to create directories is only printed; the later open of the output reports
          // the real error.
          jiBaseIOUtil.mkdirs(jiResourceLocationUtils.getFilePath(outputsource,  parentId), parentId);
		}catch (Exception e) {
			e.printStackTrace();
		}
	    
	    if (copy)
	    {
	    	jiFile output = null;

	    	jiFile ivInputElement = fileFactory.createInstance(inputsource, false, false, 0, parentId);
	    	OutputStream ivOutputElement = null;

	    	// On a server the output goes through the file factory; otherwise a plain
	    	// FileOutputStream is used.
	    	if (CommonUtil.isServer()) {
	    		output = fileFactory.createInstance(outputsource, true, false, 0, parentId);
 		    	ivOutputElement = new jiOutputStreamWrapper(output);    
	    	}
	    	else {
	    		ivOutputElement = new FileOutputStream(outputsource);
	    	}
	    		    	
	    	try
	    	{
	    		byte[] tempbuffer = new byte[DOCUMENT_SIZE];
	    		// Length is cast to int, so files of 2 GB or more are not copied in full.
	    		int bytesleft = (int)ivInputElement.length();

	    		// Stops early on a read of zero or less, so a short source produces a truncated
	    		// copy without any error.
	    		for (int i = 0; i < bytesleft; )
	    		{
	    			int read = ivInputElement.read(tempbuffer);
	    			if (read > 0) {
	    				ivOutputElement.write(tempbuffer,0,read);
	    				i += read;
	    			}
	    			else {
	    				break;
	    			}
	    		}			
	    	} 
	    	finally 
	    	{
	    		// Each close has its own try block so that a failure in one still lets the others
	    		// close.
	    		try 
	    		{
	    			if (ivInputElement != null) {				
	    				ivInputElement.close();
	    				ivInputElement = null;
	    			}
	    		}
	    		catch (Exception e)
		    	{
					jiLogManager.handleException(parentId, e);	
		    	}	
	    		
	    		try 
	    		{
	    			if (ivOutputElement != null) {				
	    				ivOutputElement.flush();
	    				ivOutputElement.close();
	    				ivOutputElement = null;
	    			}
	    		}
	    		catch (Exception e)
		    	{
					jiLogManager.handleException(parentId, e);	
		    	}	

	    		try 
	    		{
	    			if (output != null) {				
	    				output.close();
	    				output = null;
	    			}
	    		}
	    		catch (Exception e)
		    	{
					jiLogManager.handleException(parentId, e);	
		    	}	

	    	} 

	    }
	    else
	    {		
	    	try
	        {
	    		File destFile = new File(outputsource);
	    		File sourceFile = new File(inputsource);
	    		// A successful renameTo returns at once, skipping the delete of the source at the
	    		// end.
	    		if(sourceFile.renameTo(destFile)) {
	    			return ;
	    		}
	        }
	        catch (Throwable ex) {
	        	// rename failed - fall back to copying the content
	        }    	
    	    	
	    	FileInputStream ivInputElement = new FileInputStream(inputsource);
	    	FileOutputStream ivOutputElement = new FileOutputStream (outputsource);	    	

	    	try
	    	{
	    		byte[] tempbuffer = new byte[DOCUMENT_SIZE];
	    		// available() is taken as the file length for this copy loop.
	    		int bytesleft = ivInputElement.available();

	    		for (int i = 0; i < bytesleft; )
	    		{
	    			int bytes = ivInputElement.read(tempbuffer);
	    			if (bytes > 0) {
	    				ivOutputElement.write (tempbuffer, 0, bytes);        
	    				i += bytes;
	    			}
	    			else {
	    				break;
	    			}
	    		}			
	    	} 
	    	finally 
	    	{
	    		try 
	    		{
	    			if (ivInputElement != null) {				
	    				ivInputElement.close();
	    				ivInputElement = null;
	    			}
	    		}
	    		catch (Exception e)
		    	{
					jiLogManager.handleException(parentId, e);	
		    	}	
	    		
	    		try 
	    		{
	    			if (ivOutputElement != null) {				
	    				ivOutputElement.flush();
	    				ivOutputElement.close();
	    				ivOutputElement = null;
	    			}
	    		}
	    		catch (Exception e)
		    	{
					jiLogManager.handleException(parentId, e);	
		    	}	    		
	    	} 
	    }

	    // Reached only after a copy, whether requested or used as a fallback; the source is then
	    // deleted.
	    delete (inputsource, parentId);
	}

	
    /**
     * Convenience method for copying a file
     *
     * @param inputsource
     * @param outputsource
	 * @param parentId
	 * @throws Exception
     */
    public final static void copy(String inputsource, String outputsource, String parentId)
    	throws Exception 
    {
    	copy(inputsource, outputsource, parentId, true);
    }

    /**
     * Convenience method for copying a file
     *
     * @param inputsource
     * @param outputsource
	 * @param parentId
	 * @param copyEncrypted if true only the length excluding the extension is copied
	 * @throws Exception
     */
    public final static void copy(String inputsource, String outputsource, String parentId, final boolean copyEncrypted) throws Exception {
    
      try   {  jiBaseIOUtil.mkdirs(jiResourceLocationUtils.getFilePath(outputsource, parentId), parentId);  }
      catch (Exception e)  {  e.printStackTrace(); }
  
      // The output is opened before the copy loop starts; any directory failure above shows up
      // here.
      final jiFile input = fileFactory.createInstance(inputsource, false, false, 0, false, parentId);
      final jiFile output = fileFactory.createInstance(outputsource, true, false, 0, false, parentId); 
    
      try
      {
        byte[] tempbuffer = new byte[DOCUMENT_SIZE];
        int bytesleft = 0; 
        // When copyEncrypted is true, only the length without the extension is copied.
        long length = (int)input.length();
          if (copyEncrypted) {
            length = input.getLengthExcludingExtension();
          }
    
          while (bytesleft < length)
          {
            // Each read is capped at the bytes still needed so nothing past the length is copied.
            int bytes = input.read(tempbuffer, 0, (int)Math.min(tempbuffer.length, length - bytesleft));
          if (bytes > 0) {
                output.write(tempbuffer,0, bytes);
                bytesleft += bytes;
            }
            else { break; }
          }
        }
        finally {
          try   {  if (input != null)  { input.close(); } }
          catch (Exception e)  {
            jiLogManager.handleException(parentId, e);  
          }
    
          try   {  if (output != null)  { output.flush(); output.close(); } }
          catch (Exception e)  {
            jiLogManager.handleException(parentId, e);  
          }    
        } 
    }

  
    /** 
     * Returns true if this file or directory exists 
     */ 
	public final static boolean exists(String s) { 
		// Throws NullPointerException when s is null.
		if (s.startsWith("V!RF")) {
			return true;
		}

		// A memory-held element counts as existing even if no file is on disk.
		jiFileImpl.jiMemoryElement inputelement = getElement(s);    
		    if (inputelement != null) {
		     return true;   
		}
		else {
		   return (new File(s)).exists();
		}
	}
		
	/**
	 * Create entire directory tree for a file 
     * 
     * @param outputfile The path of the file for which to create the directory tree
     * @param parentid The parent id for logging and jiFileImpl access
     * @return true if the directory was created otherwise false
     * @throws IOException
	 */
    public final static boolean mkdirs(String outputfile, String parentid) throws IOException
    {
    	return jiBaseIOUtil.mkdirs(outputfile, parentid);
    }
     
    /** 
    * Return a list of all viewer created cache directories for the specified parent
    *
    * @param path The cache path of the specific parent toolkit class loader.
    * @param printingClassName The id of the parent for logging and jiFileImpl access
    * @return A vector containing the paths of all cache directories created
    */ 
	public final static Vector<String> getViewoneCreatedDirectories(String path, String printingClassName)
	{
	  Vector<String> retVector = new Vector<String>();
		try     {
	        final Vector<String> pathlist = new Vector<String>();
	        final String fsep = jiResourceLocationUtils.getFileSeparator();
	        pathlist.addElement(path);
	        // Breadth-first search; only directories holding the marker file are searched further,
	        // so ones without it are skipped with their whole subtree.
	        while (pathlist.size() > 0) {
                path = pathlist.elementAt(0);
	           pathlist.removeElementAt(0);
	           final String[] entries = jiBaseIOUtil.list(path);
                if (entries != null) {
                    for (int i = 0; i < entries.length; i++) {
                       final String currEntry = path + fsep + entries[i];
                        if (jiBaseIOUtil.isDirectory(currEntry)) {
                            String[] childEntries = jiBaseIOUtil.list(currEntry);
                        if (childEntries != null) {
                           for (int j = 0; j < childEntries.length; j++) {
                               if (childEntries[j].toLowerCase().indexOf(DIRECTORY_MARKER_FILENAME) >= 0) {
                             pathlist.addElement(currEntry);
                             retVector.addElement(currEntry);
                             break;
                            }
                           }
                           childEntries = null;
                       }
                    }
                }
            }
	        }
		} 
		catch (Exception e)  {
			   jiLogManager.handleException(printingClassName, e);
		}	
		return retVector;
	}
	
	/**
	 * Given a path and filename attempt to locate the file
	 * @param path Path in which to search for the file
	 * @param filename Filename of the file to locate
	 * @param printingClassName Id of the parent for logging and jiFileImpl access
	 */
	public final static String locateFileInPath(String path, String filename, String printingClassName) {
		// A path with no ";" is returned as is, without checking that the file is there.
		if (path != null && path.indexOf(";") < 0) {
			return path;
		}
		String ret = null;
		String paths = "";
		try      {
			StringTokenizer st = new StringTokenizer(path, ";");
			if (st.countTokens() < 1) {
				return path;
			}
			ret = st.nextToken();
			
			String sep = jiResourceLocationUtils.getFileSeparator();
			String full = null;
			if (!ret.endsWith(sep)) {
				full = ret+sep+filename;
			}
			else {
				full = ret+filename;
			}
			// Once tokens run out, ret becomes null and the filename is returned.
			while (!exists(full) && ret != null) {
				ret = st.hasMoreTokens() ? st.nextToken() : null;
				if (ret != null) {
					if (!ret.endsWith(sep)) {
						full = ret+sep+filename;
					}
					else {
						full = ret+filename;
					}
				}
			}
			if (ret == null) {
				ret = filename;
			}
		} catch (Exception e) {
			   jiLogManager.handleException(printingClassName, e);
		}
		return ret;
	}
		    
	/**
	 * Returns a temporary file that's stored in memory
     * 
	 * @param inputsource The id of the file to retrieve
	 * @return The memory element containing the requested file or null if none exists in memory
	 */
    final static jiFileImpl.jiMemoryElement getElement(String inputsource)   
    {
      jiFileImpl.jiMemoryElement ivInputElement = null;    
  
      try
      {
        // Matching ignores case only if stored filenames are lower case, since the input is
        // lowered and compared with equals.
        inputsource = inputsource.toLowerCase();          
          if (fileElements != null)
          {
              synchronized (fileElements)
              {
                for (int i = 0; i < fileElements.size(); i++)
                {
                    if (inputsource.equals(fileElements.get(i).getFilename()))
                    {
                        ivInputElement = fileElements.get(i);             
                        // Caches the position for removeElement; it is valid only while the list
                        // stays unchanged.
                        ivInputElement.setIndex(i);
                        break;
                    }
                }
        }
        }
    }
    catch (Exception e)   {  
      // Any exception, including a null inputsource, is logged and null is returned.
      jiLogManager.handleException("", e);   
    } 
      return ivInputElement;
	}

	/**
	 * Set the last modified date of a file
	 * @param filename The full path of the file 
	 * @param date The date value in milliseconds
	 */
	public static void setLastModified(String filename, long date) {
		File out = new File(filename);
		try {
			// Failures are ignored; File.setLastModified reports failure by returning false, which
			// is not checked.
			out.setLastModified(date);
		} catch (Exception ex) {
		}
	}

	/**
	 * Indicate whether local file encryption has been turned on
    * for the specified adapter
	 * @param printingClassName Id of the parent adapter
	 */
	public final static boolean isEncryptingLocalFiles(String printingClassName) {
		if (printingClassName != null) {
			// Strip alias from the parentId
			printingClassName = jiDocument.getActualParentId(printingClassName);
			Boolean varyBit = encryptedLocalFiles.get(printingClassName);
			if (varyBit != null) {
				return varyBit.booleanValue();
			}
		}
		return ENCRYPT_LOCAL_FILES_DEFAULT;
	}
	
	/**
	 * Set whether local file encryption is in force for the specified adapter
	 * @param printingClassName Id of the parent adapter
	 * @param check 
	 */
	public final static void setEncryptLocalFiles(String printingClassName, boolean check) {
		if (printingClassName != null) {
			printingClassName = jiDocument.getActualParentId(printingClassName);
			encryptedLocalFiles.put(printingClassName, check);
		}
	}
	
  /**
   * Return true if the file is in the directory, i.e. if it starts with the directory name.
   * @param filename
   * @param dirname
   * @return boolean
   */
  public static boolean isFileInDirectory (String filename, String dirname)
  {
    // Case and separator style are ignored; no boundary is checked, so "/ab" counts as inside
    // "/a".
    if (filename.length() < dirname.length())
      return false;
    for (int i = 0; i < dirname.length(); i++)
    {
      final char filechar = filename.charAt(i);
      final char dirchar  = dirname.charAt(i);
      if ((filechar == dirchar) ||
          (Character.toLowerCase(filechar) == Character.toLowerCase(dirchar)) ||
          (filechar == '/' && dirchar == '\\') || (filechar == '\\' && dirchar == '/'))
        continue;
      else
        return false;
    }
    return true;
  }

  /**
   * Remove the encryption identifier from a filename
   * @param printingClassName Id of the parent object for logging and jiFileImpl access
   * @param filename Path and filename of file to change
   * @return The new filename without encryption identifier as the first letter
   */
  public final static String removeEncryptionMarker(String printingClassName, String filename) {
     int tempFilenameIndex = getTempFilenameIndex(printingClassName, filename);
	 if (tempFilenameIndex > -1) {
	    String substr = filename.substring(tempFilenameIndex);
	    // Only the "e" is removed, e.g. ".../xe12" becomes ".../x12".
	    if (substr.startsWith("xe"))  {
	      return filename.substring(0, tempFilenameIndex)
	          + "x" + substr.substring("xe".length());
	    }
	 }
	 return filename;
  }
  
  /**
   * Create a temporary file suitable for use as a cache/output file
   * 
   * @param adapter
   * @param type
   * @param pages
   * @param isTwoD
   * @return jiFile
   * @throws IOException
   */
  public static jiFile createTemporaryFile(String adapter, String type, long pages, boolean isTwoD) 
	throws IOException {
	  
	  final jiTemporaryFileCreator tempFileCreator = 
		  jiViewerEnvironment.getEnvironment(adapter).getTempFileCreator();
	  
	 // Falls back to the null configuration when the environment has no creator.
	 final jiTemporaryFileCreator creator = (tempFileCreator != null ?
			 tempFileCreator : jiTemporaryFileCreatorImpl.getNullConfig());
	 return creator.getTemporaryFile(adapter, type, pages, isTwoD); 
  }
  
  /**
   * Return a LocalDocumentSource suitable for using to pass to an alternative filter library to use as source for 
   * conversion
   * 
   * @param bytes
   * @param filename
   * @param cachePath
   * @return LocalDocumentSource
   */
	public static LocalDocumentSource getLocalDocumentSourceFromByteArray(byte[] bytes, String filename, String cachePath) {
		final SingleByteArrayByteBufferProvider bufferProvider = new SingleByteArrayByteBufferProvider(bytes, filename);		
		final NullCacheLifecycleHandler cacheLifecycleHandler = new NullCacheLifecycleHandler(cachePath, bufferProvider);
		return new ByteBufferLocalDocumentSource(false, cacheLifecycleHandler);
	}

	/**
	 * Return a jiFileRead suitable for using to pass to an alternative filter library to use as source for 
	 * conversion
	 * 
	 * @param parentId
	 * @param bytes
	 * @param filename
	 * @param cachePath
	 * @return jiFileRead
	 */
	public static jiFileRead getFileReadFromByteArray(final String parentId, byte[] bytes, String filename, String cachePath) {
		final SingleByteArrayByteBufferProvider bufferProvider = new SingleByteArrayByteBufferProvider(bytes, filename);		
		final NullCacheLifecycleHandler cacheLifecycleHandler = new NullCacheLifecycleHandler(cachePath, bufferProvider);
		return new jiFileReadOnlyByteBuffer(parentId, false, cacheLifecycleHandler);
	}
}
