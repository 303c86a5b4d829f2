/*
 * Serves documents from files in one directory, where a document id is a file name under that
 * directory. The constructor creates the directory or rejects a path that names a plain file. Ids
 * are resolved by getFileForId, which rejects any id whose canonical path falls outside the
 * directory. getRepositoryDocument and getLastModified need the file to exist;
 * newRepositoryDocument needs it not to exist. New ids come from getFileName, and releaseResources
 * empties a temporary repository and drops its path.
 */
package ji.server.repository;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import ji.net.multipart.jiMimeTypes;
import ji.server.repository.prototype.MultiplePrototypeRegexHandler;
import ji.server.util.InvalidPrototypeConfigurationException;
import ji.streamer.cache.CacheAffectingPrototype;
import ji.streamer.client.DocumentRequest;
import ji.util.HasResources;
import ji.util.jiCaseInsensitivePropertyMap;

import valritor.logging.jiLogManager;

public class jiDefaultFileRepositoryDocumentManager extends jiRepositoryDocumentManager implements HasResources
{
	protected String repositoryPath;
	/**
	 * The counter is reset whenever the date label changes and is made part of each generated
	 * name.
	 */
	private	int	fileId ;		// local unique id for the repository provider
	/**
	 * The label is year, month and day concatenated with no separators, and the month is
	 * Calendar's zero-based value.
	 */
	private	String	currDate ;	// current date label
	private boolean tempRepository ;

	private final MultiplePrototypeRegexHandler modifiedDocumentCheckMethodHandler;

	public jiDefaultFileRepositoryDocumentManager(String parentId, String theRepository, boolean isTemp) throws InvalidPrototypeConfigurationException {
		super(parentId);

		repositoryPath = theRepository ;
		File repositoryPathFile = new File(theRepository);
		if ( !repositoryPathFile.exists() ){
			// The return value of mkdirs is not used; the exists check that follows decides
			// whether creation worked.
			repositoryPathFile.mkdirs();
			if ( !repositoryPathFile.exists() ){
				throw new IllegalStateException("Unable to create document repository path:  " + theRepository);
			}
		}
		else if ( !repositoryPathFile.isDirectory() ) {
			throw new IllegalStateException("Invalid document repository path (existing filename): " + theRepository);
		}
		
		// The date label starts as null, so the first getFileName call also resets this counter.
		fileId = 0 ;
		/**
		 * Default to last modified prototype.
		 */
		modifiedDocumentCheckMethodHandler = new MultiplePrototypeRegexHandler( new jiCaseInsensitivePropertyMap(), CacheAffectingPrototype.MODIFIED_CHECK_TYPE_PROTOTYPE.getKey(), ModifiedCheckType.LAST_MODIFIED.getKey(), null, null);
		tempRepository = isTemp ;
	}

	@Override
	public void releaseResources(){
		
		// Only temporary repositories have their contents removed. File.delete removes only plain
		// files and empty directories, and its result is ignored.
		if ( tempRepository ){
			File repositoryPathFile = new File(repositoryPath);
			File files[] = repositoryPathFile.listFiles();
			for ( File file : files ){
				file.delete();
			}
		}
		
		repositoryPath = null ;
	}

	/**
	 * The file is not created here; only a name that was unused when generated is returned.
	 */
	public String getNewDocumentId()	{
		File file = new File(repositoryPath, getFileName());
		
		return file.getName();
	}

	public jiDefaultFileRepositoryDocument newRepositoryDocument(String documentId) {
		jiDefaultFileRepositoryDocument doc = null ;

		try {
			// createNew permits a missing file but still enforces the inside-repository check. A
			// file that already exists is rejected, and an IOException is logged with null
			// returned.
			File file = getFileForId(documentId, true);
			if ( file.exists() ) {
				throw new IllegalStateException("Document id already used:  " + documentId);
			}
			// The file does not exist yet, so it is not a directory, and the document takes its
			// absolute path directly rather than combining it with documentId.
			doc = new jiDefaultFileRepositoryDocument(file, documentId, "application/octet-stream");
		} catch (IOException e) {
			jiLogManager.handleException(parentId, e);
		}

		return doc;
	}

