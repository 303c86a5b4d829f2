package ji.net.multipart;

/**
 * Receives multipart content that is handled inline instead of being buffered.
 */
public interface MultipartInlineContentHandler {
	
	/**
	 * @param headers
	 * @return true if request is to be handled by the accepted handler
	 */
	public boolean setInlineContentHeaders(MultipartHeaders headers);
	
	/**
	 * Receives the inline content.
	 * 
	 * @param content
	 */
	public void handleInlineContent(String content);
	
	/**
	 * Called when the inline content has ended.
	 */
	public void endInlineContent();
	
	/**
	 * @return true if inline content is handled
	 */
	public boolean isInlineContentAccepted();
	
	/**
	 * Reports whether the request carrying this inline content has been cancelled.
	 */
	public boolean isRequestCancelled();

	
}
