/*
 * Declares seekable reading of bytes, with a way to step back a number of bytes.
 */
package ji.net.multipart;

public interface MultipartDataSource {

	public long length();
	
	public void seek(long pos);
	
	public int read(byte[] bytes);
	
	public long getFilePointer();
	
	public void unread(int num);
	
}
