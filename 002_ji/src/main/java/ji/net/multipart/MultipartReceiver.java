/*
 * Exposes the factory that makes content handlers for received multipart parts.
 */
package ji.net.multipart;

public interface MultipartReceiver {

	public jiContentHandlerFactory getContentFactory();
	
}
