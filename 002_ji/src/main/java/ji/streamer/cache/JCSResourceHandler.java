/*
 * Stores this handler's keys and values in a JCS group cache, using the document id as the group,
 * so each document's entries are read, written, removed or dropped together.
 */
package ji.streamer.cache;

import java.io.IOException;

import ji.logging.jiLogger;

import org.apache.commons.jcs.access.exception.CacheException;

public class JCSResourceHandler extends AbstractResourceHandler {

	public static final String IDENTIFIER = "JCSResourceHandler:";
	
	public static final String JCS_INSTANCE_NAME = "ViewoneResourceHandler";
	
	/**
	 * Static, so every handler instance shares one region and only the group name separates
	 * documents.
	 */
	private static final JCSHolder jcsH = new JCSHolder(JCS_INSTANCE_NAME);
	
	public JCSResourceHandler(String docId, String baseDirectory, jiLogger errorLog) {
		super(docId, errorLog);
	}
	
	@Override
	protected Value get(Key key) {
		return jcsH.get().getFromGroup(key, docId);
	}

	@Override
	protected void put(Key key, Value value) throws IOException {
		try {
			jcsH.get().putInGroup(key, docId, value);
		} catch (CacheException e) {
			throw new IOException(e);
		}
	}

	@Override
	protected void remove(Key key) {
		jcsH.get().removeFromGroup(key, docId);
	}
	
	@Override
	public void removeAll() {
		jcsH.get().invalidateGroup(docId);
	}

}
