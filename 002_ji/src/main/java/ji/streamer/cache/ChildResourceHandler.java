/*
 * Presents a view of a parent ResourceHandler in which every resource and metadata key is turned
 * into a child key built from this handler's ResourceHandlerHash before being passed up.
 * Operations on the handler as a whole, such as removeAll, isInUse, timestamps, size and task
 * submission, go to the parent unchanged, so they act on the parent's entire resource. Nested
 * children are created by the parent.
 */
package ji.streamer.cache;

import java.io.IOException;
import java.util.concurrent.Future;

import ji.document.datasource.LocalDocumentSource;
import ji.logging.jiLogger;

/**
 * Wraps a {@link ResourceHandler}.
 */
public class ChildResourceHandler implements ResourceHandler {

    private final ResourceHandler parent;
    private final ResourceHandlerHash hash;

    public ChildResourceHandler(ResourceHandler parent, ResourceHandlerHash hash) {
        this.parent = parent;
        this.hash = hash;
    }

    public boolean hasResourceAvailable(ResourceKey key) {
        return parent.hasResourceAvailable(key.createChild(hash));
    }

    public OutputStreamProvider getOutputStreamProvider(ResourceKey key, jiLogger logger) {
        return parent.getOutputStreamProvider(key.createChild(hash), logger);
    }

    public void removeAll(boolean keep_directory) throws IOException {
        parent.removeAll(keep_directory);
    }

    public Future<?> submit(Runnable runnable) {
        return parent.submit(runnable);
    }

    public LocalDocumentSource getDocumentSource(ResourceKey key) {
        return parent.getDocumentSource(key.createChild(hash));
    }

    public void remove(ResourceKey key) throws IOException {
        parent.remove(key.createChild(hash));
    }

    public <T extends ResourceMetadata> T getMetaData(ResourceMetadataKey<T> key, jiLogger logger) {
        return parent.getMetaData(key.createChild(hash), logger);
    }

    /**
     * If the key cannot make a child key, the metadata is silently dropped instead of being stored
     * under the unprefixed key.
     */
    public <T extends ResourceMetadata> void putMetaData(ResourceMetadataKey<T> key, T value, jiLogger logger) {
        ResourceMetadataKey childKey;
        try {
            childKey = key.createChild(hash);
        } catch (UnsupportedOperationException ex) {
            return;
        }
        parent.putMetaData(childKey, value, logger);
    }

    public ResourceHandler createChildResourceHandler(ResourceHandlerHash hash) {
        // Passes this wrapper as the handler, so a grandchild is built by the parent around this
        // child and its keys are prefixed by both hashes.
        return parent.createChildResourceHandler(this, hash);
    }

    public ResourceHandler createChildResourceHandler(ResourceHandler handler, ResourceHandlerHash resourceHandlerHash) {
        return parent.createChildResourceHandler(handler, resourceHandlerHash);
    }

    public void releaseDocumentSource(ResourceKey key) throws IOException {
        parent.releaseDocumentSource(key.createChild(hash));
    }

    public void remove(ResourceMetadataKey<?> key) throws IOException {
        parent.remove(key.createChild(hash));
    }

    public boolean isInUse() {
        return parent.isInUse();
    }

    public long getLastAccessed() throws IOException {
        return parent.getLastAccessed();
    }

    public Long getByteSize() throws IOException {
        return parent.getByteSize();
    }

    public void updateTimestamp() throws IOException {
        parent.updateTimestamp();
    }


    public ResourceHandler getParentResouceHandler() {
        return parent;
    }

    /**
     * The child's path section is the directory taken from its hash.
     */
    public String getPathSection() {
        return hash.getDirectory();
    }

    @Override
    public String getRenderHash() {
        // Joins the hash codes of the parent and of the hash, e.g. parent 12 and hash 34 give
        // "_12_34".
        return "_" + parent.hashCode() + "_" + hash.hashCode();
    }
}
