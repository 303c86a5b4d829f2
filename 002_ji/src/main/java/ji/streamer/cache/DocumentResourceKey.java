package ji.streamer.cache;

import com.ibm.dv.server.cache.ChildResourceKey;

import java.util.Collections;
import java.util.List;

/**
 * Key objects used to define unique resources within a document
 */
public class DocumentResourceKey implements ResourceKey {
	
	private static final long serialVersionUID = 1L;
	
	private static final String MAINDOC = "maindoc";
	
	private final Integer partIndex;

	/**
	 * Creates a resource key representing one part of a multipart document
	 * 
	 */
	public DocumentResourceKey(int index) {
		// Part indexes start at 0; DocumentSourceIterable probes part 0 to detect a multipart
		// document.
		this.partIndex = index;
	}

	/**
	 * Creates a resource key representing the main document
	 * 
	 */
	DocumentResourceKey () {
		this.partIndex = null;
	}
	
	@Override
	public List<Encoding> getEncodings() {
		return Collections.singletonList(Encoding.V1ENC);
	}
	
	/**
	 * Create a relative path representing the locations of the resource not including the encoding as
	 * an extension.
	 */
	@Override
	public String getSafeStringKey() {
		if (partIndex == null) {
			return MAINDOC;
		} else {
			// For example, index 3 gives "part3.raw".
			return "part" + partIndex + ".raw";
		}
	}

	@Override
	public ResourceKey createChild(ResourceHandlerHash hashAlgorithm) {
		// When the hash does not change the document data, the same key is reused, so the child
		// shares the parent's stored resource.
		if (hashAlgorithm.isDifferentDocumentData() == false) {
			return this;
		} else {
			return new ChildResourceKey(hashAlgorithm, this);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((partIndex == null) ? 0 : partIndex.hashCode());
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
		if (!(obj instanceof DocumentResourceKey)) {
			return false;
		}
		DocumentResourceKey other = (DocumentResourceKey) obj;
		if (partIndex == null) {
			if (other.partIndex != null) {
				return false;
			}
		} else if (!partIndex.equals(other.partIndex)) {
			return false;
		}
		return true;
	}

}
