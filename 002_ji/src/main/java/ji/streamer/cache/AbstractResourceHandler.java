/*
 * Keeps a document's cached resources in a backing store that subclasses supply through the
 * abstract get, put, remove and removeAll methods, with a static recent-values map in front of it.
 * Writes go through getOutputStreamProvider, which locks a per-key buffer shared through the
 * static WRITING map; finished stores the bytes in the backing store and the recent map, then
 * releases the lock. Reads check the recent map first and fall back to get. Metadata is serialized
 * into the same store, and both static maps are shared by every handler, with keys built from the
 * resource key plus docId.
 */
package ji.streamer.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ji.document.datasource.ByteBufferLocalDocumentSource;
import ji.document.datasource.CacheLifecycleHandler;
import ji.document.datasource.LocalDocumentSource;
import ji.logging.jiLogger;
import ji.nio.ByteBufferProvider;
import ji.nio.SingleByteArrayByteBufferProvider;
import ji.secure.EncryptionFilterOutputStream;
import ji.streamer.servlet.documents.DocInfoImpl;
import ji.streamer.servlet.jiDocInfo;

public abstract class AbstractResourceHandler implements ResourceHandler {

	/**
	 * Bound on the recent map: when a put brings it to 51 entries, the least recently accessed one
	 * is evicted.
	 */
	protected static final int MAX_RECENT_VALUES = 50;

	/**
	 * Holds one pending writer per key across all handlers, from getOutputStreamProvider until
	 * finished runs.
	 */
	protected static final ConcurrentMap<Key, WritingValue> WRITING = new ConcurrentHashMap<Key, WritingValue>();

	/**
	 * Held weakly, so the garbage collector may drop the whole map; getMap then returns null and
	 * the next getOrCreateMap builds a new, empty one.
	 */
	protected static WeakReference<Map<Key, Value>> RECENT = null;

	protected final String docId;
	protected final jiLogger logger;
	private long lastAccessed;

	/**
	 * Buffer and mime type for one in-progress write; the lock lets only one writer fill them at a
	 * time.
	 */
	protected class WritingValue {
		ByteArrayOutputStream baos;
		StringBuilder mimeType;
		Lock writeLock = new ReentrantLock();
	}

	public AbstractResourceHandler(String docId, jiLogger logger) {
		lastAccessed = System.currentTimeMillis();
		this.logger = logger;
		this.docId = docId;
	}

	protected abstract Value get(Key key) throws IOException;

	protected abstract void put(Key key, Value value) throws IOException;

	protected abstract void remove(Key key) throws IOException;

	protected abstract void removeAll() throws IOException;

	/**
	 * Runs the task on the calling thread and returns null instead of a Future.
	 */
	@Override
	public Future<?> submit(Runnable runnable) {
		runnable.run();
		return null;
	}

	private static Map<Key, Value> getMap() {
		WeakReference<Map<Key, Value>> ref = RECENT;
		Map<Key, Value> map = null;
		if (ref != null)
			map = ref.get();

		return map;
	}

	private static Map<Key, Value> getOrCreateMap() {
		Map<Key, Value> map = getMap();
		if (map == null) {
			// Access order true makes the eldest entry the least recently read or written one; the
			// synchronized wrapper is needed because even get reorders entries in this mode.
			map = Collections.synchronizedMap(new LinkedHashMap<Key, Value>(16, 0.75f, true) {

				private static final long serialVersionUID = 1L;

				@Override
				protected boolean removeEldestEntry(Map.Entry<Key, Value> eldest) {
					return size() > MAX_RECENT_VALUES;
				}
			});

			RECENT = new WeakReference<Map<Key, Value>>(map);
		}

		return map;
	}

	@Override
	public LocalDocumentSource getDocumentSource(final ResourceKey resKey) {

		Value value = getValueForReading(resKey);
		if (value != null) {

			final SingleByteArrayByteBufferProvider bbp = new SingleByteArrayByteBufferProvider(value.bytes,
					value.mimeType);

			// deleteOrigin calls the abstract remove for this key and logs any failure instead of
			// throwing; replaceContents logs and throws UnsupportedOperationException.
			CacheLifecycleHandler handler = new CacheLifecycleHandler() {

				@Override
				public void close() {
				}

				@Override
				public void deleteOrigin() {
					try {
						Key key = new Key(resKey, docId);
						remove(key);
					} catch (Exception e) {
						logger.log(null, e);
					}
				}

				@Override
				public void flush() throws IOException {
				}

				@Override
				public ByteBufferProvider getByteBufferProvider() {
					return bbp;
				}

				@Override
				public String getOriginalSource() {
					return docId;
				}

				@Override
				public void replaceContents(InputStream content, Boolean useGZip, String mimetype) {
					UnsupportedOperationException e = new UnsupportedOperationException();
					logger.log(null, e);
					throw e;
				}
			};

			LocalDocumentSource source = new ByteBufferLocalDocumentSource(true, handler);
			return source;
		}

		return null;
	}