	@Override
	public boolean isDocumentStillValid(DocumentModified modified,
			DocumentRequest docRequest) throws IOException 
	{
		try {
			// modified must actually be a Date, or the cast throws. The document is valid when the
			// file changed at or before that time.
			return !getLastModified(docRequest).after((Date)modified);
		} catch (FileNotFoundException e) {
			throw e;
		}
	}	

	@Override
	public jiRepositoryDocument getRepositoryDocument(DocumentRequest docRequest) throws IOException {
		String documentId = docRequest.getDocumentId();

		try {
			File file = getFileForId(documentId);
			// The content type is guessed from the file name. If the id names a directory, the
			// document resolves documentId inside that directory.
			return new jiDefaultFileRepositoryDocument(file, documentId, jiMimeTypes.getMimeTypeFromFilename(file.getName()));
		} catch (FileNotFoundException e) {
			throw e;			
		}
	}
	
	private File getFileForId( String docId ) throws FileNotFoundException {
		return getFileForId(docId, false);
	}

	private File getFileForId( String docId, boolean createNew ) throws FileNotFoundException {
		File retval = new File(repositoryPath, docId);
		if ( ! isInsideRepository(retval) ) {
			throw new FileNotFoundException("File does not exist.");
		}
		if ( ! retval.exists() && ! createNew ) {
			throw new FileNotFoundException("File does not exist.");
		}
		return retval;
	}

	private boolean isInsideRepository( File file ) {
		try {
			// Canonical paths resolve ".." and links. The trailing separator stops a sibling such
			// as /data/repo2 from matching base /data/repo/, and it rejects the repository
			// directory itself.
			String base = new File(repositoryPath).getCanonicalPath();
			if ( !base.endsWith(File.separator) ) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// If canonicalization fails, the path is treated as outside, and the caller reports
			// FileNotFoundException.
			return false;
		}
	}


	@Override
	public boolean isUserAuthorizedToView(DocumentRequest docRequest) throws IOException {
		// Every request is allowed; this repository performs no access check.
		return true;
	}

	@Override
	public String getUniqueUserHash(DocumentRequest docRequest) {
		return null;
	}


	@Override
	public MultiplePrototypeRegexHandler getModifiedDocumentCheckMethodHandler() {
		return modifiedDocumentCheckMethodHandler;
	}


	public Date getLastModified(DocumentRequest docRequest) throws IOException {
		String documentId = docRequest.getDocumentId();
		Date retval;

		File file = getFileForId(documentId);
		retval = new Date(file.lastModified());

		return retval;
	}

	/*
	 * This method cannot return null
	 */
	private synchronized String getFileName()
	{
		String retval = null ;
		Calendar calendar = Calendar.getInstance();

		StringBuffer newCurrDate = new StringBuffer();
		newCurrDate.append(calendar.get(Calendar.YEAR));
		newCurrDate.append(calendar.get(Calendar.MONTH));
		newCurrDate.append(calendar.get(Calendar.DATE));

		String nowDate = newCurrDate.toString();
		if ( !nowDate.equals(currDate) ){
			currDate = nowDate;
			fileId = 0 ;
		}
		
		String randomUUID = UUID.randomUUID().toString().replace("-", ""); 
		// The name is the label, then the counter, then 32 hex digits of a UUID. For example,
		// label "202425", counter 3 and a UUID give "2024253" followed by the hex digits.
		retval = currDate + fileId++ + randomUUID;
		File file = new File(repositoryPath, retval);
		// If the name is taken, fallback names drop the UUID and keep incrementing the counter
		// until an unused name is found.
		while ( file.exists() ) {
			retval = currDate + fileId++;
			file = new File(repositoryPath, retval);			
		}

		return retval;
	}

	@Override
	public AutoRedactionManager getAutoRedactionManager() {
		// No auto-redaction support is offered by this repository.
		return null;
	}

}
