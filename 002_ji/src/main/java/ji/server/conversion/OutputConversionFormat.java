package ji.server.conversion;

import com.ibm.dv.server.cache.ChildResourceKey;

import java.util.Collections;
import java.util.List;

import ji.streamer.cache.Encoding;
import ji.streamer.cache.ResourceHandlerHash;
import ji.streamer.cache.ResourceKey;

/**
 * This class uses the Java enum type to apply type safety to the formats that
 * the conversion service allows the user to request.
 */
public enum OutputConversionFormat implements ResourceKey {
	PDF("pdf", "application/pdf"),
	TIF("tif", "image/tiff"),
	ORIGINAL("original", "original"),
	ORIGINAL_ATTACHMENT("original_attachment", "original_attachment");

	private String format;
	private String mimeType;

	OutputConversionFormat (String format, String mimeType) {
		this.format = format;
		this.mimeType = mimeType;
	}

	public String getMimeType () {
		return this.mimeType;
	}

	/**
	 * Get the short string (such as "pdf") that identifies this format.
	 */
	public String getRawFormat () {
		return this.format;
	}

	/**
	 * Prefixes the raw format so cache keys read "converted.pdf", "converted.tif" and so on.
	 */
	@Override
	public String getSafeStringKey() {
		return "converted." + this.format;
	}

	@Override
	public List<Encoding> getEncodings() {
		// Each converted resource is stored in only the one V1ENC encoding.
		return Collections.singletonList(Encoding.V1ENC);
	}

	/**
	 * A distinct child key is needed only when the hash reports different document data; otherwise
	 * this shared format key is reused.
	 */
	@Override
	public ResourceKey createChild(ResourceHandlerHash hash) {
		if (hash.isDifferentDocumentData()) {
			return new ChildResourceKey(hash, this);
		}
		return this;
	}
}