	@Override
	public void releaseDocumentSource(ResourceKey key) throws IOException {
		// not cleaning
	}

	@Override
	public OutputStreamProvider getOutputStreamProvider(final ResourceKey resKey, final jiLogger logger) {

		Key writingKey = new Key(resKey, docId);

		WritingValue newWriting = new WritingValue();
		// putIfAbsent makes concurrent callers for the same key share one WritingValue, so they
		// queue on its lock.
		WritingValue existing = WRITING.putIfAbsent(writingKey, newWriting);
		WritingValue writing;
		if (existing == null) {
			writing = newWriting;
		}
		else
			writing = existing;

		// The lock stays held until finished runs, and finished must run on this same thread,
		// because a ReentrantLock can only be unlocked by its owner; the buffers are reset after
		// locking so each writer starts empty.
		writing.writeLock.lock();
		writing.baos = new ByteArrayOutputStream();
		writing.mimeType = new StringBuilder();

		return new OutputStreamProvider() {

			@Override
			public OutputStream get() {
				return new EncryptionFilterOutputStream(writing.baos);
			}

			@Override
			public void setMimeType(String mime) {
				writing.mimeType.replace(0, writing.mimeType.length(), mime);
			}

			@Override
			public void finished(boolean aborted) throws IOException {
				Key key = new Key(resKey, docId);
				WritingValue w = writing;
				try {
					if (!aborted) {
						// The backing store is written first; if put throws, the recent map is
						// left unchanged.
						Value value = new Value(w.baos.toByteArray(), w.mimeType.toString());
						put(key, value);
						Map<Key, Value> map = getOrCreateMap();
						if (map != null)
							map.put(key, value);
					}
				}
				finally {
					// The two-argument remove drops the entry only while it still maps to this
					// writer's WritingValue, and the finally block releases the lock even when put
					// fails.
					WRITING.remove(key, w);
					w.writeLock.unlock();
				}
			}

		};
	}

	/**
	 * The recent map answers first; otherwise the backing store is read, and any exception is
	 * logged and reported as null.
	 */
	private Value getValueForReading(ResourceKey key) {
		Key cacheKey = new Key(key, docId);
		Map<Key, Value> map = getMap();
		if (map != null) {
			Value value = map.get(cacheKey);
			if (value != null)
				return value;
		}

		try {
			return get(cacheKey);
		} catch (Exception e) {
			logger.log(null, e);
			return null;
		}
	}

	@Override
	public boolean hasResourceAvailable(ResourceKey key) {
		return getValueForReading(key) != null;
	}

	@Override
	public void remove(ResourceKey key) throws IOException {
		removeInternal(new Key(key, docId));
	}

	/**
	 * Drops the pending writer entry and the recent copy before deleting from the backing store.
	 */
	private void removeInternal(Key key) throws IOException {
		WRITING.remove(key);

		Map<Key, Value> map = getMap();
		if (map != null)
			map.remove(key);

		remove(key);
	}

	@Override
	public void remove(ResourceMetadataKey<?> key) throws IOException {
		removeInternal(new Key(key, docId));
	}

	@Override
	public <T extends ResourceMetadata> T getMetaData(ResourceMetadataKey<T> key, jiLogger logger) {
		try {
			// Reads straight from the backing store, bypassing the recent map; a jiDocInfo result
			// is rewrapped with this handler, and IOException is rethrown unchecked.
			Value v = get(new Key(key, docId));
			if (v == null)
				return null;

			ResourceMetadata md = ResourceMetaDataHelper.deserialize(v.bytes);

			if (md instanceof jiDocInfo) {
				return (T) DocInfoImpl.getCreator().createDocInfo((jiDocInfo) md, this);
			}
			return (T) md;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public <T extends ResourceMetadata> void putMetaData(ResourceMetadataKey<T> key, T value, jiLogger logger) {
		try {
			// Stored as serialized bytes with a null mime type.
			put(new Key(key, docId), new Value(ResourceMetaDataHelper.serialize(value), null));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public ResourceHandler createChildResourceHandler(ResourceHandler handler, ResourceHandlerHash hash) {
		return new ChildResourceHandler(handler, hash);
	}

	@Override
	public ResourceHandler createChildResourceHandler(ResourceHandlerHash hash) {
		return new ChildResourceHandler(this, hash);
	}

	@Override
	public long getLastAccessed() throws IOException {
		return lastAccessed;
	}

	@Override
	public void updateTimestamp() throws IOException {
		lastAccessed = System.currentTimeMillis();

	}

	@Override
	public boolean isInUse() {
		return true;
	}

	@Override
	public Long getByteSize() throws IOException {
		return null;
	}

	@Override
	public String getRenderHash() {
		return null;
	}

	@Override
	public void removeAll(boolean force) throws IOException {
		// Both static maps are cleared, so pending writers and recent values of every handler are
		// dropped, not only this document's.
		WRITING.clear();
		RECENT = null;

		removeAll();
	}
}
