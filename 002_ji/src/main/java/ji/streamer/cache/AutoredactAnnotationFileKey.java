/*
 * Resource key for the auto-redaction annotation file under the fixed string "autoredactfile",
 * encoded only as V1ENC. All instances are equal and hash to 31, and because equals checks its own
 * class they never equal an AnnotationFileResourceKey. createChild always throws
 * UnsupportedOperationException.
 */
package ji.streamer.cache;

import java.util.Collections;
import java.util.List;

public class AutoredactAnnotationFileKey implements ResourceKey {

	private static final long serialVersionUID = 1L;
	private static final String AUTOREDACTFILE = "autoredactfile";

	@Override
	public List<Encoding> getEncodings() {
		return Collections.singletonList(Encoding.V1ENC);
	}

	@Override
	public String getSafeStringKey() {
		return AUTOREDACTFILE;
	}

	@Override
	public ResourceKey createChild(ResourceHandlerHash hash) {
		throw new UnsupportedOperationException("AutoredactAnnotationFileKey");
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		return prime * result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof AutoredactAnnotationFileKey))
			return false;
		return true;
	}

}
