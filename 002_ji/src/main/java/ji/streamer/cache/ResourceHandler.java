package ji.streamer.cache;

import java.io.IOException;
import java.util.concurrent.Future;

import ji.document.datasource.LocalDocumentSource;
import ji.logging.jiLogger;

/**
 * An interface for storing and retrieving resources. The resource handler
 * accepts a resource key and provides an OutputStreamProvider to store data
 * and a LocalDocumentSource to retrieve it.
 * 
 * If a resource contains a reference to another resource,
 * createChildResourceHandler() can be called with a ResourceHandlerHash to
 * create a child ResourceHandler. If either the parent or child resources are
 * modified, a new ResourceHandlerHash and thus a new ResourceHandler should be
 * used.
 */
public interface ResourceHandler extends CacheExpirable {

	
	/**
	 * Check if a key exists
	 * 
	 * @param resourceKey
	 * @return True if a resource exists under this key
	 */
	public boolean hasResourceAvailable(ResourceKey resourceKey);

	/**
	 * Put or replace an item in this cache. The returned OutputStreamProvider
	 * must be used responsibly. In particular, if finished is not called (either
	 * with true or false) on the output provider, the item may never be written
	 * to the cache properly.
	 * 
	 * @param resourceKey
	 *            An object identifying a block of data
	 * @return An object providing an OutputStream for the data
	 */
	public OutputStreamProvider getOutputStreamProvider(ResourceKey resourceKey, jiLogger logger);

	/**
	 * Return a data source that contains a given key. Callers should be
	 * prepared to handle a null return.
	 * 
	 * Note that getDocumentSource can be called repeatedly until the
	 * releaseDocumentSource method is called. These take care of removing
	 * resources allocated for a given page source forcefully.
	 * 
	 * @param resourceKey
	 * @return A documentSource
	 */
	public LocalDocumentSource getDocumentSource(ResourceKey resourceKey);

	/**
	 * Frees whatever getDocumentSource allocated for this key; after it, further getDocumentSource
	 * calls may need to allocate again.
	 */
	void releaseDocumentSource(ResourceKey docKey) throws IOException;

	/**
	 * Remove a key from the cache. May be ignored for non-simple resources Note
	 * that the IOException is thrown so that cleanup can take place, however,
	 * the contents gotten from the stream are not guaranteed to be valid.
	 * 
	 * @param resourceKey
	 * @throws IOException
	 */
	public void remove(ResourceKey resourceKey) throws IOException;

	/**
	 * Clear the cache.
	 * 
	 * @throws IOException
	 */
	public void removeAll(boolean removeExternalResources) throws IOException;

	/**
	 * Gets the metadata for the given document.
	 */
	public <T extends ResourceMetadata> T getMetaData(ResourceMetadataKey<T> key, jiLogger logger);

	/**
	 * Sets the metadata for the given document.
	 */
	public <T extends ResourceMetadata> void putMetaData(ResourceMetadataKey<T> key, T value, jiLogger logger);

	/**
	 * Creates a handler for resources derived under the given hash, such as renders. A new hash
	 * must be used whenever the parent or child data changes, so stale entries are never reused.
	 */
	ResourceHandler createChildResourceHandler(ResourceHandlerHash hash);

	/**
	 * Returns a new ResourceHandler that returns resources unavailable from the
	 * given handler
	 */
	ResourceHandler createChildResourceHandler(ResourceHandler parent, ResourceHandlerHash hash);

	/**
	 * Remove metadata from the cache. May be ignored for non-simple resource metadata
	 * @param rmKey
	 */
	 void remove(ResourceMetadataKey<?> rmKey) throws IOException;

	 /**
	  * Returns the render hash string tied to this handler. A changed hash means previously cached
	  * renders no longer apply.
	  */
	 String getRenderHash();

	 /**
	  * Submit a long running task (e.g. IO) for possible execution on another thread
	  * @param task
	  * @return A future that can be used to block until the task is finished or to test the status of the task.
	  */
	 Future<?> submit(Runnable task);

}
