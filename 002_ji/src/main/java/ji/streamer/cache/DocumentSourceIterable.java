package ji.streamer.cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ji.document.datasource.LocalDocumentSource;

/**
 * Class that iterates through all {@link LocalDocumentSource} objects available
 * from a {@link ResourceHandler}. This allows iteration over all document parts
 * if the document is a multi-part document.
 *
 */
public class DocumentSourceIterable implements Iterable<LocalDocumentSource> {

	
	private final ResourceHandler handler;
	private final List<DocumentResourceKey> keysToRelease = new ArrayList<DocumentResourceKey>();
	/**
	 * Null until first asked, then cached, so the handler is queried only once.
	 */
	private Boolean multipart = null;


	public DocumentSourceIterable(ResourceHandler handler) {
		this.handler = handler;
	}

	public boolean isMultipart() {
		if (multipart == null) {
			multipart = handler.hasResourceAvailable(new DocumentResourceKey(0));
		}
		return multipart;
	}
	
	@Override
	public Iterator<LocalDocumentSource> iterator() {
		return new Iterator<LocalDocumentSource>() {

			int index = 0;
			
			@Override
			public boolean hasNext() {
				// Parts must be numbered with no gaps; iteration stops at the first missing index.
				return handler.hasResourceAvailable(new DocumentResourceKey(index));
			}

			@Override
			public LocalDocumentSource next() {
				DocumentResourceKey key = new DocumentResourceKey(index++);
				LocalDocumentSource source = handler.getDocumentSource(key);
				if (source != null) {
					// Only sources actually obtained are recorded, so release never touches parts
					// that were not fetched.
					keysToRelease.add(key);
				}
				return source;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
	
	/**
	 * Release all {@link LocalDocumentSource} objects retrieved from this iterator.
	 * This will mean each one must be retrieved again.
	 * 
	 * @throws IOException
	 */
	public void releaseAllDocumentSources() throws IOException {
		for (DocumentResourceKey key: keysToRelease) {
			handler.releaseDocumentSource(key);
		}
		// Cleared so a second call does not release the same sources again.
		keysToRelease.clear();
	}

}
