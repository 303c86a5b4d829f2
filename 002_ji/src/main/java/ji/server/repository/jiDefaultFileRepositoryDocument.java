package ji.server.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.URI;

import ji.io.jiFileRead;
import ji.io.jiIOUtil;
import ji.net.multipart.jiMimeTypes;
import ji.util.AutoRedactionException;
import ji.util.ServiceException;

public class jiDefaultFileRepositoryDocument implements jiRepositoryDocument, Serializable {
	private static final long serialVersionUID = 1L;
	
	private transient RandomAccessFile	randFile;

	private final File file;
	private final String contentType;
	private final String localFilename;
	private final URI fileUrl;

	public jiDefaultFileRepositoryDocument(	File directory, String filename, String theContentType ) throws IOException
	{
		super();
		this.contentType = theContentType;
		// A directory argument is joined with the filename; any other path, including one that
		// does not exist yet, is used as is and the filename is ignored.
		if ( directory.isDirectory() ) {
			this.localFilename = new File(directory, filename).getAbsolutePath();
		} else {
			this.localFilename = directory.getAbsolutePath();
		}
		this.file = new File(this.localFilename);
		this.fileUrl = file.toURI();
	}

	@Override
	public long getContentLength() {
		return file.length();
	}
	
	/**
	 * @return a new input stream for this document
	 * @throws IOException if there is a problem accessing the document
	 */
	protected InputStream getContentStream() throws IOException {
		return new FileInputStream(file);
	}

	@Override
	public long streamContent(OutputStream oStream)
			throws ServiceException, AutoRedactionException 
	{
		try {
			// getContentStream() opens a new stream on every call, so each call of this method
			// reads the file again from its start.
			return jiIOUtil.streamContentQuietly(oStream, getContentLength(), getContentStream());
		} catch (AutoRedactionException e) {
			throw e;
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public DocumentModified getModifiedObject() {
		return new DocumentModifiedDate(file.lastModified());
	}

	@Override
	public boolean isMultiFileDocument() {
		return false;
	}

	@Override
	public void releaseResources() {
		jiIOUtil.closeQuietly(randFile);
	}

	public static String getExtensionFromContentType(String contentType) {
		String filenameExtension = jiMimeTypes.getFileExtension(contentType);
		// The mime type lookup can return "*", which is not a usable extension, so null is
		// returned in its place.
		if ( "*".equals(filenameExtension) ) {
			filenameExtension = null;	// a wildcard is no usable extension
		}
		return filenameExtension;
	}

	/**
	 * Write a stream into the file represented by this document.
	 * 
	 * @param iStream The stream of data to write
	 * 
	 * @throws IOException if writing fails
	 */
	public void save(InputStream iStream) throws IOException {
		// Creates or truncates the file; if piping throws, neither stream is closed here.
		OutputStream oStream = new FileOutputStream(file);
		// save the content to a file
		jiIOUtil.pipe(iStream, oStream, 2048);
		iStream.close();
		oStream.close();
	}

	/**
	 * Write the contents of a ji file into this document.
	 * 
	 * @param iFile The file to write
	 * 
	 * @throws IOException if writing fails
	 */
	public void save(jiFileRead iFile) throws IOException {
		// The overload that takes a stream closes it itself, so closing it again in the finally
		// block is a second, quiet close.
		InputStream iStream = iFile.createIndependentInputStream(0, null);
		try {
			save(iStream);
		} finally {
			jiIOUtil.closeQuietly(iStream);
		}
	}

	@Override
	public int getContentPartCount() {
		return 1;
	}

	@Override
	public jiRepositoryDocument getContentPart(int contentPartId)
			throws IOException {
		jiRepositoryDocument retval = null;
		// A file document has a single part, so only id 0 returns this document and any other id
		// returns null.
		if ( contentPartId == 0 ) {
			retval = this;
		}
		return retval;
	}

	@Override
	public String getFilename() {
		return file.getName();
	}
	
	@Override
	public URI getRemoteUri() {
		return fileUrl;
	}

	@Override
	public boolean isCacheable() {
		return true;
	}
}
