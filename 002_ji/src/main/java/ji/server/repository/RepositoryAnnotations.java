/*
 * Describes annotation data taken from a repository: the raw content with its length, charset,
 * format, MIME type and filename; the modification marker; the parsed annotations and their hash;
 * and whether visible redaction items are present.
 */
package ji.server.repository;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import ji.server.annotation.Annotations;

/**
 * Interface class 
 */
public interface RepositoryAnnotations {

	public String getContent() throws UnsupportedEncodingException;
	
	public long getContentLength();
	
	public String getCharset();
	
	public String getFormat();
	
	public String getMimeType();

	public String getFilename();

	public DocumentModified getModifiedObject();

	public Annotations getAnnotations();

	public boolean hasVisibleRedactionAnnotations() throws IOException;
	
	public String getHash();
}
