/*
 * Chooses the stream wrappers for each encoding constant: decodingInputStream wraps a source for
 * reading stored data, and encodingOutputStream wraps a sink for writing it. V1ENC uses the
 * EncryptionFilter streams and GZIP uses the java.util.zip streams.
 */
package ji.streamer.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import ji.secure.EncryptionFilterInputStream;
import ji.secure.EncryptionFilterOutputStream;

public enum Encoding {
	// Valid encodings between raw and decoded data
	V1ENC, GZIP;
		
	public InputStream decodingInputStream(InputStream is) throws IOException {
		if (this == V1ENC) {
			return new EncryptionFilterInputStream(is);
		} else if (this == GZIP) {
			return new GZIPInputStream(is);
		}
		// Only reached by a constant that has no branch here; both existing constants return
		// above.
		throw new UnsupportedOperationException("Encoding." + name());
	}
	public OutputStream encodingOutputStream(OutputStream os) throws IOException {
		if (this == V1ENC) {
			return new EncryptionFilterOutputStream(os);
		} else if (this == GZIP) {
			return new GZIPOutputStream(os);
		}
		throw new UnsupportedOperationException("Encoding." + name());
	}	

}
