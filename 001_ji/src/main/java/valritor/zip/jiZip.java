package valritor.zip;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import valritor.logging.jiLogManager;
import valritor.util.jiStringReplacer;

public class jiZip {
	
	private jiZipRandomAccess zipFile = null;
	private String filename;
	private boolean includeUncompressedEmbeddedZipFileLists = false;
	private boolean fullQualifyEmbeddedZipFileLists = false;
	private Hashtable headers;
	private String parentId;
	
	public jiZip(String parentId)
	{
		this.parentId = parentId;
	}
	
	private static final String parseCodes(String filename, String parentId)
	{
		int i;
		String parsedFilename = "";
		
		try
		{
			if(filename == null) return parsedFilename;
			char[] fchars = filename.toCharArray();
			char[] fcharsUpper = filename.toUpperCase().toCharArray();
			for(i = 0; i < fchars.length; i++)
			{
				if(fchars[i] == '%')
				{
					int c1, c2;
					// Reads the two characters after '%' as hex digits using the upper-cased copy,
					// so "%2f" and "%2F" decode alike. A '%' within the last two characters
					// throws, which is caught below and returns the partial result.
					c1 = fcharsUpper[++i] & 0xff;
					c2 = fcharsUpper[++i] & 0xff;
					c1 = c1 - '0'; 
					c2 = c2 - '0';
					// After subtracting '0', values above 9 are letters. Taking off 7 more maps
					// 'A'..'F' (17..22) to 10..15. For example, "%41" gives 4*16+1 = 65.
					if(c1 > 9) 
						c1 -= 7;
					if(c2 > 9) 
						c2 -= 7;
					// The decoded char overwrites the second hex digit, and i already points
					// there, so the loop's i++ moves past the whole escape.
					fchars[i] = (char)(c1*16+c2);	
					parsedFilename += fchars[i];
				}
				else
				{
				  parsedFilename += fchars[i];
				}
			}
		}
		catch(Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
				
		return parsedFilename;
	}
	
	private static final String getFilePath(String filename, String parentId)
	{
		String path = "";
		String trimmedfilename = parseCodes(filename, parentId);
		String filesep = File.separator;
		
		int i = trimmedfilename.length() - 1;
		// Scans backwards for the last '/', '\' or platform separator, so mixed separators from
		// zip names and local paths are both handled.
		while(i >= 0 && trimmedfilename.charAt(i) != '/' && trimmedfilename.charAt(i) != '\\' && trimmedfilename.charAt(i) != filesep.charAt(0))
		{
			i--;
		}
		
		// A separator at index 0 yields an empty path rather than the root, so "/x" produces "".
		if(i > 0)
		{
			path = trimmedfilename.substring(0, i + 1);
		}
		
		return path;
	}
	
	/**
 	 * inflate the data from the byte array
 	 */
 	public static final byte[] unGzip(byte[] data, jiZipRandomAccess fileOut) throws Exception
 	{
 		return unGzip(new ByteArrayInputStream(data), fileOut, data.length);
 	}
 	
	// * inflate from inputstream using random access
	private static final byte[] unGzip(InputStream is, jiZipRandomAccess fileOut, int len) throws Exception
	{
		byte[] data = null;
		GZIPInputStream zis = new GZIPInputStream(is);
		if(fileOut != null)
		{
			int BLOCKSIZE = 100240;
			// The buffer is capped at about 100 KB but never exceeds the compressed length. A zero
			// len gives an empty buffer, and read then returns 0, which ends the loop at once.
			byte[] buffer = new byte[Math.min(len, BLOCKSIZE)];
			int count = zis.read(buffer);
			while(count > 0)
			{
				fileOut.write(buffer, 0, count);
				count = zis.read(buffer);
			}
			zis.close();
			is.close();
			// When output goes to fileOut, a one-byte placeholder is returned instead of the data.
			data = new byte[1];
		}
		else
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream(len);
			// The read buffer is sized to the compressed input length. Output grows in the
			// ByteArrayOutputStream as needed.
			byte[] buffer = new byte[len];
			int count = zis.read(buffer);
			while(count > 0)
			{
				baos.write(buffer, 0, count);
				count = zis.read(buffer);
			}
			zis.close();
			is.close();
			data = baos.toByteArray();
			baos.close();
		}
		return data;
	}

	public final void open(String filename) throws IOException
	{
		open(filename, false, false, false, false);
	}
	
	/**
	 * test if this zip is open
	 * @return
	 */
	public boolean isOpen()
	{
		return zipFile != null;
	}
	
	/**
	 * open the zip
	 * @param filename
	 * @param kept read the entry headers and keep them for lookups
	 * @param inMemory load the whole file into memory
	 * @param includeUncompressedEmbeddedZipFileLists also list the entries of stored embedded zips
	 * @param fullQualifyZipFileLists key the headers by their absolute names
	 * @throws IOException
	 */
	public final void open(String filename, boolean kept, boolean inMemory, boolean includeUncompressedEmbeddedZipFileLists, boolean fullQualifyZipFileLists) throws IOException
	{
		// A second open closes the first source and clears its headers, so entries from the
		// previous archive are never kept.
		if(zipFile != null)
			close();
		
		this.filename = filename;
		this.includeUncompressedEmbeddedZipFileLists = includeUncompressedEmbeddedZipFileLists;
		this.fullQualifyEmbeddedZipFileLists = fullQualifyZipFileLists;
		open(inMemory);
		// Headers are only read when kept is true. Without them, getEntry and hasEntry always
		// report nothing.
		if(kept)
			headers = fetchHeaders();
	}
	
	private final void open(boolean inMemory) throws IOException
	{
		if(inMemory)
		{
			File file = new File(filename);
			// Loads the whole file into one array. A single read call is relied on to fill it, and
			// files over 2 GB overflow the int cast.
			byte[] b = new byte[(int)file.length()];
			InputStream is = new FileInputStream(file);
			is.read(b);
			zipFile = new MemoryRandomAccessFile(b);
			is.close();
		}
		else
		{
			zipFile = new jiRandomAccessFileImpl(filename, "r");
		}
	}
	
