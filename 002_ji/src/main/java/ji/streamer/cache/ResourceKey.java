package ji.streamer.cache;

import com.ibm.dv.server.cache.SafeStringKey;

import java.util.List;

/**
 * Keys can be used to store data in a ResourceHandler. The data block identified
 * by each implementation of this class MUST BE UNIQUE. Otherwise data would be
 * acidentally over written leading to runtime errors. Also, if the data
 * identified uses non-ASCII characters, then the implementation of the data can
 * encode the bytes using base64.
 */
public interface ResourceKey extends SafeStringKey {
	/**
	 * Shared singleton keys. Each must map to a distinct stored block, or one write would
	 * overwrite another.
	 */
	public final static ResourceKey DOCUMENT = new DocumentResourceKey();
	public final static ResourceKey ANNOTFILE = new AnnotationFileResourceKey();
	public final static ResourceKey AUTOREDACTFILE = new AutoredactAnnotationFileKey();

	/** Create a key associated with this resource, but under another handler. */
	ResourceKey createChild(ResourceHandlerHash hash);

	/**
	 * Encodings applied between the stored bytes and the decoded data, listed in order; an empty
	 * list would mean the raw data is stored as is.
	 */
	List<Encoding> getEncodings();
}
