/*
 * Picks a content handler for each multipart part. When an inline handler was given, a part
 * reporting isInline gets a jiInlineContentHandlerImpl wrapping that handler. Every other part
 * gets a handler from the subclass's createHandler, which is then stored on the part through
 * setContent.
 */
package ji.net.multipart;

import java.io.IOException;

public abstract class jiAbstractContentHandlerFactory implements jiContentHandlerFactory {

	protected final MultipartInlineContentHandler inlineHandler;
	protected String boundary;
	protected final String parentId;
	
	public jiAbstractContentHandlerFactory(MultipartInlineContentHandler inlineHandler, String parentId) {
		this.inlineHandler = inlineHandler;
		this.parentId = parentId;
	}
	
	public jiContentHandler addHandler(Multipart multipart, String boundary) throws IOException {
		jiContentHandler handler = null;
		
		// With no part, createHandler receives null and there is no part to attach the result to.
		if (multipart == null) {
			handler = createHandler(null);
		}
		else if (inlineHandler != null && multipart.isInline()) {
			handler = new jiInlineContentHandlerImpl(inlineHandler);
		}
		else {
			handler = createHandler(multipart);
			multipart.setContent(handler);
		}
		
		return handler;
	}
	
	protected abstract jiContentHandler createHandler(Multipart multipart) throws IOException;

}