	/**
	 * close this zip reader
	 */
	public final void close()
	{
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRO)) 
			jiLogManager.logText(parentId, "Closing zip file " + filename);
		
		// Only clears the table. The old Hashtable object stays referenced and is replaced on the
		// next open with headers.
		if(headers != null)		
			headers.clear();
		
		if(zipFile != null)
		{
			try
			{
				zipFile.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			zipFile = null;
		}
	}
	
	/**
	 * Zip buf, which can then be saved as .gz.
	 *
 	 * @param buf Data to zip.
 	 *
 	 * @return gzipped data.
 	 *
 	 */
 	public final static byte[] gZip(byte[] buf) throws Exception
 	{
  	byte[] ret = null;
   	ByteArrayOutputStream baos = new ByteArrayOutputStream();
   	GZIPOutputStream gOut = new GZIPOutputStream(baos);
   	InputStream input = new ByteArrayInputStream(buf);

  	int l;
  	byte[] read = new byte[1024];
  	// read returns -1 at the end. The >= 0 test still accepts 0, which a ByteArrayInputStream only
  	// returns for a zero-length request.
  	while((l = input.read(read)) >= 0)
  		gOut.write(read, 0, l);
  	input.close();
  	// Closing the GZIP stream writes its trailer. The bytes must be taken after this call or the
  	// output is truncated.
  	gOut.close();
  	ret = baos.toByteArray();
  	baos.close();
  	return ret;
 	}

    private static int readInt(jiZipRandomAccess zipFile) throws Exception
    {
  	int value = 0;
  	byte[] bytes = new byte[4];
  	zipFile.read(bytes);
  	// Zip fields are little-endian, so byte 0 is least significant. For example, bytes 50 4b 03 04
  	// give 0x04034b50. This differs from RandomAccessFile.readInt, which is big-endian.
  	value = (bytes[3]&0xff)<<24 | (bytes[2]&0xff)<<16 | (bytes[1]&0xff)<<8 | bytes[0]&0xff;
  	
  	return value;
    }

    private static int readShort(jiZipRandomAccess zipFile) throws Exception
    {
  	int value = 0;
  	byte[] bytes = new byte[2];
  	zipFile.read(bytes);
  	value = (bytes[1]&0xff)<<8 | bytes[0]&0xff;
  	
  	return value;
    }

    /** read file header from the zip file **/
    private static final jiFileHeader readFileHeader(jiZipRandomAccess zipFile, jiFileHeader parentHeader, boolean deepDescentIntoContainedJars) throws Exception
    {
  	jiFileHeader fileheader = new jiFileHeader();
  	fileheader.parentHeader = parentHeader;
  	// The position is taken after the 4-byte signature, so filePointer marks the version field,
  	// not the header start.
  	fileheader.filePointer = (int)zipFile.getFilePointer();
  	fileheader.version = readShort(zipFile);
  	fileheader.general = readShort(zipFile);
  	fileheader.compression = readShort(zipFile);
  	fileheader.modFileTime = readShort(zipFile);
  	fileheader.modFileDate = readShort(zipFile);
  	fileheader.crc = readInt(zipFile);
  	fileheader.compressedSize = readInt(zipFile);
  	fileheader.uncompressedSize = readInt(zipFile);
  	fileheader.filenameLength = readShort(zipFile);
  	fileheader.extraFieldLength = readShort(zipFile);
  	
  	if(fileheader.filenameLength > 0)
  	{
  	 	byte[] filename = new byte[fileheader.filenameLength];
  	  zipFile.read(filename);
  	  fileheader.filename = new String(filename);
  	}
  	
  	if(fileheader.extraFieldLength > 0)
  	{
     	fileheader.extraField = new byte[fileheader.extraFieldLength];
     	zipFile.read(fileheader.extraField);
  	}
  	// dataFilePointer is the first byte of entry data, just past the filename and extra field. The
  	// compressedSize step in the scan is measured from here.
  	fileheader.dataFilePointer = (int)zipFile.getFilePointer();
  	
  	
  	fileheader.isUncompressedZipFile = false;
  	
  	// * this is an expensive operation so we do it only if asked
  	if(deepDescentIntoContainedJars && fileheader.compression == 0)
  	{
  		// * file must be at least 22 bytes for the smallest possible zip file,
  		// * which just has the end header
  		if(fileheader.uncompressedSize > MIN_END_CENTRALDIRECTORY_SIZE)
  		{
  			// Reads the first four bytes of the stored entry to see whether it begins with a local
  			// file header, which marks a stored embedded zip.
  			if(readSignature(zipFile) == signatureFileHeader)
  			{
  				fileheader.isUncompressedZipFile = true;
  			}
  		}
  		// * move back to the start of the file where we were
  		zipFile.seek(fileheader.dataFilePointer);
  	}
  	
    return fileheader;
    }

    /**
     * read signature for the next header
     */
    private final static int readSignature(jiZipRandomAccess zipFile) throws Exception
    {
  	int signature = readInt(zipFile);
  	// Each branch maps the 4-byte little-endian magic to a small code used in the switch of the
  	// scanner. Anything else becomes signatureUnknown.
  	if(signature == 0x04034b50) // * local file header
  		return signatureFileHeader;
  	else if(signature == 0x08074b50) // * data descriptor
  		return signatureDataDescriptor;
  	else if(signature == 0x02014b50) // * central directory
  		return signatureCentralDirectory;
  	else if(signature == 0x06054b50) // * end central directory
  		return signatureEndCentralDirectory;
  	
  	return signatureUnknown;
    }
    
    /**
     * read data descriptor from file
     */
    private final static jiDataDescriptor readDataDescriptor(jiZipRandomAccess zipFile) throws Exception
    {
  	jiDataDescriptor dd = new jiDataDescriptor();
  	dd.filePointer = (int)zipFile.getFilePointer();
  	dd.crc = readInt(zipFile);
  	dd.compressedSize = readInt(zipFile);
  	dd.uncompressedSize = readInt(zipFile);
  	
  	return dd;
    }
    
    /**
     * read central directory from file.
     */
    private final static jiCentralDirectory readCentralDirectory(jiZipRandomAccess zipFile) throws Exception
    {
  	jiCentralDirectory cd = new jiCentralDirectory();
  	cd.versionMade = readShort(zipFile);
  	cd.versionNeeded = readShort(zipFile);
  	cd.general = readShort(zipFile);
  	cd.compression = readShort(zipFile);
  	cd.modFileTime = readShort(zipFile);
  	cd.modFileDate = readShort(zipFile);
  	cd.crc = readInt(zipFile);
  	cd.compressedSize = readInt(zipFile);
  	cd.uncompressedSize = readInt(zipFile);
  	cd.filenameLength = readShort(zipFile);
  	cd.extraFieldLength = readShort(zipFile);
  	cd.fileCommentLength = readShort(zipFile);
  	cd.diskNumberStart = readShort(zipFile);
  	cd.internalFileAttr = readShort(zipFile);
  	cd.externalFileAttr = readInt(zipFile);
  	cd.relOffsetLocalHeader = readInt(zipFile);
  	
  	if(cd.filenameLength > 0)
  	{
  		byte[] filename = new byte[cd.filenameLength];
  		zipFile.read(filename);
  		cd.filename = new String(filename);
  	}
  	
  	if(cd.extraFieldLength > 0)
	{
  		cd.extraField = new byte[cd.extraFieldLength];
 		zipFile.read(cd.extraField);
	}
		
  	if(cd.fileCommentLength > 0)
	{
  	 	byte[] fileComment = new byte[cd.fileCommentLength];
		zipFile.read(fileComment);
		cd.fileComment = new String(fileComment);
	}
		
  	return cd;
    }
    
    /**
     * read end of central directory from file 
     */
    private final static jiEndCentralDirectory readEndCentralDirectory(jiZipRandomAccess zipFile) throws Exception
    {
  	jiEndCentralDirectory ecd = new jiEndCentralDirectory();
  	ecd.numberOfDisk = readShort(zipFile);
  	ecd.numberOfDiskWithStartCD = readShort(zipFile);
  	ecd.totEntriesThisDisk = readShort(zipFile);
  	ecd.totalEntriesInCD = readShort(zipFile);
  	ecd.sizeOfCD = readInt(zipFile);
  	ecd.offsetFromDisk = readInt(zipFile);
  	ecd.zipFileCommentLength = readShort(zipFile);
  	
  	if(ecd.zipFileCommentLength > 0)
	{
  	 	byte[] zipFileComment = new byte[ecd.zipFileCommentLength];
		zipFile.read(zipFileComment);
		ecd.zipFileComment = new String(zipFileComment);
	}
  	
    return ecd;
    }
    
    /** 
     * returns a list of all file headers in the specified zip file
     * @param String zipFileName name of the zip to scan
     * @return the file headers, or null if the zip cannot be read
     * @throws IOException
     */
    public final static jiFileHeader[] getZipFileList(String zipFileName) throws IOException
    {
    	return getZipFileList(zipFileName, false);
    }
    
    public final static jiFileHeader[] getZipFileList(String zipFileName, boolean deepDescentIntoContainedJars) throws IOException
    {
    	jiZipRandomAccess zipFile = null;
    	try
    	{
    		zipFile = new jiRandomAccessFileImpl(zipFileName, "r");
    		return getZipFileList(zipFile, deepDescentIntoContainedJars);
    	}
    	catch(Exception e)
    	{
    		return null;
    	}
    	finally
    	{
    		if(zipFile != null)
    			zipFile.close();
    	}
    }
    
	private final static jiFileHeader[] getZipFileList(jiZipRandomAccess zipFile, boolean deepDescentIntoContainedJars)
    {
	  Vector zipFileList = null;
    try
    {
	  zipFileList = getZipFileVector(zipFile, deepDescentIntoContainedJars, null);
    
    if(zipFileList == null)
    	return null;
    
    // * technically we will catch a class cast exception at some point in here
    // * if the structure of the zip is bad.
    jiFileHeader[] zipfiles = new jiFileHeader[zipFileList.size()];
    
    for(int i = 0; i < zipFileList.size(); i++)
    {
      jiFileHeader fileHeader = (jiFileHeader)zipFileList.elementAt(i);
      zipfiles[i] = fileHeader;
    }
    zipFileList.clear();
    
    return zipfiles;
    }
    catch(Exception e)
    {
    	e.printStackTrace();
    	return null;
    }
    }
    
    /**
     * return a list of header objects in a zipFile at the given file pointer. This is not
     * returned as a jiFileHeader[] array because we may want to drill into the contained 
     * Vector of data.
     * 
     * @param zipFile
     * @param deepDescentIntoContainedJars
     * @param parentHeader
     * @return
     * @throws IOException 
     * @throws Exception 
     */
    private static Vector getZipFileVector(jiZipRandomAccess zipFile, boolean deepDescentIntoContainedJars,
			jiFileHeader parentHeader) throws IOException, Exception {
    	Vector zipFileList = new Vector();
    	
    	// Read the zip block headers
	      boolean centralDirectoryIndicatorFound = false;
	    
	      // The forward scan walks local headers in file order. It stops at the end of the source
	      // or when an entry's sizes are deferred to the central directory.
	      while(zipFile.getFilePointer() < zipFile.length() && !centralDirectoryIndicatorFound)
	      {
	        int signature = readSignature(zipFile);
	        switch(signature)
	        {
	          // * at the end of the zip file, we now have a list of all the files (expressed as their jiFileHeader entries)
	        	case signatureCentralDirectory:
	            // Central directory, end and descriptor records are read only to advance past
	            // them. Their contents are discarded.
	            readCentralDirectory(zipFile);
	            break;
	        	case signatureEndCentralDirectory:
	            readEndCentralDirectory(zipFile);
	            break;
	        	case signatureDataDescriptor:
	            readDataDescriptor(zipFile);
	            break;
	        	case signatureFileHeader:
	            jiFileHeader fileHeader = readFileHeader(zipFile, parentHeader, deepDescentIntoContainedJars);
	            if(fileHeader != null)
	            {
	              // A zero compressed size with version 2.0 or later is taken to mean the sizes
	              // follow the data, so the data length is unknown here. The forward scan cannot
	              // step over it, and the list is rebuilt from the central directory instead. A
	              // genuinely empty entry also triggers this path.
	              if(fileHeader.compressedSize == 0 && fileHeader.version >= 20)
	              {
	                // * the sizes are only known from the central directory
	                centralDirectoryIndicatorFound = true;
	              } 
	              else
	              {
	                zipFileList.addElement(fileHeader);
	                if(deepDescentIntoContainedJars)
	                {
	                	Vector recursedZipFileList = getEmbeddedZipFileList(zipFile, fileHeader);
	                	if(recursedZipFileList != null)
	                		zipFileList.addAll(recursedZipFileList);
	                }
	                // Skips the entry data using the local header's size. Any embedded listing
	                // above has already restored the position to just past this header.
	                zipFile.seek(zipFile.getFilePointer() + fileHeader.compressedSize); // step over non signature data
	              }
	            }
	          break;
	        	case signatureUnknown:
	          	// * an unknown signature ends the scan
	          zipFile.seek(zipFile.length());
	          break;
	        }
	      }
	      
	      // now lets see if we have the jar file archive directory again
	      if(centralDirectoryIndicatorFound)
	      {
	  	    // The partial forward list is discarded and replaced entirely by the central-directory
	  	    // list.
	  	    zipFileList = getCentralDirectoryFileList(zipFile, parentHeader, deepDescentIntoContainedJars);
	        if(zipFileList == null)
	          return null;
	      }
	      
		return zipFileList;
	}

    /**
     * scan inside an embedded zip file if we are following the contained zips
     * @param zipFile
     * @param fileHeader
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     * @throws Exception
     */
	private static Vector getEmbeddedZipFileList(jiZipRandomAccess zipFile, jiFileHeader fileHeader)
			throws FileNotFoundException, IOException, Exception {
		Vector recursedZipFileList = null;
		if(fileHeader.isUncompressedZipFile)
		{
			long origin = zipFile.getFilePointer();
			// The embedded zip is viewed through a window starting at its data offset. Positions
			// inside it are relative to that start, and its headers link back to fileHeader for
			// absolute names and offsets.
			recursedZipFileList = getZipFileVector(new jiInternalJarRandomAccess(zipFile, fileHeader.dataFilePointer, fileHeader.uncompressedSize), true, fileHeader);   
			// Restores the outer position, which the nested scan moved.
			zipFile.seek(origin);
		}
		return recursedZipFileList;
	}
    
    static class jiInternalJarRandomAccess implements jiZipRandomAccess
    {
		private jiZipRandomAccess sourceFile;
		private long startPointer;
		private long fileSize;

		public jiInternalJarRandomAccess(jiZipRandomAccess sourceFile, long startPointer, long fileSize) throws FileNotFoundException
		{
			this.sourceFile = sourceFile;
			this.startPointer = startPointer;
			this.fileSize = fileSize;
			try
			{
	    	 	// Positions the shared source at the window start. Seek failure is reported as
	    	 	// FileNotFoundException so the constructor has a single checked failure type.
	    	 	seek(0);
			}
			catch (IOException e)
			{
				throw new FileNotFoundException();
			}
		}
		
		public int read(byte b[]) throws IOException
		{
			return read(b, 0, b.length);
		}
		public void seek(long pos) throws IOException 
		{
			sourceFile.seek(startPointer + pos);
		}
		public void close() throws IOException 
		{
			// Closing only rewinds to the window start. The shared source stays open because the
			// outer reader owns it.
			seek(0);
		}
		public int readInt() throws IOException 
		{
			if (getFilePointer() + 4 > fileSize) 
			{ // * 4 bytes
				throw new EOFException();
			}
			// Delegates to the source's readInt. For a RandomAccessFile this is big-endian, unlike
			// the little-endian helpers in jiZip.
			return sourceFile.readInt();
		}
		public long getFilePointer() throws IOException 
		{
			return sourceFile.getFilePointer() - startPointer;
		}
		public long length() throws IOException 
		{
			return fileSize;
		}
		public void write(byte b[]) throws IOException 
		{
			throw new IOException();
		}
		public int read() throws IOException 
		{
			if (getFilePointer() >= fileSize) 
			{
				return -1;
			}
			return sourceFile.read();
		}
		public boolean isZeroSeekAccess() 
		{
			return sourceFile.isZeroSeekAccess();
		}
		public int read(byte buf[], int off, int len) throws IOException 
		{
			if (getFilePointer() >= fileSize) 
			{
				return -1;
			}
			// Reads are clipped to the window end, so a nested scan cannot read into the bytes
			// that follow the embedded zip.
			long lengthToLookAt = Math.min(len, fileSize - getFilePointer());
			return sourceFile.read(buf, off, (int) (lengthToLookAt));
		}
		public void write(byte b[], int off, int len) throws IOException 
		{
			throw new IOException();
		}
	}
 
	private final static Vector getCentralDirectoryFileList(jiZipRandomAccess zipFile, jiFileHeader parentHeader, boolean deepDescentIntoContainedJars) throws Exception
	{
		Vector l_zipFileList = null;
		// * Skip to the central directory
		// *
		// * find the end of central directory record,
		// * looking backwards from the end of the file.
		long index = zipFile.length() - MIN_END_CENTRALDIRECTORY_SIZE;
		if(index > 0)
		{
			int signature;
			// * only the last 40 bytes of the file are searched
			long smallestPossibleIndex = zipFile.length() - MAX_END_CENTRALDIRECTORY_SIZE;
			if(smallestPossibleIndex < 0)
			{
				smallestPossibleIndex = 0;
			}
			do
			{
				zipFile.seek(index);
				signature = readSignature(zipFile);
			}
			while(--index >= smallestPossibleIndex && signature != signatureEndCentralDirectory);
			if(signature != signatureEndCentralDirectory)
			{
				return null;
			}
		}
		else
		{
			return null;
		}
		
		// * read the end central directory; only the entry count and the
		// * offset of the central directory are needed
		readInt(zipFile);
		readShort(zipFile);
		int totalEntriesInCD = readShort(zipFile);
		readInt(zipFile);
		int relOffsetLocalHeader = readInt(zipFile);
		
		zipFile.seek(relOffsetLocalHeader);
		
		// For sources where seeking is free, each directory entry is read just before its local
		// header, so the two are interleaved. Otherwise all directory entries are read first to
		// avoid seeking back and forth.
		if(zipFile.isZeroSeekAccess())
		{
			l_zipFileList = new Vector();
			// * with zero seek access, read each entry as we follow the links to it
			long centralDirectoryInnerPointer = zipFile.getFilePointer();
			for(int entry = 0; entry < totalEntriesInCD; entry++)
			{
				zipFile.seek(centralDirectoryInnerPointer);
				
				// * double check
				if(readSignature(zipFile) != signatureCentralDirectory)
				{
					return null;
				}
				jiCentralDirectory preliminaryCDEntry = readCentralDirectory(zipFile);
				centralDirectoryInnerPointer = zipFile.getFilePointer();
				
				// * read the entry header associated with it
				zipFile.seek(preliminaryCDEntry.relOffsetLocalHeader);
				// An entry whose offset does not hold a local header is silently left out of the
				// list.
				if(readSignature(zipFile) == signatureFileHeader)
				{
					jiFileHeader fileHeader = readFileHeader(zipFile, parentHeader, deepDescentIntoContainedJars);
					// * these items are not included in the fileheader so they get rebuilt here
					fileHeader.crc = preliminaryCDEntry.crc;
					fileHeader.compressedSize = preliminaryCDEntry.compressedSize;
					fileHeader.uncompressedSize = preliminaryCDEntry.uncompressedSize;
					l_zipFileList.addElement(fileHeader);
					if(deepDescentIntoContainedJars)
		            {
		            	Vector recursedZipFileList = getEmbeddedZipFileList(zipFile, fileHeader);
		            	if(recursedZipFileList != null)
		            		l_zipFileList.addAll(recursedZipFileList);
		            }
				}
			}
			return l_zipFileList;
		}
		else
		{
			// * read all central directory entries first
			Vector preliminaryCDList = new Vector();
			for(int entry = 0; entry < totalEntriesInCD; entry++)
			{
				if(readSignature(zipFile) == signatureCentralDirectory)
				{
					preliminaryCDList.addElement(readCentralDirectory(zipFile));
				}
				else
				{
					// Any non-directory record within the expected count aborts the whole list
					// with null.
					return null;
				}
			}
			
			l_zipFileList = new Vector();
			// * with the file names in hand, we zip across the file and get their absolute values
			for(int entry = 0; entry < totalEntriesInCD; entry++)
			{
				jiCentralDirectory preliminaryCDEntry = (jiCentralDirectory)preliminaryCDList.elementAt(entry);
				zipFile.seek(preliminaryCDEntry.relOffsetLocalHeader);
				if(readSignature(zipFile) == signatureFileHeader)
				{
					jiFileHeader fileHeader = readFileHeader(zipFile, parentHeader, deepDescentIntoContainedJars);
					// * these items are not included in the fileheader so they get rebuilt here
					fileHeader.crc = preliminaryCDEntry.crc;
					fileHeader.compressedSize = preliminaryCDEntry.compressedSize;
					fileHeader.uncompressedSize = preliminaryCDEntry.uncompressedSize;
					l_zipFileList.addElement(fileHeader);
					if(deepDescentIntoContainedJars)
		            {
		            	Vector recursedZipFileList = getEmbeddedZipFileList(zipFile, fileHeader);
		            	if(recursedZipFileList != null)
		            		l_zipFileList.addAll(recursedZipFileList);
		            }
				}
			}
			return l_zipFileList;
		}
	}
	
	/**
	 * set the trace to do nothing
	 * @param toggle
	 */
	private static void setBlockTrace(boolean toggle)
	{
		jiLogManager.blockTrace = toggle;
	}
	
	/**
	 * get the trace status
	 * @return
	 */
	private static boolean getBlockTrace()
	{
		return jiLogManager.blockTrace;
	}
	 
	/**
 	 * set up the trailer for the zip fle
 	 */
 	private static void setZipTrailer(byte[] b, int index, int crc, int byteCount) 
 	{
 		b[index++] = (byte)(crc & 0xff);
 		// Writes the CRC and then the byte count little-endian, which is the gzip trailer order.
 		// The count is the uncompressed size mod 2^32.
 		b[index++] = (byte)((crc & 0xff00)>>8);
 		b[index++] = (byte)((crc & 0xff0000)>>16);
 		b[index++] = (byte)((crc & 0xff000000)>>24);

 		b[index++] = (byte)(byteCount & 0xff);
 		b[index++] = (byte)((byteCount & 0xff00)>>8);
 		b[index++] = (byte)((byteCount & 0xff0000)>>16);
 		b[index++] = (byte)((byteCount & 0xff000000)>>24);
 	}

	/**
 	 * set up the gzip header placed in front of the raw entry data
 	 */
 	private static void setZipHeader(byte[] b, int compression)
 	{
 		// 31 and -117 are the gzip magic bytes 0x1f 0x8b. Byte 2 takes the zip compression method,
 		// which is 8 for deflate and matches the gzip CM field. Flags, mtime and xfl are zero.
 		b[0] = 31;
 		b[1] = -117;
 		b[2] = (byte)compression;
 		b[3] = 0;
 		b[4] = 0;
 		b[5] = 0;
 		b[6] = 0;
 		b[7] = 0;
 		b[8] = 0;
 		// The final header byte is the OS field.
 		b[9] = 27;
 	}

	/**
	 * copy the uncompressed data of the entry to the output stream
	 */
	public final void getFileFromZipWithHeader(jiZipRandomAccess zipAccess, jiFileHeader fileHeader, OutputStream out)
	{
		try
		{
			if(fileHeader != null)
			{
				// Each call builds a new entry view and stream over zipAccess. The caller keeps
				// ownership of zipAccess and out.
				InputStream is = new jiZipEntry(fileHeader).getInputStream(zipAccess);
				try
				{
					byte[] buffer = new byte[16384];
					int count;
					while((count = is.read(buffer)) != -1)
					{
						out.write(buffer, 0, count);
					}
				}
				finally
				{
					is.close();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

 	public static class MemoryRandomAccessFile implements jiZipRandomAccess
 	{
 		long ptr = 0;
 		long length = 0;
 		byte[] array = null;

 		public MemoryRandomAccessFile(byte[] array) throws FileNotFoundException
 		{
 			if(array == null) throw new FileNotFoundException("null byte array");
 			this.array = array;
 			this.length = this.array.length;
 		}

 		public int read(byte b[]) throws IOException
 		{
 			return read(b, 0, b.length);
 		}
 		
 		public int read(byte buf[], int off, int len) throws IOException
		{
 			// Clamps to the bytes left after the pointer. At the end this returns 0 rather than
 			// -1, so loops that stop on -1 alone do not end here.
 			int limit = (int)Math.min(len, this.array.length - this.ptr);
 			System.arraycopy(array, (int)ptr, buf, off, limit);
			ptr += limit;
 			return limit;
 		}
 		
 		public void seek(long pos) throws IOException
 		{
 			ptr = pos;
 		}
 		
 		public void close() throws IOException 
 		{
 			// nop
 		}
 		
 		public int readInt() throws IOException 
		{
 			int ch1 = read();
 			int ch2 = read();
 			int ch3 = read();
 			int ch4 = read();
 			
 			if ((ch1 | ch2 | ch3 | ch4) < 0)
 				throw new EOFException();
 			
 			// Big-endian, like RandomAccessFile.readInt, so the in-memory and file-backed sources
 			// agree.
 			return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
 		}
 		
 		public int read() throws IOException 
 		{
 			// Returns the byte as a value from 0 to 255, so it cannot be mistaken for the -1
 			// end marker. Past the end this throws
 			// ArrayIndexOutOfBoundsException.
 			byte returnValue = array[(int)ptr];
 			ptr++;
 			return returnValue & 0xff;
 		}
 		
 		public long getFilePointer() throws IOException 
 		{
 			return ptr;
 		}
 		
 		public long length() throws IOException 
 		{
 			return length;
 		}
 		
 		public void write(byte b[]) throws IOException 
 		{
 			write(b, 0, b.length);
 		}
 		
 		public boolean isZeroSeekAccess()
 		{
 			return true;
 		}
 		
 		public void write(byte buf[], int off, int len)
		{
 			// Writes are clamped to the existing array, so the buffer never grows.
 			int limit = (int)Math.min(len, this.array.length - this.ptr);
 			System.arraycopy(buf, off, array, (int)ptr, limit);
 			ptr += limit;
 		}
 	}
 	
	/**
	 * Wraps raw deflate data between a synthetic gzip header and trailer, so GZIPInputStream can
	 * inflate a zip entry and check its CRC and size.
	 */
	private class jiZipInputStream extends FilterInputStream
	{
		InputStream h;
		InputStream t;

		public jiZipInputStream(InputStream in, int compression, int crc, int summedbytecount) 
		{
			super(in);
			h = getHeader(compression);
			t = getTrailer(crc, summedbytecount);
		}

		private InputStream getHeader(int compression)
		{
			byte[] hb = new byte[10];
			setZipHeader(hb, compression);
			return new ByteArrayInputStream(hb);
		}

		private InputStream getTrailer(int crc, int summedbytecount)
		{
			byte[] trailer = new byte[8];
			setZipTrailer(trailer, 0, crc, summedbytecount);
			return new ByteArrayInputStream(trailer);
		}

 	 	public long skip(long n) throws IOException
		{
			// Skips across header, body and trailer in turn. Each later count replaces the earlier
			// one instead of adding to it.
			long count = h.skip(n);
			if(count < n)
				count = super.skip(n - count);
			if(count < n)
				count = t.skip(n - count);
			return count;
		}

		public int read(byte b[], int off, int len) throws IOException 
		{
	    if (b == null) 
	    {
	      throw new NullPointerException();
	    }
	    else if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) 
	    {
	      throw new IndexOutOfBoundsException();
	    }

	    if (len == 0) 
	    {
	      return 0;
	    }
	    int total = 0;

			int result;

			// Each source is tried in order (header, body, trailer), moving to the next only once
			// the previous is exhausted. A single call returns bytes from one source only.
			if((result = h.read(b, off, len)) == -1)
			{
				if(result < len && result != -1) {
					off += result;
					len -= result;
					total += result;
				}
				if((result = super.read(b, off, len)) == -1)
				{
					if(result < len && result != -1) {
						off += result;
						len -= result;
						total += result;
					}
					result = t.read(b, off, len);
					if(result == -1)
					{
						return -1;
					}
					else
					{
						total += result;
					}
				}
			}
			
	    return result;
		}

		public int read() throws IOException 
		{
	    int result = -1;

			if((result = h.read()) == -1)
			{
				result = super.read();
			}

			if(result == -1)
			{
				result = t.read();
			}

	    return result;
		}
		
		public int available() throws IOException
		{
			return super.available();
		}
       
		public synchronized void mark(int readlimit) 
		{
			super.mark(readlimit);
		}

		public synchronized void reset() throws IOException 
		{
			super.reset();
		}
	}

	/**
	 * An input stream for reading a section of a jiZipRandomAccess source. Access to the
	 * shared source is synchronised on it, so several streams can read from the same source.
	 */
	public final class jiRandomAccessFileInputStream extends InputStream 
	{
		private jiZipRandomAccess file;
		private long currentPosition;
		private long endPosition;
	 	private long markPoint;

	  public jiRandomAccessFileInputStream(jiZipRandomAccess file, long currentPosition, long length) throws IOException
	  {
	    this.file = file;
	    this.currentPosition = currentPosition;
	    this.endPosition = this.currentPosition + length;
	    this.markPoint = 0;
	    // Positions the shared file now. Reads seek again under the lock, because other streams
	    // may have moved it in between.
	    this.file.seek(this.currentPosition);
	  }

	  public int available()
	  {
	    return (int)(endPosition - currentPosition);
	  }

	  public void close()
	  {
	  }

	  public int read() throws IOException
	  {
	    // Locking on the shared file keeps the seek and read paired when several streams read the
	    // same source.
	    synchronized(file)
	    {
	      int toReturn = -1;
	      if(currentPosition < endPosition)
	      {
	        file.seek(currentPosition);
	        currentPosition++;
	        toReturn = file.read();
	      }
	      return toReturn;
	    }
	  }

	  public int read(byte buf[], int off, int len) throws IOException
	  {
	    // Clamps reads to the section end. Once none remain, -1 is returned without touching the
	    // file.
	    if(len > available())
	    {
	      len = available();
	    }
	    int count = -1;
	    if(available() > 0)
	    {
	      synchronized(file)
	      {
	        file.seek(currentPosition);
	        count = file.read(buf, off, len);
	      }
	    }
	    if(count > 0)
	    {
	      currentPosition += count;
	    }
	    return count;
	  }

	  public long skip(long n) throws IOException
	  {
	    // Skip does not read, so it only moves the position within the section and never past its
	    // end.
	    long skipped = Math.min(n, available());
	    currentPosition += skipped;
	    file.seek(currentPosition);
	    return skipped;
	  }

		public synchronized void mark(int readlimit) 
		{
			// readlimit is ignored. The mark is an absolute position, so reset works after any
			// distance.
			markPoint = currentPosition;
		}

		public synchronized void reset() throws IOException 
		{
	    currentPosition = markPoint;
			file.seek(currentPosition);
		}

		public boolean markSupported() 
		{
			return true;
		}
	}

    // * signatures for block types
    private final static int signatureFileHeader            = 0;
    private final static int signatureDataDescriptor        = 1;
    private final static int signatureCentralDirectory      = 2;
    private final static int signatureEndCentralDirectory   = 3;
    private final static int signatureUnknown               = -1;
    
    private final static long MIN_END_CENTRALDIRECTORY_SIZE = 22L;
    private final static long MAX_END_CENTRALDIRECTORY_SIZE = 40L;

    static class jiEndCentralDirectory
    {
      /*
      end of central dir signature    4 bytes  (0x06054b50)
      number of this disk             2 bytes
      number of the disk with the
      start of the central directory  2 bytes
      total number of entries in the
      central directory on this disk  2 bytes
      total number of entries in
      the central directory           2 bytes
      size of the central directory   4 bytes
      offset of start of central
      directory with respect to
      the starting disk number        4 bytes
      .ZIP file comment length        2 bytes
      .ZIP file comment       (variable size)
      */
      int numberOfDisk;
      int numberOfDiskWithStartCD;
      int totEntriesThisDisk;
      int totalEntriesInCD;
      int sizeOfCD;
      int offsetFromDisk;
      int zipFileCommentLength;
      String zipFileComment;
    }

    static class jiCentralDirectory
    {
      /*
      central file header signature   4 bytes  (0x02014b50)
      version made by                 2 bytes
      version needed to extract       2 bytes
      general purpose bit flag        2 bytes
      compression method              2 bytes
      last mod file time              2 bytes
      last mod file date              2 bytes
      crc-32                          4 bytes
      compressed size                 4 bytes
      uncompressed size               4 bytes
      file name length                2 bytes
      extra field length              2 bytes
      file comment length             2 bytes
      disk number start               2 bytes
      internal file attributes        2 bytes
      external file attributes        4 bytes
      relative offset of local header 4 bytes
      file name (variable size)
      extra field (variable size)
      file comment (variable size)
      */
      int versionMade;
      int versionNeeded;
      int general;
      int compression;
      int modFileTime;
      int modFileDate;
      int crc;
      int compressedSize;
      int uncompressedSize;
      int filenameLength;
      int extraFieldLength;
      int fileCommentLength;
      int diskNumberStart;
      int internalFileAttr;
      int externalFileAttr;
      int relOffsetLocalHeader;
      String filename;
      byte[] extraField;
      String fileComment;
    }

    static class jiDataDescriptor
    {
      /*
      4 bytes crc
      4 bytes compressed size
      4 bytes uncompressed size
      */
      int filePointer; // * to store somewhere that's not in the file
      int crc;
      int compressedSize;
      int uncompressedSize;
    }
    
    public static class jiFileHeader 
    {
      /*
      local file header signature     4 bytes  (0x04034b50)
      version needed to extract       2 bytes
      general purpose bit flag        2 bytes
      compression method              2 bytes
      last mod file time              2 bytes
      last mod file date              2 bytes
      crc-32                          4 bytes
      compressed size                 4 bytes
      uncompressed size               4 bytes
      file name length                2 bytes
      extra field length              2 bytes
       
      file name (variable size)
      extra field (variable size)
      */
      int filePointer; // * to store somewhere that's not in the file
      int version;
      int general;
      int compression;
      int modFileTime;
      int modFileDate;
      int crc;
      int compressedSize;
      int uncompressedSize;
      int filenameLength;
      int extraFieldLength;
      public String filename;
      byte[] extraField;
      boolean isUncompressedZipFile;
      int dataFilePointer;
      jiFileHeader parentHeader;
      
      /**
       * Offsets of nested entries are relative to the enclosing entry's data, so each level adds
       * its parent's data offset to get a position in the outermost file.
       */
      public int getFilePositionInOuterZip()
      {
      	int returnValue = dataFilePointer;
      	if(parentHeader != null)
      	{
      		returnValue += parentHeader.getFilePositionInOuterZip();
      	}
      	return returnValue;
      }
      
      public String getAbsoluteFileName()
      {
      	String returnValue = filename;
      	if(parentHeader != null)
      	{
      		// "!/" separates each nesting level. For example, an entry b.class inside lib.jar
      		// gives lib.jar!/b.class.
      		returnValue = parentHeader.getAbsoluteFileName() + "!/" + returnValue;
      	}
      	return returnValue;
      }
    }
	
	public class jiZipEntry
	{
		int compression;
		int crc;
		int compressedSize;
		int uncompressedSize;
		String filename;
		int dataFilePointer;
		
		public jiZipEntry(jiFileHeader fileHeader)
		{
			filename = fileHeader.getAbsoluteFileName();
			compression = fileHeader.compression;
			dataFilePointer = fileHeader.getFilePositionInOuterZip();
			compressedSize = fileHeader.compressedSize;
			crc = fileHeader.crc;
			uncompressedSize = fileHeader.uncompressedSize;
		}

		public String getFilename()
		{
			return filename;
		}

		public int getCompressedSize()
		{
			return compressedSize;
		}
		
		public InputStream getInputStream(boolean fullGZipHeader) throws IOException
		{
			// Forwards true regardless of the argument, and always uses this instance's zipFile.
			return getInputStream(zipFile, true);
		}
		
		public InputStream getInputStream() throws IOException
		{
			return getInputStream(zipFile);
		}
		
		public InputStream getInputStream(jiZipRandomAccess zipAccess) throws IOException
		{
			return getInputStream(zipAccess, false);
		}
		
		public InputStream getInputStream(jiZipRandomAccess zipAccess, boolean fullGZipHeader) throws IOException
		{
			if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_LOAD)) 
				jiLogManager.logText(parentId, "Retrieving file " + filename + " with compression " + compression + " uncompressed size: " + uncompressedSize + " compressed size " + compressedSize);
			InputStream is = null;
 	   	// Method 0 is stored, so the bytes are served directly with compressedSize as the length.
 	   	// Any other method is framed as gzip, which only inflates when the data is deflate.
 	   	if(compression != 0)
 	   	{
 	   		jiRandomAccessFileInputStream rafi = new jiRandomAccessFileInputStream(zipAccess, dataFilePointer, compressedSize);
 	   		InputStream bais = new BufferedInputStream(rafi, 1024 * 16);
 	   		jiZipInputStream zins = new jiZipInputStream(bais, compression, crc, uncompressedSize);
 	   		if(fullGZipHeader)
 	   		{
 	   			is = zins;
 	   		}
 	   		else
 	   		{
 	   			is = new GZIPInputStream(zins);
 	   		}
 	   	}
 	   	else
 	   	{
 	   		is =  new jiRandomAccessFileInputStream(zipAccess, dataFilePointer, compressedSize);
 	   	}
			return is;
		}

		public long getUncompressedSize() {
			return uncompressedSize;
		}
	}
	
	/**
	 * version that allows us to access the getZipFileList methods
	 *
	 */
	public static class jiRandomAccessFileImpl extends RandomAccessFile implements jiZipRandomAccess 
	{
    public jiRandomAccessFileImpl(String filename, String perms) throws FileNotFoundException
    {
      super(filename, perms);
    }

  	public boolean isZeroSeekAccess()
  	{
  		return false;
  	}
	} 

	
	/**
	 * read headers from the file and put in a lookup
	 * @return
	 */
	private Hashtable fetchHeaders()
	{
    // Reads through the instance's zipFile. A scan failure leaves headers null, so getEntry and
    // hasEntry report nothing.
    jiFileHeader[] zipHeaderList = jiZip.getZipFileList(zipFile, includeUncompressedEmbeddedZipFileLists);
    boolean trace = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ZIPHEADERS);
    if(zipHeaderList != null)
    {
      Hashtable headerList = new Hashtable();
      for(int i = 0; i < zipHeaderList.length; i++)
      {
      	// Keys are either bare names or "!/"-joined absolute names. With bare names, an embedded
      	// entry can overwrite an outer entry of the same name, and the later one wins.
      	headerList.put(fullQualifyEmbeddedZipFileLists ? zipHeaderList[i].getAbsoluteFileName() : zipHeaderList[i].filename, new jiZipEntry(zipHeaderList[i]));
      	if(trace) jiLogManager.logText(parentId, "Zip Header: " + zipHeaderList[i].getAbsoluteFileName());
      }
      return headerList;
    }
    return null;
	}
	
	/**
	 * get a zip entry from the zip file
	 * @param name
	 * @return
	 */
	public jiZipEntry getEntry(String name) {
    if(headers != null)
    	return (jiZipEntry)headers.get(name);
    return null;
	}
	
	public boolean hasEntry(String name)
	{
		if(headers == null)
		{
			return false;
		}
		Object entry = headers.get(name);
  	if(entry == null)
  	{
  		return false;
  	}
		else
		{
			return true;
		}
	}
	
	/**
	 * get an input stream for the named element of the jar
	 * @param filePathInJar
	 * @return
	 * @throws IOException
	 */
	public InputStream getInputStreamFromZipWithHeader(String filePathInJar) throws IOException {
		InputStream inputStream = null;
		
		jiZipEntry zipEntry = getEntry(filePathInJar);
		
		if(zipEntry != null)
		{
	   inputStream = zipEntry.getInputStream();
		}
		
		return inputStream;
	}	
	
	
	/**
	 * return a representation of the file object
	 * @return
	 */
	public File getFile()
	{
		return filename == null ? null : new File(filename);
	}
	
	/**
	 * find out if the file is memory based. Used for some analysis
 	 * @return
	 */
	public boolean isMemoryBased() 
	{
		return zipFile instanceof MemoryRandomAccessFile;
	}

	/**
 	 * release memory by dropping the in-memory copy and reopening the zip from the file.
 	 * The headers read at open are not restored.
	 * @throws IOException
	 */
	public void releaseMemory() throws IOException {
		if(zipFile instanceof MemoryRandomAccessFile)
		{
			try
			{
				zipFile.close();
				// * reopen
				open(false);
			}
			catch(IOException ioe)
			{
				jiLogManager.logText(parentId, "Unable to release zip memory: " + ioe.getMessage());
				// On failure the reader is fully closed before rethrowing, so isOpen is false
				// afterwards.
				close();
				throw ioe;
			}
		}
	}
	
	/**
	 * get a list of names of files in the zip
	 * @param zipFilename
	 * @return
	 * @throws IOException
	 */
	public final static String[] getFileList(String zipFilename) throws IOException
	{
  	jiFileHeader[] ml = getZipFileList(zipFilename);
  	String fileList[] = null;
  	
    if(ml != null)
    {
      fileList = new String[ml.length];
      for(int i = 0; i < ml.length; i++)
      {
        // Names are the local-header names, without the "!/" qualification used for nested
        // entries.
        fileList[i] = ml[i].filename;
      }
    }
    
    return fileList;
	}
	
	/**
	* function for extracting the content of a zip file to a specified directory (including all of the
	* directory structure)
	*/
	public final static boolean getFilesFromZip(String parentId, String sourceZipFile, String targetDir, RandomAccessFile installLog, jiZipProgress guiPoster, String replaceString, boolean excludeMeta)
	{
		// installLog is passed both as the last argument and left out of the retainFileLog path,
		// so entries are appended to the caller's open log directly.
		return getFilesFromZip(sourceZipFile, targetDir, replaceString, false, parentId, false, excludeMeta, guiPoster, true, false, true, null, null, installLog);
	}

	/**
	* function for extracting the content of a zip file to a specified directory (including all of the
	* directory structure)
	*/
	public final static boolean getFilesFromZip(String sourceZipFile, String targetDir, String replaceString, boolean retainFileLog, Object installLog, String parentId, boolean replaceSwitch, boolean excludeMeta, jiZipProgress guiPoster)
	{
		// The Object installLog parameter is not forwarded. This overload always extracts without
		// appending to an external log.
		return getFilesFromZip(sourceZipFile, targetDir, replaceString, retainFileLog, installLog, parentId, replaceSwitch, excludeMeta, guiPoster, false);
	}

	/**
	* function for extracting the content of a zip file to a specified directory (including all of the
	* directory structure)
	*/
	public final static boolean getFilesFromZip(String sourceZipFile, String targetDir, String replaceString, boolean retainFileLog, Object installLog, String parentId, boolean replaceSwitch, boolean excludeMeta, jiZipProgress guiPoster, boolean setOriginalTimes)
	{
		return getFilesFromZip(sourceZipFile, targetDir, replaceString, retainFileLog, parentId, replaceSwitch, excludeMeta, guiPoster, setOriginalTimes, false);
	}
	
	public final static boolean getFilesFromZip(String sourceZipFile, String targetDir, String replaceString, boolean retainFileLog, String parentId, boolean replaceSwitch, boolean excludeMeta, jiZipProgress guiPoster, boolean setOriginalTimes, boolean limitToRoot)
	{
		return getFilesFromZip(sourceZipFile, targetDir, replaceString, retainFileLog, parentId, replaceSwitch, excludeMeta, guiPoster, setOriginalTimes, limitToRoot, false, null, null, null);
	}
	
	/**
	* function for extracting the content of a zip file to a specified directory (including all of the
	* directory structure)
	*/
	public final static boolean getFilesFromZip(String sourceZipFile, String targetDir, String replaceString, boolean retainFileLog, String parentId, boolean replaceSwitch, boolean excludeMeta, jiZipProgress guiPoster, boolean setOriginalTimes, boolean limitToRoot, boolean checkForFilesInUse, String[] filtered, jiFileInUseCallback filterCallBack, RandomAccessFile installLog)
	{
		jiZipRandomAccess archiveFile = null;
		jiZipRandomAccess installLogFile = null;
		boolean retValue = true;
		boolean setting = jiZip.getBlockTrace();
		Hashtable filter = null;
		if(filtered != null)
		{
			filter = new Hashtable();
			for(int i = 0; i < filtered.length; i++)
			{
				filter.put(filtered[i], filtered[i]);
			}
		}

		try
		{
			// The trace-block setting is saved before it is forced on. The finally block restores
			// it even when extraction fails.
			setting = jiZip.getBlockTrace();
			jiZip.setBlockTrace(true);
			// Header reading happens here with the trace suppressed. Each entry is then extracted
			// through a separate handle opened below.
			jiFileHeader[] fileList = getZipFileList(sourceZipFile);
			if(fileList == null)
				retValue = false;
			if(fileList != null)
			{
				// An archive with no entries counts as a failed extraction, as does an unreadable
				// one (null list).
				if(fileList.length == 0)
				{
					retValue = false;
				}
				else
				{
					boolean canceled = false;
					int fileCount = 0;

					targetDir = jiStringReplacer.replace(targetDir, "\\", "/");
					if(!targetDir.endsWith("/"))
						targetDir = targetDir + "/";

					if(replaceString != null && guiPoster != null && fileList.length > 0)
						guiPoster.setText(replaceString, true);

					archiveFile = new jiRandomAccessFileImpl(sourceZipFile, "r");
					jiZip zip = new jiZip(parentId);
					if(replaceSwitch)
					{
						try
						{
							// targetDir already ends in "/", so this path contains a doubled
							// separator.
							String fileLogPath = targetDir + "/" + "vlocal.v1";
							if(retainFileLog)
							{
								byte[] b = null;
								try
								{
									installLogFile = new jiRandomAccessFileImpl(fileLogPath, "r");
									b = new byte[(int)installLogFile.length()];
									installLogFile.read(b);
									installLogFile.close();
								}
								catch(Exception e)
								{
									jiLogManager.handleException(parentId, e);
								}
								finally
								{
									if(installLogFile != null)
									{
										try
										{
											installLogFile.close();
										}
										catch(Exception e)
										{
											// nothing doing
										}
										installLogFile = null;
									}
								}

								// Reopening with "rw" leaves the file pointer at 0, so writing the
								// saved bytes back positions later appends after the retained log
								// content.
								installLogFile = new jiRandomAccessFileImpl(fileLogPath, "rw");
								if(b != null)
								{
									installLogFile.write(b);
								}
							}
						}
						catch(IOException ioe)
						{
							jiLogManager.handleException(parentId, ioe);
						}
					}

					// The progress step is a twentieth of the entry count, so the percentage is
					// posted about every 5%. With fewer than 20 entries, step is 0 and count drops
					// to 0 or below on every entry, so progress is posted each time.
					int step = fileList.length / 20;
					int count = step;
					while(!canceled && fileCount < fileList.length)
					{
						String filename = null;
						filename = fileList[fileCount].filename;
						if(!isEmpty(filename))
						{
							// When a filter is given, only names present in it are extracted.
							// Skipped names also skip the progress update.
							if(filter != null && !filter.containsKey(filename))
							{
								fileCount++;
								continue;
							}
							boolean writeCheck = true;

							// security audit. Check for attempts to create files outside of the destination directory.
							String absoluteFilePath = getAbsoluteDestinationPath(parentId, targetDir, filename);
							if(absoluteFilePath == null)
							{
								// the invalid name has been logged, skip the entry
								fileCount++;
								continue;
							}

							// Collapses doubled separators in targetDir left by the earlier
							// trailing-slash append. This runs after the destination path has
							// already been resolved for this entry.
							targetDir = jiStringReplacer.replace(targetDir, "//", "/");

							// do not bother with installation files we do not need
							if(excludeMeta)
							{
								if(absoluteFilePath.toLowerCase().indexOf("meta-inf") >= 0)
								{
									writeCheck = false;
								}
								// filter out rubbish we tend to get if we are installing a distribution
								if(absoluteFilePath.toLowerCase().indexOf("package cache") >= 0)
								{
									writeCheck = false;
								}
							}
							if(limitToRoot)
							{
								// if we are only getting root items
								if(new File(fileList[fileCount].filename).getParent() != null)
								{
									// if we have a parent, skip it
									writeCheck = false;
								}
								else if(fileList[fileCount].filename.endsWith("/"))
								{
									// if its a directory, skip it
									writeCheck = false;
								}
							}

							if(writeCheck)
							{
								// Parent directories are created before any write, because
								// FileOutputStream does not create missing directories.
								mkdir(new File(absoluteFilePath).getParent());
								// test for empty directories stored as ZIP entries
								if(fileList[fileCount].compressedSize == 0 && fileList[fileCount].filename.endsWith("/"))
								{
									mkdir(absoluteFilePath);
								}
								else
								{
									try
									{
										OutputStream fout = new FileOutputStream(absoluteFilePath);
										zip.getFileFromZipWithHeader(archiveFile, fileList[fileCount], fout);
										fout.close();
									}
									catch(FileNotFoundException fnfe)
									{
										// Without both the in-use check flag and a callback, a
										// file that cannot be opened aborts the whole extraction
										// through the outer catch.
										if(!checkForFilesInUse || (filterCallBack == null))
										{
											throw fnfe;
										}
										if(!filterCallBack.detectInUseFiles())
										{
											if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_REP)) jiLogManager.logText(parentId, "Requested to check if file is already loaded in process but disabled by param");
											throw fnfe;
										}
										if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_REP)) jiLogManager.logText(parentId, "Testing if undeletable file (" + absoluteFilePath + ") is a DLL in this process: " + fnfe.getMessage());
										// The callback decides whether a locked target may be
										// passed over. Returning true continues with the next step
										// for this entry, with nothing written to it.
										if(!filterCallBack.processInUseFile(absoluteFilePath))
										{
											throw fnfe;
										}
									}

									if(setOriginalTimes)
									{
										try
										{
											// * convert the DOS date and time of the entry
											long dosTime = fileList[fileCount].modFileTime | fileList[fileCount].modFileDate << 16;
											// The year field is offset by 80 because the
											// deprecated Date constructor counts years from 1900
											// while DOS counts from 1980. Months are 1-based in
											// DOS and 0-based in Date. For example, a year field
											// of 44 gives 124, which is 2024.
											setLastModified(absoluteFilePath, new Date((int)((dosTime >> 25 & 0x7fL) + 80L),
													(int)((dosTime >> 21 & 0xfL) - 1L), (int)(dosTime >> 16 & 0x1fL),
													(int)(dosTime >> 11 & 0x1fL), (int)(dosTime >> 5 & 0x3fL),
													(int)(dosTime << 1 & 0x3eL)).getTime());
										}
										catch(Exception e)
										{
											jiLogManager.handleException(parentId, e);
										}
									}
								}

								if(installLog != null)
								{
									installLog.write((absoluteFilePath + "\r\n").getBytes());
								}

								if(installLogFile != null)
								{
									installLogFile.write((absoluteFilePath + "\r\n").getBytes());
								}
							}
						}
	
						// progress is expensive, so only show it at the thresholds (5% intervals)
						if(--count <= 0)
						{
							count = step;
							if(guiPoster != null)
								guiPoster.setPercent(100 * (fileCount + 1) / fileList.length);
						}
	
						fileCount++;
					}
				}
			}
		}
		catch(Exception e)
		{
			String message = e.getMessage();
			if(jiZip.isEmpty(message))
				message = e.toString();
			jiLogManager.logText(parentId, message);
			jiLogManager.handleException(parentId, e);
			retValue = false;
			jiLogManager.logText(parentId, "Install failed source: " + sourceZipFile);
			jiLogManager.logText(parentId, "Install failed destination: " + targetDir);
		}
		finally
		{
			if(archiveFile != null)
			{
				try
				{
					archiveFile.close();
				}
				catch(Exception e)
				{
					jiLogManager.handleException(parentId, e);
				}
			}
			if(installLogFile != null)
			{
				try
				{
					installLogFile.close();
				}
				catch(Exception e)
				{
					jiLogManager.handleException(parentId, e);
				}
			}
			jiZip.setBlockTrace(setting);
		}
		return retValue;
	}
	
	private static void setLastModified(String filePath, long timeStamp) 
	{
		java.io.File file = new java.io.File(filePath);
		file.setLastModified(timeStamp);
	}
	
	private static void mkdir(String dirName)
	{
		java.io.File newDirectory = new java.io.File(dirName);
		newDirectory.mkdirs();
	}
	
	public static boolean isEmpty(String s)
	{
		boolean toReturn = true;
		
		if((s != null) && (s.length() > 0))
		{
			toReturn = false;
		}
		
		return toReturn;
	}
	
	/**
	 * Get the directory we are going to extract into. IF its still a subdirectory of our root destination
	 * directory then return it, else log a warning and return the path used.
	 * @param installerId
	 * @param destinationDirectory
	 * @param filename
	 * @return
	 */
	private static String getAbsoluteDestinationPath(String installerId, String destinationDirectory, String filename)
	{
		String returnValue = null;
		if(isEmpty(destinationDirectory))
		{
			jiLogManager.logText(installerId, "Error: Destination directory to extract to is empty");
		}
		else if(isEmpty(filename))
		{
			jiLogManager.logText(installerId, "Error: File to extract is empty");
		}
		else
		{
			// Builds the path by plain concatenation first, so this value is what gets returned if
			// the canonical check below is never reached.
			returnValue = destinationDirectory + filename.trim();
			String canonical = null;
			try
			{
				canonical = (new File(destinationDirectory)).getCanonicalPath();
				if(isEmpty(canonical))
				{
					// The value is cleared before it is logged, so this message shows null rather
					// than the entry name.
					returnValue = null;
					jiLogManager.logText(installerId, "Error: File to extract '" + returnValue + "' is invalid. It will not be extracted");
				}
				else
				{
					File potentialDestinationFile = new File(filename.trim());
					if(potentialDestinationFile.isAbsolute())
					{
						// An absolute entry name is not rejected. Only its final name component is
						// kept, under the canonical destination.
						returnValue = canonical + File.separator + potentialDestinationFile.getName();
						jiLogManager.logText(installerId, "Error: File to extract '" + filename + "' is an absolute path. It will be extracted to '" + returnValue + "'");
					}
					else
					{
						// The entry is resolved against the canonical destination, so "../"
						// segments and links are collapsed before the prefix test. For example,
						// destination /a/b with entry "../c" canonicalises to /a/c, which fails
						// the /a/b/ prefix.
						File toBeExtractedFile = new File(canonical + File.separator + filename.trim());
						String toBeExtractedCanonical = toBeExtractedFile.getCanonicalPath();
						// * the prefix must end with a separator so that sibling directories sharing the name do not match
						String canonicalPrefix = canonical.endsWith(File.separator) ? canonical : canonical + File.separator;
						if(isEmpty(toBeExtractedCanonical) || !(toBeExtractedCanonical.equals(canonical) || toBeExtractedCanonical.startsWith(canonicalPrefix)))
						{
							// An entry that escapes the destination is flattened to its last name
							// component and placed directly in the destination, so the file is
							// still written rather than skipped.
							returnValue = canonical + File.separator + toBeExtractedFile.getName();
							jiLogManager.logText(installerId, "Error: File to extract '" + filename + "' is outside the destination directory. It will be extracted to '" + returnValue + "'");
						}
						else
						{
							returnValue = toBeExtractedCanonical;
						}
					}
				}
			}
			catch(Exception e)
			{
				returnValue = null;
				jiLogManager.logText(installerId, "Error: File to extract '" + filename + "' is invalid. It will not be extracted");
				jiLogManager.handleException(installerId, e);
			}
		}
		return returnValue;
	}
}
