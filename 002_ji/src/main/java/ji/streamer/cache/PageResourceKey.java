/*
 * Identifies a named page resource, always stored with the V1ENC and GZIP encodings; the name
 * alone determines the safe string key, hashing and equality.
 */
package ji.streamer.cache;

import com.ibm.dv.server.cache.ChildResourceKey;

import java.util.Arrays;
import java.util.List;

public class PageResourceKey implements ResourceKey {
	
	private static final long serialVersionUID = 1L;
	private final String resourceName;

	public PageResourceKey(String resourceName) {
		this.resourceName = resourceName;
	}

	@Override
	public String getSafeStringKey() {
		// For example, the name logo gives resource/logo.gz; a null name is concatenated as the
		// text null.
		return "resource/" + resourceName + ".gz";
	}

	@Override
	public List<Encoding> getEncodings() {
		return Arrays.asList(Encoding.V1ENC, Encoding.GZIP);
	}

	@Override
	public ResourceKey createChild(ResourceHandlerHash hash) {
		return new ChildResourceKey(hash, this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null name hashes to 31, consistent with equals, which treats two null names as equal.
		result = prime * result + ((resourceName == null) ? 0 : resourceName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PageResourceKey))
			return false;
		PageResourceKey other = (PageResourceKey) obj;
		if (resourceName == null) {
			if (other.resourceName != null)
				return false;
		} else if (!resourceName.equals(other.resourceName))
			return false;
		return true;
	}
}
