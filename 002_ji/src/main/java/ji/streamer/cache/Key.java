/*
 * Cache key that pairs a document id with exactly one of a resource key or a metadata key; the
 * constructor used decides which one is set and leaves the other null. Equality and hashing cover
 * all three fields, so the same resource key under two document ids gives two distinct keys.
 */
package ji.streamer.cache;

import java.io.Serializable;

public class Key implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String docId;
	private final ResourceKey resKey;
	private final ResourceMetadataKey<?> metaKey;
	
	protected Key(final ResourceKey resKey , final String docId) {
		// Both arguments are required; a null one throws before any field is set.
		if (resKey == null || docId == null) {
			throw new NullPointerException();
		}
		this.resKey = resKey;
		this.docId = docId;
		metaKey = null;
	}
	protected Key(final ResourceMetadataKey<?> metaKey , final String docId) {
		if (metaKey == null || docId == null) {
			throw new NullPointerException();
		}
		this.metaKey = metaKey;
		this.docId = docId;
		resKey = null;
	}
	public String getDocId() {
		return docId;
	}
	public ResourceKey getResKey() {
		return resKey;
	}
	public ResourceMetadataKey<?> getMetaKey() {
		return metaKey;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field adds 0, so for a resource key the metaKey term is 0 and the result is
		// 31*(31*(31+docHash)+0)+resHash.
		result = prime * result + ((docId == null) ? 0 : docId.hashCode());
		result = prime * result + ((metaKey == null) ? 0 : metaKey.hashCode());
		result = prime * result + ((resKey == null) ? 0 : resKey.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Key))
			return false;
		Key other = (Key) obj;
		if (docId == null) {
			if (other.docId != null)
				return false;
		} else if (!docId.equals(other.docId))
			return false;
		// A key holding a metadata key never equals one holding a resource key, since one side's
		// field is null.
		if (metaKey == null) {
			if (other.metaKey != null)
				return false;
		} else if (!metaKey.equals(other.metaKey))
			return false;
		if (resKey == null) {
			if (other.resKey != null)
				return false;
		} else if (!resKey.equals(other.resKey))
			return false;
		return true;
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Key [docId=");
		builder.append(docId);
		builder.append(", resKey=");
		builder.append(resKey);
		builder.append(", metaKey=");
		builder.append(metaKey);
		builder.append("]");
		return builder.toString();
	}
}
