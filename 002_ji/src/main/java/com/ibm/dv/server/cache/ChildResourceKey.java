/*
 * Builds a cache key nested under a parent key. Each level puts the hash's directory in front of
 * the parent's safe string key, and encodings always come from the parent. Chained createChild
 * calls therefore give a path that grows by one directory per level. Equality and hashing depend
 * on both the hash and the parent, and either may be null.
 */
package com.ibm.dv.server.cache;

import java.io.File;
import java.util.List;

import ji.streamer.cache.Encoding;
import ji.streamer.cache.ResourceHandlerHash;
import ji.streamer.cache.ResourceKey;

public class ChildResourceKey implements ResourceKey {

	private static final long serialVersionUID = 1L;
	private final ResourceKey parent;
	private final ResourceHandlerHash hash;
	
	public ChildResourceKey(ResourceHandlerHash hash, ResourceKey parent) {
		this.hash = hash;
		this.parent = parent;
	}
	
	@Override
	public List<Encoding> getEncodings() {
		return parent.getEncodings();
	}

	@Override
	public String getSafeStringKey() {
		// Example on a Unix file system: hash directory "h1" over a parent key "k" gives "h1/k". A
		// child of that key with "h2" gives "h2/h1/k".
		return hash.getDirectory() + File.separator + parent.getSafeStringKey();
	}

	@Override
	public ResourceKey createChild(ResourceHandlerHash hash) {
		return new ChildResourceKey(hash, this);
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((hash == null) ? 0 : hash.hashCode());
		result = prime * result + ((parent == null) ? 0 : parent.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ChildResourceKey))
			return false;
		ChildResourceKey other = (ChildResourceKey) obj;
		if (hash == null) {
			if (other.hash != null)
				return false;
		} else if (!hash.equals(other.hash))
			return false;
		if (parent == null) {
			if (other.parent != null)
				return false;
		} else if (!parent.equals(other.parent))
			return false;
		return true;
	}

}
