/*
 * Makes a new jiContentHandlerImpl for each part, with the factory's parent id and whatever part
 * is passed; the constructor first makes sure the given directory exists.
 */
package ji.net.multipart;

import java.io.File;

public class jiContentHandlerFactoryImpl extends jiAbstractContentHandlerFactory  {

	private File dir;
	
	public jiContentHandlerFactoryImpl(File dir, MultipartInlineContentHandler inlineHandler, String parentId) {
		super(inlineHandler, parentId);
		this.dir = dir;
		if (!this.dir.exists() && !this.dir.isDirectory()) {
			this.dir.mkdirs();
			// The result of mkdirs is not relied on: existence is checked again, and a failure
			// becomes an IllegalStateException.
			if (!this.dir.exists()) {
				throw new IllegalStateException("Unable use create buffer area in " + this.dir.getAbsolutePath());
			}
		}
	}

	public jiContentHandlerFactoryImpl(File dir, String parentId) {
		this(dir, null, parentId);
	}
	
	public jiContentHandler createHandler(final Multipart multipart) {
		return new jiContentHandlerImpl(parentId);
	}
	
}
