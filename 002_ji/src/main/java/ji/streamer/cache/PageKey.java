/*
 * Identifies one page's data by page number and gzip flag; both fields drive the safe string key,
 * the encoding list and equality.
 */
package ji.streamer.cache;

import com.ibm.dv.server.cache.ChildResourceKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PageKey implements ResourceKey {

	private static final long serialVersionUID = 1L;
	private final int pageNumber;
	private final boolean gzip;

	public PageKey(int pageNumber, boolean gzip) {
		this.pageNumber = pageNumber;
		this.gzip = gzip;
	}

	@Override
	public String getSafeStringKey() {
		// For example, page 3 with gzip gives page3.raw.gz and without it page3.raw, so the two
		// variants never share a key.
		return "page" + pageNumber + ".raw" + (gzip ? ".gz" : "");
	}

	@Override
	public List<Encoding> getEncodings() {
		if (gzip) {
			return Arrays.asList(Encoding.V1ENC, Encoding.GZIP);
		} else {
			return Collections.singletonList(Encoding.V1ENC);
		}
	}

	@Override
	public ResourceKey createChild(ResourceHandlerHash hash) {
		return new ChildResourceKey(hash, this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + pageNumber;
		// 1231 and 1237 match Boolean.hashCode; page 2 with gzip hashes to 31*(31+2)+1231 = 2254.
		result = prime * result + (gzip ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PageKey))
			return false;
		PageKey other = (PageKey) obj;
		if (pageNumber != other.pageNumber)
			return false;
		if (gzip != other.gzip)
			return false;
		return true;
	}

}
