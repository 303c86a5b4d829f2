/*
 * Key for stored upload metadata, identified only by an id string. The string key adds a fixed
 * prefix to that id, and equality and hashing use the id alone, treating null ids as equal. Unlike
 * the other keys, it refuses to create children.
 */
package ji.streamer.cache;

import ji.streamer.servlet.UploadServletMetadata;

public class UploadMetadataKey implements ResourceMetadataKey<UploadServletMetadata> {

	private static final long serialVersionUID = 1L;

	private final String id;

	/**
	 * Factory returning the key for the upload metadata of the given id.
	 */
	public static final UploadMetadataKey createUploadMetadataKey(String id) {
		return new UploadMetadataKey(id);
	}

	public UploadMetadataKey(String id) {
		this.id = id;
	}

	@Override
	public String getSafeStringKey() {
		// For example, id abc gives UPLOAD-META-DATA_abc; a null id gives the text null after the
		// prefix.
		return "UPLOAD-META-DATA_" + this.id; //$NON-NLS-1$
	}

	@Override
	public ResourceMetadataKey<UploadServletMetadata> createChild(ResourceHandlerHash id) {
		// Always throws, so this key can never be scoped under a handler hash.
		throw new UnsupportedOperationException("Cannot create child resource handler for upload metadata."); //$NON-NLS-1$
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof UploadMetadataKey)) {
			return false;
		}
		UploadMetadataKey other = (UploadMetadataKey) obj;
		if (this.id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!this.id.equals(other.id)) {
			return false;
		}
		return true;
	}
}
